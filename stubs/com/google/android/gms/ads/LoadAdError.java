// Stand-in for Google Mobile Ads, which no registry here serves: only what the plug-in calls.
package com.google.android.gms.ads;

/** Why an ad could not be loaded. */
public class LoadAdError extends AdError {
    /**
     * The Google Mobile Ads LoadAdError also carries a domain, a cause and ResponseInfo, while
     * this one holds only a code and a message.
     */
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
