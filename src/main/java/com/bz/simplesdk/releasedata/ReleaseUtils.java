/*
 * Unpacks up to three zip archives from the assets into the app's internal data folder, external
 * data folder and OBB folder, with a progress dialog tracking the work. start runs on a worker
 * thread: it sizes the archives, then unzipFile walks each archive's entries and copyFile2Where
 * streams each file out. Both share the byte counter and the failure flag. UI changes go through
 * the handler created in the constructor, so the object must be built on a thread with a Looper.
 */
package com.bz.simplesdk.releasedata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReleaseUtils {
    private Handler handler;
    private ProgressDialog progressDialog = null;
    private final String tips = "释放数据中, 请稍候...";
    /**
     * Bytes written so far across all archives; the dialog's maximum is maxDataSize, the sum of
     * available() on the compressed asset streams.
     */
    private int curDataSizes = 0;
    private int maxDataSize = 0;
    /**
     * Set by unzipFile or copyFile2Where when any entry fails; checked once at the end of start.
     */
    private boolean releaseFailed = false;
    private Context fromContext = null;
    public ReleaseUtils(Context context) {
        // Message codes: -1 dismisses the dialog, 0 shows it, 1 shows it and sets the progress to
        // curDataSizes, and 2 shows a toast saying the OBB archive couldn't be opened.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:{
                        progressDialog.dismiss();
                        break;
                    }
                    case 0: {
                        progressDialog.setMax(maxDataSize);
                        progressDialog.setTitle(tips);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                        break;
                    }
                    case 1: {
                        progressDialog.setMax(maxDataSize);
                        progressDialog.setTitle(tips);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                        progressDialog.setProgress(curDataSizes);
                        break;
                    }
                    case 2:{
                        try {
                            Toast.makeText(fromContext, "obb 无法释放, 请使用安装器", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {}
                        break;
                    }
                    default: {}
                }
            }
        };
        fromContext = context;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(fromContext);
        }
    }
    /**
     * Returns true when every archive unpacked with at least one byte written, or when there are
     * no archives at all. Returns false if the OBB archive can't be opened, an entry fails,
     * nothing was written, or an exception escapes. Every path after message 0 also dismisses the
     * dialog.
     */
    public boolean start() {
        InputStream isData = null;
        InputStream isExtData = null;
        InputStream isExtObb = null;
        AssetManager assetManager = fromContext.getAssets();
        String dirData = fromContext.getFilesDir().getParent();
        // Parent of the external cache directory, which is the app's external data root; archive
        // entries resolve relative to it. Without mounted external storage these folders are null,
        // and only an archive that needs one fails.
        File extCacheDir = fromContext.getExternalCacheDir();
        String dirExtData = extCacheDir == null ? null : extCacheDir.getParent();
        File extObbDir = fromContext.getObbDir();
        String dirExtObb = extObbDir == null ? null : extObbDir.getAbsolutePath();
        try{
            // Only the root of the assets is listed, so archives must sit at the top level; each
            // matching name is opened once and its available() is added to maxDataSize.
            String[] assetNames = assetManager.list("");

            for (int i = 0; i < assetNames.length; i++) {
                if (assetNames[i].equals(Config.dataZipFileName)) {
                    isData = assetManager.open(Config.dataZipFileName);
                    maxDataSize += isData.available();
                }
                if (assetNames[i].equals(Config.extdataZipFileName)) {
                    isExtData = assetManager.open(Config.extdataZipFileName);
                    maxDataSize += isExtData.available();
                }
                if (assetNames[i].equals(Config.extobbZipFileName)) {
                    // Only the OBB archive has its own catch: a failure opening it posts the toast
                    // and returns before anything is written.
                    try{
                        isExtObb = assetManager.open(Config.extobbZipFileName);
                        maxDataSize += isExtObb.available();
                    } catch (Exception e) {
                        LogUtil.e(Log.getStackTraceString(e));
                        handler.sendEmptyMessage(2);
                        return false;
                    }
                }
            }
            // When no archive is found, the flag is cleared anyway, so TaskCheck won't send the
            // next launch here again.
            if (maxDataSize <= 0) {
                SharedPreferences sp = fromContext.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
                sp.edit().putBoolean(Config.keyNeedReleaseData, false).apply();
                return true;
            }
            handler.sendEmptyMessage(0);
            if (isData != null) {
                unzipFile(isData, dirData);
                isData.close();
            }
            if (isExtData != null) {
                // Called so that the platform creates the app's external files folder before
                // unpacking into the external data root below.
                fromContext.getExternalFilesDir("");
                unzipFile(isExtData, dirExtData);
                isExtData.close();
            }
            if (isExtObb != null) {
                fromContext.getObbDir();
                unzipFile(isExtObb, dirExtObb);
                isExtObb.close();
            }
            // Success means at least one byte was written and no entry failed inside unzipFile.
            if (curDataSizes > 0 && !releaseFailed) {
                SharedPreferences sp = fromContext.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
                sp.edit().putBoolean(Config.keyNeedReleaseData, false).apply();
                handler.sendEmptyMessage(-1);
                return true;
            } else {
                LogUtil.e("数据释放不完整!");
                handler.sendEmptyMessage(-1);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        } finally {
            try {
                if (isData != null) isData.close();
                if (isExtData != null) isExtData.close();
                if (isExtObb != null) isExtObb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Writes every entry under releaseDirPath, creating parent directories as needed. Errors on
     * one entry are printed and the loop continues with the next; an archive that can't be read
     * further ends the loop. Either marks the release as failed.
     */
    private void unzipFile(InputStream zipInputStream, String releaseDirPath) {
        // A null releaseDirPath, as when external storage is missing, throws here; the exception
        // reaches start's catch, which returns false.
        File dirRelease = new File(releaseDirPath);
        if (!dirRelease.exists()) {
            dirRelease.mkdirs();
        }
        // mkdirs can fail without throwing, so existence is checked again; if the folder still
        // doesn't exist, the archive is skipped without setting releaseFailed.
        if (!dirRelease.exists()) {
            return;
        }
        ZipInputStream zis = new ZipInputStream(zipInputStream);
        while (true) {
            try {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) {
                    break;
                }
                if (ze.isDirectory()) {
                    // Entry names are joined to the target folder as given, so an entry such as
                    // files/a.dat lands at releaseDirPath/files/a.dat.
                    File dirZipEntry = new File(releaseDirPath, ze.getName());
                    if (!dirZipEntry.exists()) {
                        dirZipEntry.mkdirs();
                    }
                } else {
                    File fileReleaseFile = new File(releaseDirPath, ze.getName());
                    if (!fileReleaseFile.getParentFile().exists()) {
                        fileReleaseFile.getParentFile().mkdirs();
                    }
                    copyFile2Where(zis, fileReleaseFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseFailed = true;
                break;
            }
        }
        try {
            zis.closeEntry();
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the rest of the current zip entry into releaseFile, overwriting it; the
     * ZipInputStream reports end of stream at the end of each entry. Each chunk adds to
     * curDataSizes, and progress is posted at most once every 50 ms, so a 10 MB entry read in 1 MB
     * chunks within 30 ms posts no update. An error is printed and marks the release failed.
     */
    private void copyFile2Where (InputStream is, String releaseFile) {
        try (FileOutputStream fos = new FileOutputStream(releaseFile)) {
            byte[] buff = new byte[1024 * 1024];
            int temp = 0;
            long curTime = System.currentTimeMillis();
            while ((temp = is.read(buff)) > 0) {
                fos.write(buff, 0, temp);
                fos.flush();
                curDataSizes += temp;
                long nowTime = System.currentTimeMillis();
                // throttle progress updates to the UI thread
                if (nowTime - curTime > 50) {
                    curTime = nowTime;
                    handler.sendEmptyMessage(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseFailed = true;
        }
    }
}
