/*
 * Tests editing rules by touching the real keyboard and tab view. A repeated fret key empties the
 * cell, and delete on an empty cell moves the selection back. The guitar button toggles distortion
 * on a song with notes, back hides the keyboard before it leaves an unedited song, and keys are
 * refused during play. Each test starts the editor through the EditorTestBase helpers and reads
 * its state straight from TabsView fields.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solvalin.gtcompose.tabs.Cvant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** the rules the editing jobs rest on */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest extends EditorTestBase {

    /**
     * Reads bar 0, base note 0, cvant 0 fresh from the song on each call, so it shows the latest
     * edit.
     */
    private Cvant first() {
        return _act.tabsView().song().getTakt(0).getBaseNote(0).getCvant(0);
    }

    @Test
    public void sameFretAgainClearsItAndDelOnAnEmptyCellGoesBack() {
        startNew();
        stringKey(1, 5);
        assertEquals(5, first().getStringPragche(1));
        // The same string and fret pressed a second time empties the cell instead of setting fret
        // 5 again.
        stringKey(1, 5);
        assertFalse(first().hasNote());

        // Bottom key 6 moves right to the empty cvant 1, and delete there (key 4) moves the
        // selection back to cvant 0.
        tapBottomKey(6);
        assertEquals(1, _act.tabsView()._selection._cvant);
        tapBottomKey(4);
        assertEquals(0, _act.tabsView()._selection._cvant);
    }

    @Test
    public void aTabWithNotesKeepsItsInstrumentAndTogglesDistortion() throws Exception {
        startFile();
        TabsView tv = _act.tabsView();
        // The sample song has notes in bar 0, so no alert dialog opens; the tap sets _dist,
        // relabels the button and marks the song edited.
        tapButton(tv._btnGuitar);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(tv.song()._dist);
        assertEquals("dist guitar tab", tv._btnGuitar._text);
        assertTrue(tv.song().isEdited());
    }

    @Test
    public void backHidesTheKeyboardFirstAndLeavesAnUneditedSongWithoutAsking() {
        startNew();
        // The keyboard is showing for a new song, so the first back only hides it and the activity
        // stays open.
        _act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, _act.keyboard().getVisibility());
        assertFalse(_act.isFinishing());

        // With no edits, back finishes the activity without any dialog.
        _act.onBackPressed();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(_act.isFinishing());
    }

    @Test
    public void editsAreRefusedWhilePlaying() throws Exception {
        startFile();
        tapCell(1, 0, 0);
        tapCell(1, 0, 0);
        TabsView tv = _act.tabsView();
        tap(tv, tv._playButton._rect.centerX(), tv._playButton._rect.centerY());
        assertTrue(tv._isPlaying);
        // the key right away, before the player's end could be posted
        Keyboard k = _act.keyboard();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // x = 5.5 key widths and y = half a key height hit string 1, fret 5, the same spot as
            // stringKey(1, 5); no idle() runs between the events.
            MotionEvent e = MotionEvent.obtain(0, 0, action, k._stringKeyWidth * 5.5f, k._keyHeight / 2, 0);
            k.dispatchTouchEvent(e);
            e.recycle();
        }
        assertFalse(tv.song().getTakt(1).getBaseNote(0).getCvant(0).hasNote());
        // The refusal is reported as a toast, and the cell stays empty.
        assertEquals("停止播放以进行编辑", ShadowToast.getTextOfLatestToast());
        // Ends playback before the test ends.
        tv.stopPlay();
    }
}
