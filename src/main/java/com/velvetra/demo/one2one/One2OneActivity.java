/*
 * Shows a one-to-one call and passes user actions to One2OnePresenter, which calls back through
 * the One2OneView methods as the server reports progress. Camera and microphone permissions gate
 * init(), which sets up the EGL context and both surfaces and only then connects to the server.
 * The caller moves to calling right after registration. The callee sees accept and reject on an
 * incoming call, and accepting takes the same calling path. Local and remote video reach the
 * screen through two proxy renderers that setSwappedFeeds points at the full or the
 * picture-in-picture surface.
 */
package com.velvetra.demo.one2one;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.Constant;
import com.velvetra.demo.R;
import com.velvetra.demo.util.ToastUtil;
import com.velvetra.webrtcpeer.rtc_plugins.ProxyRenderer;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * One-to-one call screen: calls the peer (OPERATION 0) or waits for its call (OPERATION 1)
 */
public class One2OneActivity extends MvpActivity<One2OneView, One2OnePresenter> implements One2OneView {
    private static final String TAG = One2OneActivity.class.getSimpleName();

    private SurfaceViewRenderer fullRenderer, pipRenderer;
    private TextView tvPeerName, tvStatus;
    private Chronometer chTimer;
    private Button btReject, btHangUp, btAccept;

    private EglBase rootEglBase;
    /**
     * These are handed to the peer connection as its render targets, and only their targets
     * change, so the feeds switch surfaces without touching the connection.
     */
    private final ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();

    private String userCode;
    private String peerCode;
    private int operation;
    private String callerId;
    /**
     * Set by startCallIng; getCallingDuration reports 0 until then.
     */
    private boolean callStarted;

    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final int mRequestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_one2one);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        userCode = intent.getStringExtra(Constant.USERCODE);
        peerCode = intent.getStringExtra(Constant.ONE2ONE_PEER);
        // Without the extra, the screen acts as the caller.
        operation = intent.getIntExtra(Constant.ONE2ONE_OPERATION, Constant.ONE2ONE_OPERATION_CALL);

        fullRenderer = findViewById(R.id.full_renderer);
        pipRenderer = findViewById(R.id.pip_renderer);
        tvPeerName = findViewById(R.id.tv_peer_name);
        tvStatus = findViewById(R.id.tv_status);
        chTimer = findViewById(R.id.ch_timer);
        btReject = findViewById(R.id.bt_reject);
        btHangUp = findViewById(R.id.bt_hang_up);
        btAccept = findViewById(R.id.bt_accept);

        btHangUp.setOnClickListener(v -> presenter.hangUp());
        btReject.setOnClickListener(v -> presenter.reject());
        // Accept reuses the calling path with the stored caller and this user as callee; since
        // userCode differs from callerId, the status text is left as it is.
        btAccept.setOnClickListener(v -> transactionToCalling(callerId, userCode, true));

        // The status is marked as processing before the permission check; the denial branch below
        // resets it to NO_CALL.
        CallStatusUtil.setCallStatus(Constant.PROCESSING_CALL);
        // A single missing permission requests the whole set and defers init() to
        // onRequestPermissionsResult.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, mRequestCode);
                return;
            }
        }
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. One denial broadcasts, clears the call status and
        // closes the screen, while an empty result array passes the loop and init() runs.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(Constant.ONE2ONE_PERMISSION_NOT_GRANTED));
                CallStatusUtil.setCallStatus(Constant.NO_CALL);
                finish();
                return;
            }
        }
        init();
    }

    private void init() {
        // Created before the surfaces and kept for getEglBaseContext, which the presenter calls in
        // startCall, so that call needs init() to have run.
        rootEglBase = EglBase.create();
        fullRenderer.init(rootEglBase.getEglBaseContext(), null);
        pipRenderer.init(rootEglBase.getEglBaseContext(), null);
        pipRenderer.setZOrderMediaOverlay(true);
        // Before the call, the remote proxy fills the screen and the own camera sits in the small
        // overlay.
        setSwappedFeeds(false);
        tvPeerName.setText(peerCode);
        // Connecting comes last so the surfaces are ready before any server event can start a
        // call.
        presenter.connectServer(userCode, peerCode, operation);
    }

    @NonNull
    @Override
    public One2OnePresenter createPresenter() {
        return new One2OnePresenter(getApplication());
    }

    @Override
    public void socketConnect(boolean isConnect) {
        // On connect this user registers; a lost socket while the screen is not already finishing
        // tears the call down as ended here.
        if (isConnect) {
            presenter.register(userCode);
        } else if (!isFinishing()) {
            presenter.disconnect(true);
        }
    }

    @Override
    public void socketMsgListener(String message) {
        Log.d(TAG, message);
        ToastUtil.showShortToast(this, message);
    }

    @Override
    public void transactionToCalling(String callerId, String calleeId, boolean isVideoCall) {
        // Only the caller shows the waiting text; on the callee side the label keeps its ringing
        // text.
        if (userCode.equals(callerId)) {
            tvStatus.setText(Constant.CALLING_STATUS_WAITING);
        }
        btAccept.setVisibility(View.GONE);
        btReject.setVisibility(View.GONE);
        btHangUp.setVisibility(View.VISIBLE);
        // While waiting, the own camera fills the screen; startCallIng swaps back when the answer
        // arrives.
        setSwappedFeeds(true);
        presenter.startCall();
    }

    @Override
    public void disconnect(boolean endedHere) {
        if (!endedHere) {
            // Shown only when the far side ended the call, that is, on a disconnect(false) from
            // the presenter.
            ToastUtil.showShortToast(this, "对方已挂断");
        }
        chTimer.stop();
        // The proxies are detached before the surfaces are released and the activity finishes.
        localProxyRenderer.setTarget(null);
        remoteProxyRenderer.setTarget(null);
        fullRenderer.release();
        pipRenderer.release();
        finish();
    }

    @Override
    public void incomingCalling(String callerId) {
        this.callerId = callerId;
        tvPeerName.setText(callerId);
        tvStatus.setText(Constant.CALLING_STATUS_RINGING);
        btAccept.setVisibility(View.VISIBLE);
        btReject.setVisibility(View.VISIBLE);
        btHangUp.setVisibility(View.GONE);
    }

    @Override
    public void stopCalling() {
        // The presenter tears everything down and then calls disconnect(false) here, which shows
        // the far-side toast.
        presenter.disconnect(false);
    }

    /**
     * The front camera if there is one, else the first camera
     */
    @Override
    public VideoCapturer createVideoCapturer() {
        // Camera2 is used only when the device supports it and the config asks for it; otherwise
        // Camera1, with capture-to-texture taken from the same config. With no camera the result
        // is null, and the peer is then built without local video.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(this) && presenter.getDefaultConfig().isUseCamera2()
                ? new Camera2Enumerator(this) : new Camera1Enumerator(presenter.getDefaultConfig().isCaptureToTexture());
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    /**
     * @param swap true shows the own camera large and the peer small
     */
    @Override
    public void setSwappedFeeds(boolean swap) {
        // Example: swap true sends the own feed to the full surface and mirrors it, and the peer's
        // feed to the small surface unmirrored; false does the reverse and mirrors the small own
        // view.
        localProxyRenderer.setTarget(swap ? fullRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(swap ? pipRenderer : fullRenderer);
        fullRenderer.setMirror(swap);
        pipRenderer.setMirror(!swap);
    }

    @Override
    public VideoRenderer.Callbacks getRemoteProxyRenderer() {
        return remoteProxyRenderer;
    }

    @Override
    public VideoRenderer.Callbacks getLocalProxyRenderer() {
        return localProxyRenderer;
    }

    @Override
    public void startCallIng() {
        callStarted = true;
        tvStatus.setText("");
        chTimer.setVisibility(View.VISIBLE);
        // The base is reset to now, so the clock and getCallingDuration count from the answer, not
        // from when the screen opened.
        chTimer.setBase(SystemClock.elapsedRealtime());
        chTimer.start();
        setSwappedFeeds(false);
        CallStatusUtil.setCallStatus(Constant.IN_CALL);
    }

    /**
     * @return seconds since the call started, 0 before it
     */
    @Override
    public long getCallingDuration() {
        // Integer division truncates, so 95400 ms elapsed gives 95.
        return callStarted ? (SystemClock.elapsedRealtime() - chTimer.getBase()) / 1000 : 0;
    }
}
