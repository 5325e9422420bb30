/*
 * Shows app open ads using the Google Mobile Ads SDK, or hands the request to a Unity game object,
 * each time the whole app comes to the foreground. The constructor registers the instance for
 * activity callbacks and process lifecycle events and adds one to a stored launch count. On each
 * process ON_START, readDefaultConfig fills the stored settings from a bundled asset if they are
 * missing, then showAdIfAvailable decides whether to show and loads a replacement ad.
 * showAdIfAvailable asks checkConditionShow (launch count, first-open rule, minimum interval) and
 * calls fetchAd when it did not show. Activity callbacks keep currentActivity and unityActivity up
 * to date, and every created activity's window callback is wrapped with one that logs each event.
 */
package mygame.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import mygame.plugin.util.PreUtil;

/**
 * The two callback feeds share state: activity callbacks set currentActivity and unityActivity,
 * which the process ON_START handler then uses to read settings, show the ad and choose the Unity
 * route.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks{
    /**
     * Set by each constructor call, so it refers to the most recently created instance.
     */
    public static
    AppOpenManager Instance;
    /**
     * Used for the config asset, most preference writes and the ad load context.
     */
    private final Application mPluginApp;
    /**
     * The last activity started or resumed; the ad is shown over it and settings are read through
     * it. It stays null until the first activity starts and is never cleared on stop or destroy.
     */
    private Activity currentActivity;

    /**
     * Non-null means a loaded, unshown ad is held; it is cleared on dismiss or on a failed show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Set when a load request is made and cleared by either load callback; with tLoadAppOpenAd it
     * blocks duplicate loads for 15 seconds.
     */
    private boolean isLoaddingAppOpenAd = false;

    private final static String TAG = "mysdk";
    /**
     * Static, so it is shared by every instance; it lets the show-first setting apply only to the
     * first check after launch.
     */
    private static boolean isFirstOpenofturn = true;
    /**
     * Static; set when the ad's content is actually displayed and cleared on dismiss.
     */
    private static boolean isShowingAd = false;
    /**
     * Time in seconds of the last show call; 0 until the first show.
     */
    private long timeShow = 0L;

    /**
     * Time in milliseconds of the last load request, used to expire a stuck loading flag.
     */
    private long tLoadAppOpenAd = 0L;

    /**
     * Set once a Unity player activity starts; while it is null the Unity route is never tried.
     */
    private Activity unityActivity = null;
    /**
     * Needs the Application because activity lifecycle callbacks can only be registered there.
     * Each construction counts as one launch.
     */
    public AppOpenManager(Application app){
        Instance = this;
        mPluginApp = app;
        app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // A missing count reads as 0, so the first launch stores 1; a stored 4 becomes 5.
        int count_open_game_app = 1 + PreUtil.getInt(app, "count_open_game_app", 0);
        PreUtil.setInt(app, "count_open_game_app", count_open_game_app);
        // Reset explicitly because the static flag keeps its value across instances.
        isFirstOpenofturn = true;

    }

    private FileOutputStream filelog;


    /**
     * Runs when the whole process comes to the foreground, not on every activity start. A show
     * type of 0 always uses the native path. Any other value tries Unity first and falls back to
     * native when no Unity activity is known or the reflective call throws.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart(){
        readDefaultConfig();
        int opentype = PreUtil.getInt(mPluginApp, "app_open_ad_ty_show", 0);
        if (opentype == 0){
            //admob
            showAdIfAvailable();
        }else{
            if (!callUnityShowOpenAds()){
                showAdIfAvailable();
            }
        }
        // Cleared after the first foreground even when Unity handled the show and
        // checkConditionShow never ran here.
        isFirstOpenofturn = false;
    }

    private static void log(String msg){
        Log.d(TAG, msg);
    }
    /**
     * The asset holds five unsigned bytes (orientation, show type, at-open count, show-first flag,
     * interval in seconds), each 0 to 255, followed by the ad id bytes. Any exception, including a
     * missing asset, is logged and swallowed; the settings then stay unset and later reads fall
     * back to their defaults.
     */
    private void readDefaultConfig(){
        try {
            // -100 marks the at-open setting as not yet stored, so the asset is parsed only while
            // that value is absent.
            int app_open_ad_at_open = PreUtil.getInt(currentActivity, "app_open_ad_at_open", -100);
            if (app_open_ad_at_open == -100){
                AssetManager assetManager = mPluginApp.getAssets();
                // Closed when the block ends, on success or on exception.
                try (InputStream input = assetManager.open("appopenad.dat");
                     DataInputStream data = new DataInputStream(input)) {
                    // Taken before the five header bytes are read, so available - 5 is the length of the id.
                    // For example, a 30-byte file gives a 25-byte ad id.
                    int available = data.available();

                    int oren = data.readUnsignedByte();
                    int ty = data.readUnsignedByte();
                    int at = data.readUnsignedByte();
                    int fir = data.readUnsignedByte();
                    int del = data.readUnsignedByte();
                    byte[] adidBytes = new byte[available - 5];
                    data.read(adidBytes, 0, available - 5);

                    // Decoded with the platform default charset.
                    String adid = new String(adidBytes);
                    // The key spellings must match the reads in onStart, fetchAd and
                    // checkConditionShow exactly.
                    PreUtil.setInt(mPluginApp, "app_open_ad_orentation", oren);
                    PreUtil.setInt(mPluginApp, "app_open_ad_ty_show", ty);
                    PreUtil.setInt(mPluginApp, "app_open_ad_at_open", at);
                    PreUtil.setInt(mPluginApp, "app_open_ad_is_showfirst", fir);
                    PreUtil.setInt(mPluginApp, "app_open_ad_deltime", del);
                    PreUtil.setString(mPluginApp, "app_open_ad_id", adid);

                    log("readDefaultConfig oren="+oren + ", typeshow="+ty + ", showat="+at + ", showfirst="+fir + ", del="+del + ", adid="+adid );
                }
            }
        }catch (Exception ex){
            log("open ad read default ex=" + ex.toString());
        }

    }
    /**
     * Returns at once if an ad is already held. If a load started less than 15 seconds ago it
     * waits; an older loading flag is treated as stale and a new load begins. For example, a load
     * at t=0 blocks a call at t=10s, while a call at t=16s loads again. An empty stored id skips
     * the load and leaves the flag untouched.
     */
    public void fetchAd() {
        log("open ad fetchAd 1");
        if (isAdAvailable()) {
            return;
        }
        log("open ad fetchAd 2");
        String app_open_ad_id =  PreUtil.getString(mPluginApp, "app_open_ad_id", "");
        log("open ad fetchAd id="+app_open_ad_id + ", isLoaddingAppOpenAd=" + isLoaddingAppOpenAd);
        long timenow = System.currentTimeMillis();
        if (isLoaddingAppOpenAd && (timenow - tLoadAppOpenAd < 15000)){
            // a load is still in progress; wait for it
        }else{
            if (app_open_ad_id != null && app_open_ad_id.length() > 0) {
                isLoaddingAppOpenAd = true;
                AppOpenAd.AppOpenAdLoadCallback loadCallback =
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            /** Called when an app open ad has loaded. */
                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                // Runs later on the SDK callback and makes isAdAvailable true.
                                appOpenAd = ad;
                                isLoaddingAppOpenAd = false;
                                log("open ad fetchAd ok");

                            }
                            /** Called when an app open ad has failed to load. */
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Handle the error.
                                isLoaddingAppOpenAd = false;
                                log("open ad fetchAd fail1=" + loadAdError);
                            }
                        };
                AdRequest request = getAdRequest();
                // 0 selects portrait; any other stored value selects landscape.
                int app_open_ad_orentation = PreUtil.getInt(mPluginApp, "app_open_ad_orentation", 0);
                if (app_open_ad_orentation == 0) {
                    AppOpenAd.load(
                            mPluginApp, app_open_ad_id, request,
                            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
                    log("open ad fetchAd portrait");
                } else {
                    AppOpenAd.load(
                            mPluginApp, app_open_ad_id, request,
                            AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE, loadCallback);
                    log("open ad fetchAd lanscape");
                }
                // Stamped after load returns, because the load itself finishes asynchronously in
                // the callback.
                tLoadAppOpenAd = System.currentTimeMillis();
            }
        }
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * True from a successful load until the ad is dismissed or fails to show.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /**
     * Returns -1 when the launch count is below the threshold (no show and no fetch), 0 when
     * blocked by the first-open rule, the interval or an exception (fetch still allowed), and 1 to
     * show. Unset settings default to threshold 2, show-first 1 and interval 30 seconds. For
     * example, on the first launch the count is 1 and the threshold is 2, which gives -1.
     */
    private int checkConditionShow(){
        try {
            int count_open_game_app = PreUtil.getInt(currentActivity, "count_open_game_app", 1);
            int at_open = PreUtil.getInt(currentActivity, "app_open_ad_at_open", 2);
            int is_show_first = PreUtil.getInt(currentActivity, "app_open_ad_is_showfirst", 1);
            int deltime = PreUtil.getInt(currentActivity, "app_open_ad_deltime", 30);

            if (count_open_game_app < at_open) {
                log("open ad checkConditionShow show at count < cf, c="+count_open_game_app + ", cf="+at_open);
                // Cleared here as well, so a session below the threshold never applies the
                // first-open rule later.
                isFirstOpenofturn = false;

                return -1;
            }
            //first open
            if (isFirstOpenofturn) {
                isFirstOpenofturn = false;
                if (is_show_first == 0) {
                    log("open ad checkConditionShow not show fist");
                    return 0;
                }
            }
            // Both sides are in seconds. With timeShow=1000 and deltime=30, now=1030 is blocked by
            // the <= and now=1031 is allowed.
            if (System.currentTimeMillis() / 1000 - timeShow <= deltime) {
                log("open ad checkConditionShow not allow deltime cf="+deltime);
                return 0;
            }
            log("open ad checkConditionShow ok");
            return 1;
        }catch (Exception ex){
            log("open ad checkConditionShow ex="+ex.toString());
            return 0;
        }



    }
    /**
     * Shows only when the condition returns 1, an ad is held and none is showing. In every other
     * case except -1 it calls fetchAd, so an ad can be ready for the next foreground.
     */
    public void showAdIfAvailable() {
        log("open ad showAdIfAvailable");
        int show = 0;
        int okcondition = checkConditionShow();
        if (okcondition > 0) {
            if (!isShowingAd && isAdAvailable()) {
                log("open ad showAdIfAvailable show");
                show = 1;
                // Stamped when show is requested, before the SDK reports that the ad was
                // displayed.
                timeShow = System.currentTimeMillis() /1000;
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Clearing the ad before fetchAd matters, because fetchAd returns
                                // early while an ad is still held.
                                AppOpenManager.this.appOpenAd = null;
                                isShowingAd = false;
                                fetchAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                // An ad that failed to show, e.g. expired, can't be shown again:
                                // it is dropped so that the next fetchAd loads a new one.
                                super.onAdFailedToShowFullScreenContent(adError);
                                AppOpenManager.this.appOpenAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                // Set only once the ad is really displayed, not when show is
                                // called.
                                isShowingAd = true;
                            }
                        };
                // Attached before show so that the display and dismiss events reach this callback.
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                // Relies on an activity callback having already set currentActivity.
                appOpenAd.show(currentActivity);

            }else{
                if (isShowingAd){
                    log("open ad showAdIfAvailable is ads showing");
                }else{
                    log("open ad showAdIfAvailable is ads no avaiable");
                }
            }
        } else {
            show = 0;
        }
        // A result of -1 (below the launch threshold) skips loading entirely; 0, or 1 with no ad
        // shown, triggers a load. For example, an interval block returns 0 and prefetches, and
        // fetchAd returns early if an ad is already held.
        if (okcondition >= 0 && show == 0){
            fetchAd();
        }
    }

    /**
     * Uses reflection so the plugin needs no Unity classes at compile time, and calls the static
     * UnitySendMessage(object, method, message). It returns true when the call did not throw,
     * which does not mean an ad was shown; a missing Unity activity or any exception returns
     * false.
     */
    private boolean callUnityShowOpenAds(){
        if (unityActivity != null) {
            try {
                Class playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Method unitySendMessageMethod = playerClass
                        .getMethod("UnitySendMessage", String.class, String.class, String.class);
                // The receiver is null because UnitySendMessage is static.
                unitySendMessageMethod.invoke(null, "MyAdsHelperBridge", "showOpenAds", "showOpenAds open");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivityCreated=" + activity.getClass().getName()) ;
        addWindowCB(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted=" + activity.getClass().getName());

        // Updated on both start and resume so it follows the activity in front.
        currentActivity = activity;
        // Matches by substring, so any class whose name contains UnityPlayerActivity qualifies;
        // once set, unityActivity is never cleared.
        if (activity.getClass().getName().contains("MessagingUnityPlayerActivity") ||
			activity.getClass().getName().contains("UnityPlayerActivity")) {
            unityActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed=" + activity.getClass().getName()) ;
        currentActivity = activity;
    }

    /**
     * The remaining callbacks only log; they do not touch currentActivity or unityActivity.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused=" + activity.getClass().getName()) ;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped=" + activity.getClass().getName()) ;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivitySaveInstanceState=" + activity.getClass().getName()) ;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed=" + activity.getClass().getName()) ;
    }

    /**
     * Captures the window's callback as it is at creation and installs a wrapper in which each
     * method logs its name and then delegates to it, returning the delegate's result unchanged. A
     * later setCallback on the same window replaces the wrapper.
     */
    private void addWindowCB(Activity activity){
        Window.Callback oldcb = activity.getWindow().getCallback();
        activity.getWindow().setCallback(new Window.Callback(){

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.d(TAG, "window callback=dispatchKeyEvent");
                return oldcb.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                Log.d(TAG, "window callback=dispatchKeyShortcutEvent");
                return oldcb.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                Log.d(TAG, "window callback=dispatchTouchEvent");
                return oldcb.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                Log.d(TAG, "window callback=dispatchTrackballEvent");
                return oldcb.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                Log.d(TAG, "window callback=dispatchGenericMotionEvent");
                return oldcb.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                Log.d(TAG, "window callback=dispatchPopulateAccessibilityEvent");
                return oldcb.dispatchPopulateAccessibilityEvent(event);
            }

            @Nullable
            @Override
            public View onCreatePanelView(int featureId) {
                Log.d(TAG, "window callback=onCreatePanelView");
                return oldcb.onCreatePanelView(featureId);
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                Log.d(TAG, "window callback=onCreatePanelMenu");
                return oldcb.onCreatePanelMenu(featureId,menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                Log.d(TAG, "window callback=onPreparePanel");
                return oldcb.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                Log.d(TAG, "window callback=onMenuOpened");
                return oldcb.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                Log.d(TAG, "window callback=onMenuItemSelected");
                return oldcb.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                Log.d(TAG, "window callback=onWindowAttributesChanged");
                oldcb.onWindowAttributesChanged(attrs);
            }

            @Override
            public void onContentChanged() {
                Log.d(TAG, "window callback=onContentChanged");
                oldcb.onContentChanged();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                Log.d(TAG, "window callback=onWindowFocusChanged");
                oldcb.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onAttachedToWindow() {
                Log.d(TAG, "window callback=onAttachedToWindow");
                oldcb.onAttachedToWindow();
            }

            @Override
            public void onDetachedFromWindow() {
                Log.d(TAG, "window callback=onDetachedFromWindow");
                oldcb.onDetachedFromWindow();
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                Log.d(TAG, "window callback=onPanelClosed");
                oldcb.onPanelClosed(featureId, menu);
            }

            @Override
            public boolean onSearchRequested() {
                Log.d(TAG, "window callback=onSearchRequested");
                return oldcb.onSearchRequested();
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                Log.d(TAG, "window callback=onSearchRequested");
                // The SearchEvent overload only exists from API 23, so older devices get false
                // without delegating.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)            {
                    return oldcb.onSearchRequested(searchEvent);
                }
                return false;
            }

            @Nullable
            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                Log.d(TAG, "window callback=onWindowStartingActionMode");
                return oldcb.onWindowStartingActionMode(callback);
            }

            @Nullable
            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                Log.d(TAG, "window callback=onWindowStartingActionMode");
                // The typed overload only exists from API 23; older devices get null, meaning no
                // action mode is started.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)            {
                    return oldcb.onWindowStartingActionMode(callback,type);
                }
                return null;
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                Log.d(TAG, "window callback=onActionModeStarted");
                oldcb.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                Log.d(TAG, "window callback=onActionModeFinished");
                oldcb.onActionModeFinished(mode);
            }
        });

    }

}
