/*
 * Shares one CacheManager, made on the first getInstance call, whose put replaces the profile
 * status it holds in memory; a second put overwrites the first.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.models.ProfileStatusResponse;

/**
 * Keeps the last profile status the server sent.
 */
public class CacheManager {
	private static CacheManager instance;
	private ProfileStatusResponse profileStatus;

	public static CacheManager getInstance(Context context) {
		if (instance == null)
			instance = new CacheManager();
		return instance;
	}

	public void put(ProfileStatusResponse profileStatus) {
		this.profileStatus = profileStatus;
	}
}
