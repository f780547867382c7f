/*
 * Wraps Android logging under one fixed tag, with a per-level switch checked before each call. The
 * plain methods log a message in one call. The f-prefixed ones go through fullLog, which cuts long
 * text into chunks and passes each chunk to show for the matching level.
 */
package com.bz.simplesdk.releasedata;

import android.util.Log;

public class LogUtil {
    /**
     * Tag used by every level method; only direct callers of fullLog can choose a different one.
     */
    private static final String TAG = "damoyuan";
    /**
     * The four switches are compile-time constants, so when a level is turned off, its log call is
     * skipped entirely.
     */
    private static final boolean isOpenDebug = true;
    private static final boolean isOpenInfo = true;
    private static final boolean isOpenWarn = true;
    private static final boolean isOpenError = true;

    public static void d(String msg) {
        if (isOpenDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isOpenInfo) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isOpenWarn) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isOpenError) {
            Log.e(TAG, msg);
        }
    }

    public static void fd(String msg) {
        if (isOpenDebug) {
            fullLog(TAG, msg, Log.DEBUG);
        }
    }
    public static void fi(String msg) {
        if (isOpenInfo) {
            fullLog(TAG, msg, Log.INFO);
        }
    }
    public static void fw(String msg) {
        if (isOpenWarn) {
            fullLog(TAG, msg, Log.WARN);
        }
    }
    public static void fe(String msg) {
        if (isOpenError) {
            fullLog(TAG, msg, Log.ERROR);
        }
    }

    /**
     * Splits long messages into 3072-character chunks, recursing on the remainder; a
     * 7000-character message logs as 3072, 3072 and 856. Null or empty messages log nothing.
     */
    public static void fullLog(String tag, String msg, int type) {
        if (msg != null && msg.length() != 0) {
            final int MAX_SIZE = 3072;
            int length = msg.length();
            if (length <= MAX_SIZE) {
                show(tag, msg, type);
            } else {
                String logContent = msg.substring(0, MAX_SIZE);
                show(tag, logContent, type);
                // Each call handles one chunk, so the recursion goes one level deeper for every
                // 3072 characters of message.
                fullLog(tag, msg.substring(MAX_SIZE, length), type);
            }
        }
    }

    /**
     * Maps an android.util.Log priority to the matching call; any other value, such as Log.VERBOSE
     * or Log.ASSERT, falls back to debug.
     */
    private static void show(String tag, String msg, int logType) {
        switch (logType) {
            case Log.DEBUG:{
                Log.d(tag, msg);
                break;
            }
            case Log.INFO:{
                Log.i(tag, msg);
                break;
            }
            case Log.WARN:{
                Log.w(tag, msg);
                break;
            }
            case Log.ERROR:{
                Log.e(tag, msg);
                break;
            }
            default: {
                Log.d(tag, msg);
            }
        }
    }
}
