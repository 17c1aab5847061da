/*
 * Keeps a persisted map from a source place's unique id to a destination place's unique id, and
 * resolves lookups to Place objects through a PlaceDatabase. The constructor loads the map from a
 * JSON file, or starts empty. map and remove rewrite the whole file at once, and close writes it
 * again. setPlaceDatabase has to be called before get is asked for a mapped id, because get hands
 * the second lookup to that database.
 */
package com.lge.ia.place.recognizer.db.mem;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.recognizer.db.PlaceMapper;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MemBasedPlaceMapper implements PlaceMapper {

    private static final String TAG = MemBasedPlaceMapper.class.getSimpleName();
    public static class PlaceMapperMap {
        public Map<String, String> placeChangeMap;
        public PlaceMapperMap(Map<String, String> placeChangeMap) {
            this.placeChangeMap = placeChangeMap;
        }
    }
    private static final String DATABASE_PATH = PlaceManagerFactory.getDatabasePath();
    private static final String DATABASE = "placemapper.json";

    private File file;
    private Map<String, String> placeChangeMap;
    private Gson gson = new GsonBuilder().create();

    private PlaceDatabase placeDatabase;

    public MemBasedPlaceMapper(Context context, boolean writable) {
        // When writable is true the directory is under external storage; otherwise it is an
        // app-private directory from the Context. Missing directories are created in both cases.
        File dir = writable ? new File(Environment.getExternalStorageDirectory(), DATABASE_PATH) : context.getDir(DATABASE_PATH, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(dir.getAbsolutePath() + "/" + DATABASE);
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        boolean doInit = true;
        PlaceMapperMap placeMapperMap;
        //read local place list
        try {
            if(file.exists()) {
                FileReader reader = new FileReader(file);
                try {
                    placeMapperMap = gson.fromJson(reader, PlaceMapperMap.class);
                } finally {
                    reader.close();
                }
                // An empty file parses to null and leaves doInit set. If the JSON has no
                // placeChangeMap field, the log line throws NullPointerException before doInit is
                // cleared, so the empty-map branch runs just as for an unreadable file.
                if( placeMapperMap != null) {
                    placeChangeMap = placeMapperMap.placeChangeMap;
                    Log.d(TAG, "Load PlaceMapper Database : " + placeChangeMap.toString());
                    doInit = false;
                }
            }
        } catch (NullPointerException e) {
        } catch (JsonParseException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if(doInit) {
            placeChangeMap = new HashMap<String, String>();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void setPlaceDatabase(PlaceDatabase placeDatabase) {
        this.placeDatabase = placeDatabase;
    }

    @Override
    public boolean map(Place sourcePlace, Place destPlace) {
        Log.d(TAG,"add Places to Change Map DB = " + sourcePlace.getName() +  "=>" + destPlace.getName());
        // A second mapping for the same source id replaces the first, and the file is rewritten on
        // each call.
        placeChangeMap.put(sourcePlace.getUniqueId(), destPlace.getUniqueId());
        store();
        return true;
    }

    @Override
    public boolean remove(Place place) {
        Log.d(TAG,"remove Places from Change Map DB = " + place.getName());
        if(placeChangeMap.containsKey(place.getUniqueId())) {
            placeChangeMap.remove(place.getUniqueId());
            store();
            return true;
        }
        return false;
    }

    @Override
    public Place get(String uniqueId) {

        // Returns null when the id is not mapped, is mapped to null, or the target is not in the
        // database.
        if(placeChangeMap.containsKey(uniqueId)) {
            String placeUniqueId = placeChangeMap.get(uniqueId);
            if(placeUniqueId != null) {
                return placeDatabase.getPlace(placeUniqueId);
            }
        }

        return null;
    }

    /**
     * Serializes the whole map wrapped in PlaceMapperMap, the shape the constructor reads. I/O
     * errors are only printed, so the in-memory map keeps a change even when the file does not.
     */
    private void store() {

        FileWriter writer;
        try {
            writer = new FileWriter(file);
            gson.toJson(new PlaceMapperMap(placeChangeMap), writer);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void close() {
        store();
    }
}
