/*
 * Opens a SQLite file named LOCATION_LOGGING_DB inside an app-private directory whose name comes
 * from PlaceManagerFactory.getDatabasePath(). On first creation it builds one LOCATIONLOG_TABLE
 * with an autoincrement ID and caller-supplied columns. A version increase drops and rebuilds that
 * table, which discards every logged row.
 */
package com.lge.ia.place.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.util.Log;

import java.io.File;

public class PlaceManagerCICLoggingDBHelper extends SQLiteOpenHelper {

	private static final String TAG = PlaceManagerCICLoggingDBHelper.class.getSimpleName();
	private static final String DB_NAME = "LOCATION_LOGGING_DB";
	private static final String LOCATIONLOG_TABLE = "LOCATIONLOG_TABLE";
	/**
	 * Raw SQL fragment placed right after the ID definition, so a non-empty value must begin with
	 * a comma (for example ", LAT REAL"); an empty string yields a table holding only ID.
	 */
	private String columns;
	
	private static final int DB_VERSION = 1;

	/**
	 * The directory is resolved here, so PlaceManagerFactory.create must have stored its path
	 * before this runs or the fallback name from getDatabasePath is used.
	 */
	public PlaceManagerCICLoggingDBHelper(Context context, String columns) {
		// app-private storage: the location history stays out of reach of other apps
		super(context, context.getDir(PlaceManagerFactory.getDatabasePath(), Context.MODE_PRIVATE).getAbsolutePath()
				+ File.separator + DB_NAME, null, DB_VERSION);
		this.columns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Create CIC Logging DB : " + db.getPath());
		
		db.beginTransaction();
		db.execSQL("CREATE TABLE " + LOCATIONLOG_TABLE + "(" + "ID             \t"
				+ "INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ");");

		db.setTransactionSuccessful();
		db.endTransaction();

		Log.d(TAG, "Create DB Done");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < newVersion) {
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS " + LOCATIONLOG_TABLE);
			db.setTransactionSuccessful();
			db.endTransaction();
			// Runs after the drop transaction has ended, so the rebuilt table is created in its
			// own transaction.
			onCreate(db);
		}
	}
}
