/*
 * Owns one lazily built WebRTC PeerConnectionFactory for the whole process and hands out
 * PeerConnectionHelper objects that all borrow it, one per media connection. A caller first runs
 * createPeerConnectionFactory, then createPeer and createPeerConnection on the helper. It then
 * drives the offer or answer, the remote description and remote ICE candidates, and finally
 * disposes the helper. Each helper reports outward through PeerConnectionEvents, and it reports
 * its local description only after rewriting it to prefer the configured video codec and setting
 * it on the connection. The audio and video enable flags live on the outer object, so every helper
 * reads and writes the same pair.
 */
package com.velvetra.demo.groupcall.client;

import android.content.Context;
import android.util.Log;

import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide owner of the PeerConnectionFactory; makes one PeerConnectionHelper per media
 * connection. close() drops the factory, and the next createPeerConnectionFactory builds a new one.
 * The local audio/video switches are shared, so a rebuilt sending peer keeps the mute state.
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    /**
     * Matches an SDP rtpmap line and captures the payload type and the codec name; for
     * "a=rtpmap:96 VP8/90000" group 1 is "96" and group 2 is "VP8".
     */
    private static final Pattern RTPMAP = Pattern.compile("a=rtpmap:(\\d+) ([^/]+)/.*");
    private static PeerConnectionClient instance;

    private PeerConnectionFactory factory;
    private PeerConnectionParameters parameters;
    /**
     * Shared mute state: each helper's setVideoEnabled and setAudioEnabled write these, and new
     * local tracks start from them; both are reset only when a new factory is built.
     */
    private boolean enableVideo = true;
    private boolean enableAudio = true;

    /**
     * Callbacks a helper raises from its connection observer, from its SDP observers and, for
     * stats, from its own Timer thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * Synchronized so that two threads racing on first use still get a single instance.
     */
    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    private PeerConnectionClient() {
    }

    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
                                            EglBase.Context eglContext) {
        // The parameters are replaced on every call even when the factory already exists, so later
        // helpers use the newest codec, size and bitrate settings.
        this.parameters = parameters;
        // Only the first call after construction or close() builds a factory and resets the flags;
        // video starts from videoCallEnabled and audio starts on.
        if (factory == null) {
            Log.d(TAG, "Create peer connection factory. Video codec: " + parameters.videoCodec);
            factory = new PeerConnectionFactory();
            enableVideo = parameters.videoCallEnabled;
            enableAudio = true;
        }
    }

    /**
     * The helper is an inner instance that uses this client's factory and parameters, so
     * createPeerConnectionFactory must have run before its createPeerConnection.
     */
    public PeerConnectionHelper createPeer(String id, PeerConnectionEvents events, StreamMode mode) {
        return new PeerConnectionHelper(id, events, mode);
    }

    public void close() {
        if (factory != null) {
            // The field is cleared after dispose, so the next createPeerConnectionFactory builds a
            // fresh factory and resets the shared enable flags.
            factory.dispose();
            factory = null;
        }
    }

    public boolean getEnableVideo() {
        return enableVideo;
    }

    public boolean getEnableAudio() {
        return enableAudio;
    }

    /**
     * One media connection. SEND_ONLY carries the camera and microphone and renders the camera
     * locally, RECV_ONLY only receives and renders the remote video, SEND_RECV does both.
     */
    public class PeerConnectionHelper {
        /**
         * The id only labels logs and the stats timer thread; sdpConstraints is filled in
         * createPeerConnection and then reused for every offer and answer.
         */
        private final String id;
        private final PeerConnectionEvents events;
        private final StreamMode mode;
        private final MediaConstraints sdpConstraints = new MediaConstraints();
        private PeerConnection peerConnection;
        private List<VideoRenderer.Callbacks> remoteRenders;
        private VideoCapturer videoCapturer;
        private VideoSource videoSource;
        private AudioSource audioSource;
        private VideoTrack localVideoTrack;
        private AudioTrack localAudioTrack;
        private SessionDescription localSdp;
        private Timer statsTimer;

        PeerConnectionHelper(String id, PeerConnectionEvents events, StreamMode mode) {
            this.id = id;
            this.events = events;
            this.mode = mode;
        }

        public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRender,
                                         VideoRenderer.Callbacks remoteRender, VideoCapturer videoCapturer,
                                         SignalingParameters signalingParameters) {
            // A null remote renderer becomes an empty list, so onAddStream simply finds no
            // renderer to attach.
            createPeerConnection(eglContext, localRender, remoteRender == null
                            ? Collections.<VideoRenderer.Callbacks>emptyList() : Collections.singletonList(remoteRender),
                    videoCapturer, signalingParameters);
        }

        public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRender,
                                         List<VideoRenderer.Callbacks> remoteRenders, VideoCapturer videoCapturer,
                                         SignalingParameters signalingParameters) {
            Log.d(TAG, "Create peer connection " + id + " (" + mode + ")");
            this.remoteRenders = remoteRenders;
            // SEND_ONLY asks for no incoming media; RECV_ONLY and SEND_RECV ask for audio, and
            // also for video when video calls are on.
            boolean receive = mode != StreamMode.SEND_ONLY;
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(receive)));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                    String.valueOf(receive && parameters.videoCallEnabled)));
            // The observer forwards new candidates and only the CONNECTED and DISCONNECTED ICE
            // states; other states are just logged.
            peerConnection = factory.createPeerConnection(signalingParameters.iceServers, new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    events.onIceCandidate(candidate);
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    Log.d(TAG, "IceConnectionState " + id + ": " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    }
                }

                @Override
                public void onAddStream(MediaStream stream) {
                    // Remote video is attached only when the stream has exactly one video track,
                    // and then to every renderer in remoteRenders; a stream with no video track or
                    // with several renders nothing.
                    if (stream.videoTracks.size() == 1) {
                        VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                        for (VideoRenderer.Callbacks render : PeerConnectionHelper.this.remoteRenders) {
                            remoteVideoTrack.addRenderer(new VideoRenderer(render));
                        }
                    }
                }
            });
            // A receive-only connection adds no local stream, so no capturer, source or track is
            // created and dispose has none of them to release.
            if (mode == StreamMode.RECV_ONLY) {
                return;
            }
            MediaStream stream = factory.createLocalMediaStream("ARDAMS");
            // Local video needs both the video setting and a capturer; otherwise the stream
            // carries audio only, as when the view found no camera.
            if (parameters.videoCallEnabled && videoCapturer != null) {
                this.videoCapturer = videoCapturer;
                videoSource = factory.createVideoSource(videoCapturer);
                videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
                localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
                // New tracks take the shared flags, so a user who muted before a rebuild stays
                // muted.
                localVideoTrack.setEnabled(enableVideo);
                if (localRender != null) {
                    localVideoTrack.addRenderer(new VideoRenderer(localRender));
                }
                stream.addTrack(localVideoTrack);
            }
            // Audio is added for every sending mode regardless of the video setting.
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            localAudioTrack.setEnabled(enableAudio);
            stream.addTrack(localAudioTrack);
            peerConnection.addStream(stream);
        }

        public void createOffer() {
            // Offer and answer use the same constraints; the Sdp observer then rewrites the result
            // and sets it as the local description, and only that second step reports
            // onLocalDescription.
            peerConnection.createOffer(new Sdp(false), sdpConstraints);
        }

        public void createAnswer() {
            peerConnection.createAnswer(new Sdp(false), sdpConstraints);
        }

        public void setRemoteDescription(SessionDescription sdp) {
            // Uses a non-local observer, so success raises no event and only a failure reaches
            // onPeerConnectionError.
            peerConnection.setRemoteDescription(new Sdp(false), sdp);
        }

        public void addRemoteIceCandidate(IceCandidate candidate) {
            peerConnection.addIceCandidate(candidate);
        }

        public void removeRemoteIceCandidates(IceCandidate[] candidates) {
            peerConnection.removeIceCandidates(candidates);
        }

        public void setVideoEnabled(boolean enable) {
            // Writes the shared flag first, so a helper built later starts in the same state even
            // if this one has no video track.
            enableVideo = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        }

        public void setAudioEnabled(boolean enable) {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        }

        /**
         * Caps every encoding of the video sender; kbps, null removes the cap.
         */
        public void setVideoMaxBitrate(Integer maxBitrateKbps) {
            // Example: 500 kbps becomes 500000 bps on each encoding of any sender whose track is
            // video, and a sender without a track is skipped. A failed setParameters is reported
            // for that sender and the loop continues.
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null && "video".equals(sender.track().kind())) {
                    RtpParameters rtpParameters = sender.getParameters();
                    for (RtpParameters.Encoding encoding : rtpParameters.encodings) {
                        encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
                    }
                    if (!sender.setParameters(rtpParameters)) {
                        events.onPeerConnectionError("RtpSender.setParameters failed.");
                    }
                }
            }
        }

        public void enableStatsEvents(boolean enable, int periodMs) {
            // Any running timer is cancelled first, so repeated calls never leave two timers
            // polling.
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (enable) {
                // A daemon timer, so it does not keep the process alive; the first poll runs at
                // once and then every periodMs, which Timer requires to be positive when enabling.
                statsTimer = new Timer("stats-" + id, true);
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        peerConnection.getStats(events::onPeerConnectionStatsReady);
                    }
                }, 0, periodMs);
            }
        }

        public void dispose() {
            // Stats polling stops first, so the timer cannot call getStats on a disposed
            // connection. The capturer is stopped before it is disposed, and an interrupt during
            // stopCapture is rethrown unchecked, which skips the remaining releases and the closed
            // event.
            enableStatsEvents(false, 0);
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            Log.d(TAG, "Closed peer connection " + id);
            events.onPeerConnectionClosed();
        }

        /**
         * Puts the configured video codec first in the m=video line and gives it the start and
         * minimum bitrates.
         */
        private String preferCodec(String sdp) {
            // Lines are split on LF or CRLF and rejoined with CRLF; every rtpmap whose codec name
            // equals videoCodec, ignoring case, adds its payload type to the list.
            String[] lines = sdp.split("\r?\n");
            List<String> preferred = new ArrayList<>();
            for (String line : lines) {
                Matcher matcher = RTPMAP.matcher(line);
                if (matcher.matches() && matcher.group(2).equalsIgnoreCase(parameters.videoCodec)) {
                    preferred.add(matcher.group(1));
                }
            }
            // If no payload type matches, the SDP is returned untouched, with no reordering and no
            // bitrate line.
            if (preferred.isEmpty()) {
                Log.w(TAG, "No payload type for " + parameters.videoCodec);
                return sdp;
            }
            StringBuilder out = new StringBuilder();
            for (String line : lines) {
                if (line.startsWith("m=video ")) {
                    // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with preferred [98]. The
                    // subList from index 3 writes through to parts, so removing 98 and inserting
                    // it first yields "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97".
                    List<String> parts = new ArrayList<>(Arrays.asList(line.split(" ")));
                    List<String> payloads = parts.subList(3, parts.size());
                    payloads.removeAll(preferred);
                    payloads.addAll(0, preferred);
                    line = String.join(" ", parts);
                }
                out.append(line).append("\r\n");
                // An fmtp line such as "a=fmtp:98
                // x-google-start-bitrate=1000;x-google-min-bitrate=300" goes right after the
                // rtpmap of the first preferred payload, and only when the start bitrate is
                // positive; the min part is added only when it is positive too.
                if (parameters.videoStartBitrate > 0 && line.startsWith("a=rtpmap:" + preferred.get(0) + " ")) {
                    out.append("a=fmtp:").append(preferred.get(0))
                            .append(" x-google-start-bitrate=").append(parameters.videoStartBitrate)
                            .append(parameters.videoMinBitrate > 0 ? ";x-google-min-bitrate=" + parameters.videoMinBitrate : "")
                            .append("\r\n");
                }
            }
            return out.toString();
        }

        /**
         * Creating an offer/answer sets it as the local description; once that is set the events
         * get it. Failures go to onPeerConnectionError.
         */
        private class Sdp implements SdpObserver {
            /**
             * The flag is true only for the observer passed to setLocalDescription; the observers
             * used for create and for the remote description are false, so their onSetSuccess does
             * nothing.
             */
            private final boolean local;

            Sdp(boolean local) {
                this.local = local;
            }

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The rewritten description is kept in localSdp because the set-success callback,
                // which runs on a different observer, is what hands it to the events.
                localSdp = new SessionDescription(sdp.type, preferCodec(sdp.description));
                Log.d(TAG, "Set local SDP " + id + " from " + sdp.type + ":\n" + localSdp.description);
                peerConnection.setLocalDescription(new Sdp(true), localSdp);
            }

            @Override
            public void onSetSuccess() {
                if (local) {
                    events.onLocalDescription(localSdp);
                }
            }

            @Override
            public void onCreateFailure(String error) {
                events.onPeerConnectionError("createSDP error: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                events.onPeerConnectionError("setSDP error: " + error);
            }
        }
    }
}
