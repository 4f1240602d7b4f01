/*
 * Feedback screen where the user types a message. Sending hands it to an email-type share chooser,
 * with the app name and the feedback title as the subject, records that feedback was given and
 * closes the screen. Layout, view ids and strings are looked up by name through ResUtils, so the
 * resources must exist under those names.
 */
package com.briberel.android.comm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.briberel.android.comm.App;
import com.briberel.android.comm.utils.ResUtils;

public class FeedbackActivity extends BaseAppCompactActivity {
    private EditText mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this, "activity_feedback"));
        mContentView = findViewById(ResUtils.getIdId(this, "feedback_content"));
        findViewById(ResUtils.getIdId(this, "feedback_send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // The text is trimmed first, so text made only of spaces counts as empty and leaves the
        // screen open with a toast.
        String content = mContentView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, ResUtils.getStringId(this, "feedback_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        String title = getString(ResUtils.getStringId(this, "feedback_title"));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(ResUtils.getStringId(this, "app_name")) + " " + title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, title));
        // The flag is set as soon as the chooser is started, whether or not a message is then
        // sent, and finish closes this screen at once.
        App.getInstance().getLocalShared().setHasComment(true);
        finish();
    }
}
