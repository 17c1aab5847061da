/*
 * Keeps a named, persisted subset of another PlaceDatabase as a list of unique ids, and answers
 * reads by fetching the Place objects from that associated database. The constructor registers
 * this object as the associated database's dirty listener. When a change is reported, onDirty
 * rebuilds the cached Place list, dropping ids whose place is gone, and rewrites the id file. Adds
 * and removes change only the id list: they persist it at once and mark the cache dirty for
 * getAll, which the searches read.
 */
package com.lge.ia.place.recognizer.db.mem;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PlaceAssociatedMemDatabase implements PlaceDatabase, PlaceDatabase.OnDirtyListener {

    private static final String TAG = PlaceAssociatedMemDatabase.class.getSimpleName();
    /**
     * Gives the JSON file one object with a placeUniqueIdList field; store writes it and the
     * constructor reads it back.
     */
    public static class PlaceList {
        public List<String> placeUniqueIdList;
        public PlaceList(List<String> placeUniqueIdList) {
            this.placeUniqueIdList = placeUniqueIdList;
        }
    }
    private String DATABASE_PATH = PlaceManagerFactory.getDatabasePath();
    private String DATABASE = "_database.json";

    private File file;
    private List<String> placeUniqueIdList;

    private PlaceDatabase associatedDatabase;
    private Gson gson = new GsonBuilder().create();

    /**
     * Resolved Place objects for placeUniqueIdList, rebuilt by getAll when null or when dirtyCache
     * is set.
     */
    private ArrayList<Place> cachedPlaceList = null;
    private boolean dirtyCache = false;

    public PlaceAssociatedMemDatabase(PlaceDatabase associatedDatabase, Context context,String name, boolean writable) {
        this.associatedDatabase = associatedDatabase;
        associatedDatabase.setOnDirtyListener(this);
        // The file name is the given name plus the suffix; for example, name "work" gives
        // "work_database.json".
        DATABASE = name + DATABASE;
        File dir = writable ? new File(Environment.getExternalStorageDirectory(), DATABASE_PATH) : context.getDir(DATABASE_PATH, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(dir.getAbsolutePath() + "/" + DATABASE);

        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        boolean doInit = true;
        PlaceList specificPlaceList;
        //read local place list
        try {
            if(file.exists()) {
                FileReader reader = new FileReader(file);
                try {
                    specificPlaceList = gson.fromJson(reader, PlaceList.class);
                } finally {
                    reader.close();
                }
                // An empty file parses to null, and JSON without placeUniqueIdList makes the log
                // line throw NullPointerException before doInit is cleared. Either way the list
                // starts empty.
                if( specificPlaceList != null) {
                    placeUniqueIdList = specificPlaceList.placeUniqueIdList;
                    Log.d(TAG, "Load Associated Place ID Database for " + name + " : " + placeUniqueIdList.toString());
                    doInit = false;
                }
            }
        } catch (NullPointerException e) {
        } catch (JsonParseException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if(doInit) {
            placeUniqueIdList = new ArrayList<String>();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean addPlace(Place place) {
        Log.d(TAG,"add Associated Place ID Database = " + place.getName());
        // A duplicate id is reported as success without touching the file or the cache.
        if(placeUniqueIdList.contains(place.getUniqueId())) {
            Log.d(TAG,"already added!");
            return true;
        }
        else {
            placeUniqueIdList.add(place.getUniqueId());
            dirtyCache = true;
            store();
            return true;
        }
    }

    @Override
    public boolean removePlace(String uniqueId) {
        Log.d(TAG,"remove Associated Place ID Database = " + uniqueId);
        // The removal inside the for-each is followed at once by return, so the loop never
        // advances after the list changes.
        for(String id : placeUniqueIdList) {
            if(id.equals(uniqueId)) {
                placeUniqueIdList.remove(id);
                dirtyCache = true;
                store();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean updatePlace(Place place) {
        Log.w(TAG,"not supported function for Associated Place ID Database");
        return false;
    }

    @Override
    public ArrayList<Place> getAll() {

        // The cached list itself is returned, not a copy, so callers that reorder or edit it
        // change the cache until the next rebuild.
        if(cachedPlaceList == null || dirtyCache) {
            cachedPlaceList = new ArrayList<Place>();

            if (associatedDatabase != null) {
                Iterator<String> iter = placeUniqueIdList.iterator();
                while(iter.hasNext()) {
                    String id = iter.next();
                    Place place = associatedDatabase.getPlace(id);
                    // Ids whose place no longer exists in the associated database are dropped from
                    // placeUniqueIdList here. The pruned list reaches the file only when store
                    // runs next, as it does in onDirty.
                    if(place == null) {
                        iter.remove();
                        continue;
                    }
                    cachedPlaceList.add(place);
                }
            } else {
                Log.w(TAG,"no associated database...");
            }

            dirtyCache = false;
        }

        return cachedPlaceList;
    }

    @Override
    public ArrayList<Place> searchByLocation(final double latitude, final double longitude, final int maxCount) {

        // Sorts a copy so the cache keeps its order. The comparator recomputes both distances on
        // every comparison, and Location.distanceBetween puts the distance in meters into res[0].
        ArrayList<Place> placeList = new ArrayList<>(getAll());

        Collections.sort(placeList, new Comparator<Place>() {
            @Override
            public int compare(Place place, Place place2) {
                float[] res = new  float[2];

                Location.distanceBetween(place.getLatitude(),place.getLongitude(),latitude,longitude,res);
                float distance1 = res[0];
                Location.distanceBetween(place2.getLatitude(),place2.getLongitude(),latitude,longitude,res);
                float distance2 = res[0];
                return Float.compare(distance1,distance2);
            }
        });

        // count is the smaller of maxCount and the list size; for example, maxCount 5 with 3
        // places gives all 3. A negative maxCount makes subList throw.
        int count = maxCount < placeList.size() ? maxCount : placeList.size();
        return new ArrayList<Place>(placeList.subList(0,count));
    }

    @Override
    public ArrayList<Place> searchByLocation(final double latitude, final double longitude) {

        // Uses the same nearest-first ordering over a copy, with no limit.
        ArrayList<Place> placeList = new ArrayList<>(getAll());

        Collections.sort(placeList, new Comparator<Place>() {
            @Override
            public int compare(Place place, Place place2) {
                float[] res = new  float[2];

                Location.distanceBetween(place.getLatitude(),place.getLongitude(),latitude,longitude,res);
                float distance1 = res[0];
                Location.distanceBetween(place2.getLatitude(),place2.getLongitude(),latitude,longitude,res);
                float distance2 = res[0];
                return Float.compare(distance1,distance2);
            }
        });

        return placeList;
    }

    /**
     * Writes the whole id list as a PlaceList. I/O errors are only printed, so memory and file can
     * differ after a failed write.
     */
    private void store() {

        FileWriter writer;
        try {
            writer = new FileWriter(file);
            gson.toJson(new PlaceList(placeUniqueIdList), writer);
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

    @Override
    public Place getPlace(String uniqueId) {
        // Only ids in this subset are served, and the Place is fetched from the associated
        // database rather than from the cache.
        if(placeUniqueIdList.contains(uniqueId)) {
            return associatedDatabase.getPlace(uniqueId);
        }
        return null;
    }

    @Override
    public ArrayList<Place> searchByName(String name, int maxCount) {

        ArrayList<Place> placeList = getAll();
        ArrayList<Place> resultList = new ArrayList<Place>();

        for(Place p : placeList) {
            // A place matches when its name or alias contains name as a substring; null names and
            // aliases are skipped.
            if((p.getName() != null && p.getName().contains(name)) ||
                    (p.getAlias() != null && p.getAlias().contains(name))) {
                resultList.add(p);
            }
        }
        return resultList;
    }

    @Override
    public ArrayList<Place> searchByNameAndLocation(String name, final double latitude, final double longitude, int maxCount) {

        List<Place> placeList = getAll();

        // Sorts the list returned by getAll, which is the cache itself, so the cached order
        // becomes nearest-first to the given point.
        Collections.sort(placeList, new Comparator<Place>() {
            @Override
            public int compare(Place place, Place place2) {
                float[] res = new  float[2];

                Location.distanceBetween(place.getLatitude(),place.getLongitude(),latitude,longitude,res);
                float distance1 = res[0];
                Location.distanceBetween(place2.getLatitude(),place2.getLongitude(),latitude,longitude,res);
                float distance2 = res[0];
                return Float.compare(distance1,distance2);
            }
        });

        // Matches are taken nearest first and collection stops at maxCount. With maxCount 2 and
        // matches at 100 m, 300 m and 50 m, the result is the 50 m and 100 m places. Because the
        // check follows the add, a maxCount of zero still returns the first match.
        int count = 0;
        ArrayList<Place> resultList = new ArrayList<Place>();

        for(Place p : placeList) {
            if((p.getName() != null && p.getName().contains(name)) ||
                    (p.getAlias() != null && p.getAlias().contains(name))) {
                resultList.add(p);
                count++;
                if(count >= maxCount) {
                    break;
                }
            }
        }
        return resultList;
    }

    @Override
    public ArrayList<Place> searchByNameAndCategory(String name, String category, int maxCount) {
        ArrayList<Place> placeList = getAll();
        ArrayList<Place> resultList = new ArrayList<Place>();

        for(Place p : placeList) {
            if((p.getName() != null && p.getName().contains(name)) ||
                    (p.getAlias() != null && p.getAlias().contains(name))) {
                // The category test runs only for name matches, so both conditions must hold.
                if(p.getCategories() != null && p.getCategories().contains(category)) {
                    resultList.add(p);
                }
            }
        }
        return resultList;    }

    @Override
    public void setOnDirtyListener(OnDirtyListener listener) {
        // no operation.
    }

    @Override
    public void onDirty() {
        // Marking the cache dirty before getAll forces a rebuild, which prunes ids of removed
        // places; store then saves the pruned list.
        dirtyCache = true;
        getAll();
        store();
    }
}
