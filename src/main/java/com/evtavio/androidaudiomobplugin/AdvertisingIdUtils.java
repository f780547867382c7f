/*
 * Runs one blocking advertising-ID lookup on a new thread and publishes the result through two
 * volatile fields that any thread may poll. Callers start a fetch, poll the completion flag, then
 * read the ID.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising ID on a worker thread; callers poll isFetchComplete, which turns true
 * when the fetch ends, whether or not it succeeded.
 */
class AdvertisingIdUtils {
    private static final String EVTAVIO_PREFIX = "Evtavio";
    /**
     * Volatile because the worker thread writes it and the polling thread reads it with no lock.
     */
    private volatile String advertisingId = "";
    private volatile boolean isFetchComplete = false;

    public void fetchAdvertisingIdAsync(final Context context) {
        // Cleared before the thread starts, so a caller polling right after this call never sees
        // the previous fetch's completion.
        isFetchComplete = false;
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String id = info.getId();
                // A null ID is stored as "", which keeps the getter's never-null rule.
                advertisingId = id != null ? id : "";
            } catch (Exception e) {
                Log.i(EVTAVIO_PREFIX, "Failed to fetch the advertising ID: " + e.getMessage());
            } finally {
                // In finally, so a thrown lookup still ends the wait; the ID then keeps its
                // earlier value.
                isFetchComplete = true;
            }
        }).start();
    }

    public boolean isFetchComplete() {
        return isFetchComplete;
    }

    /**
     * Empty until a fetch has succeeded; never null.
     */
    public String getAdvertisingIdString() {
        return advertisingId;
    }
}
