// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
