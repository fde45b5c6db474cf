/*
 * Plays short effects through a SoundPool and a looping background track through a MediaPlayer.
 * Three flags decide playback: muted silences effects and music, musicMuted silences only the
 * music, and musicPaused stops the loop without changing its volume; the music starts only when
 * all three are off. Effects are loaded once in the constructor. Each play method returns quietly
 * when muted, after shutdown, or while its sound id is 0. shutdown releases both players; after
 * it, startMusic would create a fresh MediaPlayer, but effects stay silent.
 */
package com.zentavel.nanorider;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;

public class SoundEngine {

    private final Context ctx;
    /**
     * Null after shutdown, and every play method checks it before use.
     */
    private SoundPool pool;
    private volatile boolean muted = false;           // master SFX/BGM switch
    private volatile boolean musicMuted = false;      // music-only — separate from gameplay SFX
    private volatile boolean musicPaused = false;     // pause of the music loop

    /**
     * Timestamps used to throttle sounds that can be triggered many times in quick succession.
     */
    private volatile long lastCoinMs = 0;
    private volatile long lastStretchMs = 0;

    private MediaPlayer bgmPlayer;

    /**
     * A zero id means its load never ran, for example when initPool threw partway, and the
     * matching play method then does nothing.
     */
    private int idStretch;
    private int idSlingshot;
    private int idCoin;
    private int idRamp;
    private int idNitro;
    private int idDiamond;
    private int idSmash;
    private int idCrash;
    private int idUpgrade;
    private int idVictory;

    public SoundEngine(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(aa)
                    .build();
            idStretch = pool.load(ctx, R.raw.sfx_stretch, 1);
            idSlingshot = pool.load(ctx, R.raw.sfx_slingshot, 1);
            idCoin = pool.load(ctx, R.raw.sfx_coin, 1);
            idRamp = pool.load(ctx, R.raw.sfx_ramp, 1);
            idNitro = pool.load(ctx, R.raw.sfx_nitro, 1);
            idDiamond = pool.load(ctx, R.raw.sfx_diamond, 1);
            idSmash = pool.load(ctx, R.raw.sfx_smash, 1);
            idCrash = pool.load(ctx, R.raw.sfx_crash, 1);
            idUpgrade = pool.load(ctx, R.raw.sfx_upgrade, 1);
            idVictory = pool.load(ctx, R.raw.sfx_victory, 1);
        } catch (Exception ignored) {}
    }

    public boolean isMuted() { return muted; }
    public void setMuted(boolean m) {
        muted = m;
        updateBgmVolume();
    }

    public boolean isMusicMuted() {
        return musicMuted;
    }

    public void setMusicMuted(boolean m) {
        musicMuted = m;
        updateBgmVolume();
    }

    /** Pause / resume the BGM loop without flipping the user-facing mute toggle. */
    public void setMusicPaused(boolean paused) {
        // The flag is stored even when resuming is refused because a mute flag is set, so that
        // startMusic and updateBgmVolume honour it later.
        musicPaused = paused;
        try {
            if (bgmPlayer != null) {
                if (paused) {
                    if (bgmPlayer.isPlaying()) bgmPlayer.pause();
                } else if (!muted && !musicMuted) {
                    if (!bgmPlayer.isPlaying()) bgmPlayer.start();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Speeds up the BGM playback while nitro is active. No-op when not playing.
     */
    public void setNitroIntensity(boolean active) {
        try {
            if (bgmPlayer == null || !bgmPlayer.isPlaying()) return;
            PlaybackParams pp = bgmPlayer.getPlaybackParams();
            // Plays 12% faster during nitro. setPlaybackParams needs API 23, and any failure is
            // swallowed.
            pp.setSpeed(active ? 1.12f : 1.0f);
            bgmPlayer.setPlaybackParams(pp);
        } catch (Exception ignored) {}
    }

    public synchronized void startMusic() {
        try {
            // The player is created on the first call and reused afterwards. It is synchronized
            // with shutdown so a release cannot interleave with creation.
            if (bgmPlayer == null) {
                bgmPlayer = MediaPlayer.create(ctx, R.raw.bgm_nano_rider);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    updateBgmVolume();
                    if (!muted && !musicMuted && !musicPaused) bgmPlayer.start();
                }
            } else {
                if (!bgmPlayer.isPlaying() && !muted && !musicMuted && !musicPaused) {
                    bgmPlayer.start();
                }
            }
        } catch (Exception ignored) {}
    }

    private void updateBgmVolume() {
        try {
            if (bgmPlayer != null) {
                // Volume is 0.42 when audible and 0 when muted. The method also restarts a stopped
                // loop, so unmuting resumes music without another startMusic call.
                float v = (muted || musicMuted) ? 0 : 0.42f;
                bgmPlayer.setVolume(v, v);
                if (!muted && !musicMuted && !musicPaused && !bgmPlayer.isPlaying()) bgmPlayer.start();
            }
        } catch (Exception ignored) {}
    }

    public void playStretchTick() {
        if (muted || pool == null || idStretch == 0) return;
        long now = System.currentTimeMillis();
        // At most one stretch tick per 95 ms, however often this is called.
        if (now - lastStretchMs < 95) return;
        lastStretchMs = now;
        pool.play(idStretch, 0.65f, 0.65f, 1, 0, 1.0f);
    }

    public void playSlingshotTwang() {
        if (muted || pool == null || idSlingshot == 0) return;
        pool.play(idSlingshot, 0.92f, 0.92f, 2, 0, 1.0f);
    }

    public void playCoin(int comboStep) {
        if (muted || pool == null || idCoin == 0) return;
        long now = System.currentTimeMillis();
        // Coins closer than 42 ms apart collapse into one sound.
        if (now - lastCoinMs < 42) return;
        lastCoinMs = now;
        // Pitch rises 0.045 per combo step from 0.96 and stops at 1.55. Step 5 gives 1.185; step
        // 14 would give 1.59 and is capped.
        float pr = Math.min(1.55f, 0.96f + (comboStep * 0.045f));
        pool.play(idCoin, 0.72f, 0.72f, 1, 0, pr);
    }

    public void playRampJump() {
        if (muted || pool == null || idRamp == 0) return;
        pool.play(idRamp, 0.85f, 0.85f, 2, 0, 1.0f);
    }

    public void playBatteryBoost() {
        if (muted || pool == null || idNitro == 0) return;
        pool.play(idNitro, 0.88f, 0.88f, 2, 0, 1.0f);
    }

    public void playDiamond() {
        if (muted || pool == null || idDiamond == 0) return;
        pool.play(idDiamond, 0.88f, 0.88f, 2, 0, 1.0f);
    }

    public void playDiceSmash() {
        if (muted || pool == null || idSmash == 0) return;
        pool.play(idSmash, 0.85f, 0.85f, 2, 0, 1.0f);
    }

    public void playCrashBump() {
        if (muted || pool == null || idCrash == 0) return;
        // Crash and victory use the top priority 3, so they are kept when all 8 streams are busy.
        pool.play(idCrash, 0.9f, 0.9f, 3, 0, 1.0f);
    }

    public void playUpgrade() {
        if (muted || pool == null || idUpgrade == 0) return;
        pool.play(idUpgrade, 0.85f, 0.85f, 2, 0, 1.0f);
    }

    public void playVictory() {
        if (muted || pool == null || idVictory == 0) return;
        pool.play(idVictory, 0.95f, 0.95f, 3, 0, 1.0f);
    }

    public synchronized void shutdown() {
        // Stops before release and nulls the field, so a later startMusic builds a new player.
        try { if (bgmPlayer != null) { if (bgmPlayer.isPlaying()) bgmPlayer.stop(); bgmPlayer.release(); bgmPlayer = null; } } catch (Exception ignored) {}
        try { if (pool != null) { pool.release(); pool = null; } } catch (Exception ignored) {}
    }
}
