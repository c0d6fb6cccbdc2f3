package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not part of this project. Unity delivers a
 * message to a method of a game object; here the message is written as one line to Android's log
 * with the tag "Unity", so that a run or a test can read what Unity would receive.
 */
public class UnityPlayer {
    private static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
