/*
 * Runs a group video call screen: it reads the call parameters from the launching intent, checks
 * camera and microphone permissions, then builds a square video area and asks the presenter to
 * connect. Each participant gets a tile made of a head image, an audio indicator, an optional "not
 * answered" mask and a WebRTC renderer, tracked in several uid-keyed maps plus the ordered users
 * list, whose index picks the tile's grid slot through getWidth, getX and getY. The GroupCallView
 * methods it implements add, update and remove tiles, and CallStatusUtil is moved between
 * processing, in-call and no-call states as the user joins or hangs up.
 */
package com.velvetra.demo.groupcall;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.Constant;
import com.velvetra.demo.R;
import com.velvetra.demo.application.BaseApplication;
import com.velvetra.demo.groupcall.adapter.UserListAdapter;
import com.velvetra.demo.util.ToastUtil;
import com.velvetra.webrtcpeer.rtc_plugins.ProxyRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class GroupCallActivity extends MvpActivity<GroupCallView, GroupCallPresenter> implements GroupCallView {

    private static final String TAG = GroupCallActivity.class.getSimpleName() + "-----";
    /**
     * Values of the "operation" intent extra: a join enters the room as soon as the socket
     * connects, while an incoming call first shows the ring panel and waits for pickup.
     */
    public static final int GROUP_CALL_JOIN_IN = 0;
    public static final int GROUP_CALL_INCOMING = 1;

    protected FrameLayout wr_video_view;
    protected LinearLayout llTalkingView;
    protected ImageView ivAudioControl;
    protected TextView tvAudioControl;
    protected ImageView ivVideoControl;
    protected TextView tvVideoControl;
    protected ImageView ivTalkingHangup;
    protected RelativeLayout rlIncoming;
    protected ImageView ivOriginatorHead;
    protected TextView tvTargetName;
    protected ImageView ivRingHangOff;
    protected ImageView ivRingPickup;

    private LinearLayout llInvitePeople;
    private RelativeLayout rlInviteTop;
    private ImageView ivInviteButton;

    private RelativeLayout rlUserList;
    private RecyclerView rvUserList;
    private UserListAdapter mAdapter;
    private boolean isInviting = false;
    private List<UserBean> invitedPeople;

    private int mScreenWidth;

    private EglBase rootEglBase;
    private Toast logToast;

    private boolean isGranted;
    private boolean isAccepted;

    private int operation;
    private String mId;
    private String roomId;
    private String[] invitedPerson;

    /**
     * All uid-keyed maps below describe the same tiles and are filled and emptied together;
     * maskViews only holds tiles created as invitation placeholders.
     */
    private Map<String, ImageView> maskViews = new HashMap<>();
    /**
     * Insertion order defines each tile's grid slot, so removing a uid shifts every later tile one
     * slot back on the next refresh.
     */
    private List<String> users = new ArrayList<>();
    private Map<String, RelativeLayout> relativeViews = new HashMap<>();
    private Map<String, ImageView> headViews = new HashMap<>();
    private Map<String, ImageView> headAudioViews = new HashMap<>();
    private Map<String, SurfaceViewRenderer> videoViews = new HashMap<>();
    private Map<String, ProxyRenderer> proxyRenderers = new HashMap<>();

    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Matched in onRequestPermissionsResult to tell this activity's permission request apart from
     * others.
     */
    private final int mRequestCode = 100;
    private boolean isToSettings = false;

    /**
     * Local mirrors of what was last sent to the presenter; both start enabled and drive the icon
     * swap in the control click handlers.
     */
    private boolean videoEnable = true;
    private boolean audioEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("op", getLocalClassName() + "activity onCreate");
        // The layout is set before super.onCreate, and getExtra runs before findView because
        // findView reads operation to decide whether the incoming-call panel is hidden.
        setContentView(R.layout.activity_group_call);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        //保持屏幕一直亮着
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getExtra();
        findView();
        setListener();

        CallStatusUtil.setCallStatus(Constant.PROCESSING_CALL);
    }

    @Override
    protected void onStart() {
        // Permissions are re-checked on every start, so a return from the system settings page
        // reaches checkPermissionAndInit again; the inited flag keeps init from running twice.
        if (isToSettings) {
            isToSettings = false;
        }
        checkPermissionAndInit();
        super.onStart();
    }

    private boolean inited = false;

    /**
     * One-time setup after permissions are granted; rootEglBase must exist before initVideoViews,
     * because every renderer is initialised with its context. Call volume keys are routed to the
     * voice call stream.
     */
    protected void init() {
        if (inited) {
            return;
        }

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            mScreenWidth = wm.getDefaultDisplay().getWidth();
        }
        // The video area is made square: its height is set to the screen width, which is also the
        // side length that getX and getY divide up.
        wr_video_view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreenWidth));

        rootEglBase = EglBase.create();
        initVideoViews();

        // The connection is started only after the local and invited tiles exist, so later
        // callbacks can find them by uid.
        presenter.connectServer();
        inited = true;
    }

    public void findView() {
        wr_video_view = findViewById(R.id.wr_video_view);
        llTalkingView = findViewById(R.id.ll_talking_view);
        ivAudioControl = findViewById(R.id.iv_audio_control);
        tvAudioControl = findViewById(R.id.tv_audio_control);
        ivVideoControl = findViewById(R.id.iv_video_control);
        tvVideoControl = findViewById(R.id.tv_video_control);
        ivTalkingHangup = findViewById(R.id.iv_talking_hangup);
        rlIncoming = findViewById(R.id.rl_incoming);
        ivOriginatorHead = findViewById(R.id.iv_originator_head);
        tvTargetName = findViewById(R.id.tv_target_name);
        ivRingHangOff = findViewById(R.id.iv_ring_hang_off);
        ivRingPickup = findViewById(R.id.iv_ring_pickup);

        // For a direct join the ring panel with pickup and hang-off buttons is never shown.
        if (operation == GROUP_CALL_JOIN_IN) {
            rlIncoming.setVisibility(View.GONE);
        }

        llInvitePeople = findViewById(R.id.ll_invite_people);
        rlInviteTop = findViewById(R.id.rl_invite_top);
        ivInviteButton = findViewById(R.id.iv_invite_button);
        rlUserList = findViewById(R.id.rl_user_list);
        rvUserList = findViewById(R.id.rv_user_list);

        rlUserList.setVisibility(View.GONE);
    }

    protected void setListener() {
        ivAudioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivAudioControlClick();
            }
        });

        ivVideoControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivVideoControlClick();
            }
        });

        ivTalkingHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivTalkingHangupClick();
            }
        });

        // Declining an incoming call leaves the room and disconnects just like hanging up during
        // the call.
        ivRingHangOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.leaveRoom();
                presenter.disconnect();
                CallStatusUtil.setCallStatus(Constant.NO_CALL);
            }
        });

        // If the socket is not connected yet, the pickup is remembered in isAccepted so
        // socketConnect joins once the connection arrives.
        ivRingPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlIncoming.setVisibility(View.GONE);
                if (presenter.socketIsConnected()) {
                    btJoinClick();
                } else {
                    isAccepted = true;
                }
            }
        });

        // Toggles the invite list: the first click opens it, the next click closes it and turns
        // every selection into a placeholder tile. The ten candidate users are rebuilt on every
        // click, and each is marked inRoom if its id is already in users.
        ivInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<UserBean> userBeans = new ArrayList<UserBean>();
                userBeans.add(new UserBean("A", "A"));
                userBeans.add(new UserBean("B", "B"));
                userBeans.add(new UserBean("C", "C"));
                userBeans.add(new UserBean("D", "D"));
                userBeans.add(new UserBean("E", "E"));
                userBeans.add(new UserBean("F", "F"));
                userBeans.add(new UserBean("G", "G"));
                userBeans.add(new UserBean("H", "H"));
                userBeans.add(new UserBean("I", "I"));
                userBeans.add(new UserBean("J", "J"));

                if (!isInviting) {
                    // Nine participants is the ceiling of the grid; with nine or more tiles the
                    // list does not open at all.
                    if (users.size() >= 9) {
                        ToastUtil.showShortToast(GroupCallActivity.this, "通话人数已达上限");
                    } else {
                        rlUserList.setVisibility(View.VISIBLE);
                        mAdapter = new UserListAdapter(userBeans, GroupCallActivity.this);
                        rvUserList.setLayoutManager(new LinearLayoutManager(GroupCallActivity.this));
                        rvUserList.setAdapter(mAdapter);
                        rlInviteTop.setBackgroundColor(Color.parseColor("#333333"));
                        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                                UserBean userBean = userBeans.get(position);
                                // Users who already have a tile are ignored; for the rest, a click
                                // toggles the checkbox and membership in invitedPeople.
                                if (!users.contains(userBean.getId())) {
                                    ImageView ivCheckbox = view.findViewById(R.id.iv_checkbox);
                                    if (userBean.isInRoom()) {
                                        ivCheckbox.setImageResource(R.mipmap.icon_check_none);
                                        invitedPeople.remove(userBean);
                                        userBean.setInRoom(false);
                                    } else {
                                        if (invitedPeople == null)
                                            invitedPeople = new ArrayList<UserBean>();
                                        // The cap counts current tiles plus pending selections, so
                                        // with 6 users and 3 selected (6 + 3 = 9) a fourth
                                        // selection is refused.
                                        if (users.size() + invitedPeople.size() >= 9) {
                                            ToastUtil.showShortToast(GroupCallActivity.this, "通话人数上限为9人");
                                        } else {
                                            ivCheckbox.setImageResource(R.mipmap.icon_checked);
                                            invitedPeople.add(userBean);
                                            userBean.setInRoom(true);
                                        }
                                    }
                                }
                            }
                        });
                        isInviting = true;
                    }
                } else {
                    // An alpha of zero makes the header transparent again once the list closes.
                    rlInviteTop.setBackgroundColor(Color.parseColor("#00333333"));
                    rlUserList.setVisibility(View.GONE);
                    isInviting = false;
                    if (invitedPeople != null) {
                        // Tiles are created for all selections first, then laid out in a single
                        // refresh pass, and the selection is cleared so the next opening starts
                        // empty.
                        for (UserBean userBean : invitedPeople) {
                            createInvitedView(userBean.getId());
                        }
                        refreshVideoViews();
                        invitedPeople.clear();
                    }
                }
            }
        });
    }

    /**
     * Inner (non-static) class so its constructor can read the activity's users list to mark
     * people already in the call.
     */
    public class UserBean {

        private String id;
        private String name;
        private boolean inRoom;

        private UserBean(String id, String name) {
            this.inRoom = false;
            this.id = id;
            this.name = name;

            if (users.contains(id)) {
                this.inRoom = true;
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isInRoom() {
            return inRoom;
        }

        public void setInRoom(boolean inRoom) {
            this.inRoom = inRoom;
        }
    }

    /**
     * Missing extras give null strings and arrays, and operation defaults to a direct join.
     */
    private void getExtra() {
        Intent intent = getIntent();
        invitedPerson = intent.getStringArrayExtra("invitedPerson");
        operation = intent.getIntExtra("operation", GROUP_CALL_JOIN_IN);
        roomId = intent.getStringExtra("roomId");
        mId = intent.getStringExtra("mId");
    }

    @Override
    public void socketConnect(boolean connect) {
        // A direct join enters the room as soon as the socket connects; an incoming call enters
        // only after the user has picked up. A lost connection joins nothing.
        if (!connect) {
            return;
        }
        if (operation == GROUP_CALL_JOIN_IN) {
            btJoinClick();
        }
        if (isAccepted) {
            btJoinClick();
        }
    }

    /**
     * Detaches every proxy renderer before releasing its surface renderer, so no frame is
     * delivered to a released surface; then all tiles are forgotten and the activity finishes.
     */
    @Override
    public void disconnect() {
        if (proxyRenderers != null) {
            for (Map.Entry<String, ProxyRenderer> entry : proxyRenderers.entrySet()) {
                entry.getValue().setTarget(null);
            }
            proxyRenderers.clear();
        }
        if (videoViews != null) {
            for (Map.Entry<String, SurfaceViewRenderer> entry : videoViews.entrySet()) {
                entry.getValue().release();
            }
            videoViews.clear();
        }
        if (users != null) {
            users.clear();
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 权限管理:
     * 6.0以上需要动态申请权限
     */
    public void checkPermissionAndInit() {
        // The list is rebuilt on each check, and if anything is missing the whole permissions
        // array is requested, not only the missing entries.
        mPermissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            init();
        }
    }

    /**
     * 权限申请返回
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        // Only results for mRequestCode are inspected; for other request codes, or an empty result
        // array, no denial is seen and init runs.
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        if (hasPermissionDismiss) {
            showExceptionDialog();
        } else {
            init();
        }
    }

    /**
     * 权限被拒绝时的提示对话框
     */
    private void showExceptionDialog() {
        // The dialog cannot be dismissed by touching outside it, so the user must either end the
        // call or go to settings.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage("该通话需要赋予相机和录音的权限，请到“设置”>“应用”>“权限”中配置权限。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ToastUtil.showShortToast(GroupCallActivity.this, "通话结束");
                        CallStatusUtil.setCallStatus(Constant.NO_CALL);
                        finish();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        startAppSettings();
                        // Set when the settings page is opened; onStart clears it and re-checks
                        // permissions on return.
                        isToSettings = true;
                    }
                })
                .show();
    }

    /**
     * 启动应用的设置中对应的应用
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @NonNull
    @Override
    public GroupCallPresenter createPresenter() {
        // Returns the presenter from GroupCallPresenter.getInstance, given the application object.
        return GroupCallPresenter.getInstance(BaseApplication.getInstance());
    }

    /**
     * Left empty so the back key does nothing; the call is left through the hang-up buttons or the
     * permission dialog.
     */
    @Override
    public void onBackPressed() {
    }

    //logcat打印视频通话过程信息
    @Override
    public void socketMsgListener(String msg) {
        Log.d(TAG, msg);
        // Cancels the previous toast so a burst of socket messages shows only the latest one
        // instead of queueing.
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(GroupCallActivity.this, msg, Toast.LENGTH_SHORT);
        logToast.show();
    }

    @Override
    public VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        // Camera2 is used only when the device supports it and the presenter config asks for it,
        // and then only with capture to texture; without that flag no capturer is returned.
        // Camera1 receives the texture flag directly.
        if (useCamera2()) {
            if (!captureToTexture()) {
                return null;
            }
            videoCapturer = createCameraCapturer(new Camera2Enumerator(GroupCallActivity.this));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    @Override
    public VideoRenderer.Callbacks getProxyRendererById(String id) {
        // Gives null for a uid that has no tile.
        return proxyRenderers.get(id);
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(GroupCallActivity.this) && presenter.getDefaultConfig().isUseCamera2();
    }

    private boolean captureToTexture() {
        return presenter.getDefaultConfig().isCaptureToTexture();
    }

    /**
     * Front-facing cameras are tried first and back-facing ones second; within each group the
     * first device that yields a capturer wins, with no camera events handler passed. Null means
     * no camera could be opened.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // 首先，尝试寻找前置摄像头
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // 尝试寻找后置摄像头
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    public void btJoinClick() {
        // Marks the call as in progress, joins with the user id and room id from the intent, and
        // shows the in-call controls.
        CallStatusUtil.setCallStatus(Constant.IN_CALL);
        presenter.joinRoom(mId, roomId);
        llTalkingView.setVisibility(View.VISIBLE);
    }

    public void ivTalkingHangupClick() {
        // Hang-up does not finish the activity here; that happens in the disconnect callback.
        presenter.leaveRoom();
        presenter.disconnect();
        CallStatusUtil.setCallStatus(Constant.NO_CALL);
        if (users.size() == 1) {
            //TODO 停止消息推送
        }
    }

    /**
     * Each click flips audioEnable, tells the presenter the new value and swaps the icon; the
     * video handler below works the same way for the camera.
     */
    public void ivAudioControlClick() {
        if (audioEnable) {   //静音
            presenter.setAudioEnable(false);
            ivAudioControl.setImageResource(R.mipmap.icon_audio_on);
            audioEnable = false;
        } else {
            presenter.setAudioEnable(true);
            ivAudioControl.setImageResource(R.mipmap.icon_audio_off);
            audioEnable = true;
        }
    }

    public void ivVideoControlClick() {
        if (videoEnable) {   //关闭视频
            presenter.setVideoEnable(false);
            ivVideoControl.setImageResource(R.mipmap.icon_group_video_on);
            videoEnable = false;
        } else {   //打开视频
            presenter.setVideoEnable(true);
            ivVideoControl.setImageResource(R.mipmap.icon_group_video_off);
            videoEnable = true;
        }
    }

    @Override
    public void addViewAndStartCall(String uid, boolean video, boolean audio) {
        Log.e("------------", "来创view：" + uid);
        if (relativeViews.get(uid) != null) {  //表示已经创建了
            if (maskViews.get(uid) != null) {
                maskViews.get(uid).setVisibility(View.GONE);
            }
            headAudioViews.get(uid).setVisibility(View.VISIBLE);
            if (audio) {  //不静音
                headAudioViews.get(uid).setImageResource(R.mipmap.icon_head_audio_on);
            } else {  //静音
                headAudioViews.get(uid).setImageResource(R.mipmap.icon_head_audio_off);
            }
            if (video) {  //视频正常
                videoViews.get(uid).setVisibility(View.VISIBLE);
            } else {  //视频静止
                videoViews.get(uid).setVisibility(View.INVISIBLE);
            }
            presenter.startCall(uid);
            return;
        }
        // A new tile has no mask. Children are added head image, audio icon, renderer, so the
        // renderer draws on top and, when invisible, the head image shows through.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        ImageView imageView = new ImageView(this);
        ImageView ivAudio = new ImageView(this);

        if (audio) {  //不静音
            ivAudio.setImageResource(R.mipmap.icon_head_audio_on);
        } else {  //静音
            ivAudio.setImageResource(R.mipmap.icon_head_audio_off);
        }

        SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(this);
        surfaceViewRenderer.init(rootEglBase.getEglBaseContext(), null);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        surfaceViewRenderer.setMirror(true);

        if (video) {  //视频正常
            surfaceViewRenderer.setVisibility(View.VISIBLE);
        } else {  //视频静止
            surfaceViewRenderer.setVisibility(View.INVISIBLE);
        }

        relativeLayout.addView(imageView);
        relativeLayout.addView(ivAudio);
        relativeLayout.addView(surfaceViewRenderer);

        ProxyRenderer proxyRenderer = new ProxyRenderer();
        proxyRenderer.setTarget(surfaceViewRenderer);

        relativeViews.put(uid, relativeLayout);
        headViews.put(uid, imageView);
        headAudioViews.put(uid, ivAudio);
        videoViews.put(uid, surfaceViewRenderer);
        proxyRenderers.put(uid, proxyRenderer);
        // Appending to users puts the new tile in the last grid slot; refreshVideoViews then
        // re-places all tiles for the new count.
        users.add(uid);

        wr_video_view.addView(relativeLayout);
        refreshVideoViews();
        imageView.setImageResource(R.mipmap.icon_head_rect);
        Log.e("------------", "创完了回去：" + uid);

        // The proxy renderer is registered under uid before startCall, so getProxyRendererById can
        // find it from then on.
        presenter.startCall(uid);
    }

    @Override
    public void removeView(String uid) {
        ProxyRenderer proxyRenderer = proxyRenderers.get(uid);
        SurfaceViewRenderer surfaceViewRenderer = videoViews.get(uid);
        ImageView imageView = headViews.get(uid);
        RelativeLayout relativeLayout = relativeViews.get(uid);
        ImageView ivAudio = headAudioViews.get(uid);
        ImageView ivMask = maskViews.get(uid);

        // As in disconnect, the proxy is detached before the surface is released.
        if (proxyRenderer != null) {
            proxyRenderer.setTarget(null);
        }
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.release();
        }
        proxyRenderers.remove(uid);
        videoViews.remove(uid);
        users.remove(uid);
        headViews.remove(uid);
        relativeViews.remove(uid);
        headAudioViews.remove(uid);

        relativeLayout.removeView(ivAudio);
        relativeLayout.removeView(imageView);
        relativeLayout.removeView(surfaceViewRenderer);
        if (ivMask != null) {
            relativeLayout.removeView(ivMask);
        }
        wr_video_view.removeView(relativeLayout);
        // Relayout moves the remaining tiles into the slots for the smaller count.
        refreshVideoViews();
    }

    @Override
    public void refreshViews() {
    }

    public void initVideoViews(){
        // The local user's tile is created first and so always takes slot 0, before any invited
        // placeholders.
        createInvitedView(mId);
        refreshVideoViews();
        createAllInvitedViews(new HashMap<String, String>());
        headViews.get(mId).setImageResource(R.mipmap.icon_head_rect);
    }

    @Override
    public void createAllInvitedViews(Map<String, String> map) {
        // A missing or empty invitation list creates nothing.
        if (invitedPerson == null || invitedPerson.length == 0)
            return;
        for (String uid : invitedPerson) {
            createInvitedView(uid);
        }
        refreshVideoViews();
        // Head images are set only after the single relayout pass, once every invited tile exists.
        for (String uid : invitedPerson) {
            headViews.get(uid).setImageResource(R.mipmap.icon_head_rect);
        }
    }

    /**
     * Builds a placeholder tile for someone not yet connected: the audio icon is hidden and a "not
     * answered" mask covers the head image. It does not lay itself out, so callers must call
     * refreshVideoViews afterwards; a uid that already has a tile is ignored.
     */
    public void createInvitedView(String uid) {
        if (relativeViews.get(uid) != null) {  //表示已经创建了
            return;
        }
        RelativeLayout relativeLayout = new RelativeLayout(this);
        ImageView imageView = new ImageView(this);
        ImageView ivAudio = new ImageView(this);

        ivAudio.setImageResource(R.mipmap.icon_head_audio_on);
        ivAudio.setVisibility(View.INVISIBLE);
        SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(this);
        surfaceViewRenderer.init(rootEglBase.getEglBaseContext(), null);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        surfaceViewRenderer.setMirror(true);

        surfaceViewRenderer.setVisibility(View.INVISIBLE);  //视频先不显示，默认显示头像

        ImageView ivMask = new ImageView(this);
        ivMask.setImageResource(R.mipmap.icon_not_answer);

        relativeLayout.addView(imageView);
        relativeLayout.addView(ivAudio);
        // The mask sits above the head image but below the renderer, which stays hidden until
        // addViewAndStartCall or videoOn shows it.
        relativeLayout.addView(ivMask);
        relativeLayout.addView(surfaceViewRenderer);

        ProxyRenderer proxyRenderer = new ProxyRenderer();
        proxyRenderer.setTarget(surfaceViewRenderer);

        relativeViews.put(uid, relativeLayout);
        headViews.put(uid, imageView);
        headAudioViews.put(uid, ivAudio);
        videoViews.put(uid, surfaceViewRenderer);
        proxyRenderers.put(uid, proxyRenderer);
        maskViews.put(uid, ivMask);

        users.add(uid);

        wr_video_view.addView(relativeLayout);
    }

    /**
     * Sizes and positions every tile as a square of side getWidth(count) at (getX, getY) for its
     * index. With a 1080-pixel screen and 3 users, tiles are 540 wide at (0,0), (540,0) and
     * (270,540), which centres the third tile on the second row.
     */
    public void refreshVideoViews(){
        int userSize = users.size();
        int viewHeight = getWidth(userSize);
        int viewWidth = getWidth(userSize);

        for (int i = 0; i < users.size(); i++){
            String uid = users.get(i);
            RelativeLayout relativeLayout = relativeViews.get(uid);
            ImageView imageView = headViews.get(uid);
            SurfaceViewRenderer surfaceViewRenderer = videoViews.get(uid);
            ImageView ivAudio = headAudioViews.get(uid);
            ImageView ivMask = maskViews.get(uid);

            // A uid without a complete tile is skipped but still holds its index, so later tiles
            // keep their slots.
            if (relativeLayout != null && imageView != null && surfaceViewRenderer != null){
                FrameLayout.LayoutParams relativeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                relativeLp.height = viewHeight;
                relativeLp.width = viewWidth;
                relativeLp.leftMargin = getX(userSize, i);
                relativeLp.topMargin = getY(userSize, i);
                relativeLayout.setLayoutParams(relativeLp);

                RelativeLayout.LayoutParams imageViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageViewLp.height = viewHeight;
                imageViewLp.width = viewWidth;
                imageView.setLayoutParams(imageViewLp);
                // The head image, renderer and mask share one params object, so all three fill the
                // whole tile.
                surfaceViewRenderer.setLayoutParams(imageViewLp);
                if (ivMask != null) {
                    ivMask.setLayoutParams(imageViewLp);
                }

                RelativeLayout.LayoutParams ivAudioLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The audio icon is a tenth of the tile's size, pinned bottom-right with 20-pixel
                // margins.
                ivAudioLp.height = viewHeight / 10;
                ivAudioLp.width = viewWidth / 10;
                ivAudioLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ivAudioLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ivAudioLp.rightMargin = 20;
                ivAudioLp.bottomMargin = 20;
                ivAudio.setLayoutParams(ivAudioLp);
            }
        }
    }

    @Override
    public String getSessionKey() {
        return roomId;
    }

    @Override
    public void audioOn(String uid) {
        // These four handlers assume uid already has a tile; the icon or renderer visibility
        // changes without any relayout.
        headAudioViews.get(uid).setImageResource(R.mipmap.icon_head_audio_on);
    }

    @Override
    public void audioOff(String uid) {
        headAudioViews.get(uid).setImageResource(R.mipmap.icon_head_audio_off);
    }

    @Override
    public void videoOn(String uid) {
        videoViews.get(uid).setVisibility(View.VISIBLE);
    }

    @Override
    public void videoOff(String uid) {
        videoViews.get(uid).setVisibility(View.INVISIBLE);
    }

    @Override
    public void numberOfParticipantsChanged(int count) {

    }

    /**
     * Up to four tiles use a 2-column grid (half the screen width); five or more use a 3-column
     * grid (a third).
     */
    private int getWidth(int count) {
        int width;
        if (count <= 4) {
            width = mScreenWidth / 2;
        } else if (count <= 9) {
            width = mScreenWidth / 3;
        } else {
            width = mScreenWidth / 3;
        }
        return width;
    }

    /**
     * Column offset from the tile index, centring a short last row. For 5 tiles on a 1080 screen,
     * indices 0–2 sit at 0, 360 and 720, and indices 3 and 4 at 180 and 540. For 7, index 6 goes
     * to 360; for 8, indices 6 and 7 go to 180 and 540.
     */
    private int getX(int count, int num) {
        int x;
        if (count <= 4) {
            if (count == 3 && num == 2) {
                x = mScreenWidth / 4;
            } else {
                x = num % 2 * mScreenWidth / 2;
            }
        } else if (count <= 9) {
            if (count == 5) {
                if (num == 3) {
                    x = mScreenWidth / 6;
                } else if (num == 4) {
                    x = mScreenWidth / 2;
                } else {
                    x = num % 3 * mScreenWidth / 3;
                }
            } else if (count == 7 && num == 6) {
                x = mScreenWidth / 3;
            } else if (count == 8) {
                if (num == 6) {
                    x = mScreenWidth / 6;
                } else if (num == 7) {
                    x = mScreenWidth / 2;
                } else {
                    x = num % 3 * mScreenWidth / 3;
                }
            } else {
                x = num % 3 * mScreenWidth / 3;
            }
        } else {
            x = 0;
        }
        return x;
    }

    /**
     * Row offset, centring the rows vertically in the square area. With a 1080 screen: 1–2 tiles
     * sit at 270 (one 540-high row centred); 5–6 tiles use rows at 180 and 540, spanning 180 to
     * 900; 7–9 tiles use rows at 0, 360 and 720.
     */
    private int getY(int count, int num) {
        int y;
        if (count < 3){
            y = mScreenWidth / 4;
        }else if (count < 5) {
            if (num < 2) {
                y = 0;
            } else {
                y = mScreenWidth / 2;
            }
        }else if (count < 7) {
            if (num < 3) {
                y = mScreenWidth / 2 - mScreenWidth / 3;
            } else {
                y = mScreenWidth / 2;
            }
        }else if (count <= 9){
            if (num < 3) {
                y = 0;
            } else if (num < 6) {
                y = mScreenWidth / 3;
            } else {
                y = mScreenWidth / 3 * 2;
            }
        }else {
            y = 0;
        }
        return y;
    }

    private View rlBottomShare;      //底部布局
    private int rlTopShareHeight;
    private ObjectAnimator bottomUpAnimation, bottomPullAnimation;


    /**
     * Builds two translationY animators for rlBottomShare: up by rlTopShareHeight over 500 ms and
     * back down over 1000 ms, both easing in and out.
     */
    private void initAnimation() {
        bottomUpAnimation = ObjectAnimator.ofFloat(rlBottomShare, "translationY", -rlTopShareHeight)
                .setDuration(500);
        bottomUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        bottomPullAnimation = ObjectAnimator.ofFloat(rlBottomShare, "translationY", +rlTopShareHeight)
                .setDuration(1000);
        bottomPullAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    }


}
