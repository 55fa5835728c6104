// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): renderer options and events.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {SCALE_ASPECT_FIT}

    public interface RendererEvents {
        void onFirstFrameRendered();
    }
}
