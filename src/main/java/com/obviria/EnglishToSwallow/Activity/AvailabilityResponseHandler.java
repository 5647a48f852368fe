/*
 * Handles the video-ad SDK's answer to an availability check for the learn screen. If the check
 * succeeded, a call-to-action video is available and the AD_ACTIVE_TAPSELL preference (default
 * true) allows it, a new video is shown on G.currentActivity. Otherwise a long toast appears: one
 * message when the check succeeded but no video may be shown, another when the check itself
 * failed.
 */
package com.obviria.EnglishToSwallow.Activity;

import com.obviria.EnglishToSwallow.G;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

class AvailabilityResponseHandler implements CheckCtaAvailabilityResponseHandler {
    final LearnActivity activity;

    AvailabilityResponseHandler(LearnActivity learnActivity) {
        this.activity =learnActivity;
    }

    @Override
    public void onResponse(Boolean state, Boolean isCtaAvailable) {

        // The preference default is true, so video ads stay on until the preference is explicitly
        // written as false.
        boolean tapsellAd = G.getPrefBool("AD_ACTIVE_TAPSELL",true);

        if (state) {

            if(isCtaAvailable==true && tapsellAd){

                // G.currentActivity is used rather than the stored activity, so the video opens on
                // whichever screen last registered itself in G.
                DeveloperInterface.getInstance(
                        G.currentActivity).
                        showNewVideo(
                                G.currentActivity,
                                36,
                                DeveloperInterface.DEFAULT_MIN_AWARD,
                                32);

            } else {
                G.showLongToast("فعلاً خبری نیست. بهتره روی تبلیغات کلیک کنید.");

            }
        } else {

            G.showLongToast("به اینترنت متصل نیستی!");

        }
    }
}
