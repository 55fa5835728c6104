// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a camera capturer.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
