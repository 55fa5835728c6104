// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): the source of a local video track, live while its camera captures.
package org.webrtc;

public class VideoSource {
    private VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    synchronized boolean isLive() {
        return capturer instanceof CameraCapturer && ((CameraCapturer) capturer).isCapturing();
    }

    public synchronized void dispose() {
        capturer = null;
    }
}
