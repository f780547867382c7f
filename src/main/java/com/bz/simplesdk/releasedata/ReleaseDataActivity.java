/*
 * Launch screen that unpacks bundled data before handing over to the next activity. run checks the
 * saved flag and assets through TaskCheck, asks for storage permission, then extracts on a worker
 * thread. The result comes back to the main-thread handler as message 100 (continue) or 101 (show
 * the failure toast). The permission and settings callbacks call run again, so run is the single
 * re-entry point after each prompt.
 */
package com.bz.simplesdk.releasedata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;

public class ReleaseDataActivity extends Activity {

    private final SimpleUtil simpleUtil = new SimpleUtil();
    private final PermissionsUtil permissionsUtil = new PermissionsUtil();
    /**
     * Created on the main thread, so messages sent from the extraction thread are handled on the
     * UI thread, where starting an activity and showing a toast are allowed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 100:{
                    nextActivity();
                    break;
                }
                case 101: {
                    failedTips();
                    break;
                }
                default: {
                    super.handleMessage(message);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackground();
        run();
    }

    /**
     * Overlays a full-screen layout whose background is an image from the assets; if the asset is
     * missing or can't be decoded, the exception is printed and the screen stays bare.
     */
    private void setBackground() {
        try {
            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            String imgName = "releaseDataBackground.png";
            InputStream is = getAssets().open(imgName);
            Drawable drawable = Drawable.createFromStream(is, imgName);
            is.close();
            rl.setBackground(drawable);
            addContentView(rl, rlParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the activity named by the value simpleUtil.getMetaData returns for the key
     * releasedatanextactivity, then finishes this one; any failure is only printed, leaving this
     * screen open.
     */
    private void nextActivity() {
        try{
            String nextActivityName = simpleUtil.getMetaData(this, "releasedatanextactivity");
            simpleUtil.startActivity(this, nextActivityName);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void failedTips() {
        Toast.makeText(this, "数据释放失败", Toast.LENGTH_LONG).show();
    }
    private void run() {
        if (!TaskCheck.isNeedReleaseData(this)) {
            handler.sendEmptyMessageDelayed(100, 50);
            return;
        }
        if (!permissionsUtil.verifyPermissions(this)) {
            return;
        }
        // ReleaseUtils is built here on the main thread so that its handler and progress dialog
        // belong to the UI thread, while start runs on the worker thread below because unpacking
        // blocks.
        ReleaseUtils releaseUtils = new ReleaseUtils(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (releaseUtils.start()) {
                    handler.sendEmptyMessageDelayed(100, 50);
                } else {
                    handler.sendEmptyMessageDelayed(101, 100);
                }
            }
        }).start();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionsUtil.REQUEST_EXTERNAL_STORAGE) {
            // Any denied permission re-requests immediately, so the user is asked until everything
            // is granted. Once the user has chosen not to be asked again, a request would be denied
            // at once, so the release fails instead.
            for (int i = 0 ; i < permissions.length; i++) {
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_DENIED) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        permissionsUtil.verifyPermissions(this);
                    } else {
                        failedTips();
                    }
                    return ;
                }
            }
            run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the all-files-access settings screen retries run, whatever the
        // resultCode.
        if (requestCode == permissionsUtil.REQUEST_SETTINGS_ACTION) {
            run();
        }
    }

}
