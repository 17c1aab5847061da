/*
 * Persists reminders in one SQLite table keyed by place unique id, with the place stored as JSON
 * next to the user data, the intent action and a creation time. ReminderInfo is the in-memory form
 * of a row and is also Parcelable, so it can travel in intents and bundles. The constructor opens
 * the writable database once and every query uses that handle; SQLiteOpenHelper calls onCreate on
 * the first open and onUpgrade when the version passed to super rises. Read methods rebuild places
 * with Place.fromJSON and insert writes them with toJSON, so the two formats must stay compatible.
 */
package com.lge.ia.place.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;

public class ReminderDatabase extends SQLiteOpenHelper {
    private static final String TAG = ReminderDatabase.class.getSimpleName();

    private static final String DATABASE = "reminder_database.db";

    private static final String TABLENAME = "reminder_table";

    private SQLiteDatabase db;

    /**
     * createdDate is filled only when reading from the table; the three-argument constructor
     * leaves it 0 and insert ignores it.
     */
    public static class ReminderInfo implements Parcelable {
        public Place place;

        public String userData;
        public String action;
        public long createdDate;

        public ReminderInfo() {

        }

        public ReminderInfo(Place place, String action, String userData) {
            this.place = place;
            this.action = action;
            this.userData = userData;

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order place, userData, action, createdDate must match the read order in
            // createFromParcel, or fields are read into the wrong slots.
            dest.writeParcelable(place, flags);
            dest.writeString(userData);
            dest.writeString(action);
            dest.writeLong(createdDate);
        }

        public static final Parcelable.Creator<ReminderInfo> CREATOR = new Parcelable.Creator<ReminderInfo>() {

            @Override
            public ReminderInfo createFromParcel(Parcel source) {
                ReminderInfo info = new ReminderInfo();
                // Place's class loader is passed so the nested Parcelable can be instantiated when
                // unparceling.
                info.place = source.readParcelable(Place.class.getClassLoader());
                info.userData = source.readString();
                info.action = source.readString();
                info.createdDate = source.readLong();

                return info;
            }

            @Override
            public ReminderInfo[] newArray(int size) {
                return new ReminderInfo[size];
            }
        };

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Reminder - ");
            builder.append(place.toString());
            builder.append(", UserData : ").append(userData);
            builder.append(", Action : ").append(action);
            builder.append(", CreatedDate : ").append(createdDate);

            return builder.toString();
        }
    }

    public ReminderDatabase(Context context) {
        // Opens the named database with the default cursor factory at schema version 1; raising
        // this number runs onUpgrade, which discards all stored reminders.
        super(context, DATABASE, null, 1);
        // The handle is opened here once and shared by all methods; on the first open
        // SQLiteOpenHelper runs onCreate inside this call.
        db = getWritableDatabase();
    }

    public ArrayList<Place> getAllPlace() {
        ArrayList<Place> returnValues = new ArrayList<Place>();

        // select
        Cursor cursor = db.rawQuery("select PLACE from " + TABLENAME, null);
        while (cursor.moveToNext()) {

            Place place = Place.fromJSON(cursor.getString(cursor.getColumnIndex("PLACE")));
            Log.d(TAG, "getPlace - " + place.toString());
            returnValues.add(place);
        }
        cursor.close();
        return returnValues;
    }

    public ArrayList<ReminderInfo> getAddedReminders() {
        ArrayList<ReminderInfo> returnValues = new ArrayList<ReminderInfo>();

        // select
        Cursor cursor = db.rawQuery("select * from " + TABLENAME, null);
        while (cursor.moveToNext()) {
            ReminderInfo reminder = new ReminderInfo();
            reminder.place = Place.fromJSON(cursor.getString(cursor.getColumnIndex("PLACE")));
            reminder.userData = cursor.getString(cursor.getColumnIndex("USER_DATA"));
            reminder.action = cursor.getString(cursor.getColumnIndex("INTENT_ACTION"));
            reminder.createdDate = cursor.getLong(cursor.getColumnIndex("CREATED_DATE"));

            returnValues.add(reminder);
        }

        cursor.close();

        return returnValues;
    }

    /**
     * When no row matches, this returns null.
     */
    public ReminderInfo getReminder(String uniqueId) {
        // select
        ReminderInfo reminder = null;
        // The id is bound as a query argument rather than concatenated. ID is the primary key, so
        // at most one row matches and moveToFirst reads it.
        Cursor cursor = db.rawQuery("select * from " + TABLENAME + " where ID=?", new String[] {
                String.valueOf(uniqueId)
        });

        if (cursor.moveToFirst()) {
            reminder = new ReminderInfo();
            reminder.place = Place.fromJSON(cursor.getString(cursor
                    .getColumnIndex("PLACE")));
            reminder.userData = cursor.getString(cursor.getColumnIndex("USER_DATA"));
            reminder.action = cursor.getString(cursor
                    .getColumnIndex("INTENT_ACTION"));
            reminder.createdDate = cursor.getLong(cursor.getColumnIndex("CREATED_DATE"));
        }
        cursor.close();

        return reminder;
    }

    /**
     * Returns true both when a new row is written and when a row with the same ID already exists;
     * in that case the stored row is left unchanged, so a repeated add with a different action or
     * userData keeps the old values. CREATED_DATE comes from the clock at insert time, not from
     * info.createdDate.
     */
    public boolean insert(ReminderInfo info) {
        // checked same values
        Cursor cursor = db.rawQuery("select count(*) from " + TABLENAME + " where ID=?",
                new String[] {
                        String.valueOf(info.place.getUniqueId())
                });
        int counts = 0;
        // count(*) always yields exactly one row, so this loop reads the count once.
        while (cursor.moveToNext()) {
            counts = cursor.getInt(0);
        }
        cursor.close();

        // have same values
        if (counts != 0) {
            return true;
        }

        // add
        ContentValues values = new ContentValues();
        values.put("ID", info.place.getUniqueId());
        values.put("PLACE", info.place.toJSON());
        values.put("USER_DATA", info.userData);
        values.put("INTENT_ACTION", info.action);
        values.put("CREATED_DATE", System.currentTimeMillis());

        // SQLiteDatabase.insert returns -1 on error, which maps to false below.
        long returnValue = db.insert(TABLENAME, null, values);
        values.clear();

        if (returnValue != -1) {
            return true;
        }
        return false;
    }

    /**
     * delete returns the number of rows removed: 1 for a stored id, 0 when no row matched, which
     * maps to false.
     */
    public boolean remove(String uniqueId) {

        // remove
        int returnValue = db.delete(TABLENAME, "ID = ?", new String[] {
                uniqueId
        });

        if (returnValue != 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i(TAG, "Create DB : " + db.getPath());
        db.beginTransaction();
        // ID is the primary key, which together with the count check in insert keeps one row per
        // place.
        db.execSQL("CREATE TABLE " + TABLENAME + "(ID STRING PRIMARY KEY, "
                + "PLACE STRING, USER_DATA STRING, "
                + "INTENT_ACTION STRING, CREATED_DATE"
                + " LONG);");
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Create DB done");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops the table with all reminders and recreates it empty.
        if (oldVersion < newVersion) {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
            db.setTransactionSuccessful();
            db.endTransaction();

            onCreate(db);
        }
    }
}
