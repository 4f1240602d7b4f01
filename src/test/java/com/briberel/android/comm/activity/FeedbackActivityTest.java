/*
 * Drives the feedback screen under Robolectric in two steps on one activity instance. First,
 * whitespace-only text is refused with a toast, and nothing is started or recorded in the app's
 * local store. Then real text goes out as an ACTION_SEND intent wrapped in a chooser, and the
 * store records that a comment was made. The second half relies on the first leaving hasComment
 * false.
 */
package com.briberel.android.comm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.briberel.android.comm.App;
import com.briberel.android.comm.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Test
    public void emptyTextRefusedThenTextGoesOutThroughChooser() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(ResUtils.getIdId(activity, "feedback_content"));
        // Only three spaces: the assertions below require this to be refused exactly like empty
        // text.
        content.setText("   ");
        activity.findViewById(ResUtils.getIdId(activity, "feedback_send")).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(App.getInstance().getLocalShared().hasComment());

        content.setText("加一个节拍器");
        activity.findViewById(ResUtils.getIdId(activity, "feedback_send")).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so the action and text are
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("加一个节拍器", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(App.getInstance().getLocalShared().hasComment());
    }
}
