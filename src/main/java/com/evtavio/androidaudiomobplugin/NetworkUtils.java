/*
 * Describes the device's connectivity as short labels: the active network kind, the carrier name
 * and the device model. getNetworkType checks the active network's transports, Wi-Fi first, and
 * for cellular passes to getNetworkTypeName, which chooses a TelephonyManager query by API level
 * and maps the result through getNetworkTypeString. Public methods catch exceptions, log them and
 * return "Unknown", or null for the model.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtils {
    private final String EVTAVIO_PREFIX = "Evtavio";
    private final String UNKNOWN_VALUE = "Unknown";
    private boolean isConnectionWiFi = false;

    public NetworkUtils() {
    }

    public String getNetworkType(Context context) {
        try {
            final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network these capabilities come back null, which the check below
            // turns into Unknown.
            final NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (capabilities == null) {
                return UNKNOWN_VALUE;
            }
            // Wi-Fi is tested before cellular, so a network with both transports reports Wi-Fi; a
            // network with neither, such as Ethernet, falls through to Unknown.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "Wi-Fi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // A SecurityException from the telephony queries, for example without phone-state
                // permission, lands in the catch below and yields Unknown.
                return getNetworkTypeName(telephonyManager);
            }
        } catch (Exception e) {
            Log.e(EVTAVIO_PREFIX, "Failed to retrieve the network information: " + e.getMessage());
        }

        return UNKNOWN_VALUE;
    }

    public String getCarrierName(Context context) {
        try {
            if (isConnectionWiFi) {
                return UNKNOWN_VALUE;
            }

            // Read fresh on each call; nothing is cached between calls.
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                final String carrierName = telephonyManager.getNetworkOperatorName();
                // An empty operator name is reported as Unknown rather than as an empty string.
                return carrierName.isEmpty() ? UNKNOWN_VALUE : carrierName;
            }
        } catch (Exception e) {
            Log.e(EVTAVIO_PREFIX, "Failed to retrieve the carrier name: " + e.getMessage());
        }

        return UNKNOWN_VALUE;
    }

    public String getDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            Log.e(EVTAVIO_PREFIX, "Failed to retrieve the device model: " + e.getMessage());
        }

        // Reached only if reading Build.MODEL throws, so callers must handle null here, unlike the
        // Unknown label of the other methods.
        return null;
    }

    private String getNetworkTypeName(TelephonyManager telephonyManager) {
        // On Android O and later a network specifier containing "NR" is reported as 5G before the
        // data network type is asked; earlier versions use getNetworkType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String networkSpecifier = telephonyManager.getNetworkSpecifier();
            if (networkSpecifier != null && networkSpecifier.contains("NR")) {
                return "5G (NR)";
            } else {
                return getNetworkTypeString(telephonyManager.getDataNetworkType());
            }
        } else {
            return getNetworkTypeString(telephonyManager.getNetworkType());
        }
    }

    /**
     * Maps a TelephonyManager network type constant to a generation label; unknown and any
     * constant not listed fall through to Unknown.
     */
    private String getNetworkTypeString(int networkType) {
        // For example, NETWORK_TYPE_HSPAP maps to 3G and NETWORK_TYPE_LTE to 4G.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G (NR)";
            default:
                return UNKNOWN_VALUE;
        }
    }
}
