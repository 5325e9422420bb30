// Stand-in for the Unity player, an engine that no registry serves: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;

/** The game's main activity in a Unity build, which the plug-in recognises by its name. */
public class UnityPlayerActivity extends Activity {
}
