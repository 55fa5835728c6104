/*
 * Drives RTCAudioManager against Robolectric's AudioManager and checks the audio state that
 * start() and stop() leave behind. Without a headset, start() is expected to set
 * MODE_IN_COMMUNICATION and turn the speakerphone on, and stop() to put back what was there. With
 * a wired headset reported, start() should pick it, list it among the devices given to the
 * callback and switch the speakerphone off.
 */
package com.velvetra.webrtcpeer.rtc_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTCAudioManagerTest {
    /** stop() puts back the mode and speakerphone state that start() changed */
    @Test
    public void stopRestoresModeAndSpeakerphone() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = context.getSystemService(AudioManager.class);
        // MODE_RINGTONE is neither the normal mode nor the call mode, so seeing it again after
        // stop() shows the earlier mode was restored rather than reset to a default.
        audio.setMode(AudioManager.MODE_RINGTONE);
        RTCAudioManager manager = RTCAudioManager.create(context);
        manager.start((device, devices) -> { });
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        manager.stop();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** with a wired headset on, start() selects it and turns the speakerphone off */
    @Test
    public void wiredHeadsetSelectedOverSpeakerphone() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(true);
        // The speakerphone starts on so that the final check shows start() itself turned it off.
        audio.setSpeakerphoneOn(true);
        RTCAudioManager.AudioDevice[] selected = new RTCAudioManager.AudioDevice[1];
        RTCAudioManager.create(context).start((device, devices) -> {
            selected[0] = device;
            assertTrue(devices.contains(device));
        });
        assertEquals(RTCAudioManager.AudioDevice.WIRED_HEADSET, selected[0]);
        assertFalse(audio.isSpeakerphoneOn());
    }
}
