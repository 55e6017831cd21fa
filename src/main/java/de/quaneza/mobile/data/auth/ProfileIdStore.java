/*
 * Stores a profile id under one key with an in-memory copy, returning an empty string when none is
 * saved.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.NonNull;

import de.quaneza.mobile.data.util.KeyValueStore;

public class ProfileIdStore {
	private static final String PROFILE_ID_KEY = "profile_id";

	private String cachedProfileId;
	private KeyValueStore store;

	public ProfileIdStore(KeyValueStore store) {
		this.store = store;
	}

	public void clear() {
		store.removeKey(PROFILE_ID_KEY);
		this.cachedProfileId = null;
	}

	@NonNull
	public String getProfileId() {
		// The stored value is loaded once and then served from the cache until clear or
		// setProfileId.
		if (cachedProfileId == null && store.containsKey(PROFILE_ID_KEY)) {
			cachedProfileId = store.getString(PROFILE_ID_KEY);
		}
		return cachedProfileId == null ? "" : cachedProfileId;
	}

	public void setProfileId(@NonNull String profileId) {
		store.putString(PROFILE_ID_KEY, profileId);
		this.cachedProfileId = profileId;
	}
}
