/*
 * Holds the default video settings and builds PeerConnectionParameters from them. Size, frame rate
 * and the video flag are fixed, while the three bitrates and the codec can be set first.
 */
package com.velvetra.webrtcpeer.rtc_peer.config;

import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;

/**
 * Default call settings; the bitrates (kbps, 0 = not set) and the codec can be changed before
 * the parameters are made.
 */
public class DefaultConfig {
    public int maxVideoBitRate = 0;
    public int minVideoBitRate = 0;
    public int startVideoBitRate = 0;

    private final boolean videoCallEnabled = true;
    /**
     * The two camera flags are not passed into the parameters; callers read them through their
     * getters.
     */
    private final boolean useCamera2 = true;
    private final boolean captureToTexture = true;
    private final int videoWidth = 640;
    private final int videoHeight = 480;
    private final int videoFps = 30;
    private String videoCodec = "VP8";

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public boolean isUseCamera2() {
        return useCamera2;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public PeerConnectionParameters createPeerConnectionParams() {
        // Reads the fields at call time, so changes made afterwards do not reach the returned
        // object; the defaults give 640x480 at 30 fps, VP8, and all bitrates 0.
        return new PeerConnectionParameters(videoCallEnabled, videoWidth, videoHeight, videoFps,
                maxVideoBitRate, minVideoBitRate, startVideoBitRate, videoCodec);
    }
}
