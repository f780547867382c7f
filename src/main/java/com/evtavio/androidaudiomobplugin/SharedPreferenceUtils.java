/*
 * Reads values from the app's default shared preferences file, opened in private mode. Each public
 * method rejects a null or empty key and catches any exception, logs it and returns a fallback:
 * false, null or 0. No values are written here.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class SharedPreferenceUtils {
    private final static String EVTAVIO_PREFIX = "Evtavio";

    public boolean HasSharedPreferenceValue(String key, Context context) {
        try {
            if (key == null || key.isEmpty()) {
                Log.i(EVTAVIO_PREFIX, "Can't check shared preference string, key is null or empty.");
                return false;
            }

            // Only checks that the key is present; it says nothing about the stored value's type.
            return GetSharedPreferences(context).contains(key);
        } catch (Exception e) {
            Log.i(EVTAVIO_PREFIX, "Failed to check if SharedPreference key exists: " + e.getMessage());
            return false;
        }
    }

    public String ReadSharedPreferenceStringValue(String key, Context context) {
        try {
            if (key == null || key.isEmpty()) {
                Log.i(EVTAVIO_PREFIX, "Can't read shared preference string, key is null or empty.");
                return null;
            }

            // A missing key returns null; a value of another type makes getString throw, and the
            // catch turns that into null as well.
            return GetSharedPreferences(context).getString(key, null);
        } catch (Exception e) {
            Log.i(EVTAVIO_PREFIX, "Failed to read SharedPreference string: " + e.getMessage());
            return null;
        }
    }

    public int ReadSharedPreferenceIntValue(String key, Context context) {
        try {
            if (key == null || key.isEmpty()) {
                Log.i(EVTAVIO_PREFIX, "Can't read shared preference string, key is null or empty.");
                return 0;
            }

            SharedPreferences sharedPreferences = GetSharedPreferences(context);
            // A missing key and a stored 0 both return 0; HasSharedPreferenceValue tells them
            // apart. A non-int value throws and also ends as 0.
            return sharedPreferences.contains(key)
                ? sharedPreferences.getInt(key, 0)
                : 0;
        } catch (Exception e) {
            Log.i(EVTAVIO_PREFIX, "Failed to read SharedPreference int: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Uses the same file name that PreferenceManager.getDefaultSharedPreferences opens, so values
     * written through the default preferences can be read here.
     */
    private SharedPreferences GetSharedPreferences(Context context) {
        return context.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(context),
            Context.MODE_PRIVATE);
    }
}
