package com.zentavel.nanorider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NanoHudView extends View {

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

    public static class RankRow {
        public int rank;
        public String username;
        public int score;
        public boolean isCurrentUser;
        public boolean isBot;
    }

    public Screen activeScreen = Screen.NONE;
    private final NanoTrackEngine engine;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;
    private final AgsApiClient api;
    private final SoundEngine sound;
    private final GameConfig cfg;
    private HudActions actions;

    private Bitmap bmpSlingshot, bmpCar, bmpIncome, bmpLogo, bmpAgsBrand;
    private int onboardStep = 0;
    private long splashStartMs = 0;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gradP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long chestReadyAtMs = 0;

    private int unlockedMaxLevel = 1;
    private int currentLevelStars = 0;
    private int totalStars = 0;
    private int offlineGarageCoins = 0;
    private boolean hapticsEnabled = true;
    /** Runtime star map: levelNumber -> stars. */
    private final Map<Integer, Integer> stageStars = new HashMap<>();
    private int stageBrowserPage = 0;
    private int selectedCircuitLevel = 1;

    private boolean lbLoading = false;
    private boolean lbFromServer = false;
    private String lbPeriod = "DAILY";
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 100;
    private int lbTotalPlayers = 10;
    private String lbChampName = "Amina_K";
    private int lbChampScore = 2450;
    private String lbChampMsg = "Beat my score to claim the Crown today!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;
    private long lastManualLbRefreshMs = 0;
    private String potdName = "Amina_K";
    private int potdScore = 2450;
    private String potdMsg = "Beat my score to claim the Crown today!";

    // Touch target rectangles
    private final RectF rSettings = new RectF();
    private final RectF rRestart = new RectF();
    private final RectF rAccount = new RectF();
    private final RectF rRankBtn = new RectF();
    private final RectF rChampFlash = new RectF();
    private final RectF rOffline1x = new RectF();
    private final RectF rOffline2x = new RectF();
    private final RectF rQuests = new RectF();
    private final RectF rChest = new RectF();
    private final RectF rCircuits = new RectF();
    private final RectF rStore = new RectF();
    private final RectF rGarage = new RectF();
    private final RectF rGemsPlus = new RectF();
    private final RectF rPrevLvl = new RectF();
    private final RectF rNextLvl = new RectF();
    private final RectF rCircuitTitlePill = new RectF();
    private final RectF rCardSling = new RectF();
    private final RectF rCardCar = new RectF();
    private final RectF rCardInc = new RectF();
    private final RectF rCarPrev = new RectF();
    private final RectF rCarNext = new RectF();
    private final RectF rCarShowroom = new RectF();
    private final RectF rTripleBtn = new RectF();
    private final RectF rReviveBtn = new RectF();
    private final RectF rContinueBtn = new RectF();
    private final RectF rResultStagesBtn = new RectF();
    private final RectF rModalBack = new RectF();
    private final RectF rSubAdBanner = new RectF();
    private final RectF rOnboardNext = new RectF();
    private final RectF rOnboardSkip = new RectF();
    private final RectF[] rGarageCars = new RectF[5];
    private final RectF rShopStarter = new RectF();
    private final RectF rShopNoAds = new RectF();
    private final RectF rShopAd = new RectF();
    private final RectF[] rShopPacks = new RectF[4];
    private final RectF rDaily1x = new RectF();
    private final RectF rDaily2x = new RectF();
    private final RectF[] rQuestBtns = new RectF[3];
    private final RectF rSetSound = new RectF();
    private final RectF rSetMusic = new RectF();
    private final RectF rSetHaptic = new RectF();
    private final RectF rSetServer = new RectF();
    private final RectF rSetAuth = new RectF();
    private final RectF rSetSync = new RectF();
    private final RectF rSetInvite = new RectF();
    private final RectF rSetSignOut = new RectF();
    private final RectF rSetReplayIntro = new RectF();
    private final RectF rLbRefresh = new RectF();
    private final RectF rLbEditMsg = new RectF();
    private final RectF rLbReportMsg = new RectF();
    private final RectF rLbSignIn = new RectF();
    private final RectF[] rLbTabs = new RectF[]{new RectF(), new RectF(), new RectF()};
    /**
     * There are 15 tiles per page, matching the divisor used in openStageBrowser.
     */
    private final RectF[] rStageTiles = new RectF[15];
    private final RectF rStagePrev = new RectF();
    private final RectF rStageNext = new RectF();
    private final RectF rStagePlay = new RectF();

    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    private boolean draggingSteer = false;
    private boolean draggingAim = false;
    private boolean pendingShowOnboardAfterSplash = true;

    public void setActions(HudActions a) { this.actions = a; }
    public void setChestReadyAtMs(long timeMs) { this.chestReadyAtMs = timeMs; }
    /**
     * This is floored at 1 so the upper bound of the stage clamp is never below its lower bound.
     */
    public void setUnlockedMaxLevel(int u) { this.unlockedMaxLevel = Math.max(1, u); }
    public void setStarStats(int levelStars, int lifetimeStars) {
        currentLevelStars = levelStars;
        totalStars = lifetimeStars;
    }
    /**
     * Negative coin counts are stored as 0.
     */
    public void setOfflineGarageCoins(int coins) { offlineGarageCoins = Math.max(0, coins); }
    public void setHapticsEnabled(boolean enabled) { hapticsEnabled = enabled; }
    public void setStageStarsMap(Map<Integer, Integer> map) {
        // The map is replaced, not merged. A null map leaves no stars recorded.
        stageStars.clear();
        if (map != null) stageStars.putAll(map);
    }
    /** Returns saved star count for the given level, 0 if none is recorded. */
    private int getStageStars(int levelNum) { Integer v = stageStars.get(levelNum); return v != null ? v : 0; }
    public String getLbPeriod() { return lbPeriod; }
    public void setSpotlightLoading(boolean loading) {
        lbLoading = loading;
        postInvalidate();
    }

    /**
     * Each field changes only when its argument is usable. A null or empty string, or a negative
     * score, keeps the previous value instead of restoring a default.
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

    public void setSpotlightData(String period, boolean fromServer, String cName, int cScore, String cMsg, boolean cEditable,
                                 boolean cIsBot, List<RankRow> top10, int totalPlayers,
                                 int myRank, int myScore, boolean inTop10, int pointsToTop10) {
        // Unlike setPlayerOfTheDay, missing champion fields fall back to fixed defaults here.
        // Rank, score and pointsToTop10 are stored as given, without clamping.
        lbPeriod = (period == null || period.isEmpty()) ? "DAILY" : period;
        lbFromServer = fromServer;
        // Arriving data always ends the loading state.
        lbLoading = false;
        lbChampName = (cName != null && !cName.isEmpty()) ? cName : "Amina_K";
        lbChampScore = Math.max(0, cScore);
        lbChampMsg = (cMsg != null && !cMsg.isEmpty()) ? cMsg : "Beat my score to claim the Crown today!";
        lbChampCanEdit = cEditable;
        lbChampIsBot = cIsBot;
        lbTop10.clear();
        // Only the list is copied; the RankRow objects are still shared with the caller.
        if (top10 != null) lbTop10.addAll(top10);

        // The total is never smaller than the number of rows received. For example, 7 rows with
        // totalPlayers 0 gives 7.
        lbTotalPlayers = Math.max(lbTop10.size(), totalPlayers);

        lbMyRank = myRank;
        lbMyScore = myScore;
        lbMyInTop10 = inTop10;
        lbPointsToTop10 = pointsToTop10;
        postInvalidate();
    }

    /**
     * The selected level is clamped to 1..unlockedMaxLevel, and the page holds 15 tiles. Level 15
     * opens page 0 and level 16 opens page 1.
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
     * A null or empty period keeps the last one used, and that period is then passed to the load
     * request.
     */
    public void openLeaderboard(String period) {
        if (period != null && !period.isEmpty()) {
            lbPeriod = period;
        }
        activeScreen = Screen.LEADERBOARD;
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        HudActions a = actions;
        if (a != null) {
            a.onLoadSpotlight(lbPeriod, false, false);
        }
        postInvalidate();
    }
    
    /**
     * This only sets state without requesting a redraw. The stored time starts the 1650 ms splash
     * timeout checked in onDraw.
     */
    public void startFirstLaunchIntro(boolean showOnboarding) {
        splashStartMs = System.currentTimeMillis();
        onboardStep = 0;
        activeScreen = Screen.SPLASH;
        pendingShowOnboardAfterSplash = showOnboarding;
    }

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
     * Each decode has its own try block. A resource that fails leaves only that bitmap null, and
     * the draw code checks for null before using it.
     */
    private void loadBitmaps(Context ctx) {
        try { bmpSlingshot = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_slingshot); } catch (Exception ignored) {}
        try { bmpCar = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_car); } catch (Exception ignored) {}
        try { bmpIncome = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_income); } catch (Exception ignored) {}
        try { bmpLogo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.nano_logo); } catch (Exception ignored) {}
        try { bmpAgsBrand = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ags_brand_logo); } catch (Exception ignored) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the view has no size, and s would be 0, so nothing is drawn.
        if (w <= 0 || h <= 0) return;

        // The layout is authored in 390×820 units and scaled by the tighter axis, so everything
        // fits on screen. For example, a 1080×2340 view gives min(2.769, 2.854) = 2.769, which
        // makes width the limit and leaves spare height.
        float s = Math.min(w / 390f, h / 820f); // scale relative to baseline mockup dimension

        // Showcase demo runs behind the splash and onboarding screens
        boolean isShowcase = (activeScreen == Screen.SPLASH || activeScreen == Screen.ONBOARDING);
        // This flag is rewritten under the engine lock on every frame. Leaving SPLASH or
        // ONBOARDING for any other screen therefore switches the demo off on the next draw.
        synchronized (engine) {
            engine.showcaseDemo = isShowcase;
        }

        // Each full-screen modal returns early, so the currency bar and the phase HUD are never
        // drawn underneath it.
        if (activeScreen == Screen.SPLASH) {
            drawSplashScreen(canvas, w, h, s);

            long elapsed = System.currentTimeMillis() - splashStartMs;
            // The splash timeout is only checked while a frame is being drawn. The screen that
            // follows appears on the next draw, not on this one.
            if (elapsed > 1650) {
                activeScreen = pendingShowOnboardAfterSplash ? Screen.ONBOARDING : Screen.NONE;
                // Onboarding keeps the demo running behind it. Only a direct jump to the HUD stops
                // it and rebuilds the menu level.
                if (activeScreen == Screen.NONE) {
                    synchronized (engine) {
                        engine.showcaseDemo = false;
                        // This reads currentLevel and sets up the level inside the same lock, so
                        // both calls see the same value.
                        engine.setupMenuLevel(engine.currentLevel);
                    }
                }
            }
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
        p.setStyle(Paint.Style.FILL);
        // The shader is cleared after each fill so the shared gradP carries no gradient into later
        // draws.
        gradP.setShader(new LinearGradient(0, 0, 0, h, Color.argb(120, 8, 13, 28), Color.argb(235, 8, 13, 28), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, gradP);
        gradP.setShader(null);

        float logoSize = 118f * s;
        if (bmpAgsBrand != null) {
            // The brand logo is a square of 118 units centred horizontally at 36% of the height.
            RectF r = new RectF(w * 0.5f - logoSize * 0.5f, h * 0.36f - logoSize * 0.5f, w * 0.5f + logoSize * 0.5f, h * 0.36f + logoSize * 0.5f);
            canvas.drawBitmap(bmpAgsBrand, null, r, null);
        }

        drawOutlinedText(canvas, "BRIGHTLEAF INTERACTIVE", w * 0.5f, h * 0.540f, 22f * s, Color.WHITE);
        drawOutlinedText(canvas, "PRESENTS NANO RIDER: TOY RACER 3D", w * 0.5f, h * 0.585f, 13f * s, Color.rgb(56, 189, 248));
    }

    private void drawOnboardingScreen(Canvas canvas, int w, int h, float s) {
        gradP.setShader(new LinearGradient(0, 0, 0, h, Color.argb(35, 8, 13, 28), Color.argb(215, 8, 13, 28), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, gradP);
        gradP.setShader(null);

        if (bmpLogo != null) {
            RectF r = new RectF(16f * s, 28f * s, 16f * s + 64f * s, 28f * s + 64f * s);
            canvas.drawBitmap(bmpLogo, null, r, null);
        }
        drawOutlinedText(canvas, "NANO RIDER 3D", w * 0.56f, 64f * s, 20f * s, Color.WHITE);

        RectF box = new RectF(16f * s, h * 0.25f, w - 16f * s, h * 0.88f);
        int colBorder;
        // Any step from 2 upward uses the amber border and the final-step text.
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
        // SKIP gets 36% of the width left after 16 + 10 + 16 units of margins and gap, and NEXT
        // takes the rest. On a 390-unit view the card is 358 wide, so SKIP is (358 − 42) × 0.36 ≈
        // 113.8 and NEXT is about 202.
        float btnW = (box.width() - 42f * s) * 0.36f;

        // The touch rectangles are only set while drawing, so hit tests use the last drawn
        // position and stay empty before the first onboarding frame.
        rOnboardSkip.set(box.left + 16f * s, subY, box.left + 16f * s + btnW, subY + subH);
        rOnboardNext.set(rOnboardSkip.right + 10f * s, subY, box.right - 16f * s, subY + subH);

        drawGradientButton(canvas, rOnboardSkip, "SKIP", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
        // On the last step the same button is relabelled to start the race.
        drawGradientButton(canvas, rOnboardNext, onboardStep == 2 ? "LET'S RACE!" : "NEXT  >", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);
    }

}
