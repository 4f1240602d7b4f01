/*
 * Robolectric tests that build each toy screen through its full lifecycle, click or touch its
 * views, and check drawable resource ids, visibility, child counts and which raw sounds were
 * started. A create listener set up before each test fills the players list, and played() reads
 * and empties it, so the sounds are checked per step. Time moves only when idle() advances the
 * main looper, so animations and delayed resets are checked at chosen moments.
 */
package com.briberel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.solvalin.gtcompose.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToysTest {

    /**
     * Holds every media player shadow created since the test began or since the last played()
     * call.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        // MediaPlayer.create(context, R.raw.x) needs media info under Robolectric
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /**
     * The value is ignored when extra is null, and setup() runs the activity through create, start
     * and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> cls, String extra, int value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs every task posted to the main looper that falls due within the next ms milliseconds of
     * the shadow clock.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Text matching is a case-insensitive containment test, so the assertion fails if two views
     * contain the label or none does, and it names the label in the message.
     */
    private static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    /**
     * Gives the resource id the drawable was inflated from, so a cell's state is compared by
     * resource id and not by pixels.
     */
    private static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The ImageView cells of each row under the screen's cell container. */
    private static List<ImageView> cells(Activity a, int containerId) {
        // Expects a container whose children are rows of ImageViews, and returns the cells in row
        // order; any other child type throws a ClassCastException and fails the test.
        List<ImageView> out = new ArrayList<>();
        ViewGroup container = a.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) container.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                out.add((ImageView) row.getChildAt(j));
            }
        }
        return out;
    }

    /**
     * An empty list passes without a check.
     */
    private static void assertAll(List<ImageView> cells, int resId) {
        for (ImageView c : cells) {
            assertEquals(resId, image(c));
        }
    }

    /** Raw ids of the sounds started since the last call. */
    private List<Integer> played() {
        // Only players still in the STARTED state count, so a sound that already finished or was
        // released before this call is missed. All players are cleared, including those that never
        // started.
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                ids.add(p.getSourceResId());
            }
        }
        players.clear();
        return ids;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta keys,
        // sent through the view's normal touch dispatch.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void mainMarksCellsAndFlipsWhenAllMarked() {
        MainActivity a = start(MainActivity.class, null, 0);
        List<ImageView> cells = cells(a, R.id.main_case);
        assertEquals(25, cells.size());
        assertAll(cells, R.drawable.un_selected);

        cells.get(0).performClick();
        assertEquals(R.drawable.selected, image(cells.get(0)));
        // One tap marks the cell and starts exactly one pop sound.
        assertEquals(Arrays.asList(R.raw.pop_sound), played());
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the flip can be seen midway
        // The loop taps cell 0 a second time; the test only requires that the last sound started
        // is the flip sound.
        for (ImageView c : cells) {
            c.performClick();
        }
        List<Integer> sounds = played();
        assertEquals(R.raw.sound_flip, (int) sounds.get(sounds.size() - 1));
        // At 150 ms the grid is midway through the flip, so its vertical scale is still below 1.
        idle(150);
        assertTrue(a.findViewById(R.id.main_case).getScaleY() < 1f);
        // By 550 ms in total the scale is back to 1 within 0.01 and every mark has been cleared.
        idle(400);
        assertEquals(1f, a.findViewById(R.id.main_case).getScaleY(), 0.01f);
        assertAll(cells, R.drawable.un_selected);

        cells.get(3).performClick();
        tap(a, "Reset");
        assertAll(cells, R.drawable.un_selected);
        // Drains the players list, so the next check sees only the pop and flip sounds, in the
        // order they were created.
        played();
        cells.get(3).performClick();
        tap(a, "Flip");
        assertEquals(Arrays.asList(R.raw.pop_sound, R.raw.sound_flip), played());
        idle(500);
        // On this screen, Flip leaves every cell unmarked, including the one just marked.
        assertAll(cells, R.drawable.un_selected);
    }

    @Test
    public void hexShapeFromExtraAndFlipTogglesEveryCell() {
        // With no extra, the screen uses the ttt11 and ttt12 tiles; with shapetype 2 it uses the
        // ttt21 and ttt22 tiles.
        List<ImageView> first = cells(start(HexActivity.class, null, 0), R.id.main_case);
        assertAll(first, R.drawable.ttt11);
        first.get(0).performClick();
        assertEquals(R.drawable.ttt12, image(first.get(0)));

        HexActivity a = start(HexActivity.class, "shapetype", 2);
        List<ImageView> cells = cells(a, R.id.main_case);
        assertAll(cells, R.drawable.ttt21);
        played();
        cells.get(2).performClick();
        assertEquals(R.drawable.ttt22, image(cells.get(2)));
        assertEquals(Arrays.asList(R.raw.pop_sound), played());

        tap(a, "Flip");
        assertEquals(Arrays.asList(R.raw.sound_flip), played());
        idle(500);
        // Flip toggles each cell: the one marked cell returns to ttt21 and the other cells become
        // ttt22.
        assertEquals(R.drawable.ttt21, image(cells.get(2)));
        // Drops the toggled cell from the local list only, so the assertion below covers the rest;
        // Reset is then checked on a fresh lookup of all cells.
        cells.remove(2);
        assertAll(cells, R.drawable.ttt22);

        tap(a, "Reset");
        assertAll(cells(a, R.id.main_case), R.drawable.ttt21);
    }

    @Test
    public void roundFlipTogglesEveryCell() {
        RoundActivity a = start(RoundActivity.class, null, 0);
        List<ImageView> cells = cells(a, R.id.main_case);
        assertAll(cells, R.drawable.c1);
        for (ImageView c : cells) {
            c.performClick();
        }
        // Every cell is marked right after the last tap, and 500 ms later all of them are unmarked
        // again.
        assertAll(cells, R.drawable.c2);
        idle(500);
        assertAll(cells, R.drawable.c1);

        tap(a, "Flip");
        idle(500);
        assertAll(cells, R.drawable.c2);
        tap(a, "Reset");
        assertAll(cells, R.drawable.c1);
    }

    @Test
    public void waterBubblesPopAndFieldResets() {
        WaterActivity a = start(WaterActivity.class, null, 0);
        List<ImageView> bubbles = cells(a, R.id.constmain);
        assertAll(bubbles, R.drawable.bubble1);

        bubbles.get(0).performClick();
        assertEquals(R.drawable.bubble2, image(bubbles.get(0)));
        assertEquals(Arrays.asList(R.raw.bpop), played());
        // 20 ms after a tap, the popped bubble is hidden.
        idle(20);
        assertEquals(View.INVISIBLE, bubbles.get(0).getVisibility());

        for (ImageView b : bubbles.subList(1, bubbles.size())) {
            b.performClick();
            idle(20);
        }
        // After the last bubble pops, the whole field is shown again with every bubble back to
        // bubble1.
        for (ImageView b : bubbles) {
            assertEquals(View.VISIBLE, b.getVisibility());
        }
        assertAll(bubbles, R.drawable.bubble1);
    }

    @Test
    public void bulbsToggleWithClickAndResetLightsAll() {
        BulbActivity2 a = start(BulbActivity2.class, null, 0);
        ImageView b3 = a.findViewById(R.id.b3);
        b3.performClick();
        assertEquals(R.drawable.bb2, image(b3));
        assertEquals(Arrays.asList(R.raw.switch_sound), played());
        // A second tap turns the bulb back to bs, so b3 is off again before the loop lights each
        // bulb.
        b3.performClick();
        assertEquals(R.drawable.bs, image(b3));

        int[] ids = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5};
        for (int id : ids) {
            a.findViewById(id).performClick();
            assertEquals(R.drawable.bb2, image(a.findViewById(id)));
        }
        // Reset returns all five bulbs to bs.
        tap(a, "Reset");
        for (int id : ids) {
            assertEquals(R.drawable.bs, image(a.findViewById(id)));
        }
    }

    @Test
    public void fidgetSpinsAndVibratesWhileTouched() {
        ImageView fd1 = start(FidgetActivity.class, null, 0).findViewById(R.id.fid);
        assertEquals(R.drawable.fd1, image(fd1));

        // The "fid" extra with value 2 selects the fidget drawable in place of the default fd1.
        FidgetActivity a = start(FidgetActivity.class, "fid", 2);
        ImageView fid = a.findViewById(R.id.fid);
        assertEquals(R.drawable.fidget, image(fid));
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);

        touch(fid, MotionEvent.ACTION_DOWN, 10, 10);
        assertNotNull(fid.getAnimation());
        assertTrue(shadowOf(vibrator).isVibrating());
        touch(fid, MotionEvent.ACTION_UP, 10, 10);
        // Lifting the finger clears the animation and stops the vibration that the down event
        // started.
        assertNull(fid.getAnimation());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void roamingTouchAddsCrackWhereTouchedAndResetClears() {
        RoamingActivity a = start(RoamingActivity.class, null, 0);
        FrameLayout field = a.findViewById(R.id.constmain);
        touch(field, MotionEvent.ACTION_DOWN, 300, 400);
        assertEquals(1, field.getChildCount());
        ImageView crack = (ImageView) field.getChildAt(0);
        assertTrue(Arrays.asList(R.drawable.crack1, R.drawable.crack2, R.drawable.crack3).contains(image(crack)));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) crack.getLayoutParams();
        // The touch at (300, 400) places the crack with margins 100 less on each axis: 300 - 100 =
        // 200 on the left and 400 - 100 = 300 at the top.
        assertEquals(200, lp.leftMargin);
        assertEquals(300, lp.topMargin);
        assertEquals(Arrays.asList(R.raw.break_sound), played());

        touch(field, MotionEvent.ACTION_DOWN, 50, 60);
        assertEquals(2, field.getChildCount());
        tap(a, "Reset");
        assertEquals(0, field.getChildCount());
    }

    @Test
    public void tapSoundsPlayAtFullVolumeAndEachPlayerIsReleasedWhenDone() {
        for (Class<? extends Activity> cls : Arrays.asList(MainActivity.class, HexActivity.class, RoundActivity.class)) {
            Activity a = start(cls, null, 0);
            cells(a, R.id.main_case).get(0).performClick();
            tap(a, "Flip");
        }
        cells(start(WaterActivity.class, null, 0), R.id.constmain).get(0).performClick();
        start(BulbActivity2.class, null, 0).findViewById(R.id.b1).performClick();
        touch(start(RoamingActivity.class, null, 0).findViewById(R.id.constmain), MotionEvent.ACTION_DOWN, 10, 10);
        // Three grid screens give two sounds each (one cell tap and one Flip), and the water, bulb
        // and roaming screens give one each: 6 + 3 = 9 players. Starting a screen alone creates
        // none.
        assertEquals(9, players.size());
        for (ShadowMediaPlayer p : players) {
            // The flip sounds are left out of the volume check; every other tap sound must play at
            // full left volume.
            if (p.getSourceResId() != R.raw.sound_flip) {
                assertEquals(1f, p.getLeftVolume(), 0.001f);
            }
        }
        // 100 ms is past the 50 ms duration, so each player has finished and must already be
        // released.
        idle(100);
        for (ShadowMediaPlayer p : players) {
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
        }
    }

    @Test
    public void everyScreenVolumeBannerAndHome() {
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, HexActivity.class,
                RoundActivity.class, WaterActivity.class, BulbActivity2.class, FidgetActivity.class,
                RoamingActivity.class);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        for (Class<? extends Activity> cls : screens) {
            Activity a = start(cls, null, 0);
            // the platform's banner view was put in, then hidden as the stand-in SDK serves no ad
            ViewGroup banner = a.findViewById(R.id.banner_container);
            // The container's first child must be the banner view, and the container stays GONE
            // because no ad is loaded.
            assertTrue(cls.getSimpleName(), banner.getChildAt(0) instanceof UnifiedBannerView);
            assertEquals(View.GONE, banner.getVisibility());
            ImageView volume = a.findViewById(R.id.volume);
            // The roaming screen is left out of the volume check. Elsewhere, each tap switches the
            // music stream between 0 and its maximum and swaps the icon; the water screen uses the
            // white icon variants.
            if (cls != RoamingActivity.class) {
                boolean white = cls == WaterActivity.class;
                volume.performClick();
                assertEquals(cls.getSimpleName(), white ? R.drawable.vol_off_white : R.drawable.vol_off, image(volume));
                assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                volume.performClick();
                assertEquals(white ? R.drawable.vol_up_white : R.drawable.vol_up, image(volume));
                assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            tap(a, "Home");
            // The Home button finishes the screen on every one of the seven screens.
            assertTrue(cls.getSimpleName(), a.isFinishing());
        }
    }
}
