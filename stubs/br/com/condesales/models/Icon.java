// Stand-in for the Foursquare client library (br.com.condesales): a category's icon.
package br.com.condesales.models;

public class Icon {
    private String prefix;

    public String getPrefix() { return prefix; }
}
