package com.solvalin.gtcompose;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.briberel.android.comm.App;
import com.briberel.android.comm.activity.SplashActivity;
import com.briberel.android.comm.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, as the Android host would run it: the LAUNCHER activity, the privacy
 * dialog's confirm, then each activity the app starts. Prints each screen's class and saves a PNG under
 * target/screens. A host driver, not a test of its own: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int n = 0;
        shot(activity.getWindow().getDecorView(), activity.getClass().getName(), n++);
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            shot(privacy.getWindow().getDecorView(), "privacy dialog", n++);
            privacy.findViewById(ResUtils.getIdId(activity, "dialog_confirm")).performClick();
        }
        while (activity != null && n < 10) {
            Intent next = null;
            for (int i = 0; i < 50 && next == null; i++) {
                shadowOf(App.getInstance().getAsyncHandler().getLooper()).idle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                System.out.println("intent outside the app: " + next);
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shot(activity.getWindow().getDecorView(), cls.getName(), n++);
        }
    }

    private static void shot(View root, String name, int n) throws Exception {
        System.out.println("screen " + n + ": " + name);
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + name.substring(name.lastIndexOf('.') + 1).replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
