/*
 * Thin helpers over a Context: one reads a manifest meta-data value for the running package, the
 * other starts an activity named only by its class-name string.
 */
package com.bz.simplesdk.releasedata;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SimpleUtil {
    /**
     * Reads an application meta-data value from the manifest; a missing package throws.
     */
    public String getMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Bundle.getString gives null when the key is absent from the meta-data.
        return appInfo.metaData.getString(key);
    }

    /**
     * Starts the activity with the given class name; an unknown class throws.
     */
    public void startActivity(Context context, String className) throws ClassNotFoundException {
        // Class.forName resolves the name with this class's loader, so the class must be on the
        // app's own classpath; the manifest must also declare it as an activity for the start to
        // succeed.
        context.startActivity(new Intent(context, Class.forName(className)));
    }
}
