/*
 * Sends the client side of the one-to-one call protocol as flat JSON objects over the call socket.
 * Every public method hands a message id and its fields to send. send builds the object and drops
 * it when the socket is missing or closed.
 */
package com.velvetra.demo.rtc_peer.kurento;

import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Signalling of a one-to-one call over the call socket
 */
public class KurentoOne2OneRTCClient {
    private SocketService socketService;

    public KurentoOne2OneRTCClient(SocketService socketService) {
        this.socketService = socketService;
    }

    public void register(String name) {
        send("register", "name", name);
    }

    public void call(String from, String to, String sdpOffer) {
        send("call", "from", from, "to", to, "sdpOffer", sdpOffer);
    }

    /**
     * @param callResponse "accept" or "reject"; the offer is null on reject
     */
    public void incomingCallResponse(String from, String callResponse, String sdpOffer) {
        // On reject the null offer is still passed; org.json's put with a null value removes the
        // key, so the message then has no sdpOffer at all.
        send("incomingCallResponse", "from", from, "callResponse", callResponse, "sdpOffer", sdpOffer);
    }

    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("candidate", candidate.sdp);
            obj.put("sdpMid", candidate.sdpMid);
            obj.put("sdpMLineIndex", candidate.sdpMLineIndex);
            // Unlike the group call, the candidate is nested under "candidate" with no member name
            // beside it.
            send("onIceCandidate", "candidate", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        send("stop");
    }

    /**
     * keyValues alternates string keys and values, e.g. ("call", "from", "a", "to", "b",
     * "sdpOffer", s) gives {"id":"call","from":"a","to":"b","sdpOffer":s}. An odd count or a
     * non-string key throws an unchecked exception that is not caught here, so callers must pass
     * pairs.
     */
    private void send(String id, Object... keyValues) {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            for (int i = 0; i < keyValues.length; i += 2) {
                obj.put((String) keyValues[i], keyValues[i + 1]);
            }
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
