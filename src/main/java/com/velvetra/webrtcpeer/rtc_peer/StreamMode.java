package com.velvetra.webrtcpeer.rtc_peer;

/**
 * What a peer connection carries: only local media, only remote media, or both.
 */
public enum StreamMode {
    SEND_ONLY, RECV_ONLY, SEND_RECV
}
