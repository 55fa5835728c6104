/*
 * Implements SocketService over one Java-WebSocket client at a time. connect closes any previous
 * client, then builds a new one that passes each of its four events to the given callback.
 * sendMessage writes to the current client, and isConnected reports whether that client is open.
 */
package com.velvetra.webrtcpeer.rtc_comm.ws;

import android.app.Application;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * SocketService over Java-WebSocket's client. Each connect makes a new client (closing the old
 * one), so the same service can reconnect.
 */
public class DefaultSocketService implements SocketService {
    private static final String TAG = "DefaultSocketService";
    private final Application application;
    private WebSocketClient client;

    public DefaultSocketService(Application application) {
        this.application = application;
    }

    @Override
    public void connect(String url, final BaseSocketCallback callback) {
        // Closing first leaves at most one client open per service, even when connect is called
        // twice.
        close();
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                callback.onOpen(handshakedata);
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                callback.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        };
        Log.d(TAG, "connect: " + url);
        // Java-WebSocket's connect returns without waiting for the handshake, so isConnected stays
        // false until the connection has opened.
        client.connect();
    }

    @Override
    public void sendMessage(String message) {
        Log.d(TAG, "send: " + message);
        // Needs a prior connect: before any connect or after close, client is null and this throws
        // NullPointerException.
        client.send(message);
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
            // Clearing the field makes isConnected false at once and turns a second close into a
            // no-op.
            client = null;
        }
    }
}
