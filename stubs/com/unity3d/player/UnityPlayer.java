// Stand-in for Unity's UnityPlayer class, not the engine: it only logs what Unity would be sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Unity calls methodName(message) on the named GameObject; here that call is one log line. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
