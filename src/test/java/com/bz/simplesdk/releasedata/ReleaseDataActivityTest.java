/*
 * Drives ReleaseDataActivity under Robolectric: each test puts zip archives into the app's assets,
 * builds the activity, answers its storage request as the system would, and waits until it either
 * finishes toward UnityPlayerActivity or shows the failure toast. A successful release writes
 * data.save under the app's data folder, extdata.save under the external cache's parent and
 * extobb.save into the obb folder, then clears TaskCheck's release flag. Smaller tests cover
 * TaskCheck's first-run flag, LogUtil's chunked logging and PermissionsUtil's all-files check.
 */
package com.bz.simplesdk.releasedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReleaseDataActivityTest {
    /**
     * Both permissions, in the order answerPermissions reports results for them.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void releasesEachArchiveIntoItsFolderAfterThePermissionIsGranted() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        // With a rationale due, a denial counts as one that may be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // One archive of each kind, each with a single entry, so every target folder is checked.
        addAssets("data.save", zip("files/game.dat", "data"),
                "extdata.save", zip("files/ext/level.txt", "ext"),
                "extobb.save", zip("main.obb", "obb"));
        ReleaseDataActivity activity = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertNotNull(first);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // A new request object shows the activity asked again after the first denial.
        assertNotSame(first, shadow.getLastRequestedPermission());
        // A denial releases nothing, so the flag is still set.
        assertTrue(TaskCheck.isNeedReleaseData(app));

        shadowOf(app).grantPermissions(STORAGE);
        // The grant is set on the application first, so the activity's own permission check also
        // passes.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        waitForRelease(activity);

        assertEquals("data", read(new File(app.getFilesDir().getParent(), "files/game.dat")));
        // getExternalCacheDir() is non-null only because the external dir was added above.
        assertEquals("ext", read(new File(app.getExternalCacheDir().getParent(), "files/ext/level.txt")));
        assertEquals("obb", read(new File(app.getObbDir(), "main.obb")));
        assertFalse(TaskCheck.isNeedReleaseData(app));
        assertNextIsGame(activity);
    }

    /**
     * No rationale is set here, so the denial is final: the activity must stop asking and report
     * failure.
     */
    @Test
    public void aDenialNotToBeAskedAgainEndsTheRequestsWithTheFailureToast() throws Exception {
        addAssets("data.save", zip("files/game.dat", "data"));
        ReleaseDataActivity activity = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);

        // The same request object proves no second request was made.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals("数据释放失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDataArchiveIsReleasedWithoutExternalStorage() throws Exception {
        addAssets("data.save", zip("files/game.dat", "data"));
        shadowOf(app).grantPermissions(STORAGE);
        ReleaseDataActivity activity = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        waitForRelease(activity);

        assertEquals("data", read(new File(app.getFilesDir().getParent(), "files/game.dat")));
        assertNextIsGame(activity);
    }

    @Test
    public void launchesFromTheManifestWithItsBackgroundAndGoesStraightOnWithNothingToRelease() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ReleaseDataActivity.class.getName(), launch.getComponent().getClassName());
        // Built from the real launch intent; no archives were added, so there is nothing to
        // release.
        ReleaseDataActivity activity = Robolectric.buildActivity(ReleaseDataActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame carries the launch background.
        assertNotNull(content.getChildAt(0).getBackground());
        // Lets delayed posts on the main looper run, such as the start of the next activity.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // With nothing to release, no permission is requested at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNextIsGame(activity);
    }

    @Test
    public void anArchiveThatWritesNothingShowsTheFailureToast() throws Exception {
        // The archive holds only the "empty/" folder entry, so no file gets written, and that
        // counts as failure.
        addAssets("data.save", zip());
        assertReleaseFails();
    }

    @Test
    public void aTruncatedArchiveEndsTheReleaseAsAFailure() throws Exception {
        // 100000 identical characters compress to a short stream; halving the archive then cuts
        // through it.
        byte[] whole = zip("files/game.dat", "x".repeat(100000));
        addAssets("data.save", Arrays.copyOf(whole, whole.length / 2)); // cut inside the compressed data
        assertReleaseFails();
    }

    @Test
    public void anEntryThatCantBeWrittenFailsTheRelease() throws Exception {
        // Two entries; the second targets files/save under the data folder.
        addAssets("data.save", zip("files/game.dat", "data", "files/save", "more"));
        // Writing a file where a folder exists fails, so the release must fail even after the
        // first entry succeeded.
        new File(app.getFilesDir(), "save").mkdirs(); // a folder stands where the entry goes
        assertReleaseFails();
    }

    @Test
    public void isFirstRunIsTrueOnce() {
        // The first call answers true and records the run; every later call answers false.
        assertTrue(TaskCheck.isFirstRun(app));
        assertFalse(TaskCheck.isFirstRun(app));
    }

    @Test
    public void fullLogSplitsIntoChunksAtItsLevel() {
        ShadowLog.clear();
        // 7000 characters split as 3072 + 3072 + 856, all at warn level under the tag below.
        LogUtil.fw("x".repeat(7000));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("damoyuan");
        assertEquals(3, logs.size());
        int[] lengths = { 3072, 3072, 856 };
        for (int i = 0; i < 3; i++) {
            assertEquals(lengths[i], logs.get(i).msg.length());
            assertEquals(Log.WARN, logs.get(i).type);
        }
    }

    @Test
    public void allFilesAccessIsAskedForOutsideTheListedHosts() {
        PermissionsUtil permissionsUtil = new PermissionsUtil();
        // Only the files path is changed, to one under a listed host's virtual data folder.
        ContextWrapper insideHost = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return new File("/data/data/com.upgadata.up7723/virtual/data/user/0/game/files");
            }
        };
        assertTrue(permissionsUtil.isVirtualEnvironment(insideHost));
        // Inside such a host the check passes without asking the user.
        assertTrue(permissionsUtil.verifyExternalStorageManager(insideHost));
        assertFalse(permissionsUtil.isVirtualEnvironment(app));

        ShadowEnvironment.addExternalDir("storage");
        // With the all-files app-op ignored, the check has to fail and send the user to settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertFalse(permissionsUtil.verifyExternalStorageManager(activity));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        // The settings screen is started for a result under the util's own request code.
        assertEquals(permissionsUtil.REQUEST_SETTINGS_ACTION, started.requestCode);
    }

    /**
     * Failure means: the toast is shown, no next activity starts, the activity stays open and the
     * release is still pending.
     */
    private void assertReleaseFails() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ReleaseDataActivity activity = Robolectric.buildActivity(ReleaseDataActivity.class).setup().get();
        waitForRelease(activity);

        assertEquals("数据释放失败", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the intent, so each test checks it once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(TaskCheck.isNeedReleaseData(app));
    }

    private static void assertNextIsGame(ReleaseDataActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The activity finishes after handing over to the game.
        assertTrue(activity.isFinishing());
    }

    /** Delivers the user's answer to the storage request the way the system does. */
    private static void answerPermissions(ReleaseDataActivity activity, int result) {
        // Reports the same result for both permissions, as a single dialog answer does.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result, result });
        // Sent under request code 10086, the code these tests treat as the activity's storage
        // request.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", 10086, Activity.RESULT_OK, answer);
    }

    /** The release runs on its own thread and reports through the main looper. */
    private static void waitForRelease(ReleaseDataActivity activity) throws InterruptedException {
        // Ends on finish (success), on a toast (failure) or after 500 passes of 10 ms real sleep;
        // each pass also moves the main looper's clock 100 ms so the thread's posted report runs.
        for (int i = 0; i < 500 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** An archive of the given name/text entries; with none, only an empty folder. */
    private static byte[] zip(String... nameAndText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Arguments come in name/text pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < nameAndText.length; i += 2) {
                zos.putNextEntry(new ZipEntry(nameAndText[i]));
                zos.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            if (nameAndText.length == 0) {
                // A folder entry keeps the archive valid while giving it nothing to write.
                zos.putNextEntry(new ZipEntry("empty/"));
            }
        }
        return bytes.toByteArray();
    }

    /** Adds the given name/content pairs to the app's assets, as an APK's assets/ folder holds them. */
    private void addAssets(Object... nameAndContent) throws Exception {
        // Content must be byte arrays (the cast below), and each name is put under assets/ as in
        // an APK.
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                zos.putNextEntry(new ZipEntry("assets/" + nameAndContent[i]));
                zos.write((byte[]) nameAndContent[i + 1]);
            }
        }
        // Robolectric's AssetManager then serves these names through list() and open(), alongside
        // the app's own assets.
        app.getAssets().addAssetPath(apk.getAbsolutePath());
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8, matching how zip() encoded the entry text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
