package com.briberel.android.activity;

import android.app.Activity;
import android.view.ViewGroup;

import com.briberel.android.comm.utils.ResUtils;

public class BaseActivity extends Activity {

    public void showBannerAd() {
        final ViewGroup container = findViewById(ResUtils.getIdId(this, "banner_container"));
        // TODO(toys): App.getAdListener().showBannerView(...) once comm compiles
    }
}
