/*
 * Main demo screen that starts one-to-one or group calls as hard-coded users and logs
 * signalling-socket events. onCreate looks up the buttons, attaches click handlers and registers a
 * local broadcast receiver, in that order. Each click builds an Intent with fixed user, peer or
 * room extras and starts One2OneActivity or GroupCallActivity. The receiver only writes a log line
 * for each socket or call-state action it gets. onDestroy unregisters it. The presenter does no
 * work.
 */
package com.velvetra.demo.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.Constant;
import com.velvetra.demo.LocalReceiver;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;
import com.velvetra.demo.one2one.One2OneActivity;

/**
 * Mosby MVP activity that is both the host of MainPresenter and its MainView, though MainView
 * declares no methods.
 */
public class MainActivity extends MvpActivity<MainView, MainPresenter> implements MainView {
    private static final String TAG = MainActivity.class.getName();

    //Button
    private Button btCall, btIncomingCall, btGroupCall, btGroupCallB, btGroupCallC, btGroupCallD;

    /**
     * Set in setLocalReceiver. onDestroy uses it again to unregister the same localReceiver
     * instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;
    //Invited Person
    private String[] invitedPerson = new String[]{"A", "B", "C", "D"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        // findView must run before setListener, because setListener calls methods on the button
        // fields, which stay null until findView assigns them.
        findView();
        setListener();
        setLocalReceiver();
    }

    @Override
    protected void onDestroy() {
        // Removes the registration made in setLocalReceiver, so LocalBroadcastManager keeps no
        // reference to this finished activity's receiver.
        localBroadcastManager.unregisterReceiver(localReceiver);
        super.onDestroy();
    }

    @Override
    @NonNull
    public MainPresenter createPresenter() {
        // Mosby calls this to get the presenter. The Application is passed in, but MainPresenter's
        // constructor ignores it.
        return new MainPresenter(getApplication());
    }

    protected void findView() {
        // Each ID must exist in activity_main. Otherwise findViewById returns null and setListener
        // fails with a NullPointerException.
        btCall = findViewById(R.id.btCall);
        btIncomingCall = findViewById(R.id.btIncomingCall);

        btGroupCall = findViewById(R.id.bt_group_call);
        btGroupCallB = findViewById(R.id.bt_group_call_b);
        btGroupCallC = findViewById(R.id.bt_group_call_c);
        btGroupCallD = findViewById(R.id.bt_group_call_d);
    }

    //监听器
    protected void setListener() {
        btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btCallClick();
            }
        });
        btIncomingCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btIncomingCallClick();
            }
        });

        //GroupCall: user A
        btGroupCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four group buttons build the same Intent except for operation and mId. All
                // of them send room "6666" and the same four-name invitedPerson array, so
                // instances started as A, B, C and D on separate devices target one room.
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                // Only user A joins at once; B, C and D all start with an incoming call.
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_JOIN_IN);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "A");
                startActivity(intent);
            }
        });

        //user B
        btGroupCallB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                // B, C and D differ from A only in GROUP_CALL_INCOMING and their own mId.
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "B");
                startActivity(intent);
            }
        });

        //user C
        btGroupCallC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "C");
                startActivity(intent);
            }
        });

        //user D
        btGroupCallD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "D");
                startActivity(intent);
            }
        });

    }

    protected void setLocalReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only the eight socket and call-state actions added below are delivered to this
        // receiver's handle method.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BROADCAST_SOCKET_CONNECTED);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_CLOSED);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_ERROR);

        intentFilter.addAction(Constant.BROADCAST_SOCKET_CALL_RESPONSE_SUCCESS);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_CALL_RESPONSE_WAITING);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_CANCEL_CALL);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_START_COMMUNICATION);
        intentFilter.addAction(Constant.BROADCAST_SOCKET_STOP_CALL);

        localReceiver = new LocalReceiver(new LocalReceiver.ResultHandler() {
            @Override
            public void handle(Intent intent) {
                // A null action returns early, because switching on a null String throws a
                // NullPointerException.
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Every matched case only logs at error level under the same tag. No case changes
                // the UI, the presenter or any field.
                switch (action) {
                    //socket连接成功
                    case Constant.BROADCAST_SOCKET_CONNECTED:
                        Log.e("-------", "socket连接成功");
                        break;

                    //socket连接关闭
                    case Constant.BROADCAST_SOCKET_CLOSED:
                        Log.e("-------", "socket连接关闭");
                        break;

                    //socket连接异常
                    case Constant.BROADCAST_SOCKET_ERROR:
                        Log.e("-------", "socket连接异常");
                        break;

                    //呼叫方开始通话
                    case Constant.BROADCAST_SOCKET_CALL_RESPONSE_SUCCESS:
                        Log.e("-------", "呼叫方开始通话");
                        break;

                    //呼叫信息已发送至信令服务器
                    case Constant.BROADCAST_SOCKET_CALL_RESPONSE_WAITING:
                        Log.e("-------", "呼叫信息已发送至信令服务器");
                        break;

                    //呼叫方取消拨打
                    case Constant.BROADCAST_SOCKET_CANCEL_CALL:
                        Log.e("-------", "呼叫方取消拨打");
                        break;

                    //被呼叫方开始通话
                    case Constant.BROADCAST_SOCKET_START_COMMUNICATION:
                        Log.e("-------", "被呼叫方开始通话");
                        break;

                    //主动挂断
                    case Constant.BROADCAST_SOCKET_STOP_CALL:
                        Log.e("-------", "主动挂断");
                        break;

                    // Reached only by an action outside the eight cases, and it does nothing.
                    default:
                        break;
                }
            }
        });
        // Registered once per onCreate and paired with the unregister call in onDestroy. Without
        // that call, the registration would outlive the activity.
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }


    /**
     * Starts the one-to-one screen as user A calling peer B. Its extras use Constant keys, not the
     * literal strings the group buttons use.
     */
    protected void btCallClick() {
        //one2one Dialing
        Intent intent = new Intent(MainActivity.this, One2OneActivity.class);
        // Extra keys are case-sensitive, so ONE2ONE_OPERATION ("OPERATION") and the group calls'
        // "operation" are different keys.
        intent.putExtra(Constant.USERCODE, "A");
        intent.putExtra(Constant.ONE2ONE_PEER, "B");
        intent.putExtra(Constant.ONE2ONE_OPERATION, Constant.ONE2ONE_OPERATION_CALL);
        startActivity(intent);
    }

    /**
     * Starts the one-to-one screen as user B, with peer A and the ring operation.
     */
    protected void btIncomingCallClick() {
        //one2one Incoming
        Intent intent = new Intent(MainActivity.this, One2OneActivity.class);
        // Mirrors btCallClick with user and peer swapped and the ring operation, so one device
        // acting as A and another as B form a pair.
        intent.putExtra(Constant.USERCODE, "B");
        intent.putExtra(Constant.ONE2ONE_PEER, "A");
        intent.putExtra(Constant.ONE2ONE_OPERATION, Constant.ONE2ONE_OPERATION_RING);
        startActivity(intent);
    }


}
