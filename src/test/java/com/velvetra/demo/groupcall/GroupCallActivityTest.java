/*
 * Drives the group call screen end to end under Robolectric against the test signalling server
 * that CallTestBase provides. Each test starts GroupCallActivity from the intent a real
 * MainActivity button sends. It then steers the call through test websocket clients, which join
 * room 6666 as other members, and checks four things: the tile views, the log lines the activity
 * and PeerConnectionClient write, the messages the server receives, and the call and audio state.
 * ICE progress is read from the PeerConnectionClient log by counting lines, so it only ever grows
 * within a test. Tiles are read by child index: child 1 is the audio badge, child 2 is the overlay
 * for a member not yet present, and the last child is the video renderer.
 */
package com.velvetra.demo.groupcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.CallTestBase;
import com.velvetra.demo.Constant;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.demo.main.MainActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class GroupCallActivityTest extends CallTestBase {
    /**
     * Robolectric application whose system services (camera, audio, connectivity) the tests shadow
     * or read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up a real MainActivity, clicks the given button and returns the intent it
     * started, so the call screen gets exactly the extras the main screen puts in.
     */
    private Intent intent(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent that MainActivity's button sends, and the group call built from it */
    private ActivityController<GroupCallActivity> start(int buttonId) {
        // setup() runs the whole lifecycle up to a visible, resumed activity.
        return Robolectric.buildActivity(GroupCallActivity.class, intent(buttonId)).setup();
    }

    /** A, with a front camera, joined to room 6666 and its sending peer ICE-connected */
    private GroupCallActivity inRoomAsA() {
        // Registers one front-facing camera under id "0" before the activity starts, so the local
        // video source has a front lens to open; inRoomAsA must do this before start().
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        // Exactly one CONNECTED line for A means A's sending peer has finished ICE once.
        waitUntil(() -> iceConnected("A") == 1);
        return activity;
    }

    /**
     * Counts rather than tests for presence, so the reconnect tests can wait for a second
     * CONNECTED line for the same peer (count 2). The message must match exactly.
     */
    private static long iceConnected(String peer) {
        return ShadowLog.getLogsForTag("PeerConnectionClient").stream()
                .filter(l -> l.msg.equals("IceConnectionState " + peer + ": CONNECTED")).count();
    }

    /**
     * The activity logs what it shows to the user under this tag, so a test can check on-screen
     * events by their exact text.
     */
    private static boolean shown(String msg) {
        return ShadowLog.getLogsForTag("GroupCallActivity-----").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /**
     * A test client on the "groupcall" endpoint that joins room 6666 and waits for its
     * existingParticipants reply, so later steps run with that member already in the room.
     */
    private Client member(String name) throws InterruptedException {
        Client client = client("groupcall");
        client.tell("joinRoom", "name", name, "room", "6666");
        await(client.messages, "existingParticipants");
        return client;
    }

    private static ViewGroup tiles(GroupCallActivity activity) {
        return activity.findViewById(R.id.wr_video_view);
    }

    /**
     * Children are in the order the tiles were added; tile 0 is the local user's own.
     */
    private static ViewGroup tile(GroupCallActivity activity, int i) {
        return (ViewGroup) tiles(activity).getChildAt(i);
    }

    private static ImageView badge(ViewGroup tile) {
        return (ImageView) tile.getChildAt(1);
    }

    private static SurfaceViewRenderer video(ViewGroup tile) {
        return (SurfaceViewRenderer) tile.getChildAt(tile.getChildCount() - 1);
    }

    /**
     * Compares icons by the resource id the drawable was created from, not by bitmap.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int audioMode() {
        return app.getSystemService(AudioManager.class).getMode();
    }

    /** Join as A with B in: tiles A–D, joinRoom, own camera and B's stream shown, offers answered, ICE up */
    @Test
    public void joinAsA() throws Exception {
        // B joins and mutes before A exists, so A can only learn B's muted state from the room it
        // joins.
        member("B").tell("audioOff");
        // Waits until the server has the audioOff, so it is in place before A joins.
        await(received, "audioOff");
        GroupCallActivity activity = inRoomAsA();
        // One tile per invited person, A to D, with A's own tile first.
        assertEquals(4, tiles(activity).getChildCount());
        // The second joinRoom is A's, because the server recorded B's joinRoom first.
        JsonObject join = await(received, "joinRoom", 2);
        assertEquals("A", join.get("name").getAsString());
        assertEquals("6666", join.get("room").getAsString());
        JsonObject offer = await(received, "receiveVideoFrom");
        assertEquals("A", offer.get("sender").getAsString());
        String sdp = offer.get("sdpOffer").getAsString();
        // The trailing space requires payload type 98 to be listed first on the video line,
        // followed by others, and the offer must carry a start bitrate of 100.
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 98 ") && sdp.contains("start-bitrate=100"));
        // The receiving peer for B's stream has connected.
        waitUntil(() -> iceConnected("B") == 1);
        assertTrue(video(tile(activity, 0)).getFrameCount() > 0);
        ViewGroup b = tile(activity, 1);
        // The overlay at child 2 is hidden because B is actually in the room.
        assertEquals(View.GONE, b.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, badge(b).getVisibility());
        assertEquals(R.mipmap.icon_head_audio_off, image(badge(b)));
        assertTrue(video(b).getFrameCount() > 0);
        assertEquals(Constant.IN_CALL, CallStatusUtil.getCallStatus());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode());
    }

    /** Incoming as B: the panel is shown; pick up joins */
    @Test
    public void incomingPickUpJoins() {
        // Button bt_group_call_b opens the screen as invitee B with the incoming panel up.
        GroupCallActivity activity = start(R.id.bt_group_call_b).get();
        View panel = activity.findViewById(R.id.rl_incoming);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Waiting for the socket first makes the zero-join check meaningful: joining waits for
        // pick-up, not just for the connection.
        waitUntil(() -> shown("Connected"));
        assertEquals(0, count(received, "joinRoom"));
        activity.findViewById(R.id.iv_ring_pickup).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("B", await(received, "joinRoom").get("name").getAsString());
        waitUntil(() -> iceConnected("B") == 1);
    }

    /** Picked up before the socket is connected: joins once it is */
    @Test
    public void incomingPickedUpBeforeConnectedJoinsOnceConnected() {
        // Only create() runs here, so the pick-up click lands before the rest of the lifecycle and
        // before the socket is connected.
        ActivityController<GroupCallActivity> controller =
                Robolectric.buildActivity(GroupCallActivity.class, intent(R.id.bt_group_call_b)).create();
        controller.get().findViewById(R.id.iv_ring_pickup).performClick();
        controller.start().postCreate(null).resume().visible();
        assertEquals("B", await(received, "joinRoom").get("name").getAsString());
        waitUntil(() -> iceConnected("B") == 1);
        // Exactly one joinRoom: the pick-up and the later connection must not each send one.
        assertEquals(1, count(received, "joinRoom"));
    }

    /** Incoming as B: hang off sends leaveRoom, disconnects and finishes; no call any more */
    @Test
    public void incomingHangOffLeaves() {
        GroupCallActivity activity = start(R.id.bt_group_call_b).get();
        waitUntil(() -> shown("Connected"));
        activity.findViewById(R.id.iv_ring_hang_off).performClick();
        await(received, "leaveRoom");
        assertTrue(activity.isFinishing());
        // The server has seen the app's socket close.
        waitUntil(() -> server.getConnections().isEmpty());
        // No joinRoom was ever sent, since B never picked up.
        assertEquals(0, count(received, "joinRoom"));
        assertEquals(Constant.NO_CALL, CallStatusUtil.getCallStatus());
    }

    /** A member arrives, turns audio and video off and on, and leaves: its tile follows; its peer's late local description is dropped */
    @Test
    public void memberArrivesTogglesAndLeaves() throws Exception {
        GroupCallActivity activity = inRoomAsA();
        Client e = member("E");
        // E is not on the invited list, so a fifth tile is appended for E.
        waitUntil(() -> tiles(activity).getChildCount() == 5);
        ViewGroup tile = tile(activity, 4);
        waitUntil(() -> video(tile).getFrameCount() > 0);
        e.tell("audioOff");
        waitUntil(() -> image(badge(tile)) == R.mipmap.icon_head_audio_off);
        e.tell("videoOff");
        waitUntil(() -> video(tile).getVisibility() == View.INVISIBLE);
        e.tell("audioOn");
        waitUntil(() -> image(badge(tile)) == R.mipmap.icon_head_audio_on);
        e.tell("videoOn");
        waitUntil(() -> video(tile).getVisibility() == View.VISIBLE);
        // Reads the presenter's private map of peers by member name through reflection, to hold on
        // to E's event callback before E leaves.
        Field peers = GroupCallPresenter.class.getDeclaredField("peerConnections");
        peers.setAccessible(true);
        PeerConnectionClient.PeerConnectionEvents peer = (PeerConnectionClient.PeerConnectionEvents)
                ((Map<?, ?>) peers.get(GroupCallPresenter.getInstance(app))).get("E");
        e.tell("leaveRoom");
        waitUntil(() -> tiles(activity).getChildCount() == 4);
        // Simulates E's peer producing an offer after E has left; the test passes only if this
        // call returns without throwing.
        peer.onLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, ""));
    }

    /** Own mute and video off, then on again: button icons, own tile, and the server told */
    @Test
    public void ownAudioAndVideoToggle() {
        GroupCallActivity activity = inRoomAsA();
        View audio = activity.findViewById(R.id.iv_audio_control);
        View video = activity.findViewById(R.id.iv_video_control);
        ViewGroup own = tile(activity, 0);
        audio.performClick();
        video.performClick();
        await(received, "audioOff");
        await(received, "videoOff");
        // After muting, the audio button shows the "on" icon, which is the action a click would
        // take next; the video button follows the same rule.
        assertEquals(R.mipmap.icon_audio_on, image(audio));
        assertEquals(R.mipmap.icon_group_video_on, image(video));
        assertEquals(R.mipmap.icon_head_audio_off, image(badge(own)));
        // The own renderer is made INVISIBLE rather than GONE, so the tile keeps its place.
        assertEquals(View.INVISIBLE, video(own).getVisibility());
        audio.performClick();
        video.performClick();
        await(received, "audioOn");
        await(received, "videoOn");
        assertEquals(R.mipmap.icon_audio_off, image(audio));
        assertEquals(R.mipmap.icon_head_audio_on, image(badge(own)));
        assertEquals(View.VISIBLE, video(own).getVisibility());
        assertEquals(2, video(own).getFrameCount());
    }

    /** Invite list: ticks stop at nine, closing makes placeholder tiles, and it will not open at nine */
    @Test
    public void inviteList() {
        GroupCallActivity activity = inRoomAsA();
        View invite = activity.findViewById(R.id.iv_invite_button);
        View panel = activity.findViewById(R.id.rl_user_list);
        invite.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_user_list);
        // A RecyclerView lays out nothing on its own here, and findViewHolderForAdapterPosition
        // returns null for rows that were never laid out; a 1000 by 5000 layout brings all needed
        // rows into being.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        // Clicks positions 1 to 9. The click on position 9 hits the limit: it shows the limit
        // toast and leaves that row unticked, while position 8 stays the last one ticked.
        for (int i = 1; i < 10; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        assertEquals("通话人数上限为9人", ShadowToast.getTextOfLatestToast());
        View lastBox = list.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.iv_checkbox);
        assertEquals(R.mipmap.icon_checked, image(lastBox));
        assertEquals(R.mipmap.icon_check_none,
                image(list.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.iv_checkbox)));
        // Closing the list turns the ticked people into placeholder tiles, bringing the grid to
        // nine.
        invite.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(9, tiles(activity).getChildCount());
        // The overlay at child 2 shows on the placeholder tile, because that person has not
        // joined.
        assertEquals(View.VISIBLE, tile(activity, 8).getChildAt(2).getVisibility());
        // With nine tiles, the invite button does not open the panel and shows a different toast
        // instead.
        invite.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("通话人数已达上限", ShadowToast.getTextOfLatestToast());
    }

    /** Hang up: leaveRoom reaches the server, the socket closes, the activity finishes, NO_CALL */
    @Test
    public void hangUp() {
        GroupCallActivity activity = inRoomAsA();
        activity.findViewById(R.id.iv_talking_hangup).performClick();
        await(received, "leaveRoom");
        assertTrue(activity.isFinishing());
        assertEquals(Constant.NO_CALL, CallStatusUtil.getCallStatus());
        // Hanging up restores the normal audio mode that joining had switched to in-communication.
        assertEquals(AudioManager.MODE_NORMAL, audioMode());
        waitUntil(() -> server.getConnections().isEmpty());
    }

    /** Join refused because A is already in the room: shown, leaveRoom sent, the activity finishes */
    @Test
    public void joinRefused() throws Exception {
        // A test client takes the name A in room 6666 first, so the app's own joinRoom as A is
        // refused.
        member("A");
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        waitUntil(() -> shown("com.velvetra.demo.SOCKET_JOIN_ROOM_REJECTED"));
        // Even a refused join ends with leaveRoom before the screen finishes.
        await(received, "leaveRoom");
        assertTrue(activity.isFinishing());
    }

    /** checkFailed, pushed to B before pick-up, is shown (the app sends outside a room only just before it closes) */
    @Test
    public void checkFailedShown() {
        GroupCallActivity activity = start(R.id.bt_group_call_b).get();
        // Waiting for exactly one connection lets the next line pick the app's socket without
        // searching.
        waitUntil(() -> shown("Connected") && server.getConnections().size() == 1);
        // Pushes checkFailed straight from the server to the app, while B has not picked up and so
        // is in no room.
        server.getConnections().iterator().next().send("{\"id\":\"checkFailed\",\"message\":\"x\"}");
        waitUntil(() -> shown("com.velvetra.demo.SERVER_AUTH_FAILED"));
        // An authentication failure is only shown; it does not end the screen.
        assertFalse(activity.isFinishing());
    }

    /** The presenter's calls that the app itself does not make reach the attached view */
    @Test
    public void presenterCallsReachTheView() {
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        GroupCallPresenter presenter = GroupCallPresenter.getInstance(app);
        // Driven on the presenter singleton directly: removing D and refreshing drops the grid
        // from four tiles to three.
        presenter.removeView("D");
        presenter.refreshViews();
        assertEquals(3, tiles(activity).getChildCount());
        // With an empty map, the tile count goes back to four.
        presenter.createAllInvitedViews(new HashMap<>());
        assertEquals(4, tiles(activity).getChildCount());
        // A session key that is not the room's, 7777 against 6666, is ignored; only the matching
        // key finishes the activity.
        presenter.disconnectBySessionKey("7777");
        assertFalse(activity.isFinishing());
        presenter.disconnectBySessionKey("6666");
        assertTrue(activity.isFinishing());
    }

    /** Drops the app's socket without a close frame (the client sees 1006) */
    private void dropApp(Client other) {
        // Leaves the given client's connection alone and kills every other one, which is the
        // app's. Closing the connection without a close frame makes the app see code 1006, an
        // abnormal close.
        for (WebSocket conn : server.getConnections()) {
            if (!conn.getRemoteSocketAddress().equals(other.getLocalSocketAddress())) {
                ((WebSocketImpl) conn).closeConnection(1006, "network lost");
            }
        }
    }

    /** Reconnect after an abnormal close: accepted while B keeps the room (peers rebuilt), rejected once alone (leaves) */
    @Test
    public void reconnect() throws Exception {
        // Reports an active Wi-Fi network, so after the drop the app finds a network and tries to
        // reconnect.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GroupCallActivity activity = inRoomAsA();
        Client b = member("B");
        waitUntil(() -> iceConnected("B") == 1);
        dropApp(b);
        JsonObject reconnect = await(received, "reconnect");
        assertEquals("A", reconnect.get("name").getAsString());
        assertEquals("6666", reconnect.get("room").getAsString());
        // A second CONNECTED line for each of A and B shows both peers were rebuilt after the
        // reconnect.
        waitUntil(() -> iceConnected("A") == 2 && iceConnected("B") == 2);
        assertEquals(4, tiles(activity).getChildCount());
        // B leaves for real, so B's tile is removed and A is alone in the room.
        b.closeBlocking();
        waitUntil(() -> tiles(activity).getChildCount() == 3);
        dropApp(b);
        // The second reconnect is rejected because the room is now empty, which leads to leaveRoom
        // and finish.
        await(received, "reconnect", 2);
        await(received, "leaveRoom");
        waitUntil(activity::isFinishing);
    }

    /** Hang-up while the network is polled after an abnormal close: it ends at once, and nothing reconnects */
    @Test
    public void hangUpWhileWaitingForNetwork() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Keeps the current network to put back after the hang-up.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        GroupCallActivity activity = inRoomAsA();
        // With no active network, the reconnect waits for the network to return instead of
        // sending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A fresh test client is made only so dropApp has an address to spare; every other
        // connection is the app's.
        dropApp(client("groupcall"));
        waitUntil(() -> shown("com.velvetra.demo.SOCKET_NET_FLUCTUATION"));
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.iv_talking_hangup).performClick();
        // The hang-up must not block on the network wait; five seconds is the bound allowed.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(activity.isFinishing());
        // Bringing the network back afterwards checks that the ended call does not reconnect: the
        // socket closes and no reconnect reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitUntil(() -> shown("com.velvetra.demo.SOCKET_CLOSED"));
        assertEquals(0, count(received, "reconnect"));
    }

    /** Permissions refused: the dialog; confirm opens the app's settings, cancel finishes */
    @Test
    public void permissionsRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first result is a denial, which is enough to bring up the refusal dialog even though
        // the other is granted.
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Opening the settings keeps the call screen alive; a second denied result then brings the
        // dialog back.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Constant.NO_CALL, CallStatusUtil.getCallStatus());
        // After cancelling, no socket is left open on the server.
        assertTrue(server.getConnections().isEmpty());
    }

    /**
     * Expected left,top margins of each tile, as "x,y" pairs, for 1 to 9 tiles; entry n-1 is used
     * for n tiles. For example, with 3 tiles, two sit on the top row at x 0 and 540, and the third
     * is centred below at x 270, y 540.
     */
    private static final String[] GRID = {
            "0,270",
            "0,270 540,270",
            "0,0 540,0 270,540",
            "0,0 540,0 0,540 540,540",
            "0,180 360,180 720,180 180,540 540,540",
            "0,180 360,180 720,180 0,540 360,540 720,540",
            "0,0 360,0 720,0 0,360 360,360 720,360 360,720",
            "0,0 360,0 720,0 0,360 360,360 720,360 180,720 540,720",
            "0,0 360,0 720,0 0,360 360,360 720,360 0,720 360,720 720,720"};

    /** The grid for 1–9 tiles on a 1080 px wide screen, as GroupCallActivity's getWidth/getX/getY give it */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void grid() {
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        // Removing the three invitees leaves only the own tile, so the loop starts from one.
        for (String uid : new String[]{"B", "C", "D"}) {
            activity.removeView(uid);
        }
        for (int n = 1; n <= 9; n++) {
            if (n > 1) {
                // Adds one tile per step with names from B onward: n 2 adds 'B', and n 9 adds 'I'.
                activity.createInvitedView(String.valueOf((char) ('A' + n - 1)));
            }
            activity.refreshVideoViews();
            String[] xy = GRID[n - 1].split(" ");
            // Up to four tiles sit two across, at 1080 / 2 = 540 px; from five on they sit three
            // across, at 1080 / 3 = 360 px.
            int side = n <= 4 ? 540 : 360;
            assertEquals(n, tiles(activity).getChildCount());
            for (int i = 0; i < n; i++) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tile(activity, i).getLayoutParams();
                // Size and position are compared as one string, so a failure shows the tile count,
                // the index and the whole layout at once.
                assertEquals(n + " tiles, #" + i, side + "x" + side + " at " + xy[i],
                        lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
            }
        }
    }
}
