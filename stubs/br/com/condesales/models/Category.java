// Stand-in for the Foursquare client library (br.com.condesales): a venue's category.
package br.com.condesales.models;

public class Category {
    private String name;
    private Icon icon;

    public String getName() { return name; }
    public Icon getIcon() { return icon; }
}
