/*
 * Holds the two booleans of an availability check, which Gson reads and writes under the keys
 * state and ctaAvailable.
 */
package ir.tapsell.tapsellvideosdk.services.models.cta;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Cached answer of an availability check, in the form the handler gets it.
 */
public class CtaState implements NoProguard {
    @SerializedName("state")
    private boolean state;
    @SerializedName("ctaAvailable")
    private boolean ctaAvailable;

    /**
     * Both values are fixed once built, since the class has no setters.
     */
    public CtaState(boolean state, boolean ctaAvailable) {
        this.state = state;
        this.ctaAvailable = ctaAvailable;
    }

    public boolean getState() {
        return state;
    }

    public boolean isCtaAvailable() {
        return ctaAvailable;
    }
}
