// Stand-in for the Unity player, an engine that no registry serves: only what the plug-in calls.
package com.unity3d.player;

import android.util.Log;

/** Hands a message to a game object; receiving it is the game's part, so it is logged. */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // The real method delivers the call to the named GameObject's method inside the engine,
        // while here nothing is delivered and only this log line remains.
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
