/*
 * Tests saving an edited song from the menu bar, from the exit dialog on back, and from the
 * restart dialog opened by the dark-theme switch. It also covers the cases where the file cannot
 * be written. Each test opens the sample song, applies the same edit, and then checks the file
 * under external storage, the song's edited flag, and whether the activity finishes or relaunches.
 * The expected path matches the sample song's artist and title.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.solvalin.gtcompose.load.SongLoader;
import com.solvalin.gtcompose.save.SongWriter;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.theme.Themes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest extends EditorTestBase {
    /**
     * Relative to the external storage root; storageFile resolves it.
     */
    private static final String SAVED = "GuitarTabsX/Ann_Lee_Sea_Song.xtab";

    /**
     * Themes is set through static calls, so a dark theme chosen by applyThemeSetting would carry
     * into the next test without this reset.
     */
    @After
    public void lightTheme() {
        Themes.setLight();
    }

    /** puts fret 2 on string 3 of bar 2 and marks a loop start there */
    private void edit() {
        // Two taps on the first cell of bar 1, with settle() around each so they are not taken as
        // a double tap.
        tapCell(1, 0, 0);
        tapCell(1, 0, 0);
        stringKey(3, 2);
        // Bottom key 1 switches the keyboard to menu mode; menuKey(1, 3) in that mode marks the
        // loop start, as isStartRepeat after reload confirms, and the second press leaves menu
        // mode.
        tapBottomKey(1);
        menuKey(1, 3);
        tapBottomKey(1);
    }

    @Test
    public void saveFromTheMenuBarWritesAFileThatReloadsEqual() throws Exception {
        startFile();
        edit();
        TabsMenuBarView bar = _act.menuView();
        // 27 * 160 / 72 = 60, scaled by density: 60 px at density 1. The tap lands 4 px left of
        // that right-hand strip, and the asserts show it saves.
        float moreWidth = 27 * 160f / 72f * _act.getResources().getDisplayMetrics().density;
        tap(bar, bar.getWidth() - moreWidth - 4, bar.getHeight() / 2);

        File file = storageFile(SAVED);
        assertTrue(file.exists());
        Song song = _act.tabsView().song();
        // A successful save clears the edited flag.
        assertFalse(song.isEdited());

        Song loaded = SongLoader.parse(new FileInputStream(file));
        assertEquals(song.getTitle(), loaded.getTitle());
        assertEquals(song.getArtist(), loaded.getArtist());
        assertEquals(song.getTabAuthor(), loaded.getTabAuthor());
        assertEquals(song.getBPM(), loaded.getBPM(), 0.0);
        assertEquals(song.getTunning(), loaded.getTunning());
        assertEquals(song.getTaktsCount(), loaded.getTaktsCount());
        assertEquals(1, loaded.getTakt(0).getMetric());
        assertTrue(loaded.getTakt(1).isStartRepeat());
        assertEquals(2, loaded.getTakt(1).getBaseNote(0).getCvant(0).getStringPragche(3));

        // Writing the reloaded song again must give the same bytes, so load and write round-trip
        // this song exactly.
        byte[] saved = Files.readAllBytes(file.toPath());
        new SongWriter().writeSong(_act, loaded);
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backOnAnEditedSongAsksToSaveOrExit() throws Exception {
        startFile();
        edit();
        _act.onBackPressed();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof ExitConfirmDlg);
        assertEquals("当前歌曲还未保存！", ((TextView) dlg.findViewById(R.id.msg_text1)).getText().toString());
        // Save in the exit dialog writes the file but keeps the editor open.
        dlg.findViewById(R.id.saveBtn).performClick();
        idle();
        assertTrue(storageFile(SAVED).exists());
        assertFalse(_act.tabsView().song().isEdited());
        assertFalse(_act.isFinishing());

        // Edits again so that back shows the dialog once more; this time Exit finishes without
        // saving.
        edit();
        _act.onBackPressed();
        dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.exitBtn).performClick();
        idle();
        assertTrue(_act.isFinishing());
    }

    /**
     * Flips the dark switch from whatever state it is in, so the setting always changes. It
     * returns the latest dialog, which for an edited song is the restart confirmation.
     */
    private Dialog applyThemeSetting() {
        _act.onMenuSettings();
        idle();
        Switch dark = ShadowDialog.getLatestDialog().findViewById(R.id.darkSwitch);
        dark.setChecked(!dark.isChecked());
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsOnAnEditedSongAskBeforeRestart() throws Exception {
        startFile();
        Intent opened = _act.getIntent();
        edit();
        Dialog dlg = applyThemeSetting();
        assertTrue(dlg instanceof RestartConfirmDlg);
        Button restart = dlg.findViewById(R.id.exitBtn);
        assertEquals(_act.getString(R.string.editor_restart), restart.getText().toString());
        // Restart without saving finishes the activity and relaunches it with the same file data,
        // and nothing is written to storage.
        restart.performClick();
        idle();
        assertTrue(_act.isFinishing());
        assertEquals(opened.getData(), shadowOf(_act).getNextStartedActivity().getData());
        assertFalse(storageFile(SAVED).exists());

        // Starts a fresh editor, replacing _act; after Save, the relaunch opens the saved file's
        // uri instead of the cache file.
        startFile();
        edit();
        applyThemeSetting().findViewById(R.id.saveBtn).performClick();
        idle();
        assertTrue(_act.isFinishing());
        assertEquals(Uri.fromFile(storageFile(SAVED)), shadowOf(_act).getNextStartedActivity().getData());
    }

    @Test
    public void aSaveThatCannotWriteSaysErrorAndDoesNotRestart() throws Exception {
        startFile();
        edit();
        assertTrue(new File(storageFile(SAVED), "x").mkdirs()); // a folder holds the song's file name
        _act.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).performClick();
        idle();
        // The failed write shows an "Error" toast and leaves the song marked edited.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(_act.tabsView().song().isEdited());

        // Save from the restart dialog fails the same way, so neither a finish nor a relaunch
        // follows.
        applyThemeSetting().findViewById(R.id.saveBtn).performClick();
        idle();
        assertFalse(_act.isFinishing());
        assertNull(shadowOf(_act).getNextStartedActivity());
        assertTrue(_act.tabsView().song().isEdited());
    }

    @Test
    public void aWriteErrorWhileSavingIsNotTakenForASavedSong() throws Exception {
        startFile();
        Song song = _act.tabsView().song();
        // Adds 40 bars to the song before the write.
        for (int i = 0; i < 40; i++)
            song.addTakt();
        // the phone's own storage, whose first write fails
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The file is opened in the cache dir. Only the first write(byte[], int, int) throws;
        // later writes go through, so the exception must reach the caller for the save to count as
        // failed.
        Context failingOnce = new ContextWrapper(_act) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(new File(getCacheDir(), name)) {
                    boolean _failed;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (!_failed) {
                            _failed = true;
                            throw new IOException("No space left on device");
                        }
                        super.write(b, off, len);
                    }
                };
            }
        };
        // writeSong has to pass the IOException out rather than return as if the song were saved.
        assertThrows(IOException.class, () -> new SongWriter().writeSong(failingOnce, song));
    }
}
