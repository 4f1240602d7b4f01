/*
 * Exercises the tab editor's dialogs and in-place header editing on a fixed 400x1000dp screen with
 * native graphics, so touches land at real view coordinates. Helpers from EditorTestBase open a
 * sample file or a new song and tap buttons and cells. Each test then drives a dialog and reads
 * the result back from the song model held by the tabs view. Header buttons share one hidden
 * EditText that appears on tap and commits when a cell is tapped.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvalin.gtcompose.tabs.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDialogsTest extends EditorTestBase {

    /**
     * Tapping a cell commits the text and hides the field; the button then shows the new value,
     * and the song model holds it too, as the test below reads back.
     */
    private void editHeader(TabsButton button, String oldText, String newText) {
        tapButton(button);
        EditText edit = _act.hiddenText();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(oldText, edit.getText().toString());
        edit.setText(newText);
        tapCell(1, 0, 0);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(newText, button._text);
    }

    @Test
    public void headerTextsAreEditedInPlace() throws Exception {
        startFile();
        TabsView tv = _act.tabsView();
        editHeader(tv._btnTitle, "Sea Song", "Storm");
        editHeader(tv._btnArtist, "Ann Lee", "Max");
        editHeader(tv._btnTabAuthor, "Bo", "Kim");
        Song song = tv.song();
        assertEquals("Storm", song.getTitle());
        assertEquals("Max", song.getArtist());
        assertEquals("Kim", song.getTabAuthor());
    }

    @Test
    public void tempoDialogSetsTheBpm() throws Exception {
        startFile();
        tapButton(_act.tabsView()._btnTempo);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof BPMDialog);
        // Layout must have run before getWidth and getHeight give the slider size used for the
        // touch points below.
        settle();
        TextView text = dlg.findViewById(R.id.bpmtext);
        assertEquals("90 BPM", text.getText().toString());

        View slider = dlg.findViewById(R.id.bpmslider);
        int w = slider.getWidth();
        int y = slider.getHeight() / 2;
        // The two asserts show the slider's ends: the left edge gives 40 BPM and the right edge
        // 250 BPM.
        touch(slider, MotionEvent.ACTION_DOWN, 0, y);
        assertEquals("40 BPM", text.getText().toString());
        touch(slider, MotionEvent.ACTION_MOVE, w, y);
        assertEquals("250 BPM", text.getText().toString());
        // Half way would be 145 on a linear scale, since (40 + 250) / 2 = 145; the open range 120
        // to 170 leaves room for rounding and for a non-linear mapping.
        touch(slider, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(slider, MotionEvent.ACTION_UP, w / 2, y);
        int bpm = Integer.parseInt(text.getText().toString().replace(" BPM", ""));
        assertTrue("bpm " + bpm, bpm > 120 && bpm < 170);

        dlg.findViewById(R.id.bpmokbtn).performClick();
        idle();
        // OK writes the chosen value to both the song and the tempo button.
        assertEquals(bpm, (int) _act.tabsView().song().getBPM());
        assertEquals(bpm, _act.tabsView()._btnTempo._bpm);
    }

    @Test
    public void tapLeftOfABarOpensMetricsAndAppliesTheChoice() throws Exception {
        startFile();
        TabsView tv = _act.tabsView();
        settle();
        // The tap lands in bar 1's row half way between the margin and the bar start, left of its
        // first beat, which opens the metrics dialog for that bar.
        tap(tv, tv._marginX + tv._taktStart / 2, rowY(1));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof MetricsDialog);
        settle();
        MetricsSelector selector = dlg.findViewById(R.id.metrics);
        // State 1 marks the selected button; button 0 is selected for a bar whose metric code is
        // 1.
        assertEquals(1, selector._buttons[0]._state);

        MetricsButton sevenEighths = selector._buttons[6];
        tap(selector, sevenEighths._rect.centerX(), sevenEighths._rect.centerY());
        // Selection is exclusive: picking button 6 clears button 0, and OK stores code 12 on bar 1
        // while bar 0 keeps code 1.
        assertEquals(1, sevenEighths._state);
        assertEquals(0, selector._buttons[0]._state);
        dlg.findViewById(R.id.metricsokbtn).performClick();
        idle();
        assertEquals(12, tv.song().getTakt(1).getMetric());
        assertEquals(1, tv.song().getTakt(0).getMetric());
    }

    @Test
    public void instrumentAndTuningListsChangeTheSong() {
        startNew();
        TabsView tv = _act.tabsView();
        tapButton(tv._btnGuitar);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the instrument list gives bass; the tuning switches to standard bass and the
        // button label changes with it.
        shadowOf(list).clickOnItem(1);
        idle();
        assertEquals(Song.BASS, tv.song().getInstrument());
        assertEquals(Song.TUNNING_STANDARD_BASS, tv.song().getTunning());
        assertEquals("bass tab", tv._btnGuitar._text);

        settle();
        // A tap half way into the left margin of row 0 opens the tuning list, where item 1 gives
        // dropped D for bass.
        tap(tv, tv._marginX / 2, rowY(0));
        list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(1);
        idle();
        assertEquals(Song.TUNNING_DROPPED_D_BASS, tv.song().getTunning());
        assertTrue(tv.song().isEdited());
    }
}
