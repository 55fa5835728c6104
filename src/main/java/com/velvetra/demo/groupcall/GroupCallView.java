/*
 * Declares what a group-call presenter needs from its screen: socket connection and message
 * callbacks, per-peer audio and video toggles keyed by peer id, adding and removing participant
 * views, and access to the WebRTC video capturer, EGL context and each peer's renderer.
 */
package com.velvetra.demo.groupcall;

import com.hannesdorfmann.mosby.mvp.MvpView;

import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public interface GroupCallView extends MvpView {

    void socketMsgListener(String str);

    void socketConnect(boolean isConnect);

    void disconnect();

    void audioOn(String peerId);

    void audioOff(String peerId);

    void videoOn(String peerId);

    void videoOff(String peerId);

    String getSessionKey();

    VideoCapturer createVideoCapturer();

    EglBase.Context getEglBaseContext();

    void refreshViews();

    void removeView(String peerId);

    void createAllInvitedViews(Map<String, String> sessionPeers);

    VideoRenderer.Callbacks getProxyRendererById(String peerId);

    void addViewAndStartCall(String peerId, boolean isVideo, boolean isAudio);

    void numberOfParticipantsChanged(int count);


}
