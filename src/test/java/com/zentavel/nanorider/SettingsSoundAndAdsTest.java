/*
 * Covers the settings toggles, sound effects and music, game-config.json loading, the renderer's
 * mesh table, the banner and the rewarded-ad path. The @Before hook gives every media source a
 * 1000 ms duration with no preparation delay, so the background music can play under Robolectric.
 * Private objects such as the activity's sound engine and monetization manager are reached through
 * Harness.field. withAsset builds a Context whose assets come from a temporary zip, so
 * GameConfig.load can be fed any JSON text.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.zentavel.nanorider.NanoTrackEngine.GamePhase;
import com.zentavel.nanorider.NanoTrackEngine.ItemKind;
import com.zentavel.nanorider.NanoTrackEngine.TrackItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 (settings), 14 (game-config.json), 15 (sound and music) and 25 (ads), and the renderer's meshes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSoundAndAdsTest {
    @Before
    public void mediaPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static SoundEngine sound(Harness h) { return Harness.field(h.activity, "sound"); }

    private static MediaPlayer music(Harness h) { return Harness.field(sound(h), "bgmPlayer"); }

    private static long vibratedMs(Harness h) {
        return shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void togglesAreKeptAcrossLaunchesAndObeyed() {
        // Before any toggle the music plays, and the chest plays the victory sound and vibrates
        // for 30 ms.
        Harness h = Harness.launchToMenu();
        assertTrue(music(h).isPlaying());
        h.tap("rChest");
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_victory));
        assertEquals(30, vibratedMs(h));

        // One tap on each toggle sets sound_muted and music_muted to true and haptics_enabled to
        // false. Muting music shows up as a left volume of 0.
        h.tap("rSettings");
        h.tap("rSetSound");
        h.tap("rSetMusic");
        h.tap("rSetHaptic");
        assertTrue(h.prefs.getBoolean("sound_muted", false));
        assertTrue(h.prefs.getBoolean("music_muted", false));
        assertFalse(h.prefs.getBoolean("haptics_enabled", true));
        assertEquals(0f, shadowOf(music(h)).getLeftVolume(), 0f);

        // After a relaunch both mutes are read back and the music is not playing. clearPlayed
        // ensures only sounds from this point count. A paid upgrade then plays no upgrade sound,
        // and the vibrator still reads 30 ms.
        Harness again = h.relaunch();
        assertTrue(sound(again).isMuted());
        assertTrue(sound(again).isMusicMuted());
        assertFalse(music(again).isPlaying());
        again.passSplash();
        again.soundPool().clearPlayed();
        again.engine.coinsBank = 500;
        again.tap("rCardSling");
        assertEquals(2, again.engine.slingshotLevel);
        assertFalse(again.soundPool().wasResourcePlayed(R.raw.sfx_upgrade));
        assertEquals(30, vibratedMs(again));

        // Tapping sound and music again unmutes both. The music plays once more and the next
        // upgrade plays its sound.
        again.tap("rSettings");
        again.tap("rSetSound");
        again.tap("rSetMusic");
        assertTrue(music(again).isPlaying());
        again.activity.onBackPressed();
        again.tap("rCardSling");
        assertTrue(again.soundPool().wasResourcePlayed(R.raw.sfx_upgrade));
    }

    @Test
    public void raceEventsPlayTheirEffectsAndTheRendererLoadsEveryMesh() {
        Harness h = Harness.launchToMenu();
        // The renderer's meshes map holds 28 entries once the menu is shown.
        assertEquals(28, ((Map<?, ?>) Harness.field(h.renderer, "meshes")).size());
        h.launchRace(100f);
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_slingshot));
        // Items are swapped while holding the engine's monitor, so the edit does not interleave
        // with code that also synchronizes on the engine.
        synchronized (h.engine) {
            h.engine.items.clear();
            // The coin sits 1 ahead and the ramp 6 ahead on the car's line, so by the time the
            // ramp counts as hit the coin sound has played too.
            h.engine.items.add(new TrackItem(ItemKind.COIN, h.engine.carX, h.engine.carZ + 1f, 0.9f, 0.9f));
            h.engine.items.add(new TrackItem(ItemKind.RAMP_JUMP, h.engine.carX, h.engine.carZ + 6f, 2.2f, 0.85f));
        }
        h.framesUntil(() -> h.engine.runRampsHit == 1, 5_000);
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_coin));
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_ramp));
    }

    @Test
    public void gameConfigValuesReachTheGameAndABrokenFileKeepsTheDefaults() throws Exception {
        // The shipped asset pays 25 coins per chest.
        GameConfig shipped = GameConfig.load(RuntimeEnvironment.getApplication());
        assertEquals(25, shipped.chestRewardCoins);

        // Keys that are present replace defaults, so the chest pays 77. carBaseCost 3 is read as
        // 25 and interstitialEveryRuns 0 as 1, so load does not accept those values as given. The
        // missing rewardedAdDailyCap keeps 8.
        GameConfig tuned = GameConfig.load(withAsset("{\"economy\":{\"chestRewardCoins\":77,\"carBaseCost\":3},\"ads\":{\"interstitialEveryRuns\":0}}"));
        assertEquals(77, tuned.chestRewardCoins);
        assertEquals(25, tuned.carBaseCost);
        assertEquals(1, tuned.interstitialEveryRuns);
        assertEquals(8, tuned.rewardedAdDailyCap);

        // JSON cut off mid-object fails to parse, and every field checked keeps the value of a
        // fresh GameConfig.
        GameConfig broken = GameConfig.load(withAsset("{\"economy\": {\"chestRewardCoins\": 77"));
        GameConfig defaults = new GameConfig();
        assertEquals(defaults.chestRewardCoins, broken.chestRewardCoins);
        assertEquals(defaults.removeAdsCoinsCost, broken.removeAdsCoinsCost);
        assertEquals(defaults.signatureLevels, broken.signatureLevels);
    }

    /**
     * Writes the text to assets/game-config.json inside a temporary zip, which is deleted when the
     * JVM exits. A new AssetManager gets that zip through its constructor and addAssetPath, both
     * called by reflection. The wrapper returns that AssetManager from getAssets and passes every
     * other call to the application.
     */
    private static Context withAsset(String json) throws Exception {
        File zip = File.createTempFile("game-config", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/game-config.json"));
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void theBannerStandsUnderTheGameUntilAdsAreRemovedAndAnUnloadedRewardedAdAnswers() throws Exception {
        Harness h = Harness.launchToMenu();
        // The first child of the content view is the game container. Its second child is the
        // banner AdView, placed at the bottom centre.
        ViewGroup container = (ViewGroup) ((ViewGroup) h.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(container.getChildAt(1) instanceof AdView);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getChildAt(1).getLayoutParams()).gravity);

        int bank = h.engine.coinsBank;
        // Two rewarded-store requests are made with no video loaded. Together they add 25 coins
        // and leave the loading toast as the latest.
        h.actions().onWatchRewardedStore();
        h.actions().onWatchRewardedStore();
        h.idle();
        assertEquals("Loading video ad, please try again in a moment...", ShadowToast.getTextOfLatestToast());
        assertEquals(bank + 25, h.engine.coinsBank);

        MonetizationManager monetization = Harness.field(h.activity, "monetization");
        // unlockNoAds is called before the relaunch, so the new activity starts without ads.
        monetization.unlockNoAds();
        // A new process holds no loaded video.
        Field held = AgsAdMobHelper.class.getDeclaredField("rewardedAd");
        held.setAccessible(true);
        held.set(null, null);
        Harness again = h.relaunch();
        ViewGroup plain = (ViewGroup) ((ViewGroup) again.activity.findViewById(android.R.id.content)).getChildAt(0);
        // With ads removed, the banner slot is GONE. A rewarded request with no video loaded still
        // pays 25 coins.
        assertEquals(View.GONE, plain.getChildAt(1).getVisibility());
        bank = again.engine.coinsBank;
        again.actions().onWatchRewardedStore();
        again.idle();
        assertEquals(bank + 25, again.engine.coinsBank);
    }
}
