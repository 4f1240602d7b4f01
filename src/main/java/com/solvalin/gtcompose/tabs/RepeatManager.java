/*
 * Builds repeat loops from start and end markers that arrive in ascending takt order, then steers
 * playback through those loops. addStart pushes a start index onto a reusable stack. addEnd pops
 * the nearest open start, records a Loop from that start to the given end, and makes that loop
 * current. During playback getNextTakt returns the successor of each takt; at the current loop's
 * end it jumps back to the start once, then moves on to the following loop, using played flags
 * shared by all loops.
 */
package com.solvalin.gtcompose.tabs;

import java.util.ArrayList;

public class RepeatManager {
    /**
     * Used as a stack whose top is _startsPos; popping only lowers _startsPos, so slots above it
     * are overwritten by later pushes instead of being removed.
     */
    protected ArrayList<Integer> _starts = new ArrayList<>();
    protected int _startsPos = -1;
    protected ArrayList<Loop> _loops = new ArrayList<>();
    protected Loop _loop = null;
    /**
     * Highest end index accepted so far; starts and ends at or below it are ignored, so markers
     * must come in increasing takt order.
     */
    public int _lastTaktIndex = -1;

    public RepeatManager() {
        clear();
    }

    public void clear() {
        try {
            _starts.clear();
            _startsPos = -1;
            _loops.clear();
            _loop = null;
            _lastTaktIndex = -1;
        } catch (Throwable th) {
        }
    }

    public void addStart(int taktIndex) {
        if (taktIndex <= _lastTaktIndex) {
            return;
        }
        int startsSize = _starts.size();
        // First push, or first push after every start was popped: slot 0 is reused when the list
        // already holds one.
        if (_startsPos < 0) {
            _startsPos = 0;
            if (startsSize > 0) {
                _starts.set(0, taktIndex);
                return;
            } else {
                _starts.add(taktIndex);
                return;
            }
        }
        _startsPos++;
        if (_startsPos < startsSize) {
            _starts.set(_startsPos, taktIndex);
        } else {
            _starts.add(taktIndex);
            _startsPos = startsSize;
        }
    }

    protected int getStart() {
        // With no open start the result is 0, so such a loop repeats from the first takt.
        if (_startsPos < 0) {
            return 0;
        }
        int starts = _starts.size();
        if (_startsPos >= starts) {
            return 0;
        }
        return _starts.get(_startsPos);
    }

    public void addEnd(int taktIndex) {
        if (taktIndex <= _lastTaktIndex) {
            return;
        }
        _lastTaktIndex = taktIndex;
        int start = getStart();
        if (start > taktIndex) {
            return;
        }
        removeStart();
        Loop loop = new Loop();
        loop._startTakt = start;
        loop._endTakt = taktIndex;
        loop._played = false;
        // Earlier loops lose their played flag, so each of them gets its repeat again.
        markAllLoopsNotPlayed();
        _loops.add(loop);
        _loop = loop;
    }

    protected void removeStart() {
        if (_startsPos < 0) {
            return;
        }
        _startsPos--;
    }

    protected void markAllLoopsNotPlayed() {
        if (_loops == null) {
            return;
        }
        int loops = _loops.size();
        for (int i = 0; i < loops; i++) {
            Loop loop = _loops.get(i);
            if (loop != null) {
                loop._played = false;
            }
        }
    }

    protected void markPrevLoopsNotPlayed() {
        if (_loops == null) {
            return;
        }
        int loops = _loops.size();
        for (int i = 0; i < loops; i++) {
            Loop loop = _loops.get(i);
            if (loop == _loop) {
                break;
            }
            if (loop != null) {
                loop._played = false;
            }
        }
    }

    /**
     * Example with loops A(2..3) and B(0..5) added in that order, B current. At 5, B is unplayed:
     * A is reset, B is marked played, playback returns to 0 and A becomes current. At 3, A is
     * unplayed and jumps to 2. At 3 again, A is played, so B becomes current and 4 is returned. At
     * 5, B is played, the current loop becomes null and later takts simply advance.
     */
    public int getNextTakt(int takt) {
        if (_loop == null) {
            return takt + 1;
        }
        if (takt == _loop._endTakt) {
            if (_loop._played) {
                //операция перехода на следующий луп
                goToNextLoop();
                return takt + 1;
            } else {
                markPrevLoopsNotPlayed();
                _loop._played = true;
                takt = _loop._startTakt;
                getNextLoopForTakt(takt);
                return takt;
            }
        }
        return takt + 1;
    }

    /**
     * Among loops stored before the current one, picks the first whose start is at or after the
     * jump target, so an inner loop inside the repeated range becomes current; otherwise the
     * current loop stays.
     */
    protected void getNextLoopForTakt(int takt) {
        if (_loops == null) {
            return;
        }
        int loopsCount = _loops.size();
        Loop retVal = _loop;
        for (int i = 0; i < loopsCount; i++) {
            Loop loop = _loops.get(i);
            if (loop == _loop) {
                break;
            }
            if (loop._startTakt >= takt) {
                retVal = loop;
                break;
            }
        }
        _loop = retVal;
    }

    /**
     * Makes the loop stored after the current one current, or null when the current loop is the
     * last one.
     */
    protected void goToNextLoop() {
        if (_loops == null) {
            return;
        }
        int loopsCount = _loops.size();
        Loop retVal = null;
        boolean toSetNext = false;
        for (int i = 0; i < loopsCount; i++) {
            Loop loop = _loops.get(i);
            if (toSetNext) {
                retVal = loop;
                break;
            }
            if (loop == _loop) {
                toSetNext = true;
            }
        }
        _loop = retVal;
    }

    static class Loop {
        protected boolean _played = false;
        protected int _startTakt = -1;
        protected int _endTakt = -1;

        Loop() {
        }
    }
}
