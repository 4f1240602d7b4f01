/*
 * Tests cell editing through the on-screen keyboard. It covers selection, frets and durations,
 * effects and repeats from the keyboard menu, delete and held arrows, bar copy, paste, clear,
 * insert and delete, undo and redo, and the cursor after a duration change. Each check reads back
 * from the song model owned by the tabs view, addressing a cell by bar, base note and cvant index.
 * position turns the current selection into a count of cvants from the song's start, so cursor
 * moves compare as plain numbers.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEditTest extends EditorTestBase {

    private Song song() {
        return _act.tabsView().song();
    }

    private Cvant cvant(int takt, int note, int cvant) {
        return song().getTakt(takt).getBaseNote(note).getCvant(cvant);
    }

    /** opens the file song and edits its first cell with the keyboard shown */
    private void editFirstCell() throws Exception {
        startFile();
        // The first tap only selects the cell; the second shows the keyboard, as the first test
        // checks.
        tapCell(0, 0, 0);
        tapCell(0, 0, 0);
    }

    /** the selected cell counted from the song's start */
    private int position() {
        TabsView.Selection sel = _act.tabsView()._selection;
        // Adds every cvant of the bars before the selected one and of the notes before the
        // selected note. Example: bar 1, note 0, cvant 1, with bar 0 holding two one-cvant notes,
        // gives 1 + 2 = 3.
        int pos = sel._cvant;
        for (int t = 0; t <= sel._takt; t++) {
            Takt takt = song().getTakt(t);
            // In the selected bar only the notes before the selected one count.
            int notes = (t < sel._takt) ? takt.getBaseNotesCount() : sel._baseNote;
            for (int n = 0; n < notes; n++)
                pos += takt.getBaseNote(n).getCvantsCount();
        }
        return pos;
    }

    @Test
    public void tapSelectsCellAndKeysSetFretAndDuration() throws Exception {
        startFile();
        tapCell(1, 0, 0);
        assertEquals(1, _act.tabsView()._selection._takt);
        assertEquals(View.GONE, _act.keyboard().getVisibility());
        tapCell(1, 0, 0);
        // A second tap on the already selected cell brings up the keyboard.
        assertEquals(View.VISIBLE, _act.keyboard().getVisibility());

        stringKey(2, 3);
        assertEquals(3, cvant(1, 0, 0).getStringPragche(2));
        timeKey(0);
        // Time key 0 leaves a duration of 4, and time key 8 then marks the active cvant as tied.
        assertEquals(4, _act.tabsView().getActiveCvantTime());
        timeKey(8);
        assertTrue(song().getActiveCvant().isTie());
        assertTrue(song().isEdited());
    }

    @Test
    public void keyboardMenuSetsEffectsAndLoops() throws Exception {
        editFirstCell();
        tapBottomKey(1);

        // Menu keys are addressed by column and row; column 1 holds bend up, bend down, vibrato
        // and the two repeat marks.
        menuKey(1, 0);
        assertEquals(2, cvant(0, 0, 0).getBendUp());
        menuKey(1, 1);
        assertEquals(2, cvant(0, 0, 0).getBendDown());
        menuKey(1, 2);
        assertTrue(cvant(0, 0, 0).isVibrato());
        menuKey(2, 1);
        assertEquals(1, cvant(0, 0, 0).getSlideUp());
        // Slide up clears the bend up set earlier, so the two do not coexist on one cell.
        assertEquals(0, cvant(0, 0, 0).getBendUp());
        menuKey(2, 2);
        assertEquals(1, cvant(0, 0, 0).getSlideDown());
        menuKey(1, 3);
        menuKey(1, 4);
        assertTrue(song().getTakt(0).isStartRepeat());
        assertTrue(song().getTakt(0).isEndRepeat());

        menuKey(2, 0);
        assertTrue(cvant(0, 0, 0).isPM());
        // Setting palm mute also moves the cursor one cell on, from 0 to 1.
        assertEquals(1, position());
        menuKey(2, 4);
        // Menu key (2, 4) leaves fret 5 on string 6 in cvant 1 and moves the cursor on to position
        // 2.
        assertEquals(5, cvant(0, 0, 1).getStringPragche(6));
        assertEquals(2, position());
    }

    @Test
    public void delClearsAndArrowsRepeatWhileHeld() throws Exception {
        editFirstCell();
        tapBottomKey(4);
        assertFalse(cvant(0, 0, 0).hasNote());

        float[] right = bottomKey(6);
        touch(_act.keyboard(), MotionEvent.ACTION_DOWN, right[0], right[1]);
        // Holding the right arrow for 1.2 s of real time lets it repeat; only a lower bound of
        // three moves is checked, since timing varies.
        Thread.sleep(1200);
        idle();
        touch(_act.keyboard(), MotionEvent.ACTION_UP, right[0], right[1]);
        int held = position();
        assertTrue("moved " + held, held >= 3);

        tapBottomKey(5);
        // The left arrow moves back exactly one cell.
        assertEquals(held - 1, position());
    }

    @Test
    public void keyboardMenuCopiesPastesClearsInsertsAndDeletesBars() throws Exception {
        editFirstCell();
        tapBottomKey(1);
        menuKey(2, 0);
        // Column 0 holds the bar commands; bar 0, with its palm-muted fret, is copied and then
        // pasted onto bar 2.
        menuKey(0, 0);
        tapCell(2, 0, 0);
        menuKey(0, 1);
        assertEquals(1, song().getTakt(2).getMetric());
        assertEquals(5, cvant(2, 0, 0).getStringPragche(6));
        assertTrue(cvant(2, 0, 0).isPM());

        menuKey(0, 2);
        // Clear empties bar 2 but keeps it in the song.
        assertTrue(song().getTakt(2).isEmpty());

        menuKey(0, 4);
        assertEquals(4, song().getTaktsCount());
        // Insert adds a fourth bar and selects it at index 3; delete then removes the selected
        // bar, leaving three.
        assertEquals(3, _act.tabsView()._selection._takt);
        menuKey(0, 3);
        assertEquals(3, song().getTaktsCount());

        // the 3/4 bar pasted over the last beat of a 4/4 bar: the selection moves to its last beat
        tapCell(1, 3, 0);
        menuKey(0, 1);
        assertEquals(1, song().getTakt(1).getMetric());
        assertEquals(2, _act.tabsView()._selection._baseNote);
        // a bar before the active last one deleted: the active one stays in the song
        tapCell(2, 0, 0);
        assertTrue(song().deleteTakt(0));
        // With bar 0 removed, the active index drops from 2 to 1 and still points at the same bar.
        assertEquals(1, song().getActiveTaktIndex());
    }

    @Test
    public void undoRevertsTheLastEdit() {
        startNew();
        stringKey(1, 5);
        assertEquals(5, cvant(0, 0, 0).getStringPragche(1));
        stringKey(2, 7);
        tapBottomKey(3);
        // Bottom key 3 undoes only the last fret entry, putting string 2 back to -1 while string 1
        // keeps 5; redo restores 7.
        assertEquals(-1, cvant(0, 0, 0).getStringPragche(2));
        assertEquals(5, cvant(0, 0, 0).getStringPragche(1));
        _act.tabsView().redo();
        assertEquals(7, cvant(0, 0, 0).getStringPragche(2));
        assertEquals(5, cvant(0, 0, 0).getStringPragche(1));
    }

    @Test
    public void aShorterDurationOnTheSecondEighthKeepsTheCursorOnItsNote() {
        startNew();
        // Bottom key 6 moves right to the second cell before the fret is entered there.
        tapBottomKey(6);
        stringKey(1, 5);
        timeKey(2);
        assertEquals(16, _act.tabsView().getActiveCvantTime());
        // After time key 2 sets duration 16, the cursor stays on cvant 1 with its fret 5 and does
        // not move to another cell.
        assertEquals(1, _act.tabsView()._selection._cvant);
        assertEquals(5, song().getActiveCvant().getStringPragche(1));
    }
}
