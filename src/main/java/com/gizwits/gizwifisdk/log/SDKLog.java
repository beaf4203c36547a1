package com.gizwits.gizwifisdk.log;

import android.util.Log;

/**
 * Writes SDK messages at error level under the tag that tests read back.
 */
public class SDKLog {

    private static final String TAG = "GizWifiSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
