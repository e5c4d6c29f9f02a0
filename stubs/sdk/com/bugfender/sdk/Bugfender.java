/*
 * Plain stand-in for the Bugfender remote logging SDK (com.bugfender.sdk), not the vendor's code:
 * only the members this app calls. Nothing leaves the device; device strings are kept and
 * issues go to the local log.
 */
package com.bugfender.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Bugfender {

    private static final String TAG = "Bugfender";
    private static final Map<String, String> deviceStrings = new HashMap<>();

    public static void setDeviceString(String key, String value) {
        deviceStrings.put(key, value);
    }

    public static void sendIssue(String title, String text) {
        Log.e(TAG, title + " " + deviceStrings + "\n" + text);
    }
}
