/*
 * Plays songs with the editor's play button and checks the PCM captured through ShadowAudioTrack:
 * loudness, pitch, length and damping, plus the order of cells the highlight shows. song() builds
 * the xtab XML and open() loads it in the editor. pressPlay() starts the player without running
 * the main looper, and finish() joins the SoundPlayer thread and then runs the posted tasks one by
 * one. _onWrite lets a test hold the player thread at a chosen frame count so it can act mid-play.
 * The analysis helpers read the left channel of 16-bit stereo at RATE samples per second.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays songs with the editor's play button and listens to what is written to the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends EditorTestBase {
    /**
     * Converts seconds to sample indexes: 0.5 s is index 22050.
     */
    static final int RATE = 44100;
    /**
     * Every byte written to the track; the listener runs on the player's thread, hence the
     * synchronized block.
     */
    final ByteArrayOutputStream _pcm = new ByteArrayOutputStream();
    /** called on the player's thread at each write, with the frames written so far */
    volatile java.util.function.IntConsumer _onWrite = n -> { };
    /** the cells the highlight showed, then the restored selection */
    final List<String> _cells = new ArrayList<>();

    @Before
    public void listen() {
        // Clears tracks and listeners left by earlier tests. The listener then reports frames as
        // size / 4, because each stereo 16-bit frame is 4 bytes.
        ShadowAudioTrack.resetTest();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (_pcm) {
                _pcm.write(data, 0, data.length);
            }
            _onWrite.accept(_pcm.size() / 4);
        });
    }

    /** a song: bars of cells "string:fret" (or "-" a pause, "" nothing) per quarter, extra cvant attributes after a space */
    static String song(int bpm, String songAttrs, String... bars) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><song instrument=\"guitar\" title=\"P\" bpm=\""
                + bpm + "\" tunning=\"standard\" " + songAttrs + ">");
        for (String bar : bars) {
            // The -1 limit keeps trailing empty cells. ",5:0,,5:12," splits into "", "5:0", "",
            // "5:12" and "", which is the bar attributes followed by four quarters.
            String[] cells = bar.split(",", -1);
            // cells[0] goes into the takt tag unchanged, for example " srpt=\"1\" erpt=\"1\"".
            sb.append("<takt metrics=\"4_4\"").append(cells[0]).append(">");
            for (int i = 1; i < cells.length; i++) {
                // Splits only at the first space, so "5:0 pm=\"1\"" gives the cell "5:0" and the
                // attribute text pm="1".
                String[] c = cells[i].trim().split(" ", 2);
                sb.append("<note cvanttime=\"4\"><cvant cvanttime=\"4\"").append(c.length > 1 ? " " + c[1] : "").append(">");
                // Cells without a colon get an empty cvant.
                if (c[0].contains(":")) {
                    String[] sf = c[0].split(":");
                    // "5:12" becomes <string5 pos="12"/>.
                    sb.append("<string").append(sf[0]).append(" pos=\"").append(sf[1]).append("\"/>");
                }
                sb.append("</cvant></note>");
            }
            sb.append("</takt>");
        }
        return sb.append("</song>").toString();
    }

    GuitarTabsActivity open(String xml) throws Exception {
        // Every call overwrites the same cache file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "play.xtab");
        FileOutputStream os = new FileOutputStream(file);
        os.write(xml.getBytes("UTF-8"));
        os.close();
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** taps the play button without running the main looper, so the highlight can be followed task by task */
    void pressPlay() {
        PushCircleBtn b = _act.tabsView()._playButton;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, b._rect.centerX(), b._rect.centerY(), 0);
            _act.tabsView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** waits for the player's thread, then runs what it posted one task at a time, noting each cell shown */
    short[] finish() throws Exception {
        // Finds the player by its thread name and waits up to 60 s; if no such thread exists,
        // nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("SoundPlayer".equals(t.getName()))
                t.join(60000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TabsView tv = _act.tabsView();
        String last = null;
        // A cell is recorded only when it differs from the last, so repeated tasks collapse. The
        // expected lists show bar -1 before the first cell and after the end.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String cell = tv._selection._takt + "." + tv._selection._baseNote + "." + tv._selection._cvant;
            if (!cell.equals(last))
                _cells.add(cell);
            last = cell;
        }
        byte[] b = _pcm.toByteArray();
        short[] s = new short[b.length / 4];	// left channel
        for (int i = 0; i < s.length; i++)
            s[i] = (short) ((b[4 * i] & 0xff) | (b[4 * i + 1] << 8));
        return s;
    }

    short[] play(String xml) throws Exception {
        open(xml);
        pressPlay();
        return finish();
    }

    static double rms(short[] s, double from, double to) {
        double sum = 0;
        // Seconds become sample indexes; the result is the square root of the mean square over
        // that span.
        int a = (int) (from * RATE), b = (int) (to * RATE);
        for (int i = a; i < b; i++)
            sum += (double) s[i] * s[i];
        return Math.sqrt(sum / (b - a));
    }

    /** level at the end of a quarter (at 60 bpm) against its start */
    static double sustain(short[] s, int quarter) {
        // At 60 bpm quarter n starts at n seconds. The ratio compares 0.7–0.9 s into the quarter
        // with 0.05–0.25 s, and falls further below 1 the faster the note decays.
        return rms(s, quarter + 0.7, quarter + 0.9) / rms(s, quarter + 0.05, quarter + 0.25);
    }

    /** peak against level: low for a clipped wave */
    static double crest(short[] s, double from, double to) {
        // Highest absolute sample divided by RMS over the same span.
        int m = 0;
        for (int i = (int) (from * RATE); i < (int) (to * RATE); i++)
            m = Math.max(m, Math.abs(s[i]));
        return m / rms(s, from, to);
    }

    /** pitch in Hz by autocorrelation: the first lag as good as the best */
    static double pitch(short[] s, double from) {
        // Correlates 4096 samples (about 93 ms) at lags 40 to 999, about 1102 Hz down to 44 Hz.
        // The input must hold a + n + 999 samples.
        int a = (int) (from * RATE), n = 4096;
        double[] r = new double[1000];
        double best = 0;
        for (int lag = 40; lag < 1000; lag++) {
            for (int i = a; i < a + n; i++)
                r[lag] += (double) s[i] * s[i + lag];
            best = Math.max(best, r[lag]);
        }
        // Taking the first local peak within 85% of the best avoids reporting a multiple of the
        // period. At 110 Hz the period is about 401 samples, and lag 802 scores nearly as high.
        for (int lag = 41; lag < 999; lag++)
            if (r[lag] > 0.85 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1])
                return (double) RATE / lag;
        return 0;
    }

    @Test
    public void playButtonPlaysTheFretsInTime() throws Exception {
        // Open string 5 in quarter 0 and its 12th fret in quarter 2, with quarters 1 and 3 empty.
        short[] s = play(song(60, "", ",5:0,,5:12,"));
        assertTrue("sound", rms(s, 0.0, 0.5) > 300);
        // Open string 5 in standard tuning is 110 Hz, and the 12th fret doubles it to 220 Hz,
        // measured 0.1 s into quarter 2.
        assertEquals("open A", 110.0, pitch(s, 0.1), 3.0);
        assertEquals("12th fret", 220.0, pitch(s, 2.1), 6.0);
        assertEquals("4 quarters at 60 bpm", 4.0, (double) s.length / RATE, 0.3);
        // The highlight shows each quarter of bar 0 in turn, with bar -1 before and after.
        assertEquals("[-1.0.0, 0.0.0, 0.1.0, 0.2.0, 0.3.0, -1.0.0]", _cells.toString());
        TabsView tv = _act.tabsView();
        assertEquals(0, tv._playButton._state);
        assertFalse(tv._isPlaying);
    }

    @Test
    public void highlightWalksTheCellsAndTheRepeatTwice() throws Exception {
        // At 240 bpm. Bar 1 both starts and ends a repeat, so its four cells appear twice before
        // bar 2.
        play(song(240, "", ",5:0,5:2,5:3,", " srpt=\"1\" erpt=\"1\",4:0,-,4:2,", ",3:0,,,"));
        assertEquals("[-1.0.0, 0.0.0, 0.1.0, 0.2.0, 0.3.0, 1.0.0, 1.1.0, 1.2.0, 1.3.0, 1.0.0, 1.1.0, 1.2.0, 1.3.0,"
                + " 2.0.0, 2.1.0, 2.2.0, 2.3.0, -1.0.0]", _cells.toString());
    }

    @Test
    public void stopButtonRestoresTheSelectionAndTheButton() throws Exception {
        open(song(60, "", ",5:0,5:2,5:3,", ",4:0,4:2,4:3,4:5", ",3:0,,,"));
        // Selects base note 2 of bar 1 before play.
        tapCell(1, 2, 0);
        TabsView tv = _act.tabsView();
        final CountDownLatch started = new CountDownLatch(1);
        // Holds the player thread for up to 5 s on each write while _isPlaying stays true, so
        // playback cannot end before the stop tap.
        _onWrite = n -> {
            started.countDown();
            for (int i = 0; i < 500 && tv._isPlaying; i++)
                SystemClock.sleep(10);
        };
        pressPlay();
        assertTrue(started.await(30, TimeUnit.SECONDS));
        idle();
        // Play starts from the first note of the selected bar, not from the selected cell.
        assertEquals("plays from the selected bar", 1, tv._selection._takt);
        assertEquals(0, tv._selection._baseNote);
        assertEquals(1, tv._playButton._state);
        // The second tap stops play; the hold loop sees _isPlaying go false and lets the thread
        // finish.
        tap(tv, tv._playButton._rect.centerX(), tv._playButton._rect.centerY());
        short[] s = finish();
        assertTrue("stopped early", s.length < RATE);
        // After stop, the selection returns to the tapped cell with the normal selection colour.
        assertEquals("1.2.0", tv._selection._takt + "." + tv._selection._baseNote + "." + tv._selection._cvant);
        assertEquals(com.solvalin.gtcompose.theme.Themes.tabs_selectionColor, tv._selection._color);
        assertEquals(0, tv._playButton._state);
        assertFalse(tv._isPlaying);
    }

    @Test
    public void distortionOfTheSongAndOfTheGuitarButtonDuringPlay() throws Exception {
        open(song(60, "distortion=\"1\"", ",5:0,5:0,5:0,5:0"));
        TabsView tv = _act.tabsView();
        assertEquals("dist guitar tab", tv._btnGuitar._text);
        final CountDownLatch half = new CountDownLatch(1), tapped = new CountDownLatch(1);
        // On the first write reaching 2 s of frames (quarter 2), it signals once and waits up to 5
        // s for the tap, so quarter 1 is played with distortion and quarter 3 without.
        _onWrite = n -> {
            if (n < 2 * RATE || half.getCount() == 0)
                return;
            half.countDown();
            try {
                tapped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        };
        pressPlay();
        assertTrue(half.await(30, TimeUnit.SECONDS));
        tapButton(tv._btnGuitar);
        tapped.countDown();
        assertEquals("guitar tab", tv._btnGuitar._text);
        short[] s = finish();
        // the 2nd quarter through DistortionBall and the speakers, the 4th through the resonator
        assertTrue("louder", rms(s, 1.1, 1.9) > 2 * rms(s, 3.1, 3.9));
        // A lower crest factor means the wave is flatter, as from clipping.
        assertTrue("flatter", crest(s, 1.1, 1.9) + 0.5 < crest(s, 3.1, 3.9));
        assertTrue("sustains", sustain(s, 1) > sustain(s, 3) + 0.1);
    }

    @Test
    public void palmMuteDeadNoteBendAndTie() throws Exception {
        // Quarter q plays at q seconds; bar 1 starts at 4 s.
        short[] s = play(song(60, "", ",5:0 pm=\"1\",5:30,5:0 bendup=\"2\",", ",5:0 tie=\"1\",5:0,5:0,"));
        // The end of the plain note in quarter 6 is the reference level.
        double ringing = rms(s, 6.8, 6.95);
        assertTrue("palm mute damps", rms(s, 0.8, 0.95) < ringing / 5);
        assertTrue("dead note clicks", rms(s, 1.0, 1.03) > 100);
        assertTrue("and stops", rms(s, 1.2, 1.9) < ringing / 20);
        // 110 Hz raised two semitones: 110 × 2^(2/12) ≈ 123.5 Hz, measured in the middle of
        // quarter 2.
        assertEquals("full bend: two semitones up", 123.5, pitch(s, 2.5), 3.0);
        assertTrue("a tie rings on, a new note is plucked", rms(s, 5.0, 5.03) * 1.5 < rms(s, 6.0, 6.03));
    }
}
