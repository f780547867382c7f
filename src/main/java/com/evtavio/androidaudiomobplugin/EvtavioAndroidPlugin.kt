/*
 * Forwards audio, advertising-id, network, device-model and shared-preference calls to helper
 * objects, passing the current Unity activity's application context where a helper takes one.
 * initializeAndroidPlugin must run first, since it creates every helper and sets the flag the
 * volume and audio-focus calls check. The helpers live in lateinit fields, so calls that skip the
 * flag check throw before initialization.
 */
package com.evtavio.androidaudiomobplugin

import com.unity3d.player.UnityPlayer

object EvtavioAndroidPlugin {
    private lateinit var audioControllerReference: AudioController
    private lateinit var advertisingIdUtilsReference: AdvertisingIdUtils
    private lateinit var networkUtilsReference: NetworkUtils
    private lateinit var sharedPreferenceUtils: SharedPreferenceUtils
    /**
     * Guards only the four volume and audio-focus methods; it turns true after the new controller
     * has been given its audio manager.
     */
    private var isAndroidPluginInitialized = false

    /**
     * Each call builds new helper instances and replaces any earlier ones; an earlier audio
     * controller stops watching first.
     */
    fun initializeAndroidPlugin() {
        // The flag is checked first because reading the lateinit controller before its first
        // assignment throws UninitializedPropertyAccessException.
        if (isAndroidPluginInitialized) audioControllerReference.Release(UnityPlayer.currentActivity.applicationContext)
        audioControllerReference = AudioController()
        advertisingIdUtilsReference = AdvertisingIdUtils()
        networkUtilsReference = NetworkUtils()
        sharedPreferenceUtils = SharedPreferenceUtils()
        audioControllerReference.SetAudioManager(UnityPlayer.currentActivity.applicationContext)
        isAndroidPluginInitialized = true
    }

    fun getVolume(): Float {
        // Before initialization this reports full volume, 1.0f, instead of touching the unset
        // controller.
        return if (!isAndroidPluginInitialized) 1.0f else audioControllerReference.GetDeviceVolume()
    }

    fun setVolume(volume: Float) {
        // Before initialization the request is silently dropped, so a caller cannot tell it had no
        // effect.
        if (!isAndroidPluginInitialized) return
        audioControllerReference.SetDeviceVolume(volume)
    }

    fun requestAudioFocus() {
        if (!isAndroidPluginInitialized) return
        audioControllerReference.RequestAudioFocus()
    }

    fun abandonAudioFocus() {
        if (!isAndroidPluginInitialized) return
        audioControllerReference.AbandonAudioFocus()
    }

    /**
     * Unlike the audio calls, this and every method below read their helper without checking the
     * flag, so calling any of them before initializeAndroidPlugin throws
     * UninitializedPropertyAccessException.
     */
    fun fetchAdvertisingIdAsync() {
        advertisingIdUtilsReference.fetchAdvertisingIdAsync(UnityPlayer.currentActivity.applicationContext)
    }

    fun getAdvertisingIdFetchCompleted(): Boolean {
        return advertisingIdUtilsReference.isFetchComplete()
    }

    fun getAdvertisingId(): String {
        return advertisingIdUtilsReference.getAdvertisingIdString()
    }

    fun areHeadphonesConnected(): Boolean {
        return audioControllerReference.GetHeadphonesConnectedState()
    }

    fun hasSharedPreferenceValue(key: String): Boolean {
        return sharedPreferenceUtils.HasSharedPreferenceValue(key, UnityPlayer.currentActivity.applicationContext)
    }

    fun readSharedPreferenceStringValue(key: String): String? {
        return sharedPreferenceUtils.ReadSharedPreferenceStringValue(key, UnityPlayer.currentActivity.applicationContext)
    }

    fun readSharedPreferenceIntValue(key: String): Int {
        return sharedPreferenceUtils.ReadSharedPreferenceIntValue(key, UnityPlayer.currentActivity.applicationContext)
    }

    fun getNetworkType(): String {
        return networkUtilsReference.getNetworkType(UnityPlayer.currentActivity.applicationContext)
    }

    fun getCarrierName(): String {
        return networkUtilsReference.getCarrierName(UnityPlayer.currentActivity.applicationContext)
    }

    fun getDeviceModel(): String {
        return networkUtilsReference.getDeviceModel()
    }

    private val EVTAVIO_PREFIX = "Evtavio"
    private val UNKNOWN_VALUE = "Unknown"
}
