/*
 * Tracks the music-stream volume and headphone connection for a Unity player, and takes or
 * releases transient audio focus. SetAudioManager must run before the other methods: it fetches
 * the AudioManager, builds and registers the device callback, caches the maximum volume, registers
 * this object as a Settings.System observer and creates the focus listener. Device additions,
 * removals and settings changes all go through NotifyVolumeChanged, which runs the static callback
 * set by SetCallbacks on the Unity activity's UI thread. Release undoes both registrations.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

/**
 * No Handler is passed to ContentObserver, so onChange is not posted to a chosen looper;
 * NotifyVolumeChanged moves the work to the UI thread itself.
 */
class AudioController extends ContentObserver {
    private static final String EVTAVIO_PREFIX = "Evtavio";
    private AudioManager audioManager = null;
    private AudioFocusRequest audioFocusRequest = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;
    private AudioDeviceCallback audioDeviceCallback;
    private boolean areHeadphonesConnected = false;
    /**
     * Static, so it is shared by every instance; a SetCallbacks call on any instance replaces it
     * for all of them.
     */
    private static Runnable volumeChangedCallback;
    /**
     * Zero until SetAudioManager caches it; it is both the divisor in GetDeviceVolume and the
     * multiplier in SetDeviceVolume.
     */
    private int maxVolume = 0;

    public AudioController() {
        super(null);
    }

    public void SetAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Must come before registration below, which needs the callback object to exist.
        SetupAudioDeviceCallback();
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A null handler delivers callbacks on the main looper; registering also reports the
        // devices already connected through onAudioDevicesAdded, which sets the initial headphone
        // flag.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        // Passing true also watches descendant URIs, so any system setting change, not only
        // volume, fires onChange.
        context.getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, this);
        // Created last, so RequestAudioFocus on Android O and later does nothing until
        // SetAudioManager has run.
        audioFocusChangeListener = this::OnAudioFocusChange;
    }

    /**
     * Undoes the registrations of SetAudioManager.
     */
    public void Release(Context context) {
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        context.getContentResolver().unregisterContentObserver(this);
    }

    public void SetCallbacks(Runnable volumeChangedCallback) {
        AudioController.volumeChangedCallback = volumeChangedCallback;
    }

    public boolean GetHeadphonesConnectedState() {
        return areHeadphonesConnected;
    }

    public float GetDeviceVolume() {
        // Converts the step index into a 0 to 1 fraction: for example, step 5 of a maximum of 15
        // returns about 0.333.
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
    }

    public void SetDeviceVolume(float volume) {
        // Values outside 0 to 1 are ignored silently, with no clamping.
        if (volume < 0 || volume > 1) {
            return;
        }

        // Rounds up, so 0.5 with a maximum of 15 gives 7.5 and then step 8, and any positive value
        // gives at least step 1; only 0 mutes.
        int newVolume = (int)Math.ceil((double) volume * maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
    }

    public void RequestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusChangeListener == null) {
                return;
            }

            // Each call builds a new request and replaces the stored one, and AbandonAudioFocus
            // releases only this latest request.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(audioFocusChangeListener).build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void AbandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                return;
            }

            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            if (audioFocusChangeListener == null) {
                return;
            }

            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    // The callback is used to detect audio device changes and track whether headphones are connected.
    private void SetupAudioDeviceCallback() {
        try {
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    try {
                        NotifyVolumeChanged();
                        for (final AudioDeviceInfo device : addedDevices) {
                            // Only wired headphones and Bluetooth A2DP count; other output types
                            // leave the flag unchanged.
                            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                areHeadphonesConnected = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.i(EVTAVIO_PREFIX, "Failed to add an audio device: " + e.getMessage());
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    try {
                        NotifyVolumeChanged();
                        for (final AudioDeviceInfo device : removedDevices) {
                            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                // One matching removal clears the flag, even if another matching
                                // device is still connected.
                                areHeadphonesConnected = false;
                            }
                        }
                    } catch (Exception e) {
                        Log.i(EVTAVIO_PREFIX, "Failed to remove an audio device: " + e.getMessage());
                    }
                }
            };
        } catch (Exception e) {
            Log.i(EVTAVIO_PREFIX, "Failed to find an audio device: " + e.getMessage());
        }
    }

    private void OnAudioFocusChange(int focusChange) {
        // It's just an empty listener just to receive focus. No action is needed here.
    }

    @Override
    public void onChange(boolean selfChange) {
        NotifyVolumeChanged();
    }

    private void NotifyVolumeChanged() {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        Executor executor = UnityPlayer.currentActivity::runOnUiThread;
        if (volumeChangedCallback == null) {
            return;
        }

        executor.execute(volumeChangedCallback);
    }
}
