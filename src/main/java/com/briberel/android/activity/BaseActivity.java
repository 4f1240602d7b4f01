/*
 * Base activity that shows a banner ad in the layout's container and hides that container once the
 * ad reports it was closed.
 */
package com.briberel.android.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.briberel.android.comm.App;
import com.briberel.android.comm.dialog.IOnCloseCallback;
import com.briberel.android.comm.utils.ResUtils;

public class BaseActivity extends Activity {

    public void showBannerAd() {
        // The container is looked up by resource name, so the current layout must hold a view with
        // the id banner_container; the cast below also needs the application class to be App.
        final ViewGroup container = findViewById(ResUtils.getIdId(this, "banner_container"));
        App app = (App) getApplication();
        app.getAdListener().showBannerView(this, container, new IOnCloseCallback() {
            @Override
            public void onCloseCallback() {
                container.setVisibility(View.GONE);
            }
        });
    }
}
