package com.velvetra.demo.one2one;

import com.hannesdorfmann.mosby.mvp.MvpView;

import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * Mosby view contract for a one-to-one call. The presenter drives the socket, the call state and
 * the video rendering through these methods.
 */
public interface One2OneView extends MvpView {
    /**
     * Socket connect
     * @param isConnect
     */
    void socketConnect(boolean isConnect);

    /**
     * socket message receive
     * @param message
     */
    void socketMsgListener(String message);

    /**
     * For webrtc call and accept
     *
     * @param callerId
     * @param calleeId
     */
    void transactionToCalling(String callerId, String calleeId, boolean isVideoCall);

    void disconnect(boolean endedHere);

    void incomingCalling(String callerId);

    void stopCalling();

    /**
     * For video call
     * @return
     */
    VideoCapturer createVideoCapturer();

    EglBase.Context getEglBaseContext();

    void setSwappedFeeds(boolean swap);

    VideoRenderer.Callbacks getRemoteProxyRenderer();

    VideoRenderer.Callbacks getLocalProxyRenderer();

    void startCallIng();

    long getCallingDuration();
}
