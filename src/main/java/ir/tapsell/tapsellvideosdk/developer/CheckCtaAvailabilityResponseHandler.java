/*
 * Callback for DeveloperInterface.checkCtaAvailability; it may run on the caller's thread when a
 * cached state exists.
 */
package ir.tapsell.tapsellvideosdk.developer;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Answer of DeveloperInterface.checkCtaAvailability: state is false when the server could not be
 * reached, isCtaAvailable tells whether a suggestion is there for this device.
 */
public interface CheckCtaAvailabilityResponseHandler extends NoProguard {
	void onResponse(Boolean state, Boolean isCtaAvailable);
}
