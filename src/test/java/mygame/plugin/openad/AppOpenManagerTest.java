package mygame.plugin.openad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import mygame.plugin.util.PreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The rules behind each foreground. The process lifecycle is a static singleton that carries over
 * between tests, so these call what it calls, AppOpenManager.Instance.onStart(), directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private static final String ID = "ca-app-pub-3940256099942544/9257395921";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchIsCountedOncePerStart() {
        // The Application created for this test has already counted one launch, and each
        // constructor call adds one more: 1 becomes 2.
        assertEquals(1, PreUtil.getInt(app, "count_open_game_app", 0));
        new AppOpenManager(app);
        assertEquals(2, PreUtil.getInt(app, "count_open_game_app", 0));
    }

    @Test
    public void settingsAreSeededFromTheAssetOnce() {
        Robolectric.buildActivity(Activity.class).setup();
        // The first foreground fills the settings from the bundled defaults, the same values
        // PluginStartTest sees logged.
        foreground();
        assertEquals(30, PreUtil.getInt(app, "app_open_ad_deltime", -1));
        assertEquals(1, PreUtil.getInt(app, "app_open_ad_at_open", -1));
        assertEquals(ID, PreUtil.getString(app, "app_open_ad_id", ""));

        PreUtil.setInt(app, "app_open_ad_deltime", 5);
        // A later foreground leaves a value that is already stored, so the 5 written above
        // survives.
        foreground();
        assertEquals(5, PreUtil.getInt(app, "app_open_ad_deltime", -1));
    }

    @Test
    public void belowTheLaunchThresholdNothingIsShownOrLoaded() {
        // With at_open 2 and one launch counted, the check compares c=1 with cf=2, and because 1 <
        // 2 nothing is shown and no load starts.
        settings(0, 0, 2, 1, 0, ID);
        Robolectric.buildActivity(Activity.class).setup();
        foreground();
        assertTrue(logged("open ad checkConditionShow show at count < cf, c=1, cf=2"));
        assertEquals(0, count("open ad fetchAd 1"));
    }

    @Test
    public void showFirstZeroSkipsOnlyTheFirstForeground() {
        // With showfirst 0, only the first foreground is skipped.
        settings(0, 0, 1, 0, 0, ID);
        Robolectric.buildActivity(Activity.class).setup();
        // The load starts now, and the idle inside foreground() delivers it, so an ad is ready
        // when the second foreground comes.
        AppOpenManager.Instance.fetchAd();
        foreground();
        assertTrue(logged("open ad checkConditionShow not show fist"));
        assertEquals(0, count("open ad showAdIfAvailable show"));
        foreground();
        assertEquals(1, count("open ad showAdIfAvailable show"));
    }

    @Test
    public void cooldownBlocksASecondShowWithinTheDelay() {
        // Delay 30 with no clock advance between the two foregrounds: the first one shows, and the
        // second is refused with cf=30.
        settings(0, 0, 1, 1, 30, ID);
        Robolectric.buildActivity(Activity.class).setup();
        AppOpenManager.Instance.fetchAd();
        idle();
        foreground();
        foreground();
        assertTrue(logged("open ad checkConditionShow not allow deltime cf=30"));
        assertEquals(1, count("open ad showAdIfAvailable show"));
    }

    @Test
    public void loadsLandscapeForANonzeroOrientationAndOnlyOnceAtATime() {
        // Orientation 1 takes the landscape branch, and a second fetchAd while the first is still
        // pending starts no new load.
        settings(1, 0, 1, 1, 0, ID);
        AppOpenManager.Instance.fetchAd();
        AppOpenManager.Instance.fetchAd();
        assertEquals(1, count("open ad fetchAd lanscape"));
        idle();
        assertTrue(AppOpenManager.Instance.isAdAvailable());
    }

    @Test
    public void nothingIsLoadedWithoutAnId() {
        // With the id set to an empty string, fetchAd logs no load at all.
        settings(0, 0, 1, 1, 0, "");
        AppOpenManager.Instance.fetchAd();
        assertEquals(0, count("open ad fetchAd portrait"));
    }

    @Test
    public void aFailedLoadClearsTheLoadingFlag() {
        settings(0, 0, 1, 1, 0, "not-an-ad-unit");
        AppOpenManager.Instance.fetchAd();
        idle();
        assertTrue(ShadowLog.getLogsForTag("mysdk").stream()
                .anyMatch(l -> l.msg.startsWith("open ad fetchAd fail1=AdError{code=1, message=")));
        // A second load starts, so the failure cleared the loading state. No ad is kept
        // afterwards.
        AppOpenManager.Instance.fetchAd();
        assertEquals(2, count("open ad fetchAd portrait"));
        assertFalse(AppOpenManager.Instance.isAdAvailable());
    }

    /** What the game calls: a shown ad is kept until dismissed, then dropped and loaded anew. */
    @Test
    public void shownAdIsDroppedWhenDismissedAndAnotherLoads() {
        settings(0, 0, 1, 1, -1, ID); // no cooldown
        Robolectric.buildActivity(Activity.class).setup();
        AppOpenManager ads = AppOpenManager.Instance;
        ads.fetchAd();
        idle();
        assertTrue(ads.isAdAvailable());
        ads.showAdIfAvailable();
        // The ad counts as showing until its dismissal runs, so this second call only logs "is ads
        // showing".
        ads.showAdIfAvailable();
        assertTrue(logged("open ad showAdIfAvailable is ads showing"));
        // The dismissal is posted, so the reload waits until it runs.
        assertEquals(1, count("open ad fetchAd portrait"));

        // Running the posted dismissal drops the shown ad and starts a second load, which this
        // same idle also completes.
        idle();
        assertEquals(2, count("open ad fetchAd portrait"));
        assertTrue(ads.isAdAvailable());
    }

    @Test
    public void anAdThatFailsToShowIsDroppedSoAnotherLoads() {
        settings(0, 0, 1, 1, -1, ID); // no cooldown
        Robolectric.buildActivity(Activity.class).setup();
        AppOpenManager ads = AppOpenManager.Instance;
        ads.fetchAd();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5)); // the ad expires
        ads.showAdIfAvailable();
        assertFalse(ads.isAdAvailable());
        // Since the failed ad was dropped, this call is free to start a second load.
        ads.fetchAd();
        assertEquals(2, count("open ad fetchAd portrait"));
    }

    @Test
    public void unityActivityGetsTheShowMessageInsteadOfAnAd() {
        // Type 1 with a UnityPlayerActivity sends showOpenAds to the game instead of showing the
        // ad here.
        settings(0, 1, 1, 1, 0, ID);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        foreground();
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals(
                "UnitySendMessage MyAdsHelperBridge.showOpenAds: showOpenAds open")));
        // The exact message "open ad showAdIfAvailable" never appears, so the AdMob path did not
        // run.
        assertEquals(0, count("open ad showAdIfAvailable"));
    }

    @Test
    public void withoutAUnityActivityTheAdMobPathRuns() {
        // The same type 1, but a plain Activity cannot take the message, so the manager falls back
        // to showAdIfAvailable.
        settings(0, 1, 1, 1, 0, ID);
        Robolectric.buildActivity(Activity.class).setup();
        foreground();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        // The bare "open ad showAdIfAvailable" message is logged once, and afterwards an ad has
        // been loaded and is available.
        assertEquals(1, count("open ad showAdIfAvailable"));
        assertTrue(AppOpenManager.Instance.isAdAvailable());
    }

    @Test
    public void windowCallbackIsLoggedAndStillReachesTheActivity() {
        KeyRecordingActivity activity =
                Robolectric.buildActivity(KeyRecordingActivity.class).setup().get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // The event goes through the window's callback, as the system would send it, so it passes
        // through whatever the manager installed there.
        activity.getWindow().getCallback().dispatchKeyEvent(key);
        assertTrue(logged("onActivityCreated=" + KeyRecordingActivity.class.getName()));
        assertTrue(logged("window callback=dispatchKeyEvent"));
        // The manager logs the call and still hands the same event on to the activity.
        assertEquals(key, activity.received);
    }

    /**
     * Records the last key event that reached the activity itself, so the test can see that
     * forwarding happened.
     */
    public static class KeyRecordingActivity extends Activity {
        KeyEvent received;

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            received = event;
            return true;
        }
    }

    /**
     * Writes every key the manager reads, with the key names spelled exactly as the manager uses
     * them, so a test does not depend on defaults.
     */
    private void settings(int orientation, int type, int atOpen, int showFirst, int delay, String id) {
        PreUtil.setInt(app, "app_open_ad_orentation", orientation);
        PreUtil.setInt(app, "app_open_ad_ty_show", type);
        PreUtil.setInt(app, "app_open_ad_at_open", atOpen);
        PreUtil.setInt(app, "app_open_ad_is_showfirst", showFirst);
        PreUtil.setInt(app, "app_open_ad_deltime", delay);
        PreUtil.setString(app, "app_open_ad_id", id);
    }

    /** What the process lifecycle calls when the app comes to the foreground. */
    private static void foreground() {
        AppOpenManager.Instance.onStart();
        // Runs whatever onStart posted, such as load and dismissal callbacks, before the test
        // asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String msg) {
        return count(msg) > 0;
    }

    /**
     * Counts only exact, whole-message matches under "mysdk", so a message that merely starts the
     * same is not counted.
     */
    private static long count(String msg) {
        return ShadowLog.getLogsForTag("mysdk").stream().filter(l -> l.msg.equals(msg)).count();
    }
}
