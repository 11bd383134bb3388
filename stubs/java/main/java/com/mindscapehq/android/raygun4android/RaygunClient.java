/*
 * Stand-in for the Raygun4Android crash-reporting client, in the package the app imports it from.
 * No registry here serves it. It has only the members the app calls, sends nothing, and writes
 * each call to the log.
 */
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;

import java.util.List;

public class RaygunClient {

    private static final String TAG = "RaygunClient";

    public static void Init(Context context) {
        Log.i(TAG, "Init");
    }

    public static void AttachExceptionHandler() {
        Log.i(TAG, "AttachExceptionHandler");
    }

    public static void SetTags(List tags) {
        Log.i(TAG, "SetTags " + tags);
    }

    public static void SetUser(RaygunUserInfo user) {
        Log.i(TAG, "SetUser " + user.FullName + " " + user.Email + " " + user.Uuid);
    }

    public static void Send(Throwable throwable) {
        Log.i(TAG, "Send " + throwable);
    }
}
