/*
 * Spins a single image while it is held down and stops it on release, vibrating the device for the
 * length of the press. The "fid" intent extra chooses both the drawable and the spin speed. The
 * touch listener on fid calls getSpinAnimation and startVibration on press and stopVibration on
 * release, in that order. The volume icon toggles the music stream between its maximum and
 * minimum.
 */
package com.briberel.android.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;

import java.util.ArrayList;
import java.util.List;

public class FidgetActivity extends BaseActivity {

    ConstraintLayout ConstMain;

    ImageView fid, main_case, volume;

    Context context;

    private VolumeWrapper VolumeControl;
    private boolean Volume_State = true;

    int bg = 0, currVolume = 50, maxVolume = 50;

    List<Boolean> ListAll = new ArrayList<>();

    int selected = 0;
    int tap = 1;
    int un_selected = 0;

    private RotateAnimation spin;
    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        selected = ResUtils.getDrawableId(this, "ttt12");
        un_selected = ResUtils.getDrawableId(this, "ttt11");
        bg = ResUtils.getDrawableId(this, "ttt1");

        setContentView(ResUtils.getLayoutId(this, "activity_fidget"));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        findViewById(ResUtils.getIdId(this, "imgtopright")).setVisibility(View.GONE);
        fid = findViewById(ResUtils.getIdId(this, "fid"));

        // The extra defaults to 1 when absent, so only values above 1 pick "fidget";
        // getSpinAnimation reads the same extra to pick its duration.
        if (getIntent().getIntExtra("fid", 1) > 1) {
            fid.setImageResource(ResUtils.getDrawableId(this, "fidget"));
        } else {
            fid.setImageResource(ResUtils.getDrawableId(this, "fd1"));
        }


        volume = findViewById(ResUtils.getIdId(this, "volume"));


        // Returning true consumes ACTION_DOWN, which Android requires for the later ACTION_UP or
        // ACTION_CANCEL of the same gesture to reach this listener.
        fid.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A fresh animation is built on every press and stored in spin, which the
                    // release branch then cancels, so release relies on a preceding press having
                    // set spin.
                    getSpinAnimation();
                    fid.startAnimation(spin);
                    startVibration();
                    Log.d("ASADADAD", "DOWN");

                    if (tap > getResources().getInteger(ResUtils.getIntegerId(FidgetActivity.this.context, "number_of_tap_for_interstitial"))) {
                        tap = 1;
                    }
                    tap++;
                    break;
                }
                // A cancelled gesture is handled like a lift, so the spin and the vibration stop
                // either way.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopVibration();
                    Log.d("ASADADAD", "UP");
                    // clearAnimation detaches the animation from the view, and cancel plus reset
                    // clear its running state before the next press builds a new one.
                    fid.clearAnimation();
                    spin.cancel();
                    spin.reset();

                    break;
            }

            return true;
        });

        VolumeControl = new VolumeWrapper(context);
        volume.setOnClickListener(v -> {
            // Same toggle as the other screens: the flag is negated first, so starting from true
            // the first tap mutes to the stream minimum.
            if (Volume_State = !Volume_State) {
                volume.setImageResource(ResUtils.getDrawableId(this, "vol_up"));
                VolumeControl.ChangeMusicVoiceVolumn(VolumeControl.GetMusicVoiceMax());
            } else {
                volume.setImageResource(ResUtils.getDrawableId(this, "vol_off"));
                VolumeControl.ChangeMusicVoiceVolumn(VolumeControl.GetMusicVoiceMin());
            }
        });

        showBannerAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    public void BtnReset(View view) {
    }


    private void rotate() {
        int Index = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i++) {
            View v = ConstMain.getChildAt(i);

            if (v instanceof ImageView) {
                if (v.getId() == ResUtils.getIdId(this, "main_case"))
                    continue;

                ListAll.set(Index, !ListAll.get(Index));

                if (ListAll.get(Index)) {
                    ((ImageView) v).setImageResource(selected);
                } else {
                    ((ImageView) v).setImageResource(un_selected);
                }
                Index++;
            }
        }
    }

    public void PlayPopSound() {
        MediaPlayer mp = MediaPlayer.create(context, ResUtils.getRawId(this, "pop_sound"));
        // logarithmic volume scaling
        float logVolume = (float) (1 - Math.log(maxVolume - currVolume + 1) / Math.log(maxVolume + 1));
        mp.setVolume(logVolume, logVolume);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnHome(View view) {
        finish();
    }

    private void getSpinAnimation() {
        // Rotates about the view's centre (0.5 of its own width and height) from 0 to 1,000,000
        // degrees, repeating without end until the release branch cancels it.
        spin = new RotateAnimation(0.0F, 1000000.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // Above 1 the duration is abs(-1) = 1 ms per cycle, otherwise 70 ms, so the "fidget"
        // variant spins far faster.
        spin.setDuration(Math.abs(this.getIntent().getIntExtra("fid", 1) > 1 ? -1 : 70));
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearOutSlowInInterpolator());
        spin.setFillAfter(false);
    }

    private void startVibration() {

        if (vibrator.hasVibrator()) {
            // Asks for 500,000 ms (over eight minutes) of vibration so it lasts through any press;
            // stopVibration on release cancels it.
            vibrator.vibrate(500000);
        }
    }

    private void stopVibration() {

        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }
}
