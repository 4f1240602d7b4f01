/*
 * Shows rows of round cells that switch from one drawable to another when tapped, with one flag
 * per cell in ListAll. At startup, SetListener fills the flags and installs the click handlers.
 * Once every cell is selected, FlipCard plays a flip sound, animates the container and, 200 ms
 * later, rotate inverts every flag and image, turning a full board back to all unselected.
 * BtnClick flips on demand and BtnReset clears every cell. SetListener, rotate and SetReset must
 * walk cells in the same order, because each flag is tied to its cell by position.
 */
package com.briberel.android.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;

import java.util.ArrayList;
import java.util.List;

public class RoundActivity extends BaseActivity {

    LinearLayout ConstMain;
    /**
     * Holds one flag per cell, indexed by the cell's position in the row-by-row walk; true means
     * the cell shows drawable c2.
     */
    List<Boolean> ListAll = new ArrayList<>();
    private VolumeWrapper VolumeControl;
    Context context;
    ImageView volume;
    private boolean Volume_State = true;
    int currVolume = 50;
    int maxVolume = 50;
    int tap=1, selected = 0, un_selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        selected = ResUtils.getDrawableId(this,"c2");
        un_selected = ResUtils.getDrawableId(this,"c1");

        setContentView(ResUtils.getLayoutId(this,"activity_round"));
        // The container is a LinearLayout whose ViewGroup children act as rows of cells.
        ConstMain = findViewById(ResUtils.getIdId(this,"main_case"));

        volume = findViewById(ResUtils.getIdId(this,"volume"));

        // Must run after setContentView and after ConstMain is set, since it reads ConstMain's
        // children and creates the flags that rotate and the handlers index into.
        SetListener();

        VolumeControl = new VolumeWrapper(context);

        volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true inverts the flag, so clicks alternate between the max-volume and
                // min-volume branches.
                Volume_State ^= true;
                if (Volume_State)
                {
                    volume.setImageResource(ResUtils.getDrawableId(RoundActivity.this,"vol_up"));
                    VolumeControl.ChangeMusicVoiceVolumn(VolumeControl.GetMusicVoiceMax());
                }
                else
                {
                    volume.setImageResource(ResUtils.getDrawableId(RoundActivity.this,"vol_off"));
                    VolumeControl.ChangeMusicVoiceVolumn(VolumeControl.GetMusicVoiceMin());
                }

            }
        });

        showBannerAd();

    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * tap advances here and again inside FlipCard, so each click moves it by two. With a resource
     * value of 3 and tap at 1, tap goes 1 to 3, then 3 to 5, then wraps 5 to 1 and ends at 3.
     */
    public void BtnClick(View view) {
        if(tap>getResources().getInteger(ResUtils.getIntegerId(this,"number_of_tap_for_interstitial")))
        {
            tap = 1;
        }

        FlipCard();
        tap++;
    }

    public void FlipCard() {
        final Handler handler = new Handler(Looper.getMainLooper());

        PlayFlipSound();
        AnimatorSet heightAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, ResUtils.getAnimatorId(this,"shrink_to_middle"));
        heightAnimatorSet.setTarget(ConstMain);
        heightAnimatorSet.start();
        // The delayed step inverts rather than clears, so pressing the button with 2 of 5 cells
        // selected leaves the other 3 selected.
        handler.postDelayed(new Runnable() {
            public void run() {
                rotate();
            }
        }, 200);

        AnimatorSet heightAnimatorSet2 = (AnimatorSet) AnimatorInflater.loadAnimator(this, ResUtils.getAnimatorId(this,"grow_from_middle"));
        heightAnimatorSet2.setTarget(ConstMain);
        heightAnimatorSet2.start();

        if(tap>getResources().getInteger(ResUtils.getIntegerId(this,"number_of_tap_for_interstitial"))){
            tap = 1;
        }

        tap++;
    }

    /**
     * Inverts each flag and redraws its cell. It relies on ListAll already holding one entry per
     * cell, or set throws IndexOutOfBoundsException.
     */
    public void rotate() {
        int k = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i = i + 1) {
            View Linearview = ConstMain.getChildAt(i);
            if (!(Linearview instanceof ViewGroup)) {
                continue;
            }
            ViewGroup IinearLayout = (ViewGroup) Linearview;
            for (int j = 0; j < IinearLayout.getChildCount(); j = j + 1) {
                View imageview = IinearLayout.getChildAt(j);
                // Skips children that are not images and any image carrying the container's own
                // id.
                if (!(imageview instanceof ImageView) ||(imageview.getId() == ResUtils.getIdId(this,"main_case"))) {
                    continue;
                }

                ListAll.set(k, !ListAll.get(k));

                if (ListAll.get(k)) {
                    ((ImageView) imageview).setImageResource(selected);
                } else {
                    ((ImageView) imageview).setImageResource(un_selected);
                }
                k = k + 1;

            }
        }
    }

    public void SetListener() {
        int k = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i = i + 1) {
            View Linearview = ConstMain.getChildAt(i);
            if (!(Linearview instanceof ViewGroup)) {
                continue;
            }
            ViewGroup IinearLayout = (ViewGroup) Linearview;
            for (int j = 0; j < IinearLayout.getChildCount(); j = j + 1) {
                View imageview = IinearLayout.getChildAt(j);

                if (!(imageview instanceof ImageView) || (imageview.getId() == ResUtils.getIdId(this,"main_case"))) {
                    continue;
                }

                // Here k equals the list size, so add(k, false) appends.
                ListAll.add(k, false);

                // A final copy lets the handler capture this cell's index.
                final int finalK = k;

                imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on an already selected cell changes nothing but still runs the
                        // all-selected check.
                        if (!ListAll.get(finalK)) {
                            PlayPopSound();
                            ListAll.set(finalK, true);
                            ((ImageView)v).setImageResource(selected);
                        }

                        boolean flag = true;
                        for(Boolean i: ListAll) {
                            if(!i) {
                                flag = false;
                                break;
                            }
                        }
                        // With every flag true, FlipCard schedules rotate, which turns all flags
                        // false again 200 ms later.
                        if(true == flag)
                        {
                            FlipCard();
                        }
                    }
                });
                k = k + 1;

            }
        }
    }

    /**
     * Clears the list and re-adds false flags in SetListener's order, so the captured indices keep
     * pointing at the same cells.
     */
    public void SetReset() {
        ListAll.clear();
        int k = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i = i + 1) {
            View Linearview = ConstMain.getChildAt(i);
            if (!(Linearview instanceof ViewGroup)) {
                continue;
            }
            ViewGroup IinearLayout = (ViewGroup) Linearview;
            for (int j = 0; j < IinearLayout.getChildCount(); j = j + 1) {
                View imageview = IinearLayout.getChildAt(j);

                if ((imageview instanceof ImageView) &&(imageview.getId() != ResUtils.getIdId(this,"main_case"))) {
                    ListAll.add(k, false);
                    ((ImageView)imageview).setImageResource(un_selected);
                    k = k + 1;
                }
            }
        }
    }

    public void PlayPopSound() {
        MediaPlayer mp=MediaPlayer.create(context, ResUtils.getRawId(this,"pop_sound"));
        // Gain is 1 - ln(max - curr + 1)/ln(max + 1), which gives 1.0 with both values at 50.
        float volume = (float)(1 - Math.log(maxVolume-currVolume+1)/Math.log(maxVolume+1));
        mp.setVolume(volume,volume);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void PlayFlipSound() {
        // No setVolume call, so the flip sound uses the player's default gain; the player is
        // released once playback ends.
        MediaPlayer mp=MediaPlayer.create(context, ResUtils.getRawId(this,"sound_flip"));
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnReset(View view) {
        SetReset();
    }

    public void BtnHome(View view) {
        finish();
    }

}
