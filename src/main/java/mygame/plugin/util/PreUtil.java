/*
 * Reads and writes ints and strings in one private preferences file named by PREFS_NAME, and every
 * setter writes through apply, so callers never wait on the disk.
 */
package mygame.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's settings: one preferences file for the whole plug-in, so a value is the same
 * whichever Context reads or writes it, and it stays for the next launch.
 */
public class PreUtil {
    private static final String PREFS_NAME = "mygame_plugin";

    private static SharedPreferences prefs(Context context) {
        // Going through getApplicationContext means an Activity and the Application both reach the
        // same SharedPreferences for this name.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk later, so a getInt right
        // after this sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
