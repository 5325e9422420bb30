// Stand-in for Google Mobile Ads, which no registry here serves: only what the plug-in calls.
package com.google.android.gms.ads;

/** An ad request; the stand-in's carries nothing. */
public class AdRequest {
    private AdRequest() {
    }

    /**
     * The Google Mobile Ads Builder also offers setters such as addKeyword and setContentUrl,
     * while this one has only build.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
