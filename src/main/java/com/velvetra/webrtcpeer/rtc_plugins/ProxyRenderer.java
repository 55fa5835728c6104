package com.velvetra.webrtcpeer.rtc_plugins;

import org.webrtc.VideoRenderer;

/**
 * Forwards frames to a target renderer that can be swapped or removed while frames flow; without
 * a target a frame is dropped and returned.
 */
public class ProxyRenderer implements VideoRenderer.Callbacks {
    private VideoRenderer.Callbacks target;

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (target == null) {
            VideoRenderer.renderFrameDone(frame);
            return;
        }
        target.renderFrame(frame);
    }

    public synchronized void setTarget(VideoRenderer.Callbacks target) {
        this.target = target;
    }
}
