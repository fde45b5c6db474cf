/*
 * Hosts the game: a GLSurfaceView draws the shared NanoTrackEngine, and a NanoHudView overlay
 * turns touches into HudActions callbacks. onCreate loads saved progress from SharedPreferences
 * into the engine before the renderer and HUD are built. Engine changes are made inside
 * synchronized(engine) blocks, because the renderer's frame listener also reads the engine; that
 * listener notices the RESULT phase and sends end-of-run work to the UI thread. Upgrades, rewards
 * and purchases change engine banks and then call persistMeta, which writes the prefs and queues a
 * cloud snapshot. Leaderboard panels come from the server, a cached copy or a locally generated
 * table.
 */
package com.zentavel.nanorider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine object doubles as the lock for all of its mutable game state, so multi-field reads
 * and check-then-spend updates here sit in one synchronized block.
 */
public class MainActivity extends Activity {
    private GLSurfaceView glView;
    private NanoRenderer3D renderer;
    private NanoTrackEngine engine;
    private NanoHudView hud;

    private SharedPreferences prefs;
    private GameConfig cfg;
    private AgsApiClient api;
    private MonetizationManager monetization;
    private RetentionEngine retention;
    private SoundEngine sound;

    /**
     * Latches one end-of-run report per run: the frame listener sets it when it first sees RESULT,
     * and it is cleared when aiming begins, a run restarts, a circuit is picked or a revive is
     * granted. It is volatile because the frame callback and the UI callbacks both write it.
     */
    private volatile boolean resultSubmittedForRun = false;
    private boolean hapticsEnabled = true;
    /**
     * Highest final score seen so far; every assignment takes a maximum, so it only grows. It is
     * saved as tr_best_score and feeds getLocalRankingScore and the cloud snapshot.
     */
    private int bestRaceScore = 0;

    /**
     * The same SharedPreferences instance is passed to the API client, monetization and retention
     * objects, so their keys share this file with the tr_* keys used here.
     */
    private static final String PREF_NAME = "ags_nano_rider_v1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefs and config must be ready first, because every service built below takes them in
        // its constructor.
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        cfg = GameConfig.load(this);
        api = new AgsApiClient(prefs);
        monetization = new MonetizationManager(prefs, cfg);
        retention = new RetentionEngine(this, prefs, api);

        sound = new SoundEngine(this);
        // Mute settings are applied before startMusic runs near the end of onCreate, so a muted
        // player hears no opening music.
        sound.setMuted(prefs.getBoolean("sound_muted", false));
        sound.setMusicMuted(prefs.getBoolean("music_muted", false));
        hapticsEnabled = prefs.getBoolean("haptics_enabled", true);

        bestRaceScore = prefs.getInt("tr_best_score", 0);

        engine = new NanoTrackEngine();
        // Defaults for a fresh install: 150 coins, 5 gems, level 1, every upgrade at level 1 and
        // skin 0.
        int coins = prefs.getInt("tr_coins", 150);
        int gems = prefs.getInt("tr_gems", 5);
        int level = prefs.getInt("tr_level", 1);
        int slingLv = prefs.getInt("tr_sling_lv", 1);
        int carLv = prefs.getInt("tr_car_lv", 1);
        int incomeLv = prefs.getInt("tr_inc_lv", 1);
        int carSkin = prefs.getInt("tr_car_skin", 0);

        // Meta values are set before setupMenuLevel, so the menu level is built with the saved
        // upgrade levels.
        synchronized (engine) {
            engine.setMeta(coins, gems, level, slingLv, carLv, incomeLv, carSkin);
            engine.setupMenuLevel(level);
        }

        glView = new GLSurfaceView(this);
        // Requests an OpenGL ES 2.0 context; this must be set before setRenderer.
        glView.setEGLContextClientVersion(2);
        renderer = new NanoRenderer3D(this, engine, sound);
        glView.setRenderer(renderer);
        // Continuous mode keeps frames coming, and the frame listener below relies on those ticks
        // to detect the end of a run and to refresh the HUD.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        hud = new NanoHudView(this, engine, retention, monetization, api, sound, cfg);
        // The HUD needs the unlocked ceiling and the chest timer before its first draw, because it
        // does not read prefs itself.
        hud.setUnlockedMaxLevel(prefs.getInt("tr_max_level", 1));
        hud.setChestReadyAtMs(prefs.getLong("tr_chest_ready_ms", 0L));
        hud.setHapticsEnabled(hapticsEnabled);
        refreshStarStats();

        // Offline garage offer: absences of two minutes or more earn coins. Minutes are capped at
        // 480, scaled by (4 + incomeLevel)/60 and clamped to 5..35. Example: 120 minutes at income
        // level 2 gives 120*6/60 = 12 coins; 600 minutes gives 480*6/60 = 48, clamped to 35.
        long lastOnlineMillis = prefs.getLong("tr_last_pause_ms", 0);
        if (lastOnlineMillis > 0) {
            long diffMins = (System.currentTimeMillis() - lastOnlineMillis) / 60000;
            if (diffMins >= 2) {
                int offlineValue = Math.max(5, Math.min(35, Math.min(480, (int) diffMins) * (4 + engine.incomeLevel) / 60));
                // Only the HUD offer is set here; claimOfflineCoins recomputes the amount at claim
                // time from the same stored pause timestamp.
                hud.setOfflineGarageCoins(offlineValue);
            }
        }

        boolean onboardingDone = prefs.getBoolean("tr_onboarding_done", false);
        // The intro is shown until onOnboardingCompleted stores tr_onboarding_done.
        hud.startFirstLaunchIntro(!onboardingDone);

        renderer.setFrameListener(new NanoRenderer3D.FrameListener() {
            @Override
            public void onFrameTick() {
                // The phase test and the latch update happen inside one lock, so only one tick
                // claims a finished run. The UI work runs after the lock is released.
                boolean shouldCompleteRun = false;
                synchronized (engine) {
                    if (engine.phase == NanoTrackEngine.GamePhase.RESULT && !resultSubmittedForRun) {
                        shouldCompleteRun = true;
                        resultSubmittedForRun = true;
                    }
                }
                // onRunFinishedUi posts to the UI thread, so it can be called from this frame
                // callback.
                if (shouldCompleteRun) onRunFinishedUi();
                // Schedules a HUD redraw on the next animation frame on every tick, so the overlay
                // follows the 3D scene.
                hud.postInvalidateOnAnimation();
            }
        });

        hud.setActions(new NanoHudView.HudActions() {
            @Override public void onAimBegin() {
                // Clearing the latch here lets the RESULT phase of the run that is about to start
                // be reported.
                resultSubmittedForRun = false;
                synchronized (engine) { engine.beginAiming(); }
            }
            @Override public void onAimDelta(float yDelta) {
                // Vertical drag is scaled by 2.4 before it reaches the engine's pull logic.
                synchronized (engine) { engine.updateAimPull(yDelta * 2.4f, sound); }
            }
            @Override public void onAimRelease() {
                vibrateMs(28);
                synchronized (engine) { engine.releaseSlingshot(sound); }
            }
            @Override public void onUpgradeSlingshot() { upgradeSlingshot(); }
            @Override public void onUpgradeCar() { upgradeCar(); }
            @Override public void onUpgradeIncome() { upgradeIncome(); }
            @Override public void onClaimChest() { claimMysteryChest(); }
            // Restart rebuilds the current level, then begins aiming and fires at once, so the new
            // run starts with no pull gesture from the player.
            @Override public void onRestartRun() {
                synchronized (engine) {
                    resultSubmittedForRun = false;
                    engine.setupMenuLevel(engine.currentLevel);
                    engine.beginAiming();
                    engine.releaseSlingshot(sound);
                }
            }
            // Prev and Next stay within 1..tr_max_level. Unlike onSelectCircuit, they do not write
            // tr_level here; it is saved the next time persistMeta runs.
            @Override public void onPrevLevel() {
                synchronized (engine) { if (engine.currentLevel > 1) engine.setupMenuLevel(engine.currentLevel - 1); }
                refreshStarStats();
            }
            @Override public void onNextLevel() {
                int maxLvl = prefs.getInt("tr_max_level", 1);
                synchronized (engine) { if (engine.currentLevel < maxLvl) engine.setupMenuLevel(engine.currentLevel + 1); }
                refreshStarStats();
            }
            @Override public void onSelectCircuit(int lvl) {
                // Clamps the requested circuit to 1..tr_max_level; with max 4, a request for 9
                // becomes 4 and a request for 0 becomes 1.
                int safe = Math.max(1, Math.min(prefs.getInt("tr_max_level", 1), lvl));
                synchronized (engine) { resultSubmittedForRun = false; engine.setupMenuLevel(safe); }
                prefs.edit().putInt("tr_level", safe).apply();
                refreshStarStats();
                sound.playUpgrade();
                hud.postInvalidate();
            }
            @Override public void onSelectCarSkin(int idx) {
                synchronized (engine) {
                    // Skins above the unlocked car tier are refused with a toast; the early return
                    // releases the lock and skips sound and persistence.
                    if (idx > engine.getUnlockedMaxCarTier()) { Toast.makeText(MainActivity.this, "Upgrade your CAR card to unlock!", Toast.LENGTH_SHORT).show(); return; }
                    engine.selectedCarSkin = idx;
                }
                sound.playUpgrade();
                persistMeta();
            }
            @Override public void onToggleSound() {
                // Each toggle flips the live setting first and then stores it, so the saved value
                // matches what the player now hears or feels.
                boolean muted = !sound.isMuted();
                sound.setMuted(muted);
                prefs.edit().putBoolean("sound_muted", muted).apply();
            }
            @Override public void onToggleMusic() {
                boolean muted = !sound.isMusicMuted();
                sound.setMusicMuted(muted);
                prefs.edit().putBoolean("music_muted", muted).apply();
            }
            @Override public void onToggleHaptics() {
                hapticsEnabled = !hapticsEnabled;
                hud.setHapticsEnabled(hapticsEnabled);
                prefs.edit().putBoolean("haptics_enabled", hapticsEnabled).apply();
            }
            @Override public void onOpenCloudAuth() { showCloudAuthInputDialog(); }
            @Override public void onOpenServerUrlDialog() { showServerUrlDialog(); }
            @Override public void onOpenLeaderboard() { loadSpotlight(currentLbPeriod, false, false); }
            @Override public void onLoadSpotlight(String period, boolean forceRefresh, boolean showToast) { loadSpotlight(period, forceRefresh, showToast); }
            @Override public void onEditChampionMessage(String period) { openEditChampionMessageDialog(period); }
            @Override public void onReportChampionMessage(String period) {
                // The report is sent with a null callback, so the thank-you toast appears whatever
                // the server answers.
                api.reportChampionMessage(period, "player_report", null);
                Toast.makeText(MainActivity.this, "Champion message reported for review. Thank you!", Toast.LENGTH_SHORT).show();
            }
            @Override public void onClaimOfflineGarage(boolean doubled) { claimOfflineCoins(doubled); }
            @Override public void onSyncWallet() { syncCloudProgress(true, true); }
            @Override public void onOpenInviteAndWeb() {
                api.showInviteAndProfileDialog(MainActivity.this, "nano-rider", "Nano Rider", new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        // Credits whatever coinsAwarded the server reports; a missing field adds
                        // 0.
                        synchronized (engine) { engine.coinsBank += data.optInt("coinsAwarded", 0); }
                        sound.playUpgrade();
                        persistMeta();
                    }
                    @Override public void onError(String message) {}
                });
            }
            @Override public void onSignOut() {
                api.signOut();
                loadSpotlight(currentLbPeriod, false, false);
                Toast.makeText(MainActivity.this, "Signed out.", Toast.LENGTH_SHORT).show();
                hud.postInvalidate();
            }
            @Override public void onWatchRewardedStore() {
                // cfg.rewardedAdCoins is the offered amount; the callback credits the amount it
                // receives.
                monetization.showRewardedAd(MainActivity.this, "Free Nano Rider Garage AGS!", cfg.rewardedAdCoins, new MonetizationManager.RewardCallback() {
                    @Override public void onRewardGranted(int coinsAmt) {
                        synchronized (engine) { engine.coinsBank += coinsAmt; }
                        sound.playUpgrade();
                        persistMeta();
                    }
                });
            }
            // The no-ads pass is bought with in-game coins: the cost is taken and the bonus added
            // in one locked step. If the cost were 1000 and the bonus 200, a balance of 1200 would
            // end at 400. A second purchase is blocked by the early return.
            @Override public void onBuyNoAds() {
                if (monetization.areAdsRemoved()) return;
                boolean bought = false;
                synchronized (engine) {
                    if (engine.coinsBank >= cfg.removeAdsCoinsCost) {
                        engine.coinsBank -= cfg.removeAdsCoinsCost;
                        engine.coinsBank += cfg.removeAdsBonusCoins;
                        bought = true;
                    }
                }
                if (bought) {
                    monetization.unlockNoAds();
                    sound.playVictory();
                    persistMeta();
                    // When online, a forced sync without a toast pushes the new ads-removed flag
                    // to the cloud save.
                    if (api.isOnlineSession()) syncCloudProgress(true, false);
                    Toast.makeText(MainActivity.this, "VIP No-Ads Pass Activated! +" + cfg.removeAdsBonusCoins + " AGS Bonus!", Toast.LENGTH_LONG).show();
                    hud.postInvalidate();
                } else Toast.makeText(MainActivity.this, "Need " + cfg.removeAdsCoinsCost + " AGS.", Toast.LENGTH_SHORT).show();
            }
            @Override public void onBuyCoinPack(int index) {
                // The index comes straight from the HUD and is used only to build an information
                // toast; no coins are granted.
                MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[index];
                Toast.makeText(MainActivity.this, pack.title + " (" + pack.priceLabel + ") — Google Play Billing coming soon; try Watch Ad!", Toast.LENGTH_SHORT).show();
            }
            @Override public void onBuyStarterBundle() {
                Toast.makeText(MainActivity.this, "Starter Bundle (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ") available via Play Store release!", Toast.LENGTH_SHORT).show();
            }
            @Override public void onClaimDailyStreak(boolean doubleAd) {
                // Does nothing once today's reward is claimed. In the ad path the streak is
                // claimed only when the reward callback fires, so an ad that grants nothing leaves
                // the streak open.
                if (!retention.canClaimDailyReward()) return;
                if (doubleAd) {
                    // The doubled amount is taken from the preview getter before claiming; the
                    // callback then credits the granted coins and ignores the return value of
                    // claimDailyReward.
                    int nextVal = retention.getNextDailyRewardCoins() * 2;
                    monetization.showRewardedAd(MainActivity.this, "Double Daily Streak AGS Drop!", nextVal, new MonetizationManager.RewardCallback() {
                        @Override public void onRewardGranted(int coins) {
                            retention.claimDailyReward();
                            synchronized (engine) { engine.coinsBank += coins; }
                            sound.playVictory();
                            persistMeta();
                        }
                    });
                } else {
                    int reward = retention.claimDailyReward();
                    synchronized (engine) { engine.coinsBank += reward; }
                    sound.playVictory();
                    persistMeta();
                }
            }
            @Override public void onClaimQuest(int questIdx) {
                // Only a positive reward is credited and saved; zero or less means nothing was
                // claimable.
                int reward = retention.claimQuest(questIdx);
                if (reward > 0) {
                    synchronized (engine) { engine.coinsBank += reward; }
                    sound.playUpgrade();
                    persistMeta();
                }
            }
            @Override public void onTripleReward() { triggerTripleAd(); }
            @Override public void onReviveFuelAd() { triggerFuelReviveAd(); }
            @Override public void onContinueAfterResult() { finishResultAndAdvance(); }
            // Horizontal drag steers the car while racing.
            @Override public void onSteerDrag(float xDelta) { synchronized (engine) { engine.steerByScreenDelta(xDelta); } }
            @Override public void onOnboardingCompleted() { prefs.edit().putBoolean("tr_onboarding_done", true).apply(); }
        });

        FrameLayout content = new FrameLayout(this);
        // The GL view is added first and the HUD second, so the HUD draws on top; both fill the
        // frame.
        content.addView(glView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Init AdMob SDK
        AgsAdMobHelper.init(this, false);
        // The game layout is wrapped in the ad helper's banner container before it becomes the
        // content view.
        setContentView(AgsAdMobHelper.wrapWithBanner(this, content, false));
        sound.startMusic();

        // Background cloud sync is scheduled on every launch; the launch intent is then checked
        // for a sign-in redirect before the optional auto-sync.
        CloudSyncJobService.schedulePeriodic(this);
        handleIntent(getIntent());
        if (api.isOnlineSession() && api.shouldAutoSyncOnLaunch()) syncCloudProgress(false, false);

        // Fills the daily panel and the player of the day at startup.
        loadSpotlight("DAILY", false, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes any overlay screen other than NONE and SPLASH. Closing onboarding also stops
        // the showcase demo and rebuilds the menu level. Only with no overlay does the default
        // back action run.
        if (hud != null && hud.activeScreen != NanoHudView.Screen.NONE && hud.activeScreen != NanoHudView.Screen.SPLASH) {
            if (hud.activeScreen == NanoHudView.Screen.ONBOARDING) {
                synchronized (engine) { engine.showcaseDemo = false; engine.setupMenuLevel(engine.currentLevel); }
            }
            hud.activeScreen = NanoHudView.Screen.NONE;
            hud.postInvalidate();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see this redirect rather than the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // When the redirect is handled, its data is cleared, so a later handleIntent on the same
        // intent, such as onCreate after recreation, does not process it a second time.
        if (GoogleOAuthHelper.handleRedirectIntent(intent, prefs, api, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                Toast.makeText(MainActivity.this, "Welcome " + api.getUsername() + "!", Toast.LENGTH_SHORT).show();
                syncCloudProgress(true, false);
                loadSpotlight(currentLbPeriod, true, false);
                hud.postInvalidate();
            }
            @Override public void onError(String message) { Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show(); }
        })) intent.setData(null);
    }

    /**
     * Honors the haptics toggle. API 26 and above use a one-shot VibrationEffect and older
     * versions use the long overload. Any exception, such as a SecurityException without the
     * vibrate permission, is ignored so a vibration can never end a gesture.
     */
    private void vibrateMs(int ms) {
        if (!hapticsEnabled) return;
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(ms);
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds star data from prefs: stars for the current level, plus a map and total over levels
     * 1..tr_max_level. Levels with zero stars are left out. Example: stars 3, 2, 0 on levels 1 to
     * 3 give the map {1:3, 2:2} and a total of 5.
     */
    private void refreshStarStats() {
        int currentLevelVal;
        synchronized (engine) { currentLevelVal = engine.currentLevel; }
        int curStars = prefs.getInt("tr_stars_" + currentLevelVal, 0);
        int maxUnlocked = Math.max(1, prefs.getInt("tr_max_level", 1));
        Map<Integer, Integer> map = new HashMap<>();
        int totalStars = 0;
        for (int L = 1; L <= maxUnlocked; L++) {
            int s = prefs.getInt("tr_stars_" + L, 0);
            if (s > 0) { map.put(L, s); totalStars += s; }
        }
        hud.setStageStarsMap(map);
        hud.setStarStats(curStars, totalStars);
    }

    private void claimOfflineCoins(boolean doubleAd) {
        long last = prefs.getLong("tr_last_pause_ms", 0);
        // Elapsed time is at least 2 minutes, so the formula still runs even if the timestamp was
        // just reset. If no pause was ever stored, last is 0, the minutes hit the 480 cap and the
        // payout goes to its upper clamp.
        long diffMins = Math.max(2, (System.currentTimeMillis() - last) / 60000);
        // Example: 45 minutes at income level 1 gives 45*5/60 = 3, raised to the floor of 5 coins.
        int gained = Math.max(5, Math.min(35, (int) Math.min(480, diffMins) * (4 + engine.incomeLevel) / 60));
        // With the ad, the pause timestamp and the HUD offer are reset only when the reward is
        // granted, so a failed ad leaves the offer in place.
        if (doubleAd) {
            monetization.showRewardedAd(MainActivity.this, "Double Offline Garage AGS!", gained * 2, new MonetizationManager.RewardCallback() {
                @Override public void onRewardGranted(int c) {
                    synchronized (engine) { engine.coinsBank += c; }
                    hud.setOfflineGarageCoins(0);
                    prefs.edit().putLong("tr_last_pause_ms", System.currentTimeMillis()).apply();
                    sound.playVictory();
                    persistMeta();
                }
            });
        } else {
            synchronized (engine) { engine.coinsBank += gained; }
            hud.setOfflineGarageCoins(0);
            // Resetting the pause timestamp restarts the offline clock, so coins for the same
            // absence cannot be claimed twice.
            prefs.edit().putLong("tr_last_pause_ms", System.currentTimeMillis()).apply();
            sound.playVictory();
            persistMeta();
        }
    }

    /**
     * The ranking score is the higher of the best race score and 350 per circuit cleared. With
     * tr_max_level 5 the progress score is 1400, which beats a best score of 1200.
     */
    private int getLocalRankingScore() {
        int maxUnlocked = Math.max(1, prefs.getInt("tr_max_level", 1));
        int localProgressScore = (maxUnlocked - 1) * 350;
        return Math.max(bestRaceScore, localProgressScore);
    }

    /**
     * The message and bot flag of the last panel shown; the edit dialog uses them to prefill its
     * text.
     */
    private String currentLbPeriod = "DAILY";
    private String lbChampMsgCache = "Beat my score to claim the Crown today!";
    private boolean lbChampIsBotCache = true;

    /**
     * The panel is shown at once from the cache or a generated table. A network fetch follows only
     * if forced or if the client says the period is due. Periods are upper-cased with Locale.US,
     * so "daily" and "DAILY" share one cache entry.
     */
    private void loadSpotlight(String period, boolean forceRefresh, final boolean showToastUi) {
        if (period == null || period.isEmpty()) period = "DAILY";
        final String p = period.toUpperCase(Locale.US);
        currentLbPeriod = p;

        JSONObject cachedObj = api.getCachedSpotlight(p);
        if (cachedObj != null) applySpotlightJson(cachedObj, p);
        else buildLocalSimulatedSpotlight(p);

        if (!forceRefresh && !api.shouldAutoRefreshSpotlight(p)) return;
        hud.setSpotlightLoading(true);
        api.fetchChampionSpotlight(p, getLocalRankingScore(), forceRefresh, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject spotlightData) {
                hud.setSpotlightLoading(false);
                // A reply still applies if the player switched tabs while it was loading and it is
                // the DAILY reply, because applySpotlightJson then updates the player of the day
                // and returns before touching the visible panel.
                if (p.equals(currentLbPeriod) || "DAILY".equals(p)) applySpotlightJson(spotlightData, p);
                if (showToastUi) { sound.playUpgrade(); Toast.makeText(MainActivity.this, "Rankings refreshed!", Toast.LENGTH_SHORT).show(); }
            }
            @Override public void onError(String message) {
                hud.setSpotlightLoading(false);
                // On failure, the generated table replaces the view only when no cached copy
                // exists, so a cached panel stays on screen.
                if (api.getCachedSpotlight(p) == null) buildLocalSimulatedSpotlight(p);
                if (showToastUi) Toast.makeText(MainActivity.this, "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applySpotlightJson(JSONObject spotlightObj, String period) {
        if (spotlightObj == null) return;
        JSONObject championObj = spotlightObj.optJSONObject("champion");
        JSONObject champsObj = spotlightObj.optJSONObject("champions");
        // The daily champion comes from champions.daily when that object exists; otherwise the
        // main champion is used, but only for a DAILY reply.
        JSONObject dailyChampionObj = champsObj != null ? champsObj.optJSONObject("daily") : ("DAILY".equals(period) ? championObj : null);

        if (dailyChampionObj != null) {
            hud.setPlayerOfTheDay(dailyChampionObj.optString("username", "Amina_K"), dailyChampionObj.optInt("score", 2450), dailyChampionObj.optString("message", "Beat my score to claim the Crown today!"));
        }
        // Other periods only refresh the player of the day, unless they are the panel currently
        // shown.
        if (!period.equals(currentLbPeriod)) return;

        boolean onlineSess = api.isOnlineSession();
        String champUsername = championObj != null ? championObj.optString("username", "Amina_K") : "Amina_K";
        int champScore = championObj != null ? championObj.optInt("score", 2450) : 2450;
        String champMsg = championObj != null ? championObj.optString("message", "Beat my score to claim the Crown today!") : "Beat my score to claim the Crown today!";
        // Editing is offered only in an online session and only when the server sets canEdit.
        // isBot defaults to true only when the champion object is absent.
        boolean canEdit = onlineSess && championObj != null && championObj.optBoolean("canEdit", false);
        boolean champIsBot = championObj != null ? championObj.optBoolean("isBot", false) : true;

        List<NanoHudView.RankRow> top10Rows = new ArrayList<>();
        JSONArray entriesArr = spotlightObj.optJSONArray("top10");
        // Rows come from top10, or entries if top10 is missing. At most ten are read, null items
        // are skipped, and a missing rank falls back to position plus one.
        if (entriesArr == null) entriesArr = spotlightObj.optJSONArray("entries");

        if (entriesArr != null) {
            for (int idx = 0; idx < Math.min(10, entriesArr.length()); idx++) {
                JSONObject rowObj = entriesArr.optJSONObject(idx);
                if (rowObj == null) continue;
                NanoHudView.RankRow row = new NanoHudView.RankRow();
                row.rank = rowObj.optInt("rank", idx + 1);
                row.username = rowObj.optString("username", "Racer");
                row.score = rowObj.optInt("score", 0);
                row.isCurrentUser = onlineSess && rowObj.optBoolean("isCurrentUser", false);
                row.isBot = rowObj.optBoolean("isBot", false);
                top10Rows.add(row);
            }
        }
        // A reply with no usable rows is replaced by the generated table, so the panel is never
        // empty.
        if (top10Rows.isEmpty()) { buildLocalSimulatedSpotlight(period); return; }

        int activePlayers = Math.max(top10Rows.size(), spotlightObj.optInt("totalPlayers", top10Rows.size()));
        int myRank = 0, myScore = 0, pointsToTop10 = 0;
        boolean inTop10 = false;

        if (onlineSess) {
            JSONObject meRankObj = spotlightObj.optJSONObject("myRank");
            // Without a myRank object, the rank is estimated. If the player is not in the list,
            // gap is the tenth score minus their score. pointsToTop10 is gap+1 and rank is 11 plus
            // gap/80. Example: tenth 580, mine 300, so gap 280 gives 281 points and rank 14. A gap
            // of zero or less gives 1 point and rank 11.
            if (meRankObj == null) {
                myScore = getLocalRankingScore();
                int top10Min = top10Rows.get(top10Rows.size() - 1).score;
                for (NanoHudView.RankRow row : top10Rows) if (row.isCurrentUser) { myRank = row.rank; inTop10 = true; break; }
                if (!inTop10) { int gap = top10Min - myScore; pointsToTop10 = Math.max(1, gap + 1); myRank = Math.max(11, 11 + Math.max(1, gap) / 80); activePlayers = Math.max(activePlayers, myRank); }
            } else {
                // Server-provided fields take priority; the defaults are rank just below the
                // player count and inTop10 from rank 10 or better.
                myRank = meRankObj.optInt("rank", activePlayers + 1);
                myScore = meRankObj.optInt("score", getLocalRankingScore());
                inTop10 = meRankObj.optBoolean("inTop10", myRank <= 10);
                pointsToTop10 = meRankObj.optInt("pointsToTop10", 0);
            }
        }
        // Caches what the edit dialog will prefill.
        lbChampMsgCache = champMsg; lbChampIsBotCache = champIsBot;
        hud.setSpotlightData(period, true, champUsername, champScore, champMsg, canEdit, champIsBot, top10Rows, activePlayers, myRank, myScore, inTop10, pointsToTop10);
    }

    private void buildLocalSimulatedSpotlight(String period) {
        String[] names = new String[]{"Amina_K", "Kofi_Turbo", "Yasmine99", "Mateo_Drift", "Sora_Nitro", "Nadia_Star", "Darius_X", "Chloe_Apex", "Tarek_88", "Lina_Rush"};
        int[] scores;
        if ("DAILY".equals(period)) scores = new int[]{2450, 2120, 1890, 1640, 1420, 1210, 980, 840, 720, 580};
        else if ("MONTHLY".equals(period)) scores = new int[]{6800, 5950, 5200, 4650, 4100, 3600, 3150, 2700, 2250, 1850};
        else scores = new int[]{14500, 12800, 11200, 9800, 8600, 7400, 6300, 5400, 4600, 3900};
        // The seed comes from today's local day key plus the period, so the rotation of bot names
        // stays the same all day and differs between periods; the score columns do not move.
        int seed = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % 10;
        boolean onlineSess = api.isOnlineSession();
        String curUser = onlineSess ? api.getUsername() : ""; int curScore = getLocalRankingScore();
        List<NanoHudView.RankRow> leaderboard = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            NanoHudView.RankRow row = new NanoHudView.RankRow();
            row.username = names[(seed + i) % 10]; row.score = scores[i]; row.isBot = true; row.isCurrentUser = false;
            leaderboard.add(row);
        }
        // An online player with a positive score is inserted before the first bot they match or
        // beat, otherwise appended. Example, DAILY with 1500: the first score it is not below is
        // 1420 at index 4, so the player gets rank 5 and the 580 bot drops out of the top ten.
        if (onlineSess && curScore > 0) {
            NanoHudView.RankRow meRow = new NanoHudView.RankRow(); meRow.username = curUser; meRow.score = curScore; meRow.isBot = false; meRow.isCurrentUser = true;
            int atIndex = leaderboard.size();
            for (int i = 0; i < leaderboard.size(); i++) if (curScore >= leaderboard.get(i).score) { atIndex = i; break; }
            leaderboard.add(atIndex, meRow);
        }
        List<NanoHudView.RankRow> top10Render = new ArrayList<>();
        for (int i = 0; i < Math.min(10, leaderboard.size()); i++) { NanoHudView.RankRow r = leaderboard.get(i); r.rank = i + 1; top10Render.add(r); }
        // The active count is at least 10, and 11 once the player has been inserted.
        int totalActive = Math.max(10, leaderboard.size());
        NanoHudView.RankRow championRow = top10Render.get(0);
        String championMsg = prefs.getString("local_champ_msg_" + period, "");
        boolean canEdit = onlineSess && championRow.isCurrentUser;
        // The stored local slogan is shown only when the online player is the champion. Otherwise
        // a default text is used, and an empty stored slogan gets an edit prompt.
        if (!canEdit || championMsg.isEmpty()) championMsg = canEdit ? "Reigning #1 Champion! Tap Edit to set your quote!" : "Beat my score to claim the Crown today!";
        if ("DAILY".equals(period)) hud.setPlayerOfTheDay(championRow.username, championRow.score, championMsg);
        int myRank = 0, pointsToTop10 = 0; boolean inTop10 = false;
        // Offline, the rank stays 0 and the score passed on is 0. Online players outside the ten
        // use the same gap estimate as applySpotlightJson.
        if (onlineSess) { for (NanoHudView.RankRow row : top10Render) if (row.isCurrentUser) { myRank = row.rank; inTop10 = true; break; } if (!inTop10) { int gap = top10Render.get(top10Render.size() - 1).score - curScore; pointsToTop10 = Math.max(1, gap + 1); myRank = Math.max(11, 11 + Math.max(1, gap) / 80); totalActive = Math.max(totalActive, myRank); } }
        lbChampMsgCache = championMsg; lbChampIsBotCache = championRow.isBot;
        hud.setSpotlightData(period, false, championRow.username, championRow.score, championMsg, canEdit, championRow.isBot, top10Render, totalActive, myRank, onlineSess ? curScore : 0, inTop10, pointsToTop10);
    }

    private void openEditChampionMessageDialog(final String period) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Champion Slogan (" + period + ")");
        LinearLayout layout = new LinearLayout(MainActivity.this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(48, 24, 48, 12);
        TextView info = new TextView(MainActivity.this); info.setText("Displayed to all Nano Rider racers while you hold #1!\nMax 60 characters · No links or URLs."); info.setTextColor(Color.rgb(253, 224, 71)); info.setPadding(0, 0, 0, 18); layout.addView(info);
        // Bot champions start with an empty field; a real champion sees their current cached
        // slogan.
        final EditText input = new EditText(MainActivity.this); input.setHint("e.g. Fastest Toy Racer on the Grid!"); input.setText(lbChampIsBotCache ? "" : lbChampMsgCache); input.setTextColor(Color.WHITE); input.setHintTextColor(Color.GRAY); input.setSingleLine(true); layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // The trimmed text must be 1 to 60 characters. AlertDialog closes after the button
                // click, so a rejection toast appears once the dialog is already gone.
                String msg = input.getText().toString().trim(); if (msg.isEmpty() || msg.length() > 60) { Toast.makeText(MainActivity.this, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show(); return; }
                String l = msg.toLowerCase(Locale.US); if (l.contains("http") || l.contains("www.") || l.contains(".com") || l.contains(".fr") || l.contains(".net") || l.contains(".io")) { Toast.makeText(MainActivity.this, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show(); return; }
                // The slogan is stored locally before any network call, so the generated table can
                // show it even when the push fails or the player is offline.
                prefs.edit().putString("local_champ_msg_" + period, msg).apply();
                if ("DAILY".equals(period)) hud.setPlayerOfTheDay(api.getUsername(), getLocalRankingScore(), msg);
                if (api.isOnlineSession()) {
                    api.updateChampionMessage(period, msg, new AgsApiClient.ApiCallback() {
                        // After a successful publish, a forced refresh reloads the panel with the
                        // server copy.
                        @Override public void onSuccess(JSONObject res) { sound.playVictory(); Toast.makeText(MainActivity.this, "Champion message published live!", Toast.LENGTH_SHORT).show(); loadSpotlight(period, true, false); }
                        @Override public void onError(String err) { Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show(); }
                    });
                } else Toast.makeText(MainActivity.this, "Sign in online to broadcast your Champion slogan.", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("CANCEL", null); builder.show();
    }

    /**
     * Engine fields are copied in one lock, so the snapshot is consistent. The unlocked stage is
     * at least the current level. highScore is at least 500 per unlocked stage; with 6 unlocked
     * stages the floor is 3000.
     */
    private JSONObject buildProgressSnapshot() {
        JSONObject obj = new JSONObject();
        try {
            int curLv, coins, gems, slingLv, carLv, incomeLv, carSkin;
            synchronized (engine) { curLv = engine.currentLevel; coins = engine.coinsBank; gems = engine.gemsBank; slingLv = engine.slingshotLevel; carLv = engine.carLevel; incomeLv = engine.incomeLevel; carSkin = engine.selectedCarSkin; }
            int maxUnlocked = Math.max(prefs.getInt("tr_max_level", 1), curLv);
            boolean isAdsRem = monetization != null && monetization.areAdsRemoved();
            obj.put("unlockedStage", maxUnlocked); obj.put("currentLevel", curLv); obj.put("highScore", Math.max(bestRaceScore, maxUnlocked * 500));
            obj.put("localCoins", coins); obj.put("gemsBank", gems); obj.put("slingshotLevel", slingLv); obj.put("carLevel", carLv); obj.put("incomeLevel", incomeLv); obj.put("selectedSkin", carSkin);
            // Both ads flags carry the same value.
            obj.put("adsRemoved", isAdsRem); obj.put("noAdsForever", isAdsRem);
            JSONObject starsObj = new JSONObject();
            for (int L = 1; L <= maxUnlocked; L++) { int s = prefs.getInt("tr_stars_" + L, 0); if (s > 0) starsObj.put(String.valueOf(L), s); }
            obj.put("stageStars", starsObj);
        } catch (Throwable ignored) {} return obj;
    }

    private void applyCloudProgress(JSONObject result) {
        if (result == null) return;
        JSONObject saveData = result.optJSONObject("saveData");
        // gameCoins falls back to the local balance, so a missing field cannot lower coins.
        int cloudGameCoins = result.optInt("gameCoins", engine.coinsBank);
        // Ads are removed if any of four flags, at the top level or in saveData, is true; a cloud
        // save never re-enables ads.
        if (result.optBoolean("noAdsForever", false) || result.optBoolean("adsRemoved", false) || (saveData != null && (saveData.optBoolean("adsRemoved", false) || saveData.optBoolean("noAdsForever", false)))) { if (monetization != null) monetization.unlockNoAds(); }
        if (saveData != null) {
            // Merging takes the maximum of local and cloud values, so a sync can raise progress
            // but never lower it. Example coins: local 300, gameCoins 250, saveData.localCoins 400
            // leads to 400.
            int cloudMaxLvl = Math.max(prefs.getInt("tr_max_level", 1), saveData.optInt("unlockedStage", 1));
            int localCoins = saveData.optInt("localCoins", cloudGameCoins);
            bestRaceScore = Math.max(bestRaceScore, saveData.optInt("highScore", bestRaceScore));
            synchronized (engine) {
                engine.coinsBank = Math.max(engine.coinsBank, Math.max(cloudGameCoins, localCoins));
                engine.gemsBank = Math.max(engine.gemsBank, saveData.optInt("gemsBank", engine.gemsBank));
                engine.slingshotLevel = Math.max(engine.slingshotLevel, saveData.optInt("slingshotLevel", engine.slingshotLevel));
                engine.carLevel = Math.max(engine.carLevel, saveData.optInt("carLevel", engine.carLevel));
                engine.incomeLevel = Math.max(engine.incomeLevel, saveData.optInt("incomeLevel", engine.incomeLevel));
                int cloudSkin = saveData.optInt("selectedSkin", engine.selectedCarSkin);
                // The cloud skin is applied only if it lies within the tier unlocked after the car
                // level merge; otherwise the local choice stays.
                if (cloudSkin >= 0 && cloudSkin <= engine.getUnlockedMaxCarTier()) engine.selectedCarSkin = cloudSkin;
            }
            SharedPreferences.Editor ed = prefs.edit().putInt("tr_max_level", cloudMaxLvl).putInt("tr_best_score", bestRaceScore);
            JSONObject cloudStars = saveData.optJSONObject("stageStars");
            // Cloud stars are clamped to 0..3 and written only where they beat the local count for
            // that key.
            if (cloudStars != null) for (java.util.Iterator<String> it = cloudStars.keys(); it.hasNext(); ) { String lKey = it.next(); int sVal = Math.max(0, Math.min(3, cloudStars.optInt(lKey, 0))); if (sVal > prefs.getInt("tr_stars_" + lKey, 0)) ed.putInt("tr_stars_" + lKey, sVal); }
            ed.apply();
            hud.setUnlockedMaxLevel(cloudMaxLvl); refreshStarStats();
        } else { synchronized (engine) { engine.coinsBank = Math.max(engine.coinsBank, cloudGameCoins); } }
        // Passes false, so the snapshot is saved without the push flag that persistMeta sets.
        persistMetaInternal(false); hud.postInvalidate();
    }

    private void syncCloudProgress(boolean forced, final boolean showResultToast) {
        // Without a session, nothing happens apart from an optional toast.
        if (!api.isOnlineSession()) { if (showResultToast) Toast.makeText(MainActivity.this, "Connect online to sync AGS Cloud Save", Toast.LENGTH_SHORT).show(); return; }
        // Unforced calls go ahead only when auto-sync on launch or flush on stop is enabled.
        if (!forced && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) return;
        // The snapshot is saved as pending before the upload, so it survives even if the request
        // fails.
        final JSONObject snap = buildProgressSnapshot(); api.savePendingSnapshot(snap, false);
        api.syncGameProgress("nano-rider", snap, new AgsApiClient.ApiCallback() {
            // The toast reads the balance and level after the merge, so it shows the combined
            // result.
            @Override public void onSuccess(JSONObject result) { applyCloudProgress(result); if (showResultToast) { sound.playVictory(); Toast.makeText(MainActivity.this, "Cloud synced: " + engine.coinsBank + " AGS · Circuit " + prefs.getInt("tr_max_level", 1), Toast.LENGTH_SHORT).show(); } }
            @Override public void onError(String errorMsg) { if (showResultToast) Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show(); }
        });
    }

    private void persistMeta() { persistMetaInternal(true); }

    /**
     * tr_max_level only rises here, through the maximum with the current level. All meta fields
     * are written in one batch.
     */
    private void persistMetaInternal(boolean pushCloud) {
        int coins, gems, level, slingLv, carLv, incomeLv, carSkin;
        synchronized (engine) { coins = engine.coinsBank; gems = engine.gemsBank; level = engine.currentLevel; slingLv = engine.slingshotLevel; carLv = engine.carLevel; incomeLv = engine.incomeLevel; carSkin = engine.selectedCarSkin; }
        int maxLvl = Math.max(prefs.getInt("tr_max_level", 1), level);
        prefs.edit().putInt("tr_coins", coins).putInt("tr_gems", gems).putInt("tr_level", level).putInt("tr_max_level", maxLvl).putInt("tr_best_score", bestRaceScore).putInt("tr_sling_lv", slingLv).putInt("tr_car_lv", carLv).putInt("tr_inc_lv", incomeLv).putInt("tr_car_skin", carSkin).apply();
        hud.setUnlockedMaxLevel(maxLvl);
        if (api != null) api.savePendingSnapshot(buildProgressSnapshot(), pushCloud);
    }

    private void upgradeSlingshot() {
        boolean maxed, affordable; int upC;
        // Cost, cap and balance are checked, and coins spent, in one lock, so the balance cannot
        // change between the check and the spend.
        synchronized (engine) { upC = engine.getUpgradeCost(engine.slingshotLevel, cfg.slingshotBaseCost); maxed = engine.slingshotLevel >= cfg.slingshotMaxLevel; affordable = engine.coinsBank >= upC; if (!maxed && affordable) { engine.coinsBank -= upC; engine.slingshotLevel++; } }
        // The MAX message is shown only when coins suffice; otherwise the cost is shown.
        if (!maxed && affordable) { sound.playUpgrade(); vibrateMs(18); persistMeta(); } else Toast.makeText(MainActivity.this, affordable ? "MAX Level!" : "Need " + upC + " AGS!", Toast.LENGTH_SHORT).show();
    }

    private void upgradeCar() {
        int upC; boolean affordable, skinUp; int pMax, nMax;
        // The car has no level cap here. If a level-up raises the unlocked tier, the new tier's
        // skin is selected automatically.
        synchronized (engine) { upC = engine.getUpgradeCost(engine.carLevel, cfg.carBaseCost); affordable = engine.coinsBank >= upC; pMax = engine.getUnlockedMaxCarTier(); if (affordable) { engine.coinsBank -= upC; engine.carLevel++; nMax = engine.getUnlockedMaxCarTier(); skinUp = nMax > pMax; if (skinUp) engine.selectedCarSkin = nMax; } else { nMax = pMax; skinUp = false; } }
        // Tiers are zero-based and shown one-based: moving from tier 1 to tier 2 shows "Tier 3".
        if (affordable) { if (skinUp) Toast.makeText(MainActivity.this, "NEW CAR UNLOCKED (Tier " + (nMax + 1) + ")!", Toast.LENGTH_LONG).show(); sound.playUpgrade(); vibrateMs(22); persistMeta(); } else Toast.makeText(MainActivity.this, "Need " + upC + " AGS!", Toast.LENGTH_SHORT).show();
    }

    private void upgradeIncome() {
        boolean maxed, affordable; int upC;
        // incomeLevel also sets the offline garage rate through its (4 + incomeLevel) factor.
        synchronized (engine) { upC = engine.getUpgradeCost(engine.incomeLevel, cfg.incomeBaseCost); maxed = engine.incomeLevel >= cfg.incomeMaxLevel; affordable = engine.coinsBank >= upC; if (!maxed && affordable) { engine.coinsBank -= upC; engine.incomeLevel++; } }
        if (!maxed && affordable) { sound.playUpgrade(); vibrateMs(18); persistMeta(); } else Toast.makeText(MainActivity.this, affordable ? "MAX Level!" : "Need " + upC + " AGS!", Toast.LENGTH_SHORT).show();
    }

    private void claimMysteryChest() {
        long readyTime = prefs.getLong("tr_chest_ready_ms", 0);
        long tNow = System.currentTimeMillis();
        // Remaining time is shown in whole minutes, rounded up. For example, 30 s left shows 1 min.
        if (tNow < readyTime) { Toast.makeText(MainActivity.this, "Ready in " + Math.max(1, (readyTime - tNow + 59999) / 60000) + " min!", Toast.LENGTH_SHORT).show(); return; }
        int prize;
        // The prize is the configured base plus 2 per level, with the bonus capped at 35 from
        // level 18 on. At level 10 the bonus is 20. Each chest also gives one gem.
        synchronized (engine) { prize = cfg.chestRewardCoins + Math.min(35, engine.currentLevel * 2); engine.coinsBank += prize; engine.gemsBank += 1; }
        // 60000L makes the multiplication long, so large cooldowns cannot overflow an int.
        long nextT = tNow + (cfg.chestCooldownMinutes * 60000L);
        prefs.edit().putLong("tr_chest_ready_ms", nextT).apply();
        hud.setChestReadyAtMs(nextT); sound.playVictory(); vibrateMs(30); persistMeta();
        Toast.makeText(MainActivity.this, "Mystery Chest: +" + prize + " AGS & +1 Gem!", Toast.LENGTH_LONG).show();
    }

    private void onRunFinishedUi() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                boolean vic; int lv, rStars, rCoins, rRam, rDist, rDiam, activeC, runMs;
                // All run stats are copied in one lock. Stars are computed only on victory, the
                // car tier is shown one-based, and the duration is at least 5000 ms.
                synchronized (engine) { vic = engine.runVictory; lv = engine.currentLevel; rStars = vic ? engine.computeRunStars() : 0; rCoins = engine.runCoins; rRam = engine.runRampsHit; rDist = engine.getDistanceMeters(); rDiam = engine.runDiamondsHit; activeC = engine.getActiveCarTier() + 1; runMs = Math.max(5000, Math.round(engine.runElapsedSec * 1000f)); }
                // Race points are coins*2 + meters + diamonds*40; a win adds level*60 + stars*80.
                // Example: 30 coins, 800 m and 2 diamonds give 940; winning level 3 with 2 stars
                // adds 340, for 1280.
                int ptsRace = rCoins * 2 + rDist + rDiam * 40, ptsStars = 0;
                if (vic) ptsStars = (lv * 60) + (rStars * 80);
                int finalS = ptsRace + ptsStars; if (finalS > bestRaceScore) bestRaceScore = finalS;
                if (vic) {
                    // A win unlocks the next level and saves stars only if they beat the old
                    // count.
                    int pS = prefs.getInt("tr_stars_" + lv, 0), nLv = lv + 1, maxU = Math.max(prefs.getInt("tr_max_level", 1), nLv);
                    SharedPreferences.Editor ed = prefs.edit().putInt("tr_max_level", maxU).putInt("tr_best_score", bestRaceScore);
                    if (rStars > pS) ed.putInt("tr_stars_" + lv, rStars);
                    ed.apply(); hud.setUnlockedMaxLevel(maxU); refreshStarStats();
                }
                // persistMeta also runs after a loss, so a new best score is saved either way.
                persistMeta(); retention.recordRaceCompleted(rCoins, rRam, vic, lv);
                if (api.isOnlineSession()) {
                    // Online play submits the match with a null callback.
                    api.submitNanoMatch(finalS, runMs, lv, rDist, rCoins, rDiam, activeC, null);
                }
            }
        });
    }

    private void triggerTripleAd() {
        // The used check happens before the ad. The flag is set only when the reward is granted.
        int runC, curL; synchronized (engine) { if (engine.tripleAdUsed) return; runC = engine.runCoins; curL = engine.currentLevel; }
        // Doubling the coins already earned makes the run total three times as much: 40 run coins
        // give 80 more, for 120.
        int gain = runC * 2;
        monetization.showRewardedAd(MainActivity.this, "Triple Circuit " + curL + " AGS (3x)!", gain, new MonetizationManager.RewardCallback() {
            @Override public void onRewardGranted(int c) { synchronized (engine) { engine.tripleAdUsed = true; engine.coinsBank += c; engine.runCoins += c; } sound.playUpgrade(); persistMeta(); }
        });
    }

    private void triggerFuelReviveAd() {
        // The amount is -1. Clearing the latch lets the revived run report its next RESULT phase.
        monetization.showRewardedAd(MainActivity.this, "Emergency +8.0s Overtime & Turbo Nitro!", -1, new MonetizationManager.RewardCallback() {
            @Override public void onRewardGranted(int c) { synchronized (engine) { resultSubmittedForRun = false; engine.applyOvertimeOrFuelRevive(); } sound.playBatteryBoost(); }
        });
    }

    private void finishResultAndAdvance() {
        // A win moves to the next level; a loss replays the same one.
        int nextLvTgt; synchronized (engine) { nextLvTgt = engine.runVictory ? engine.currentLevel + 1 : engine.currentLevel; }
        int unlk = Math.max(prefs.getInt("tr_max_level", 1), nextLvTgt);
        // Progress is saved before any interstitial, so closing the app during the ad does not
        // lose the advance.
        prefs.edit().putInt("tr_max_level", unlk).putInt("tr_level", nextLvTgt).apply(); hud.setUnlockedMaxLevel(unlk);
        final int targetLvl = nextLvTgt;
        Runnable actions = new Runnable() { @Override public void run() { synchronized (engine) { engine.setupMenuLevel(targetLvl); } refreshStarStats(); hud.postInvalidate(); } };
        // The level switch runs at once when ads are removed or no interstitial is due; otherwise
        // it runs after the ad.
        if (monetization.areAdsRemoved() || !monetization.onRunCompletedShouldShowInterstitial()) actions.run();
        else monetization.showInterstitialAd(MainActivity.this, actions);
    }

    private void showCloudAuthInputDialog() {
        LinearLayout wrap = new LinearLayout(MainActivity.this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(42, 34, 42, 24); wrap.setBackgroundColor(Color.rgb(17, 24, 39));
        TextView title = new TextView(MainActivity.this); title.setText("AGS Unified Cloud Sign-In"); title.setTextColor(Color.WHITE); title.setTextSize(15f); wrap.addView(title);
        // The sign-in button starts the browser flow; its redirect comes back through onNewIntent
        // and handleIntent.
        wrap.addView(GoogleOAuthHelper.buildGoogleButton(MainActivity.this, new Runnable() { @Override public void run() { GoogleOAuthHelper.startSignIn(MainActivity.this, prefs); } }));
        final EditText emailEt = new EditText(MainActivity.this); emailEt.setHint("Email address (for OTP)"); emailEt.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); emailEt.setTextColor(Color.WHITE); emailEt.setHintTextColor(Color.GRAY); wrap.addView(emailEt);
        final EditText codeEt = new EditText(MainActivity.this); codeEt.setHint("6-digit OTP code"); codeEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); codeEt.setTextColor(Color.WHITE); codeEt.setHintTextColor(Color.GRAY); wrap.addView(codeEt);
        Button reqBtn = new Button(MainActivity.this); reqBtn.setText("Send Email OTP"); reqBtn.setOnClickListener(new View.OnClickListener() {
            // An empty email sends no request.
            @Override public void onClick(View v) { String email = emailEt.getText().toString().trim(); if (email.isEmpty()) return; api.requestLoginOtp(email, new AgsApiClient.ApiCallback() { @Override public void onSuccess(JSONObject o) { Toast.makeText(MainActivity.this, "OTP sent!", Toast.LENGTH_SHORT).show(); } @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); } }); }
        }); wrap.addView(reqBtn);
        Button verBtn = new Button(MainActivity.this); verBtn.setText("Verify & Connect"); verBtn.setOnClickListener(new View.OnClickListener() {
            // Fields are sent as typed. On success, a forced sync and a leaderboard refresh pick
            // up the account's data.
            @Override public void onClick(View v) { api.verifyOtp(emailEt.getText().toString().trim(), codeEt.getText().toString().trim(), false, new AgsApiClient.ApiCallback() { @Override public void onSuccess(JSONObject auth) { syncCloudProgress(true, false); loadSpotlight(currentLbPeriod, true, false); Toast.makeText(MainActivity.this, "Connected to AGS Cloud!", Toast.LENGTH_SHORT).show(); hud.postInvalidate(); } @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); } }); }
        }); wrap.addView(verBtn);
        new AlertDialog.Builder(MainActivity.this).setView(wrap).setPositiveButton("Close", null).show();
    }

    @Override protected void onResume() {
        super.onResume(); AgsAdMobHelper.onResume();
        // Resumes GL rendering, unpauses music and tells retention that the app is in the
        // foreground.
        if (glView != null) glView.onResume(); if (sound != null) sound.setMusicPaused(false); if (retention != null) retention.onAppForeground();
    }

    @Override protected void onPause() {
        super.onPause(); AgsAdMobHelper.onPause();
        // The pause time is stored first, because offline garage coins are measured from it. Meta
        // is then saved.
        prefs.edit().putLong("tr_last_pause_ms", System.currentTimeMillis()).apply(); persistMeta();
        // An unforced sync runs only when the client asks for a flush on stop.
        if (api != null && api.shouldFlushOnStop()) syncCloudProgress(false, false);
        if (glView != null) glView.onPause(); if (sound != null) sound.setMusicPaused(true); if (retention != null) retention.onAppBackground();
    }

    /**
     * Sound and API are shut down, and the ad banner destroyed, before the activity is destroyed.
     */
    @Override protected void onDestroy() { if (sound != null) sound.shutdown(); if (api != null) api.shutdown(); AgsAdMobHelper.onDestroy(); super.onDestroy(); }

    private void showServerUrlDialog() {
        final EditText urlEt = new EditText(MainActivity.this); urlEt.setText(api.getServerUrl()); urlEt.setHint("https://server.example"); urlEt.setSingleLine(true); urlEt.setTextColor(Color.WHITE); urlEt.setHintTextColor(Color.GRAY);
        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("AGS Server URL").setView(urlEt).setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            // A URL that setServerUrl rejects shows a toast and leaves the saved server unchanged.
            @Override public void onClick(DialogInterface d, int w) { if (!api.setServerUrl(urlEt.getText().toString())) Toast.makeText(MainActivity.this, "Enter a valid http(s) server URL.", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("CANCEL", null).show();
    }
}
