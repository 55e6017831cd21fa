/*
 * Static logging helpers gated by isReleaseBuild(). Because that method returns true, debug and
 * logException do nothing, and the remaining members return fixed values or have empty bodies.
 */
package de.quaneza.mobile.data.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This class contains a debug log function that can be disabled in release builds.
 */
public class DebugLog {
    private static final String TAG = "QuanezaDebug";

    public static void initPreferences(Context context, SharedPreferences preferences, String defaultWebEndpointPref) {}

    public static boolean isReleaseBuild() {
        return true;
    }


    public static boolean isDebugEnabled() {
        return false;
    }


    public static void debugFormat(String s, Object... objects) {}


    public static void debug(String message) {
        if (!isReleaseBuild()) {
            // Prefixes the message with the calling thread's name, for example "(main) message".
            Log.d(TAG, "(" + Thread.currentThread().getName() + ") " + message);
        }
    }

    public static void logException(Throwable ex) {
        if (!isReleaseBuild()) {
            ex.printStackTrace();
        }
    }

}
