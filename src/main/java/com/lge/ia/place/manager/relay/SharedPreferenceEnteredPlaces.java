/*
 * Persists the entered places as JSON strings under one SharedPreferences key, with an in-memory
 * map keyed by unique id as the working copy. Reads load storage into the map once, and each
 * change writes the whole map back. Every public method is synchronized on the instance. The
 * booted flag is kept apart in a small file-backed preference store.
 */
package com.lge.ia.place.manager.relay;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.ia.place.type.Place;
import com.lge.ia.place.util.StringFilePreferences;
import com.lge.ia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreferenceEnteredPlaces implements EnteredPlaces {
	private final static String TAG = SharedPreferenceEnteredPlaces.class.getSimpleName();
	private Map<String, Place> enteredPlaceMap;
	private SharedPreferences sp;
	private boolean loaded = false;
	private Context context;
	
	public SharedPreferenceEnteredPlaces(Context context) {
		this.context = context;
		this.enteredPlaceMap = new HashMap<String, Place>();
		sp = context.getSharedPreferences(SharedPreferenceEnteredPlaces.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	@Override
	public synchronized void clear() {
		enteredPlaceMap.clear();
		Log.d(TAG, "cleared");
		save();
	}
	
	@Override
	public synchronized void addPlace(Place p) {
		// Loads first, so saving here keeps the places stored before a restart.
		load();
		enteredPlaceMap.put(p.getUniqueId(), p);
		save();		
	}

	@Override
	public synchronized Place removePlace(String id) {
		load();
		Place p = enteredPlaceMap.remove(id);
		
		if(p!=null)
			save(); 
		return p;
	}

	@Override
	public synchronized boolean isEntered(String id) {
		load();
		return enteredPlaceMap.containsKey(id);
	}

	private void load(){
		// After the first call, the map rather than storage is the source of truth.
		if(loaded){//최초 한번만 load 한다.
			return;
		}
		loaded = true;
	    Set<String> set = sp.getStringSet("enteredPlacesSet", new HashSet<String>());
		for(String s : set){
			Place p = Place.fromJSON(s);
			// Strings that Place.fromJSON returns null for are skipped. When two entries share an
			// id, the last one read wins.
			if(p!=null) enteredPlaceMap.put(p.getUniqueId(), p);
		}
		Log.d(TAG, "loaded");
	}
	
	private void save(){
		Set<String> set = new HashSet<String>();
		for(Place p : enteredPlaceMap.values()){
			set.add(p.toJSON());
		}
	    // apply() updates the in-memory preferences at once and writes to disk in the background.
	    sp.edit().putStringSet("enteredPlacesSet", set).apply();
	}
	
	@Override
	public synchronized Collection<Place> getEnteredPlaces() {
		load();
		// Returns the map's live values view, so later changes such as clear() show through it.
		return enteredPlaceMap.values();
	}

	@Override
	public synchronized Boolean isBooted() {
	    final StringFilePreferences bootedSP = new StringFilePreferences(context, "bootedflag.json", true);
        // Any stored value other than the string "true", including the default, reads as false.
        boolean ret = bootedSP.getString("booted", "false").equals("true");
        Log.d(TAG, "isBooted : "+ret);
		return ret;
	}

	@Override
	public synchronized void setBooted(boolean boot) {
        final StringFilePreferences bootedSP = new StringFilePreferences(context, "bootedflag.json", true);
        Log.d(TAG, "setBooted : "+boot);
		bootedSP.putString("booted", boot?"true":"false").apply();
	}
}
