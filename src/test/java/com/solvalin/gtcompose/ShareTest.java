/*
 * Tests sharing over HTTP: uploading a song from the tab list, and opening a song from the browse
 * page in the editor. TabsServer runs locally on a free port, stores uploads in a temporary folder
 * and serves files from it. The http.proxyHost and http.proxyPort system properties route the
 * app's plain-HTTP requests to that port. waitFor polls while idling the main looper, because the
 * network work finishes off the main thread.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tabserver.TabsServer;

/** Tab sharing with the tabs server's stand-in, reached at the app's own address through the JVM's http proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends EditorTestBase {
    /**
     * The base the app loads its pages from, as the browse test checks.
     */
    private static final String SERVER = "http://www.tabs-upload.example/app/";
    private HttpServer _server;
    private File _store;

    @Before
    public void standIn() throws Exception {
        _store = Files.createTempDirectory("tabs").toFile();
        // Port 0 lets the system pick a free port.
        _server = TabsServer.start(0, _store);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + _server.getAddress().getPort());
    }

    @After
    public void stopStandIn() {
        // The proxy properties are JVM-wide, so they are cleared before later tests run in the
        // same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        _server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 s, each idling the main looper so posted results
        // are applied; the final assert fails if the condition is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void uploadFromTheRowMenuArrivesUnderArtistAndTitle() throws Exception {
        File song = storageFile("GuitarTabsX/sea.xtab");
        song.getParentFile().mkdirs();
        // The sample song without its artist, written into the folder the tab list reads.
        Files.write(song.toPath(), XTAB.replace(" artist=\"Ann Lee\"", "").getBytes("UTF-8"));
        TabSelectActivity list = Robolectric.buildActivity(TabSelectActivity.class).setup().get();
        waitFor(() -> list.xtabs().getSongsCount() == 2); // with the demo song
        SongsList rows = list.xtabs()._songsList;
        // Row order is not fixed, so the row is found by title.
        int row = "Sea Song".equals(rows.getItem(0)._title) ? 0 : 1;
        // Taps 2 px inside the right edge of that row, at its vertical middle.
        tap(list.xtabs(), rows._bounds.right - 2, rows._bounds.top + rows._itemHeight * row + rows._itemHeight / 2);
        list.sendButton().performClick();
        idle();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).getChildAt(0).performClick();

        File up = new File(_store, "其他歌曲/Sea Song.xtab"); // the list's artist for a song without one
        // Waits until the uploaded file has the full length and then compares the bytes.
        waitFor(() -> up.length() == song.length());
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(up.toPath()));
    }

    @Test
    public void browsePageLinkOpensTheSongInTheEditorOverHttp() throws Exception {
        // Stored under the artist and title folders, where the browse page lists it.
        File stored = new File(_store, "Ann Lee/Sea Song.xtab");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), XTAB.getBytes("UTF-8"));
        BrowsActivity brows = Robolectric.buildActivity(BrowsActivity.class).setup().get();
        // The WebView is the only view placed in the content frame.
        WebView web = (WebView) ((ViewGroup) brows.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(SERVER + "browse.php", page);

        // the page the WebView gets, and its link to the song as the WebView hands it to the client
        String html = new String(new URL(page).openStream().readAllBytes(), "UTF-8");
        Matcher a = Pattern.compile("Ann Lee - <a href=\"([^\"]+)\">Sea Song</a>").matcher(html);
        assertTrue(html, a.find());
        // Resolves the relative href against the page's URL.
        String link = URI.create(page).resolve(a.group(1)).toString();
        // The browse page itself is not overridden and starts no activity; only the song link is
        // handed to the editor.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(page)));
        assertNull(shadowOf(brows).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(link)));

        Intent open = shadowOf(brows).getNextStartedActivity();
        assertEquals(GuitarTabsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Spaces in the artist and title are percent-encoded.
        assertEquals(SERVER + "tabs/Ann%20Lee/Sea%20Song.xtab", open.getDataString());
        // The editor loads the song over HTTP through the proxy, so the title is awaited before
        // the artist is checked.
        start(open);
        waitFor(() -> "Sea Song".equals(_act.tabsView().song().getTitle()));
        assertEquals("Ann Lee", _act.tabsView().song().getArtist());
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
