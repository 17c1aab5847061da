/*
 * Defines a key-value store for strings and string sets; the put methods return the store so that
 * calls can be chained before apply persists them.
 */
package com.lge.ia.place.util;

import java.util.Set;

public interface StringPreferences {
    public Set<String> getStringSet(String key, Set<String> defValue);
    public StringPreferences putStringSet(String key, Set<String> value);

    public String getString(String key, String defValue);
    public StringPreferences putString(String key, String value);

    public void apply();
}
