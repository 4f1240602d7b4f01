/*
 * Records one undoable edit of a Song as copies of whole takts, plus the active cursor position
 * (takt, base note and cvant indexes) from before and after the edit. A caller runs startAction
 * before changing the song, calls nextTaktWillBeChanged if the following takt will also change,
 * and runs endAction after the change; undo and redo then replay the stored copies.
 * CMD_INSERT_TAKT and CMD_DELETE_TAKT are replayed by inserting or deleting takts, and every other
 * type by copying stored contents back into the existing takts. A command left as CMD_EMPTY is
 * ignored by both undo and redo.
 */
package com.solvalin.gtcompose.undoredo;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

public class Command {
    public static final int CMD_EMPTY = -1;
    public static final int CMD_EDIT = 0;
    public static final int CMD_TIME = 1;
    public static final int CMD_EDIT_TAKT = 2;
    public static final int CMD_DELETE_TAKT = 3;
    public static final int CMD_INSERT_TAKT = 4;

    /**
     * These three hold the position before the action; the fields ending in 2 hold the active
     * position captured by endAction.
     */
    protected int _tactIndex = -1;
    protected int _noteIndex = -1;
    protected int _cvantIndex = -1;
    protected int _tactIndex2 = -1;
    protected int _noteIndex2 = -1;
    protected int _cvantIndex2 = -1;
    /**
     * The orgTakt fields are copies taken before the edit and the newTakt fields copies taken
     * after it; the 1 pair covers the takt at _tactIndex and the 2 pair the takt after it.
     */
    protected Takt _orgTakt1 = null;
    protected Takt _orgTakt2 = null;
    protected Takt _newTakt1 = null;
    protected Takt _newTakt2 = null;
    protected int _type = CMD_EMPTY;

    public Command() {
        clear();
    }

    public void clear() {
        _tactIndex = -1;
        _noteIndex = -1;
        _cvantIndex = -1;
        _tactIndex2 = -1;
        _noteIndex2 = -1;
        _cvantIndex2 = -1;
        _orgTakt1 = null;
        _orgTakt2 = null;
        _newTakt1 = null;
        _newTakt2 = null;
        _type = CMD_EMPTY;
    }

    /**
     * Shallow copy: the takt snapshots are shared by reference with the source command, not
     * duplicated.
     */
    public void copyFrom(Command command) {
        if (command == null) return;
        _tactIndex = command._tactIndex;
        _noteIndex = command._noteIndex;
        _cvantIndex = command._cvantIndex;
        _tactIndex2 = command._tactIndex2;
        _noteIndex2 = command._noteIndex2;
        _cvantIndex2 = command._cvantIndex2;
        _orgTakt1 = command._orgTakt1;
        _orgTakt2 = command._orgTakt2;
        _newTakt1 = command._newTakt1;
        _newTakt2 = command._newTakt2;
        _type = command._type;
    }

    /**
     * If the active takt, note or cvant cannot be resolved, the command is cleared back to
     * CMD_EMPTY, so a later undo or redo of it does nothing.
     */
    public void startAction(int cmdType, Song song) {
        clear();
        if (song == null) return;
        _type = cmdType;
        _tactIndex = song.getActiveTaktIndex();
        Takt takt = song.getTakt(_tactIndex);
        if (takt == null) {
            clear();
            return;
        }
        _noteIndex = takt.getActiveBaseNoteIndex();
        BaseNote note = takt.getBaseNote(_noteIndex);
        if (note == null) {
            clear();
            return;
        }
        _cvantIndex = note.getActiveCvantIndex();
        if (note.getCvant(_cvantIndex) == null) {
            clear();
            return;
        }
        // An insert needs no original, because its undo deletes the new takt instead of restoring
        // content; leaving _orgTakt1 null also makes endAction skip _newTakt1.
        if (_type != CMD_INSERT_TAKT) {
            _orgTakt1 = new Takt(takt.getMetric());
            _orgTakt1.copyFrom(takt);
        }
    }

    /**
     * Must run after startAction, because it reads _tactIndex; if no takt is returned for
     * _tactIndex + 1, nothing is recorded.
     */
    public void nextTaktWillBeChanged(Song song) {
        if (song == null) return;
        Takt takt = song.getTakt(_tactIndex + 1);
        if (takt == null) {
            return;
        }
        _orgTakt2 = new Takt(takt.getMetric());
        _orgTakt2.copyFrom(takt);
    }

    public void endAction(Song song) {
        if (song == null) {
            clear();
            return;
        }
        // After-copies are taken only for takts that have a before-copy, so undo and redo cover
        // the same takts.
        if (_orgTakt1 != null) {
            Takt takt = song.getTakt(_tactIndex);
            if (takt != null) {
                _newTakt1 = new Takt(takt.getMetric());
                _newTakt1.copyFrom(takt);
            }
        }
        if (_orgTakt2 != null) {
            Takt takt = song.getTakt(_tactIndex + 1);
            if (takt != null) {
                _newTakt2 = new Takt(takt.getMetric());
                _newTakt2.copyFrom(takt);
            }
        }
        // The cursor after the edit may sit in another takt, for example after an insert. Redo
        // restores this position, and undo of an insert uses it to find the takt to delete.
        _tactIndex2 = song.getActiveTaktIndex();
        Takt takt = song.getTakt(_tactIndex2);
        if (takt != null) {
            _noteIndex2 = takt.getActiveBaseNoteIndex();
            BaseNote note = takt.getBaseNote(_noteIndex2);
            if (note != null) {
                _cvantIndex2 = note.getActiveCvantIndex();
            }
        }
    }

    /**
     * If the stored cvant index no longer exists, the method falls back to cvant 0. It returns
     * false without moving the cursor when the takt, the note or cvant 0 is missing.
     */
    private boolean activatePos(Song song, int tactIndex, int noteIndex, int cvantIndex) {
        Takt takt = song.getTakt(tactIndex);
        if (takt == null) return false;
        BaseNote note = takt.getBaseNote(noteIndex);
        if (note == null) return false;
        if (note.getCvant(cvantIndex) == null) {
            if (note.getCvant(0) == null) return false;
            cvantIndex = 0;
        }
        note.setActiveCvant(cvantIndex);
        takt.setActiveBaseNote(noteIndex);
        song.setActiveTact(tactIndex);
        return true;
    }

    /**
     * Overwrites the takt already in the song in place instead of replacing the object, so the
     * song keeps the same instance; the metric is set first, then copyFrom copies the content.
     */
    private void copyTaktOnPos(Song song, Takt takt, int pos) {
        if (song == null) return;
        if (takt == null) return;
        Takt org = song.getTakt(pos);
        if (org == null) return;
        org.clear();
        org.setMetrics(takt.getMetric());
        org.copyFrom(takt);
    }

    public void undo(Song song) {
        if (song == null) return;
        if (_type == CMD_EMPTY) return;
        if (_type == CMD_INSERT_TAKT) {
            // Treats the takt that was active after the action as the inserted one; if that
            // position cannot be activated, the undo does nothing.
            if (!activatePos(song, _tactIndex2, _noteIndex2, _cvantIndex2)) return;
            song.deleteTakt(_tactIndex2);
            activatePos(song, _tactIndex, _noteIndex, _cvantIndex);
            return;
        }
        if (_type == CMD_DELETE_TAKT) {
            if (_orgTakt1 != null) {
                // A fresh copy is inserted so the stored snapshot never becomes part of the song
                // and stays intact for later replays.
                Takt orgTakt = new Takt(_orgTakt1.getMetric());
                orgTakt.copyFrom(_orgTakt1);
                song.insertTakt(orgTakt, _tactIndex);
            }
            activatePos(song, _tactIndex, _noteIndex, _cvantIndex);
            return;
        }
        if (_orgTakt1 != null) copyTaktOnPos(song, _orgTakt1, _tactIndex);
        if (_orgTakt2 != null) copyTaktOnPos(song, _orgTakt2, _tactIndex + 1);
        activatePos(song, _tactIndex, _noteIndex, _cvantIndex);
    }

    public void redo(Song song) {
        if (song == null) return;
        if (_type == CMD_EMPTY) return;
        if (_type == CMD_INSERT_TAKT) {
            Takt takt = song.getTakt(_tactIndex);
            if (takt != null) {
                // Recreates the inserted takt as a new takt with the metric of the takt at
                // _tactIndex, placed directly after it.
                Takt insertedTakt = new Takt(takt.getMetric());
                song.insertTakt(insertedTakt, _tactIndex + 1);
            }
            activatePos(song, _tactIndex2, _noteIndex2, _cvantIndex2);
            return;
        }
        if (_type == CMD_DELETE_TAKT) {
            song.deleteTakt(_tactIndex);
            activatePos(song, _tactIndex2, _noteIndex2, _cvantIndex2);
            return;
        }
        if (_newTakt1 != null) copyTaktOnPos(song, _newTakt1, _tactIndex);
        if (_newTakt2 != null) copyTaktOnPos(song, _newTakt2, _tactIndex + 1);
        activatePos(song, _tactIndex2, _noteIndex2, _cvantIndex2);
    }
}
