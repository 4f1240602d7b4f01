/*
 * Represents one takt as an array of BaseNote objects whose length and note base come from a
 * metric code, with an active-note cursor and repeat start and end flags. The constructor runs
 * setMetrics, which builds or resizes the array, so every Takt has notes from creation. Cursor
 * movement first asks the active BaseNote to move its own Cvant cursor, and only steps to the
 * neighbouring BaseNote when that note is at its edge. Song uses canMoveLeft/Right and
 * setPosAtStart/End to cross between takts.
 */
package com.solvalin.gtcompose.tabs;

public class Takt {
    public static final int BASE_4 = 0;
    public static final int BASE_8 = 1;
    public static final int METRIC_128 = 14;
    public static final int METRIC_24 = 2;
    public static final int METRIC_34 = 1;
    public static final int METRIC_44 = 0;
    public static final int METRIC_54 = 3;
    public static final int METRIC_58 = 11;
    public static final int METRIC_64 = 4;
    public static final int METRIC_78 = 12;
    public static final int METRIC_98 = 13;
    /**
     * Kept within the array by setMetrics and setActiveBaseNote; getActiveBaseNote and the
     * movement methods rely on this because they do not check it.
     */
    protected int _activeNote = 0;
    protected int _base = 0;
    protected BaseNote[] _baseNotes = null;
    protected int _metric = METRIC_44;
    public boolean _startRepeat = false;
    public boolean _endRepeat = false;

    public Takt(int metr) {
        setMetrics(metr);
    }

    public boolean isStartRepeat() {
        return _startRepeat;
    }

    public boolean isEndRepeat() {
        return _endRepeat;
    }

    public void setStartRepeat(boolean startRepeat) {
        _startRepeat = startRepeat;
    }

    public void setEndRepeat(boolean endRepeat) {
        _endRepeat = endRepeat;
    }

    public void clear() {
        if (_baseNotes == null) {
            return;
        }
        int notes_count = _baseNotes.length;
        for (int i = 0; i < notes_count; i++) {
            BaseNote note = _baseNotes[i];
            if (note != null) {
                note.clear();
            }
        }
    }

    /**
     * Copies at most as many notes as this takt holds, each through the BaseNote copy constructor,
     * with null source notes copied as null. Extra source notes are dropped, trailing notes of
     * this takt stay when the source is shorter, and the metric and repeat flags are not copied.
     * Exceptions are swallowed.
     */
    public void copyFrom(Takt takt) {
        if (takt == null) {
            return;
        }
        try {
            int maxNotes = _baseNotes.length;
            int takt_notes = takt.getBaseNotesCount();
            for (int i = 0; i < takt_notes; i++) {
                if (i >= maxNotes) {
                    return;
                }
                BaseNote bn = takt.getBaseNote(i);
                BaseNote new_bn = null;
                if (bn != null) {
                    new_bn = new BaseNote(bn);
                }
                _baseNotes[i] = new_bn;
            }
        } catch (Throwable th) {
        }
    }

    public void setMetrics(int met_type) {
        int metric_count;

        // Compared below to decide whether existing notes can be reused.
        int old_base = _base;
        if (met_type < 10) {
            _base = BASE_4;
        } else {
            _base = BASE_8;
        }
        _metric = met_type;
        // Maps the code to a note count: METRIC_78 gives 7 notes with BASE_8, and METRIC_128 gives
        // 6 notes and is forced back to BASE_4.
        switch (met_type) {
            case METRIC_44:
                metric_count = 4;
                break;
            case METRIC_34:
                metric_count = 3;
                break;
            case METRIC_24:
                metric_count = 2;
                break;
            case METRIC_54:
                metric_count = 5;
                break;
            case METRIC_64:
                metric_count = 6;
                break;
            default:
                switch (met_type) {
                    case METRIC_58:
                        metric_count = 5;
                        break;
                    case METRIC_78:
                        metric_count = 7;
                        break;
                    case METRIC_98:
                        metric_count = 9;
                        break;
                    case METRIC_128:
                        metric_count = 6;
                        _base = BASE_4;
                        break;
                    // Unknown codes fall back to METRIC_44 with four notes; these are the codes
                    // isValidMetric rejects.
                    default:
                        metric_count = 4;
                        _base = BASE_4;
                        _metric = METRIC_44;
                        break;
                }
        }
        // Clamps the cursor before the array shrinks: active note 4 in a 5-note takt becomes 2
        // when switching to 3 notes.
        if (_activeNote >= metric_count) {
            _activeNote = metric_count - 1;
        }
        BaseNote[] baseNotes = new BaseNote[metric_count];
        // A first build or a base change creates every note afresh with Cvant.TIME_8, so switching
        // METRIC_44 to METRIC_58 discards the old notes.
        if (_baseNotes == null || _base != old_base) {
            for (int i = 0; i < metric_count; i++) {
                baseNotes[i] = new BaseNote(Cvant.TIME_8, _base);
            }
            _baseNotes = baseNotes;
            return;
        }
        // With the same base, leading notes are kept and new ones pad the end: METRIC_34 to
        // METRIC_54 keeps 3 notes and adds 2, and METRIC_44 to METRIC_24 keeps the first 2.
        int old_metric = _baseNotes.length;
        if (old_metric > metric_count) {
            old_metric = metric_count;
        }
        int i2 = 0;
        while (i2 < old_metric) {
            baseNotes[i2] = _baseNotes[i2];
            i2++;
        }
        while (old_metric < metric_count) {
            baseNotes[old_metric] = new BaseNote(Cvant.TIME_8, _base);
            old_metric++;
        }
        _baseNotes = baseNotes;
    }

    public int getMetric() {
        return _metric;
    }

    public int getBaseNotesCount() {
        if (_baseNotes == null) {
            return 0;
        }
        return _baseNotes.length;
    }

    public BaseNote getBaseNote(int index) {
        if (index < 0) {
            return null;
        }
        if (index >= _baseNotes.length) {
            return null;
        }
        return _baseNotes[index];
    }

    protected BaseNote getActiveBaseNote() {
        return _baseNotes[_activeNote];
    }

    /**
     * Clamps to the array: 7 in a 4-note takt becomes 3.
     */
    public void setActiveBaseNote(int nPos) {
        if (nPos < 0) {
            nPos = 0;
        }
        if (nPos >= _baseNotes.length) {
            nPos = _baseNotes.length - 1;
        }
        _activeNote = nPos;
    }

    public int getActiveBaseNoteIndex() {
        return _activeNote;
    }

    public Cvant getActiveCvant() {
        return _baseNotes[_activeNote].getActiveCvant();
    }

    public boolean canMoveLeft() {
        if (_activeNote > 0) {
            return true;
        }
        return _baseNotes[_activeNote].canMoveLeft();
    }

    public boolean canMoveRight() {
        if (_activeNote < _baseNotes.length - 1) {
            return true;
        }
        return _baseNotes[_activeNote].canMoveRight();
    }

    /**
     * Moves within the active note first. At its left edge the cursor steps to the previous note
     * and lands on its end; on the first note's first position nothing changes.
     */
    public void moveLeft() {
        BaseNote bn = _baseNotes[_activeNote];
        if (bn.canMoveLeft()) {
            bn.moveLeft();
        } else if (_activeNote > 0) {
            _activeNote--;
            _baseNotes[_activeNote].setActiveCvantToEnd();
        }
    }

    public void moveRight() {
        BaseNote bn = _baseNotes[_activeNote];
        if (bn.canMoveRight()) {
            bn.moveRight();
        } else if (_activeNote < _baseNotes.length - 1) {
            _activeNote++;
            _baseNotes[_activeNote].setActiveCvantToStart();
        }
    }

    public void setCvantsTime(int time) {
        BaseNote bn = _baseNotes[_activeNote];
        bn.setCvantTime(time);
    }

    public void setPosAtEnd() {
        _activeNote = _baseNotes.length - 1;
        _baseNotes[_activeNote].setActiveCvantToEnd();
    }

    public void setPosAtStart() {
        _activeNote = 0;
        _baseNotes[_activeNote].setActiveCvantToStart();
    }

    public int getBase() {
        return _base;
    }

    /**
     * A null or zero-length array counts as empty; null notes are skipped, and any non-empty note
     * makes the takt non-empty.
     */
    public boolean isEmpty() {
        if (_baseNotes == null) {
            return true;
        }
        int notes = _baseNotes.length;
        if (notes <= 0) {
            return true;
        }
        for (int i = 0; i < notes; i++) {
            BaseNote note = _baseNotes[i];
            if (note != null) {
                if (!note.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts exactly the nine codes that setMetrics maps explicitly.
     */
    public static boolean isValidMetric(int metric_type) {
        switch (metric_type) {
            case METRIC_44:
            case METRIC_34:
            case METRIC_24:
            case METRIC_54:
            case METRIC_64:
            case METRIC_58:
            case METRIC_78:
            case METRIC_98:
            case METRIC_128:
                return true;
            default:
                return false;
        }
    }
}
