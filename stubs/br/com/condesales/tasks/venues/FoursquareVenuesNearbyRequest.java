// Stand-in for the Foursquare client library's venue search (br.com.condesales) and the venue
// service behind it: the venues are a JSON array, in Foursquare's venue shape, read from the file
// named by the system property "foursquare.venues".
package br.com.condesales.tasks.venues;

import br.com.condesales.criterias.VenuesCriteria;
import br.com.condesales.models.Category;
import br.com.condesales.models.Venue;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.FutureTask;

public class FoursquareVenuesNearbyRequest extends FutureTask<ArrayList<Venue>> {

    public FoursquareVenuesNearbyRequest(final VenuesCriteria criteria) {
        super(() -> search(criteria));
    }

    /** Starts the search on its own thread; get() answers the venues or fails. The key is not checked. */
    public void execute(String oauthKey) {
        new Thread(this).start();
    }

    private static ArrayList<Venue> search(VenuesCriteria criteria) throws Exception {
        String path = System.getProperty("foursquare.venues");
        if (path == null) {
            throw new FileNotFoundException("system property foursquare.venues is not set");
        }
        Venue[] venues;
        try (Reader reader = new FileReader(path)) {
            venues = new Gson().fromJson(reader, Venue[].class);
        }

        final android.location.Location center = criteria.getLocation();
        String query = criteria.getQuery();
        ArrayList<Venue> result = new ArrayList<>();
        for (Venue venue : venues) {
            if (center != null && criteria.getRadius() > 0 && distance(center, venue) > criteria.getRadius()) {
                continue;
            }
            if (query != null && !venue.getName().toLowerCase().contains(query.toLowerCase())) {
                continue;
            }
            if (criteria.getCategory() != null && !hasCategory(venue, criteria.getCategory())) {
                continue;
            }
            result.add(venue);
        }
        if (center != null) {
            result.sort(Comparator.comparingDouble(venue -> distance(center, venue)));
        }
        return result;
    }

    private static boolean hasCategory(Venue venue, String name) {
        for (Category category : venue.getCategories()) {
            if (name.equals(category.getName())) {
                return true;
            }
        }
        return false;
    }

    private static float distance(android.location.Location center, Venue venue) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(center.getLatitude(), center.getLongitude(),
                venue.getLocation().getLat(), venue.getLocation().getLng(), results);
        return results[0];
    }
}
