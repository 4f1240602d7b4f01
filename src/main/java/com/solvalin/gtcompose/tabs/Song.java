/*
 * Holds a song's metadata, instrument, tuning and ordered list of Takt objects, plus the
 * _activeTakt cursor that editing and navigation act on. Navigation first moves inside the active
 * Takt and only crosses to a neighbouring Takt when that Takt cannot move further, placing the new
 * Takt's cursor at its end or start. A new Takt takes its metric from the last Takt, or from the
 * song default when there is none. setMetric trims takts past _lastUsedTakt. Tunings are grouped
 * into bass, ukulele and banjo families, and every other value counts as a guitar tuning.
 */
package com.solvalin.gtcompose.tabs;

import java.util.ArrayList;

public class Song {
    /**
     * Number of takts that createEmptyTakts appends.
     */
    protected static final int EMPTY_TAKS = 2;
    public static final int MAX_PRAGCHE = 25;
    public static final int TUNNING_BARITONE = 2;
    public static final int TUNNING_BARITONE_UKE = 16;
    public static final int TUNNING_DADGAD = 26;
    public static final int TUNNING_DOUBLE_C_BANJO = 22;
    public static final int TUNNING_DOWN_HALF = 3;
    public static final int TUNNING_DOWN_HALF_BASS = 11;
    public static final int TUNNING_DOWN_ONE = 20;
    public static final int TUNNING_DROPPED_A = 8;
    public static final int TUNNING_DROPPED_A_DIEZ = 12;
    public static final int TUNNING_DROPPED_B = 7;
    public static final int TUNNING_DROPPED_C = 14;
    public static final int TUNNING_DROPPED_C_DIEZ = 18;
    public static final int TUNNING_DROPPED_D = 1;
    public static final int TUNNING_DROPPED_DG = 13;
    public static final int TUNNING_DROPPED_D_BASS = 10;
    public static final int TUNNING_D_UKE = 17;
    public static final int TUNNING_LOWG_UKE = 24;
    public static final int TUNNING_OPEN_A = 6;
    public static final int TUNNING_OPEN_C = 23;
    public static final int TUNNING_OPEN_D = 5;
    public static final int TUNNING_OPEN_E = 19;
    public static final int TUNNING_OPEN_G = 4;
    public static final int TUNNING_OPEN_G_BANJO = 21;
    public static final int TUNNING_PORTO = 25;
    public static final int TUNNING_STANDARD = 0;
    public static final int TUNNING_STANDARD_BASS = 9;
    public static final int TUNNING_STANDARD_UKE = 15;
    protected String _artist = "作者可编辑";
    protected String _author = "作者可编辑";
    protected double _bpm = 120.0d;
    protected int _instrument = GUITAR;
    protected boolean _isEdited = false;
    /**
     * Last takt index kept by setMetric; at -1, setMetric removes every takt.
     */
    protected int _lastUsedTakt = -1;
    protected int _metric = Takt.METRIC_44;
    protected int _tunning = TUNNING_STANDARD;
    protected String _title = "歌曲";
    protected ArrayList<Takt> _takts = new ArrayList<>();
    protected int _activeTakt = 0;
    public boolean _dist = false;
    public static final int GUITAR = 0;
    public static final int BASS = 1;
    public static final int UKULELE = 2;
    public static final int BANJO = 3;

    public void setDist(boolean dist) {
        _dist = dist;
    }

    /**
     * Any value other than BASS, UKULELE or BANJO, negatives included, selects GUITAR.
     */
    public void setInstrument(int instrument) {
        switch (instrument) {
            case BASS:
                _instrument = BASS;
                return;
            case UKULELE:
                _instrument = UKULELE;
                return;
            case BANJO:
                _instrument = BANJO;
                return;
            default:
                _instrument = GUITAR;
                return;
        }
    }

    /**
     * Replaces the tuning with the instrument's default only when the tuning belongs to another
     * instrument's family; a matching tuning is left unchanged.
     */
    public void fixTuningToInstrumentIfNeeded() {
        if (_instrument == GUITAR) {
            if (!isGuitarTuning()) {
                setTunning(TUNNING_STANDARD);
            }
        } else if (_instrument == BASS) {
            if (!isBassTuning()) {
                setTunning(TUNNING_STANDARD_BASS);
            }
        } else if (_instrument == UKULELE) {
            if (!isUkuleleTuning()) {
                setTunning(TUNNING_STANDARD_UKE);
            }
        } else if (_instrument == BANJO && !isBanjoTuning()) {
            setTunning(TUNNING_OPEN_G_BANJO);
        }
    }

    public boolean isUkuleleTuning() {
        switch (_tunning) {
            case TUNNING_LOWG_UKE:
            case TUNNING_STANDARD_UKE:
            case TUNNING_BARITONE_UKE:
            case TUNNING_D_UKE:
                return true;
            default:
                return false;
        }
    }

    public boolean isBanjoTuning() {
        switch (_tunning) {
            case TUNNING_OPEN_G_BANJO:
            case TUNNING_DOUBLE_C_BANJO:
                return true;
            default:
                return false;
        }
    }

    public boolean isBassTuning() {
        switch (_tunning) {
            case TUNNING_STANDARD_BASS:
            case TUNNING_DROPPED_D_BASS:
            case TUNNING_DOWN_HALF_BASS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Defined by exclusion, so any number outside the bass, ukulele and banjo lists counts as a
     * guitar tuning, even one that is not a declared constant.
     */
    public boolean isGuitarTuning() {
        if (isBassTuning()) {
            return false;
        }
        if (isUkuleleTuning()) {
            return false;
        }
        return !isBanjoTuning();
    }

    public int getInstrument() {
        return _instrument;
    }

    public void setTunning(int nTunning) {
        _tunning = nTunning;
    }

    public int getTunning() {
        return _tunning;
    }

    public int getTaktsCount() {
        return _takts.size();
    }

    /**
     * Clamps to 0..size-1; with 5 takts, 9 becomes 4 and -2 becomes 0.
     */
    public void setActiveTact(int nTakt) {
        if (nTakt < 0) {
            nTakt = 0;
        }
        int last_takt = _takts.size() - 1;
        if (nTakt >= last_takt) {
            nTakt = last_takt;
        }
        _activeTakt = nTakt;
    }

    public Cvant getActiveCvant() {
        // The list lookup throws for an out-of-range _activeTakt; null is returned only for a
        // stored null Takt.
        Takt takt = _takts.get(_activeTakt);
        if (takt == null) {
            return null;
        }
        return takt.getActiveCvant();
    }

    public BaseNote getActiveBaseNote() {
        Takt takt = _takts.get(_activeTakt);
        if (takt == null) {
            return null;
        }
        return takt.getActiveBaseNote();
    }

    /**
     * Moving left is possible from any takt but the first; on the first takt it depends on whether
     * that Takt's own cursor can still move.
     */
    public boolean canMoveLeft() {
        if (_activeTakt > 0) {
            return true;
        }
        return _takts.get(_activeTakt).canMoveLeft();
    }

    public boolean canMoveRight() {
        int last_ind = _takts.size() - 1;
        if (_activeTakt < last_ind) {
            return true;
        }
        return _takts.get(_activeTakt).canMoveRight();
    }

    /**
     * Moves inside the active Takt first; only at its left edge does the cursor step to the
     * previous Takt and land on that Takt's last position.
     */
    public void moveLeft() {
        Takt takt = _takts.get(_activeTakt);
        if (takt.canMoveLeft()) {
            takt.moveLeft();
        } else if (_activeTakt > 0) {
            _activeTakt--;
            _takts.get(_activeTakt).setPosAtEnd();
        }
    }

    /**
     * make_new lets a move past the final position append a takt and continue into it; without
     * make_new the cursor stays at the end of the last takt.
     */
    public void moveRight(boolean make_new) {
        Takt takt = _takts.get(_activeTakt);
        if (takt.canMoveRight()) {
            takt.moveRight();
            return;
        }
        int last_ind = _takts.size() - 1;
        if (_activeTakt >= last_ind && make_new) {
            addTakt();
        }
        // The size is read again because addTakt may have grown the list; the index only advances
        // when a following takt now exists.
        int last_ind2 = _takts.size() - 1;
        if (_activeTakt < last_ind2) {
            _activeTakt++;
            _takts.get(_activeTakt).setPosAtStart();
        }
    }

    public void setCvantTime(int time) {
        Takt takt = _takts.get(_activeTakt);
        takt.setCvantsTime(time);
    }

    public void setTitle(String tle) {
        _title = tle;
    }

    public String getTitle() {
        return _title;
    }

    public void setArtist(String artist) {
        _artist = artist;
        if (_artist == null) {
            _artist = "";
        }
    }

    public void setTabAuthor(String tabAuthor) {
        _author = tabAuthor;
        if (_author == null) {
            _author = "";
        }
    }

    public String getArtist() {
        return _artist;
    }

    public String getTabAuthor() {
        return _author;
    }

    /**
     * Invalid metrics change nothing. A valid metric becomes the default for new takts but leaves
     * existing takts' metrics alone; every takt after _lastUsedTakt is removed instead. With
     * _lastUsedTakt 2 and 6 takts, index 3 is removed three times, leaving takts 0..2.
     */
    public void setMetric(int metric) {
        if (!Takt.isValidMetric(metric)) {
            return;
        }
        try {
            _metric = metric;
            int takts = _takts.size();
            int index = _lastUsedTakt + 1;
            if (index < 0) {
                index = 0;
            }
            while (index < takts) {
                _takts.remove(index);
                takts--;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void createEmptyTakts() {
        for (int i = 0; i < EMPTY_TAKS; i++) {
            try {
                _takts.add(new Takt(_metric));
            } catch (Throwable th) {
                th.printStackTrace();
                return;
            }
        }
    }

    /**
     * The new takt copies the current last takt's metric, so appended takts continue its time
     * signature; the song default applies only to an empty list or a null last entry.
     */
    public void addTakt() {
        try {
            int metric = _metric;
            int takts = _takts.size();
            if (takts > 0) {
                Takt prev_takt = _takts.get(takts - 1);
                if (prev_takt != null) {
                    metric = prev_takt.getMetric();
                }
            }
            Takt takt = new Takt(metric);
            _takts.add(takt);
        } catch (Throwable th) {
        }
    }

    public void addTakt(Takt takt) {
        if (takt == null) {
            return;
        }
        try {
            _takts.add(takt);
        } catch (Throwable th) {
        }
    }

    /**
     * Negative indexes are ignored and indexes at or past the end append, so out-of-range values
     * never reach ArrayList.add(index, element).
     */
    public void insertTakt(Takt takt, int index) {
        if (takt == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        try {
            if (index >= _takts.size()) {
                _takts.add(takt);
            } else {
                _takts.add(index, takt);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public Takt getTakt(int index) {
        if (index < 0) {
            return null;
        }
        if (index >= _takts.size()) {
            return null;
        }
        return _takts.get(index);
    }

    public int getActiveTaktIndex() {
        return _activeTakt;
    }

    public boolean isLastTakt() {
        if (_takts == null) {
            return true;
        }
        int last_ind = _takts.size() - 1;
        if (_activeTakt == last_ind) {
            return true;
        }
        return false;
    }

    /**
     * Refuses to remove the only takt, so this method never empties the list. The cursor moves
     * down when a takt before it is removed, which keeps it on the same takt, or when the active
     * takt is also the last one: with 4 takts and active 3, deleting 3 leaves active 2. Deleting
     * the active takt anywhere else keeps the index, which then points at the takt that followed.
     */
    public boolean deleteTakt(int index) {
        if (index < 0) {
            return false;
        }
        int takts = _takts.size();
        if (takts <= 1) {
            return false;
        }
        if (index >= takts) {
            return false;
        }
        if (index < _activeTakt || (_activeTakt == index && index == takts - 1)) {
            _activeTakt = _activeTakt - 1;
        }
        _takts.remove(index);
        return true;
    }

    public double getBPM() {
        return _bpm;
    }

    public void setBPM(double bpm) {
        _bpm = bpm;
    }

    public void setEdited(boolean edited) {
        _isEdited = edited;
    }

    public boolean isEdited() {
        return _isEdited;
    }

    /**
     * A song with more than 10 takts counts as non-empty without inspection. Otherwise every
     * non-null takt must be empty, and any exception is reported as non-empty.
     */
    public boolean isEmpty() {
        try {
            int takts = getTaktsCount();
            if (takts > 10) {
                return false;
            }
            for (int i = 0; i < takts; i++) {
                Takt takt = _takts.get(i);
                if (takt != null) {
                    if (!takt.isEmpty()) {
                        return false;
                    }
                }
            }
        } catch (Throwable th) {
            return false;
        }
        return true;
    }
}
