/*
 * Shows how an app uses the library, with TestDevice playing the device's GPS. A manager is
 * created with a listener that prints each event and sets the inside flag on entering and leaving.
 * A receiver prints reminder broadcasts. The run waits for the location service, starts the
 * manager and registers two favourites. It then moves the device into the office, adds a reminder
 * there, moves back out, and waits on inside each time before closing.
 */
package com.lge.ia.place.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.TestDevice;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.reminder.ReminderDatabase.ReminderInfo;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** What an app does with the library, on Robolectric; TestDevice plays the device's GPS. */
@RunWith(RobolectricTestRunner.class)
public class PlaceExample {
	/**
	 * Written by the listener and polled by await, possibly from different threads, hence
	 * volatile.
	 */
	private volatile boolean inside;

	@Test
	public void run() {
		Context context = TestDevice.context();
		// The first fix is set before the manager exists, outside both favourites.
		TestDevice.moveTo(37.5665, 126.9780); // the device is at City Hall, Seoul

		PlaceManager manager = PlaceManagerFactory.create(context, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, new PlaceEventListener() {
					public Place onEntered(List<Place> places, float accuracy) {
						print("onEntered " + places.get(0).getName());
						inside = true;
						return places.get(0);
					}

					public void onLeaved(Place place, List<Place> next) {
						print("onLeaved " + place.getName());
						inside = false;
					}

					public void onRegisteredFavoritePlace(Place place, ResultStatus status) {
						print("onRegisteredFavoritePlace " + place.getName() + " " + status.causeString());
					}

					public void onNewFrequentlyVisitedPlace(List<Place> places) { print("onNewFrequentlyVisitedPlace " + places); }
					public void onCommute(Place from, Place to) { print("onCommute " + from.getName() + " > " + to.getName()); }
					public void onGoingTo(Place place) { print("onGoingTo " + place.getName()); }
					public void onTransit() { print("onTransit"); }
					public void onAboutToLeave(Place place) { print("onAboutToLeave " + place.getName()); }
					public void onDetectRoleChanged(List<Place> places) { print("onDetectRoleChanged " + places); }
				}, "http://127.0.0.1:1", "example");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The reminder broadcast carries the place as the parcelable extra "place" and the
				// app's text as "userData".
				print("reminder " + ((Place) intent.getParcelableExtra("place")).getName() + ": " + intent.getStringExtra("userData"));
			}
		}, new IntentFilter("com.example.place.REMIND"));

		// start() is called only after the location service reports available.
		TestDevice.await("location service", manager::isAvailable);
		manager.start();
		manager.registerFavoritePlace(new Place("home", "Home", 37.5512, 126.9882));
		Place office = new Place("office", "Office", 37.5759, 126.9768);
		manager.registerFavoritePlace(office);

		TestDevice.moveTo(37.5759, 126.9768); // into the office
		// Waits for onEntered to set inside before adding a reminder for the office.
		TestDevice.await("entering the office", () -> inside);
		ReminderInfo reminder = new ReminderInfo(office, "com.example.place.REMIND", "hand in the report");
		print("addReminder " + manager.addReminder(reminder).causeString()); // inside already: reminded at once
		TestDevice.moveTo(37.5665, 126.9780); // and out again
		// onLeaved clears inside once the device is back at City Hall.
		TestDevice.await("leaving the office", () -> !inside);
		manager.close();
	}

	private static void print(String event) {
		System.out.println("[PlaceExample] " + event);
	}
}
