package ir.tapsell.tapsellvideosdk.services.models.report;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Packages report last sent to the server, kept by PreferenceStore.
 */
public class FullReportModel implements NoProguard {
}
