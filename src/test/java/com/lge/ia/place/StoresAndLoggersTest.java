/*
 * Checks persistence and value helpers without a server. FileLogger is checked by reading back its
 * log file, and DBLogger by querying the row a favourite registration writes. The place stores are
 * checked to recover from truncated JSON files. The file and database string stores are checked to
 * keep values across new instances and to survive a cut-short file. Parcel and JSON round trips of
 * the place types are compared byte for byte through marshalled parcels.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.log.DBLogger;
import com.lge.ia.place.log.FileLogger;
import com.lge.ia.place.reminder.ReminderDatabase;
import com.lge.ia.place.type.Address;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.place.type.Stay;
import com.lge.ia.place.type.Travel;
import com.lge.ia.place.util.FloatArrayDeflater;
import com.lge.ia.place.util.Interpolator;
import com.lge.ia.place.util.StringDBPreferences;
import com.lge.ia.place.util.StringFilePreferences;
import com.lge.ia.place.util.StringPreferences;
import com.lge.ia.place.util.TimeUnitConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Loggers, string stores, and the value helpers and types' round trips. */
@RunWith(RobolectricTestRunner.class)
public class StoresAndLoggersTest {

	@Test
	public void loggersWriteTheirEntries() throws Exception {
		// A logger named "trip" writes to PlaceManagerLog/trip_00.log under external storage.
		new FileLogger("trip").log("MOVE", "left home");
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "PlaceManagerLog/trip_00.log").toPath());
		assertEquals(1, lines.size());
		// Expected line shape: "[yyyy/MM/dd-HH:mm:ss | TAG] message".
		assertTrue(lines.get(0), lines.get(0).matches("\\[\\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d \\| MOVE\\] left home"));

		PlaceManager manager = PlaceManagerFactory.create(TestDevice.context(), PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, new TestDevice.Events(), "http://127.0.0.1:1", "storetest");
		DBLogger logger = new DBLogger(TestDevice.context(), "log.db");
		manager.setLogger(logger);
		// Registering a favourite is the manager's only log entry here, so LOG_TABLE holds exactly
		// that row.
		manager.registerFavoritePlace(new Place("home", "Home", 37.5, 127.0));
		try (Cursor row = logger.getReadableDatabase().rawQuery("SELECT DATE, TAG, DESCRIPTION FROM LOG_TABLE", null)) {
			assertTrue(row.moveToFirst());
			// The DATE column carries two-digit groups with no year, unlike the file logger's
			// stamp.
			assertTrue(row.getString(0), row.getString(0).matches("\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
			assertEquals("NEW_FAVORITE", row.getString(1));
			// Coordinates are written with six decimals, so 37.5 becomes 37.500000.
			assertEquals("Success : Home - 37.500000,127.000000", row.getString(2));
			assertEquals(1, row.getCount());
		}
	}

	@Test
	public void halfWrittenPlaceFilesAreStartedAfresh() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "brokentest");
		dir.mkdirs();
		// Every store file gets the same truncated JSON fragment, as if a save were interrupted.
		for (String name : new String[] {"place_database.json", "favorite_place_database.json", "placemapper.json"}) {
			Files.write(new File(dir, name).toPath(), "{\"place".getBytes("UTF-8"));
		}
		PlaceManager manager = PlaceManagerFactory.create(TestDevice.context(), PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, new TestDevice.Events(), "http://127.0.0.1:1", "brokentest");
		// Registration still succeeds: each unreadable store starts empty instead of failing.
		assertTrue(manager.registerFavoritePlace(new Place("home", "Home", 37.5, 127.0)).isSuccess());
		// The favourite store is rewritten in full, now holding the new place.
		assertTrue(new String(Files.readAllBytes(new File(dir, "favorite_place_database.json").toPath()), "UTF-8").contains("\"home\""));
	}

	@Test
	public void stringStoresKeepValuesAcrossInstances() throws Exception {
		Set<String> ids = new HashSet<String>(Arrays.asList("a", "b"));
		new StringFilePreferences(TestDevice.context(), "prefs", true).putString("k", "v").putStringSet("s", ids).apply();
		new StringDBPreferences(TestDevice.context(), "prefs.db", true).putString("k", "v").putStringSet("s", ids).apply();
		// A second save of the table replaces its row.
		new StringDBPreferences(TestDevice.context(), "prefs.db", true).putString("k2", "w").apply();
		// Fresh instances of both store kinds read back what was applied, including the set.
		for (StringPreferences store : new StringPreferences[] {new StringFilePreferences(TestDevice.context(), "prefs", true),
				new StringDBPreferences(TestDevice.context(), "prefs.db", true)}) {
			assertEquals("v", store.getString("k", null));
			assertEquals(ids, store.getStringSet("s", null));
			// A missing key yields the caller's default.
			assertEquals("none", store.getString("other", "none"));
		}
		// The later save added k2 while k and s stayed readable above.
		assertEquals("w", new StringDBPreferences(TestDevice.context(), "prefs.db", true).getString("k2", null));

		// A file cut short (e.g. power lost while saving) opens as an empty store.
		Field file = StringFilePreferences.class.getDeclaredField("file");
		// The private "file" field is read by reflection to find where the file store saves.
		file.setAccessible(true);
		Path saved = ((File) file.get(new StringFilePreferences(TestDevice.context(), "prefs", true))).toPath();
		// Keeping only the first 20 bytes leaves an unparseable file.
		Files.write(saved, Arrays.copyOf(Files.readAllBytes(saved), 20));
		assertEquals("none", new StringFilePreferences(TestDevice.context(), "prefs", true).getString("k", "none"));
	}

	/**
	 * Writes, reads back and checks that the copy writes the very same bytes. (Robolectric's parcel
	 * writes a String object met twice as a back-reference, so the values here are all distinct.)
	 */
	private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
		// A parcel from the pool; the position is reset so that createFromParcel reads from the
		// start.
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// Matching marshalled bytes show that every field the type writes survived the copy.
		assertArrayEquals(bytes(value), bytes(copy));
		return copy;
	}

	/**
	 * A fresh parcel per call, so the two byte arrays compared above never share state.
	 */
	private static byte[] bytes(Parcelable value) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	@Test
	public void valuesSurviveTheirRoundTrips() throws Exception {
		float[] samples = {0f, 1.5f, -2.25f, 9.81f};
		// A delta of 0 demands exact floats after deflate and inflate.
		assertArrayEquals(samples, FloatArrayDeflater.inflate(FloatArrayDeflater.deflate(samples)), 0f);
		List<Interpolator.GeoCoordinate> line = Interpolator.interpolate(
				new Interpolator.GeoCoordinate(37.0, 127.0), new Interpolator.GeoCoordinate(37.4, 126.6), 4);
		// Four steps give five points, both ends included; the steps of 0.1 put index 2 at the
		// midpoint, 37.2 and 126.8.
		assertEquals(5, line.size());
		assertEquals(37.2, line.get(2).latitude, 1e-9);
		assertEquals(126.8, line.get(2).longitude, 1e-9);
		// A value already in milliseconds comes back unchanged.
		assertEquals(1700000000000L, TimeUnitConverter.ifNanoThenMilli(1700000000000L));
		// 1.7e18 is taken as nanoseconds and divided by 1e6, giving 1.7e12.
		assertEquals(1700000000000L, TimeUnitConverter.ifNanoThenMilli(1700000000000000000L));

		Address address = new Address("1 Main St", "Seoul", "Gyeonggi", "04524", "KR");
		address.setSimpleAddress("Main St");
		Place place = new Place("id", "Office", "Desk", address, 37.5, 127.0, 1000L, 2000L, true, true, 4, 700, "orig", true, 50.5f);
		place.setRoles(Collections.singletonList(Place.WORK));
		place.setCategories(Arrays.asList("food", "Cafe"));
		place.setTemporary(true);
		// The JSON round trip keeps every field the parcel writes.
		assertArrayEquals(bytes(place), bytes(Place.fromJSON(place.toJSON())));
		// The set keeps one element, so equals and hashCode treat the JSON copy as the same place.
		assertEquals(1, new HashSet<Place>(Arrays.asList(place, Place.fromJSON(place.toJSON()))).size());
		parcelled(place, Place.CREATOR);
		parcelled(address, Address.CREATOR);
		ResultStatus status = parcelled(ResultStatus.ofFail(ResultStatus.Cause.NETWORK_DISCONNECTED, "offline"), ResultStatus.CREATOR);
		assertEquals(ResultStatus.Cause.NETWORK_DISCONNECTED, status.getCause());
		ReminderDatabase.ReminderInfo reminder = new ReminderDatabase.ReminderInfo(place, "com.app.REMIND", "milk");
		reminder.createdDate = 3000L;
		assertEquals("milk", parcelled(reminder, ReminderDatabase.ReminderInfo.CREATOR).userData);
		// The Stay's nested place survives its parcel, compared through toString.
		assertEquals(place.toString(), parcelled(new Stay("s", "Stay", null, "d", 1000L, 2000L, true, place), Stay.CREATOR).getPlace().toString());
		assertEquals(12.5, parcelled(new Travel("t", "Walk", null, "d", 1000L, 2000L, false, 800, 12.5), Travel.CREATOR).getSpeedKph(), 0);
	}
}
