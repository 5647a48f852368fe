package ir.tapsell.tapsellvideosdk;

/**
 * Marker for the classes whose names must survive shrinking (Gson models, public SDK types).
 */
public interface NoProguard {
}
