/*
 * Implements the same string preference store as a single JSON file. load picks a directory,
 * public external storage when isBase is true and an app-private one otherwise, creates it if
 * needed, and reads the file called name into two in-memory maps with Gson. Getters and putters
 * touch only those maps, and apply rewrites the whole file from them.
 */
package com.lge.ia.place.util;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StringFilePreferences implements StringPreferences {
    private static final String TAG = StringFilePreferences.class.getSimpleName();
    private static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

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
    /**
     * Target of every apply, fixed by the constructor from the chosen directory and name.
     */
    private File file;

    public StringFilePreferences(Context context, String name, boolean isBase) {
        load(context, name, isBase);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        // Returns the stored set object itself, and defValue for a key that is absent or mapped to
        // null.
        Set<String> ret = database.stringSetMap.get(key);
        if (ret == null){
            return defValue;
        }
        return ret;
    }

    @Override
    public StringPreferences putStringSet(String key, Set<String> value) {
        // Keeps the caller's set by reference, so later changes to it are saved on the next apply.
        database.stringSetMap.put(key, value);
        return this;
    }

    @Override
    public String getString(String key, String defValue) {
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
        apply(database);
    }

    private void apply(Database database){
        // FileWriter truncates the file before writing; any IO error is printed and the in-memory
        // maps stay as they were.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(database, writer);
            Log.d(TAG, "save database - "+database.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or any caught exception occurs, and Gson also returns
     * null for an empty file; in each case the caller starts with empty maps.
     */
    private Database load(File file){
        if (file.exists()){
            try (FileReader reader = new FileReader(file)) {
                Log.d(TAG, "Load - "+file.getAbsolutePath());
                return gson.fromJson(reader, Database.class);
            } catch (NullPointerException e){
                e.printStackTrace();
            } catch (JsonParseException e){
                // Malformed or cut-short file: start from an empty store.
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void load(Context context, String name, boolean isBase){
        File dir;
        if (isBase){
            dir = new File(FILE_PATH, PlaceManagerFactory.getDatabasePath());
        }
        else{
            dir = context.getDir(PlaceManagerFactory.getDatabasePath(), Context.MODE_PRIVATE);
        }

        if (!dir.exists()){
            dir.mkdirs();
        }

        // The path is joined with "/", the separator used on Android.
        file = new File(dir.getAbsolutePath()+"/"+name);

        database = load(file);

        // A file whose JSON lacks one of the two fields still leaves that map null, since only a
        // null result triggers this branch.
        if (database == null){
            database = new Database();
            database.stringMap = new HashMap<String, String>();
            database.stringSetMap = new HashMap<String, Set<String>>();
        }
        Log.d(TAG, "load database - "+database.toString());
    }
}
