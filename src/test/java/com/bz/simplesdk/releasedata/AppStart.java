/*
 * Runs the app as a user would under Robolectric: it starts the manifest's launcher activity,
 * grants whatever permissions it asks for, and drives the main looper until the activity finishes
 * or shows a toast. It then prints, for each of the three release archives in assets, where each
 * entry should have landed and whether it did. If the launcher started a next activity, that
 * activity is built and the plug-in calls a game script makes are run against it, with each result
 * printed. Nothing is asserted; the output is read by hand.
 */
package com.bz.simplesdk.releasedata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.evtavio.androidaudiomobplugin.EvtavioAndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts the app as a launcher does, under Robolectric: mvn -q test -Dtest=AppStart.
 * Outside surefire's default includes, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage"); // the device's shared storage
        // The manifest's launcher activity; the tests show this is ReleaseDataActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        Activity launcher = start(launch);

        // Null when the launcher asked for nothing, for example when there was no archive to
        // release.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        if (request != null) {
            System.out.println("It asks for " + Arrays.toString(request.requestedPermissions) + ": the user grants them");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission is
            // reported granted.
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
            // Activity routes results under this who-prefix to onRequestPermissionsResult, as the
            // system does after its dialog.
            shadowOf(launcher).internalCallDispatchActivityResult(
                    "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        }
        // Stops on success (the activity finishes), on failure (a toast) or after 6000 passes,
        // about a minute of real sleep; each pass also moves the main looper's clock 100 ms so
        // delayed posts run.
        for (int i = 0; i < 6000 && !launcher.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The data archive goes under the parent of the files folder, the app's data folder, so an
        // entry "files/x" lands in getFilesDir().
        printReleased(app, Config.dataZipFileName, new File(app.getFilesDir().getParent()));
        // Needs the external dir added above; without it getExternalCacheDir() would be null here.
        printReleased(app, Config.extdataZipFileName, app.getExternalCacheDir().getParentFile());
        printReleased(app, Config.extobbZipFileName, app.getObbDir());
        System.out.println("Release still needed: " + TaskCheck.isNeedReleaseData(app));

        // Takes the intent off the shadow's queue of started activities, so a second call would
        // not see it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("No next activity; the launcher stays");
            return;
        }
        System.out.println("Next activity: " + next.getComponent().getClassName());
        Activity game = start(next);
        playTheGameScripts(game);
    }

    /**
     * asSubclass throws ClassCastException when the named class is not an Activity; setup() runs
     * create, start, postCreate, resume and makes it visible.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Only lists what an archive should have produced, extracting nothing: each entry's target is
     * marked with its size, left bare if a folder exists there, or marked missing. Archives not at
     * the root of the assets are skipped silently.
     */
    private static void printReleased(Application app, String archive, File target) throws Exception {
        if (!Arrays.asList(app.getAssets().list("")).contains(archive)) {
            return;
        }
        System.out.println(archive + " -> " + target);
        try (ZipInputStream zis = new ZipInputStream(app.getAssets().open(archive))) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                File file = new File(target, entry.getName());
                System.out.println("  " + file + (file.isFile() ? " (" + file.length() + " bytes)" : file.isDirectory() ? "" : " missing"));
            }
        } catch (IOException e) {
            // A broken archive stops the listing here; lines already printed stay.
            System.out.println("  the archive can't be read further: " + e);
        }
    }

    /** What the game's scripts call through the engine, printed. */
    private static void playTheGameScripts(Activity game) throws Exception {
        // The engine reaches the package-private AudioController through JNI, which ignores Java access.
        Class<?> controller = Class.forName("com.evtavio.androidaudiomobplugin.AudioController");
        Constructor<?> constructor = controller.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method setCallbacks = controller.getDeclaredMethod("SetCallbacks", Runnable.class);
        setCallbacks.setAccessible(true);
        // Registers a callback that prints a line each time the controller reports a volume or
        // device change.
        setCallbacks.invoke(constructor.newInstance(), (Runnable) () -> System.out.println("  (volume changed notice)"));

        EvtavioAndroidPlugin plugin = EvtavioAndroidPlugin.INSTANCE;
        // Initialisation must come first: before it, getVolume answers 1.0 and setVolume changes
        // nothing.
        plugin.initializeAndroidPlugin();
        // Runs the main-thread work that initialisation posted, such as registering device
        // callbacks.
        ShadowLooper.idleMainLooper();
        System.out.println("getVolume: " + plugin.getVolume());
        plugin.setVolume(0.5f);
        System.out.println("setVolume(0.5f), getVolume: " + plugin.getVolume());
        plugin.requestAudioFocus();
        // Reads the hint back from the shadow AudioManager, since requestAudioFocus returns
        // nothing.
        int hint = shadowOf(game.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint;
        System.out.println("requestAudioFocus: " + (hint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ? "transient" : hint));
        plugin.abandonAudioFocus();
        System.out.println("abandonAudioFocus");
        System.out.println("areHeadphonesConnected: " + plugin.areHeadphonesConnected());
        plugin.fetchAdvertisingIdAsync();
        // The fetch runs on its own thread; poll up to 500 times 10 ms, about five seconds.
        for (int i = 0; i < 500 && !plugin.getAdvertisingIdFetchCompleted(); i++) {
            Thread.sleep(10);
        }
        System.out.println("getAdvertisingIdFetchCompleted: " + plugin.getAdvertisingIdFetchCompleted());
        System.out.println("getAdvertisingId: " + plugin.getAdvertisingId());
        // commit writes synchronously, so the plug-in's reads below see the values; the default
        // preferences file is the one it reads.
        PreferenceManager.getDefaultSharedPreferences(game).edit()
                .putString("playerName", "player").putInt("level", 3).commit();
        // A present pair, then an absent pair, to show the values given for missing keys.
        for (String[] keys : new String[][] { { "playerName", "level" }, { "missingName", "missingLevel" } }) {
            System.out.println("hasSharedPreferenceValue(" + keys[0] + "): " + plugin.hasSharedPreferenceValue(keys[0])
                    + ", readSharedPreferenceStringValue: " + plugin.readSharedPreferenceStringValue(keys[0])
                    + ", readSharedPreferenceIntValue(" + keys[1] + "): " + plugin.readSharedPreferenceIntValue(keys[1]));
        }
        System.out.println("getNetworkType: " + plugin.getNetworkType());
        System.out.println("getCarrierName: " + plugin.getCarrierName());
        System.out.println("getDeviceModel: " + plugin.getDeviceModel());
    }
}
