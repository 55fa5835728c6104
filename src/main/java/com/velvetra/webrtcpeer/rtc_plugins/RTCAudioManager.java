/*
 * Switches Android audio to communication mode for a call and later restores it. start saves the
 * current mode and speakerphone state and picks the wired headset if one is plugged in, else the
 * speakerphone. It then reports the choice and the devices it found to the listener, once. stop
 * puts back what start saved. The calls must alternate, since a second start before stop
 * overwrites the saved state.
 */
package com.velvetra.webrtcpeer.rtc_plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts Android's audio into communication mode while a call runs, on the wired headset when one is
 * plugged in and else on the speakerphone, and restores the previous mode and speakerphone state
 * on stop().
 */
public class RTCAudioManager {
    private static final String TAG = "RTCAudioManager";

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE}

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private boolean started;
    /**
     * Saved by start and written back by stop.
     */
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    private RTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        started = true;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // The earpiece is listed only on devices with telephony, and this code never selects
            // it.
            devices.add(AudioDevice.EARPIECE);
        }
        AudioDevice selected = AudioDevice.SPEAKER_PHONE;
        if (audioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
            selected = AudioDevice.WIRED_HEADSET;
        }
        // Speakerphone goes off when the headset is chosen, so sound plays through the headset.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "start: " + selected + " of " + devices);
        events.onAudioDeviceChanged(selected, devices);
    }

    public void stop() {
        // A stop without a start, or a second stop, changes nothing.
        if (!started) return;
        started = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        Log.d(TAG, "stop: mode restored to " + savedMode);
    }
}
