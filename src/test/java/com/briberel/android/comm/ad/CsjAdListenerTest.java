/*
 * Checks the CSJ listener when no ad is available. The main screen must hide its banner container.
 * A reward-video request must still call its completion callback exactly once, so a caller waiting
 * on the reward can go on.
 */
package com.briberel.android.comm.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.briberel.android.activity.MainActivity;
import com.briberel.android.comm.App;
import com.solvalin.gtcompose.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsjAdListenerTest {

    @Test
    public void noAdHidesTheBannerAndEndsTheRewardWait() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.setAdListener(new CsjAdListener()); // what SplashActivity picks for ad platform 0
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ad results are posted to the main looper; idling it lets the no-ad outcome reach the
        // banner container.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.banner_container).getVisibility());

        int[] finished = {0};
        // A one-element array lets the lambda count its calls.
        app.getAdListener().showRewardVideo(a, () -> finished[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
    }
}
