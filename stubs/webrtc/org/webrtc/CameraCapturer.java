// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): the capturer both enumerators hand out; it keeps whether the camera is capturing.
package org.webrtc;

import android.util.Log;

class CameraCapturer implements CameraVideoCapturer {
    private final String deviceName;
    private boolean capturing;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    synchronized boolean isCapturing() {
        return capturing;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        Log.d("CameraCapturer", "startCapture " + deviceName + ": " + width + "x" + height + "@" + framerate);
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
    }
}
