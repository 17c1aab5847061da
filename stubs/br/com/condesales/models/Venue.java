// Stand-in for the Foursquare client library (br.com.condesales): a venue as the service sends it.
package br.com.condesales.models;

import java.util.ArrayList;
import java.util.List;

public class Venue {
    private String id;
    private String name;
    private Location location;
    private List<Category> categories;
    private long createdAt;

    public String getId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location; }
    public List<Category> getCategories() { return categories == null ? new ArrayList<Category>() : categories; }
    public long getCreatedAt() { return createdAt; }
}
