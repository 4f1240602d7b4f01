/*
 * The browse page runs in a WebView that fills the activity. For each link, BrowsClient decides
 * whether the WebView loads it or openTab hands it to the tabs screen.
 */
package com.solvalin.gtcompose;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalin.gtcompose.theme.Themes;

/**
 * Shows the tabs server's browse page. A link to an .xtab opens that song in GuitarTabsActivity.
 */
public class BrowsActivity extends Activity {

    private static final String ADDRESS = "http://www.tabs-upload.example/app/browse.php";

    private WebView _webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is applied before super.onCreate so the views created afterwards use it; a
            // failure keeps the default theme.
            setTheme(Themes.theme);
        } catch (Throwable ignore) {
        }
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        _webView.setWebViewClient(new BrowsClient());
        setContentView(_webView);
        _webView.loadUrl(ADDRESS);
    }

    /**
     * Opens the address in GuitarTabsActivity with an ACTION_VIEW intent; if it cannot be started,
     * the error is ignored and the page stays.
     */
    public void openTab(String address) {
        try {
            Intent anIntent = new Intent(this, GuitarTabsActivity.class);
            anIntent.setAction(android.content.Intent.ACTION_VIEW);
            anIntent.setData(Uri.parse(address));
            anIntent.putExtra(GuitarTabsActivity.MUST_KEEP_THEME, true);

            this.startActivity(anIntent);
        } catch (Throwable e) {

        }
    }

    class BrowsClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The end of the URL is checked case-insensitively, so SONG.XTAB matches too;
            // returning false lets the WebView load any other link itself.
            if (url == null || !url.toLowerCase().endsWith(".xtab"))
                return false;
            openTab(url);
            return true;
        }
    }
}
