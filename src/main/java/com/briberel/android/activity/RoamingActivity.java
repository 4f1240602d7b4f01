/*
 * Lets the user tap anywhere on a frame to drop one of three randomly chosen crack images near the
 * touch point, with a breaking sound. All the work is done by the frame's touch listener, which
 * creates a new ImageView for each touch. The cracks therefore pile up as child views until
 * SetReset removes every child of the frame. Animatess builds a random translate animation over
 * ConstMain.
 */
package com.briberel.android.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;
import com.briberel.android.view.StarAnimationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RoamingActivity extends BaseActivity {

    ConstraintLayout ConstMain;
    private StarAnimationView mAnimationView;
    Random random;
    /**
     * With max 3 and min 1, nextInt(max) + min gives 1, 2 or 3, one for each crack drawable.
     */
    int max = 3, min = 1;
    List<Boolean> lit = new ArrayList<>();
    private VolumeWrapper VolumeControl;
    Context context;
    private boolean Volume_State = true;
    int currVolume = 50;
    int maxVolume = 50;
    int tap=1;
    /**
     * This is the touch target and also the parent that cracks are added to and removed from.
     */
    FrameLayout rr;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        random = new Random();
        setContentView(ResUtils.getLayoutId(this,"activity_roaming"));
        rr = findViewById(ResUtils.getIdId(this,"constmain"));


        rr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press places a crack; move and up events pass through
                // untouched.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    int x = (int)event.getX() ;
                    int y = (int)event.getY();
                    // Shifts the point up and left by 100 px only when the coordinate exceeds 100,
                    // so x = 250 becomes 150 while x = 80 stays 80 and never goes negative.
                    if (x - 100 > 0) {
                        x = x - 100;
                    }
                    if (y - 100 > 0) {
                        y = y - 100;
                    }
                    int check = random.nextInt(max) + min;
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A fresh view is made per touch, so earlier cracks stay on screen.
                    ImageView imageView = new ImageView(getApplicationContext());
                    lp.setMargins(x, y, 0, 0);
                    imageView.setLayoutParams(lp);
                    Log.d("adasdas", String.valueOf(check));
                    if (check == 1) {
                        imageView.setImageResource(ResUtils.getDrawableId(context, "crack1"));
                    } else if (check == 2) {
                        imageView.setImageResource(ResUtils.getDrawableId(context, "crack2"));
                    } else if (check == 3) {
                        imageView.setImageResource(ResUtils.getDrawableId(context, "crack3"));
                    }
                    PlayPopSound();
                    ((ViewGroup) v).addView(imageView);
                }
                // Returns false, so the event is not consumed by this listener.
                return false;
            }
        });

        showBannerAd();

    }

    /**
     * Builds a one-second translation from the view's current x/y to a random point inside
     * ConstMain. nextInt needs a positive bound, so ConstMain must be laid out with nonzero width
     * and height. fillAfter keeps the view drawn at the end point.
     */
    private TranslateAnimation Animatess(View v) {
        Random random = new Random();

        TranslateAnimation animation = new TranslateAnimation(v.getX(), random.nextInt(ConstMain.getWidth()), v.getY(), random.nextInt(ConstMain.getHeight()));
        animation.setDuration(1000);//设置动画持续时间
        animation.setFillAfter(true);

        return animation;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void BtnHome(View view)
    {

        finish();
    }

    public void SetReset() {
        // Removes every child of the frame, not only the cracks added by touches.
        rr.removeAllViews();
    }

    public void PlayPopSound() {
        MediaPlayer mp= MediaPlayer.create(context, ResUtils.getRawId(this,"break_sound"));
        // With currVolume and maxVolume both 50, this gives 1 - ln(1)/ln(51) = 1.0, full gain.
        float volume = (float)(1 - Math.log(maxVolume-currVolume+1)/Math.log(maxVolume+1));
        mp.setVolume(volume,volume);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnReset(View view) {
        SetReset();
    }
}
