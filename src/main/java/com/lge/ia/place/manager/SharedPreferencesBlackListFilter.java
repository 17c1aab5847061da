/*
 * Keeps a set of blacklisted strings in memory, loaded once from a preferences file, and writes
 * the whole set back after each change that alters it. The three methods are synchronized on the
 * instance, so lookups and updates on the shared set do not interleave.
 */
package com.lge.ia.place.manager;

import android.content.Context;

import com.lge.ia.place.BlackListFilter;
import com.lge.ia.place.util.StringFilePreferences;
import com.lge.ia.place.util.StringPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesBlackListFilter implements BlackListFilter {

	private StringPreferences sp;
	private Set<String> blackList;
	
	public SharedPreferencesBlackListFilter(Context context) {
		sp = new StringFilePreferences(context, "fvp_blacklist.db", true);
		blackList = sp.getStringSet("BlackList", new HashSet<String>());
	}
	
	@Override
	public synchronized boolean isBlackList(String filterItem) {
		return blackList.contains(filterItem);
	}

	@Override
	public synchronized void addBlackList(String filterItem) {
		// add returns false for a duplicate, which skips the write; remove does the same for an
		// absent item.
		if (blackList.add(filterItem)) {
			sp.putStringSet("BlackList", blackList);
			sp.apply();
		}
	}

	@Override
	public synchronized void removeBlackList(String filterItem) {
		if (blackList.remove(filterItem)) {
			sp.putStringSet("BlackList", blackList);
			sp.apply();
		}
	}

}
