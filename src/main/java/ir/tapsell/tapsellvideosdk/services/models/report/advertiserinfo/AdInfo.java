package ir.tapsell.tapsellvideosdk.services.models.report.advertiserinfo;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Advertising info kept by PreferenceStore.
 */
public class AdInfo implements NoProguard {
}
