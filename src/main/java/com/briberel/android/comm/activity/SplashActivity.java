/*
 * Runs the launch screen. On a first launch it shows a privacy dialog that cannot be cancelled,
 * and it continues only after the user confirms; on later launches it continues at once.
 * Continuing means fetching the ad status on the app's async handler, storing the result on App
 * and picking the ad platform and its listener. It then either shows a splash ad in the container
 * or skips it. Both paths end in check(), which requests any missing permissions, starts the
 * activity class named by the app info's mainEntry and finishes itself.
 */
package com.briberel.android.comm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.briberel.android.comm.App;
import com.briberel.android.comm.ad.AppAdManager;
import com.briberel.android.comm.ad.AppIdHelper;
import com.briberel.android.comm.ad.CsjAdListener;
import com.briberel.android.comm.ad.YlhAdListener;
import com.briberel.android.comm.pojo.AdStatusResult;
import com.briberel.android.comm.pojo.AdSwitchResult;
import com.briberel.android.comm.utils.AppUtils;
import com.briberel.android.comm.utils.HttpsUtils;
import com.briberel.android.comm.utils.IAdFinishCallback;
import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.comm.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class SplashActivity extends Activity {
    private static final String SKIP_TEXT = "点击跳过 %d";

    private FrameLayout mSplashContainer;
    private TextView mSkipView;

    //开屏广告加载超时时间
    private static final int AD_TIME_OUT = 30*1000;
    /**
     * Request code that onRequestPermissionsResult matches before it launches the main screen.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * Permissions checked before launch; because the array is empty, checkPermission returns an
     * empty list and check() goes straight to launchMain.
     */
    private static final String[] mPermissions = {};
    /**
     * Kept so a dialog still showing can be dismissed on a repeat showPrivacy call and in
     * onDestroy.
     */
    private Dialog mPrivacyDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, view ids and other resources are looked up by name through ResUtils, not
        // through R constants.
        setContentView(ResUtils.getLayoutId(this, "activity_splash"));
        mSplashContainer = findViewById(ResUtils.getIdId(this, "splash_container"));
        mSplashContainer.setVisibility(View.VISIBLE);

        mSkipView = findViewById(ResUtils.getIdId(this, "skip_view"));

        App app = (App)getApplication();

        // The first-launch flag is cleared only when the privacy dialog is confirmed, so declining
        // shows the dialog again on the next start.
        if (app.getLocalShared().isFirstLaunch()) {
            //信息获取说明弹窗
            showPrivacy(app);
        } else {
            queryAdStatusAsync(app);
        }
    }

    /**
     * Posts the work to the app's async handler so the synchronous HTTPS call does not run inside
     * onCreate; the rest of queryAdStatus and loadSplashAd run on that same handler.
     */
    private void queryAdStatusAsync(final App app) {
        app.getAsyncHandler().post(new Runnable() {
            @Override
            public void run() {
                queryAdStatus();
            }
        });
    }

    /**
     * Builds the query from package name, app version and channel. A null result, null data or a
     * non-zero status leaves showAd true and chooses no platform, so the splash ad is still tried
     * with whatever listener App already holds.
     */
    private void queryAdStatus() {
        String url = "https://www.ad-status.example/app/getAllAdsStatus?package=" + getPackageName()
                + "&version=" + AppUtils.getAppVersion(this)
                + "&channel=" + AppIdHelper.getInstance().getChannel();
        AdStatusResult adStatusResult = HttpsUtils.queryAdStatus(url, AdStatusResult.class);
        boolean showAd = true;
        if (adStatusResult != null &&
                adStatusResult.getData() != null &&
                (adStatusResult.getStatus() == 0)) {
            App app = (App)getApplication();
            app.setAdStatusResult(adStatusResult.getData());

            // Shows the ad only when qidongye is non-zero and the data is not flagged as from a
            // special city; for example, qidongye 1 with isFromSpecialCity false gives true, while
            // qidongye 0 gives false either way.
            showAd = adStatusResult.getData().getQidongye() != 0 && !adStatusResult.getData().isFromSpecialCity();

            int adsPlatform = adStatusResult.getData().getAdsPlatform();
            AppIdHelper.getInstance().chooseAd(adsPlatform);
            // Any platform value other than TYPE_AD_PLATFORM_CSJ gets a YlhAdListener, which
            // matches AppIdHelper.chooseAd, where every non-CSJ value also selects Ylh.
            if (adsPlatform == AdSwitchResult.TYPE_AD_PLATFORM_CSJ) {
                app.setAdListener(new CsjAdListener());
            } else {
                app.setAdListener(new YlhAdListener());
            }
        }
        if (showAd) {
            loadSplashAd();
        } else {
            // Skipping the ad passes delay true, so the splash screen stays up for two seconds
            // before the main screen opens.
            check(true);
        }
    }

    private void loadSplashAd() {
        App app = (App)getApplication();
        // With no listener on App the main screen opens at once; otherwise it opens only when the
        // listener invokes the finish callback.
        if (app.getAdListener() != null) {
            app.getAdListener().showSplashAd(this, mSplashContainer, new IAdFinishCallback() {
                @Override
                public void onCallback() {
                    check();
                }
            });
        } else {
            check();
        }
    }

    private void check() {
        check(false);
    }

    /**
     * Launches once every permission in mPermissions is granted; otherwise it requests the missing
     * ones and leaves the launch to onRequestPermissionsResult.
     */
    private void check(boolean delay) {
        List<String> permissionLists = checkPermission(mPermissions);
        if (permissionLists.isEmpty()) {
            launchMain(delay);
        } else {
            ActivityCompat.requestPermissions(this, permissionLists.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Returns the permissions not currently granted, in input order; an empty input gives an empty
     * list.
     */
    private List<String> checkPermission(String[] permissions) {
        List<String> denyPermissions = new ArrayList<>();
        for (String per : permissions) {
            if (ActivityCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                denyPermissions.add(per);
            }
        }
        return denyPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Launches after any request with this code, whatever the grant results, using the
        // two-second delay.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            launchMain(true);
        }
    }

    /**
     * A delayed launch is posted to the app's UI handler with a 2000 ms delay; otherwise launch
     * runs on the current thread, which can be the async handler when reached from queryAdStatus.
     */
    private void launchMain(boolean delay) {
        if (delay) {
            App.getInstance().getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launch();
                }
            }, 2000);
        } else {
            launch();
        }
    }

    /**
     * Resolves the main activity class by name from the app info's mainEntry; if loading the class
     * or starting it throws, the exception is only printed and this activity stays open.
     */
    private void launch() {
        try {
            startActivity(new Intent(this, Class.forName(((App)getApplication()).getAppInfo().mainEntry)));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPrivacy(App app) {
        // Dismisses an earlier dialog that is still showing before replacing the reference, so at
        // most one privacy dialog is on screen.
        if (mPrivacyDialog != null && mPrivacyDialog.isShowing()) {
            mPrivacyDialog.dismiss();
        }
        final Dialog dialog = new Dialog(this, ResUtils.getStyleId(this, "CommDialog"));
        mPrivacyDialog = dialog;
        // Neither back nor a touch outside closes the dialog, so the user must choose cancel or
        // confirm.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(ResUtils.getLayoutId(this, "dialog_privacy"));

        dialog.findViewById(ResUtils.getIdId(this, "dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the activity without clearing the first-launch flag or
                // initializing any SDK.
                finish();
            }
        });

        dialog.findViewById(ResUtils.getIdId(this, "dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the flag and runs initUmeng and AppAdManager.init before the ad status
                // query starts, so the ad SDKs are set up before loadSplashAd can use them.
                app.getLocalShared().setFirstLaunch(false);
                dialog.dismiss();
                //初始化友盟统计
                app.initUmeng();
                AppAdManager.init(app);

                queryAdStatusAsync(app);
            }
        });

        TextView textView = dialog.findViewById(ResUtils.getIdId(this, "privacy_content"));
        // LinkMovementMethod lets any clickable spans in the text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = makeSpan();
        textView.setText(spannableString);
        dialog.show();
    }

    /**
     * Builds the privacy text with ViewUtils.makePrivacySpan, then bolds the first occurrence of
     * the we_promise string. That string must appear in the content, because a miss gives start
     * -1, which setSpan rejects. For example, a match at index 10 with length 6 bolds the range 10
     * to 16.
     */
    private SpannableString makeSpan() {
        int resId = ResUtils.getStringId(this, "privacy_import_content");
        Resources resources = getResources();
        String str = resources.getString(resId);
        int colorId = ResUtils.getColorId(this, "purple_500");
        SpannableString spannableString = ViewUtils.makePrivacySpan(this, resId, colorId);

        String promise = resources.getString(ResUtils.getStringId(this, "we_promise"));
        int start = str.indexOf(promise);
        int end = start + promise.length();
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window is not left attached to the
        // destroyed activity.
        if (mPrivacyDialog != null && mPrivacyDialog.isShowing()) {
            mPrivacyDialog.dismiss();
        }
        mPrivacyDialog = null;
    }
}
