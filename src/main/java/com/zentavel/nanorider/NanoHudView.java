/*
 * Draws the game's whole overlay on one Canvas: a timed splash, a three-step onboarding guide,
 * full-screen modals (garage, store, quests, settings, leaderboard, stage browser), and otherwise
 * a top bar plus an overlay for the engine's current phase. Each draw routine writes the
 * rectangles of the buttons it drew into RectF fields, and onTouchEvent and handleModalTouch test
 * those same rectangles, so a button only responds after a frame has laid it out. Leaderboard
 * data, stars, unlock level and reward amounts are pushed in through setters, while engine fields
 * are read directly each frame. User intents leave only through the HudActions callbacks. Sizes
 * scale from a 390×820 baseline layout.
 */
package com.zentavel.nanorider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// In-game HUD drawn as an overlay View.
/**
 * NanoHudView — fully custom-drawn HUD surface for Nano Rider.
 * All controls are drawn onto a Canvas.
 *
 * Single view that draws the HUD and its modal screens and turns touches into HudActions calls.
 * Each touch goes to exactly one layer: splash, onboarding, the open modal, or the in-game HUD.
 */
public class NanoHudView extends View {

    /**
     * Exactly one value is active at a time. NONE means no modal is open, so onDraw draws the top
     * bar plus the phase overlay and touches reach the gameplay controls. Any other value makes
     * that screen take every touch.
     */
    public enum Screen {
        NONE,
        SPLASH,
        ONBOARDING,
        GARAGE,
        STORE,
        QUESTS,
        SETTINGS,
        LEADERBOARD,
        STAGES
    }

    /** Row for the Top-10 list in the leaderboard modal. */
    /**
     * Un puesto del ranking.
     */
    public static class RankRow {
        /**
         * Only rows after the first print this value as "#rank"; the first drawn row always shows
         * a crown and "#1", whatever its rank field holds.
         */
        public int rank;
        public String username;
        public int score;
        /**
         * Highlights the row as the player's own only while api.isOnlineSession() is true, so a
         * guest never sees a "(YOU)" row.
         */
        public boolean isCurrentUser;
        public boolean isBot;
    }

    /**
     * Every button and gesture is reported through this interface; the view itself changes only
     * screen, page, period and selection state. Each call site checks actions for null first, so
     * taps made before setActions are dropped without effect.
     */
    public interface HudActions {
        void onReviveFuelAd();
        void onWatchRewardedStore();
        void onSelectCarSkin(int skinIndex);
        void onUpgradeSlingshot();
        void onUpgradeIncome();
        void onTripleReward();
        void onBuyNoAds();
        void onBuyStarterBundle();
        void onBuyCoinPack(int pack);
        void onToggleSound();
        void onToggleHaptics();
        void onToggleMusic();
        void onUpgradeCar();
        void onContinueAfterResult();
        void onRestartRun();
        void onNextLevel();
        void onPrevLevel();
        void onClaimDailyStreak(boolean doubled);
        void onClaimQuest(int index);
        void onClaimOfflineGarage(boolean doubled);
        void onOpenCloudAuth();
        void onOpenServerUrlDialog();
        void onOpenLeaderboard();
        void onEditChampionMessage(String period);
        void onReportChampionMessage(String period);
        void onSignOut();
        /**
         * Aim sequence: onAimBegin fires on a press in MENU, onAimDelta fires on moves only once
         * the engine reports AIMING, and onAimRelease fires on up or cancel.
         */
        void onAimBegin();
        /**
         * The delta is the vertical finger movement since the last event divided by the view
         * height, so it is resolution independent.
         */
        void onAimDelta(float aimDelta);
        void onAimRelease();
        void onClaimChest();
        void onOpenInviteAndWeb();
        void onSyncWallet();
        void onOnboardingCompleted();
        /**
         * Receives the horizontal movement since the last move event as a fraction of the view
         * width.
         */
        void onSteerDrag(float deltaX);
        /**
         * Opening the board and switching tabs pass forceRefresh=false and showToast=false; only
         * the SYNC button passes true for both.
         */
        void onLoadSpotlight(String period, boolean forceRefresh, boolean showToast);
        void onSelectCircuit(int level);
    }

    /**
     * Public and read by onDraw on every frame. Assigning it from outside switches the layer that
     * gets the next touch, but it does not request a redraw on its own.
     */
    public Screen activeScreen = Screen.NONE;
    // Engine and retention data used by the layout renderer.
    private final NanoTrackEngine engine;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;
    private final AgsApiClient api;
    private final SoundEngine sound;
    private final GameConfig cfg;
    /**
     * May stay null; each call site checks for null before calling a callback.
     */
    private HudActions actions;

    /**
     * Decoded once in the constructor. Any of them may be null, and every draw that uses one
     * checks for null first.
     */
    private Bitmap bmpSlingshot, bmpCar, bmpIncome, bmpLogo, bmpAgsBrand;
    /**
     * Ranges from 0 to 2 and selects the border colour, the copy and the illustration. NEXT
     * increments it until it reaches 2, and the next tap then finishes the guide.
     */
    private int onboardStep = 0;
    /**
     * Wall-clock start of the splash, set by startFirstLaunchIntro; onDraw leaves the splash once
     * more than 1650 ms have passed since this time.
     */
    private long splashStartMs = 0;

    /**
     * Shared paints: p draws fills and text, strokeP draws outlines and text halos, and gradP only
     * carries temporary gradient shaders. Helpers leave style, colour, alignment and typeface
     * changed, so each draw sets whatever it needs before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gradP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused by several helpers within one frame; drawChestGlyph and
     * drawUpgradeCard overwrite it, so callers must not rely on its value across helper calls.
     */
    private final RectF rect = new RectF();
    /**
     * Absolute time in ms. The chest label shows the remaining mm:ss, and shows CLAIM! once this
     * time is zero or already past.
     */
    private long chestReadyAtMs = 0;

    // Progression state
    // Runtime HUD state: unlocked level, current star result, offline reward, and POTD copy.
    private int unlockedMaxLevel = 1;
    /**
     * Filled stars in the menu's star row under the circuit title.
     */
    private int currentLevelStars = 0;
    /**
     * Shown in the stage browser header.
     */
    private int totalStars = 0;
    /**
     * A positive value shows the offline garage banner with its GET and 2X buttons; zero hides
     * them and empties their rectangles.
     */
    private int offlineGarageCoins = 0;
    /**
     * Display state for the settings row only. Tapping the row calls onToggleHaptics, and the host
     * must call setHapticsEnabled for the new state to show.
     */
    private boolean hapticsEnabled = true;
    /** Runtime star map: levelNumber -> stars. */
    private final Map<Integer, Integer> stageStars = new HashMap<>();
    // Level Selection / Championship Circuit Variables
    // 15 circuits per page; pages past circuit 30 are endless
    private int stageBrowserPage = 0;
    /**
     * Highlighted tile in the stage browser. PLAY, or a second tap on the same tile, starts this
     * level.
     */
    private int selectedCircuitLevel = 1;

    // Leaderboard modal
    private boolean lbLoading = false;
    /**
     * Only when true, and when the api reports a last-update time, does the footer show "Synced Xm
     * ago".
     */
    private boolean lbFromServer = false;
    // Leaderboard period: DAILY | MONTHLY | YEARLY.
    private String lbPeriod = "DAILY";
    /**
     * The list may hold more than ten entries, but at most the first ten are drawn.
     */
    private final List<RankRow> lbTop10 = new ArrayList<>();
    /**
     * Displayed as at least #1, so 0 or a negative value shows "#1".
     */
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    /**
     * Displayed as at least 1, so the "Need +N pts" line never reads +0.
     */
    private int lbPointsToTop10 = 100;
    /**
     * setSpotlightData raises it to at least the list size.
     */
    private int lbTotalPlayers = 10;
    /**
     * The name, score and message below are placeholder champion values shown until
     * setSpotlightData arrives. setSpotlightData restores the same name and message when it gets
     * null or empty ones.
     */
    private String lbChampName = "Amina_K";
    private int lbChampScore = 2450;
    private String lbChampMsg = "Beat my score to claim the Crown today!";
    /**
     * Editing also needs an online session; see drawLeaderboardModal.
     */
    private boolean lbChampCanEdit = false;
    /**
     * A bot champion gets neither the EDIT nor the report button.
     */
    private boolean lbChampIsBot = true;
    /**
     * Time of the last SYNC tap that actually sent a request; later taps within 15 s show a toast
     * instead.
     */
    private long lastManualLbRefreshMs = 0;
    /**
     * Text for the menu's Player of the Day banner. setPlayerOfTheDay overwrites a field only with
     * a usable value, so a partial update keeps the others.
     */
    private String potdName = "Amina_K";
    private int potdScore = 2450;
    private String potdMsg = "Beat my score to claim the Crown today!";

    // Interactive button boundaries
    // Touch target rectangles
    private final RectF rSettings = new RectF();
    private final RectF rRestart = new RectF();
    private final RectF rAccount = new RectF();
    private final RectF rRankBtn = new RectF();
    /**
     * Covers the whole Player of the Day banner in MENU and is set empty while aiming.
     */
    private final RectF rChampFlash = new RectF();
    /**
     * Valid only while offline coins are positive; otherwise both rectangles are empty.
     */
    private final RectF rOffline1x = new RectF();
    private final RectF rOffline2x = new RectF();
    private final RectF rQuests = new RectF();
    // Persistent hit areas for menu buttons, level arrows, title pill, offer buttons, and upgrade cards.
    private final RectF rChest = new RectF();
    private final RectF rCircuits = new RectF();
    private final RectF rStore = new RectF();
    private final RectF rGarage = new RectF();
    private final RectF rGemsPlus = new RectF();
    private final RectF rPrevLvl = new RectF();
    private final RectF rNextLvl = new RectF();
    /**
     * Invisible tap area around the circuit title. It is tested last among menu buttons, so the
     * level arrows drawn beside it win.
     */
    private final RectF rCircuitTitlePill = new RectF();
    private final RectF rCardSling = new RectF();
    private final RectF rCardCar = new RectF();
    private final RectF rCardInc = new RectF();
    /**
     * Set only by the car upgrade card: the two showroom arrows and the area between them.
     */
    private final RectF rCarPrev = new RectF();
    private final RectF rCarNext = new RectF();
    private final RectF rCarShowroom = new RectF();
    /**
     * Result popup buttons, re-placed every frame depending on win or loss.
     */
    private final RectF rTripleBtn = new RectF();
    private final RectF rReviveBtn = new RectF();
    private final RectF rContinueBtn = new RectF();
    private final RectF rResultStagesBtn = new RectF();
    /**
     * Shared by every modal: each modal draw places it on its own back button, and
     * handleModalTouch tests it before anything else.
     */
    private final RectF rModalBack = new RectF();
    /** Modal banner that opens the Store while ads are not removed. */
    private final RectF rSubAdBanner = new RectF();
    private final RectF rOnboardNext = new RectF();
    private final RectF rOnboardSkip = new RectF();
    /**
     * Index equals car tier and is passed directly to onSelectCarSkin. The constructor fills this
     * array and the following arrays.
     */
    private final RectF[] rGarageCars = new RectF[5];
    private final RectF rShopStarter = new RectF();
    private final RectF rShopNoAds = new RectF();
    private final RectF rShopAd = new RectF();
    /**
     * Index i matches MonetizationManager.COIN_PACKS[i] and is the value passed to onBuyCoinPack.
     */
    private final RectF[] rShopPacks = new RectF[4];
    private final RectF rDaily1x = new RectF();
    private final RectF rDaily2x = new RectF();
    /**
     * Index i is the quest index passed to onClaimQuest.
     */
    private final RectF[] rQuestBtns = new RectF[3];
    private final RectF rSetSound = new RectF();
    private final RectF rSetMusic = new RectF();
    private final RectF rSetHaptic = new RectF();
    private final RectF rSetServer = new RectF();
    private final RectF rSetAuth = new RectF();
    private final RectF rSetSync = new RectF();
    private final RectF rSetInvite = new RectF();
    /** Sign out of cloud. */
    private final RectF rSetSignOut = new RectF();
    /** Replay onboarding from Settings. */
    private final RectF rSetReplayIntro = new RectF();
    private final RectF rLbRefresh = new RectF();
    private final RectF rLbEditMsg = new RectF();
    // reports a non-bot champion's title
    private final RectF rLbReportMsg = new RectF();
    private final RectF rLbSignIn = new RectF();
    /**
     * Order matches the DAILY, MONTHLY, YEARLY arrays used by both the draw code and the touch
     * code.
     */
    private final RectF[] rLbTabs = new RectF[]{new RectF(), new RectF(), new RectF()};
    /**
     * Tile i shows level stageBrowserPage*15+1+i.
     */
    private final RectF[] rStageTiles = new RectF[15];
    private final RectF rStagePrev = new RectF();
    private final RectF rStageNext = new RectF();
    private final RectF rStagePlay = new RectF();

    /**
     * Last finger position. Deltas are taken from it and it is then overwritten, so each move
     * reports only the change since the previous event.
     */
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    /**
     * Set on a press in the matching phase and cleared on up or cancel. Steering moves are
     * forwarded whenever draggingSteer is set; aim moves are forwarded only while the engine is
     * AIMING.
     */
    private boolean draggingSteer = false;
    private boolean draggingAim = false;
    /**
     * Decides whether the splash ends in the onboarding guide or goes straight to the menu.
     */
    private boolean pendingShowOnboardAfterSplash = true;

    /**
     * These setters only store values and do not request a redraw; the change shows on the next
     * frame.
     */
    public void setActions(HudActions a) { this.actions = a; }
    public void setChestReadyAtMs(long timeMs) { this.chestReadyAtMs = timeMs; }
    /**
     * For example, setUnlockedMaxLevel(0) stores 1.
     */
    public void setUnlockedMaxLevel(int u) { this.unlockedMaxLevel = Math.max(1, u); }
    /**
     * Stored as given, without clamping.
     */
    public void setStarStats(int levelStars, int lifetimeStars) {
        currentLevelStars = levelStars;
        totalStars = lifetimeStars;
    }
    /**
     * Negative values are stored as 0, which hides the offline banner.
     */
    public void setOfflineGarageCoins(int coins) { offlineGarageCoins = Math.max(0, coins); }
    public void setHapticsEnabled(boolean enabled) { hapticsEnabled = enabled; }
    /**
     * Copies the entries into the view's own map, and a null map just clears it, so later changes
     * to the caller's map are not seen.
     */
    public void setStageStarsMap(Map<Integer, Integer> map) {
        stageStars.clear();
        if (map != null) stageStars.putAll(map);
    }
    /** Returns saved star count for the given level, 0 if none is recorded. */
    private int getStageStars(int levelNum) { Integer v = stageStars.get(levelNum); return v != null ? v : 0; }
    /**
     * Lets the host know which period the board shows, so it can load or edit matching data.
     */
    public String getLbPeriod() { return lbPeriod; }
    /**
     * Uses postInvalidate, which the platform allows from a non-UI thread.
     */
    public void setSpotlightLoading(boolean loading) {
        lbLoading = loading;
        postInvalidate();
    }

    /**
     * Each field changes only on a usable value: a non-empty name, a score of 0 or more, a
     * non-empty message. For example, (null, 300, "") updates only the score.
     */
    public void setPlayerOfTheDay(String name, int score, String msg) {
        if (name != null && !name.isEmpty()) {
            potdName = name;
        }
        if (score >= 0) {
            potdScore = score;
        }
        if (msg != null && !msg.isEmpty()) {
            potdMsg = msg;
        }
        postInvalidate();
    }

    /**
     * Replaces all leaderboard state in one call and ends the loading state. Missing period, name
     * or message fall back to defaults, and a negative champion score becomes 0. The player's
     * rank, score and gap are stored raw, and drawLeaderboardModal clamps them when drawing.
     */
    public void setSpotlightData(String period, boolean fromServer, String cName, int cScore, String cMsg, boolean cEditable,
                                 boolean cIsBot, List<RankRow> top10, int totalPlayers,
                                 int myRank, int myScore, boolean inTop10, int pointsToTop10) {
        lbPeriod = (period == null || period.isEmpty()) ? "DAILY" : period;
        lbFromServer = fromServer;
        lbLoading = false;
        lbChampName = (cName != null && !cName.isEmpty()) ? cName : "Amina_K";
        lbChampScore = Math.max(0, cScore);
        lbChampMsg = (cMsg != null && !cMsg.isEmpty()) ? cMsg : "Beat my score to claim the Crown today!";
        lbChampCanEdit = cEditable;
        lbChampIsBot = cIsBot;
        lbTop10.clear();
        if (top10 != null) lbTop10.addAll(top10);

        // The player count can never be below the list length: 7 rows with totalPlayers=3 gives 7.
        lbTotalPlayers = Math.max(lbTop10.size(), totalPlayers);

        lbMyRank = myRank;
        lbMyScore = myScore;
        lbMyInTop10 = inTop10;
        lbPointsToTop10 = pointsToTop10;
        postInvalidate();
    }

    /**
     * Opens the browser on the page holding the current level. The level is read under the engine
     * lock and clamped to 1..unlockedMaxLevel. For example, level 17 → page (17-1)/15 = 1; level
     * 31 → page 2.
     */
    public void openStageBrowser() {
        int currentLevel;
        synchronized (engine) {
            currentLevel = engine.currentLevel;
        }
        selectedCircuitLevel = Math.max(1, Math.min(unlockedMaxLevel, currentLevel));
        stageBrowserPage = Math.max(0, (selectedCircuitLevel - 1) / 15);
        activeScreen = Screen.STAGES;
        postInvalidate();
    }

    /**
     * A null or empty period keeps the previously selected one. The request asks for a non-forced
     * load without a toast, and lbLoading is not set here.
     */
    public void openLeaderboard(String period) {
        if (period != null && !period.isEmpty()) {
            lbPeriod = period;
        }
        activeScreen = Screen.LEADERBOARD;
        // Copies the field once, so the null check and the call use the same reference.
        HudActions a = actions;
        if (a != null) {
            a.onLoadSpotlight(lbPeriod, false, false);
        }
        postInvalidate();
    }
    
    /**
     * Resets the guide to step 0 and starts the splash clock; onDraw performs the move to
     * onboarding or the menu. No redraw is requested here.
     */
    public void startFirstLaunchIntro(boolean showOnboarding) {
        splashStartMs = System.currentTimeMillis();
        onboardStep = 0;
        activeScreen = Screen.SPLASH;
        pendingShowOnboardAfterSplash = showOnboarding;
    }

    /**
     * Keeps references to the collaborators; engine doubles as the lock object around showcase and
     * level-setup calls.
     */
    public NanoHudView(Context ctx, NanoTrackEngine engine, RetentionEngine retention,
                       MonetizationManager monetization, AgsApiClient api, SoundEngine sound, GameConfig cfg) {
        super(ctx);
        this.engine = engine;
        this.retention = retention;
        this.monetization = monetization;
        this.api = api;
        this.sound = sound;
        this.cfg = cfg;
        
        // Ensure arrays are instantiated before loading bitmaps
        for(int i=0;i<5;i++) rGarageCars[i] = new RectF();
        for(int i=0;i<4;i++) rShopPacks[i] = new RectF();
        for(int i=0;i<3;i++) rQuestBtns[i] = new RectF();
        for(int i=0;i<15;i++) rStageTiles[i] = new RectF();
        
        loadBitmaps(ctx);
    }

    /**
     * Each decode has its own try, so a failure leaves only that bitmap null. decodeResource can
     * also return null without throwing, which the null checks at draw time cover.
     */
    private void loadBitmaps(Context ctx) {
        try { bmpSlingshot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_slingshot); } catch (Exception ignored) {}
        try { bmpCar = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_car); } catch (Exception ignored) {}
        try { bmpIncome = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_income); } catch (Exception ignored) {}
        try { bmpLogo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.nano_logo); } catch (Exception ignored) {}
        try { bmpAgsBrand = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ags_brand_logo); } catch (Exception ignored) {}
    }

    /**
     * Chooses one layer per frame from activeScreen. Splash, onboarding and each modal draw full
     * screen and return; otherwise the top bar is drawn first, then an overlay chosen by
     * engine.phase.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the view can report a size of zero; drawing is skipped so the scale factor
        // is never computed from zero.
        if (w <= 0 || h <= 0) return;

        // For example, 1080×2340 gives min(2.77, 2.85) = 2.77, so a 14-unit margin becomes about
        // 39 px; a 1600×2560 screen is height-bound at 3.12.
        float s = Math.min(w / 390f, h / 820f); // scale relative to baseline mockup dimension

        // Showcase demo runs behind the splash and onboarding screens
        boolean isShowcase = (activeScreen == Screen.SPLASH || activeScreen == Screen.ONBOARDING);
        // Written every frame under the engine lock, so the engine runs its showcase demo exactly
        // while the splash or the guide is visible.
        synchronized (engine) {
            engine.showcaseDemo = isShowcase;
        }

        if (activeScreen == Screen.SPLASH) {
            drawSplashScreen(canvas, w, h, s);

            long elapsed = System.currentTimeMillis() - splashStartMs;
            // The switch happens on the first frame drawn after 1650 ms. Going straight to NONE
            // turns the demo off and prepares the menu level at once. Going to ONBOARDING leaves
            // both for the guide's finish handler.
            if (elapsed > 1650) {
                activeScreen = pendingShowOnboardAfterSplash ? Screen.ONBOARDING : Screen.NONE;
                if (activeScreen == Screen.NONE) {
                    synchronized (engine) {
                        engine.showcaseDemo = false;
                        engine.setupMenuLevel(engine.currentLevel);
                    }
                }
            }
            // The new screen first appears on the following frame.
            return;
        } else if (activeScreen == Screen.ONBOARDING) {
            drawOnboardingScreen(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.GARAGE) {
            drawGarageModal(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.STORE) {
            drawStoreModal(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.QUESTS) {
            drawQuestsModal(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.SETTINGS) {
            drawSettingsModal(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.LEADERBOARD) {
            drawLeaderboardModal(canvas, w, h, s);
            return;
        } else if (activeScreen == Screen.STAGES) {
            drawStagesModal(canvas, w, h, s);
            return;
        }

        // Draw core top currency bar
        drawTopCurrencyAndHeader(canvas, w, s);

        // Phase is read once, without the lock. LAUNCHING and RACING share the race HUD; any other
        // phase draws only the top bar.
        NanoTrackEngine.GamePhase gp = engine.phase;
        if (gp == NanoTrackEngine.GamePhase.MENU || gp == NanoTrackEngine.GamePhase.AIMING) {
            drawMenuAndAimOverlay(canvas, w, h, s);
        } else if (gp == NanoTrackEngine.GamePhase.LAUNCHING || gp == NanoTrackEngine.GamePhase.RACING) {
            drawRaceHud(canvas, w, h, s);
        } else if (gp == NanoTrackEngine.GamePhase.RESULT) {
            drawResultPopup(canvas, w, h, s);
        }
    }

    // --- Modal Screens ---
    private void drawSplashScreen(Canvas canvas, int w, int h, float s) {
        // Splash: a darkening vertical gradient, the brand bitmap centred at 36% of the height,
        // and two title lines below it.
        p.setStyle(Paint.Style.FILL);
        // The shader is created per call and cleared right after drawing, so gradP carries no
        // gradient into the next helper.
        gradP.setShader(new LinearGradient(0, 0, 0, h, Color.argb(120, 8, 13, 28), Color.argb(235, 8, 13, 28), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, gradP);
        gradP.setShader(null);

        float logoSize = 118f * s;
        if (bmpAgsBrand != null) {
            // A square 118·s on a side, centred horizontally at 36% of the height.
            RectF r = new RectF(w * 0.5f - logoSize * 0.5f, h * 0.36f - logoSize * 0.5f, w * 0.5f + logoSize * 0.5f, h * 0.36f + logoSize * 0.5f);
            canvas.drawBitmap(bmpAgsBrand, null, r, null);
        }

        drawOutlinedText(canvas, "BRIGHTLEAF INTERACTIVE", w * 0.5f, h * 0.540f, 22f * s, Color.WHITE);
        drawOutlinedText(canvas, "PRESENTS NANO RIDER: TOY RACER 3D", w * 0.5f, h * 0.585f, 13f * s, Color.rgb(56, 189, 248));
    }

    /**
     * Guide card: a badge, an illustration window, a title, two text lines and SKIP/NEXT buttons.
     * It stores rOnboardSkip and rOnboardNext for the touch handler.
     */
    private void drawOnboardingScreen(Canvas canvas, int w, int h, float s) {
        gradP.setShader(new LinearGradient(0, 0, 0, h, Color.argb(35, 8, 13, 28), Color.argb(215, 8, 13, 28), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, gradP);
        gradP.setShader(null);

        if (bmpLogo != null) {
            RectF r = new RectF(16f * s, 28f * s, 16f * s + 64f * s, 28f * s + 64f * s);
            canvas.drawBitmap(bmpLogo, null, r, null);
        }
        drawOutlinedText(canvas, "NANO RIDER 3D", w * 0.56f, 64f * s, 20f * s, Color.WHITE);

        // The card spans from 25% to 88% of the view height with 16·s side margins.
        RectF box = new RectF(16f * s, h * 0.25f, w - 16f * s, h * 0.88f);
        int colBorder;
        // Step 2 or any higher value falls into the amber branch.
        if (onboardStep == 0) colBorder = Color.rgb(244, 63, 94);     // Launch / Rose
        else if (onboardStep == 1) colBorder = Color.rgb(56, 189, 248); // Cyan / Swipe
        else colBorder = Color.rgb(245, 158, 11);                   // Amber / Garage

        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(222, 13, 20, 36));
        canvas.drawRoundRect(box, 20f * s, 20f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(2.4f * s);
        strokeP.setColor(colBorder);
        canvas.drawRoundRect(box, 20f * s, 20f * s, strokeP);

        // Step badge
        RectF badge = new RectF(box.centerX() - 62f * s, box.top + 14f * s, box.centerX() + 62f * s, box.top + 38f * s);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(30, 41, 59));
        canvas.drawRoundRect(badge, 12f * s, 12f * s, p);
        // Shows the step one-based, e.g. step 0 → "GUIDE  1 / 3".
        drawOutlinedText(canvas, "GUIDE  " + (onboardStep + 1) + " / 3", badge.centerX(), badge.centerY() + 4.5f * s, 11.5f * s, colBorder);

        // Illustration window inside onboarding card
        RectF imgZone = new RectF(box.left + 16f * s, badge.bottom + 12f * s, box.right - 16f * s, box.bottom - 148f * s);
        
        // Background gradient for visual showcase area
        gradP.setShader(new LinearGradient(imgZone.left, imgZone.top, imgZone.right, imgZone.bottom,
                Color.argb(210, 22, 34, 62), Color.argb(210, 15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(imgZone, 16f * s, 16f * s, gradP);
        gradP.setShader(null);

        // Illustration for the current step
        drawOnboardingIllustration(canvas, imgZone, onboardStep, s);

        // Any step other than 0 or 1 uses the third slide's copy.
        String title, line1, line2;
        if (onboardStep == 0) {
            title = "PULL BACK & LAUNCH!";
            line1 = "Drag DOWN anywhere to stretch the matchstick";
            line2 = "slingshot! Release at OVERDRIVE 100% for Mega Speed!";
        } else if (onboardStep == 1) {
            title = "WEAVE, JUMP & NITRO SMASH";
            line1 = "Slide Left/Right past Giant Cats, Toddlers & Snails.";
            line2 = "Hit Yellow Ramps & AA Batteries to smash Dice & earn Boost!";
        } else {
            title = "EVOLVE 5 RIDES & WIN AGS";
            line1 = "Conquer 30 Signature Circuits + ∞ Endless Pro Circuits";
            line2 = "to evolve your Garage & climb the AGS Champions Top 10!";
        }

        drawOutlinedText(canvas, title, box.centerX(), box.bottom - 110f * s, 18.5f * s, Color.WHITE);

        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(12.2f * s);
        p.setTypeface(Typeface.DEFAULT);
        canvas.drawText(line1, box.centerX(), box.bottom - 80f * s, p);
        canvas.drawText(line2, box.centerX(), box.bottom - 62f * s, p);

        float subH = 38f * s;
        float subY = box.bottom - 48f * s;
        // SKIP takes 36% of the width left after padding and gap. For a 358·s card: (358-42)·0.36
        // ≈ 113.8·s, and NEXT gets the remaining ≈202·s.
        float btnW = (box.width() - 42f * s) * 0.36f;

        rOnboardSkip.set(box.left + 16f * s, subY, box.left + 16f * s + btnW, subY + subH);
        rOnboardNext.set(rOnboardSkip.right + 10f * s, subY, box.right - 16f * s, subY + subH);

        drawGradientButton(canvas, rOnboardSkip, "SKIP", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
        // The label changes on step 2, the same condition under which onTouchEvent finishes the
        // guide instead of advancing.
        drawGradientButton(canvas, rOnboardNext, onboardStep == 2 ? "LET'S RACE!" : "NEXT  >", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);
    }


    // Onboarding: animated illustration for each tutorial slide
    // (pull and release / dodge pets and hit ramps / circuits and AGS).
    private void drawOnboardingIllustration(Canvas c, RectF bounds, int slideIdx, float s) {
        // Oscillates between -1 and 1 with a period of about 1.4 s (2π/0.0045 ms); it only
        // animates while frames keep being drawn.
        float pulse = (float) Math.sin(System.currentTimeMillis() * 0.0045);
        float cx = bounds.centerX();
        float cy = bounds.centerY();

        // Slide 0 bobs up and down by 6·s, slide 1 sways sideways by 22·s, and slide 2 uses
        // |pulse| so the icon only hops up to 8·s.
        if (slideIdx == 0) {
            if (bmpSlingshot != null) {
                // The icon is 62% of the window's shorter side.
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                RectF b = new RectF(cx - sz * 0.5f, cy - sz * 0.55f + pulse * 6f * s,
                        cx + sz * 0.5f, cy + sz * 0.45f + pulse * 6f * s);
                c.drawBitmap(bmpSlingshot, null, b, null);
            }
            drawOutlinedText(c, "PULL DOWN  ->  RELEASE!", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(250, 204, 21));
        } else if (slideIdx == 1) {
            if (bmpCar != null) {
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                RectF b = new RectF(cx - sz * 0.5f + pulse * 22 * s, cy - sz * 0.52f,
                        cx + sz * 0.5f + pulse * 22 * s, cy + sz * 0.48f);
                c.drawBitmap(bmpCar, null, b, null);
            }
            drawOutlinedText(c, "DODGE PETS  \u00b7  HIT RAMPS!", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(56, 189, 248));
        } else {
            if (bmpIncome != null) {
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                RectF b = new RectF(cx - sz * 0.5f, cy - sz * 0.52f - Math.abs(pulse) * 8 * s,
                        cx + sz * 0.5f, cy + sz * 0.48f - Math.abs(pulse) * 8 * s);
                c.drawBitmap(bmpIncome, null, b, null);
            }
            drawOutlinedText(c, "30 CIRCUITS + \u221e PRO  \u00b7  AGS", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(74, 222, 128));
        }
    }


    /**
     * Bottom space modals keep free: 62·s while the ad banner shows (44·s banner + 10·s margin +
     * gap) and 14·s once ads are removed.
     */
    private float getSubAdReserve(float s) {
        return s * (monetization.areAdsRemoved() ? 14f : 62f);
    }


    private void drawSubScreenAdBanner(Canvas c, int w, int h, float pad, float s) {
        // With ads removed, the rectangle is emptied so handleModalTouch cannot route a tap to the
        // store.
        if (monetization.areAdsRemoved()) {
            rSubAdBanner.setEmpty();
            return;
        }
        float bannerH = 44 * s;
        float bannerY = h - bannerH - 10 * s;
        // 44·s tall and 10·s above the bottom edge. The whole banner is the hit area; the VIP pill
        // below is only drawn.
        rSubAdBanner.set(pad, bannerY, w - pad, bannerY + bannerH);
        drawStyledCard(c, rSubAdBanner, Color.rgb(71, 85, 105), s);

        float edgePad = 8 * s;
        RectF badgeRect = new RectF(rSubAdBanner.left + edgePad, rSubAdBanner.centerY() - 10 * s,
                rSubAdBanner.left + 38 * s, rSubAdBanner.centerY() + 10 * s);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(245, 158, 11));
        c.drawRoundRect(badgeRect, 5 * s, 5 * s, p);
        drawOutlinedText(c, "AD", badgeRect.centerX(), badgeRect.centerY() + 3.5f * s, 9.5f * s, Color.rgb(15, 23, 42));

        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(11.2f * s);
        // The bonus comes from config, so the text matches the store's no-ads offer.
        String adText = "Go Ad-Free +" + cfg.removeAdsBonusCoins + " AGS Bonus";
        c.drawText(adText, badgeRect.right + edgePad, rSubAdBanner.centerY() + 4 * s, p);

        RectF vipButton = new RectF(rSubAdBanner.right - 70 * s, rSubAdBanner.centerY() - 13 * s,
                rSubAdBanner.right - edgePad, rSubAdBanner.centerY() + 13 * s);
        gradP.setShader(new LinearGradient(vipButton.left, vipButton.top, vipButton.left, vipButton.bottom,
                Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
        c.drawRoundRect(vipButton, 8 * s, 8 * s, gradP);
        gradP.setShader(null);
        drawOutlinedText(c, "VIP \u25b8", vipButton.centerX(), vipButton.centerY() + 4 * s, 10.5f * s, Color.WHITE);
    }


    /**
     * Full-screen stage browser, top to bottom: back button, a page header with a stars line, a
     * 3×5 tile grid, a detail card for the selected level, page navigation, PLAY and the ad
     * banner. It writes every hit rectangle that handleModalTouch tests for STAGES.
     */
    private void drawStagesModal(Canvas c, int w, int h, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(246, 8, 13, 28));
        c.drawRect(0, 0, w, h, p);

        float margin = 14 * s;
        float top = 24 * s;
        float backH = 38 * s;
        rModalBack.set(margin, top, margin + 78 * s, top + backH);
        drawStyledCard(c, rModalBack, Color.rgb(120, 138, 164), s);
        drawOutlinedText(c, "\u2190 BACK", rModalBack.centerX(), rModalBack.centerY() + 4.5f * s, 11.5f * s, Color.WHITE);
        drawOutlinedText(c, "CIRCUITS (30 + \u221e)", w * 0.52f, top + backH * 0.65f, 16.5f * s, Color.rgb(250, 204, 21));

        float subAdReserve = getSubAdReserve(s);
        float cardTop = top + backH + 10 * s;
        // Never below 460·s, even on short screens.
        float targetCardH = Math.max(460 * s, h - subAdReserve - cardTop);
        // Vertical sizes are multiplied by this factor while widths are not. At s=1 and h=820:
        // cardTop=72, target=820-62-72=686, so compact=1. With h=700 the target is 566, giving
        // 0.87.
        float compact = Math.min(1f, targetCardH / (650 * s));
        int startLevel = stageBrowserPage * 15 + 1;
        int endLevel = startLevel + 14;
        // A page is endless once its first level is past the handcrafted count.
        boolean endlessPage = startLevel > NanoTrackEngine.HANDCRAFTED_COUNT;
        boolean unlockedEndless = unlockedMaxLevel > NanoTrackEngine.HANDCRAFTED_COUNT;

        RectF header = new RectF(margin, cardTop, w - margin, cardTop + 56 * s * compact);
        drawStyledCard(c, header, endlessPage ? Color.rgb(192, 132, 252) : Color.rgb(250, 204, 21), s);
        String headerText = endlessPage ? "\u221e  ENDLESS PRO CIRCUITS \u00b7 " + startLevel + "\u2013" + endLevel :
                "SIGNATURE CIRCUITS \u00b7 " + startLevel + "\u2013" + endLevel;
        drawOutlinedText(c, headerText, header.centerX(), header.top + 22 * s * compact, 13 * s * compact, 
                endlessPage ? Color.rgb(233, 213, 255) : Color.rgb(253, 224, 71));
        
        // The header shows a fixed total of 90 until the player unlocks past the handcrafted
        // circuits.
        String starsText = unlockedEndless ? "\u2605 " + totalStars + " STARS  \u00b7  UNLOCKED CIRCUIT " + unlockedMaxLevel + " (\u221e ACTIVE!)" :
                "\u2605 " + totalStars + " / 90 STARS  \u00b7  CLEAR CIRCUIT 30 FOR \u221e PRO";
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(10.5f * s * compact);
        c.drawText(starsText, header.centerX(), header.bottom - 10 * s * compact, p);

        float gridTop = header.bottom + 10 * s * compact;
        // Columns use an unscaled gap, rows a gap scaled by the compact factor
        float colGap = 7 * s;
        float gap = 7 * s * compact;
        // Three equal columns separated by two column gaps.
        float tileW = (w - 2 * margin - 2 * colGap) / 3f;
        float tileH = 72 * s * compact;

        // Tile i sits at row i/3 and column i%3; e.g. i=7 → row 2, column 1, level startLevel+7.
        for (int i = 0; i < 15; i++) {
            int row = i / 3;
            int col = i % 3;
            int lvl = startLevel + i;
            float cx = margin + col * (tileW + colGap);
            float cy = gridTop + row * (tileH + gap);
            rStageTiles[i].set(cx, cy, cx + tileW, cy + tileH);

            boolean locked = lvl > unlockedMaxLevel;
            boolean isNext = lvl == unlockedMaxLevel;
            boolean selected = lvl == selectedCircuitLevel;
            boolean isEndless = lvl > NanoTrackEngine.HANDCRAFTED_COUNT;
            int stars = getStageStars(lvl);
            // Fetched even for locked tiles, although only unlocked tiles print its name.
            NanoTrackEngine.CircuitDef def = NanoTrackEngine.getCircuitDef(lvl);

            // Colour precedence: selected, then locked, then endless, then next-to-play, otherwise
            // cleared.
            int tileColor = selected ? Color.rgb(56, 189, 248) :
                    locked ? Color.rgb(51, 65, 85) :
                    isEndless ? Color.rgb(192, 132, 252) :
                    isNext ? Color.rgb(250, 204, 21) : Color.rgb(52, 211, 153);
            drawStyledCard(c, rStageTiles[i], tileColor, s);

            if (selected) {
                strokeP.setStyle(Paint.Style.STROKE);
                strokeP.setStrokeWidth(2.8f * s);
                strokeP.setColor(Color.rgb(125, 211, 252));
                c.drawRoundRect(rStageTiles[i], 16 * s, 16 * s, strokeP);
            }

            // Corner tag precedence: ∞ for endless levels, otherwise CUP on every fifth level,
            // otherwise NEW on the next level.
            if (isEndless) {
                float infX = rStageTiles[i].right - 13 * s;
                float infY = rStageTiles[i].top + 15 * s * compact;
                float infSz = 12.5f * s * compact;
                drawOutlinedText(c, "\u221e", infX, infY, infSz, locked ? Color.rgb(100, 116, 139) : Color.rgb(216, 180, 254));
            } else if (lvl % 5 == 0) {
                drawOutlinedText(c, "CUP", rStageTiles[i].right - 18 * s, rStageTiles[i].top + 13 * s * compact, 8.2f * s * compact, locked ? Color.rgb(100, 116, 139) : Color.rgb(253, 224, 71));
            } else if (isNext) {
                drawOutlinedText(c, "NEW", rStageTiles[i].right - 18 * s, rStageTiles[i].top + 13 * s * compact, 8.2f * s * compact, Color.rgb(253, 224, 71));
            }

            // Locked tiles show only the number and LOCKED, with no name or stars.
            if (locked) {
                drawOutlinedText(c, String.valueOf(lvl), rStageTiles[i].centerX(), rStageTiles[i].top + 29 * s * compact, 17.5f * s * compact, Color.rgb(100, 116, 139));
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setColor(Color.rgb(100, 116, 139));
                p.setTextSize(9.5f * s * compact);
                c.drawText("LOCKED", rStageTiles[i].centerX(), rStageTiles[i].bottom - margin * compact, p);
            } else {
                drawOutlinedText(c, String.valueOf(lvl), rStageTiles[i].centerX(), rStageTiles[i].top + 27 * s * compact, 19 * s * compact, selected ? Color.rgb(125, 211, 252) : Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT);
                p.setColor(Color.rgb(186, 204, 230));
                p.setTextSize(8.8f * s * compact);
                c.drawText(truncate(def.name, 14), rStageTiles[i].centerX(), rStageTiles[i].top + 43 * s * compact, p);
                // Filled glyph per star earned; e.g. 2 stars → ★ ★ ☆.
                String starStr = (stars >= 1 ? "\u2605" : "\u2606") + " " + (stars >= 2 ? "\u2605" : "\u2606") + " " + (stars >= 3 ? "\u2605" : "\u2606");
                drawOutlinedText(c, starStr, rStageTiles[i].centerX(), rStageTiles[i].bottom - gap, 11.5f * s * compact, stars > 0 ? Color.rgb(250, 204, 21) : Color.rgb(100, 116, 139));
            }
        }

        // The detail card sits below all five rows whatever the page.
        float detailTop = gridTop + 5 * (tileH + gap) + 6 * s * compact;
        RectF detail = new RectF(margin, detailTop, w - margin, detailTop + 54 * s * compact);
        NanoTrackEngine.CircuitDef selDef = NanoTrackEngine.getCircuitDef(selectedCircuitLevel);
        drawStyledCard(c, detail, selDef.isInfinite ? Color.rgb(192, 132, 252) : Color.rgb(56, 189, 248), s);
        drawOutlinedText(c, truncate(selDef.isInfinite ? "CIRCUIT " + selDef.level + " \u221e \u00b7 " + selDef.name.toUpperCase(Locale.US) : "CIRCUIT " + selDef.level + " \u00b7 " + selDef.name.toUpperCase(Locale.US), 32), detail.centerX(), detail.top + 22 * s * compact, 13 * s * compact, Color.WHITE);
        // The goal comes from the engine for the selected level and its track length, printed with
        // no decimals.
        float timeLimit = engine.computeTimeLimit(selDef.level, selDef.trackLength);
        // Every fifth level adds the cup note, matching the CUP tag on the tiles.
        String detDesc = selDef.biome.displayName + " \u00b7 " + String.format(Locale.US, "%.0fs GOAL", timeLimit) + (selDef.level % 5 == 0 ? " \u00b7 1.5X AGS CUP" : "");
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(253, 224, 71));
        p.setTextSize(10.5f * s * compact);
        c.drawText(detDesc, detail.centerX(), detail.bottom - 10 * s * compact, p);

        float navTop = detail.bottom + 8 * s * compact;
        float navH = 40 * s * compact;
        // Computed with the same formula that handleModalTouch uses for paging; e.g. unlocked 20 →
        // 2, unlocked 47 → 4. NEXT is drawn active while the page index is below this value.
        int maxPage = Math.max(2, unlockedMaxLevel / 15 + 1);
        float navBtnW = 98 * s;
        rStagePrev.set(margin, navTop, margin + navBtnW, navTop + navH);
        rStageNext.set(w - margin - navBtnW, navTop, w - margin, navTop + navH);
        drawGradientButton(c, rStagePrev, "\u25c0 PREV", stageBrowserPage > 0 ? Color.rgb(71, 85, 105) : Color.rgb(30, 41, 59), stageBrowserPage > 0 ? Color.rgb(41, 53, 72) : Color.rgb(19, 27, 46), s);
        drawOutlinedText(c, endlessPage ? "\u221e PAGE " + (stageBrowserPage + 1) : "PAGE " + (stageBrowserPage + 1) + " / 2 + \u221e", w * 0.5f, navTop + navH * 0.65f, 12.2f * s * compact, endlessPage ? Color.rgb(216, 180, 254) : Color.WHITE);
        // On page index 1 the label gains ∞, because the next page, index 2, starts at level 31.
        drawGradientButton(c, rStageNext, stageBrowserPage == 1 ? "\u221e NEXT \u25b6" : "NEXT \u25b6", stageBrowserPage < maxPage ? Color.rgb(139, 92, 246) : Color.rgb(30, 41, 59), stageBrowserPage < maxPage ? Color.rgb(88, 28, 135) : Color.rgb(19, 27, 46), s);

        float playTop = navTop + navH + 8 * s * compact;
        float playH = 48 * s * compact;
        rStagePlay.set(margin, playTop, w - margin, playTop + playH);
        drawGradientButton(c, rStagePlay, "\u25b6  RACE CIRCUIT " + selDef.level + (selDef.isInfinite ? " \u221e" : ""), selDef.isInfinite ? Color.rgb(168, 85, 247) : Color.rgb(16, 185, 129), selDef.isInfinite ? Color.rgb(107, 33, 168) : Color.rgb(5, 150, 105), s);
        // Drawn last so it sits over the bottom of the layout.
        drawSubScreenAdBanner(c, w, h, margin, s);
    }


/**
 * Full-screen leaderboard: header with SYNC, period tabs, champion card, the player's own rank or
 * a sign-in card, the Top-10 list, a sync footer and the ad banner. It writes every rectangle that
 * handleModalTouch tests for LEADERBOARD.
 */
private void drawLeaderboardModal(Canvas c, int w, int h, float s) {
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.argb(246, 8, 13, 28));
    c.drawRect(0, 0, w, h, p);

    final float pad = 14f * s;
    final float topY = 24f * s;
    final float headerH = 38f * s;
    final float reservedBottom = getSubAdReserve(s);
    final float availHeight = (h - reservedBottom) - topY;
    final float preferredContentHeight = 710f * s;
    // Heights shrink by this factor while widths keep s. At s=1, h=820: available = 820-62-24 =
    // 734 → 1. At h=700: 614/710 ≈ 0.86.
    final float layoutScale = Math.min(1.0f, availHeight / preferredContentHeight);

    // Header: back + title
    rModalBack.set(pad, topY, pad + 72f * s, topY + headerH * layoutScale);
    drawStyledCard(c, rModalBack, Color.rgb(120, 138, 164), s);
    drawOutlinedText(c, "← BACK", rModalBack.centerX(), rModalBack.centerY() + 4f * s * layoutScale, 11f * s * layoutScale, Color.WHITE);
    drawOutlinedText(c, "CHAMPIONS & TOP 10", w * 0.5f, topY + headerH * layoutScale * 0.66f, 14.5f * s * layoutScale, Color.WHITE);

    // The button turns grey and shows "..." while lbLoading is true.
    rLbRefresh.set(w - pad - 72f * s, topY, w - pad, topY + headerH * layoutScale);
    gradP.setShader(new LinearGradient(rLbRefresh.left, rLbRefresh.top, rLbRefresh.left, rLbRefresh.bottom,
            lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
            lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161), Shader.TileMode.CLAMP));
    c.drawRoundRect(rLbRefresh, 11f * s, 11f * s, gradP);
    gradP.setShader(null);
    drawOutlinedText(c, lbLoading ? "..." : "↻ SYNC", rLbRefresh.centerX(), rLbRefresh.centerY() + 4f * s * layoutScale, 11f * s * layoutScale, Color.WHITE);

    // Daily / Monthly / Yearly tabs
    float ty = topY + (headerH * layoutScale) + 8f * s * layoutScale;
    float tabH = 32f * s * layoutScale;
    float tabGap = 6f * s;
    float tabW = (w - 2f * pad - 2f * tabGap) / 3f;
    String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
    String[] labels = {"TODAY", "MONTH", "YEAR"};
    for (int i = 0; i < 3; i++) {
        float tx = pad + i * (tabW + tabGap);
        rLbTabs[i].set(tx, ty, tx + tabW, ty + tabH);
        // Compared by exact string, so only a matching period gets the amber active style.
        boolean active = periods[i].equals(lbPeriod);
        if (active) {
            gradP.setShader(new LinearGradient(tx, ty, tx, ty + tabH, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
            c.drawRoundRect(rLbTabs[i], 10f * s, 10f * s, gradP);
            gradP.setShader(null);
        } else {
            drawStyledCard(c, rLbTabs[i], Color.rgb(71, 85, 105), s);
        }
        drawOutlinedText(c, labels[i], rLbTabs[i].centerX(), rLbTabs[i].centerY() + 4f * s * layoutScale, 11.5f * s * layoutScale, active ? Color.WHITE : Color.rgb(186, 200, 224));
    }

    // Champion spotlight card
    float cy = ty + tabH + 8f * s * layoutScale;
    RectF champ = new RectF(pad, cy, w - pad, cy + 84f * s * layoutScale);
    drawStyledCard(c, champ, Color.rgb(250, 204, 21), s);
    drawKingCrown(c, champ.left + 28f * s, champ.top + 30f * s * layoutScale, 15f * s * layoutScale);

    // Any period other than DAILY or MONTHLY shows the year label.
    String champLabel = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY"
            : "MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR";
    drawOutlinedTextAlign(c, champLabel, champ.left + 54f * s, champ.top + 22f * s * layoutScale, 10.5f * s * layoutScale, Color.rgb(253, 224, 71), Paint.Align.LEFT);
    String champTitle = truncate(lbChampName, 14) + "  ·  " + lbChampScore + " pts";
    drawOutlinedTextAlign(c, champTitle, champ.left + 54f * s, champ.top + 42f * s * layoutScale, pad * layoutScale, Color.WHITE, Paint.Align.LEFT);

    // Champion title line + EDIT button (online champion only)
    final boolean canEditTitle = api.isOnlineSession() && lbChampCanEdit;
    // Right-side room for the action button: 72·s for EDIT, 38·s for the report flag, 10·s when
    // the champion is a bot and neither button shows.
    float msgRight = canEditTitle ? 72f * s : (lbChampIsBot ? 10f * s : 38f * s);
    RectF msgBox = new RectF(champ.left + 10f * s, champ.bottom - 30f * s * layoutScale,
            champ.right - msgRight, champ.bottom - 8f * s * layoutScale);
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.rgb(26, 36, 68));
    c.drawRoundRect(msgBox, 8f * s, 8f * s, p);
    strokeP.setStyle(Paint.Style.STROKE);
    strokeP.setStrokeWidth(1.2f * s);
    strokeP.setColor(Color.argb(95, 250, 204, 21));
    c.drawRoundRect(msgBox, 8f * s, 8f * s, strokeP);
    p.setTextAlign(Paint.Align.LEFT);
    p.setTypeface(Typeface.DEFAULT);
    p.setColor(Color.rgb(254, 249, 195));
    p.setTextSize(10f * s * layoutScale);
    String shown = "\"" + truncate(lbChampMsg, 38) + "\"";
    c.drawText(shown, msgBox.left + 8f * s, msgBox.centerY() + 3.5f * s * layoutScale, p);
    // At most one of the edit and report rectangles is non-empty, and the other is emptied, so a
    // button left over from an earlier state cannot fire.
    if (canEditTitle) {
        rLbEditMsg.set(msgBox.right + 6f * s, msgBox.top, champ.right - 8f * s, msgBox.bottom);
        gradP.setShader(new LinearGradient(rLbEditMsg.left, rLbEditMsg.top, rLbEditMsg.left, rLbEditMsg.bottom,
                Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Shader.TileMode.CLAMP));
        c.drawRoundRect(rLbEditMsg, 7f * s, 7f * s, gradP);
        gradP.setShader(null);
        drawOutlinedText(c, "✎ EDIT", rLbEditMsg.centerX(), rLbEditMsg.centerY() + 3.5f * s * layoutScale, 9.8f * s * layoutScale, Color.WHITE);
        rLbReportMsg.setEmpty();
    } else if (!lbChampIsBot) {
        // Report button for non-bot champions
        rLbEditMsg.setEmpty();
        rLbReportMsg.set(msgBox.right + 5f * s, msgBox.top, champ.right - 8f * s, msgBox.bottom);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(56, 24, 34));
        c.drawRoundRect(rLbReportMsg, 7f * s, 7f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.2f * s);
        strokeP.setColor(Color.rgb(244, 63, 94));
        c.drawRoundRect(rLbReportMsg, 7f * s, 7f * s, strokeP);
        drawOutlinedText(c, "⚑", rLbReportMsg.centerX(), rLbReportMsg.centerY() + 4f * s * layoutScale, 10.5f * s * layoutScale, Color.rgb(253, 164, 175));
    } else {
        rLbEditMsg.setEmpty();
        rLbReportMsg.setEmpty();
    }

    // Your rank card (shows sign-in row instead when guest)
    float ry = champ.bottom + 8f * s * layoutScale;
    RectF rank = new RectF(pad, ry, w - pad, ry + 52f * s * layoutScale);
    // Online players see their own rank and score, and the sign-in rectangle is emptied.
    if (api.isOnlineSession()) {
        rLbSignIn.setEmpty();
        drawStyledCard(c, rank, lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21), s);
        String myTitle = "YOUR RANK:  #" + Math.max(1, lbMyRank) + "  ·  " + truncate(api.getUsername(), 12);
        drawOutlinedTextAlign(c, myTitle, rank.left + 12f * s, rank.top + 22f * s * layoutScale, 12.2f * s * layoutScale,
                lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71), Paint.Align.LEFT);
        // In the Top 10 it shows the total player count; otherwise it shows the points still
        // needed.
        String myStatus = lbMyInTop10
                ? "You are in the Top 10 out of " + lbTotalPlayers + " racers!"
                : "Need +" + Math.max(1, lbPointsToTop10) + " pts to break into the Top 10!";
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(9.8f * s * layoutScale);
        c.drawText(myStatus, rank.left + 12f * s, rank.bottom - 10f * s * layoutScale, p);
        drawOutlinedTextAlign(c, lbMyScore + " pts", rank.right - 12f * s, rank.centerY() + 4.5f * s * layoutScale,
                13.5f * s * layoutScale, Color.WHITE, Paint.Align.RIGHT);
    } else {
        // Guest: sign-in card
        rLbSignIn.set(rank);
        drawStyledCard(c, rank, Color.rgb(56, 189, 248), s);
        drawOutlinedTextAlign(c, "SIGN IN TO SEE YOUR POSITION", rank.left + 12f * s, rank.top + 22f * s * layoutScale,
                11.4f * s * layoutScale, Color.rgb(125, 211, 252), Paint.Align.LEFT);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(9.2f * s * layoutScale);
        c.drawText("Connect Google or Email to join rankings & claim #1", rank.left + 12f * s,
                rank.bottom - 10f * s * layoutScale, p);
        RectF signBtn = new RectF(rank.right - 80f * s, rank.centerY() - 14f * s * layoutScale,
                rank.right - 8f * s, rank.centerY() + 14f * s * layoutScale);
        gradP.setShader(new LinearGradient(signBtn.left, signBtn.top, signBtn.left, signBtn.bottom,
                Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), Shader.TileMode.CLAMP));
        c.drawRoundRect(signBtn, 8f * s, 8f * s, gradP);
        gradP.setShader(null);
        drawOutlinedText(c, "SIGN IN ▸", signBtn.centerX(), signBtn.centerY() + 4f * s * layoutScale, 10.5f * s * layoutScale, Color.WHITE);
    }

    // Top 10 list — reserve room at bottom for sub-screen mini banner
    float footerGap = 18f * s * layoutScale;
    float ly = rank.bottom + 8f * s * layoutScale;
    // Ends above the reserved bottom area, but listH keeps at least 180·s even where that runs
    // lower.
    float listBottom = h - reservedBottom - footerGap - 4f * s * layoutScale;
    float listH = Math.max(180f * s, listBottom - ly);
    RectF list = new RectF(pad, ly, w - pad, ly + listH);
    drawStyledCard(c, list, Color.rgb(56, 189, 248), s);

    // Draws at most ten rows; fewer entries leave empty slots at the bottom.
    int rows = Math.min(10, lbTop10.size());
    float listStart = list.top + 7f * s * layoutScale;
    // The list is always split into ten slots, so rows keep fixed positions. For example, a 400·s
    // list gives (400-14)/10 = 38.6·s per slot, drawn 35.1·s tall.
    float rowH = Math.max(160f * s, list.height() - 14f * s * layoutScale) / 10f;
    float drawRowH = Math.max(15f * s * layoutScale, rowH - 3.5f * s * layoutScale);
    for (int i = 0; i < rows; i++) {
        RankRow row = lbTop10.get(i);
        float rowY = listStart + i * rowH;
        RectF rr = new RectF(list.left + 8f * s, rowY, list.right - 8f * s, rowY + drawRowH);
        boolean mine = api.isOnlineSession() && row.isCurrentUser;
        // Dynamic Top‑10 states: #1 champion, podium, me, normal rank.
        int accent = i == 0 ? Color.rgb(250, 204, 21)
                : i == 1 ? Color.rgb(203, 213, 225)
                : i == 2 ? Color.rgb(251, 146, 60)
                : Color.rgb(56, 189, 248);
        int rowFill = mine ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58);
        // Own row gets a solid green border; others use the rank accent at reduced alpha.
        int rowStroke = mine ? Color.rgb(52, 211, 153) : Color.argb(95, Color.red(accent), Color.green(accent), Color.blue(accent));
        p.setStyle(Paint.Style.FILL);
        p.setColor(rowFill);
        c.drawRoundRect(rr, 8f * s, 8f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth((mine ? 1.8f : 1.0f) * s);
        strokeP.setColor(rowStroke);
        c.drawRoundRect(rr, 8f * s, 8f * s, strokeP);
        // Text is capped at half the drawn row height so it fits short rows.
        float fs = Math.min(12.2f * s, drawRowH * 0.50f);
        float textY = rr.centerY() + fs * 0.35f;

        // The first drawn row always gets the crown and "#1"; later rows print row.rank.
        if (i == 0) {
            drawKingCrown(c, rr.left + 15f * s * layoutScale, rr.centerY() + 0.5f * s, Math.min(7.2f * s, drawRowH * 0.28f));
            drawOutlinedTextAlign(c, "#1", rr.left + 29f * s, textY, fs, accent, Paint.Align.LEFT);
        } else {
            drawOutlinedTextAlign(c, "#" + row.rank, rr.left + 12f * s, textY, fs, accent, Paint.Align.LEFT);
        }
        // Own name is cut to 13 characters to leave room for " (YOU)".
        String nm = mine ? truncate(row.username, 13) + " (YOU)" : truncate(row.username, 16);
        drawOutlinedTextAlign(c, nm, rr.left + 58f * s, textY, fs, mine ? Color.rgb(110, 231, 183) : Color.WHITE, Paint.Align.LEFT);
        drawOutlinedTextAlign(c, row.score + " pts", rr.right - 10f * s, textY, fs,
                i < 3 ? accent : Color.rgb(253, 224, 71), Paint.Align.RIGHT);
    }

    // Footer: last sync time
    long lastSyncMs = api.getSpotlightLastUpdatedMs(lbPeriod);
    String syncLine;
    // Minutes are floored and clamped at 0. For example, 125,000 ms ago → "2m ago"; under a minute
    // → "just now".
    if (lbFromServer && lastSyncMs > 0) {
        long minsAgo = Math.max(0L, (System.currentTimeMillis() - lastSyncMs) / 60000L);
        syncLine = "Synced " + (minsAgo == 0 ? "just now" : minsAgo + "m ago") + " · Auto-syncs 4×/day · Tap ↻ SYNC";
    } else {
        syncLine = "Auto-syncs 4×/day · Tap ↻ SYNC to refresh live rankings";
    }
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.DEFAULT);
    p.setColor(Color.rgb(148, 163, 184));
    p.setTextSize(9.2f * s * layoutScale);
    c.drawText(syncLine, w * 0.5f, list.bottom + 13f * s * layoutScale, p);

    drawSubScreenAdBanner(c, w, h, pad, s);
}


    /**
     * Garage: five tier cards stacked to fit the space above the back button and banner. Each
     * whole card is the hit rectangle for selecting that tier.
     */
    private void drawGarageModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "NANO RIDER GARAGE", W / 2f, top + 22 * s, 21 * s, Color.rgb(56, 189, 248));
        drawOutlinedText(c, "Upgrade CAR Card to Unlock Stronger 3D Rides!", W / 2f, top + 42 * s, 11.5f * s, Color.rgb(186, 230, 253));

        String[] carNames = {"Starter Go-Kart", "Red Trail 4x4 Jeep", "Cobalt Striped Roadster", "Titan Sky Monster 4x4", "Apex Gold Hyperbuggy"};
        String[] carReqs = {"Unlocked Default", "Requires Car Lv.2", "Requires Car Lv.4", "Requires Car Lv.6", "Requires Car Lv.9"};
        int[] colors = {Color.rgb(148, 163, 184), Color.rgb(239, 68, 68), Color.rgb(59, 130, 246), Color.rgb(56, 189, 248), Color.rgb(250, 204, 21)};

        // Card i counts as unlocked when i ≤ the highest unlocked tier, and is marked equipped
        // when it equals the active tier.
        int currentTier = engine.getUnlockedMaxCarTier();
        int activeTier = engine.getActiveCarTier();

        float cardY = top + 56 * s;
        float availableBottom = H - getSubAdReserve(s) - 56 * s;
        float spacing = 8 * s;
        float idealCardH = 102 * s;
        // Capped at 102·s. At s=1, H=820: availableBottom=702, (702-88-42)/5 = 114.4 → 102. At
        // H=700: (582-88-42)/5 ≈ 90.4.
        float cardH = Math.min(idealCardH, (availableBottom - cardY - 42 * s) / 5f);

        for (int i = 0; i < 5; i++) {
            rGarageCars[i].set(pad, cardY, W - pad, cardY + cardH);
            boolean isUnlocked = (i <= currentTier);
            boolean isActive = (i == activeTier);

            // Border precedence: equipped green, then the tier's own colour when unlocked, then
            // grey.
            drawStyledCard(c, rGarageCars[i], isActive ? Color.rgb(74, 222, 128) : (isUnlocked ? colors[i] : Color.rgb(51, 65, 85)), s);

            p.setStyle(Paint.Style.FILL);
            p.setColor(colors[i]);
            c.drawCircle(rGarageCars[i].left + 30 * s, rGarageCars[i].centerY(), 18 * s, p);
            drawOutlinedText(c, "T" + (i + 1), rGarageCars[i].left + 30 * s, rGarageCars[i].centerY() + 5 * s, 12.5f * s, Color.WHITE);

            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setColor(Color.WHITE);
            p.setTextSize(13.5f * s);
            c.drawText(carNames[i], rGarageCars[i].left + 60 * s, rGarageCars[i].top + 25 * s, p);

            p.setTypeface(Typeface.DEFAULT);
            p.setColor(isUnlocked ? Color.rgb(148, 163, 184) : Color.rgb(248, 113, 113));
            p.setTextSize(10.5f * s);
            // The stats grow linearly with the tier index; e.g. index 3 → "+45% · Boost Tank
            // +36%".
            String statStr = isUnlocked
                    ? ("Top Speed +" + (i * 15) + "% \u00b7 Boost Tank +" + (i * 12) + "%")
                    : carReqs[i];
            c.drawText(statStr, rGarageCars[i].left + 60 * s, rGarageCars[i].top + 43 * s, p);

            RectF upgradeBar = new RectF(rGarageCars[i].left + 60 * s, rGarageCars[i].bottom - 18 * s, rGarageCars[i].right - 104 * s, rGarageCars[i].bottom - 10 * s);
            p.setColor(Color.rgb(30, 41, 59));
            c.drawRoundRect(upgradeBar, 4 * s, 4 * s, p);
            p.setColor(colors[i]);
            // The fill fraction (i+1.5)/6.5 depends only on the card index: about 23% for tier 1
            // up to 85% for tier 5.
            c.drawRoundRect(new RectF(upgradeBar.left, upgradeBar.top, upgradeBar.left + upgradeBar.width() * ((i + 1.5f) / 6.5f), upgradeBar.bottom), 4 * s, 4 * s, p);

            // Only drawn; the touch handler forwards a tap anywhere on the card to
            // onSelectCarSkin(i), locked or not.
            RectF equipBtn = new RectF(rGarageCars[i].right - 94 * s, rGarageCars[i].centerY() - 15 * s, rGarageCars[i].right - 10 * s, rGarageCars[i].centerY() + 15 * s);
            p.setColor(isActive ? Color.rgb(16, 185, 129) : (isUnlocked ? Color.rgb(59, 130, 246) : Color.rgb(51, 65, 85)));
            c.drawRoundRect(equipBtn, 10 * s, 10 * s, p);
            drawOutlinedText(c, isActive ? "EQUIPPED" : (isUnlocked ? "SELECT" : "LOCKED"), equipBtn.centerX(), equipBtn.centerY() + 4 * s, 10 * s, Color.WHITE);

            cardY += cardH + spacing;
        }

        // Placed at availableBottom, right below the space the cards were sized to fit.
        rModalBack.set(pad, availableBottom, W - pad, availableBottom + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        drawSubScreenAdBanner(c, W, H, pad, s);
    }


    /**
     * Store: starter bundle and no-ads offers at the top, a 2×2 grid of coin packs filling the
     * middle, and the rewarded-ad and back buttons at the bottom. It shows no ad banner.
     */
    private void drawStoreModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "AGS NANO RIDER STORE", W / 2f, top + 24 * s, 21 * s, Color.rgb(250, 204, 21));

        // Shows the local bank alongside the api's cloud balance.
        String walletLabel = "WALLET: " + engine.coinsBank + " AGS   \u00b7   CLOUD AGS: " + api.getCloudCoins();
        drawOutlinedText(c, walletLabel, W / 2f, top + 46 * s, 12 * s, Color.WHITE);

        float starterY = top + 58 * s;
        rShopStarter.set(pad, starterY, W - pad, starterY + 54 * s);
        drawGradientButton(c, rShopStarter, "STARTER BUNDLE: +450 AGS (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ")", Color.rgb(217, 119, 6), Color.rgb(146, 64, 14), s);

        float noAdsY = starterY + 62 * s;
        rShopNoAds.set(pad, noAdsY, W - pad, noAdsY + 58 * s);
        drawGradientButton(c, rShopNoAds, monetization.areAdsRemoved() ? "VIP NO-ADS PASS \u00b7 ACTIVE FOREVER" : ("VIP NO-ADS FOREVER (" + cfg.removeAdsCoinsCost + " AGS \u00b7 +" + cfg.removeAdsBonusCoins + " BONUS)"), monetization.areAdsRemoved() ? Color.rgb(6, 95, 70) : Color.rgb(109, 40, 217), Color.rgb(30, 41, 88), s);

        float backButtonY = H - 68 * s;
        float adButtonY = backButtonY - 58 * s;
        float packsTop = noAdsY + 68 * s;
        float gap = 10 * s;
        float blockW = (W - 2 * pad - gap) * 0.5f;
        // Two rows share the space between the no-ads button and the ad button, at least 92·s
        // each. At s=1, H=820: (694-12-220-10)/2 = 226.
        float blockH = Math.max(92 * s, (adButtonY - 12 * s - packsTop - gap) * 0.5f);

        for (int i = 0; i < 4; i++) {
            int row = i / 2;
            int col = i % 2;
            float cx = col * (blockW + gap) + pad;
            float cy = packsTop + row * (blockH + gap);
            rShopPacks[i].set(cx, cy, cx + blockW, cy + blockH);

            // Reads pack entries 0–3, the same indices later passed to onBuyCoinPack.
            MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[i];
            drawStyledCard(
                    c,
                    rShopPacks[i],
                    i == 2 ? Color.rgb(250, 204, 21) : (i == 3 ? Color.rgb(192, 132, 252) : Color.rgb(56, 189, 248)),
                    s
            );

            if (pack.badge != null && !pack.badge.isEmpty()) {
                // The badge straddles the card's top edge, from 7·s above it to 10·s below.
                RectF badge = new RectF(cx + blockW * 0.2f, cy - 7 * s, cx + blockW * 0.8f, cy + 10 * s);
                p.setStyle(Paint.Style.FILL);
                p.setColor(i == 2 ? Color.rgb(250, 204, 21) : (i == 3 ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233)));
                c.drawRoundRect(badge, 7 * s, 7 * s, p);
                drawOutlinedText(c, pack.badge, badge.centerX(), badge.centerY() + 3.2f * s, 8.5f * s, Color.WHITE);
            }

            drawOutlinedText(c, pack.title, rShopPacks[i].centerX(), cy + 25 * s, 11.2f * s, Color.WHITE);
            // Art size is the smaller of 34·s and 24% of the block height.
            CoinArtRenderer.drawPackArt(c, rShopPacks[i].centerX(), cy + blockH * 0.50f, Math.min(34 * s, blockH * 0.24f), i);
            drawOutlinedText(c, "+" + pack.agsAmount + " AGS", rShopPacks[i].centerX(), cy + blockH - 27 * s, 14 * s, Color.rgb(250, 204, 21));
            drawOutlinedText(c, "BUY " + pack.priceLabel, rShopPacks[i].centerX(), cy + blockH - 9 * s, 11.5f * s, Color.rgb(74, 222, 128));
        }

        rShopAd.set(pad, adButtonY, W - pad, adButtonY + 48 * s);
        // The label includes how many rewarded views are left today, from the monetization
        // manager.
        drawGradientButton(c, rShopAd, "FREE +" + cfg.rewardedAdCoins + " AGS (WATCH AD \u00b7 " + monetization.getRemainingRewardedToday() + " LEFT)", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);

        rModalBack.set(pad, backButtonY, W - pad, backButtonY + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        // The store draws no banner, so the rectangle is emptied and the banner test in
        // handleModalTouch cannot match here.
        rSubAdBanner.setEmpty();
    }


    /**
     * Quests: a 7-day streak calendar with claim buttons, three quest cards, a back button and the
     * ad banner.
     */
    private void drawQuestsModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "DAILY STREAK & MISSIONS", W / 2f, top + 22 * s, 20 * s, Color.rgb(250, 204, 21));

        String streakLabel = "Streak: " + retention.getCurrentStreak() + " Days  \u00b7  Best: " + retention.getBestStreak() + " Days";
        drawOutlinedText(c, streakLabel, W / 2f, top + 44 * s, 12 * s, Color.rgb(148, 163, 184));

        float calendarY = top + 56 * s;
        RectF calCard = new RectF(pad, calendarY, W - pad, calendarY + 144 * s);
        boolean isClaimable = retention.canClaimDailyReward();
        drawStyledCard(c, calCard, isClaimable ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), s);

        // Seven boxes share the card width minus 12·s padding on each side and six 6·s gaps (24 +
        // 36 = 60).
        float dayWidth = (calCard.width() - 60 * s) / 7f;
        // Position within the current week; e.g. a streak of 9 → index 2 (D3). Earlier boxes draw
        // as claimed, and this box is highlighted only while today's reward is claimable.
        int todayDay = retention.getCurrentStreak() % 7;

        for (int d = 0; d < 7; d++) {
            float dx = calCard.left + 12 * s + d * (dayWidth + 6 * s);
            RectF dayBox = new RectF(dx, calendarY + 14 * s, dx + dayWidth, calendarY + 74 * s);
            boolean isToday = isClaimable && (d == todayDay);
            boolean isClaimedDay = d < todayDay;

            p.setColor(isToday ? Color.rgb(245, 158, 11) : (isClaimedDay ? Color.rgb(16, 185, 129) : Color.rgb(30, 41, 59)));
            c.drawRoundRect(dayBox, 8 * s, 8 * s, p);

            drawOutlinedText(c, "D" + (d + 1), dayBox.centerX(), dayBox.top + 22 * s, 10 * s, Color.WHITE);
            // Reads STREAK_REWARDS indices 0–6 and QUEST_* indices 0–2, so those arrays need at
            // least that many entries.
            drawOutlinedText(c, "+" + RetentionEngine.STREAK_REWARDS[d], dayBox.centerX(), dayBox.top + 48 * s, 11 * s, Color.WHITE);
        }

        float btnY = calendarY + 88 * s;
        // Claimable: two buttons, the second offering double the next reward. Otherwise both
        // rectangles are emptied so taps on the message do nothing.
        if (isClaimable) {
            int nextDayReward = retention.getNextDailyRewardCoins();
            float btnW = (calCard.width() - 34 * s) * 0.5f;
            rDaily1x.set(calCard.left + 12 * s, btnY, calCard.left + 12 * s + btnW, btnY + 42 * s);
            rDaily2x.set(rDaily1x.right + 10 * s, btnY, calCard.right - 12 * s, btnY + 42 * s);

            drawGradientButton(c, rDaily1x, "CLAIM +" + nextDayReward + " AGS", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);
            drawGradientButton(c, rDaily2x, "2X AD (+" + (nextDayReward * 2) + " AGS)", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), s);
        } else {
            rDaily1x.setEmpty();
            rDaily2x.setEmpty();
            drawOutlinedText(c, "TODAY'S BONUS CLAIMED!", calCard.centerX(), btnY + 25 * s, 13 * s, Color.rgb(74, 222, 128));
        }

        float questY = calCard.bottom + 14 * s;
        float questH = 74 * s;

        for (int i = 0; i < 3; i++) {
            float questCardY = questY + i * (questH + 9 * s);
            RectF qCard = new RectF(pad, questCardY, W - pad, questCardY + questH);
            boolean isReady = retention.isQuestReadyToClaim(i);
            boolean isClaimedQuest = retention.isQuestClaimed(i);
            int curProgress = retention.getQuestProgress(i);
            int requiredProgress = RetentionEngine.QUEST_TARGETS[i];
            int claimedReward = RetentionEngine.QUEST_REWARDS[i];

            drawStyledCard(
                    c,
                    qCard,
                    isClaimedQuest ? Color.rgb(16, 185, 129) : (isReady ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248)),
                    s
            );
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setColor(Color.WHITE);
            p.setTextSize(13 * s);
            c.drawText(RetentionEngine.QUEST_TITLES[i], qCard.left + 14 * s, questCardY + 27 * s, p);

            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(148, 163, 184));
            p.setTextSize(10.8f * s);
            c.drawText("Progress: " + curProgress + " / " + requiredProgress + "   \u00b7   Reward: +" + claimedReward + " AGS", qCard.left + 14 * s, questCardY + 50 * s, p);

            rQuestBtns[i].set(qCard.right - 88 * s, qCard.centerY() - 17 * s, qCard.right - 12 * s, qCard.centerY() + 17 * s);
            // State precedence: claimed, then ready, then in progress. The touch handler forwards
            // onClaimQuest(i) whatever the state.
            p.setColor(isClaimedQuest ? Color.rgb(30, 41, 59) : (isReady ? Color.rgb(245, 158, 11) : Color.rgb(30, 58, 138)));
            c.drawRoundRect(rQuestBtns[i], 10 * s, 10 * s, p);
            drawOutlinedText(c, isClaimedQuest ? "DONE" : (isReady ? "CLAIM" : ("+" + claimedReward + " AGS")), rQuestBtns[i].centerX(), rQuestBtns[i].centerY() + 4 * s, 10.5f * s, Color.WHITE);
        }

        // The back button sits above the space reserved for the banner.
        float backButtonY = H - getSubAdReserve(s) - 56 * s;
        rModalBack.set(pad, backButtonY, W - pad, backButtonY + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        drawSubScreenAdBanner(c, W, H, pad, s);
    }


    /**
     * The parameter named density is the same layout scale factor as s elsewhere. Rows stack
     * downward: three toggles, the account card, then REPLAY GUIDE and BACK, with the ad banner at
     * the bottom.
     */
    private void drawSettingsModal(Canvas c, int w, int h, float density) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, w, h, p);

        float currentY = 32f * density;
        drawOutlinedText(c, "SETTINGS & CLOUD ACCOUNT", w * 0.5f, currentY + 22f * density, 20f * density, Color.WHITE);
        currentY += 44f * density;

        float rowHeight = 48f * density;

        rSetSound.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        // Each toggle reads its state from the sound engine every frame, so it follows changes
        // made by the callbacks.
        drawToggleRow(c, rSetSound, "SOUND EFFECTS (SFX)", sound.isMuted() ? "MUTED" : "ACTIVE", !sound.isMuted(), density);
        currentY += rowHeight + 9f * density;

        rSetMusic.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        drawToggleRow(c, rSetMusic, "GRAND PRIX MUSIC BGM", sound.isMusicMuted() ? "MUTED" : "PLAYING", !sound.isMusicMuted(), density);
        currentY += rowHeight + 9f * density;

        rSetHaptic.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        drawToggleRow(c, rSetHaptic, "HAPTIC VIBRATION", hapticsEnabled ? "ENABLED" : "OFF", hapticsEnabled, density);
        currentY += rowHeight;

        rSetServer.setEmpty();

        float accountCardH = 178f * density;
        float accountCardY = currentY + 14f * density;
        float footerTop = h - getSubAdReserve(density);
        float authButtonTop = footerTop - 56f * density;
        float accountBottomLimit = authButtonTop - 12f * density;
        // Nominally 178·s tall, but cut off 12·s above the bottom button row on short screens.
        RectF rAcctCard = new RectF(16f * density, accountCardY, w - 16f * density, Math.min(accountCardY + accountCardH, accountBottomLimit));
        drawStyledCard(c, rAcctCard, api.isOnlineSession() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21), density);

        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(14f * density);
        c.drawText("AGS UNIFIED CLOUD WALLET", rAcctCard.left + 16f * density, rAcctCard.top + 28f * density, p);

        // Content branches on api.isLoggedIn() while the border colour uses api.isOnlineSession().
        // Each branch empties the rectangles of the buttons it does not draw.
        if (api.isLoggedIn()) {
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(74, 222, 128));
            p.setTextSize(12f * density);
            c.drawText("@" + api.getUsername() + " (" + api.getEmail() + ")", rAcctCard.left + 16f * density, rAcctCard.top + 52f * density, p);

            p.setColor(Color.rgb(250, 204, 21));
            c.drawText("GARAGE AGS: " + engine.coinsBank + " \u00b7 INVITE: " + api.getReferralCode(), rAcctCard.left + 16f * density, rAcctCard.top + 74f * density, p);

            // Three buttons share the width minus 16·s side padding and two 10·s gaps (52·s
            // total), 42·s tall above a 12·s bottom inset.
            float btnWidth = (rAcctCard.width() - 52f * density) / 3f;
            float btnH = 54f * density;
            rSetSync.set(rAcctCard.left + 16f * density, rAcctCard.bottom - btnH, rAcctCard.left + 16f * density + btnWidth, rAcctCard.bottom - 12f * density);
            rSetInvite.set(rSetSync.right + 10f * density, rAcctCard.bottom - btnH, rSetSync.right + 10f * density + btnWidth, rAcctCard.bottom - 12f * density);
            rSetSignOut.set(rSetInvite.right + 10f * density, rAcctCard.bottom - btnH, rAcctCard.right - 16f * density, rAcctCard.bottom - 12f * density);
            rSetAuth.setEmpty();

            drawGradientButton(c, rSetSync, "SYNC", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), density);
            drawGradientButton(c, rSetInvite, "INVITE/WEB", Color.rgb(5, 150, 105), Color.rgb(16, 185, 129), density);
            drawGradientButton(c, rSetSignOut, "SIGN OUT", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), density);
        } else {
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(148, 163, 184));
            p.setTextSize(11.8f * density);
            c.drawText("Connect Google/Email to save AGS & claim #1 rank!", rAcctCard.left + 16f * density, rAcctCard.top + 54f * density, p);

            rSetAuth.set(rAcctCard.left + 16f * density, rAcctCard.bottom - 56f * density, rAcctCard.right - 16f * density, rAcctCard.bottom - 12f * density);
            rSetSync.setEmpty();
            rSetInvite.setEmpty();
            rSetSignOut.setEmpty();

            drawGradientButton(c, rSetAuth, "CONNECT AGS ACCOUNT", Color.rgb(14, 165, 233), Color.rgb(124, 58, 237), density);
        }

        float ctaGap = 10f * density;
        float sideMargin = 16f * density;
        float ctaWidth = (w - sideMargin * 2f - ctaGap);
        // REPLAY GUIDE takes 42% of the row and BACK takes the rest.
        float replayWidth = ctaWidth * 0.42f;
        rSetReplayIntro.set(sideMargin, authButtonTop,
                sideMargin + replayWidth, authButtonTop + 48f * density);
        rModalBack.set(rSetReplayIntro.right + ctaGap, authButtonTop,
                w - sideMargin, authButtonTop + 48f * density);
        drawGradientButton(c, rSetReplayIntro, "REPLAY GUIDE", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), density);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), density);

        drawSubScreenAdBanner(c, w, h, sideMargin, density);
    }


    /**
     * Draws the top HUD and refreshes the hit rectangles for account, TOP 10, settings and gems
     * "+" on every call.
     */
    // ==========================================================================
    // TOP HUD (ACCOUNT | TOP 10 | SETTINGS GEAR | AGS | GEMS)
    // ==========================================================================
    private void drawTopCurrencyAndHeader(Canvas c, int w, float density) {
        // Layout: account pill and TOP 10 button stacked at the left, the gear at the right, and
        // the AGS and gem pills centred with a 12·s shift right to clear the left buttons.
        float top = 24f * density;

        // 1. ACCOUNT CLOUD LINK (Pill style at top-left)
        float accW = 84f * density; float accH = 32f * density;
        rAccount.set(12f * density, top, 12f * density + accW, top + accH);
        p.setStyle(Paint.Style.FILL);
        p.setColor(api.isOnlineSession() ? Color.argb(185, 6, 95, 70) : Color.argb(170, 30, 58, 138));
        c.drawRoundRect(rAccount, 16f * density, 16f * density, p);
        // Online players see a dot and their name cut to 7 characters; guests see SIGN IN, which
        // the touch handler routes to cloud auth.
        String accLabel = api.isOnlineSession() ? "● " + truncate(api.getUsername(), 7) : "SIGN IN";
        drawOutlinedText(c, accLabel, rAccount.centerX(), rAccount.centerY() + 4f * density, 10.5f * density, Color.WHITE);

        // 2. COMPACT CROWN TROPHY BUTTON ("TOP 10") slot
        rRankBtn.set(12f * density, top + 36f * density, 12f * density + accW, top + 64f * density);
        gradP.setShader(new LinearGradient(rRankBtn.left, rRankBtn.top, rRankBtn.left, rRankBtn.bottom,
                Color.rgb(245, 158, 11), Color.rgb(161, 72, 10), Shader.TileMode.CLAMP));
        c.drawRoundRect(rRankBtn, 14f * density, 14f * density, gradP);
        gradP.setShader(null);
        // Premium crown icon + amber-cream text (directly inside this button)
        drawKingCrown(c, rRankBtn.left + 16f * density, rRankBtn.centerY() + 0.5f * density, 7.5f * density);
        drawOutlinedText(c, "TOP 10", rRankBtn.centerX() + 9f * density, rRankBtn.centerY() + 4f * density,
                10.2f * density, Color.rgb(254, 249, 195));

        // 3. Gear settings button at the top right corner
        float gearSize = 38f * density;
        // drawRaceHud places the restart button directly below this rectangle.
        rSettings.set(w - gearSize - 12f * density, top - 1f * density, w - 12f * density, top + gearSize - 1f * density);
        p.setColor(Color.argb(165, 24, 24, 30));
        c.drawRoundRect(rSettings, 13f * density, 13f * density, p);
        drawGearIcon(c, rSettings.centerX(), rSettings.centerY(), 10.5f * density);

        // 4. AGS balance pill (centered, includes the current run's coins while racing)
        float agsW = 112f * density;
        float gemsW = 86f * density;
        float pillGap = 8f * density;
        // At a 390·s width the pills need 206·s: (390-206)/2 + 12 = 104·s, so AGS spans 104–216
        // and gems 224–310, clear of the gear at 340.
        float agsLeft = (w - (agsW + gemsW + pillGap)) * 0.5f + 12f * density;
        float pillTop = top + 2f * density;
        float agsRight = agsLeft + agsW;
        float pillBottom = pillTop + 29f * density;
        rect.set(agsLeft, pillTop, agsRight, pillBottom);
        p.setColor(Color.argb(180, 20, 20, 28));
        c.drawRoundRect(rect, 14.5f * density, 14.5f * density, p);
        CoinArtRenderer.drawAgsCoin(c, rect.left + 15f * density, rect.centerY(), 10.5f * density);
        // While RACING the label adds the current run's coins to the bank; LAUNCHING shows the
        // bank alone. formatCompact turns e.g. 15,300 into "15.3K".
        String agsLabel = formatCompact(engine.phase == NanoTrackEngine.GamePhase.RACING ? engine.coinsBank + engine.runCoins
                : engine.coinsBank) + " AGS";
        drawOutlinedText(c, agsLabel, rect.centerX() + 9f * density, rect.centerY() + 4.5f * density,
                12.2f * density, Color.rgb(254, 240, 138));

        // 5. Gems pill with a "+" button on its right edge
        float gemsLeft = agsRight + pillGap;
        rect.set(gemsLeft, pillTop, gemsLeft + gemsW, pillBottom);
        p.setColor(Color.argb(180, 20, 20, 28));
        c.drawRoundRect(rect, 14.5f * density, 14.5f * density, p);
        drawDiamondIcon(c, rect.left + 15f * density, rect.centerY(), 9.5f * density);
        drawOutlinedText(c, String.valueOf(engine.gemsBank), rect.centerX() + 1f * density, rect.centerY() + 4.5f * density,
                12.5f * density, Color.WHITE);
        // Only this circle in the gem pill is tappable, and it opens the store.
        rGemsPlus.set(rect.right - 21f * density, rect.top + 4f * density, rect.right - 3f * density,
                rect.bottom - 4f * density);
        p.setColor(Color.rgb(56, 189, 248));
        c.drawCircle(rGemsPlus.centerX(), rGemsPlus.centerY(), 9.5f * density, p);
        drawOutlinedText(c, "+", rGemsPlus.centerX(), rGemsPlus.centerY() + 4f * density, 12.5f * density, Color.WHITE);
    }


  /**
   * Shared by MENU and AIMING. Both draw the circuit title block and level arrows. AIMING adds
   * only the power meter and returns early; MENU adds the Player of the Day banner, offline
   * reward, side buttons, a prompt and the three upgrade cards, storing all their hit rectangles.
   */
  private void drawMenuAndAimOverlay(Canvas canvas, int w, int h, float s) {
    float yTop = 92f * s;
    // Falls back to a lookup by level number when the engine has no current circuit object.
    NanoTrackEngine.CircuitDef currentDef = engine.currentCircuit != null
        ? engine.currentCircuit
        : NanoTrackEngine.getCircuitDef(engine.currentLevel);

    // Circuit title, stars, name and goal, centred
    rCircuitTitlePill.set(w * 0.5f - 78f * s, yTop - 26f * s, w * 0.5f + 78f * s, yTop + 26f * s);

    drawOutlinedText(canvas, "CIRCUIT " + engine.currentLevel + (currentDef.isInfinite ? " ∞" : ""), w * 0.5f, yTop, 23f * s,
        currentDef.isInfinite ? Color.rgb(233, 213, 255) : Color.WHITE);
    drawStarRow(canvas, w * 0.5f, yTop + 13f * s, currentLevelStars, 3, 6.8f * s);

    drawOutlinedText(canvas, currentDef.name.toUpperCase(Locale.US) + " · " + engine.biome.displayName.toUpperCase(Locale.US), w * 0.5f,
        yTop + 32f * s, 9.6f * s, Color.rgb(254, 240, 138));

    // Both goal texts print the engine's time limit with no decimals.
    String goalTxt = engine.isChampionshipLevel()
        ? String.format(Locale.US, "CHAMPIONSHIP 1.5X AGS · BEAT %.0fs!", engine.raceTimeLimitSec)
        : String.format(Locale.US, "GOAL: BEAT %.0fs TO FINISH!", engine.raceTimeLimitSec);
    drawOutlinedText(canvas, goalTxt, w * 0.5f, yTop + 47f * s, 10.5f * s,
        engine.isChampionshipLevel() ? Color.rgb(250, 204, 21) : Color.rgb(125, 211, 252));

    // Level arrows < and >
    if (engine.currentLevel > 1) {
      rPrevLvl.set(w * 0.5f - 118f * s, yTop - 24f * s, w * 0.5f - 82f * s, yTop + 6f * s);
      p.setColor(Color.argb(155, 15, 23, 42));
      canvas.drawRoundRect(rPrevLvl, 10f * s, 10f * s, p);
      drawOutlinedText(canvas, "<", rPrevLvl.centerX(), rPrevLvl.centerY() + 5.5f * s, 15f * s, Color.WHITE);
    } else {
      rPrevLvl.setEmpty();
    }

    // Shown only while a higher level is unlocked; otherwise the rectangle is emptied and taps
    // there fall through.
    if (engine.currentLevel < unlockedMaxLevel) {
      rNextLvl.set(w * 0.5f + 82f * s, yTop - 24f * s, w * 0.5f + 118f * s, yTop + 6f * s);
      p.setColor(Color.argb(155, 15, 23, 42));
      canvas.drawRoundRect(rNextLvl, 10f * s, 10f * s, p);
      drawOutlinedText(canvas, ">", rNextLvl.centerX(), rNextLvl.centerY() + 5.5f * s, 15f * s, Color.WHITE);
    } else {
      rNextLvl.setEmpty();
    }

    if (engine.phase == NanoTrackEngine.GamePhase.AIMING) {
      // The banner is not drawn while aiming, so its rectangle is emptied.
      rChampFlash.setEmpty();
      float pw = 210f * s, ph = 22f * s, px = (w - pw) * 0.5f, py = h * 0.25f;
      rect.set(px, py, px + pw, py + ph);
      p.setColor(Color.argb(190, 18, 20, 30));
      canvas.drawRoundRect(rect, 11f * s, 11f * s, p);
      // Colour bands: above 0.8 purple, above 0.45 green, otherwise yellow. The label switches to
      // OVERDRIVE only above 0.82, so 0.81 shows a purple bar with "POWER 81%".
      int c = engine.pullCharge > 0.8f ? Color.rgb(192, 132, 252) : (engine.pullCharge > 0.45f ? Color.rgb(74, 222, 128) : Color.rgb(250, 204, 21));
      p.setColor(c);
      // Fill width is proportional to the charge; 0.5 fills half the track.
      canvas.drawRoundRect(new RectF(px + 3f * s, py + 3f * s, px + 3f * s + (pw - 6f * s) * engine.pullCharge, py + ph - 3f * s),
          9f * s, 9f * s, p);
      String chargeLbl = engine.pullCharge > 0.82f ? "OVERDRIVE 100%!!" : "POWER " + Math.round(engine.pullCharge * 100f) + "%";
      drawOutlinedText(canvas, chargeLbl, w * 0.5f, py - 10f * s, 17f * s, c);
      drawOutlinedText(canvas, "RELEASE TO LAUNCH!", w * 0.5f, py + ph + ph, 13f * s, Color.WHITE);
      // While aiming only the power meter is shown; upgrade cards are skipped.
      return;
    } else {
      // Player of the Day banner right under the level text
      float pillY = yTop + 55f * s;
      float bannerHFinal = 44f * s;
      rChampFlash.set(12f * s, pillY, w - 12f * s, pillY + bannerHFinal);
      // Maps sine into 0..1, so the border's green channel runs 188–222 and its blue channel
      // 21–76.
      float pulseAlpha = (float) Math.sin(System.currentTimeMillis() * 0.0042) * 0.5f + 0.5f;
      int borderCol = Color.rgb(250, (int) (188 + pulseAlpha * 34), (int) (21 + pulseAlpha * 55));
      p.setStyle(Paint.Style.FILL);
      p.setColor(Color.argb(205, 14, 21, 38));
      canvas.drawRoundRect(rChampFlash, 13f * s, 13f * s, p);
      strokeP.setStyle(Paint.Style.STROKE);
      strokeP.setStrokeWidth(2f * s);
      strokeP.setColor(borderCol);
      canvas.drawRoundRect(rChampFlash, 13f * s, 13f * s, strokeP);

      // Player of the Day info
      drawKingCrown(canvas, rChampFlash.left + 21f * s, rChampFlash.centerY() + 1f * s, 11.5f * s);
      drawOutlinedTextAlign(canvas, "PLAYER OF THE DAY · " + truncate(potdName, 10) + " · " + potdScore, rChampFlash.left + 39f * s, rChampFlash.top + 18f * s, 10.2f * s, Color.rgb(253, 224, 71), Paint.Align.LEFT);
      p.setTextAlign(Paint.Align.LEFT);
      p.setTypeface(Typeface.DEFAULT);
      p.setColor(Color.rgb(226, 232, 240));
      p.setTextSize(9.5f * s);
      canvas.drawText("\"" + truncate(potdMsg, 32) + "\"", rChampFlash.left + 39f * s, rChampFlash.bottom - 9f * s, p);

      // Top 10 scoreboard button
      RectF topTenBtn = new RectF(rChampFlash.right - 66f * s, rChampFlash.centerY() - 12f * s, rChampFlash.right - 7f * s, rChampFlash.centerY() + 12f * s);
      gradP.setShader(new LinearGradient(topTenBtn.left, topTenBtn.top, topTenBtn.left, topTenBtn.bottom, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
      canvas.drawRoundRect(topTenBtn, 8f * s, 8f * s, gradP);
      gradP.setShader(null);
      drawOutlinedText(canvas, "TOP 10 ▸", topTenBtn.centerX(), topTenBtn.centerY() + 3.8f * s, 9.5f * s, Color.WHITE);

      // Offline garage reward with 1x / 2x claim buttons
      if (offlineGarageCoins > 0) {
        RectF garBanner = new RectF(w * 0.5f - 135f * s, rChampFlash.bottom + 6f * s, w * 0.5f + 135f * s, rChampFlash.bottom + 44f * s);
        drawStyledCard(canvas, garBanner, Color.rgb(250, 204, 21), s);
        drawOutlinedText(canvas, "GARAGE: +" + offlineGarageCoins + " AGS!", garBanner.left + 84f * s, garBanner.centerY() + 4f * s, 10.5f * s, Color.rgb(253, 224, 71));
        rOffline1x.set(garBanner.right - 98f * s, garBanner.top + 5f * s, garBanner.right - 52f * s, garBanner.bottom - 5f * s);
        rOffline2x.set(garBanner.right - 48f * s, garBanner.top + 5f * s, garBanner.right - 6f * s, garBanner.bottom - 5f * s);
        p.setColor(Color.rgb(16, 185, 129));
        canvas.drawRoundRect(rOffline1x, 8f * s, 8f * s, p);
        p.setColor(Color.rgb(245, 158, 11));
        canvas.drawRoundRect(rOffline2x, 8f * s, 8f * s, p);
        drawOutlinedText(canvas, "GET", rOffline1x.centerX(), rOffline1x.centerY() + 4f * s, 9.5f * s, Color.WHITE);
        drawOutlinedText(canvas, "2X", rOffline2x.centerX(), rOffline2x.centerY() + 4f * s, 9.5f * s, Color.WHITE);
      } else {
        rOffline1x.setEmpty();
        rOffline2x.setEmpty();
      }

      // Menu buttons
      float ty = h * 0.34f;

      // Chest
      rChest.set(12f * s, ty, 74f * s, ty + 62f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rChest, 14f * s, 14f * s, p);
      drawChestGlyph(canvas, rChest.centerX(), rChest.centerY() - 8f * s, 17f * s);
      // Remaining time clamped at 0. For example, 125,000 ms → "02:05". Minutes are not wrapped,
      // so 90 minutes reads "90:00".
      long diff = Math.max(0, chestReadyAtMs - System.currentTimeMillis());
      String tLbl = diff <= 0 ? "CLAIM!" : String.format(Locale.US, "%02d:%02d", diff / 60000, (diff / 1000) % 60);
      drawOutlinedText(canvas, tLbl, rChest.centerX(), rChest.bottom - 7f * s, 10.5f * s, diff <= 0 ? Color.rgb(74, 222, 128) : Color.WHITE);

      // Quests
      rQuests.set(12f * s, ty + 70f * s, 74f * s, ty + 120f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rQuests, 14f * s, 14f * s, p);
      drawOutlinedText(canvas, "QUESTS", rQuests.centerX(), rQuests.centerY() + 4f * s, 10.5f * s, Color.rgb(253, 224, 71));

      // ⭐ QUEST RED BADGE
      int readyBadgeCount = retention != null ? retention.getReadyBadgeCount() : 0;
      if (readyBadgeCount > 0) {
        p.setColor(Color.rgb(239, 68, 68));
        canvas.drawCircle(rQuests.right - 8f * s, rQuests.top + 8f * s, 8.5f * s, p);
        drawOutlinedText(canvas, String.valueOf(readyBadgeCount), rQuests.right - 8f * s, rQuests.top + 11.5f * s, 10f * s, Color.WHITE);
      }

      // Stages menu button
      rCircuits.set(12f * s, ty + 128f * s, 74f * s, ty + 178f * s);
      p.setColor(Color.argb(175, 30, 41, 88)); // Premium Deep Indigo background
      canvas.drawRoundRect(rCircuits, 14f * s, 14f * s, p);
      strokeP.setStyle(Paint.Style.STROKE);
      strokeP.setStrokeWidth(1.5f * s);
      strokeP.setColor(Color.rgb(192, 132, 252));
      canvas.drawRoundRect(rCircuits, 14f * s, 14f * s, strokeP);
      drawOutlinedText(canvas, "STAGES", rCircuits.centerX(), rCircuits.centerY() - 2f * s, 10f * s, Color.rgb(216, 180, 254));
      drawOutlinedText(canvas, "30 + ∞", rCircuits.centerX(), rCircuits.bottom - 9f * s, 9.5f * s, Color.rgb(253, 224, 71));

      // Store
      rStore.set(w - 74f * s, ty, w - 12f * s, ty + 62f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rStore, 14f * s, 14f * s, p);
      drawStoreBasketGlyph(canvas, rStore.centerX(), rStore.centerY() - 8f * s, 16.5f * s);
      drawOutlinedText(canvas, "STORE", rStore.centerX(), rStore.bottom - 7f * s, 10.5f * s, Color.WHITE);

      // Garage
      rGarage.set(w - 74f * s, ty + 70f * s, w - 12f * s, ty + 120f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rGarage, 14f * s, 14f * s, p);
      drawOutlinedText(canvas, "GARAGE", rGarage.centerX(), rGarage.centerY() - 1f * s, 10.5f * s, Color.rgb(56, 189, 248));
      drawOutlinedText(canvas, "TIER " + (engine.getActiveCarTier() + 1), rGarage.centerX(), rGarage.bottom - 8f * s, 9.5f * s, Color.WHITE);
      // Bobs the prompt by ±3.5·s.
      float bobY = (float) Math.sin(System.currentTimeMillis() * 0.0055) * 3.5f * s;
      drawOutlinedText(canvas, "PULL BACK & RELEASE TO LAUNCH", w * 0.5f, h - 188f * s - (16f * s) + bobY, 16f * s, Color.WHITE);
    }

    // Upgrade cards
    float cardW = (w - 24f * s - 18f * s) / 3f;
    float cardH = 166f * s;
    float cardY = h - cardH - 12f * s;
    rCardSling.set(12f * s, cardY, 12f * s + cardW, cardY + cardH);
    rCardCar.set(12f * s + cardW + 9f * s, cardY, 12f * s + cardW * 2f + 9f * s, cardY + cardH);
    rCardInc.set(12f * s + (cardW + 9f * s) * 2f, cardY, 12f * s + cardW * 3f + 18f * s, cardY + cardH);

    // Each cost comes from the engine for that track's level and its base cost in config.
    drawUpgradeCard(canvas, rCardSling, "SLINGSHOT", engine.slingshotLevel, engine.getUpgradeCost(engine.slingshotLevel, cfg.slingshotBaseCost), bmpSlingshot, Color.rgb(225, 36, 56), s, false);
    drawUpgradeCard(canvas, rCardCar, "CAR", engine.carLevel, engine.getUpgradeCost(engine.carLevel, cfg.carBaseCost), bmpCar, Color.rgb(56, 165, 235), s, true);
    drawUpgradeCard(canvas, rCardInc, "INCOME", engine.incomeLevel, engine.getUpgradeCost(engine.incomeLevel, cfg.incomeBaseCost), bmpIncome, Color.rgb(245, 166, 35), s, false);
  }


    /**
     * Draws one upgrade card: name, level badge, icon, a five-tile ladder and a buy button. It
     * also stores the car arrow and showroom rectangles when isCarUpgrade is set. The grey
     * "locked" look is visual only; the card's tap still calls the upgrade callback, and the host
     * decides.
     */
    private void drawUpgradeCard(Canvas c, RectF box, String name, int lvl, int cost, Bitmap icon, int color, float s, boolean isCarUpgrade) {
        boolean locked = (engine.coinsBank < cost);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(252, 241, 212));
        c.drawRoundRect(box, 14f * s, 14f * s, p);

        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(2.4f * s);
        strokeP.setColor(Color.rgb(34, 30, 28));
        c.drawRoundRect(box, 14f * s, 14f * s, strokeP);

        drawOutlinedText(c, name, box.centerX(), box.top + 19f * s, 12.2f * s, Color.WHITE);

        // The level badge is centred on the card's top-right corner and sticks out past it.
        float bx = box.right - 4f * s;
        float by = box.top + 4f * s;
        p.setColor(Color.rgb(245, 158, 11));
        c.drawCircle(bx, by, 12f * s, p);
        strokeP.setStrokeWidth(1.8f * s);
        c.drawCircle(bx, by, 12f * s, strokeP);
        drawOutlinedText(c, String.valueOf(lvl), bx, by + 4.5f * s, 12f * s, Color.WHITE);

        rect.set(box.left + 8f * s, box.top + 25f * s, box.right - 8f * s, box.top + 96f * s);
        p.setColor(Color.rgb(244, 232, 200));
        c.drawRoundRect(rect, 9f * s, 9f * s, p);

        if (icon != null) {
            // The car icon is drawn smaller and 5·s higher to leave room for the tier pill below
            // it.
            float scale = isCarUpgrade ? 0.78f : 0.92f;
            float boxSide = Math.min(rect.width(), rect.height()) * scale;
            float drawCy = rect.centerY();
            if (isCarUpgrade) drawCy -= 5f * s;
            c.drawBitmap(icon, null, new RectF(rect.centerX() - boxSide * 0.5f, drawCy - boxSide * 0.5f, rect.centerX() + boxSide * 0.5f, drawCy + boxSide * 0.5f), null);
        }

        // Showroom navigation arrows on the car upgrade card
        if (isCarUpgrade) {
            float arrW = 20f * s;
            rCarPrev.set(rect.left + 2f * s, rect.top + 14f * s, rect.left + 2f * s + arrW, rect.bottom - 18f * s);
            rCarNext.set(rect.right - 2f * s - arrW, rect.top + 14f * s, rect.right - 2f * s, rect.bottom - 18f * s);
            rCarShowroom.set(rCarPrev.right, rect.top, rCarNext.left, rect.bottom);

            // With only tier 0 unlocked the arrows are dimmed, and the touch handler opens the
            // garage instead of cycling.
            boolean unlocked = engine.getUnlockedMaxCarTier() > 0;
            p.setColor(unlocked ? Color.argb(215, 30, 41, 59) : Color.argb(115, 71, 85, 105));
            c.drawRoundRect(rCarPrev, 6f * s, 6f * s, p);
            c.drawRoundRect(rCarNext, 6f * s, 6f * s, p);
            drawOutlinedText(c, "<", rCarPrev.centerX(), rCarPrev.centerY() + 4.5f * s, 12f * s, Color.WHITE);
            drawOutlinedText(c, ">", rCarNext.centerX(), rCarNext.centerY() + 4.5f * s, 12f * s, Color.WHITE);

            float btnW = 36f * s; 
            RectF btnRect = new RectF(rect.centerX() - btnW, rect.bottom - 15f * s, rect.centerX() + btnW, rect.bottom - 2f * s);
            p.setColor(Color.rgb(30, 58, 138));
            c.drawRoundRect(btnRect, 6f * s, 6f * s, p);
            drawOutlinedText(c, "GARAGE T" + (engine.getActiveCarTier() + 1) + "/5", btnRect.centerX(), btnRect.centerY() + 3.2f * s, 7.6f * s, Color.rgb(186, 230, 253));
        }

        // 5-tile level ladder
        int stage = ((lvl - 1) % 5) + 1;
        float gap = 3f * s;
        float tileW = (box.width() - 18f * s - gap * 4f) / 5f;
        float tileY = box.top + 102f * s;
        for (int i = 0; i < 5; i++) {
            float tx = box.left + 9f * s + i * (tileW + gap);
            p.setColor(i < stage ? color : Color.rgb(212, 189, 152));
            c.drawRoundRect(new RectF(tx, tileY, tx + tileW, tileY + 13f * s), 4f * s, 4f * s, p);
        }

        // Buy button
        rect.set(box.left + 8f * s, box.bottom - 44f * s, box.right - 8f * s, box.bottom - 8f * s);
        // Greyed when the bank holds less than the cost.
        p.setColor(locked ? Color.rgb(148, 163, 184) : color);
        c.drawRoundRect(rect, 10f * s, 10f * s, p);
        strokeP.setStrokeWidth(1.8f * s);
        c.drawRoundRect(rect, 10f * s, 10f * s, strokeP);
        drawOutlinedText(c, "UPGRADE", rect.centerX(), rect.top + 14.5f * s, 10.5f * s, Color.WHITE);
        CoinArtRenderer.drawAgsCoin(c, rect.centerX() - 22f * s, rect.bottom - 10f * s, 5.8f * s);
        drawOutlinedText(c, cost + " AGS", rect.centerX() + 7f * s, rect.bottom - 6f * s, 10.5f * s, Color.WHITE);
    }


    // ═══ Race HUD ═════════════════════════════════════════════════════════════
    private void drawRaceHud(Canvas c, int w, int h, float s) {
        // R (restart) button below the settings button
        rRestart.set(rSettings.left, rSettings.bottom + 10f * s, rSettings.right, rSettings.bottom + 50f * s);
        // Race HUD: restart button, distance, countdown, banner, magnet and combo text, boost
        // gauge, speedometer and a vertical track progress bar. rRestart uses rSettings from this
        // frame's top bar, so it sits right under the gear.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(160, 24, 24, 30));
        c.drawRoundRect(rRestart, 13f * s, 13f * s, p);
        drawOutlinedText(c, "R", rRestart.centerX(), rRestart.centerY() + 6f * s, 16f * s, Color.WHITE);

        // Distance read-out (top center)
        String distStr = engine.getDistanceMeters() + "m";
        drawOutlinedText(c, distStr, w * 0.5f, 88f * s, 22f * s, Color.WHITE);

        // Countdown timer (top center, right below distance); pulses when time is low
        boolean warning = engine.raceTimerSec <= 5.5f;
        // At or below 5.5 s the pill grows by up to 9%, pulsing with |sin| about every 262 ms
        // (π/0.012).
        float scaleT = warning ? 1f + 0.09f * (float)Math.abs(Math.sin(System.currentTimeMillis() * 0.012)) : 1f;
        RectF timerRect = new RectF(w * 0.5f - 54f * s * scaleT, 96f * s, w * 0.5f + 54f * s * scaleT, 124f * s);
        p.setStyle(Paint.Style.FILL);
        p.setColor(warning ? Color.argb(225, 185, 28, 28) : Color.argb(185, 15, 23, 42));
        c.drawRoundRect(timerRect, 14f * s, 14f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.8f * s);
        strokeP.setColor(warning ? Color.rgb(254, 202, 202) : Color.rgb(56, 189, 248));
        c.drawRoundRect(timerRect, 14f * s, 14f * s, strokeP);
        drawOutlinedText(c, String.format(Locale.US, "%.1fs", engine.raceTimerSec), timerRect.centerX(), timerRect.centerY() + 5.5f * s, 16f * s * scaleT, warning ? Color.rgb(254, 226, 226) : Color.WHITE);

        // Fading banner text
        if (engine.hudBannerTimer > 0f && engine.hudBannerText != null && !engine.hudBannerText.isEmpty()) {
            // The banner stays opaque until its last 0.5 s and then fades; e.g. 0.25 s left →
            // alpha 0.5 (127).
            float alpha = Math.min(1f, engine.hudBannerTimer * 2f);
            int bannerColor = (engine.nitroTimer > 0f) ? Color.rgb(192, 132, 252) : Color.rgb(253, 224, 71);
            drawOutlinedText(c, engine.hudBannerText, w * 0.5f, 152f * s, 17f * s, Color.argb((int)(alpha * 255), Color.red(bannerColor), Color.green(bannerColor), Color.blue(bannerColor)));
        }

        // Magnet status
        if (engine.magnetTimer > 0f) {
            drawOutlinedText(c, String.format(Locale.US, "MAGNET %.1fs", engine.magnetTimer), w * 0.5f, 174f * s, 13f * s, Color.rgb(56, 225, 255));
        }

        // The combo shows only from 4 hits.
        if (engine.comboCount >= 4) {
            drawOutlinedText(c, "COMBO x" + engine.comboCount, 58f * s, 108f * s, 13f * s, Color.rgb(253, 224, 71));
        }

        // Fuel gauge (BOOST) — bottom-left
        int fuel = engine.getFuelPercent();
        // Fill is the fuel percentage of the track width. It turns red under 25% and purple during
        // nitro; e.g. 40 fills 40%.
        float fHudX = 16f * s;
        float fHudY = h - 146f * s;
        float fHudW = 104f * s;
        float fHudH = 15f * s;
        rect.set(fHudX, fHudY, fHudX + fHudW, fHudY + fHudH);
        p.setColor(Color.argb(190, 22, 20, 24));
        c.drawRoundRect(rect, 7.5f * s, 7.5f * s, p);
        int fColor = fuel < 25 ? Color.rgb(239, 68, 68) : (engine.nitroTimer > 0f ? Color.rgb(192, 132, 252) : Color.rgb(74, 222, 128));
        p.setColor(fColor);
        c.drawRoundRect(new RectF(fHudX + 2f * s, fHudY + 2f * s, fHudX + 2f * s + (fHudW - 4f * s) * (fuel / 100f), fHudY + fHudH - 2f * s), 6f * s, 6f * s, p);
        drawOutlinedText(c, "BOOST " + fuel + "%", fHudX + fHudW * 0.5f, fHudY - 6f * s, 11f * s, fColor);

        // Speedometer — bottom-left
        float speedometerCx = 66f * s;
        float speedometerCy = h - 78f * s;
        float spR = 44f * s;
        p.setColor(Color.argb(175, 88, 72, 60));
        c.drawCircle(speedometerCx, speedometerCy, spR, p);
        strokeP.setColor(Color.rgb(28, 22, 20));
        strokeP.setStrokeWidth(2.6f * s);
        c.drawCircle(speedometerCx, speedometerCy, spR, strokeP);
        rect.set(speedometerCx - spR + 7f * s, speedometerCy - spR + 7f * s, speedometerCx + spR - 7f * s, speedometerCy + spR - 7f * s);
        strokeP.setStrokeWidth(7f * s);
        strokeP.setColor(Color.rgb(55, 45, 38));
        c.drawArc(rect, 135f, 270f, false, strokeP);
        // Speed fills a 270° arc starting at 135°, capped at 145 km/h; e.g. 87 km/h → 0.6 → 162°.
        float speedFraction = Math.min(1f, engine.runDisplayKmh / 145f);
        strokeP.setColor(engine.nitroTimer > 0f ? Color.rgb(192, 132, 252) : Color.rgb(56, 225, 255));
        c.drawArc(rect, 135f, speedFraction * 270f, false, strokeP);
        drawOutlinedText(c, String.valueOf(engine.runDisplayKmh), speedometerCx, speedometerCy + 5f * s, 21f * s, Color.WHITE);
        drawOutlinedText(c, "km/h", speedometerCx, speedometerCy + 22f * s, 11.5f * s, Color.rgb(226, 232, 240));

        // Track progress bar (right edge of screen)
        float ptY = h * 0.34f;
        // The bar runs from 34% to 72% of the view height at the right edge; progress fills it
        // from the bottom.
        float pbY = h * 0.72f;
        float pbX = w - 26f * s;
        rect.set(pbX - 5.5f * s, ptY, pbX + 5.5f * s, pbY);
        p.setColor(Color.argb(190, 82, 54, 34));
        c.drawRoundRect(rect, 5f * s, 5f * s, p);
        strokeP.setColor(Color.rgb(25, 20, 18));
        strokeP.setStrokeWidth(2f * s);
        c.drawRoundRect(rect, 5f * s, 5f * s, strokeP);

        float progress = engine.getProgressPercent() / 100f;
        float fillH = (pbY - ptY);
        // For example, 50% progress puts the fill top midway up the bar; the car marker and
        // percent label follow this y.
        float fillTop = pbY - progress * fillH;
        p.setColor(Color.rgb(56, 189, 248));
        c.drawRoundRect(new RectF(pbX - 11f * s * 0.35f, fillTop, pbX + 11f * s * 0.35f, pbY), 4f * s, 4f * s, p);

        // Checkered flag at the top of the bar
        rect.set(pbX - 12f * s, ptY - 16f * s, pbX + 12f * s, ptY);
        p.setColor(Color.WHITE);
        c.drawRect(rect, p);
        // Two black quarters on white form the checkered flag.
        p.setColor(Color.BLACK);
        c.drawRect(rect.left, rect.top, rect.centerX(), rect.centerY(), p);
        c.drawRect(rect.centerX(), rect.centerY(), rect.right, rect.bottom, p);

        // Three fixed checkpoints up the bar, drawn larger once engine.diamondReached marks them;
        // that array needs at least three entries.
        float[] diamondFractions = {0.28f, 0.56f, 0.84f};
        for (int i = 0; i < diamondFractions.length; i++) {
            float diamondY = pbY - fillH * diamondFractions[i];
            drawDiamondIcon(c, pbX, diamondY, engine.diamondReached[i] ? 10.5f * s : 8.5f * s);
        }
        // Car marker
        p.setColor(Color.rgb(37, 99, 235));
        c.drawRoundRect(new RectF(pbX - 7f * s, fillTop - 10f * s, pbX + 7f * s, fillTop + 10f * s), 4f * s, 4f * s, p);
        drawOutlinedText(c, engine.getProgressPercent() + "%", pbX, fillTop + 23f * s, 11.5f * s, Color.WHITE);
    }


    // ═══ Result Popup ═════════════════════════════════════════════════════════
    private void drawResultPopup(Canvas c, int w, int h, float s) {
        // A win on the last handcrafted circuit adds an endless-unlock strip. Panel heights: 248·s
        // for that win, 226·s for other wins, 268·s for losses, which need room for two offer
        // buttons.
        boolean isSkyWin = engine.runVictory && engine.currentLevel == NanoTrackEngine.HANDCRAFTED_COUNT;
        float bW = Math.min(w - 36f * s, 304f * s);
        float bH = (engine.runVictory ? (isSkyWin ? 248f : 226f) : 268f) * s;
        float bX = (w - bW) * 0.5f;
        float bY = h * 0.36f;
        rect.set(bX, bY, bX + bW, bY + bH);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(226, 20, 22, 34));
        c.drawRoundRect(rect, 22f * s, 22f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setColor(isSkyWin ? Color.rgb(192, 132, 252) : Color.argb(155, 255, 255, 255));
        strokeP.setStrokeWidth(2.2f * s);
        c.drawRoundRect(rect, 22f * s, 22f * s, strokeP);

        String levelLabel = engine.currentLevel > NanoTrackEngine.HANDCRAFTED_COUNT ? engine.currentLevel + " ∞" : String.valueOf(engine.currentLevel);
        // Win text shows the timer with one decimal; loss text names time-out or empty boost with
        // the progress reached.
        String resTxt = engine.runVictory ? String.format(Locale.US, "CIRCUIT %s CLEAR! (%.1fs)", levelLabel, engine.raceTimerSec) : 
                             (engine.timeoutLoss ? "TIME'S UP AT " : "OUT OF BOOST AT ") + engine.getProgressPercent() + "%!";
        int resColor = engine.runVictory ? Color.rgb(134, 239, 172) : Color.rgb(248, 113, 113);
        // Stars are drawn only on a win, above the panel.
        if (engine.runVictory) drawStarRow(c, w * 0.5f, bY - 20f * s, engine.computeRunStars(), 3, 14.5f * s);
        drawOutlinedText(c, resTxt, w * 0.5f, bY + 34f * s, 16.5f * s, resColor);

        drawOutlinedText(c, "Earned:", w * 0.5f, bY + 64f * s, 16.5f * s, Color.WHITE);
        drawOutlinedText(c, "+" + engine.runCoins + " AGS", w * 0.5f + 12f * s, bY + 100f * s, 25f * s, Color.rgb(254, 240, 138));
        CoinArtRenderer.drawAgsCoin(c, w * 0.5f - 64f * s, bY + 92f * s, 13f * s);

        float cy = bY + 118f * s;
        // Endless circuit unlock banner after clearing circuit 30
        if (isSkyWin) {
            RectF endlessBox = new RectF(bX + 22f * s, cy - 2f * s, bX + bW - 22f * s, cy + 24f * s);
            gradP.setShader(new LinearGradient(endlessBox.left, endlessBox.top, endlessBox.left, endlessBox.bottom, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
            c.drawRoundRect(endlessBox, 10f * s, 10f * s, gradP);
            gradP.setShader(null);
            drawOutlinedText(c, "∞  ENDLESS PRO CIRCUIT UNLOCKED!", endlessBox.centerX(), endlessBox.centerY() + 4f * s, 10.5f * s, Color.rgb(254, 240, 138));
            cy += 30f * s;
        }
        // Revive offer only on a loss, while it hasn't been used yet
        if (!engine.runVictory && !engine.fuelReviveUsed) {
            rReviveBtn.set(bX + 22f * s, cy, bX + bW - 22f * s, cy + 46f * s);
            drawGradientButton(c, rReviveBtn, "FREE +8s OVERTIME & NITRO (AD)", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
            cy += 56f * s;
            // Triple AGS rewarded ad
            rTripleBtn.set(bX + 22f * s, cy, bX + bW - 22f * s, cy + 46f * s);
            drawGradientButton(c, rTripleBtn, engine.tripleAdUsed ? "3X AGS CLAIMED!" : "3X  TRIPLE AGS", engine.tripleAdUsed ? Color.rgb(120, 113, 108) : Color.rgb(250, 204, 21), Color.rgb(217, 119, 6), s);
        } else {
            rReviveBtn.setEmpty();
            rTripleBtn.set(bX + 24f * s, cy + 6f * s, bX + bW - 24f * s, cy + 54f * s);
            drawGradientButton(c, rTripleBtn, engine.tripleAdUsed ? "3X AGS CLAIMED!" : "3X  TRIPLE AGS", engine.tripleAdUsed ? Color.rgb(120, 113, 108) : Color.rgb(250, 204, 21), Color.rgb(217, 119, 6), s);
        }

        // Next circuit / garage button below the panel
        rContinueBtn.set(bX + 24f * s, bY + bH + 14f * s, bX + bW - 24f * s, bY + bH + 62f * s);
        // A win offers the next circuit, marked ∞ past the handcrafted count; a loss offers the
        // garage, though both call onContinueAfterResult.
        drawGradientButton(c, rContinueBtn, engine.runVictory ? "NEXT CIRCUIT " + (engine.currentLevel + 1) + ((engine.currentLevel + 1 > NanoTrackEngine.HANDCRAFTED_COUNT) ? " ∞" : "") : "UPGRADE GARAGE", Color.rgb(74, 222, 128), Color.rgb(22, 163, 74), s);

        // Stage map button
        rResultStagesBtn.set(bX + 24f * s, rContinueBtn.bottom + 10f * s, bX + bW - 24f * s, rContinueBtn.bottom + 50f * s);
        drawGradientButton(c, rResultStagesBtn, "STAGES MAP (30 + ∞)", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
    }


    /**
     * Routes each event to exactly one layer: splash swallows all input, onboarding and modals
     * react only to presses, and otherwise presses are hit-tested against the top bar and the
     * phase's buttons. A press that hits nothing starts an aim in MENU or a steer drag while
     * racing; moves and releases then drive that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // Consumes everything so nothing reaches the game during the splash.
        if (activeScreen == Screen.SPLASH) {
            return true;
        }

        // SKIP and finishing the last step do the same three things: stop the showcase demo, set
        // up the menu level under the engine lock, and report completion.
        if (activeScreen == Screen.ONBOARDING) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (rOnboardSkip.contains(x, y)) {
                    activeScreen = Screen.NONE;
                    synchronized (engine) {
                        engine.showcaseDemo = false;
                        engine.setupMenuLevel(engine.currentLevel);
                    }
                    if (this.actions != null) {
                        this.actions.onOnboardingCompleted();
                    }
                } else if (rOnboardNext.contains(x, y)) {
                    if (onboardStep < 2) {
                        onboardStep++;
                    } else {
                        activeScreen = Screen.NONE;
                        synchronized (engine) {
                            engine.showcaseDemo = false;
                            engine.setupMenuLevel(engine.currentLevel);
                        }
                        if (this.actions != null) {
                            this.actions.onOnboardingCompleted();
                        }
                    }
                }
            }
            return true;
        }

        // Modals get presses only; moves and releases are consumed without changing the drag
        // flags.
        if (activeScreen != Screen.NONE) {
            if (action == MotionEvent.ACTION_DOWN) {
                handleModalTouch(x, y);
            }
            return true;
        }

        // Hit tests run in order and the first match returns, so where rectangles overlap the
        // earlier check wins. The top bar is tested before anything that depends on the phase, but
        // for the menu's '<' arrow, which is drawn over the right end of TOP 10.
        if (action == MotionEvent.ACTION_DOWN) {
            // The gear opens settings in every phase.
            if (rSettings.contains(x, y)) {
                activeScreen = Screen.SETTINGS;
                return true;
            }
            // Online players go to settings; guests trigger cloud sign-in.
            if (rAccount.contains(x, y)) {
                if (api.isOnlineSession()) {
                    activeScreen = Screen.SETTINGS;
                } else if (actions != null) {
                    actions.onOpenCloudAuth();
                }
                return true;
            }
            if (engine.phase == NanoTrackEngine.GamePhase.MENU && !rPrevLvl.isEmpty() && rPrevLvl.contains(x, y)) {
                if (actions != null) actions.onPrevLevel();
                return true;
            }
            // Reopens the board on the last chosen period.
            if (rRankBtn.contains(x, y)) {
                openLeaderboard(lbPeriod);
                return true;
            }
            // Gem readout opens the Store.
            if (rGemsPlus.contains(x, y)) {
                activeScreen = Screen.STORE;
                return true;
            }

            // MENU order matters where rectangles overlap: the car arrows and showroom sit inside
            // the car card, so they are tested before rCardCar.
            if (engine.phase == NanoTrackEngine.GamePhase.MENU) {
                // Champion highlight opens the daily leaderboard.
                if (!rChampFlash.isEmpty() && rChampFlash.contains(x, y)) {
                    openLeaderboard("DAILY");
                    return true;
                }
                if (rCardSling.contains(x, y)) { if (actions != null) actions.onUpgradeSlingshot(); return true; }
                // Cycles down with wrap-around; e.g. max tier 3 and active 0 → 3. With only tier 0
                // unlocked it opens the garage instead.
                if (rCarPrev.contains(x, y)) {
                    int maxTier = engine.getUnlockedMaxCarTier();
                    if (maxTier <= 0) activeScreen = Screen.GARAGE;
                    else if (actions != null) {
                        int active = engine.getActiveCarTier();
                        int prev = (active > 0) ? active - 1 : maxTier;
                        actions.onSelectCarSkin(prev);
                    }
                    return true;
                }
                // Cycles up with wrap-around via modulo; e.g. active 3 with max 3 → (4 % 4) = 0.
                if (rCarNext.contains(x, y)) {
                    int maxTier = engine.getUnlockedMaxCarTier();
                    if (maxTier <= 0) activeScreen = Screen.GARAGE;
                    else if (actions != null) {
                        int active = engine.getActiveCarTier();
                        int next = (active + 1) % (maxTier + 1);
                        actions.onSelectCarSkin(next);
                    }
                    return true;
                }
                if (rCarShowroom.contains(x, y)) {
                    activeScreen = Screen.GARAGE;
                    return true;
                }
                if (rCardCar.contains(x, y)) { if (actions != null) actions.onUpgradeCar(); return true; }
                if (rCardInc.contains(x, y)) { if (actions != null) actions.onUpgradeIncome(); return true; }
                if (!rOffline1x.isEmpty() && rOffline1x.contains(x, y)) {
                    if (actions != null) actions.onClaimOfflineGarage(false);
                    return true;
                }
                if (!rOffline2x.isEmpty() && rOffline2x.contains(x, y)) {
                    if (actions != null) actions.onClaimOfflineGarage(true);
                    return true;
                }
                if (rChest.contains(x, y)) { if (actions != null) actions.onClaimChest(); return true; }
                
                if (rQuests.contains(x, y)) { activeScreen = Screen.QUESTS; return true; }
                if (rCircuits.contains(x, y)) { openStageBrowser(); return true; }
                if (rStore.contains(x, y)) { activeScreen = Screen.STORE; return true; }
                if (rGarage.contains(x, y)) { activeScreen = Screen.GARAGE; return true; }

                if (!rNextLvl.isEmpty() && rNextLvl.contains(x, y)) {
                    if (actions != null) actions.onNextLevel();
                    return true;
                }
                if (rCircuitTitlePill.contains(x, y)) { openStageBrowser(); return true; }

                // A press on empty space starts aiming. lastTouchY anchors the first delta, and
                // deltas are forwarded once the engine reports AIMING.
                lastTouchY = y; lastTouchX = x; draggingAim = true;
                if (actions != null) actions.onAimBegin();
                return true;
            } else if (engine.phase == NanoTrackEngine.GamePhase.LAUNCHING || engine.phase == NanoTrackEngine.GamePhase.RACING) {
                // Apart from restart, any press while racing starts a steer drag.
                if (rRestart.contains(x, y)) {
                    if (actions != null) actions.onRestartRun();
                    return true;
                }
                lastTouchX = x; draggingSteer = true;
                return true;
            } else if (engine.phase == NanoTrackEngine.GamePhase.RESULT) {
                // Mirrors the conditions under which the popup drew the revive button.
                if (!engine.runVictory && !engine.fuelReviveUsed && !rReviveBtn.isEmpty()
                        && rReviveBtn.contains(x, y)) {
                    if (actions != null) actions.onReviveFuelAd();
                    return true;
                }
                // Ignored once the triple reward has been used, although the button is still
                // drawn.
                if (!engine.tripleAdUsed && rTripleBtn.contains(x, y)) {
                    if (actions != null) actions.onTripleReward();
                    return true;
                }
                if (rContinueBtn.contains(x, y)) {
                    if (actions != null) actions.onContinueAfterResult();
                    return true;
                }
                if (rResultStagesBtn.contains(x, y)) {
                    openStageBrowser();
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (draggingAim && engine.phase == NanoTrackEngine.GamePhase.AIMING) {
                // For example, an 82 px downward drag on an 820 px view sends +0.1.
                float dY = y - lastTouchY;
                lastTouchY = y;
                if (actions != null && getHeight() > 0) {
                    actions.onAimDelta(dY / getHeight());
                }
                return true;
            } else if (draggingSteer) {
                // Positive dx means a rightward drag.
                float dx = x - lastTouchX;
                lastTouchX = x;
                if (actions != null && getWidth() > 0) {
                    actions.onSteerDrag(dx / getWidth());
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release is reported only for an aim drag; the steer flag is cleared either way.
            if (draggingAim) {
                draggingAim = false;
                if (actions != null) actions.onAimRelease();
            }
            draggingSteer = false;
        }
        return true;
    }


    /**
     * Back is tested first, then the ad banner, then the buttons of the open screen. Back simply
     * closes the modal.
     */
    private void handleModalTouch(float x, float y) {
        if (rModalBack.contains(x, y)) {
            activeScreen = Screen.NONE;
            return;
        }
        // Only while ads are not removed and the banner rectangle was laid out.
        if (!monetization.areAdsRemoved() && !rSubAdBanner.isEmpty() && rSubAdBanner.contains(x, y)) {
            activeScreen = Screen.STORE;
            return;
        }

        if (activeScreen == Screen.GARAGE) {
            // Cards are stacked with gaps, so at most one matches; the tier is forwarded locked or
            // not.
            for (int i = 0; i < 5; i++) {
                if (rGarageCars[i].contains(x, y)) {
                    if (actions != null) actions.onSelectCarSkin(i);
                }
            }
        } else if (activeScreen == Screen.STORE) {
            if (rShopStarter.contains(x, y)) { if (actions != null) { actions.onBuyStarterBundle(); return; } }
            if (rShopNoAds.contains(x, y)) { if (actions != null) { actions.onBuyNoAds(); return; } }
            if (rShopAd.contains(x, y)) { if (actions != null) { actions.onWatchRewardedStore(); return; } }
            // Forwards the pack index that matches COIN_PACKS.
            for (int i = 0; i < 4; i++) {
                if (rShopPacks[i].contains(x, y)) { if (actions != null) { actions.onBuyCoinPack(i); } }
            }
        } else if (activeScreen == Screen.QUESTS) {
            // The claim buttons exist only while the daily reward was claimable at the last draw.
            if (!rDaily1x.isEmpty() && rDaily1x.contains(x, y)) { if (actions != null) { actions.onClaimDailyStreak(false); return; } }
            if (!rDaily2x.isEmpty() && rDaily2x.contains(x, y)) { if (actions != null) { actions.onClaimDailyStreak(true); return; } }
            for (int i = 0; i < 3; i++) {
                if (rQuestBtns[i].contains(x, y)) { if (actions != null) { actions.onClaimQuest(i); } }
            }
        } else if (activeScreen == Screen.SETTINGS) {
            if (rSetSound.contains(x, y)) { if (actions != null) { actions.onToggleSound(); return; } }
            if (rSetMusic.contains(x, y)) { if (actions != null) { actions.onToggleMusic(); return; } }
            if (rSetHaptic.contains(x, y)) { if (actions != null) { actions.onToggleHaptics(); return; } }
            if (rSetServer.contains(x, y)) { if (actions != null) { actions.onOpenServerUrlDialog(); return; } }
            if (!rSetAuth.isEmpty() && rSetAuth.contains(x, y)) { if (actions != null) { actions.onOpenCloudAuth(); return; } }
            if (!rSetInvite.isEmpty() && rSetInvite.contains(x, y)) { if (actions != null) { actions.onOpenInviteAndWeb(); return; } }
            if (!rSetSync.isEmpty() && rSetSync.contains(x, y)) { if (actions != null) { actions.onSyncWallet(); return; } }
            if (!rSetSignOut.isEmpty() && rSetSignOut.contains(x, y)) { if (actions != null) { actions.onSignOut(); return; } }
            // Restarts the guide at step 0. onDraw turns the showcase demo back on next frame,
            // because onboarding counts as showcase.
            if (rSetReplayIntro.contains(x, y)) {
                onboardStep = 0;
                activeScreen = Screen.ONBOARDING;
                return;
            }
        } else if (activeScreen == Screen.LEADERBOARD) {
            // Manual sync is throttled to one request per 15 s; e.g. a tap 9 s after the last sent
            // request shows a toast and sends nothing. Only a sent request moves the timer.
            if (rLbRefresh.contains(x, y)) {
                long now = System.currentTimeMillis();
                if (now - lastManualLbRefreshMs < 15_000L) {
                    Toast.makeText(getContext(), "Already up to date — try again in a few seconds", Toast.LENGTH_SHORT).show();
                    return;
                }
                lastManualLbRefreshMs = now;
                if (actions != null) {
                    actions.onLoadSpotlight(lbPeriod, true, true);
                }
                return;
            }
            String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
            for (int i = 0; i < 3; i++) {
                // Switching tabs requests a non-forced load of the new period; the loading flag is
                // left as it was.
                if (rLbTabs[i].contains(x, y)) {
                    lbPeriod = periods[i];
                    if (actions != null) {
                        actions.onLoadSpotlight(lbPeriod, false, false);
                    }
                    return;
                }
            }
            if (!rLbSignIn.isEmpty() && rLbSignIn.contains(x, y)) {
                if (actions != null) {
                    actions.onOpenCloudAuth();
                }
                return;
            }
            if (!rLbEditMsg.isEmpty() && rLbEditMsg.contains(x, y)) {
                if (actions != null) {
                    actions.onEditChampionMessage(lbPeriod);
                }
                return;
            }
            if (!rLbReportMsg.isEmpty() && rLbReportMsg.contains(x, y)) {
                if (actions != null) {
                    actions.onReportChampionMessage(lbPeriod);
                }
            }
        } else if (activeScreen == Screen.STAGES) {
            // Same page limit as the one drawStagesModal uses to shade NEXT.
            int maxPages = Math.max(2, (unlockedMaxLevel / 15) + 1);
            if (rStagePrev.contains(x, y)) {
                if (stageBrowserPage > 0) stageBrowserPage--;
                return;
            }
            if (rStageNext.contains(x, y)) {
                if (stageBrowserPage < maxPages) stageBrowserPage++;
                return;
            }
            // PLAY closes the browser and starts the selected level.
            if (rStagePlay.contains(x, y)) {
                activeScreen = Screen.NONE;
                if (actions != null) {
                    actions.onSelectCircuit(selectedCircuitLevel);
                }
                return;
            }
            // Unlocked tiles take two taps: the first selects, the second starts. Locked tiles
            // show a toast. For example, with 12 unlocked, tapping 14 says to clear 13; tapping an
            // endless tile before the handcrafted set is cleared gives the endless message.
            int startLevel = stageBrowserPage * 15 + 1;
            for (int i = 0; i < 15; i++) {
                if (rStageTiles[i].contains(x, y)) {
                    int levelNo = startLevel + i;
                    
                    // PROGRESSION LOCK CHECK
                    if (levelNo <= unlockedMaxLevel) {
                        if (selectedCircuitLevel == levelNo) {
                            // Second tap on the selected tile starts the circuit.
                            activeScreen = Screen.NONE;
                            if (actions != null) {
                                actions.onSelectCircuit(levelNo);
                            }
                        } else {
                            selectedCircuitLevel = levelNo;
                            // First tap only selects the tile.
                        }
                    } else {
                        if (levelNo > NanoTrackEngine.HANDCRAFTED_COUNT && unlockedMaxLevel <= NanoTrackEngine.HANDCRAFTED_COUNT) {
                            Toast.makeText(getContext(), "Clear Circuit 30 to unlock ∞ Endless Pro Circuits!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Clear Circuit " + (levelNo - 1) + " to unlock Circuit " + levelNo, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }
            }
        }
    }


    // ====================================================================================
    // DRAWING HELPERS
    // ====================================================================================

    private void drawStyledCard(Canvas canvas, RectF rect, int borderColor, float s) {
        // Base card used across modals: dark fill with a 2·s coloured border and 14·s corners.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(17, 24, 39));
        canvas.drawRoundRect(rect, 14f * s, 14f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(2f * s);
        strokeP.setColor(borderColor);
        canvas.drawRoundRect(rect, 14f * s, 14f * s, strokeP);
    }


    private void drawToggleRow(Canvas canvas, RectF rect, String label, String stateText, boolean active, float s) {
        // Border and state pill are green when active and slate when not.
        int rowColor = active ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105);
        drawStyledCard(canvas, rect, rowColor, s);
        
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(12.8f * s);
        canvas.drawText(label, rect.left + 14f * s, rect.centerY() + 4.5f * s, p);
        
        RectF br = new RectF(rect.right - 88f * s, rect.centerY() - 13f * s, rect.right - 12f * s, rect.centerY() + 13f * s);
        p.setColor(active ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(br, 9f * s, 9f * s, p);
        drawOutlinedText(canvas, stateText, br.centerX(), br.centerY() + 4f * s, 10.5f * s, Color.WHITE);
    }


    private void drawGradientButton(Canvas canvas, RectF rect, String text, int colorTop, int colorBottom, float s) {
        // Vertical gradient from colorTop to colorBottom, a dark outline, and a centred 12.8·s
        // label; the shader is cleared right after drawing.
        gradP.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, colorTop, colorBottom, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 13f * s, 13f * s, gradP);
        gradP.setShader(null);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.8f * s);
        strokeP.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(rect, 13f * s, 13f * s, strokeP);
        drawOutlinedText(canvas, text, rect.centerX(), rect.centerY() + 5f * s, 12.8f * s, Color.WHITE);
    }


    private void drawOutlinedText(Canvas canvas, String text, float x, float y, float textSize, int fillColor) {
        // Centred variant of drawOutlinedTextAlign.
        drawOutlinedTextAlign(canvas, text, x, y, textSize, fillColor, Paint.Align.CENTER);
    }


    private void drawOutlinedTextAlign(Canvas canvas, String text, float x, float y, float textSize, int fillColor, Paint.Align align) {
        // Draws the dark stroke first and the fill on top, giving an outlined look. The stroke
        // width is the larger of 2.2 px and 16% of the size (20 px text → 3.2 px). Leaves p and
        // strokeP with this alignment and bold typeface set.
        p.setTextAlign(align);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(textSize);
        
        strokeP.setTextAlign(align);
        strokeP.setTypeface(p.getTypeface());
        strokeP.setTextSize(textSize);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(2.2f, textSize * 0.16f));
        strokeP.setColor(Color.rgb(20, 16, 16));
        canvas.drawText(text, x, y, strokeP);
        
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawText(text, x, y, p);
    }


    private void drawKingCrown(Canvas canvas, float cx, float cy, float s) {
        // s is about half the crown's width: three points, closed into a filled path with a brown
        // outline and a red jewel in the middle.
        Path crown = new Path();
        crown.moveTo(cx - s * 0.95f, cy + s * 0.55f);
        crown.lineTo(cx - s * 1.05f, cy - s * 0.35f);
        crown.lineTo(cx - s * 0.45f, cy + s * 0.05f);
        crown.lineTo(cx, cy - s * 0.72f);
        crown.lineTo(cx + s * 0.45f, cy + s * 0.05f);
        crown.lineTo(cx + s * 1.05f, cy - s * 0.35f);
        crown.lineTo(cx + s * 0.95f, cy + s * 0.55f);
        crown.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(250, 204, 21));
        canvas.drawPath(crown, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1.2f, s * 0.14f));
        strokeP.setColor(Color.rgb(146, 64, 14));
        canvas.drawPath(crown, strokeP);
        p.setColor(Color.rgb(239, 68, 68));
        canvas.drawCircle(cx, cy + s * 0.25f, s * 0.15f, p);
    }


    private void drawDiamondIcon(Canvas canvas, float cx, float cy, float s) {
        // Rhombus 2·s tall and 1.7·s wide; its stroke width is a fixed 1.8 px, not scaled.
        Path diamond = new Path();
        diamond.moveTo(cx, cy - s);
        diamond.lineTo(cx + s * 0.85f, cy);
        diamond.lineTo(cx, cy + s);
        diamond.lineTo(cx - s * 0.85f, cy);
        diamond.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(56, 189, 248));
        canvas.drawPath(diamond, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.8f);
        strokeP.setColor(Color.rgb(12, 74, 110));
        canvas.drawPath(diamond, strokeP);
    }


    /**
     * A ring plus six spokes every 60°, drawn with a fixed 3 px stroke.
     */
    private void drawGearIcon(Canvas canvas, float cx, float cy, float s) {
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setColor(Color.WHITE);
        strokeP.setStrokeWidth(3.0f);
        canvas.drawCircle(cx, cy, s * 0.58f, strokeP);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            float x1 = cx + (float) Math.cos(a) * s * 0.65f;
            float y1 = cy + (float) Math.sin(a) * s * 0.65f;
            float x2 = cx + (float) Math.cos(a) * s * 1.05f;
            float y2 = cy + (float) Math.sin(a) * s * 1.05f;
            canvas.drawLine(x1, y1, x2, y2, strokeP);
        }
    }


    private void drawChestGlyph(Canvas canvas, float cx, float cy, float s) {
        // Overwrites the shared rect; the lid band and lock use fixed pixel sizes.
        rect.set(cx - s, cy - s * 0.65f, cx + s, cy + s * 0.65f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(99, 102, 241));
        canvas.drawRoundRect(rect, 5f, 5f, p);
        p.setColor(Color.rgb(250, 204, 21));
        canvas.drawRect(rect.left, rect.centerY() - 3f, rect.right, rect.centerY() + 3f, p);
        canvas.drawCircle(cx, rect.centerY(), 4.5f, p);
    }


    private void drawStoreBasketGlyph(Canvas canvas, float cx, float cy, float s) {
        // Overwrites the shared rect: a yellow basket with two blue circles above it.
        rect.set(cx - s, cy - s * 0.45f, cx + s, cy + s * 0.65f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(rect, 5f, 5f, p);
        p.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - s * 0.3f, cy - s * 0.55f, s * 0.35f, p);
        canvas.drawCircle(cx + s * 0.3f, cy - s * 0.55f, s * 0.35f, p);
    }


    private void drawStarRow(Canvas canvas, float cx, float cy, int filled, int total, float s) {
        // Centres total stars spaced 2.55 radii apart; e.g. radius 6.8 → spacing 17.34, first star
        // at cx-17.34. The first filled ones are gold.
        float spacing = s * 2.55f;
        float startX = cx - (total - 1) * spacing * 0.5f;
        for (int i = 0; i < total; i++) {
            boolean isFilled = i < filled;
            int fillColor = isFilled ? Color.rgb(250, 204, 21) : Color.argb(145, 51, 65, 85);
            int strokeColor = isFilled ? Color.rgb(161, 98, 7) : Color.argb(180, 15, 23, 42);
            drawFivePointStar(canvas, startX + i * spacing, cy, s, fillColor, strokeColor);
        }
    }


    private void drawFivePointStar(Canvas canvas, float cx, float cy, float radius, int fillColor, int strokeColor) {
        // Ten vertices alternate between the outer radius and 44% of it, starting straight up
        // (-90°) and stepping 36°.
        Path star = new Path();
        float innerRadius = radius * 0.44f;
        for (int i = 0; i < 10; i++) {
            float r = i % 2 == 0 ? radius : innerRadius;
            double a = -Math.PI / 2.0 + i * Math.PI / 5.0;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawPath(star, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1.5f, radius * 0.16f));
        strokeP.setColor(strokeColor);
        canvas.drawPath(star, strokeP);
    }


    private String truncate(String text, int max) {
        // Null becomes "". Longer text keeps max-1 characters plus an ellipsis, so the result is
        // max long; e.g. ("Championship", 8) → "Champio…".
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, Math.max(1, max - 1)) + "…";
    }


    /**
     * Formato compacto para contadores (12.4K).
     */
    private String formatCompact(int value) {
        // Values from 10,000 get one decimal and a K, e.g. 15,300 → "15.3K"; 9,999 and below,
        // including negatives, print as is.
        if (value >= 10000) {
            return String.format(Locale.US, "%.1fK", value / 1000f);
        }
        return String.valueOf(value);
    }
}
