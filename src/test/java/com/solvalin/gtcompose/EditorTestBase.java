/*
 * Base for the editor tests. Before each test it makes external storage writable, and after each
 * test it clears billing ownership. It launches GuitarTabsActivity from an intent and turns cells,
 * keys and header buttons into coordinates taken from the views' own layout fields. Touches are
 * sent as MotionEvents through dispatchTouchEvent, and each is followed by idle() so posted work
 * runs before asserts. Taps on the tab are wrapped in settle() so that separate taps are not read
 * as a double tap.
 */
package com.solvalin.gtcompose;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

/** Starts the editor and touches its real views. */
abstract class EditorTestBase {
    /**
     * Three bars: a 3_4 bar with one cell holding fret 5 on string 6 and fret 7 on string 5, then
     * two empty 4_4 bars. The header fields are the ones EditorSaveTest compares after reloading.
     */
    static final String XTAB = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<song instrument=\"guitar\" title=\"Sea Song\" artist=\"Ann Lee\" tabauthor=\"Bo\" bpm=\"90\" tunning=\"dropped_d\">"
            + "<takt metrics=\"3_4\"><note cvanttime=\"8\"><cvant cvanttime=\"8\"><string6 pos=\"5\"/><string5 pos=\"7\"/></cvant></note></takt>"
            + "<takt metrics=\"4_4\"/><takt metrics=\"4_4\"/></song>";

    /**
     * The activity of the latest start; a second start in the same test replaces it.
     */
    GuitarTabsActivity _act;

    @Before
    public void storage() {
        // Mounted storage and the write permission let saves land at storageFile paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void unpaid() {
        // Clears the owned state in BillingClient after each test.
        BillingClient.clearOwnedForTest();
    }

    static void idle() {
        // Runs every main-looper task due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** lets layout run and half a second pass (no double tap) */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    GuitarTabsActivity start(Intent intent) {
        // setClass points the intent at the editor whatever component it carried before.
        intent.setClass(RuntimeEnvironment.getApplication(), GuitarTabsActivity.class);
        // setup() drives the activity through create, start, resume and visible.
        _act = Robolectric.buildActivity(GuitarTabsActivity.class, intent).setup().get();
        settle();
        draw(_act.tabsView());
        return _act;
    }

    GuitarTabsActivity startNew() {
        return start(new Intent().putExtra(GuitarTabsActivity.NEW_XTAB, true));
    }

    GuitarTabsActivity startFile() throws Exception {
        // Writes XTAB to the cache dir and opens it with ACTION_VIEW on a file uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.xtab");
        FileOutputStream os = new FileOutputStream(file);
        os.write(XTAB.getBytes("UTF-8"));
        os.close();
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    static File storageFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** what the screen shows: the header buttons learn their text position while drawn */
    static void draw(View v) {
        // Math.max(1, ...) guards against a zero size before layout, which createBitmap would
        // reject.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same; meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** taps the middle of the text of a header button, where it takes touches once drawn */
    void tapButton(TabsButton b) {
        draw(_act.tabsView());
        // x is the middle of the drawn text, and y the rect's centre; tapHeader subtracts the
        // scroll because the rect is in content coordinates.
        tapHeader(b._rect, (b._textPosX + b._textEndPosX) / 2);
    }

    void tapButton(GuitarBtn b) {
        draw(_act.tabsView());
        tapHeader(b._rect, (b._textPosX + b._textEndPosX) / 2);
    }

    private void tapHeader(android.graphics.Rect r, int x) {
        TabsView tv = _act.tabsView();
        tap(tv, x, r.centerY() - tv._scrollY);
    }

    /** taps a cell of the tab: bar, base note, cvant */
    void tapCell(int takt, int note, int cvant) {
        TabsView tv = _act.tabsView();
        com.solvalin.gtcompose.tabs.Takt t = tv.song().getTakt(takt);
        // The inner bar width, split per base note and then per cvant. Example: taktWidth 400,
        // taktStart 20, taktEnd 20 and 4 notes give noteW 90; 2 cvants give cvantW 45; note 1,
        // cvant 1 then gives x = marginX + 20 + 90 + 45 + 22.
        int noteW = (tv._taktWidth - tv._taktStart - tv._taktEnd) / t.getBaseNotesCount();
        int cvantW = noteW / t.getBaseNote(note).getCvantsCount();
        int x = tv._marginX + tv._taktStart + note * noteW + cvant * cvantW + cvantW / 2;
        // Settling before and after keeps consecutive taps half a second apart.
        settle();
        tap(tv, x, rowY(takt));
        settle();
    }

    int rowY(int takt) {
        TabsView tv = _act.tabsView();
        // Bars are stacked one per row below the song header, each taktHeight + space tall; the
        // result is the row's vertical middle in view coordinates.
        return tv._marginY + tv._songHeaderY + takt * (tv._taktHeight + tv._space) + tv._taktHeight / 2 - tv._scrollY;
    }

    /** string key: string 1..6, fret */
    void stringKey(int string, int fret) {
        Keyboard k = _act.keyboard();
        // String rows are keyHeight tall with string 1 on top, and fret columns are stringKeyWidth
        // wide from fret 0. Example: string 3, fret 2 taps 2.5 widths across and 2.5 heights down.
        tap(k, fret * k._stringKeyWidth + k._stringKeyWidth / 2, string * k._keyHeight - k._keyHeight / 2);
    }

    /** time key by index: 0 quarter, 1 eighth, 2 16th, 3 32nd ... 8 tie */
    void timeKey(int index) {
        Keyboard k = _act.keyboard();
        // Time keys sit in row 6, under the six string rows.
        tap(k, index * k._stringKeyWidth + k._stringKeyWidth / 2, 6 * k._keyHeight + k._keyHeight / 2);
    }

    /** bottom key: 0 close, 1 menu, 2 solo, 3 undo, 4 del, 5 left, 6 right */
    float[] bottomKey(int index) {
        Keyboard k = _act.keyboard();
        // Bottom keys sit in row 7 and use their own width, _bottomKeyWidth.
        return new float[] { index * k._bottomKeyWidth + k._bottomKeyWidth / 2, 7 * k._keyHeight + k._keyHeight / 2 };
    }

    void tapBottomKey(int index) {
        float[] p = bottomKey(index);
        tap(_act.keyboard(), p[0], p[1]);
    }

    /** menu key in the keyboard's menu mode: page 0..2, index 0..4 */
    void menuKey(int page, int index) {
        Keyboard k = _act.keyboard();
        // y = (2 * page + 1) key heights, the vertical middle of a band two key heights tall: 1, 3
        // or 5 for pages 0 to 2.
        tap(k, index * k._menuKeyWidth + k._menuKeyWidth / 2, (2 * page + 1) * k._keyHeight);
    }
}
