/*
 * Web page screen that opens the user protocol address from AppIdHelper once the base activity is
 * created.
 */
package com.briberel.android.comm.activity;

import android.os.Bundle;

import com.briberel.android.comm.ad.AppIdHelper;

public class ProtocolActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(AppIdHelper.getInstance().getUserProtocolUrl());
    }
}
