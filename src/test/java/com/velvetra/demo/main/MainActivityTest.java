/*
 * Checks that MainActivity's buttons start the right call screens with the intent extras those
 * screens read, and that a socket broadcast it listens for ends up in the log. The activity is
 * built through Robolectric, and each started intent is read back from its shadow in click order.
 * No signalling server is involved.
 */
package com.velvetra.demo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velvetra.demo.Constant;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;
import com.velvetra.demo.one2one.One2OneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The buttons start the calls with the extras their screens read; the socket events are logged */
    @Test
    public void buttonsStartCallsAndEventsAreLogged() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // btCall makes A the caller of B in a one-to-one call.
        main.findViewById(R.id.btCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(One2OneActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("A", call.getStringExtra(Constant.USERCODE));
        assertEquals("B", call.getStringExtra(Constant.ONE2ONE_PEER));
        assertEquals(Constant.ONE2ONE_OPERATION_CALL, call.getIntExtra(Constant.ONE2ONE_OPERATION, -1));

        // btIncomingCall makes B the party that waits to be rung.
        main.findViewById(R.id.btIncomingCall).performClick();
        Intent ring = shadowOf(main).getNextStartedActivity();
        assertEquals("B", ring.getStringExtra(Constant.USERCODE));
        assertEquals(Constant.ONE2ONE_OPERATION_RING, ring.getIntExtra(Constant.ONE2ONE_OPERATION, -1));

        // bt_group_call_d joins as D with the incoming flag, and the invite list holds all four
        // members in order.
        main.findViewById(R.id.bt_group_call_d).performClick();
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupCallActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("D", group.getStringExtra("mId"));
        assertEquals(GroupCallActivity.GROUP_CALL_INCOMING, group.getIntExtra("operation", -1));
        assertArrayEquals(new String[]{"A", "B", "C", "D"}, group.getStringArrayExtra("invitedPerson"));

        // Local broadcasts are delivered on the main looper, so it is idled before the log is
        // read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Constant.BROADCAST_SOCKET_STOP_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if the main screen logs this exact text under this tag on the stop-call
        // broadcast.
        assertTrue(ShadowLog.getLogsForTag("-------").stream().anyMatch(log -> log.msg.equals("主动挂断")));
    }
}
