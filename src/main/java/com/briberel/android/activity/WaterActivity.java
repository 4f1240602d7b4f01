/*
 * Presents bubbles that pop when tapped. Each tap marks the bubble, swaps its drawable, plays a
 * pop and hides the bubble 10 ms later. Once every bubble is popped, the board is rebuilt.
 * SetReset both rebuilds the board and wires the click handlers, so it is called from onCreate,
 * after the last pop and from the reset button. Flags in ListAll are indexed by traversal order
 * and rebuilt on each reset.
 */
package com.briberel.android.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;

import java.util.ArrayList;
import java.util.List;

public class WaterActivity extends BaseActivity {

    LinearLayout ConstMain;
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
        selected = ResUtils.getDrawableId(this,"bubble2");
        un_selected = ResUtils.getDrawableId(this,"bubble1");

        setContentView(ResUtils.getLayoutId(this,"activity_water"));
        // Only the direct LinearLayout children of this container are scanned for bubbles.
        ConstMain = findViewById(ResUtils.getIdId(this,"constmain"));

        volume = findViewById(ResUtils.getIdId(this,"volume"));

        // Used for first-time setup too, since SetReset creates the flags and installs every click
        // handler.
        SetReset();

        VolumeControl = new VolumeWrapper(context);

        volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true inverts the flag; the icons here are the white variants.
                Volume_State ^= true;
                if (Volume_State)
                {
                    volume.setImageResource(ResUtils.getDrawableId(WaterActivity.this,"vol_up_white"));
                    VolumeControl.ChangeMusicVoiceVolumn(VolumeControl.GetMusicVoiceMax());
                }
                else
                {
                    volume.setImageResource(ResUtils.getDrawableId(WaterActivity.this,"vol_off_white"));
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

    public void BtnHome(View view)
    {
        finish();
    }

    public void SetReset() {
        ListAll.clear();
        int k = 0;
        for (int i = 0; i < ConstMain.getChildCount(); i = i + 1) {
            View Linearview = ConstMain.getChildAt(i);
            // Every ImageView inside a LinearLayout row counts as a bubble, with no id exclusion.
            if (!(Linearview instanceof LinearLayout)) {
                continue;
            }
            LinearLayout IinearLayout = (LinearLayout) Linearview;
            for (int j = 0; j < IinearLayout.getChildCount(); j = j + 1) {
                View imageview = IinearLayout.getChildAt(j);

                if (!(imageview instanceof ImageView)) {
                    continue;
                }

                // Here k equals the current list size, so this appends.
                ListAll.add(k, false);
                ImageView imgview = ((ImageView)imageview);
                imgview.setImageResource(un_selected);
                // Makes bubbles hidden by earlier pops visible again.
                imgview.setVisibility(View.VISIBLE);

                final int finalK = k;
                // setOnClickListener replaces any earlier handler, so repeated resets do not stack
                // handlers.
                imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on an already popped bubble does nothing.
                        if (!ListAll.get(finalK)) {
                            PlayPopSound();
                            ListAll.set(finalK, true);
                            ((ImageView)v).setImageResource(selected);
                            // The runnable that will be executed after a delay
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // Hiding the bubble and checking for a cleared board run 10 ms later
                            // on the main thread, not inside the click.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Code to be executed after the delay
                                    Hidebubble((ImageView) v);

                                    boolean flag = true;
                                    for(Boolean i: ListAll) {
                                        if(!i) {
                                            flag = false;
                                            break;
                                        }
                                    }
                                    // Example: with 12 bubbles, the delayed run after the 12th pop
                                    // finds all flags true and calls SetReset, which shows all
                                    // twelve unpopped again.
                                    if(true == flag)
                                    {
                                        SetReset();
                                    }

                                }
                            }, 10);

                        }


                    }
                });

                k = k + 1;

            }
        }
        // Runs once per reset and wraps before incrementing, so tap cycles 2, 3, 4, 2.
        if(tap>3)
            tap = 1;
        tap++;
    }

    public void Hidebubble(ImageView v) {
        v.setVisibility(View.INVISIBLE);
    }

    public void PlayPopSound() {
        MediaPlayer mp=MediaPlayer.create(context, ResUtils.getRawId(this,"bpop"));
        // With currVolume and maxVolume both 50, the gain is 1 - ln(1)/ln(51) = 1.0; the player is
        // released when playback completes.
        float volume = (float)(1 - Math.log(maxVolume-currVolume+1)/Math.log(maxVolume+1));
        mp.setVolume(volume,volume);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnReset(View view) {
        SetReset();
    }

}
