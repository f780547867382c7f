/*
 * Reads the release flags from shared preferences, treating a missing key as true. Both methods
 * catch exceptions and return false.
 */
package com.bz.simplesdk.releasedata;

import android.content.Context;
import android.content.SharedPreferences;

public class TaskCheck {
    /**
     * True only on the first call ever: when it reads true it writes false back, so every later
     * call gets false.
     */
    public static boolean isFirstRun(Context context) {
        try{
            SharedPreferences sp = context.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
            boolean isFirst = sp.getBoolean(Config.keyFirstRun, true);
            if (isFirst) {
                sp.edit().putBoolean(Config.keyFirstRun, false).apply();
            }
            return isFirst;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * True when the release flag is still set and the asset root holds at least one of the three
     * archive names; ReleaseUtils.start clears the flag after a successful release or when no
     * archive is found.
     */
    public static boolean isNeedReleaseData(Context context) {
        try{
            SharedPreferences sp = context.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
            boolean isNeed = sp.getBoolean(Config.keyNeedReleaseData, true);
            if (!isNeed) {
                return false;
            }
            String[] assetNames = context.getAssets().list("");
            for (String assetName : assetNames) {
                if (assetName.equals(Config.dataZipFileName)) {
                    return true;
                }
                if (assetName.equals(Config.extdataZipFileName)) {
                    return true;
                }
                if (assetName.equals(Config.extobbZipFileName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
