// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): the microphone source of an audio track.
package org.webrtc;

public class AudioSource {
    // No microphone is opened, so there is nothing to release.
    public void dispose() {
    }
}
