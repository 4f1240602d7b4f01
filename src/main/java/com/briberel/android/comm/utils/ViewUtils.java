/*
 * Builds the agreement text shown with the privacy prompt. It loads a whole string resource and
 * turns two phrases inside it into colored, clickable links that open ProtocolActivity and
 * PrivacyActivity. The phrases are looked up by the names "service_protocol" and
 * "privacy_protocol". It also reports whether the current orientation is portrait.
 */
package com.briberel.android.comm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.briberel.android.comm.activity.PrivacyActivity;
import com.briberel.android.comm.activity.ProtocolActivity;

public class ViewUtils {
    /**
     * 创建富文本协议链接(包括：《用户服务协议》、《隐私政策》)
     */
    public static SpannableString makePrivacySpan(final Context context, int resId, int colorId) {
        String agreement = context.getResources().getString(resId);
        SpannableString protocolTextSpan = new SpannableString(agreement);
        //添加用户协议
        addSpan(context, protocolTextSpan, agreement, ResUtils.getStringId(context, "service_protocol"), colorId, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, which is not set here, so the context passed in should
                // be an Activity.
                context.startActivity(new Intent(context, ProtocolActivity.class));
            }
        });
        //添加隐私政策
        addSpan(context, protocolTextSpan, agreement, ResUtils.getStringId(context, "privacy_protocol"), colorId, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context, PrivacyActivity.class));
            }
        });
        return protocolTextSpan;
    }

    private static void addSpan(Context context, SpannableString spannable, String text, int span, int colorId, ClickableSpan clickableSpan) {
        String service = context.getResources().getString(span);
        // lastIndexOf links only the last occurrence of the phrase. If the phrase appears twice,
        // only the second one becomes a link. If the phrase is absent, start is -1 and setSpan
        // throws IndexOutOfBoundsException.
        int start = text.lastIndexOf(service);
        int end = start + service.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorId);
        spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
