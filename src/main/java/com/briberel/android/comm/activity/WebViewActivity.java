/*
 * Base screen that shows a web page in the activity_web layout with a progress bar; subclasses
 * call loadUrl after onCreate, because loadUrl finds the views by id in that layout.
 */
package com.briberel.android.comm.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.briberel.android.comm.utils.ResUtils;

public class WebViewActivity extends BaseAppCompactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this, "activity_web"));
    }

    /**
     * The progress bar only moves forward, so a smaller later value is ignored, and it is hidden
     * once progress reaches 100.
     */
    protected void loadUrl(String url) {
        WebView webView = findViewById(ResUtils.getIdId(this, "web"));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        final ProgressBar progressBar = findViewById(ResUtils.getIdId(this, "progress"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar.getProgress() < newProgress) {
                    progressBar.setProgress(newProgress);
                }
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.loadUrl(url);
    }
}
