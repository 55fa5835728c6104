// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a connection that writes its
// SDP from its own tracks and constraints, gathers one host candidate on 127.0.0.1, is ICE-connected
// once it has both descriptions and a remote candidate, and hands the observer the remote stream
// when the remote description sends media. Callbacks run synchronously on the calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    /**
     * WebRTC's states also include CHECKING, COMPLETED and FAILED, which never occur here; the
     * state goes straight from NEW to CONNECTED.
     */
    public enum IceConnectionState {NEW, CONNECTED, DISCONNECTED, CLOSED}

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final String[] KINDS = {"audio", "video"};
    private final Observer observer;
    private final long sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceCandidate localCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        for (MediaStreamTrack track : stream.audioTracks) senders.add(new RtpSender(track));
        for (MediaStreamTrack track : stream.videoTracks) senders.add(new RtpSender(track));
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        Map<String, String> directions = new HashMap<>();
        for (String kind : KINDS) {
            String receive = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            directions.put(kind, direction(localTrack(kind) != null, constraints.isTrue(receive)));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(directions)));
    }

    // The answer sends where the offer receives and we have a track, and receives where the offer sends.
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Any remote description is answered, offer or answer alike, whereas WebRTC fails
        // createAnswer unless the remote description is an offer.
        if (state == IceConnectionState.CLOSED || remoteDescription == null) {
            sdpObserver.onCreateFailure(remoteDescription == null ? "No remote offer" : "PeerConnection is closed");
            return;
        }
        Map<String, String> offered = directions(remoteDescription.description);
        Map<String, String> directions = new HashMap<>();
        for (String kind : KINDS) {
            String remote = offered.getOrDefault(kind, "inactive");
            boolean remoteReceives = remote.equals("sendrecv") || remote.equals("recvonly");
            directions.put(kind, direction(localTrack(kind) != null && remoteReceives, remote.startsWith("send")));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(directions)));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (localCandidate == null) {
            int port = 50000 + new Random().nextInt(10000);
            localCandidate = new IceCandidate(KINDS[0], 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0");
            observer.onIceCandidate(localCandidate);
        }
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == IceConnectionState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        Map<String, String> directions = directions(sdp.description);
        boolean audio = directions.getOrDefault("audio", "").startsWith("send");
        boolean video = directions.getOrDefault("video", "").startsWith("send");
        if (remoteStream == null && (audio || video)) {
            remoteStream = new MediaStream("remote" + sessionId);
            if (audio) remoteStream.addTrack(new AudioTrack(remoteStream.label + "a0"));
            if (video) remoteStream.addTrack(new VideoTrack(remoteStream.label + "v0", null));
            observer.onAddStream(remoteStream);
        }
        checkConnected();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (state == IceConnectionState.CLOSED) return false;
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    // Losing every remote candidate disconnects.
    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate removed : candidates) {
            remoteCandidates.removeIf(candidate -> candidate.sdp.equals(removed.sdp));
        }
        if (remoteCandidates.isEmpty() && state == IceConnectionState.CONNECTED) {
            state = IceConnectionState.DISCONNECTED;
            observer.onIceConnectionChange(state);
        }
        return true;
    }

    // One report per sending track.
    public synchronized boolean getStats(StatsObserver statsObserver) {
        if (state == IceConnectionState.CLOSED) return false;
        StatsReport[] reports = new StatsReport[senders.size()];
        Arrays.setAll(reports, i -> new StatsReport());
        statsObserver.onComplete(reports);
        return true;
    }

    public synchronized void close() {
        state = IceConnectionState.CLOSED;
    }

    public synchronized void dispose() {
        close();
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) track.dispose();
        }
        if (remoteStream != null) {
            for (VideoTrack track : remoteStream.videoTracks) track.dispose();
        }
    }

    private void checkConnected() {
        if ((state == IceConnectionState.NEW || state == IceConnectionState.DISCONNECTED)
                && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            MediaStreamTrack track = localTrack(stream, kind);
            if (track != null) return track;
        }
        return null;
    }

    private static MediaStreamTrack localTrack(MediaStream stream, String kind) {
        List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    private static String direction(boolean send, boolean receive) {
        return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
    }

    // Direction of each m-section, by media kind ("sendrecv" when the section names none).
    private static Map<String, String> directions(String sdp) {
        Map<String, String> directions = new HashMap<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
                directions.put(kind, "sendrecv");
            } else if (kind != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                directions.put(kind, line.substring(2));
            }
        }
        return directions;
    }

    private String write(Map<String, String> directions) {
        // No ice-ufrag, ice-pwd or fingerprint lines are written, though WebRTC puts them in its
        // descriptions, and the codec lists are fixed rather than taken from the engine.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE audio video\r\n");
        for (String kind : KINDS) {
            boolean audio = kind.equals("audio");
            sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96 98 100\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(directions.get(kind)).append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n"
                            : "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000\r\n");
            for (MediaStream stream : localStreams) {
                MediaStreamTrack track = localTrack(stream, kind);
                if (track != null && directions.get(kind).startsWith("send")) {
                    sdp.append("a=msid:").append(stream.label).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }
}
