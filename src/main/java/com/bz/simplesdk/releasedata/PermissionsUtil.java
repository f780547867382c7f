/*
 * Checks the storage access the data release needs and, when it is missing, starts the system
 * request through the given context, which must be an Activity for the cast to work. Each check
 * returns true when work can go on and false when a request was launched. The caller then resumes
 * from its permission or activity-result callback, matching on the request codes held here.
 */
package com.bz.simplesdk.releasedata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtil {

    public int REQUEST_EXTERNAL_STORAGE = 10086;
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final String PACKAGE_7723_1 = "com.upgadata.up7723";
    private static final String PACKAGE_7723_2 = "com.upgadata.bzvirtual";
    private static final String PACKAGE_SHANWAN = "com.shanwan.virtual";
    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, but when it is missing, read and write are requested
     * together.
     */
    public boolean verifyPermissions (Context context) {
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }
    public boolean verifyExternalStorageManager(Context context) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
            if (isVirtualEnvironment(context)) {
                return true;
            }
            if(!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                ((Activity)context).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true when the app's files path contains any of three host package names, and also
     * when reading that path throws.
     */
    public boolean isVirtualEnvironment(Context context) {
        try {
            String filePath = context.getFilesDir().getAbsolutePath();
            return filePath.contains(PACKAGE_7723_1) || filePath.contains(PACKAGE_7723_2) || filePath.contains(PACKAGE_SHANWAN);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
