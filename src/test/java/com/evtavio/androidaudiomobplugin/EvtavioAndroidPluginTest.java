/*
 * Exercises EvtavioAndroidPlugin under Robolectric through the calls a game script makes. The
 * plug-in is a single process-wide instance, so each test first clears its initialised flag and
 * creates a UnityPlayerActivity, which becomes the activity the plug-in works with; most calls
 * only take effect after initializeAndroidPlugin. Device state such as stream volume, audio
 * devices, network capabilities and the carrier name is set through Robolectric shadows, and the
 * main looper is idled where the plug-in reports changes on the UI thread.
 */
package com.evtavio.androidaudiomobplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EvtavioAndroidPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EvtavioAndroidPlugin plugin = EvtavioAndroidPlugin.INSTANCE;
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void startTheEngine() throws Exception {
        // The plug-in is a process-wide object: start each test uninitialised, as a new game does.
        Field initialized = EvtavioAndroidPlugin.class.getDeclaredField("isAndroidPluginInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(plugin, false);
        // Creating the activity sets UnityPlayer.currentActivity, which the plug-in reads during
        // initialisation.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void volumeIsAFractionOfTheMusicStreamOnceInitialised() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Before initialisation getVolume answers 1.0 whatever the stream holds, and setVolume
        // leaves the stream at 3.
        assertEquals(1.0f, plugin.getVolume(), 0f);
        plugin.setVolume(0.5f);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        plugin.initializeAndroidPlugin();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        plugin.setVolume(0.5f);
        // Rounded up: with a maximum of 15, 0.5 gives ceil(7.5) = 8, and getVolume then reads
        // 8/15.
        int expected = (int) Math.ceil(0.5 * max);
        assertEquals(expected, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((float) expected / max, plugin.getVolume(), 1e-6f);
        plugin.setVolume(1.5f);
        // Values outside 0 to 1 are ignored, so the stream keeps the last valid level.
        plugin.setVolume(-0.1f);
        assertEquals(expected, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void audioFocusIsRequestedTransientlyAndAbandoned() {
        plugin.initializeAndroidPlugin();
        plugin.requestAudioFocus();
        plugin.abandonAudioFocus();

        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest();
        // The request is transient, and abandoning reuses the very same AudioFocusRequest object.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
        assertSame(request.audioFocusRequest, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void settingsAndDeviceChangesNotifyOnTheUiThreadAndTrackHeadphones() {
        AtomicInteger notices = new AtomicInteger();
        // The callback is set on a fresh AudioController, yet the plug-in's changes reach it, so
        // registration is not tied to that instance; each notice must arrive on the main looper.
        new AudioController().SetCallbacks(() -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            notices.incrementAndGet();
        });
        plugin.initializeAndroidPlugin();
        ShadowLooper.idleMainLooper();
        notices.set(0); // registering the device callback reports the devices already there

        // Index 3 of VOLUME_SETTINGS_INT is the music volume setting, matching STREAM_MUSIC = 3;
        // one change gives one notice.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[3]), null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notices.get());

        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        // Adding an output device notifies registered callbacks, which gives one more notice and
        // marks headphones as connected.
        shadowOf(audioManager).addOutputDevice(headphones, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, notices.get());
        assertTrue(plugin.areHeadphonesConnected());
        shadowOf(audioManager).removeOutputDevice(headphones, true);
        ShadowLooper.idleMainLooper();
        // Removing the device clears the headphone state again.
        assertFalse(plugin.areHeadphonesConnected());
    }

    @Test
    public void advertisingIdFetchCompletesWithAnId() throws InterruptedException {
        plugin.initializeAndroidPlugin();
        plugin.fetchAdvertisingIdAsync();
        // The fetch runs on its own thread; poll for up to about five seconds.
        for (int i = 0; i < 500 && !plugin.getAdvertisingIdFetchCompleted(); i++) {
            Thread.sleep(10);
        }
        assertTrue(plugin.getAdvertisingIdFetchCompleted());
        // Here the ID comes from the client that makes a random UUID per install, so it is never
        // empty.
        assertFalse(plugin.getAdvertisingId().isEmpty());
    }

    @Test
    public void preferencesAreReadFromTheDefaultFile() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("name", "player").putInt("level", 7).commit();
        plugin.initializeAndroidPlugin();

        assertTrue(plugin.hasSharedPreferenceValue("name"));
        assertEquals("player", plugin.readSharedPreferenceStringValue("name"));
        assertEquals(7, plugin.readSharedPreferenceIntValue("level"));
        assertFalse(plugin.hasSharedPreferenceValue("missing"));
        assertNull(plugin.readSharedPreferenceStringValue("missing"));
        // An empty key counts as missing: false, null, and 0 for the int read.
        assertFalse(plugin.hasSharedPreferenceValue(""));
        assertNull(plugin.readSharedPreferenceStringValue(""));
        assertEquals(0, plugin.readSharedPreferenceIntValue(""));
    }

    @Test
    public void networkTypeAndCarrierComeFromTheDevice() {
        plugin.initializeAndroidPlugin();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The transport type decides the label; Wi-Fi needs no telephony data.
        assertEquals("Wi-Fi", plugin.getNetworkType());

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // On cellular the label comes from the data network type: LTE gives "4G", NR gives "5G
        // (NR)".
        assertEquals("4G", plugin.getNetworkType());
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("5G (NR)", plugin.getNetworkType());

        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        // With no capabilities for the active network the type is "Unknown".
        assertEquals("Unknown", plugin.getNetworkType());

        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", plugin.getCarrierName());
        shadowOf(telephony).setNetworkOperatorName("");
        // An empty operator name is reported as "Unknown".
        assertEquals("Unknown", plugin.getCarrierName());
    }
}
