/*
 * Boots the plug-in under Robolectric and checks, through exact messages under the "mysdk" tag,
 * three things in order: one launch is counted, the first foreground reads the default settings
 * and loads one ad, and an ad is shown when the activity comes back. The steps depend on their
 * order, since each assertion reads what the earlier steps logged.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import mygame.plugin.util.PreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in in its host, Android under Robolectric, as the README says: the Application
 * from the manifest, the startup provider, the game's activity brought to the foreground twice.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    @Test
    public void startsAndShowsTheAdOnTheSecondForeground() {
        ShadowLog.stream = System.out;
        // Running the startup provider performs the manifest's androidx.startup initializers
        // before any activity exists.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Robolectric has already created PluginApplication, and its onCreate counted this launch,
        // so the stored count is 1 and not 0.
        int launches = PreUtil.getInt(RuntimeEnvironment.getApplication(), "count_open_game_app", 0);
        System.out.println("count_open_game_app=" + launches);
        assertEquals(1, launches);

        ActivityController<UnityPlayerActivity> game =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The ad load answers through a callback posted to the main looper, so "fetchAd ok" is
        // logged only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // These values are the defaults read on the first foreground: a 30 delay, showing from the
        // first launch, and the test ad unit id.
        assertTrue(logged("readDefaultConfig oren=0, typeshow=0, showat=1, showfirst=1, del=30, "
                + "adid=ca-app-pub-3940256099942544/9257395921"));
        assertTrue(logged("open ad fetchAd ok"));

        game.pause().stop();
        // Keeps the app in the background for one second on the looper's clock before it returns
        // to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.start().resume();
        assertTrue(logged("open ad showAdIfAvailable show"));
    }

    private static boolean logged(String msg) {
        // Only an exact match of the whole message counts, and only under the "mysdk" tag.
        return ShadowLog.getLogsForTag("mysdk").stream().anyMatch(l -> l.msg.equals(msg));
    }
}
