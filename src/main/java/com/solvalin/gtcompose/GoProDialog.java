/*
 * Shows a full-height dialog made from three raw HTML text resources and two purchase buttons.
 * Each button label joins a fixed bold heading to a price taken from the owning BillingActivity's
 * _productInfo. The activity is held only weakly: onCreate and readRawTextFile look it up through
 * activity(). onClick passes a tap on either button to the matching purchase method on that
 * activity, then dismisses the dialog.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements View.OnClickListener {

    /**
     * Weak reference, so the dialog does not keep the activity alive. It stays null when the
     * constructor receives null.
     */
    private WeakReference<BillingActivity> _activityRef = null;

    public GoProDialog(BillingActivity activity) {
        super(activity, R.style.FullHeightDialog);
        if(activity!=null)
        {
            _activityRef = new WeakReference<BillingActivity>(activity);
        }
    }

    /**
     * Returns the owning activity, or null if none was given or it has since been
     * garbage-collected.
     */
    private BillingActivity activity() {
        if (_activityRef == null)
            return null;
        return _activityRef.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and printed, so a failure leaves the dialog partly
        // filled instead of propagating.
        try {
            setContentView(R.layout.gopro);

            BillingActivity activity = activity();


            TextView proinfoText0 = (TextView) this
                    .findViewById(R.id.proinfo_text0);

            // Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod
            // makes the links in it tappable.
            proinfoText0.setText(Html.fromHtml(readRawTextFile(R.raw.gopro0)));
            proinfoText0.setLinkTextColor(0xfff5b23d);
            proinfoText0.setTextColor(0xff5e5e5e);
            proinfoText0.setMovementMethod(LinkMovementMethod.getInstance());


            TextView proinfoText1 = (TextView) this
                    .findViewById(R.id.proinfo_text1);
            String text1 = readRawTextFile(R.raw.gopro1);
            String buyPRO = activity._productInfo._proPrice;
            if(buyPRO==null)
                buyPRO = "";
            // The " per year" suffix is added only when a price exists. For example, "$4.99"
            // becomes "$4.99 per year", while a missing price stays an empty string.
            String buyYear = activity._productInfo._yearPrice;
            if(buyYear==null)
                buyYear = "";
            else
                buyYear += " per year";

            proinfoText1.setText(Html.fromHtml(text1));
            proinfoText1.setLinkTextColor(0xfff5b23d);
            proinfoText1.setTextColor(0xff3b3b43);
            proinfoText1.setMovementMethod(LinkMovementMethod.getInstance());

            // Each label becomes a bold fixed heading, a line break, then the price text, which
            // may be empty. It is rendered as HTML on the buttons below.
            buyPRO ="<b>去市场给个好评吧！</b><br>"+buyPRO;
            buyYear ="<b>祝您生活愉快！</b><br>" +buyYear;

            Button buybtn = buyBtn();
            Button yearbtn = yearBtn();

            buybtn.setText(Html.fromHtml(buyPRO));
            yearbtn.setText(Html.fromHtml(buyYear));

            TextView proinfoText2 = (TextView) this
                    .findViewById(R.id.proinfo_text2);


            proinfoText2.setText(Html.fromHtml(readRawTextFile(R.raw.gopro2)));
            proinfoText2.setLinkTextColor(0xff0000ff);
            proinfoText2.setTextColor(0xff5e5e5e);
            proinfoText2.setMovementMethod(LinkMovementMethod.getInstance());

            // Both buttons share this dialog as their listener, and onClick tells them apart by
            // view identity.
            buybtn.setOnClickListener(this);
            yearbtn.setOnClickListener(this);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    protected Button buyBtn() {

        return (Button) this
                .findViewById(R.id.buybtn);
    }

    protected Button yearBtn() {

        return (Button) this
                .findViewById(R.id.yearbtn);
    }

    /**
     * Reads the resource line by line and joins the lines with no separator, because readLine
     * strips line terminators. The result is used as HTML, where those breaks carry no meaning.
     * Returns null if the activity is gone or reading throws.
     */
    public String readRawTextFile(int resId) {
        try {
            BillingActivity activity = activity();

            InputStream inputStream = activity.getResources().openRawResource(resId);

            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            StringBuilder text = new StringBuilder();

            while ((line = buffreader.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Compares the clicked view with fresh lookups of the two buttons. The purchase call comes
     * before dismiss(), and nothing happens when the activity is no longer reachable.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        try {

            if (v == buyBtn()) {
                BillingActivity activity = activity();
                if (activity == null)
                    return;
                activity.startPurchasePRO();

                dismiss();
                return;
            }
            if (v == yearBtn()) {
                BillingActivity activity = activity();
                if (activity == null)
                    return;
                activity.startPurchaseYEAR();

                dismiss();
                return;
            }



        } catch (Throwable ex) {
        }


    }


}
