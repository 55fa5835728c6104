/*
 * Immutable bundle of the video settings a peer connection is set up with; it only carries values
 * and checks none of them.
 */
package com.velvetra.webrtcpeer.rtc_peer;

/**
 * Media settings of the peer connections. Bitrates are in kbps, 0 meaning not set.
 */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    /**
     * Capture size in pixels; DefaultConfig supplies 640 by 480 at 30 fps.
     */
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final int videoMinBitrate;
    public final int videoStartBitrate;
    /**
     * Codec name as plain text, e.g. "VP8" from DefaultConfig; nothing here checks that it is a
     * real codec.
     */
    public final String videoCodec;

    public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight,
                                    int videoFps, int videoMaxBitrate, int videoMinBitrate,
                                    int videoStartBitrate, String videoCodec) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoMinBitrate = videoMinBitrate;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
    }
}
