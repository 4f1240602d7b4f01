package com.briberel.android.comm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.briberel.android.comm.App;
import com.briberel.android.comm.utils.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private App app;

    @Before
    public void setUp() {
        app = App.getInstance();
        ShadowLog.reset();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtils.getIdId(dialog.getContext(), id)).performClick();
    }

    /** lets the ad status query (background thread) and the ad callbacks (main thread) run */
    private void runPosted() {
        shadowOf(app.getAsyncHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private void assertSdksInitAndSplashAdTried() {
        assertTrue(logged("UMConfigure", "init appKey=umeng-app-key-placeholder, channel=official"));
        assertTrue(logged("TTAdSdk", "init appId=csj-app-id-placeholder"));
        assertTrue(logged("GDTAdSdk", "init appId=ylh-app-id-placeholder"));
        assertTrue(logged("GDTAdSdk", "load splash ad"));
    }

    /** The main entry is started once its class is in the build (TabSelectActivity comes with its own issue). */
    private void assertMainEntryStarted(Activity splash) {
        String main = app.getAppInfo().mainEntry;
        assertEquals("com.solvalin.gtcompose.TabSelectActivity", main);
        Intent next = shadowOf(splash).getNextStartedActivity();
        try {
            Class.forName(main);
        } catch (ClassNotFoundException e) {
            assertNull(next);
            return;
        }
        assertEquals(main, next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunch_confirmStoresConsentInitsSdksAndStartsMainEntry() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(ResUtils.getIdId(splash, "privacy_content"));
        assertEquals(splash.getString(ResUtils.getStringId(splash, "privacy_import_content")), content.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty());

        click(dialog, "dialog_confirm");
        runPosted();

        assertFalse(dialog.isShowing());
        assertFalse(app.getLocalShared().isFirstLaunch());
        assertSdksInitAndSplashAdTried();
        assertMainEntryStarted(splash);
    }

    @Test
    public void firstLaunch_cancelClosesApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), "dialog_cancel");
        assertTrue(splash.isFinishing());
        assertTrue(app.getLocalShared().isFirstLaunch());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void secondLaunch_noDialogSdksInitAtStartThenMainEntry() {
        app.getLocalShared().setFirstLaunch(false);
        app.onCreate(); // the next process start
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        runPosted();
        assertSdksInitAndSplashAdTried();
        assertMainEntryStarted(splash);
    }

    @Test
    public void privacyTextLinksOpenProtocolAndPrivacyPages() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView content = ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdId(splash, "privacy_content"));
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        String[][] expected = {{"《用户服务协议》", ProtocolActivity.class.getName(), "protocol.html"},
                {"《隐私政策》", PrivacyActivity.class.getName(), "privacy.html"}};
        for (String[] exp : expected) {
            ClickableSpan link = null;
            for (ClickableSpan span : links) {
                if (exp[0].equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    link = span;
                }
            }
            link.onClick(content);
            Intent intent = shadowOf(splash).getNextStartedActivity();
            assertEquals(exp[1], intent.getComponent().getClassName());

            Activity page = Robolectric.buildActivity(WebViewActivity.class.getClassLoader()
                    .loadClass(exp[1]).asSubclass(Activity.class), intent).setup().get();
            WebView web = page.findViewById(ResUtils.getIdId(page, "web"));
            assertEquals("file:///android_asset/" + exp[2], shadowOf(web).getLastLoadedUrl());
            try (InputStream in = page.getAssets().open(exp[2])) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(exp[0].substring(1, exp[0].length() - 1)));
            }
        }
    }
}
