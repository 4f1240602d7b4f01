/*
 * Drives the song list screen under Robolectric. Each test writes .xtab files into the external
 * GuitarTabsX folder, starts TabSelectActivity and waits for its timer-driven load. It then taps
 * pixel positions read from the custom views' own bounds fields and checks the resulting intents,
 * dialogs, toasts, files and shared preferences. Posted work runs only when idle() drains the main
 * looper, so every interaction ends with it before asserting. Ownership in BillingClient lives in
 * a static set, which setUp clears so PRO never carries over between tests.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.briberel.android.comm.activity.FeedbackActivity;
import com.briberel.android.comm.activity.PrivacyActivity;
import com.solvalin.gtcompose.load.SongLoader;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.theme.Themes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class TabSelectActivityTest {
    private Application _app;
    private File _dir;
    /**
     * Lets tests pause, stop or destroy the activity they started; start() overwrites it, so only
     * the latest activity is reachable.
     */
    private ActivityController<TabSelectActivity> _controller;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // Marked mounted before any activity starts; the folder below sits on that external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _dir = new File(Environment.getExternalStorageDirectory(), "GuitarTabsX");
        // The helpers write songs here and the first start puts demo_song here; mkdirs leaves an
        // existing folder as it is.
        _dir.mkdirs();
        // Themes keeps static state that the theme test changes, so each test begins from the
        // light theme.
        Themes.setLight();
        // Owned items persist in a static set across tests; clearing it keeps PRO off unless a
        // test adds an item.
        BillingClient.clearOwnedForTest();
    }

    /**
     * Writes title.xtab as UTF-8 with an empty song element, overwriting any file of that name;
     * title feeds both the file name and the title attribute.
     */
    private File song(String title, String artist) throws Exception {
        File f = new File(_dir, title + ".xtab");
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><song instrument=\"guitar\" title=\""
                + title + "\" artist=\"" + artist + "\" bpm=\"120\"></song>").getBytes("UTF-8"));
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and draining the looper each time, so it gives up
     * after about 5 s; the final assert then fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // starts the list the way the app does and waits for its songs (loaded by a timer)
    private TabSelectActivity start(int songs) throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist for the tap helpers.
        _controller = Robolectric.buildActivity(TabSelectActivity.class).setup();
        TabSelectActivity a = _controller.get();
        idle();
        waitFor(() -> a.xtabs().getSongsCount() == songs);
        shadowOf(a).clearNextStartedActivities(); // the storage permission request
        return a;
    }

    /**
     * A down and an up 50 ms apart at one point, in the view's own coordinates, make a single
     * press.
     */
    private static void tap(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The row's centre y is top + itemHeight * row + itemHeight / 2; with top 100 and itemHeight
     * 80, row 1 is tapped at y 220. With menu true, x is 2 px inside the right edge, which opens
     * the row's popup menu; otherwise x is the row centre.
     */
    private static void tapRow(TabSelectActivity a, int row, boolean menu) {
        SongsList list = a.xtabs()._songsList;
        int x = menu ? list._bounds.right - 2 : list._bounds.centerX();
        tap(a.xtabs(), x, list._bounds.top + list._itemHeight * row + list._itemHeight / 2);
    }

    // the top-right menu: its button, then the item at index
    private static void menu(TabSelectActivity a, int item) {
        XtabsView v = a.xtabs();
        tap(v, v._menuButton._rect.centerX(), v._menuButton._rect.centerY());
        // Read only after the button tap, because the menu opens then; its items use the same
        // centre formula as tapRow.
        Menu m = v._menu;
        tap(v, m._bounds.centerX(), m._bounds.top + m._itemHeight * item + m._itemHeight / 2);
    }

    private static Dialog dialog() {
        // Drains the looper first, so a dialog shown by posted work counts as the latest.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    @Test
    public void firstStartCopiesTheDemoAndListsSongsSorted() throws Exception {
        // Only this test grants the permission, and only here does the demo row appear; the other
        // tests see exactly the songs they wrote.
        shadowOf(_app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        song("b song", "Zed");
        song("A song", "Amy");
        TabSelectActivity a = start(3);
        SongsList list = a.xtabs()._songsList;
        String shown = "";
        for (int i = 0; i < 3; i++)
            shown += list.getItem(i)._title + " - " + list.getItem(i)._artist + ";";
        // Rows sort by title ignoring case: A, b, D gives this order, while a case-sensitive sort
        // would put Demo before b.
        assertEquals("A song - Amy;b song - Zed;Demo Song - GuitarTabsX;", shown);
        // The copied demo is saved as demo_song with no extension and parses with getTaktsCount of
        // 2.
        Song demo = SongLoader.parse(new FileInputStream(new File(_dir, "demo_song")));
        assertEquals(2, demo.getTaktsCount());
    }

    @Test
    public void tappingASongOpensItInTheEditor() throws Exception {
        song("A", "x");
        File b = song("B", "y");
        TabSelectActivity a = start(2);
        // Rows sort by title, so row 1 is B and its file is the expected data Uri.
        tapRow(a, 1, false);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GuitarTabsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Uri.fromFile(b), i.getData());
        assertTrue(i.getBooleanExtra("keep_theme", false));
    }

    private static void tapNew(TabSelectActivity a) {
        PushBtn b = a.xtabs()._newButton;
        tap(a.xtabs(), b._rect.centerX(), b._rect.centerY());
    }

    @Test
    public void newButtonStartsANewTab() throws Exception {
        TabSelectActivity a = start(0);
        tapNew(a);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GuitarTabsActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("new_xtab", false));
        assertTrue(i.getBooleanExtra("keep_theme", false));
    }

    @Test
    public void newWithFiveSongsAsksToUpgradeAndTheStoreRefuses() throws Exception {
        for (int i = 0; i < 5; i++)
            song("S" + i, "x");
        TabSelectActivity a = start(5);
        // Five songs hit the free limit: New shows a confirm dialog instead of the editor, and OK
        // leads to GoProDialog. Both buy buttons, buybtn and yearbtn, are tried in the same
        // activity, so after the first refusal New must still work.
        for (int btn : new int[]{R.id.buybtn, R.id.yearbtn}) {
            tapNew(a);
            assertNull(shadowOf(a).getNextStartedActivity());
            click(dialog(), R.id.okBtn);
            Dialog pro = dialog();
            assertTrue(pro instanceof GoProDialog);
            // Cleared so the toast checked comes from this click and not from an earlier one.
            ShadowToast.reset();
            click(pro, btn);
            // launchBillingFlow returns ITEM_UNAVAILABLE in this billing client, which the
            // activity reports with this toast while PRO stays off.
            assertEquals("The purchase is not available", ShadowToast.getTextOfLatestToast());
            assertFalse(a._productInfo._isPro);
        }
    }

    @Test
    public void rowMenuDeleteAsksThenDeletes() throws Exception {
        song("A", "x");
        File b = song("B", "y");
        TabSelectActivity a = start(2);
        tapRow(a, 1, true);
        assertEquals(View.VISIBLE, a.popupMenu().getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.deleteButton().performClick();
        // The first click only asks; the file survives until the confirm dialog's OK.
        assertTrue(b.exists());
        click(dialog(), R.id.okBtn);
        assertFalse(b.exists());
        // The list reloads after the delete, so the test waits for the count instead of asserting
        // at once.
        waitFor(() -> a.xtabs().getSongsCount() == 1);
    }

    /**
     * Opens row 0's popup menu, then its send item, and expects the share options dialog.
     */
    private Dialog shareOptions(TabSelectActivity a) {
        tapRow(a, 0, true);
        a.sendButton().performClick();
        Dialog d = dialog();
        assertEquals("分享到:", ((TextView) d.findViewById(R.id.option_title)).getText().toString());
        return d;
    }

    /**
     * Clicks the n-th child of the option list; index 1 is the email entry.
     */
    private static void option(Dialog d, int n) {
        ((LinearLayout) d.findViewById(R.id.option_list)).getChildAt(n).performClick();
        idle();
    }

    @Test
    public void rowMenuSendByEmailAttachesTheSongThroughTheFileProvider() throws Exception {
        song("A", "x");
        TabSelectActivity a = start(1);
        option(shareOptions(a), 1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment is a content Uri from the app's FileProvider, whose path maps the
        // GuitarTabsX folder to guitartabsx, rather than a file Uri.
        assertEquals("content://com.solvalin.gtcompose.provider/guitartabsx/A.xtab",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void settingsThemeSwitchRestartsInTheOtherTheme() throws Exception {
        TabSelectActivity a = start(0);
        // Item 0 opens the settings dialog that holds the dark switch.
        menu(a, 0);
        ((Switch) dialog().findViewById(R.id.darkSwitch)).setChecked(true);
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(TabSelectActivity.class.getName(), restart.getComponent().getClassName());
        // The old activity is torn down and Themes is reset to light, so only the restart intent
        // can bring the dark choice into the new activity.
        _controller.pause().stop().destroy();
        Themes.setLight();
        Robolectric.buildActivity(TabSelectActivity.class, restart).setup();
        assertTrue(Themes.isDark);
        assertEquals(R.style.AppThemeDark, Themes.theme);
    }

    @Test
    public void menuOpensDownloadsAboutPrivacyAndFeedback() throws Exception {
        TabSelectActivity a = start(0);
        // Menu items in order: 1 opens the downloads browser, 2 the about dialog, 3 privacy, 4
        // feedback.
        menu(a, 1);
        assertEquals(BrowsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, 2);
        Dialog about = dialog();
        assertEquals("关于", ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        assertEquals("GuitarTabsX 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
        about.dismiss();
        menu(a, 3);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, 4);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogAfterTwelveLaunchesDoesWhatTheAnswerSays() throws Exception {
        int[] answers = {R.id.laterBtn, R.id.neverBtn, R.id.rateBtn};
        for (int answer : answers) {
            // countR 11 makes this start the twelfth launch, which shows the rate dialog; rated
            // false keeps it eligible.
            _app.getSharedPreferences("TabSelectActivity", 0).edit().putInt("countR", 11).putBoolean("rated", false).commit();
            TabSelectActivity a = start(0);
            // The dialog appears after a delay, so the test polls until it is the latest dialog
            // and showing.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof RateDlg && ShadowDialog.getLatestDialog().isShowing());
            click(ShadowDialog.getLatestDialog(), answer);
            _controller.pause();
            boolean rated = _app.getSharedPreferences("TabSelectActivity", 0).getBoolean("rated", false);
            Intent market = shadowOf(a).getNextStartedActivity();
            // Later resets countR to 0 and leaves rated false, so counting starts over; never and
            // rate both set rated, and only rate opens the store page.
            if (answer == R.id.laterBtn) {
                assertFalse(rated);
                assertEquals(0, _app.getSharedPreferences("TabSelectActivity", 0).getInt("countR", -1));
            } else {
                assertTrue(rated);
            }
            assertEquals(answer == R.id.rateBtn ? "market://details?id=com.solvalin.gtcompose" : null,
                    market == null ? null : market.getDataString());
            // Each round destroys its activity and forgets its dialogs, so the next round's
            // getLatestDialog sees only its own.
            _controller.destroy();
            ShadowDialog.reset();
        }
    }

    @Test
    public void onlyTheStoreMakesProAndProLiftsTheSongLimit() throws Exception {
        for (int i = 0; i < 5; i++)
            song("S" + i, "x");
        // an edited prefs file gives no PRO
        _app.getSharedPreferences("billing", 0).edit().putBoolean("pro", true).commit();
        // PRO comes only from the purchase query, so the prefs flag above leaves it off and New at
        // five songs shows ConfirmDlg.
        TabSelectActivity a = start(5);
        assertFalse(a._productInfo._isPro);
        tapNew(a);
        assertTrue(dialog() instanceof ConfirmDlg);
        assertNull(shadowOf(a).getNextStartedActivity());
        _controller.pause().stop().destroy();

        // Owned before the second start, so its purchase query reports PRO and New opens the
        // editor despite five songs.
        BillingClient.setOwnedForTest(BillingActivity.SKU_PRO);
        a = start(5);
        assertTrue(a._productInfo._isPro);
        tapNew(a);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("new_xtab", false));
    }

    @Test
    public void aPressThatSlidesOffTheNewButtonDoesNothing() throws Exception {
        TabSelectActivity a = start(0);
        PushBtn b = a.xtabs()._newButton;
        long t = SystemClock.uptimeMillis();
        a.xtabs().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b._rect.centerX(), b._rect.centerY(), 0));
        // _state reads 2 while pressed; moving to (1,1) off the button and releasing there brings
        // it back to 0 and starts nothing.
        assertEquals(2, b._state);
        a.xtabs().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 1, 1, 0));
        a.xtabs().dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals(0, b._state);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noRateDialogUpToElevenLaunches() throws Exception {
        // countR 10 makes this the eleventh launch: after 1.5 s no dialog has shown, and the
        // stored count reaches 11.
        _app.getSharedPreferences("TabSelectActivity", 0).edit().putInt("countR", 10).commit();
        start(0);
        Thread.sleep(1500);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        _controller.pause();
        assertEquals(11, _app.getSharedPreferences("TabSelectActivity", 0).getInt("countR", -1));
    }
}
