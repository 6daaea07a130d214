// Stand-in for Unity's player class (the engine is not rebuilt here). Only the members the
// bridges call: the current activity, and UnitySendMessage, which delivers a message to the
// game's C# side; here it writes the message to the log (tag UnitySendMessage), where a run or a
// test reads it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
    }
}
