/*
 * Runs the client side of a multi-party video call: one WebSocket carries JSON signaling to the
 * group-call server, and each room member gets a Peer wrapping a peer connection. The local user's
 * Peer sends, and every other member's Peer receives. Server messages arrive in the socket
 * callback, are parsed with Gson and dispatched by id to handlers that create or dispose Peers and
 * update the attached view. Outgoing control messages (join, leave, reconnect, audio and video on
 * or off) are small JSON objects that are dropped when the socket is not connected. An abnormal
 * close during a call starts a polling thread that reopens the same socket and asks the server to
 * restore the room, while other closes and errors end in disconnect().
 */
package com.velvetra.demo.groupcall;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.Constant;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.demo.groupcall.client.UserInfo;
import com.velvetra.demo.rtc_peer.kurento.KurentoGroupCallRTCClient;
import com.velvetra.demo.rtc_peer.kurento.models.CandidateModel;
import com.velvetra.demo.rtc_peer.kurento.models.response.ServerResponse;
import com.velvetra.demo.util.ConnectivityManagerUtil;
import com.velvetra.webrtcpeer.rtc_comm.ws.BaseSocketCallback;
import com.velvetra.webrtcpeer.rtc_comm.ws.DefaultSocketService;
import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;
import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingEvents;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;
import com.velvetra.webrtcpeer.rtc_peer.config.DefaultConfig;
import com.velvetra.webrtcpeer.rtc_plugins.RTCAudioManager;

import io.reactivex.android.MainThreadDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

/**
 * Process-wide singleton presenter. Most work that touches the view or the peer map is wrapped in
 * a MainThreadDisposable whose dispose() runs onDispose at once when already on the Android main
 * thread and otherwise posts it there. This is how socket-thread callbacks reach the main thread
 * here.
 */
public class GroupCallPresenter extends MvpBasePresenter<GroupCallView> {
    private static final String TAG = GroupCallPresenter.class.getSimpleName();
    /**
     * Replaced by ServerConfig.getGroupCallUrl() on every getInstance call, so the value written
     * by setStreamHost lasts only until the next getInstance.
     */
    private static String STREAM_HOST = "wss://203.0.113.10:8443/groupcall";
    private Application application;

    private SocketService socketService;
    /**
     * Created by initPeerConfig and nulled by disconnect. Every Peer built while it is null cannot
     * get a helper, so peers need joinRoom to have run first with a view attached.
     */
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionParameters peerConnectionParameters;
    private RTCAudioManager audioManager;

    /**
     * Shared by all Peers: each onSignalConnected overwrites it, and onLocalDescription and
     * onRemoteDescription read it to choose offer or answer.
     */
    private SignalingParameters signalingParameters;

    /**
     * One flag for every peer: any peer's ICE connect sets it and any peer's disconnect clears it.
     */
    private boolean iceConnected;
    private Gson gson;

    /**
     * Name of the local user, set by joinRoom. It is also the key of the local send-only Peer in
     * peerConnections.
     */
    private String mId;
    /**
     * Replaced by the server's list in onExistingParticipants and then extended with the local
     * user, so it holds everyone in the room including self.
     */
    private List<UserInfo> participants = new ArrayList<>();
    /**
     * Keyed by participant name; one send-only entry for mId and one receive-only entry per remote
     * member.
     */
    private Map<String, Peer> peerConnections = new HashMap<>();
    private DefaultConfig defaultConfig;

    // 重连功能
    private boolean reconnection = false;

    /**
     * The single instance; onSocketClose reaches it through this field when it restarts the
     * connection.
     */
    private static GroupCallPresenter presenter;

    /**
     * The Application passed in is used only when the instance is first created; later calls
     * ignore it but still refresh STREAM_HOST from ServerConfig.
     */
    public static GroupCallPresenter getInstance(Application application) {
        if (presenter == null) {
            presenter = new GroupCallPresenter(application);
        }
        STREAM_HOST = ServerConfig.getGroupCallUrl();
        return presenter;
    }

    private GroupCallPresenter(Application application) {
        this.application = application;
        gson = new Gson();
    }

    /**
     * Builds the shared peer-connection factory with a video bitrate range of 50 to 150 (starting
     * at 100, in the units DefaultConfig uses) and the VP9 codec. It calls getView() directly, so
     * it must only run while a view is attached, as joinRoom checks.
     */
    private void initPeerConfig() {
        defaultConfig = new DefaultConfig();

        defaultConfig.maxVideoBitRate = 150;
        defaultConfig.minVideoBitRate = 50;
        defaultConfig.startVideoBitRate = 100;
        defaultConfig.setVideoCodec("VP9");

        peerConnectionParameters = defaultConfig.createPeerConnectionParams();

        peerConnectionClient = PeerConnectionClient.getInstance();
        peerConnectionClient.createPeerConnectionFactory(application.getApplicationContext(),
                peerConnectionParameters, getView().getEglBaseContext());
    }

    /**
     * Synchronized with onSocketClose, so a teardown cannot interleave with the reconnect branch's
     * own clearing of peers. Peers are disposed before the client that made them is closed.
     * Nulling socketService is what ends the onSocketClose polling loop at its next check.
     * reconnection is reset so a later onOpen is not treated as a reconnect.
     */
    public synchronized void disconnect() {
        if (participants != null) {
            participants.clear();
        }
        if (peerConnections != null) {
            for (Map.Entry<String, Peer> entry : peerConnections.entrySet()) {
                Peer peer = entry.getValue();
                if (peer != null) {
                    peer.dispose();
                }
            }
            peerConnections.clear();
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (socketService != null) {
            socketService.close();
            socketService = null;
            reconnection = false;
        }

        if (isViewAttached()) {
            getView().disconnect();
        }
    }

    /**
     * Ends the call only when the key matches the view's current session, so a request aimed at
     * another session is ignored; nothing happens without a view.
     */
    public void disconnectBySessionKey(String sessionKey) {
        if (isViewAttached() && sessionKey.equals(getView().getSessionKey())) {
            disconnect();
        }
    }

    /**
     * Reuses an existing socketService when one is still set, which is how a reconnect from
     * onSocketClose reopens the same service object. All server traffic for the call flows through
     * the callback built here.
     */
    public void connectServer() {
        if (socketService == null) socketService = new DefaultSocketService(application);
        socketService.connect(STREAM_HOST, new BaseSocketCallback() {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);

                // On a reconnect the room is restored by sending the reconnect message instead of
                // announcing a fresh connection. With no view the session key cannot be read, so
                // the call is torn down instead.
                new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        // 重连功能
                        if (reconnection) {
                            Log.e("--------","socket重连上了");
                            if (isViewAttached()) {
                                reconnect();
                            } else {
                                disconnect();
                            }
                            reconnection = false;
                            return;
                        }

                        if (isViewAttached()) {
                            getView().socketMsgListener("Connected");

                            getView().socketConnect(true);
                        }
                    }
                }.dispose();
            }

            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                try {
                    // Dispatch is by the response id. A payload Gson cannot parse is only logged,
                    // and the message is dropped.
                    final ServerResponse serverResponse =
                            gson.fromJson(message, ServerResponse.class);
                    switch (serverResponse.getIdRes()) {
                        // Sent in reply to a join or a successful reconnect; builds every Peer for
                        // the room.
                        case EXISTING_PARTICIPANTS: {
                            List<UserInfo> data = serverResponse.getData();
                            onExistingParticipants(data);
                            break;
                        }
                        // Treated as a refused join. leaveRoom must run before disconnect, because
                        // disconnect nulls socketService and leaveRoom would then return without
                        // sending.
                        case JOIN_RESPONSE: {
                            Log.e("---------", "加入房间被拒");
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(Constant.BROADCAST_SOCKET_JOIN_ROOM_REJECTED);

                                        leaveRoom();
                                        disconnect();
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        case NEW_PARTICIPANT_ARRIVED: {
                            String newParticipant = serverResponse.getName();
                            onNewParticipant(newParticipant);
                            break;
                        }
                        case PARTICIPANT_LEFT: {
                            String participantLeft = serverResponse.getName();
                            onParticipantLeft(participantLeft);
                            break;
                        }
                        // The answer SDP is routed by sender name to the matching Peer; a name
                        // with no Peer is ignored in receiveVideoResponse.
                        case RECEIVE_VIDEO_ANSWER: {
                            SessionDescription sdp =
                                    new SessionDescription(SessionDescription.Type.ANSWER,
                                            serverResponse.getSdpAnswer());
                            String fromPeer = serverResponse.getName();
                            receiveVideoResponse(fromPeer, sdp);
                            break;
                        }
                        case ICE_CANDIDATE: {
                            CandidateModel candidate = serverResponse.getCandidate();
                            onIceCandidate(serverResponse.getName(), candidate);
                            break;
                        }
                        // Remote media state changes are only shown in the view; no Peer is
                        // touched.
                        case AUDIO_ON: {
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  开启麦克风");
                                        getView().audioOn(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        case AUDIO_OFF: {
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  关闭麦克风");
                                        getView().audioOff(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        case VIDEO_ON: {
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  开启摄像头");
                                        getView().videoOn(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        case VIDEO_OFF: {
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  关闭摄像头");
                                        getView().videoOff(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        case NUMBER_OF_PARTICIPANTS_CHANGED: {
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener("当前房间人数为：" + serverResponse.getCurrentNumber());
                                        getView().numberOfParticipantsChanged(serverResponse.getCurrentNumber());
                                    }
                                }
                            }.dispose();
                            break;
                        }
                        // A failed server check only notifies the view; the socket and peers stay
                        // as they are.
                        case CHECK_FAILED:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(Constant.SERVER_AUTH_FAILED);
                                    }
                                }
                            }.dispose();
                            break;
                        // ACCEPTED rebuilds every Peer from the server's list, since the reconnect
                        // branch of onSocketClose disposed them all before reopening the socket.
                        // Any other type leaves the room and tears down.
                        case RECONNECT_RESPONSE:
                            switch (serverResponse.getTypeRes()) {
                                case ACCEPTED:
                                    Log.e("--------", "重连成功");
                                    refreshViews();

                                    List<UserInfo> data = serverResponse.getData();
                                    onExistingParticipants(data);
                                    break;
                                case REJECTED:
                                    Log.e("--------重连被拒", serverResponse.getMessage());
                                    new MainThreadDisposable() {
                                        @Override
                                        protected void onDispose() {
                                            if (isViewAttached()) {
                                                leaveRoom();
                                                disconnect();
                                            }
                                        }
                                    }.dispose();
                                    break;
                                default:
                                    Log.e("-------------重连失败", serverResponse.getMessage());
                                    new MainThreadDisposable() {
                                        @Override
                                        protected void onDispose() {
                                            if (isViewAttached()) {
                                                leaveRoom();
                                                disconnect();
                                            }
                                        }
                                    }.dispose();
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // The socket's thread holds the socket's lock while it delivers onClose, so the
                // polling runs on a thread of its own and a disconnect() can close the socket.
                new Thread(() -> onSocketClose(code)).start();
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        if (isViewAttached()) {
                            getView().socketConnect(false);
                        }
                        disconnect();
                    }
                }.dispose();
            }
        });
    }

    /**
     * Runs on a thread started by onClose and can poll for the network for up to 20 seconds. It is
     * synchronized with disconnect(), but it waits without the lock, so a teardown started
     * elsewhere runs during the wait and ends the polling.
     */
    private synchronized void onSocketClose(int code) {
        // ABNORMAL_CLOSE (1006) is the WebSocket close code for a closure with no close frame. A
        // retry is attempted only for that code, and only while CallStatusUtil reports IN_CALL.
        // Every other close falls through to the full teardown below.
        if (code == CloseFrame.ABNORMAL_CLOSE && CallStatusUtil.getCallStatus() == Constant.IN_CALL) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (isViewAttached()) {
                        getView().socketMsgListener(Constant.BROADCAST_SOCKET_NET_FLUCTUATION);
                    }
                }
            }.dispose();
            // Counts 500 ms waits. The limit of 40 gives 40 × 500 ms = 20 s, and the notice at
            // position 20 comes after about 10 s of waiting.
            int position = 0;
            while (position < 40 && socketService != null) { /*每500毫秒监测一次，共20秒*/
                if (position == 20) { /*10秒时提示*/
                    new MainThreadDisposable() {
                        @Override
                        protected void onDispose() {
                            if (isViewAttached()) {
                                getView().socketMsgListener(Constant.BROADCAST_SOCKET_RECONNECT);
                            }
                        }
                    }.dispose();
                }
                try {
                    // wait releases this object's lock, so disconnect(), which is synchronized on
                    // the same instance, can run meanwhile and null socketService.
                    wait(500);
                    position++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stops polling at the first check that sees the network back. If no check in the
                // window succeeds, or disconnect() has run, the loop ends and the call is torn down
                // below.
                if (socketService != null && ConnectivityManagerUtil.isAvailable(application)) {
                    Log.e("------", "去重连");
                    // Marks the coming onOpen as a reconnect. The peers are disposed here but
                    // peerConnectionClient and socketService are kept, so connectServer reuses the
                    // same socket service and the ACCEPTED reply rebuilds the peers.
                    reconnection = true;
                    if (participants != null) {
                        participants.clear();
                    }
                    if (peerConnections != null) {
                        for (Map.Entry<String, Peer> entry : peerConnections.entrySet()) {
                            Peer peer = entry.getValue();
                            if (peer != null) {
                                peer.dispose();
                            }
                        }
                        peerConnections.clear();
                    }

                    new MainThreadDisposable() {
                        @Override
                        protected void onDispose() {
                            presenter.connectServer();
                        }
                    }.dispose();
                    return;
                }
            }
        }

        // Final teardown for any close that was not recovered or was ended by disconnect(). The
        // "socket closed" notice is shown for every code but NORMAL (1000).
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    if (code != CloseFrame.NORMAL) {
                        getView().socketMsgListener(Constant.BROADCAST_SOCKET_CLOSED);
                    }
                    getView().socketConnect(false);
                }
                disconnect();
            }
        }.dispose();
    }

    /**
     * Sends {"id":"reconnect","name":mId,"room":sessionKey}. It reads the session key from the
     * view, so the caller must have checked that a view is attached, as onOpen does.
     */
    private void reconnect() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "reconnect");
            obj.put("name", mId);
            obj.put("room", getView().getSessionKey());
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread and only with a view attached. Example: with mId "me" and a server
     * list of "a" and "b", peerConnections gains me (send-only), a and b (receive-only), and
     * participants becomes [a, b, me]. The local user is added with video and audio marked on.
     */
    private void onExistingParticipants(List<UserInfo> participants) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    Peer peer = new Peer(mId, StreamMode.SEND_ONLY);
                    peerConnections.put(mId, peer);

                    getView().addViewAndStartCall(mId,
                            peerConnectionClient.getEnableVideo(),
                            peerConnectionClient.getEnableAudio());

                    for (UserInfo participant : participants) {
                        Peer remotePeer = new Peer(participant.getName(), StreamMode.RECV_ONLY);
                        peerConnections.put(participant.getName(), remotePeer);

                        getView().addViewAndStartCall(participant.getName(),
                                participant.isVideoEnabled(),
                                participant.isAudioEnabled());
                    }
                    // The server's list object itself becomes the field and is then appended to,
                    // so it must be a mutable list.
                    GroupCallPresenter.this.participants = participants;
                    GroupCallPresenter.this.participants.add(new UserInfo(mId, true, true));
                }
            }
        }.dispose();
    }


    /**
     * A newcomer is assumed to start with both audio and video on until an AUDIO_OFF or VIDEO_OFF
     * message says otherwise.
     */
    private void onNewParticipant(final String newParticipantId) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    Peer peer = new Peer(newParticipantId, StreamMode.RECV_ONLY);
                    participants.add(new UserInfo(newParticipantId, true, true));
                    peerConnections.put(newParticipantId, peer);

                    getView().addViewAndStartCall(newParticipantId, true, true);
                }
            }
        }.dispose();
    }

    private void onParticipantLeft(final String participantId) {
        // The member list, the peer and the view are changed on the main thread, where members are
        // added.
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                // Removes every entry with that name, so duplicates are dropped together.
                participants.removeIf(participant -> participant.getName().equals(participantId));
                Peer peer = peerConnections.get(participantId);
                if (peer != null) {
                    peer.dispose();
                }
                peerConnections.remove(participantId);
                if (isViewAttached()) {
                    getView().removeView(participantId);
                }
            }
        }.dispose();
    }

    /**
     * The SDP is applied on the main thread inside Peer.onRemoteDescription.
     */
    private void receiveVideoResponse(final String participantId, SessionDescription sdp) {
        Peer peer = peerConnections.get(participantId);
        if (peer != null) {
            peer.onRemoteDescription(sdp);
        }
    }

    /**
     * Converts the server's candidate model into a WebRTC IceCandidate, keeping sdpMid, m-line
     * index and SDP string, for the Peer named by the sender.
     */
    private void onIceCandidate(final String participantId, CandidateModel candidate) {
        Peer peer = peerConnections.get(participantId);
        if (peer != null) {
            peer.onRemoteIceCandidate(new IceCandidate(
                    candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getSdp()));
        }
    }

    /**
     * The audio manager starts before the socket check, so it keeps running even when the join is
     * not sent. disconnect() stops it, and so does the next joinRoom before starting a new one.
     */
    public void joinRoom(String mId, String room) {
        if (audioManager != null) {
            audioManager.stop();
        }
        audioManager = RTCAudioManager.create(application.getApplicationContext());
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start((audioDevice, availableAudioDevices) ->
                Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices
                        + ", selected: " + audioDevice));

        // mId is stored only after this check, so a join on a closed socket keeps the previous
        // name. Without a view the peer factory is not rebuilt and the existing
        // peerConnectionClient is used.
        if (socketService == null || !socketService.isConnected()) return;
        if (isViewAttached()) {
            initPeerConfig();
        }

        this.mId = mId;
        try {
            // Sends {"id":"joinRoom","name":mId,"room":room}; the peers are built later from the
            // EXISTING_PARTICIPANTS reply handled in onMessage.
            JSONObject obj = new JSONObject();
            obj.put("id", "joinRoom");
            obj.put("name", mId);
            obj.put("room", room);
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the id; the server is expected to know the sender from this socket. Nothing local
     * is torn down here, so callers pair it with disconnect.
     */
    public void leaveRoom() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "leaveRoom");
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four media messages below share this shape and are sent only from setAudioEnable and
     * setVideoEnable.
     */
    private void audioOn() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "audioOn");
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void audioOff() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "audioOff");
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void videoOn() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "videoOn");
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void videoOff() {
        if (socketService == null || !socketService.isConnected()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", "videoOff");
            socketService.sendMessage(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建所有被邀请人的界面
     */
    public void createAllInvitedViews(Map<String, String> invitedPeopleMap) {
        // Only builds view tiles for the invited names; no Peers are created for them here.
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().createAllInvitedViews(invitedPeopleMap);
                }
            }
        }.dispose();
    }

    /**
     * 移除用户界面
     */
    public void removeView(String userName) {
        // Removes just the view tile; the matching Peer, if any, stays in peerConnections.
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().removeView(userName);
                }
            }
        }.dispose();
    }

    /**
     * 更新用户界面
     */
    public void refreshViews() {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().refreshViews();
                }
            }
        }.dispose();
    }

    /**
     * 为指定连接设置ICE服务器并开始建立连接
     *
     * @param id 连接的id
     */
    public void startCall(String id) {
        // If either the STUN or the TURN server is not configured, only one public STUN server is
        // used. Otherwise both configured servers are used, TURN with its username and password.
        // initiator is true in both branches, so this side always sends the offer.
        SignalingParameters parameter;
        if (ServerConfig.isEmpty(ServerConfig.STUN_SERVER)
                || ServerConfig.isEmpty(ServerConfig.TURN_SERVER)) {
            parameter = new SignalingParameters(
                    /*iceServers*/new LinkedList<PeerConnection.IceServer>() {{
                add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
            }},
                    /*initiator*/true, null, null, null, null, null);
        } else {
            parameter = new SignalingParameters(
                    /*iceServers*/new LinkedList<PeerConnection.IceServer>() {{
                add(new PeerConnection.IceServer(ServerConfig.STUN_SERVER));
                add(new PeerConnection.IceServer(
                        ServerConfig.TURN_SERVER,
                        ServerConfig.TURN_USERNAME,
                        ServerConfig.TURN_PASSWORD));
            }},
                    /*initiator*/true, null, null, null, null, null);
        }


        // id must already be a key put by onExistingParticipants or onNewParticipant, because the
        // Peer is used without a null check.
        Peer peer = peerConnections.get(id);

        Log.e("------------", "创建连接：" + id);
        peer.onSignalConnected(parameter);
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * The local track changes first. The view tile and the server are updated only when a view is
     * attached, so without one the other members are not told.
     */
    public void setVideoEnable(boolean videoEnabled) {
        peerConnections.get(mId).peerConnectionHelper.setVideoEnabled(videoEnabled);

        if (!isViewAttached()) return;

        if (videoEnabled) {
            getView().videoOn(mId);
            videoOn();
        } else {
            getView().videoOff(mId);
            videoOff();
        }
    }

    /**
     * Same order as setVideoEnable: mute the local audio track, then update own tile and notify
     * the server when a view is attached.
     */
    public void setAudioEnable(boolean audioEnabled) {
        peerConnections.get(mId).peerConnectionHelper.setAudioEnabled(audioEnabled);

        if (!isViewAttached()) return;

        if (audioEnabled) {
            getView().audioOn(mId);

            audioOn();
        } else {
            getView().audioOff(mId);

            audioOff();
        }
    }

    /**
     * False both before connectServer and after disconnect, when socketService is null.
     */
    public boolean socketIsConnected() {
        return socketService != null && socketService.isConnected();
    }

    public static void setStreamHost(String url) {
        STREAM_HOST = url;
    }

    public static String getStreamHost() {
        return STREAM_HOST;
    }

    /**
     * One room member's connection. rtcClient sends this member's local SDP and candidates over
     * the shared socket, and peerConnectionHelper owns the WebRTC connection. Callbacks from
     * WebRTC are moved to the main thread before they touch either.
     */
    private class Peer implements SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
        private KurentoGroupCallRTCClient rtcClient;
        private String id;
        private StreamMode streamMode;
        private PeerConnectionClient.PeerConnectionHelper peerConnectionHelper;

        /**
         * initPeerConfig uses its arguments rather than the fields, so calling it before id and
         * streamMode are set works; it needs peerConnectionClient to be non-null.
         */
        public Peer(String id, StreamMode streamMode) {
            initPeerConfig(id, streamMode);
            this.id = id;
            this.streamMode = streamMode;
        }

        public void initPeerConfig(String fromPeer, StreamMode streamMode) {
            // The client is tied to the socket service current at creation; a reconnect reuses
            // that same service object, so the link still holds.
            rtcClient = new KurentoGroupCallRTCClient(socketService, fromPeer);
            peerConnectionHelper = peerConnectionClient.createPeer(fromPeer, this, streamMode);
        }

        /**
         * After dispose both fields are null, so later callbacks stop sending signaling and the
         * remote-SDP and candidate handlers log and return.
         */
        public void dispose() {
            if (rtcClient != null) {
                rtcClient = null;
            }
            if (peerConnectionHelper != null) {
                peerConnectionHelper.dispose();
                peerConnectionHelper = null;
            }
        }

        /**
         * Stats are requested every 1000 ms once ICE connects; a disposed peer only logs a
         * warning.
         */
        private void callConnected() {
            if (peerConnectionHelper == null) {
                Log.w(TAG, "Call is connected in closed or error state");
                return;
            }
            // Enable statistics callback.
            peerConnectionHelper.enableStatsEvents(true, 1000);
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (rtcClient != null) {
                        // Uses the shared signalingParameters; with startCall every peer is an
                        // initiator, so each local SDP goes out as an offer.
                        if (signalingParameters.initiator) {
                            rtcClient.sendOfferSdp(sdp);
                        } else {
                            rtcClient.sendAnswerSdp(sdp);
                        }
                    }
                    // The bitrate cap is applied after the local description is sent, and only
                    // when a positive cap is configured and the peer is not disposed.
                    if (peerConnectionHelper != null && peerConnectionParameters.videoMaxBitrate > 0) {
                        Log.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                        peerConnectionHelper.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                    }
                }
            }.dispose();
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // Candidates found after dispose are dropped because rtcClient is then null.
                    if (rtcClient != null) {
                        rtcClient.sendLocalIceCandidate(candidate);
                    }
                }
            }.dispose();
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (rtcClient != null) {
                        rtcClient.sendLocalIceCandidateRemovals(candidates);
                    }
                }
            }.dispose();
        }

        @Override
        public void onIceConnected() {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // Sets the shared flag, so one connected peer is enough to let
                    // onPeerConnectionStatsReady log reports for all peers.
                    iceConnected = true;
                    callConnected();
                }
            }.dispose();
        }

        @Override
        public void onIceDisconnected() {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (isViewAttached()) {
                        getView().socketMsgListener("ICE disconnected");
                    }
                    // Clears the shared flag for every peer, even if others are still connected.
                    iceConnected = false;
                }
            }.dispose();
        }

        @Override
        public void onPeerConnectionClosed() {

        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // Reports are logged only while the shared flag is set.
                    if (iceConnected) {
                        Log.e(TAG, "run: " + reports);
                    }
                }
            }.dispose();
        }

        @Override
        public void onPeerConnectionError(String description) {
            Log.e(TAG, "onPeerConnectionError: " + description);
        }

        @Override
        public void onSignalConnected(SignalingParameters params) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (isViewAttached()) {
                        // The parameters go into the shared field before the connection is built,
                        // so the choice between offer and answer that follows uses them. Nothing
                        // happens without a view.
                        signalingParameters = params;
                        VideoCapturer videoCapturer = null;
                        if (peerConnectionParameters.videoCallEnabled) {
                            videoCapturer = getView().createVideoCapturer();
                        }
                        // The send-only peer renders its local video into its own tile and
                        // captures from the camera when video is enabled; the receive-only branch
                        // has no capturer and renders the remote stream into the member's tile.
                        // Both modes then create an offer.
                        if (streamMode == StreamMode.SEND_ONLY) {
                            peerConnectionHelper.createPeerConnection(
                                    getView().getEglBaseContext(),
                                    getView().getProxyRendererById(id),
                                    new ArrayList<>() /*remoteRenderers*/,
                                    videoCapturer,
                                    signalingParameters
                            );
                        } else if (streamMode == StreamMode.RECV_ONLY) {
                            peerConnectionHelper.createPeerConnection(
                                    getView().getEglBaseContext(),
                                    null /*localRenderer*/,
                                    getView().getProxyRendererById(id) /*remoteRenderers*/,
                                    null,
                                    signalingParameters
                            );
                        }
                        Log.e("------------", "来创offer：" + id);
                        peerConnectionHelper.createOffer();
                    }
                }
            }.dispose();
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // An SDP arriving before onSignalConnected has built the connection, or after
                    // dispose, is dropped with a log line.
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }
                    peerConnectionHelper.setRemoteDescription(sdp);
                    // An answer is created only when this side did not offer; with startCall's
                    // parameters it is skipped and the SDP is the server's answer.
                    if (!signalingParameters.initiator) {
                        peerConnectionHelper.createAnswer();
                    }
                }
            }.dispose();
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    // Candidates arriving before the connection exists or after dispose are
                    // dropped, not queued.
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionHelper.addRemoteIceCandidate(candidate);
                }
            }.dispose();
        }

        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionHelper.removeRemoteIceCandidates(candidates);
                }
            }.dispose();
        }

        @Override
        public void onChannelClose() {
            // A closed signaling channel on any one peer tears down the whole call.
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    disconnect();
                }
            }.dispose();
        }

        @Override
        public void onChannelError(String description) {
            // Channel errors are only logged; the call continues.
            Log.e(TAG, "onChannelError: " + description);
        }
    }
}
