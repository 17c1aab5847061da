/*
 * Builds a PlaceManager from two choices: the location backend and the place recognizer. create
 * first picks a LocationAbstractFactory, then an HTTP connector for the recognizer type, builds a
 * CICPlaceManager from those, and only then builds the recognizer, since the CIC searcher needs
 * the manager's location provider. The recognizer is finally set on the manager as both its
 * recognizer and its association delegate. The manager and the database path live in static fields
 * read by getPlaceManager and getDatabasePath.
 */
package com.lge.ia.place.factory;

import android.content.Context;

import com.aro.android.sdk.AROPlaceRecognizer;
import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.PlaceManagerAssociation;
import com.lge.ia.place.PlaceRecognizer;
import com.lge.ia.place.PlaceSearcher;
import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.location.AndroidLocationFactory;
import com.lge.ia.place.location.CICUserPlaceInformant;
import com.lge.ia.place.location.FourSquarePlaceSearcher;
import com.lge.ia.place.location.MCLabLocationFactory;
import com.lge.ia.place.manager.CICPlaceManager;
import com.lge.ia.place.network.BasicHttpsConnector;
import com.lge.ia.place.network.HttpConnector;
import com.lge.ia.place.network.HttpWithOauth2Connector;
import com.lge.ia.place.network.OAuth2Token;
import com.lge.ia.place.network.aro.AROOAuth2Token;
import com.lge.ia.place.network.aro.category.AROCategories;
import com.lge.ia.place.recognizer.CICPlaceRecognizer;
import com.lge.ia.place.recognizer.FourSquareLabelPlace;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.recognizer.db.PlaceMapper;
import com.lge.ia.place.recognizer.db.mem.MemBasedPlaceMapper;
import com.lge.ia.place.recognizer.db.mem.PlaceAssociatedMemDatabase;
import com.lge.ia.place.recognizer.db.mem.PlaceMemDatabase;
import com.lge.ia.util.Log;

/**
 * Static holder for the most recently built PlaceManager and the database directory name; create
 * overwrites both on every call.
 */
public class PlaceManagerFactory {
	private static final String TAG = PlaceManagerFactory.class.getSimpleName();
	private static PlaceManager placeManager = null;
	private static String _databasePath = null;
	
	public static String getDatabasePath() {
		// Returns a fixed fallback directory name until create has stored a path; a null
		// databasePath passed to create also leads to the fallback.
		return _databasePath == null ? "awesomeplace" : _databasePath;
	}
	
	public static PlaceManager create(Context context,
			PlaceManagerType type, PlaceRecognizerType recognizerType, PlaceEventListener listener, String serverURL, String databasePath) {
		// Stored before anything else is built, so any database helper constructed during this
		// call sees the new path.
		_databasePath = databasePath;
		Log.d(TAG, "PlaceManager created - " + type + " / " + recognizerType);
		
		LocationAbstractFactory locationFactory = null;
		switch (type) {
		case ANDROID_ORIENTED:
			locationFactory = new AndroidLocationFactory(context);
			break;
		case MCLAB_ORIENTED:
			locationFactory = new MCLabLocationFactory(context);
			break;
		// Cannot be reached with the two declared types; a null type throws NullPointerException
		// at the switch instead.
		default:
			return null;
		}
		
		HttpConnector connector = null;
		switch (recognizerType) {
		case MADEBY_CIC: 
			connector = new BasicHttpsConnector();
			break;
			
		case MADEBY_ARO:
			// The token and the OAuth2 connector refer to each other: the connector adds the token
			// to requests, and the token gets its own plain HTTPS connector so fetching the token
			// itself does not go through the connector that needs it.
			OAuth2Token token = new AROOAuth2Token(context, serverURL);
			connector = new HttpWithOauth2Connector(serverURL, token);
			token.setConnector(new BasicHttpsConnector());
			break;
		}
		
		// Built before the recognizer because the CIC branch reads placeManager.getFacilities() to
		// get a location provider.
		placeManager = new CICPlaceManager(context, locationFactory, listener, connector);
		PlaceRecognizer placeRecognizer = null;
		PlaceManagerAssociation placeManagerAssociation = null;
		switch (recognizerType) {
		case MADEBY_CIC: {
			// The favorite and frequently visited stores are both tied to the main place store,
			// and the searcher, mapper and recognizer share that same instance.
			PlaceDatabase placeDB = new PlaceMemDatabase(context, "place", true);
			PlaceDatabase favoritePlaceDB = new PlaceAssociatedMemDatabase(placeDB, context, "favorite_place", true);
			PlaceDatabase frequentlyVisitedPlaceDB = new PlaceAssociatedMemDatabase(placeDB, context, "frequently_visited_place", true);

			PlaceSearcher placeSearcher = new FourSquarePlaceSearcher(placeManager.getFacilities().getLocationProvider(), placeDB);
			UserPlaceInformant userPlaceInformant = new CICUserPlaceInformant(favoritePlaceDB, frequentlyVisitedPlaceDB);
			
			PlaceMapper placeMapper = new MemBasedPlaceMapper(context, true);
			placeMapper.setPlaceDatabase(placeDB);
			
			CICPlaceRecognizer cic = new CICPlaceRecognizer(context,
					new FourSquareLabelPlace(placeDB),
					placeSearcher, userPlaceInformant, placeDB, favoritePlaceDB, frequentlyVisitedPlaceDB, placeMapper);
			// One CICPlaceRecognizer object fills both delegate roles, as AROPlaceRecognizer does
			// in the other branch.
			placeRecognizer = cic;
			placeManagerAssociation = cic;
			}
			break;
			
		case MADEBY_ARO:
			AROPlaceRecognizer aro = new AROPlaceRecognizer(context, serverURL);
			// The category converter shares the OAuth2 connector that the manager also uses.
			aro.setCategoryConverter(new AROCategories(context, connector, serverURL));
			placeRecognizer = aro;
			placeManagerAssociation = aro;
			break;
		
		default:
			return null;
		}
		
		placeManager.setDelegate(placeRecognizer, placeManagerAssociation);
		return placeManager;
	}
	
	public static PlaceManager getPlaceManager() {
		// Null until create has finished at least once.
		return placeManager;
	}
}
