/*
 * Runs the one-to-one call screen against the test signalling server from CallTestBase, in both
 * roles. As the caller it is A calling B; as the callee it is B being rung by A. Test clients on
 * the "call" endpoint register as the other party and send or read signalling messages. Each test
 * launches the screen through a MainActivity button via start(), which sets the field a that the
 * helpers click and read. It then checks the server's messages, the log text, the local broadcasts
 * gathered in broadcasts, and the call status. The call timer is moved forward by idling the main
 * looper for a fixed time.
 */
package com.velvetra.demo.one2one;

import static com.velvetra.demo.Constant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.CallTestBase;
import com.velvetra.demo.R;
import com.velvetra.demo.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class One2OneActivityTest extends CallTestBase {
    /**
     * Minimal SDP offer with a single audio line; the test clients send it as their own offer or
     * answer.
     */
    private static final String OFFER = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n";
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The call screen of the current test; set by start() and used by every helper below.
     */
    private One2OneActivity a;

    /**
     * Registered before each test, so every local broadcast with one of these actions is kept in
     * order for awaitBroadcast.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BROADCAST_SOCKET_STOP_CALL, BROADCAST_SOCKET_CANCEL_CALL,
                BROADCAST_SOCKET_CALL_RESPONSE_REJECTED, BROADCAST_SOCKET_CALL_RESPONSE_BUSY,
                BROADCAST_SOCKET_STOP_COMMUNICATION, ONE2ONE_PERMISSION_NOT_GRANTED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A caller A calls B, B accepts: waiting, the answer, the timer; hang up stops the call */
    @Test
    public void caller() throws Exception {
        // B has to be registered first, or the server would turn A's call down.
        Client b = register("B");
        start(R.id.btCall);
        JsonObject call = await(received, "call");
        assertEquals("A", call.get("from").getAsString());
        assertEquals("B", call.get("to").getAsString());
        assertTrue(call.get("sdpOffer").getAsString().startsWith("v=0"));
        assertEquals("A", await(b.messages, "incomingCall").get("from").getAsString());
        awaitLog("呼叫信息已发送至信令服务器");
        assertEquals(CALLING_STATUS_WAITING, text(R.id.tv_status));
        b.tell("incomingCallResponse", "from", "A", "callResponse", "accept", "sdpOffer", OFFER);
        awaitLog("呼叫方开始通话");
        awaitLog("ICE connected");
        assertEquals(IN_CALL, CallStatusUtil.getCallStatus());
        // Advancing the main looper clock by 5 s moves the call timer by exactly 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, a.getCallingDuration());
        click(R.id.bt_hang_up);
        // The stop-call broadcast carries the elapsed duration, here 5.
        assertEquals(5, awaitBroadcast(BROADCAST_SOCKET_STOP_CALL).getLongExtra(CALLING_DURATION, 0));
        await(received, "stop");
        // The server passes the stop on to B as stopCommunication.
        await(b.messages, "stopCommunication");
        closes();
    }

    /** A cancels before the answer; a call to an unregistered and to a busy B closes the screen */
    @Test
    public void callerCancelsOrIsTurnedDown() throws Exception {
        Client b = register("B");
        start(R.id.btCall);
        awaitLog("呼叫信息已发送至信令服务器");
        click(R.id.bt_hang_up);
        awaitBroadcast(BROADCAST_SOCKET_CANCEL_CALL);
        await(received, "stop");
        await(b.messages, "stopCommunication");
        closes();
        b.closeBlocking();
        // Waits until B is gone from the server, so the next call finds B unregistered.
        waitUntil(() -> server.getConnections().isEmpty());
        start(R.id.btCall);
        // A call to an unregistered B comes back as rejected.
        awaitBroadcast(BROADCAST_SOCKET_CALL_RESPONSE_REJECTED);
        closes();
        waitUntil(() -> server.getConnections().isEmpty());
        b = register("B");
        // C calls the newly registered B first, making B busy before A calls.
        register("C").tell("call", "from", "C", "to", "B", "sdpOffer", OFFER);
        await(b.messages, "incomingCall");
        start(R.id.btCall);
        awaitBroadcast(BROADCAST_SOCKET_CALL_RESPONSE_BUSY);
        closes();
    }

    /** B waits for A: it rings, accept sends the offer, startCommunication starts, A's stop ends it */
    @Test
    public void callee() throws Exception {
        Client caller = ring();
        click(R.id.bt_accept);
        JsonObject response = await(received, "incomingCallResponse");
        assertEquals("accept", response.get("callResponse").getAsString());
        assertTrue(response.get("sdpOffer").getAsString().startsWith("v=0"));
        // The caller is waiting for its second callResponse message, which carries "accepted".
        assertEquals("accepted", await(caller.messages, "callResponse", 2).get("response").getAsString());
        awaitLog("被呼叫方开始通话");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ch_timer).getVisibility());
        assertEquals(IN_CALL, CallStatusUtil.getCallStatus());
        // Three seconds of looper time give a duration of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, a.getCallingDuration());
        caller.tell("stop");
        awaitBroadcast(BROADCAST_SOCKET_STOP_COMMUNICATION);
        closes();
    }

    /** B rejects A's call: the server gets the rejection, A gets rejected, the screen closes */
    @Test
    public void calleeRejects() throws Exception {
        Client caller = ring();
        click(R.id.bt_reject);
        assertEquals("reject", await(received, "incomingCallResponse").get("callResponse").getAsString());
        assertEquals("rejected", await(caller.messages, "callResponse", 2).get("response").getAsString());
        closes();
    }

    /** A refused camera: ONE2ONE_PERMISSION_NOT_GRANTED, the screen closes without connecting */
    @Test
    public void permissionRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start(R.id.btCall);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        awaitBroadcast(ONE2ONE_PERMISSION_NOT_GRANTED);
        closes();
        // Nothing reached the server, because the screen closed before connecting.
        assertTrue(received.isEmpty());
    }

    /** Clicks MainActivity's button and builds the call screen from the intent it sends */
    private void start(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        a = Robolectric.buildActivity(One2OneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** B's screen registers, a plain A calls it and it rings */
    private Client ring() throws Exception {
        start(R.id.btIncomingCall);
        // B's screen registers itself as soon as it is set up.
        assertEquals("B", await(received, "register").get("name").getAsString());
        Client caller = register("A");
        caller.tell("call", "from", "A", "to", "B", "sdpOffer", OFFER);
        // The status text changes to ringing once the server delivers A's call.
        waitUntil(() -> CALLING_STATUS_RINGING.equals(text(R.id.tv_status)));
        assertEquals("A", text(R.id.tv_peer_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_accept).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_reject).getVisibility());
        return caller;
    }

    private Client register(String name) throws Exception {
        // A test client on the "call" endpoint; it waits for registerResponse so the name is known
        // to the server before the method returns.
        Client client = client("call");
        client.tell("register", "name", name);
        await(client.messages, "registerResponse");
        return client;
    }

    private Intent awaitBroadcast(String action) {
        waitUntil(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the first matching broadcast received, not the latest.
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private static void awaitLog(String message) {
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg)));
    }

    /**
     * Every ending path must both finish the screen and reset the call status to NO_CALL.
     */
    private void closes() {
        waitUntil(a::isFinishing);
        assertEquals(NO_CALL, CallStatusUtil.getCallStatus());
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
