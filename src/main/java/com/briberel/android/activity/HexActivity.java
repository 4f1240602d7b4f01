/*
 * Runs a tap-to-fill board in which the image children of each ViewGroup inside ConstMain are
 * cells, and ListAll keeps one Boolean per cell in the order SetListener walks them. Tapping an
 * unfilled cell plays a pop, marks it true and shows the selected drawable. Once every entry is
 * true, FlipCard animates ConstMain and rotate inverts every cell, which empties the board for a
 * new round. SetReset clears the board directly, and the "shapetype" extra picks which of two
 * drawable sets is used.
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

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;
import com.briberel.android.utils.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class HexActivity extends BaseActivity {

    ViewGroup ConstMain;

    ImageView volume;

    Context context;

    private VolumeWrapper VolumeControl;
    private boolean Volume_State = true;

    int bg = 0, currVolume = 50, maxVolume = 50;

    List<Boolean> ListAll = new ArrayList<>();

    int selected = 0;

    int tap = 1;
    int un_selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        bg = ResUtils.getDrawableId(this, "ttt1");
        selected = ResUtils.getDrawableId(this, "ttt12");
        un_selected = ResUtils.getDrawableId(this, "ttt11");

        WindowUtil.SetOnlyNavigationWithVisibleStatus(getWindow());
        setContentView(ResUtils.getLayoutId(this, "activity_hex2"));

        // shapetype defaults to 1, so only values above 1 switch to the ttt22/ttt21/ttt2 set; this
        // runs before SetListener, which uses un_selected for the first cell images.
        if (getIntent().getIntExtra("shapetype", 1) > 1) {
            selected = ResUtils.getDrawableId(this, "ttt22");
            un_selected = ResUtils.getDrawableId(this, "ttt21");
            bg = ResUtils.getDrawableId(this, "ttt2");
        } else {
            selected = ResUtils.getDrawableId(this, "ttt12");
            un_selected = ResUtils.getDrawableId(this, "ttt11");
            bg = ResUtils.getDrawableId(this, "ttt1");
        }

        // ConstMain is the view with id main_case; cells are found two levels below it, as
        // ImageViews inside its ViewGroup children.
        ConstMain = findViewById(ResUtils.getIdId(this, "main_case"));
        volume = findViewById(ResUtils.getIdId(this, "volume"));

        SetListener();

        VolumeControl = new VolumeWrapper(context);
        volume.setOnClickListener(v -> {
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
        if (hasFocus) {
            // Reapplies the WindowUtil setup from onCreate each time the window regains focus.
            WindowUtil.SetOnlyNavigationWithVisibleStatus(this.getWindow());
        }
    }

    public void BtnReset(View view) {

        SetReset();
    }

    /**
     * BtnClick advances tap and FlipCard advances it again, so one press moves tap by two:
     * starting from 1 it ends at 3.
     */
    public void BtnClick(View view) {

        if (tap > getResources().getInteger(ResUtils.getIntegerId(this, "number_of_tap_for_interstitial"))) {
            tap = 1;
        }
        FlipCard();
        tap++;
    }

    public void FlipCard() {
        // The Handler posts to the main looper, so rotate runs 200 ms later on the UI thread,
        // where it may change images.
        Handler h = new Handler(Looper.getMainLooper());
        PlayFlipSound();
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, ResUtils.getAnimatorId(this, "shrink_to_middle"));
        // shrink_to_middle and grow_from_middle are both started on ConstMain right away; grow is
        // not chained to the end of shrink.
        animatorSet.setTarget(ConstMain);
        animatorSet.start();

        // swap the images midway through the flip
        h.postDelayed(this::rotate, 200);
        animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, ResUtils.getAnimatorId(this, "grow_from_middle"));
        animatorSet.setTarget(ConstMain);
        animatorSet.start();

        if (tap > getResources().getInteger(ResUtils.getIntegerId(this, "number_of_tap_for_interstitial"))) {
            tap = 1;
        }

        tap++;
    }

    /**
     * Inverts every cell's entry and image, walking the same two levels in the same order as
     * SetListener so Index matches each cell's finalI; ListAll must already hold an entry per cell
     * or set throws. A full board [true, true, true] becomes [false, false, false] with every cell
     * showing un_selected.
     */
    public void rotate() {
        int Index = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i++) {
            View v = ConstMain.getChildAt(i);

            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    View v2 = ((ViewGroup) v).getChildAt(j);
                    if (v2 instanceof ImageView) {
                        if (v2.getId() == ResUtils.getIdId(this, "main_case"))
                            continue;


                        ListAll.set(Index, !ListAll.get(Index));

                        if (ListAll.get(Index)) {
                            ((ImageView) v2).setImageResource(selected);
                        } else {
                            ((ImageView) v2).setImageResource(un_selected);
                        }
                        Index++;
                    }
                }
            }

        }
    }


    /**
     * Builds ListAll with one false per cell and gives each cell a click listener bound to its
     * position finalI, fixed at registration; onCreate runs it after choosing the drawable set.
     */
    public void SetListener() {
        int Index = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i++) {
            View v = ConstMain.getChildAt(i);

            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    View v2 = ((ViewGroup) v).getChildAt(j);
                    if (v2 instanceof ImageView) {
                        if (v2.getId() == ResUtils.getIdId(this, "main_case"))
                            continue;

                        ListAll.add(false);
                        // Only the second drawable set replaces the layout's own cell image here;
                        // with shapetype 1 the cells keep the layout's image until a tap or a
                        // reset.
                        if (getIntent().getIntExtra("shapetype", 1) > 1)
                            ((ImageView) v2).setImageResource(un_selected);

                        final int finalI = Index;
                        v2.setOnClickListener(v1 -> {

                            boolean allSelected = false;

                            // Tapping a cell that is already filled changes nothing; only the
                            // all-filled check below still runs.
                            if (!ListAll.get(finalI)) {
                                PlayPopSound();
                                ListAll.set(finalI, true);
                                ((ImageView) v1).setImageResource(selected);
                            }

                            // allSelected ends true only when no false entry is found: [true,
                            // false, true] breaks at index 1 and no flip happens, and an empty
                            // list leaves it false.
                            for (boolean item : ListAll) {
                                if (!item) {
                                    allSelected = false;
                                    break;
                                } else {
                                    allSelected = true;
                                }
                            }

                            if (allSelected)
                                FlipCard();
                        });
                        Index++;
                    }
                }
            }

        }
    }

    /**
     * Unlike rotate, which inverts, this forces every cell to false and un_selected, rebuilding
     * ListAll in the same walk order so the listeners' indexes still line up.
     */
    public void SetReset() {

        ListAll.clear();
        for (int i = 0; i < ConstMain.getChildCount(); i++) {
            View v = ConstMain.getChildAt(i);

            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    View v2 = ((ViewGroup) v).getChildAt(j);
                    if (v2 instanceof ImageView) {
                        if (v2.getId() == ResUtils.getIdId(this, "main_case"))
                            continue;


                        ListAll.add(false);
                        ((ImageView) v2).setImageResource(un_selected);
                    }
                }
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

    public void PlayFlipSound() {
        // Unlike PlayPopSound, no gain is set here, so the player's default volume applies.
        MediaPlayer mp = MediaPlayer.create(context, ResUtils.getRawId(this, "sound_flip"));
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnHome(View view) {
        finish();
    }
}
