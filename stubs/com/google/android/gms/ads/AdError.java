// Stand-in for Google Mobile Ads, which no registry here serves: only what the plug-in calls.
package com.google.android.gms.ads;

/** Why an ad could not be loaded or shown. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // The Google Mobile Ads AdError gives a JSON text with code, message, domain and cause
        // here, not this short form.
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
