/*
 * Holds a block of multi-axis sensor samples with a timestamp and time zone. It stores that block
 * in database columns prefixed with the sensor type name and in JSON. Samples are flattened row by
 * row into a space-separated string by arrayToString and rebuilt by stringToArray. columns gives
 * the schema fragment whose names match setContentValues and newSensorArrayInfoFromCursor.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.lge.ia.place.util.TimeUnitConverter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorArrayInfo {

  public enum SensorArrayType {
    ACCELEROMETER, GYROSCOPE;
  }

  private static final String TAG = SensorArrayInfo.class.getSimpleName();

  /**
   * The ID of the default time zone when the object is created; fromJSON overwrites it with the
   * value passed in.
   */
  public String timeZone = TimeZone.getDefault().getID();
  private int numSampleValue;
  private int sampleCount;
  public float[][] samples;
  public long timeStamp;


  /**
   * Stores the samples array by reference; sampleCount rows of numSensorValue values are expected
   * to exist.
   */
  public static SensorArrayInfo newSensorArrayInfo(long timeStamp, float[][] samples,
      int numSensorValue, int sampleCount) {

    SensorArrayInfo sensorInfo = new SensorArrayInfo();
    sensorInfo.timeStamp = timeStamp;
    sensorInfo.samples = samples;
    sensorInfo.numSampleValue = numSensorValue;
    sensorInfo.sampleCount = sampleCount;
    return sensorInfo;
  }


  private SensorArrayInfo() {}


  public void setContentValues(ContentValues contentValues, SensorArrayType sensorType) {

    // ex) ACCELEROMETER_timeStamp Long
    String sensorName = sensorType.name();

    // Column names are the type name plus a suffix, e.g. "GYROSCOPE_sampleCount".
    contentValues.put(sensorName + "_timeStamp", timeStamp);
    contentValues.put(sensorName + "_numSampleValue", numSampleValue);
    contentValues.put(sensorName + "_sampleCount", sampleCount);
    contentValues.put(sensorName + "_samples", arrayToString(samples, numSampleValue, sampleCount));
  }


  public static SensorArrayInfo newSensorArrayInfoFromCursor(Cursor cursor, SensorArrayType sensorType) {

    String sensorName = sensorType.name();
    SensorArrayInfo sensorInfo = new SensorArrayInfo();
    sensorInfo.timeStamp = TimeUnitConverter.ifNanoThenMilli(cursor.getLong(cursor.getColumnIndex(sensorName + "_timeStamp")));
    sensorInfo.timeZone = TimeZone.getDefault().getID();
    sensorInfo.numSampleValue = cursor.getInt(cursor.getColumnIndex(sensorName + "_numSampleValue"));
    sensorInfo.sampleCount = cursor.getInt(cursor.getColumnIndex(sensorName + "_sampleCount"));
    // The counts are read first because stringToArray needs them to shape the array.
    sensorInfo.samples = stringToArray(cursor.getString(cursor.getColumnIndex(sensorName + "_samples")),
        sensorInfo.numSampleValue, sensorInfo.sampleCount);
    return sensorInfo;
  }


  /**
   * Returns a fragment that starts with ", " so it can be appended inside an existing column list,
   * e.g. ", ACCELEROMETER_timeStamp LONG, ...".
   */
  public static String columns(SensorArrayType sensorType) {

    String sensorName = sensorType.name();
    StringBuilder sb = new StringBuilder();
    sb.append(", " + sensorName + "_timeStamp LONG");
    sb.append(", " + sensorName + "_numSampleValue INTEGER");
    sb.append(", " + sensorName + "_sampleCount INGETER");
    sb.append(", " + sensorName + "_samples STRING");
    return sb.toString();
  }


  @Override
  public String toString() {
    // Formats in the default time zone, not the timeZone field.
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    return String.format("(%s - [%d,%d])",
        format.format(timeStamp), numSampleValue, sampleCount);
  }


  /**
   * Row-major, each value followed by a space. For example, [[1,2],[3,4]] with counts 2 and 2
   * gives "1.0 2.0 3.0 4.0 ".
   */
  public static String arrayToString(float[][] samples, int numSampleValue, int sampleCount) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sampleCount; i++) {
      for (int j = 0; j < numSampleValue; j++) {
        sb.append(String.valueOf(samples[i][j]) + " ");
      }
    }
    return sb.toString();
  }


  /**
   * Null input gives an all-zero array of the requested shape. trim drops the trailing space
   * before splitting. Too few tokens throws ArrayIndexOutOfBoundsException, and "" with nonzero
   * counts throws NumberFormatException.
   */
  public static float[][] stringToArray(String sampleString, int numSampleValue, int sampleCount) {
    float[][] samples = new float[sampleCount][numSampleValue];
    if (sampleString == null) {
      return samples;
    }
    String[] parseString = sampleString.trim().split(" ");
    int parseCount = 0;
    for (int i = 0; i < sampleCount; i++) {
      for (int j = 0; j < numSampleValue; j++) {
        samples[i][j] = Float.valueOf(parseString[parseCount++]);
      }
    }
    return samples;
  }

  public void clear() {
    samples = null;
  }

  /**
   * Only counts and samples are written; fromJSON takes timeStamp and timeZone as parameters.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("numSampleValue", numSampleValue);
    json.put("sampleCount", sampleCount);
    json.put("samples", arrayToString(samples, numSampleValue, sampleCount));
    return json;
  }

  /**
   * Null json gives null, as does a missing or unconvertible key, after the stack trace is
   * printed.
   */
  public static SensorArrayInfo fromJSON(JSONObject json,
      SensorArrayType sensorType, long timeStamp, String timeZone) {
    if (json == null) {
      return null;
    }
    try {
      SensorArrayInfo sensorInfo = new SensorArrayInfo();
      sensorInfo.timeStamp = timeStamp;
      sensorInfo.timeZone = timeZone;
      sensorInfo.numSampleValue = json.getInt("numSampleValue");
      sensorInfo.sampleCount = json.getInt("sampleCount");
      sensorInfo.samples = stringToArray(json.getString("samples"),
          sensorInfo.numSampleValue, sensorInfo.sampleCount);
      return sensorInfo;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
