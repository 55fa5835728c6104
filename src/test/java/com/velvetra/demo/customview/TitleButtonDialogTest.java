/*
 * Robolectric tests for TitleButtonDialog, each hosted in a freshly set-up MainActivity. The first
 * fills in title, text and a custom view and checks that each lands in its layout view. It then
 * clicks both buttons, checks the listener saw left then right, switches to one-button mode and
 * dismisses the dialog. The second finishes the activity first and checks that no dialog was ever
 * shown.
 */
package com.velvetra.demo.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velvetra.demo.R;
import com.velvetra.demo.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleButtonDialogTest {

    /** Title, text, custom view, both buttons to the listener, one button, dismiss */
    @Test
    public void showsItsContentAndReportsButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TitleButtonDialog dialog = new TitleButtonDialog(activity, false);
        List<String> clicks = new ArrayList<>();
        dialog.setButtonListener(new TitleButtonDialog.OnButtonListener() {
            public void onLeftButtonClick(TitleButtonDialog d) {
                clicks.add("left");
            }

            public void onRightButtonClick(TitleButtonDialog d) {
                clicks.add("right");
            }
        });
        dialog.setTitle("Title");
        dialog.setText("Text");
        TextView content = new TextView(activity);
        dialog.setView(content);
        dialog.show();

        // getLatestDialog gives the last Dialog shown in this test, and the view checks run
        // against that window's content.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Title", ((TextView) shown.findViewById(R.id.select_title)).getText().toString());
        assertEquals("Text", ((TextView) shown.findViewById(R.id.select_photo)).getText().toString());
        // The custom view's parent must be the dialog_content container itself, so setView adds
        // the view directly, not inside a wrapper.
        assertSame(shown.findViewById(R.id.dialog_content), content.getParent());
        shown.findViewById(R.id.left).performClick();
        shown.findViewById(R.id.right).performClick();
        // The order matters: it shows that each button reached its own callback, left first.
        assertEquals(List.of("left", "right"), clicks);

        // Called after show, setShowOne still changes the dialog on screen: both the left button
        // and the divider line_dialog become GONE.
        dialog.setShowOne(true);
        assertEquals(View.GONE, shown.findViewById(R.id.left).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.line_dialog).getVisibility());
        dialog.dismiss();
        assertFalse(shown.isShowing());
    }

    /** Over a finishing activity the dialog does not show */
    @Test
    public void notShownOverFinishingActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TitleButtonDialog dialog = new TitleButtonDialog(activity, true);
        // The activity is finishing before show is called.
        activity.finish();
        dialog.show();
        // Robolectric resets its state between tests, so null here means no dialog was shown in
        // this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
