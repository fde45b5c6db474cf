package com.zentavel.nanorider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Single view that draws the HUD and its modal screens and turns touches into HudActions calls.
 * Each touch goes to exactly one layer: splash, onboarding, the open modal, or the in-game HUD.
 */
public class NanoHudView extends View {

    public enum Screen {
        NONE, SPLASH, ONBOARDING, GARAGE, STORE, QUESTS, SETTINGS, LEADERBOARD, STAGES
    }

    private HudActions actions;
    private final NanoTrackEngine engine;
    private final MonetizationManager monetization;
    private final AgsApiClient api;

    public Screen activeScreen = Screen.NONE;
    private int onboardStep;

    private final Paint p;
    private final Paint strokeP;
    private final Paint gradP;

    // Level Selection / Championship Circuit Variables
    private int unlockedMaxLevel;
    private int stageBrowserPage;
    private int selectedCircuitLevel;
    // Leaderboard period: DAILY | MONTHLY | YEARLY.
    private String lbPeriod;
    private long lastManualLbRefreshMs;

    // Interactive button boundaries
    private final RectF rSettings;
    private final RectF rRestart;

    private final RectF rAccount;
    private final RectF rRankBtn;
    private final RectF rChampFlash;
    private final RectF rOffline1x;
    private final RectF rOffline2x;
    private final RectF rQuests;
    private final RectF rChest;
    private final RectF rCircuits;
    private final RectF rStore;
    private final RectF rGarage;
    private final RectF rGemsPlus;
    private final RectF rPrevLvl;
    private final RectF rNextLvl;
    private final RectF rCircuitTitlePill;
    private final RectF rCardSling;
    private final RectF rCardCar;
    private final RectF rCardInc;
    private final RectF rCarPrev;
    private final RectF rCarNext;
    private final RectF rCarShowroom;

    private final RectF rTripleBtn;
    private final RectF rReviveBtn;
    
    private final RectF rContinueBtn;
    private final RectF rResultStagesBtn;
    private final RectF rModalBack;
    /** Modal banner that opens the Store while ads are not removed. */
    private final RectF rSubAdBanner;
    private final RectF rOnboardNext;
    private final RectF rOnboardSkip;

    private final RectF[] rGarageCars;
    private final RectF rShopStarter;
    private final RectF rShopNoAds;
    private final RectF rShopAd;
    private final RectF[] rShopPacks;
    private final RectF rDaily1x;
    private final RectF rDaily2x;
    private final RectF[] rQuestBtns;
    private final RectF rSetSound;
    private final RectF rSetMusic;
    private final RectF rSetHaptic;
    private final RectF rSetServer;
    private final RectF rSetAuth;
    private final RectF rSetSync;
    private final RectF rSetInvite;
    /** Sign out of cloud. */
    private final RectF rSetSignOut;
    /** Replay onboarding from Settings. */
    private final RectF rSetReplayIntro;
    private final RectF rLbRefresh;
    private final RectF rLbEditMsg;
    private final RectF rLbReportMsg;
    private final RectF rLbSignIn;
    private final RectF[] rLbTabs;
    private final RectF[] rStageTiles;
    private final RectF rStagePrev;
    private final RectF rStageNext;
    private final RectF rStagePlay;

    private float lastTouchX, lastTouchY;
    private boolean draggingAim, draggingSteer;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // The splash screen consumes every touch, so nothing underneath can react while it is up.
        if (activeScreen == Screen.SPLASH) {
            return true;
        }

        if (activeScreen == Screen.ONBOARDING) {
            // Onboarding reacts only to ACTION_DOWN. Steps run 0..2. Skip, or Next on step 2, both
            // end onboarding the same way.
            if (action == MotionEvent.ACTION_DOWN) {
                if (rOnboardSkip.contains(x, y)) {
                    activeScreen = Screen.NONE;
                    // Both engine fields change under the engine's monitor, so code holding that
                    // lock sees them change together.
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

        // While a modal is open, every event is consumed and only ACTION_DOWN is acted on, so
        // moves and lifts never reach the gameplay branches below.
        if (activeScreen != Screen.NONE) {
            if (action == MotionEvent.ACTION_DOWN) {
                handleModalTouch(x, y);
            }
            return true;
        }

        // Hit tests run in order and the first match returns, so where rectangles overlap the
        // earlier check wins. The top bar is tested before anything that depends on the phase.
        if (action == MotionEvent.ACTION_DOWN) {
            if (rSettings.contains(x, y)) {
                activeScreen = Screen.SETTINGS;
                return true;
            }
            if (rAccount.contains(x, y)) {
                if (api.isOnlineSession()) {
                    activeScreen = Screen.SETTINGS;
                } else if (actions != null) {
                    actions.onOpenCloudAuth();
                }
                return true;
            }
            if (rRankBtn.contains(x, y)) {
                openLeaderboard(lbPeriod);
                return true;
            }
            // Gem readout opens the Store.
            if (rGemsPlus.contains(x, y)) {
                activeScreen = Screen.STORE;
                return true;
            }

            if (engine.phase == NanoTrackEngine.GamePhase.MENU) {
                // Champion highlight opens the daily leaderboard.
                if (!rChampFlash.isEmpty() && rChampFlash.contains(x, y)) {
                    openLeaderboard("DAILY");
                    return true;
                }
                if (rCardSling.contains(x, y)) { if (actions != null) actions.onUpgradeSlingshot(); return true; }
                if (rCarPrev.contains(x, y)) {
                    int maxTier = engine.getUnlockedMaxCarTier();
                    // With no tier above 0 unlocked there is nothing to cycle through, so the
                    // arrow opens the Garage instead.
                    if (maxTier <= 0) activeScreen = Screen.GARAGE;
                    else if (actions != null) {
                        int active = engine.getActiveCarTier();
                        // Stepping back from tier 0 wraps to maxTier.
                        int prev = (active > 0) ? active - 1 : maxTier;
                        actions.onSelectCarSkin(prev);
                    }
                    return true;
                }
                if (rCarNext.contains(x, y)) {
                    int maxTier = engine.getUnlockedMaxCarTier();
                    if (maxTier <= 0) activeScreen = Screen.GARAGE;
                    else if (actions != null) {
                        int active = engine.getActiveCarTier();
                        // Wraps forward through tiers 0..maxTier, e.g. maxTier 3 and active 3
                        // gives (4 % 4) = 0.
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

                if (!rPrevLvl.isEmpty() && rPrevLvl.contains(x, y)) {
                    if (actions != null) actions.onPrevLevel();
                    return true;
                }
                if (!rNextLvl.isEmpty() && rNextLvl.contains(x, y)) {
                    if (actions != null) actions.onNextLevel();
                    return true;
                }
                if (rCircuitTitlePill.contains(x, y)) { openStageBrowser(); return true; }

                // Any MENU tap that misses every button starts an aim drag measured from this y.
                lastTouchY = y; lastTouchX = x; draggingAim = true;
                if (actions != null) actions.onAimBegin();
                return true;
            } else if (engine.phase == NanoTrackEngine.GamePhase.LAUNCHING || engine.phase == NanoTrackEngine.GamePhase.RACING) {
                if (rRestart.contains(x, y)) {
                    if (actions != null) actions.onRestartRun();
                    return true;
                }
                // Only x is tracked for steering; vertical motion is ignored.
                lastTouchX = x; draggingSteer = true;
                return true;
            } else if (engine.phase == NanoTrackEngine.GamePhase.RESULT) {
                // Revive is offered only for a lost run whose fuel revive has not been used yet.
                if (!engine.runVictory && !engine.fuelReviveUsed && !rReviveBtn.isEmpty()
                        && rReviveBtn.contains(x, y)) {
                    if (actions != null) actions.onReviveFuelAd();
                    return true;
                }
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
            // Deltas apply only while the engine reports AIMING. lastTouchY is not updated before
            // then, so the first applied delta covers all movement since the touch went down.
            if (draggingAim && engine.phase == NanoTrackEngine.GamePhase.AIMING) {
                // Sent as a fraction of view height, positive when the finger moves down, e.g. 120
                // px on a 2400 px view gives 0.05. The size check skips the call before layout,
                // when the height is still 0.
                float dY = y - lastTouchY;
                lastTouchY = y;
                if (actions != null && getHeight() > 0) {
                    actions.onAimDelta(dY / getHeight());
                }
                return true;
            } else if (draggingSteer) {
                float dx = x - lastTouchX;
                lastTouchX = x;
                if (actions != null && getWidth() > 0) {
                    actions.onSteerDrag(dx / getWidth());
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // UP or CANCEL ends an aim drag with exactly one onAimRelease. Steering simply stops,
            // with no callback.
            if (draggingAim) {
                draggingAim = false;
                if (actions != null) actions.onAimRelease();
            }
            draggingSteer = false;
        }
        return true;
    }

    private void handleModalTouch(float x, float y) {
        // Back is tested first, so it wins over anything it overlaps.
        if (rModalBack.contains(x, y)) {
            activeScreen = Screen.NONE;
            return;
        }
        // The banner is only hit-tested while ads are not removed.
        if (!monetization.areAdsRemoved() && !rSubAdBanner.isEmpty() && rSubAdBanner.contains(x, y)) {
            activeScreen = Screen.STORE;
            return;
        }

        if (activeScreen == Screen.GARAGE) {
            // The loop does not break, so every car rect containing the point fires. rGarageCars
            // needs at least 5 entries.
            for (int i = 0; i < 5; i++) {
                if (rGarageCars[i].contains(x, y)) {
                    if (actions != null) actions.onSelectCarSkin(i);
                }
            }
        } else if (activeScreen == Screen.STORE) {
            // Each return sits inside the null check. With no actions set, the tap falls through
            // to the later checks.
            if (rShopStarter.contains(x, y)) { if (actions != null) { actions.onBuyStarterBundle(); return; } }
            if (rShopNoAds.contains(x, y)) { if (actions != null) { actions.onBuyNoAds(); return; } }
            if (rShopAd.contains(x, y)) { if (actions != null) { actions.onWatchRewardedStore(); return; } }
            // Indices 0..3 are passed to onBuyCoinPack, and rShopPacks needs at least 4 entries.
            for (int i = 0; i < 4; i++) {
                if (rShopPacks[i].contains(x, y)) { if (actions != null) { actions.onBuyCoinPack(i); } }
            }
        } else if (activeScreen == Screen.QUESTS) {
            if (!rDaily1x.isEmpty() && rDaily1x.contains(x, y)) { if (actions != null) { actions.onClaimDailyStreak(false); return; } }
            if (!rDaily2x.isEmpty() && rDaily2x.contains(x, y)) { if (actions != null) { actions.onClaimDailyStreak(true); return; } }
            // Quest slots 0..2. Like the packs, overlapping rects all fire.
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
            // Starts the replay from the first step, whatever step the last run ended on.
            if (rSetReplayIntro.contains(x, y)) {
                onboardStep = 0;
                activeScreen = Screen.ONBOARDING;
                return;
            }
        } else if (activeScreen == Screen.LEADERBOARD) {
            if (rLbRefresh.contains(x, y)) {
                long now = System.currentTimeMillis();
                // Manual refresh is throttled to once per 15 s. Only a refresh that goes through
                // moves the timestamp, so tapping repeatedly inside the window does not extend the
                // wait.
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
            // Tab index i maps to periods[i], so rLbTabs must follow the order DAILY, MONTHLY,
            // YEARLY.
            String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
            for (int i = 0; i < 3; i++) {
                if (rLbTabs[i].contains(x, y)) {
                    // The chosen period is kept even with no actions set, and the rank button
                    // reopens it.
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
            // There are at least 2 pages, plus one per 15 unlocked levels, e.g. unlockedMaxLevel
            // 40 gives max(2, 3) = 3. The page index stays within 0..maxPages.
            int maxPages = Math.max(2, (unlockedMaxLevel / 15) + 1);
            if (rStagePrev.contains(x, y)) {
                if (stageBrowserPage > 0) stageBrowserPage--;
                return;
            }
            if (rStageNext.contains(x, y)) {
                if (stageBrowserPage < maxPages) stageBrowserPage++;
                return;
            }
            if (rStagePlay.contains(x, y)) {
                activeScreen = Screen.NONE;
                if (actions != null) {
                    actions.onSelectCircuit(selectedCircuitLevel);
                }
                return;
            }
            // Page n shows levels n*15+1 to n*15+15, e.g. page 2 shows 31..45.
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
                        // While level 30 or below is the highest unlocked, every tile above 30
                        // gets the endless-circuit message instead of naming the level before it.
                        if (levelNo > 30 && unlockedMaxLevel <= 30) {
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
        // p and strokeP are shared by all helpers, so each one sets the style and colour it needs
        // before drawing. Callers should not rely on paint state after a call.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(17, 24, 39));
        canvas.drawRoundRect(rect, 14f * s, 14f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(2f * s);
        strokeP.setColor(borderColor);
        canvas.drawRoundRect(rect, 14f * s, 14f * s, strokeP);
    }

    private void drawToggleRow(Canvas canvas, RectF rect, String label, String stateText, boolean active, float s) {
        int rowColor = active ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105);
        drawStyledCard(canvas, rect, rowColor, s);
        
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(12.8f * s);
        canvas.drawText(label, rect.left + 14f * s, rect.centerY() + 4.5f * s, p);
        
        // The state badge is 76*s wide and 26*s tall, inset 12*s from the row's right edge and
        // centred on it vertically.
        RectF br = new RectF(rect.right - 88f * s, rect.centerY() - 13f * s, rect.right - 12f * s, rect.centerY() + 13f * s);
        p.setColor(active ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(br, 9f * s, 9f * s, p);
        drawOutlinedText(canvas, stateText, br.centerX(), br.centerY() + 4f * s, 10.5f * s, Color.WHITE);
    }

    private void drawGradientButton(Canvas canvas, RectF rect, String text, int colorTop, int colorBottom, float s) {
        // Start and end share the same x, so the gradient runs top to bottom only. The shader is
        // cleared afterwards so later gradP draws do not inherit it.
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
        drawOutlinedTextAlign(canvas, text, x, y, textSize, fillColor, Paint.Align.CENTER);
    }

    /**
     * The stroke pass is drawn first and the fill second, so the fill covers the inner half of the
     * stroke and only an outline shows around the glyphs.
     */
    private void drawOutlinedTextAlign(Canvas canvas, String text, float x, float y, float textSize, int fillColor, Paint.Align align) {
        p.setTextAlign(align);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(textSize);
        
        strokeP.setTextAlign(align);
        strokeP.setTypeface(p.getTypeface());
        strokeP.setTextSize(textSize);
        strokeP.setStyle(Paint.Style.STROKE);
        // The outline is at least 2.2 px wide, e.g. size 12.8 gives 2.05, raised to 2.2, and size
        // 20 gives 3.2.
        strokeP.setStrokeWidth(Math.max(2.2f, textSize * 0.16f));
        strokeP.setColor(Color.rgb(20, 16, 16));
        canvas.drawText(text, x, y, strokeP);
        
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawText(text, x, y, p);
    }

}
