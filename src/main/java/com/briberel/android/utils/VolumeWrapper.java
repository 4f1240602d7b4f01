/*
 * Reads the volume range of the music stream and sets its level through AudioManager.
 */
package com.briberel.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class VolumeWrapper {

    private AudioManager mAudioManager;

    public VolumeWrapper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int GetMusicVoiceMax() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int GetMusicVoiceMin() {
        // getStreamMinVolume exists only from API 28; older systems report 0 as the lowest step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    public void ChangeMusicVoiceVolumn(int volume) {
        // A flags value of 0 changes the level without showing the volume panel or playing a
        // sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
