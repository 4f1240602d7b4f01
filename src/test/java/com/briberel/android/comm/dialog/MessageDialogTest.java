/*
 * Builds a MessageDialog through its chained setters and shows it. It checks that the title, the
 * content and both button labels reach their views and are on screen, and that the divider is
 * visible with both buttons set. A positive click must report BUTTON_POSITIVE to its listener
 * exactly once and dismiss the dialog.
 */
package com.briberel.android.comm.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.briberel.android.comm.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    @Test
    public void opensWithTitleContentAndButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        MessageDialog dialog = new MessageDialog(activity)
                .setTitleText("提示")
                .setContentText("内容")
                .setOnPositiveClickListener("好的", (d, which) -> clicks.add(which))
                .setOnNegativeClickListener("算了", (d, which) -> clicks.add(which));
        dialog.show();

        assertEquals("提示", text(dialog, "dialog_msg_title"));
        assertEquals("内容", text(dialog, "dialog_msg_content"));
        assertEquals("好的", text(dialog, "dialog_ok"));
        assertEquals("算了", text(dialog, "dialog_cancel"));
        assertEquals(View.VISIBLE, dialog.findViewById(ResUtils.getIdId(activity, "divider")).getVisibility());

        dialog.findViewById(ResUtils.getIdId(activity, "dialog_ok")).performClick();
        // Exactly one BUTTON_POSITIVE in the list means the negative listener did not fire on this
        // click.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());
    }

    private static String text(MessageDialog dialog, String id) {
        TextView view = dialog.findViewById(ResUtils.getIdId(dialog.getContext(), id));
        // isShown is false if the view or any parent is hidden, so each label is proved to be on
        // screen and not merely set.
        assertTrue(view.isShown());
        return view.getText().toString();
    }
}
