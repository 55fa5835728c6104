package com.velvetra.demo.groupcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.velvetra.demo.CallTestBase;
import com.velvetra.demo.R;
import com.velvetra.demo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GroupCallActivityTest extends CallTestBase {

    /** The intent that MainActivity's button sends, and the group call built from it */
    private ActivityController<GroupCallActivity> start(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GroupCallActivity.class, intent).setup();
    }

    @Test
    public void joinAsA() {
        GroupCallActivity activity = start(R.id.bt_group_call).get();
        FrameLayout tiles = activity.findViewById(R.id.wr_video_view);
        assertEquals(4, tiles.getChildCount());
        JsonObject join = await(received, "joinRoom");
        assertEquals("A", join.get("name").getAsString());
        assertEquals("6666", join.get("room").getAsString());
        JsonObject offer = await(received, "receiveVideoFrom");
        assertEquals("A", offer.get("sender").getAsString());
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("CONNECTED")));
        System.out.println(offer);
    }
}
