// Stand-in for the Foursquare client library (br.com.condesales): a venue's location.
package br.com.condesales.models;

public class Location {
    private double lat;
    private double lng;
    private String address;

    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public String getAddress() { return address; }
}
