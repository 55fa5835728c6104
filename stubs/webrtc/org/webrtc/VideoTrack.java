// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a video track; it hands a renderer one frame when the renderer is added or the track is
// enabled again, provided the track is enabled and (for a local track) its camera captures.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source; // null for a remote track
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
        deliver(renderer);
    }

    @Override
    public synchronized boolean setEnabled(boolean enable) {
        boolean turnedOn = enable && !enabled();
        super.setEnabled(enable);
        if (turnedOn) {
            for (VideoRenderer renderer : renderers) deliver(renderer);
        }
        return true;
    }

    synchronized void dispose() {
        renderers.clear();
    }

    private void deliver(VideoRenderer renderer) {
        if (enabled() && (source == null || source.isLive())) {
            renderer.callbacks.renderFrame(new VideoRenderer.I420Frame());
        }
    }
}
