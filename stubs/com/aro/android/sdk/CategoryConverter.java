// Stand-in for the ARO recognition SDK: turns a category id into the name the app shows.
package com.aro.android.sdk;

public interface CategoryConverter {
	String convert(String id);
}
