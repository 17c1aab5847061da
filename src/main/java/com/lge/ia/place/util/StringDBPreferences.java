/*
 * Implements the string preference store on a single-table SQLite database whose rows hold JSON
 * text. The constructor opens the helper on a file under external storage, then loads the whole
 * store, kept as two maps, from the first row. Getters and putters work only on the in-memory
 * maps. Nothing reaches the database until apply serializes both maps with Gson, inserting a row
 * when the table is empty and otherwise updating every row. onCreate and onUpgrade manage the
 * one-column table.
 */
package com.lge.ia.place.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StringDBPreferences extends SQLiteOpenHelper implements StringPreferences {
    private static final String TAG = StringDBPreferences.class.getSimpleName();
    /**
     * External storage root, used by load as the parent directory when isBase is true.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** Target directory */
    private static final String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + PlaceManagerFactory.getDatabasePath() + File.separator;

    private static final String TABLE_NAME = "AwesomePlace";

    @SuppressWarnings("unused")
    private class Database{
        public Map<String, String> stringMap;
        public Map<String, Set<String>> stringSetMap;

        public String toString(){
            return String.format("StringMap:%s - StringSetMap:%s", stringMap.toString(), stringSetMap.toString());
        }
    }

    private Database database;
    private Gson gson = new GsonBuilder().create();

    public StringDBPreferences(Context context, String name, boolean isBase) {
        // The file name is DB_PATH plus name at version 1. load runs right away, and its first
        // database access is what opens the file and calls onCreate when the file is new.
        super(context, DB_PATH + name, null, 1);
        this.load(context, name, isBase);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        // Returns the stored set object itself, so a caller that changes it changes the in-memory
        // store before the next apply.
        Set<String> ret = database.stringSetMap.get(key);
        if (ret == null){
            return defValue;
        }
        return ret;
    }

    @Override
    public StringPreferences putStringSet(String key, Set<String> value) {
        // Keeps the caller's set by reference; later changes to it are written on the next apply.
        database.stringSetMap.put(key, value);
        return this;
    }

    @Override
    public String getString(String key, String defValue) {
        // A key that is absent or mapped to null both return defValue.
        String ret = database.stringMap.get(key);
        if (ret == null){
            return defValue;
        }
        return ret;
    }

    @Override
    public StringPreferences putString(String key, String value) {
        this.database.stringMap.put(key, value);
        return this;
    }

    @Override
    public void apply() {
        applyDB(database);
    }

    private void applyDB(Database database){
        // The entire store is serialized on every apply, so the cost grows with the data size
        // however few keys changed.
        StringBuffer json = new StringBuffer();
        gson.toJson(database, json);
        // firstInsert opens and closes its own readable handle, so it runs before the writable
        // handle is taken here.
        boolean isFirst = this.firstInsert();
        SQLiteDatabase db = this.getWritableDatabase();
        // If the handle is not open, the changes stay in memory only.
        if (!db.isOpen()){
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("JSON", json.toString());
        json = null;

        // Example: the first apply on a new file counts 0 rows and inserts. Later calls update
        // with a null where clause, which rewrites every row, so this class never adds a second
        // row.
        if(isFirst){
            db.insert(TABLE_NAME, null, contentValues);
        }
        else{
            db.update(TABLE_NAME, contentValues, null, null);
        }
        // Closing after each write means every apply and load reopens the file through the helper.
        db.close();
        contentValues.clear();
    }

    private boolean firstInsert(){
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()){
            return true;
        }
        // count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even for
        // an empty table.
        Cursor cs = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
        cs.moveToFirst();
        int count = cs.getInt(0);
        cs.close();
        db.close();
        if (count == 0){
            return true;
        }
        else{
            return false;
        }
    }

    private Database loadDB(){
        SQLiteDatabase db = this.getReadableDatabase();
        if(!db.isOpen()){
            return null;
        }
        Cursor cs = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        Database database = null;
        // Reads column 0 of the first row, the JSON column. An empty table or a handle that is not
        // open gives null, and the caller then starts with empty maps.
        if (cs.getCount() > 0){
            if (cs.moveToFirst()){
                String data = cs.getString(0);
                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();
                // Malformed JSON makes fromJson throw, and the exception propagates out of the
                // constructor.
                database = gson.fromJson(data, Database.class);
            }
        }
        cs.close();
        db.close();
        return database;
    }

    private void load(Context context, String name, boolean isBase){
        File dir;
        // dir is only created here; the database file location itself is fixed by DB_PATH in the
        // constructor.
        if (isBase) {
            dir = new File(FILE_PATH, PlaceManagerFactory.getDatabasePath());
        } else {
            dir = context.getDir(PlaceManagerFactory.getDatabasePath(), Context.MODE_PRIVATE);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        database = loadDB();

        // With no stored row, two empty maps are created so the getters and putters have maps to
        // work on.
        if (database == null){
            database = new Database();
            database.stringMap = new HashMap<String, String>();
            database.stringSetMap = new HashMap<String, Set<String>>();
        }
        Log.d(TAG, "load database - "+database.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // checkDir uses mkdir, so it creates only the last directory level of DB_PATH.
        checkDir(DB_PATH);
        Log.i(TAG, "Create DB : "+sqLiteDatabase.getPath());

        sqLiteDatabase.beginTransaction();
        // The single column named JSON holds the whole serialized store.
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_NAME+"(JSON STRING);");
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        Log.i(TAG, "Create DB done");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading drops the table and recreates it, discarding the stored JSON; with version
        // fixed at 1 in the constructor, this happens only if that number is raised.
        if (oldVersion < newVersion){
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Returns true if the path already exists, otherwise mkdir's result; an exception from mkdir
     * is printed and reported as false.
     */
    private boolean checkDir(String fPath){
        Log.d(TAG, "Check Path: "+fPath);
        File fDir = new File(fPath);
        if (!fDir.exists()){
            try{
                return fDir.mkdir();
            }
            catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
