package jp.ne.brivario.home2.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.ne.brivario.home2.R;

/**
 * ブザーを鳴らしているクラスです。
 */
public class PreventionBuzzer {

    /**
     * ベースとなったボリューム
     */
    private static int baseVolume;

    /**
     * ブザーを鳴らすMediaPlayer
     */
    private MediaPlayer mMediaPlayer;

    /**
     * AudioManager
     */
    private AudioManager mAudioManager;

    /**
     * コンストラクタです。
     * @param context Context
     */
    public PreventionBuzzer(final Context context) {
        // Loops until pause or stop is called. MediaPlayer.create returns a prepared player, so
        // start can play at once.
        mMediaPlayer = MediaPlayer.create(context, R.raw.buzzer);
        mMediaPlayer.setLooping(true);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * ブザーをスタートさせます。
     */
    public void start() {
        // Keeps the volume from before the buzzer raises it, for pause to write back.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            baseVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Forces the normal ringer mode and sets the music stream volume before playing, so the
        // buzzer sounds even if the device was silenced.
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);

        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.setVolume(1.0f,1.0f);
            try {
                // シーク位置を初期化。
                mMediaPlayer.seekTo(0);
                // 再生開始
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ポーズです。<br>
     * ボリュームをリセットし、ブザーを一時停止します。
     * @return PreventionBuzzer
     */
    public PreventionBuzzer pause() {
        // Writes back the volume that start saved, unless it is zero. baseVolume is static, so it
        // is shared by all instances.

        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // ボリュームリセット
        if (baseVolume != 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, baseVolume, 0);
        }
        return this;
    }

    /**
     * 完全にブザーをストップさせます。
     * @return PreventionBuzzer
     */
    public PreventionBuzzer stop() {
        // stop leaves the player in the Stopped state.
        if (mMediaPlayer != null) {
            try {
                // ブザー停止
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * ブザーの後片付けを行います。
     */
    public void release() {
        // The player is released but not nulled, so this instance must not be used after this
        // call.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mAudioManager = null;
        }
    }
}
