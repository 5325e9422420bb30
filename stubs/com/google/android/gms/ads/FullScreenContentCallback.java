// Stand-in for Google Mobile Ads, which no registry here serves: only what the plug-in calls.
package com.google.android.gms.ads;

/** Told when a full-screen ad is shown, dismissed or fails to show. */
public abstract class FullScreenContentCallback {
    /**
     * The Google Mobile Ads class also has onAdImpression and onAdClicked, which this stub omits,
     * so they are never called.
     */
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
