// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a video source device.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
