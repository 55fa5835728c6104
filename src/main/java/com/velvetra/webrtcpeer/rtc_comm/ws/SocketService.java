package com.velvetra.webrtcpeer.rtc_comm.ws;

/**
 * A signalling WebSocket: one connection at a time, events go to the callback given to connect.
 */
public interface SocketService {
    void connect(String url, BaseSocketCallback callback);

    void sendMessage(String message);

    boolean isConnected();

    void close();
}
