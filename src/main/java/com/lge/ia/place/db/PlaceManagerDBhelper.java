/*
 * Wraps a SQLite database whose name the caller chooses and holds one LOCATIONLOG_TABLE, built
 * from an autoincrement ID plus a caller-supplied column fragment. Any version increase drops and
 * recreates that table, losing its rows.
 */
package com.lge.ia.place.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.ia.util.Log;

public class PlaceManagerDBhelper extends SQLiteOpenHelper {

	private static final String TAG = PlaceManagerDBhelper.class.getSimpleName();
	private static final String LOCATIONLOG_TABLE = "LOCATIONLOG_TABLE";
	private String columns;
	
	/**
	 * Raising this number makes every existing database go through onUpgrade, which wipes the
	 * table.
	 */
	private static final int DB_VERSION = 10;

	public PlaceManagerDBhelper(Context context, String name, String columns) {
		// A plain file name is stored in the app's default database directory, unlike the CIC
		// logging helper, which builds a full path.
		super(context, name, null, DB_VERSION);
		this.columns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Create DB : " + db.getPath());
		
		db.beginTransaction();
		db.execSQL("CREATE TABLE " + LOCATIONLOG_TABLE + "(" + "ID             \t"
				+ "INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ");");
		db.setTransactionSuccessful();
		db.endTransaction();

		Log.i(TAG, "Create DB done");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < newVersion) {
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS " + LOCATIONLOG_TABLE);
			db.setTransactionSuccessful();
			db.endTransaction();
			onCreate(db);
		}
	}
}
