/*
 * Writes log entries as rows in a SQLite table kept in a database file under a folder on external
 * storage. The constructor opens a writable database right away, which makes the helper create the
 * table through onCreate on first use. After that, log inserts one row per call with a month/day
 * time stamp, the tag and the description. The schema version is fixed at 1, so onUpgrade drops
 * and recreates the table only if that number is raised.
 */
package com.lge.ia.place.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBLogger extends SQLiteOpenHelper implements Logger {

	static private final String TAG = DBLogger.class.getSimpleName();

	private SQLiteDatabase logDB;
	
	/**
	 * Built once when the class loads: the external storage root plus the folder from the factory,
	 * ending in a separator so that a bare file name can be appended.
	 */
	static private final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + PlaceManagerFactory.getDatabasePath() + File.separator;
	
	static private final String LOG_TABLE = "LOG_TABLE";
	
	/**
	 * One formatter is shared by every call, and the synchronized log method keeps its use to one
	 * thread at a time, because SimpleDateFormat holds mutable state.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd-HH:mm:ss");

	public DBLogger(Context context, String name) {
		super(context, FILE_PATH + name, null, 1);
		// Opening here runs onCreate or onUpgrade during construction and keeps one handle for
		// every later insert.
		logDB = this.getWritableDatabase();
	}

	@Override
	public synchronized void log(String tag, String description) {

		// Once the handle has been closed, entries are dropped with a warning instead of being
		// inserted.
		if (!logDB.isOpen()) {
			Log.w(TAG, "Logger Database is not open");
			return;
		}

		ContentValues values = new ContentValues();
		// The column names used here must match those created in onCreate.
		values.put("DATE", dateFormat.format(Calendar.getInstance().getTime()));
		values.put("TAG", tag);
		values.put("DESCRIPTION", description);
		logDB.insert(LOG_TABLE, null, values);
		values.clear();
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {

		checkDir(FILE_PATH);
		
		Log.i(TAG, "Create DB : " + db.getPath());
		db.beginTransaction();
		final StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE " + LOG_TABLE + "(");
		sql.append("ID");
		// AUTOINCREMENT keeps IDs rising, so ordering by ID gives insert order.
		sql.append("             \tINTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("DATE");
		sql.append("\t\t  \tSTRING, ");
		sql.append("TAG");
		sql.append("\t\t\t  \tSTRING, ");
		sql.append("DESCRIPTION");
		sql.append("    \tSTRING");
		sql.append(");");
		db.execSQL(sql.toString());
		db.setTransactionSuccessful();
		db.endTransaction();
		Log.i(TAG, "Create DB done");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE);
			db.setTransactionSuccessful();
			db.endTransaction();
			onCreate(db);
		}
	}

	private boolean checkDir(String path) {
		Log.d(TAG, "Check Path: " + path);
		File fDir = new File(path);
		if (!fDir.exists()) {
			try {
				return fDir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}

}
