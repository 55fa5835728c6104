// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a renderer sink attached to a VideoTrack.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    // One decoded frame; it carries no pixel planes here.
    public static class I420Frame {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Returns a frame to the engine; there is no native buffer to free here.
    public static void renderFrameDone(I420Frame frame) {
    }
}
