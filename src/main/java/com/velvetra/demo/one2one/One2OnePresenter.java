/*
 * Runs a one-to-one call over a WebSocket signaling client and a single SEND_RECV peer connection,
 * and reports progress to One2OneView and as local broadcasts. Socket callbacks parse server
 * messages and move them to the main thread, where onServerResponse advances the call through
 * registration, the answer to this side's offer, an incoming call, remote ICE candidates and the
 * stop. Both sides make an offer: startCall builds the peer and creates the offer, and
 * onLocalDescription sends it as a call or as an accept depending on whether this user is the
 * caller. disconnect releases the peer, factory, audio manager and socket in that order, and
 * hang-up, reject, stop and socket loss all end there.
 */
package com.velvetra.demo.one2one;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.Constant;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.demo.rtc_peer.kurento.KurentoOne2OneRTCClient;
import com.velvetra.demo.rtc_peer.kurento.models.CandidateModel;
import com.velvetra.demo.rtc_peer.kurento.models.response.ServerResponse;
import com.velvetra.demo.rtc_peer.kurento.models.response.TypeResponse;
import com.velvetra.webrtcpeer.rtc_comm.ws.BaseSocketCallback;
import com.velvetra.webrtcpeer.rtc_comm.ws.DefaultSocketService;
import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;
import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;
import com.velvetra.webrtcpeer.rtc_peer.config.DefaultConfig;
import com.velvetra.webrtcpeer.rtc_plugins.RTCAudioManager;

import io.reactivex.android.MainThreadDisposable;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Drives a one-to-one call: the call socket, one SEND_RECV peer and the audio manager. The view is
 * told of each step of the call as the server reports it.
 */
public class One2OnePresenter extends MvpBasePresenter<One2OneView>
        implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = One2OnePresenter.class.getSimpleName();
    private Application application;
    /**
     * Parses each socket message into a ServerResponse.
     */
    private Gson gson = new Gson();

    private SocketService socketService;
    private KurentoOne2OneRTCClient rtcClient;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionHelper peerConnectionHelper;
    private RTCAudioManager audioManager;
    /**
     * Also read by the view to pick the camera enumerator.
     */
    private DefaultConfig defaultConfig = new DefaultConfig();

    private String userCode;
    private String peerCode;
    private int operation;
    /**
     * Equals userCode on the caller side, set when registration is accepted; on the callee side it
     * holds the id from INCOMING_CALL. onLocalDescription and hangUp use it to tell the two roles
     * apart.
     */
    private String callerId;
    // true once the server has answered this side's offer
    private boolean answered;

    public One2OnePresenter(Application application) {
        this.application = application;
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * @param operation Constant.ONE2ONE_OPERATION_CALL or ONE2ONE_OPERATION_RING
     */
    public void connectServer(String userCode, String peerCode, int operation) {
        this.userCode = userCode;
        this.peerCode = peerCode;
        this.operation = operation;
        // A new socket and signaling client are built on each connect; disconnect closes and drops
        // the socket.
        socketService = new DefaultSocketService(application);
        rtcClient = new KurentoOne2OneRTCClient(socketService);
        socketService.connect(ServerConfig.getCallUrl(), new BaseSocketCallback() {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                // Socket callbacks arrive on the socket's own thread, so view and broadcast work
                // is posted through onMain.
                onMain(() -> {
                    broadcast(new Intent(Constant.BROADCAST_SOCKET_CONNECTED));
                    if (isViewAttached()) {
                        getView().socketMsgListener("Connected");
                        getView().socketConnect(true);
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                try {
                    // Parsing happens on the socket thread; a malformed message is printed and
                    // dropped, and only a parsed response reaches the main thread.
                    ServerResponse response = gson.fromJson(message, ServerResponse.class);
                    onMain(() -> onServerResponse(response));
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                onSocketLost(Constant.BROADCAST_SOCKET_CLOSED);
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                onSocketLost(Constant.BROADCAST_SOCKET_ERROR);
            }
        });
    }

    private void onSocketLost(String action) {
        onMain(() -> {
            broadcast(new Intent(action));
            // After disconnect() the socket is gone and its closing needs no answer.
            if (socketService != null && isViewAttached()) {
                getView().socketConnect(false);
            }
        });
    }

    private void onServerResponse(ServerResponse response) {
        switch (response.getIdRes()) {
            case REGISTER_RESPONSE:
                // A refused registration shows the server's message and ends the call as ended
                // here.
                if (response.getTypeRes() != TypeResponse.ACCEPTED) {
                    showMessage(response.getMessage());
                    disconnect(true);
                } else if (isViewAttached() && operation == Constant.ONE2ONE_OPERATION_CALL) {
                    callerId = userCode;
                    getView().transactionToCalling(userCode, peerCode, true);
                }
                break;
            case CALL_RESPONSE:
                switch (response.getTypeRes()) {
                    case WAITING:
                        broadcast(new Intent(Constant.BROADCAST_SOCKET_CALL_RESPONSE_WAITING));
                        break;
                    case ACCEPTED:
                        broadcast(new Intent(Constant.BROADCAST_SOCKET_CALL_RESPONSE_SUCCESS));
                        // ACCEPTED carries the callee's SDP answer to this side's offer.
                        onAnswer(response.getSdpAnswer());
                        break;
                    default:
                        // Any other type counts as a failed call: BUSY gets its own broadcast,
                        // everything else is reported as rejected, and the call ends as ended by
                        // the far side.
                        broadcast(new Intent(response.getTypeRes() == TypeResponse.BUSY
                                ? Constant.BROADCAST_SOCKET_CALL_RESPONSE_BUSY
                                : Constant.BROADCAST_SOCKET_CALL_RESPONSE_REJECTED));
                        showMessage(response.getMessage());
                        disconnect(false);
                        break;
                }
                break;
            case INCOMING_CALL:
                broadcast(new Intent(Constant.BROADCAST_SOCKET_INCOMING_CALL));
                callerId = response.getFrom();
                if (isViewAttached()) {
                    getView().incomingCalling(callerId);
                }
                break;
            case START_COMMUNICATION:
                broadcast(new Intent(Constant.BROADCAST_SOCKET_START_COMMUNICATION));
                // The callee gets the server's answer to the offer it sent with accept, and the
                // same onAnswer path starts the timer.
                onAnswer(response.getSdpAnswer());
                break;
            case STOP_COMMUNICATION:
                broadcast(new Intent(Constant.BROADCAST_SOCKET_STOP_COMMUNICATION));
                if (isViewAttached()) {
                    getView().stopCalling();
                }
                break;
            case ICE_CANDIDATE:
                CandidateModel candidate = response.getCandidate();
                // Candidates that arrive before startCall has built the peer, or that come without
                // a candidate body, are dropped.
                if (peerConnectionHelper != null && candidate != null) {
                    peerConnectionHelper.addRemoteIceCandidate(new IceCandidate(
                            candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getSdp()));
                }
                break;
            default:
                break;
        }
    }

    private void onAnswer(String sdpAnswer) {
        // Set before the null check, so even with no peer a later hangUp counts as stopping a call
        // rather than cancelling it.
        answered = true;
        if (peerConnectionHelper != null) {
            peerConnectionHelper.setRemoteDescription(
                    new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer));
        }
        if (isViewAttached()) {
            getView().startCallIng();
        }
    }

    public void register(String userCode) {
        rtcClient.register(userCode);
    }

    /**
     * Builds the peer connection for the caller or, once accepted, the callee, and makes the
     * offer; onLocalDescription sends it.
     */
    public void startCall() {
        // Needs an attached view, since getView() is used here without a check. The order matters
        // because createPeerConnection uses the factory built just before, together with the
        // view's EGL context and renderers.
        audioManager = RTCAudioManager.create(application.getApplicationContext());
        audioManager.start((audioDevice, availableAudioDevices) ->
                Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices
                        + ", selected: " + audioDevice));

        PeerConnectionParameters parameters = defaultConfig.createPeerConnectionParams();
        peerConnectionClient = PeerConnectionClient.getInstance();
        peerConnectionClient.createPeerConnectionFactory(application.getApplicationContext(),
                parameters, getView().getEglBaseContext());
        // userCode becomes the helper id, which only labels its logs and its stats timer.
        peerConnectionHelper = peerConnectionClient.createPeer(userCode, this, StreamMode.SEND_RECV);

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // STUN and TURN entries are added only when configured, so the list may be empty.
        if (!ServerConfig.isEmpty(ServerConfig.STUN_SERVER)) {
            iceServers.add(new PeerConnection.IceServer(ServerConfig.STUN_SERVER));
        }
        if (!ServerConfig.isEmpty(ServerConfig.TURN_SERVER)) {
            iceServers.add(new PeerConnection.IceServer(ServerConfig.TURN_SERVER,
                    ServerConfig.TURN_USERNAME, ServerConfig.TURN_PASSWORD));
        }
        peerConnectionHelper.createPeerConnection(getView().getEglBaseContext(),
                getView().getLocalProxyRenderer(), getView().getRemoteProxyRenderer(),
                parameters.videoCallEnabled ? getView().createVideoCapturer() : null,
                new SignalingParameters(iceServers, true, null, null, null, null, null));
        peerConnectionHelper.createOffer();
    }

    /**
     * Callee: answers the ringing call with a rejection and leaves
     */
    public void reject() {
        // The rejection carries no SDP.
        rtcClient.incomingCallResponse(callerId, "reject", null);
        disconnect(true);
    }

    /**
     * This side ends the call: before the answer the caller cancels it, otherwise it stops.
     */
    public void hangUp() {
        // Example: a caller who hangs up before CALL_RESPONSE ACCEPTED cancels the call; a callee,
        // or a caller after the answer, sends a stop broadcast with the seconds from
        // getCallingDuration.
        if (!answered && userCode.equals(callerId)) {
            broadcast(new Intent(Constant.BROADCAST_SOCKET_CANCEL_CALL));
        } else {
            Intent intent = new Intent(Constant.BROADCAST_SOCKET_STOP_CALL);
            if (isViewAttached()) {
                intent.putExtra(Constant.CALLING_DURATION, getView().getCallingDuration());
            }
            broadcast(intent);
        }
        // The stop message goes out before disconnect closes the socket it needs.
        rtcClient.stop();
        disconnect(true);
    }

    /**
     * @param endedHere true when this side ended the call
     */
    public void disconnect(boolean endedHere) {
        // Each resource is released and nulled, so a second call skips them but still resets the
        // status and notifies the view. Closing the client disposes the shared factory, and the
        // next startCall builds a new one with the mute flags reset.
        if (peerConnectionHelper != null) {
            peerConnectionHelper.dispose();
            peerConnectionHelper = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (socketService != null) {
            // The field is cleared before close, so the close callback, arriving through
            // onSocketLost, sees null.
            SocketService socket = socketService;
            socketService = null;
            socket.close();
        }
        CallStatusUtil.setCallStatus(Constant.NO_CALL);
        if (isViewAttached()) {
            getView().disconnect(endedHere);
        }
    }

    private void showMessage(String message) {
        if (isViewAttached() && message != null) {
            getView().socketMsgListener(message);
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * MainThreadDisposable runs onDispose directly when already on the main thread and posts it
     * there otherwise, so calling dispose() at once serves as a hop to the main thread.
     */
    private void onMain(Runnable runnable) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                runnable.run();
            }
        }.dispose();
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        onMain(() -> {
            // The caller sends its offer as a call to peerCode; the callee sends its offer with an
            // accept to callerId.
            if (userCode.equals(callerId)) {
                rtcClient.call(userCode, peerCode, sdp.description);
            } else {
                rtcClient.incomingCallResponse(callerId, "accept", sdp.description);
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each local candidate is sent as soon as it is gathered, on the main thread.
        onMain(() -> rtcClient.sendLocalIceCandidate(candidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "ICE connected");
    }

    @Override
    public void onIceDisconnected() {
        Log.d(TAG, "ICE disconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        Log.e(TAG, "onPeerConnectionError: " + description);
    }
}
