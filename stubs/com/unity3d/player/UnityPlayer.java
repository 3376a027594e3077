/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (part of the Unity engine runtime, not
 * available here). Only UnitySendMessage, which NXMPUnity calls, exists: instead of delivering the
 * message to a GameObject in a Unity scene, it logs object, method and message under tag "Unity",
 * as "<object> <method> <message>".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + " " + method + " " + message);
	}
}
