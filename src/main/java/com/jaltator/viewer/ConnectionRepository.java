/*
 * Keeps two ordered lists of remote IDs, recent and favorite, in a private SharedPreferences file,
 * each stored as one comma-joined string. There is no cached state: every call re-reads and parses
 * its list through read. Each change writes the whole list back through write with apply.
 */
package com.jaltator.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class ConnectionRepository {
	private static final String KEY_RECENT = "recent_connections";
	private static final String KEY_FAVORITES = "favorite_connections";
	/**
	 * Cap on the recent list; addRecent trims from the end, so the oldest entries drop first.
	 */
	private static final int MAX_RECENT = 8;

	private final SharedPreferences preferences;

	ConnectionRepository(Context context) {
		preferences = context.getSharedPreferences("connections", Context.MODE_PRIVATE);
	}

	List<String> recent() {
		return read(KEY_RECENT);
	}

	List<String> favorites() {
		return read(KEY_FAVORITES);
	}

	void addRecent(String remoteId) {
		if (!isValid(remoteId)) return;
		final List<String> values = read(KEY_RECENT);
		// Removing before inserting moves a repeated ID to the front instead of listing it twice,
		// e.g. [A, B, C] plus B gives [B, A, C].
		values.remove(remoteId);
		values.add(0, remoteId);
		while (values.size() > MAX_RECENT) values.remove(values.size() - 1);
		write(KEY_RECENT, values);
	}

	boolean isFavorite(String remoteId) {
		return read(KEY_FAVORITES).contains(remoteId);
	}

	boolean toggleFavorite(String remoteId) {
		if (!isValid(remoteId)) return false;
		final List<String> values = read(KEY_FAVORITES);
		// remove returns true only when the ID was present, which picks between un-favoriting
		// (returns false) and adding at the front (returns true).
		if (values.remove(remoteId)) {
			write(KEY_FAVORITES, values);
			return false;
		}
		values.add(0, remoteId);
		write(KEY_FAVORITES, values);
		return true;
	}

	void addFavorite(String remoteId) {
		if (!isValid(remoteId) || isFavorite(remoteId)) return;
		final List<String> values = read(KEY_FAVORITES);
		values.add(0, remoteId);
		write(KEY_FAVORITES, values);
	}

	private List<String> read(String key) {
		final String serialized = preferences.getString(key, "");
		final LinkedHashSet<String> unique = new LinkedHashSet<>();
		if (serialized != null && !serialized.isEmpty()) {
			// Entries failing isValid are skipped, and the LinkedHashSet drops later duplicates
			// while keeping first-seen order.
			for (String value : serialized.split(",")) if (isValid(value)) unique.add(value);
		}
		return new ArrayList<>(unique);
	}

	private void write(String key, List<String> values) {
		preferences.edit().putString(key, String.join(",", values)).apply();
	}

	static boolean isValid(String remoteId) {
		// Accepts exactly nine digits with a nonzero first digit, e.g. 123456789 but not 012345678
		// or 12345678; digits-only IDs can never contain the comma separator.
		return remoteId != null && remoteId.matches("[1-9][0-9]{8}");
	}
}
