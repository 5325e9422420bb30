// Stand-in for Google Mobile Ads, which no registry here serves: only what the plug-in calls.
// No network: an ad unit id of the right form loads, any other fails as an invalid request;
// an ad shown more than four hours after it loaded fails to show, as an expired ad does.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** An app open ad; callbacks arrive later on the main looper, as from the service. */
public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_AD_EXPIRED = 3;
    private static final long EXPIRY_MILLIS = 4 * 60 * 60 * 1000L;

    private final long loadedAt = SystemClock.elapsedRealtime();

    private FullScreenContentCallback fullScreenContentCallback;

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);

        public abstract void onAdFailedToLoad(LoadAdError loadAdError);
    }

    /**
     * This stub ignores the context, the request and the orientation, makes no network call, and
     * decides success only by the id's form.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        // Both outcomes are posted to the main looper and never delivered at once, so a caller
        // sees the result only after the looper runs.
        if (adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            AppOpenAd ad = new AppOpenAd();
            main.post(() -> loadCallback.onAdLoaded(ad));
        } else {
            LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnitId);
            main.post(() -> loadCallback.onAdFailedToLoad(error));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows the ad at once; the user closes it later, on the main looper. */
    public void show(Activity activity) {
        if (SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MILLIS) {
            fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                    new AdError(ERROR_CODE_AD_EXPIRED, "The ad has expired"));
            return;
        }
        // The showed callback comes at once, before show returns, unlike the library, where it
        // comes later once the ad's screen opens.
        fullScreenContentCallback.onAdShowedFullScreenContent();
        // The dismissal is posted at once and needs no user, so the next looper pass closes the
        // ad.
        new Handler(Looper.getMainLooper())
                .post(fullScreenContentCallback::onAdDismissedFullScreenContent);
    }
}
