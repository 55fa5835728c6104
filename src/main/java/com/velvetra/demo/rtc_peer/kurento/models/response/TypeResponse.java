package com.velvetra.demo.rtc_peer.kurento.models.response;

/**
 * The server's "response" values; UNKNOWN for a missing or other value.
 */
public enum TypeResponse {
    ACCEPTED, REJECTED, WAITING, BUSY, UNKNOWN;

    public static TypeResponse from(String response) {
        for (TypeResponse value : values()) {
            if (value != UNKNOWN && value.name().equalsIgnoreCase(response)) return value;
        }
        return UNKNOWN;
    }
}
