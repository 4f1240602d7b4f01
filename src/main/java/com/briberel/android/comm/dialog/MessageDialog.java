/*
 * Builds a modal message dialog from layout, id and style resources looked up by name at runtime
 * through ResUtils. It has a title, scrollable content, a confirm button, an optional cancel
 * button and a close icon. Setters return the dialog so calls can be chained before show(). Button
 * clicks go through onClick, which calls the matching listener and then dismisses unless
 * setAutoDismiss(false) was called, while the close icon always dismisses after running its own
 * listener.
 */
package com.briberel.android.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.briberel.android.comm.utils.ResUtils;

public class MessageDialog extends Dialog implements View.OnClickListener {

    private TextView mTitleTv;
    private TextView mContentTv;
    private Button mConfirmBtn;
    private Button mCancelBtn;
    private DialogInterface.OnClickListener mConfirmClickListener;
    private DialogInterface.OnClickListener mCancelClickListener;
    private DialogInterface.OnClickListener mOnClosedListener;
    private boolean mAutoDismiss = true;
    private View mDividerView;

    public MessageDialog(Context context) {
        // The layout must contain views named dialog_msg_title, dialog_msg_content, dialog_cancel,
        // dialog_ok, divider and shell_dialog_close, because each lookup is used without a null
        // check.
        super(context, ResUtils.getStyleId(context, "CommDialog"));
        setContentView(ResUtils.getLayoutId(context, "dialog_msg"));
        matchWidth(context);
        mTitleTv = findViewById(ResUtils.getIdId(context, "dialog_msg_title"));
        mContentTv = findViewById(ResUtils.getIdId(context, "dialog_msg_content"));
        mContentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        mCancelBtn = initAction(ResUtils.getIdId(context, "dialog_cancel"));
        // The cancel button and the divider stay hidden until a negative listener is set.
        mCancelBtn.setVisibility(View.GONE);
        mConfirmBtn = initAction(ResUtils.getIdId(context, "dialog_ok"));
        mDividerView = findViewById(ResUtils.getIdId(context, "divider"));
        mDividerView.setVisibility(View.GONE);
        // Touches outside the window do not cancel the dialog.
        setCanceledOnTouchOutside(false);
        findViewById(ResUtils.getIdId(context, "shell_dialog_close")).setOnClickListener(v -> {
            if (mOnClosedListener != null) {
                // The close icon passes which = 0, which differs from BUTTON_POSITIVE (-1) and
                // BUTTON_NEGATIVE (-2). It dismisses even when auto-dismiss is off.
                mOnClosedListener.onClick(this, 0);
            }
            MessageDialog.this.dismiss();
        });
    }

    private void matchWidth(Context context) {
        if (getWindow() == null) {
            return;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Width is the shorter screen side minus 64 dp, so it is the same in either orientation.
        // For example, a 1080x1920 screen at density 3 gives 1080 - 192 = 888 px.
        int width = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - 64 * displayMetrics.density);
        attributes.width = width;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);
    }

    /**
     * Registers this dialog as the view's click listener and returns the view cast to the type of
     * the caller's assignment; a mismatch fails with ClassCastException there.
     */
    private <T extends View> T initAction(int resId) {
        View view = findViewById(resId);
        view.setOnClickListener(this);
        return (T) view;
    }

    public MessageDialog setTitleText(CharSequence text) {
        mTitleTv.setText(text);
        mTitleTv.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setTitleText(CharSequence text, int color) {
        mTitleTv.setText(text);
        mTitleTv.setVisibility(View.VISIBLE);
        // color is a color resource id resolved through the context's resources, not an ARGB
        // value.
        mTitleTv.setTextColor(getContext().getResources().getColor(color));
        return this;
    }

    public MessageDialog setContentText(CharSequence text) {
        mContentTv.setText(text);
        return this;
    }

    public MessageDialog setContentText(int text) {
        mContentTv.setText(text);
        return this;
    }

    /**
     * Only the text and listener change here; the confirm button is visible from the start.
     */
    public MessageDialog setOnPositiveClickListener(CharSequence text, DialogInterface.OnClickListener listener) {
        mConfirmBtn.setText(text);
        mConfirmClickListener = listener;
        return this;
    }

    public MessageDialog setOnPositiveClickListener(int resId, DialogInterface.OnClickListener listener) {
        mConfirmBtn.setText(resId);
        mConfirmClickListener = listener;
        return this;
    }

    /**
     * Showing the cancel button also shows the divider view.
     */
    public MessageDialog setOnNegativeClickListener(int resId, DialogInterface.OnClickListener listener) {
        mCancelBtn.setText(resId);
        mCancelBtn.setVisibility(View.VISIBLE);
        mDividerView.setVisibility(View.VISIBLE);
        mCancelClickListener = listener;
        return this;
    }

    public MessageDialog setOnNegativeClickListener(CharSequence text, DialogInterface.OnClickListener listener) {
        mCancelBtn.setText(text);
        mCancelBtn.setVisibility(View.VISIBLE);
        mDividerView.setVisibility(View.VISIBLE);
        mCancelClickListener = listener;
        return this;
    }

    /**
     * 设置对话框是否自动关闭，默认自动关闭。
     *
     * @param autoDismiss true 自动关闭对话框
     */
    public void setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
    }

    public MessageDialog setOnClosedListener(DialogInterface.OnClickListener listener) {
        mOnClosedListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name on every click, the same way the constructor found the buttons.
        if (v.getId() == ResUtils.getIdId(getContext(), "dialog_cancel")) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        } else if (v.getId() == ResUtils.getIdId(getContext(), "dialog_ok")) {
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        }
        // Dismissal happens after the listener has run. With auto-dismiss off, the buttons leave
        // the dialog open and the listener must dismiss it.
        if (mAutoDismiss) {
            dismiss();
        }
    }

}
