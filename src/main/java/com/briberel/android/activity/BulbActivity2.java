/*
 * Shows five tappable bulb images whose on/off state lives in the lit list, one Boolean per bulb
 * from bulb1 to bulb5. onCreate binds the views by resource name, and SetReset then sets every
 * entry to true and shows "bs" on all five. Each BtnClickN plays the switch sound and flips entry
 * N-1 between true ("bs") and false ("bb2"). The volume icon toggles the music stream between its
 * maximum and minimum.
 */
package com.briberel.android.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.utils.VolumeWrapper;
import com.briberel.android.utils.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class BulbActivity2 extends BaseActivity {

    LinearLayout ConstMain;

    ImageView bulb1, bulb2, bulb3, bulb4, bulb5, volume;

    Context context;

    private VolumeWrapper VolumeControl;
    private boolean Volume_State = true;

    int currVolume = 50;
    /**
     * Index i tells whether bulb i+1 shows "bs" (true) or "bb2" (false); it must hold five entries
     * before any BtnClickN runs, which SetReset provides.
     */
    List<Boolean> lit = new ArrayList<>();

    int maxVolume = 50;

    int tap = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        WindowUtil.SetOnlyNavigationWithVisibleStatus(getWindow());
        setContentView(ResUtils.getLayoutId(this, "activity_bulb2"));

        ConstMain = findViewById(ResUtils.getIdId(this, "constmain"));
        volume = findViewById(ResUtils.getIdId(this, "volume"));

        bulb1 = findViewById(ResUtils.getIdId(this, "b1"));
        bulb2 = findViewById(ResUtils.getIdId(this, "b2"));
        bulb3 = findViewById(ResUtils.getIdId(this, "b3"));
        bulb4 = findViewById(ResUtils.getIdId(this, "b4"));
        bulb5 = findViewById(ResUtils.getIdId(this, "b5"));
        // Must follow the five findViewById calls, because SetReset sets images on bulb1 to bulb5.
        SetReset();

        VolumeControl = new VolumeWrapper(context);
        volume.setOnClickListener(v -> {
            // The assignment flips Volume_State and the if tests the new value: from the initial
            // true, the first tap yields false and sets the minimum, and the second tap yields
            // true and sets the maximum.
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

    public void BtnClick(View view) {
        finish();
    }

    public void SetReset() {
        lit.clear();
        lit.add(true);
        lit.add(true);
        lit.add(true);
        lit.add(true);
        lit.add(true);

        bulb1.setImageResource(ResUtils.getDrawableId(this, "bs"));
        bulb2.setImageResource(ResUtils.getDrawableId(this, "bs"));
        bulb3.setImageResource(ResUtils.getDrawableId(this, "bs"));
        bulb4.setImageResource(ResUtils.getDrawableId(this, "bs"));
        bulb5.setImageResource(ResUtils.getDrawableId(this, "bs"));

        // tap cycles rather than grows: with the resource at 3 it goes 2, 3, 4, then resets to 1
        // and is incremented to 2 again.
        if (tap > getResources().getInteger(ResUtils.getIntegerId(this, "number_of_tap_for_interstitial"))) {
            tap = 1;
        }
        tap++;
    }

    public void PlayPopSound() {
        MediaPlayer mp = MediaPlayer.create(context, ResUtils.getRawId(this, "switch_sound"));
        // logarithmic volume scaling
        float logVolume = (float) (1 - Math.log(maxVolume - currVolume + 1) / Math.log(maxVolume + 1));
        mp.setVolume(logVolume, logVolume);
        // Each call creates its own player, so rapid taps overlap; the completion listener
        // releases each player when its sound ends.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    public void BtnReset(View view) {
        SetReset();
    }

    public void BtnClick1(View view) {
        PlayPopSound();
        // A lit bulb goes dark and returns early; otherwise the lines below relight it, so each
        // tap toggles exactly one entry.
        if (lit.get(0)) {
            bulb1.setImageResource(ResUtils.getDrawableId(this, "bb2"));
            lit.set(0, false);
            return;
        }
        bulb1.setImageResource(ResUtils.getDrawableId(this, "bs"));
        lit.set(0, true);
    }

    public void BtnClick2(View view) {
        PlayPopSound();
        if (lit.get(1)) {
            bulb2.setImageResource(ResUtils.getDrawableId(this, "bb2"));
            lit.set(1, false);
            return;
        }
        bulb2.setImageResource(ResUtils.getDrawableId(this, "bs"));
        lit.set(1, true);
    }

    public void BtnClick3(View view) {
        PlayPopSound();
        if (lit.get(2)) {
            bulb3.setImageResource(ResUtils.getDrawableId(this, "bb2"));
            lit.set(2, false);
            return;
        }
        bulb3.setImageResource(ResUtils.getDrawableId(this, "bs"));
        lit.set(2, true);
    }

    public void BtnClick4(View view) {
        PlayPopSound();
        if (lit.get(3)) {
            bulb4.setImageResource(ResUtils.getDrawableId(this, "bb2"));
            lit.set(3, false);
            return;
        }
        bulb4.setImageResource(ResUtils.getDrawableId(this, "bs"));
        lit.set(3, true);
    }

    public void BtnClick5(View view) {
        PlayPopSound();
        if (lit.get(4)) {
            bulb5.setImageResource(ResUtils.getDrawableId(this, "bb2"));
            lit.set(4, false);
            return;
        }
        bulb5.setImageResource(ResUtils.getDrawableId(this, "bs"));
        lit.set(4, true);
    }

}
