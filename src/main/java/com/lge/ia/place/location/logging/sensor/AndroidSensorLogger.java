/*
 * Gathers one snapshot from seven sources (Wi-Fi, barometer, light, proximity, accelerometer,
 * gyroscope and battery) into a LocationAndSensorInfo supplied by the caller. It blocks the
 * calling thread until every source has reported or ten seconds pass. Each source starts with a
 * listener that writes its result into the shared info and counts down a shared latch, and the
 * method then waits on that latch. When collect returns, the caller reads the info, where any
 * source that did not report is left as it was.
 */
package com.lge.ia.place.location.logging.sensor;

import android.content.Context;

import com.lge.ia.place.BatterySensor;
import com.lge.ia.place.GenericPeriodicSensor;
import com.lge.ia.place.GenericSensor;
import com.lge.ia.place.WIFISensor;
import com.lge.ia.place.location.logging.LocationAndSensorLogger.LocationAndSensorInfo;
import com.lge.ia.place.location.logging.SensorLogger;
import com.lge.ia.place.sensor.AndroidAccelerometerSensor;
import com.lge.ia.place.sensor.AndroidBarometerSensor;
import com.lge.ia.place.sensor.AndroidBatterySensor;
import com.lge.ia.place.sensor.AndroidGyroscopeSensor;
import com.lge.ia.place.sensor.AndroidLightSensor;
import com.lge.ia.place.sensor.AndroidProximitySensor;
import com.lge.ia.place.sensor.AndroidWIFISensor;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.place.type.WifiInfo;
import com.lge.ia.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidSensorLogger implements SensorLogger {
    protected final static String TAG = AndroidSensorLogger.class.getSimpleName();

    private Context context;
    
    public AndroidSensorLogger(Context context) {
        this.context = context;
    }

    @Override
    public void collect(final LocationAndSensorInfo info) {
        // One count per sensor; a sensor that fails to register counts down at once.
        final CountDownLatch latch = new CountDownLatch(7);
        
        // Fresh sensor objects are created on each call, so these objects carry nothing over from
        // one collection to the next.
        AndroidWIFISensor wifi = new AndroidWIFISensor(this.context, 20);
        AndroidBarometerSensor barometer = new AndroidBarometerSensor(this.context);
        AndroidLightSensor light = new AndroidLightSensor(this.context);
        AndroidProximitySensor proximity = new AndroidProximitySensor(this.context);
        AndroidAccelerometerSensor accelero = new AndroidAccelerometerSensor(this.context);
        AndroidGyroscopeSensor gyro = new AndroidGyroscopeSensor(this.context);
        AndroidBatterySensor battery = new AndroidBatterySensor(this.context);

        // Wi-Fi starts with request rather than register, and its start is not checked, so its
        // count drops only when onScan runs.
        wifi.request(new WIFISensor.ScanResultListener() {
            @Override
            public void onScan(WifiInfo wifiInfo) {
                Log.d(TAG, "WifiInfo: " + ((wifiInfo==null)?"empty":wifiInfo.toString()));
                // A null scan is still stored and still counted, so it ends the wait for Wi-Fi
                // just as a real result does.
                info.setWifiInfo(wifiInfo);
                latch.countDown();
            }
        });
        // Dropping the count on a false register keeps a missing sensor from holding the wait open
        // until the timeout.
        if(!barometer.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo barometerInfo) {
                Log.d(TAG, "BarometerInfo: " + ((barometerInfo==null)?"empty":barometerInfo.toString()));
                info.setBarometerInfo(barometerInfo);
                latch.countDown();
            }
        })) latch.countDown();
        if(!light.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo lightInfo) {
                Log.d(TAG, "LightSensorInfo: " + ((lightInfo==null)?"empty":lightInfo.toString()));
                info.setLightInfo(lightInfo);
                latch.countDown();
            }
        })) latch.countDown();
        if(!proximity.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo proximityInfo) {
                Log.d(TAG, "Proximity Info: " + ((proximityInfo==null)?"empty":proximityInfo.toString()));
                info.setProximityInfo(proximityInfo);
                latch.countDown();
            }
        })) latch.countDown();
        // The accelerometer and gyroscope register with an extra argument of 64 and a periodic
        // listener that delivers a SensorArrayInfo instead of a single SensorInfo.
        if(!accelero.register(64, new GenericPeriodicSensor.GenericPeriodicSensorListener() {
            @Override
            public void onResultSensingEvent(SensorArrayInfo acceleroInfo) {
                Log.d(TAG, "Accelerometer: " + ((acceleroInfo==null)?"empty":acceleroInfo.toString()));
                info.setAcceleroInfo(acceleroInfo);
                latch.countDown();
            }
        })) latch.countDown();
        if(!gyro.register(64, new GenericPeriodicSensor.GenericPeriodicSensorListener() {
            @Override
            public void onResultSensingEvent(SensorArrayInfo gyroscopeInfo) {
                Log.d(TAG, "GyroscopeInfo: " + ((gyroscopeInfo==null)?"empty":gyroscopeInfo.toString()));
                info.setGyroscopeInfo(gyroscopeInfo);
                latch.countDown();
            }
        })) latch.countDown();
        if(!battery.register(new BatterySensor.BatterySensorListener() {
            @Override
            public void onResultSensingEvent(BatteryInfo batteryInfo) {
                Log.d(TAG, "Battery Info: " + ((batteryInfo==null)?"empty":batteryInfo.toString()));
                info.setBatteryInfo(batteryInfo);
                latch.countDown();
            }
        })) latch.countDown();
        
        Log.d(TAG, "Wait Observation!");
        try {
            // await returns false only on timeout. For example, if light and proximity fail to
            // register, the count is 5 after setup; if barometer, accelerometer, gyroscope and
            // battery report but Wi-Fi does not, one count is left at 10000 ms and this branch
            // runs.
            if(!latch.await(10000, TimeUnit.MILLISECONDS)) {
                Log.d(TAG, "Over than 10 seconds");
                // Unregistering happens only on this timeout path and covers the six sensors
                // started with register; the Wi-Fi request is not cancelled here.
                barometer.unregister();
                light.unregister();
                proximity.unregister();
                accelero.unregister();
                gyro.unregister();
                battery.unregister();
            }
            
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the method returns with whatever results have
            // already arrived.
            e.printStackTrace();
        }
    }
}
