/*
 * Turns one room member's local offer and ICE candidates into group-call JSON messages and sends
 * them over the shared SocketService. Each message carries this member's name so the server can
 * tell whose connection it belongs to. Each send step drops its message when the socket is missing
 * or not open, and only prints a JSON error. Answers and candidate removals have no message in
 * this protocol and are only logged.
 */
package com.velvetra.demo.rtc_peer.kurento;

import android.util.Log;

import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Group-call signalling for one peer (one room member) over the shared socket.
 */
public class KurentoGroupCallRTCClient {
    private static final String TAG = KurentoGroupCallRTCClient.class.getSimpleName();
    private SocketService socketService;
    /**
     * Name of the member this client signals for; the offer puts it under "sender" and a candidate
     * message puts it under "name".
     */
    private String peerName;

    public KurentoGroupCallRTCClient(SocketService socketService, String peerName) {
        this.socketService = socketService;
        this.peerName = peerName;
    }

    public void sendOfferSdp(SessionDescription sdp) {
        // A missing or closed socket drops the offer outright; it is not queued, so nothing sends
        // it later.
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "receiveVideoFrom");
            obj.put("sender", peerName);
            // Only the SDP text is sent, not the description's type; the message id alone marks it
            // as an offer.
            obj.put("sdpOffer", sdp.description);
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The group protocol has no answer message: the client always offers and the server answers.
     */
    public void sendAnswerSdp(SessionDescription sdp) {
        Log.e(TAG, "sendAnswerSdp: the group call has no answer message, not sent for " + peerName);
    }

    public void sendLocalIceCandidate(IceCandidate iceCandidate) {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            // The candidate is nested as its own object holding the three fields that
            // CandidateModel reads back from the server.
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            JSONObject obj = new JSONObject();
            obj.put("id", "onIceCandidate");
            obj.put("name", peerName);
            obj.put("candidate", candidate);
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The group protocol has no message for removed candidates.
     */
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        // candidates must not be null, since its length is read even though nothing is sent.
        Log.d(TAG, "sendLocalIceCandidateRemovals: " + candidates.length + " not sent for " + peerName);
    }
}
