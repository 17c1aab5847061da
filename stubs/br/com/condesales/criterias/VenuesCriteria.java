// Stand-in for the Foursquare client library (br.com.condesales): the criteria of a venue search.
package br.com.condesales.criterias;

import android.location.Location;

public class VenuesCriteria {

    public enum VenuesCriteriaIntent { CHECKIN, GLOBAL }

    private Location location;
    private VenuesCriteriaIntent intent;
    /** In metres; 0 means no limit. */
    private int radius;
    private String query;
    private String category;

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public void setIntent(VenuesCriteriaIntent intent) { this.intent = intent; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
}
