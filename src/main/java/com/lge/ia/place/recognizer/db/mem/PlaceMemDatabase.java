/*
 * Holds Place objects in memory, keyed by unique id, and persists them as one JSON file named
 * after the given name. Two structures are kept in step: placeMap for lookups by id, and placeList
 * for ordered listing and searches. Each successful add, remove or update changes both and then
 * rewrites the file. removePlace and updatePlace also call the registered OnDirtyListener so a
 * dependent database can refresh; addPlace does not. getAll hands out placeList itself, which the
 * searches read.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PlaceMemDatabase implements PlaceDatabase {

    private static final String TAG = PlaceMemDatabase.class.getSimpleName();
    /**
     * The JSON shape of the file is one object holding placeMap; the constructor reads it and
     * store writes it.
     */
    public static class PlaceMap {
        public Map<String, Place> placeMap;
        public PlaceMap(Map<String, Place> placeMap) {
            this.placeMap = placeMap;
        }
    }
    private String DATABASE_PATH = PlaceManagerFactory.getDatabasePath();
    private String DATABASE = "_database.json";

    private OnDirtyListener listener;

    private File file;
    private Map<String, Place> placeMap;
    /**
     * Holds the same Place objects as placeMap's values. It starts in the map's iteration order,
     * and new places are appended.
     */
    private ArrayList<Place> placeList;

    public PlaceMemDatabase(Context context,String name, boolean writable) {

        DATABASE = name + DATABASE;
        // writable picks a directory under external storage; otherwise an app-private directory
        // from the Context is used. Missing directories are created.
        File dir = writable ? new File(Environment.getExternalStorageDirectory(), DATABASE_PATH) : context.getDir(DATABASE_PATH, Context.MODE_PRIVATE);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        file = new File(dir.getAbsolutePath() + "/" + DATABASE);

        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        boolean doInit = true;
        PlaceMap localPlaceMap;
        //read local place list
        try {
            if(file.exists()) {
                FileReader reader = new FileReader(file);
                try {
                    localPlaceMap = gson.fromJson(reader, PlaceMap.class);
                } finally {
                    reader.close();
                }
                // An empty file parses to null, and a file without a placeMap field makes the log
                // line throw NullPointerException before doInit is cleared. Both cases fall
                // through to a fresh empty map.
                if( localPlaceMap != null) {
                    placeMap = localPlaceMap.placeMap;
                    Log.d(TAG, "Load Place(" + name + ") Database : " + placeMap.toString());
                    doInit = false;
                }
            }
        } catch (NullPointerException e) {
        } catch (JsonParseException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if(doInit) {
            placeMap = new HashMap<String, Place>();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Built after either branch, so it holds exactly the loaded places, or none after an init.
        placeList = new ArrayList<Place>();
        for(Place place : placeMap.values()) {
            placeList.add(place);
        }

    }

    @Override
    public boolean addPlace(Place place) {
        Log.d(TAG,"add Place to Place DB = " + place.getName());
        // put returns the entry it replaced. A new id is appended, while an existing id is swapped
        // in at the old entry's index, found with indexOf.
        Place oldPlace = placeMap.put(place.getUniqueId(), place);
        if(oldPlace == null) {
            placeList.add(place);
        } else {
            placeList.set(placeList.indexOf(oldPlace), place);
        }
        store();
        return true;
    }

    @Override
    public boolean removePlace(String uniqueId) {
        Log.d(TAG,"remove Place from Place DB = " + uniqueId);
        Place oldPlace = placeMap.remove(uniqueId);
        if(oldPlace != null) {

            // The map tells whether the id existed. The list is then scanned by id and only the
            // first match is removed, which relies on the list holding each id once.
            for(Iterator<Place> iterator = placeList.iterator(); iterator.hasNext();) {
                Place p = iterator.next();
                if(p.getUniqueId().equals(uniqueId)) {
                    iterator.remove();
                    break;
                }
            }

            store();
            // Notification comes after store, so a listener that reads this database sees the
            // place already gone from memory and from the file.
            if(listener != null) {
                listener.onDirty();
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean updatePlace(Place place) {

        Place oldPlace = placeMap.put(place.getUniqueId(), place);
        // keep the list in step with the map
        if(oldPlace == null) {
            placeList.add(place);
        } else {
            // The old entry is found by identity with ==, so the list slot holding the very object
            // the map held is replaced.
            for(ListIterator<Place> iterator = placeList.listIterator(); iterator.hasNext();) {
                if(iterator.next() == oldPlace) {
                    iterator.set(place);
                    break;
                }
            }
        }
        store();

        Log.d(TAG,"update Place from " + (oldPlace == null ? "none" : oldPlace.getName()));
        Log.d(TAG,"update Place to " + place.getName());

        if(listener != null) {
            listener.onDirty();
        }

        return true;
    }

    @Override
    public Place getPlace(String uniqueId) {
        return placeMap.get(uniqueId);
    }

    /**
     * Rewrites the entire map on every change. I/O errors are only printed, which leaves memory
     * ahead of the file.
     */
    private void store() {
        FileWriter writer;
        try {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            writer = new FileWriter(file);
            gson.toJson(new PlaceMap(placeMap), writer);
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
    public ArrayList<Place> getAll() {
        // Returns the live list, not a copy, so edits or sorts by callers change the database's
        // order.
        return placeList;
    }

    @Override
    public ArrayList<Place> searchByLocation(final double latitude, final double longitude) {

        // Sorting a copy keeps placeList's order. Location.distanceBetween writes the distance in
        // meters to res[0], recomputed for both places on every comparison.
        ArrayList<Place> placeList = new ArrayList<Place>();
        placeList.addAll(getAll());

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


    @Override
    public ArrayList<Place> searchByName(String name, int maxCount) {
        ArrayList<Place> placeList = getAll();
        ArrayList<Place> resultList = new ArrayList<Place>();

        for(Place p : placeList) {
            // Matches on a substring of the name or alias, skipping null values.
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

        // This sorts placeList itself, since getAll returns it, so the stored order becomes
        // nearest-first to the query point.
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

        int count = 0;
        ArrayList<Place> resultList = new ArrayList<Place>();

        // Matches are taken nearest first and the loop stops at maxCount. Because the check
        // follows the add, a maxCount of zero still yields the first match.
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
                // A place needs both a name or alias match and the category.
                if(p.getCategories() != null && p.getCategories().contains(category)) {
                    resultList.add(p);
                }
            }
        }
        return resultList;
    }

    @Override
    public void setOnDirtyListener(OnDirtyListener listener) {
        // Only one listener is kept; a later call replaces the earlier one. removePlace and
        // updatePlace call it.
        this.listener = listener;
    }

    @Override
    public ArrayList<Place> searchByLocation(final double latitude, final double longitude, final int maxCount) {
        ArrayList<Place> placeList = new ArrayList<Place>();
        placeList.addAll(getAll());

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

        // Returns the places nearest first, limited to the smaller of maxCount and the size. With
        // 10 places and maxCount 3, the three closest come back in a new list. A negative maxCount
        // makes subList throw.
        int count = maxCount < placeList.size() ? maxCount : placeList.size();
        return new ArrayList<Place>(placeList.subList(0,count));
    }
}
