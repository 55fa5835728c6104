/*
 * Default handlers for the four WebSocket events that only write them to the Android log, so a
 * subclass overrides just the events it needs.
 */
package com.velvetra.webrtcpeer.rtc_comm.ws;

import android.util.Log;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Socket events; these only log, subclasses override what they need.
 */
public class BaseSocketCallback {
    private static final String TAG = "BaseSocketCallback";

    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "onOpen");
    }

    public void onMessage(String message) {
        Log.d(TAG, "onMessage: " + message);
    }

    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: " + code + " " + reason + " remote=" + remote);
    }

    public void onError(Exception ex) {
        // The only event logged at error level.
        Log.e(TAG, "onError: " + ex);
    }
}
