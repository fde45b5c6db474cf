/*
 * Checks the result screen after a win and after a loss. The win and lose helpers launch with pull
 * 100, wait for RACING, then move the car 1 unit from the end or leave 0.01 s on the clock before
 * raceToResult. The assertions read the saved stars, score and levels, the RetentionEngine quest
 * progress, the coin bank and the ads run counter. They also read the interstitial held in
 * AgsAdMobHelper's static field.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zentavel.nanorider.NanoHudView.Screen;
import com.zentavel.nanorider.NanoTrackEngine.GamePhase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the result screen after a win and after a loss. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    static void win(Harness h) {
        h.launchRace(100f);
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        h.engine.carZ = h.engine.trackLength - 1f;
        h.raceToResult();
    }

    static void lose(Harness h) {
        h.launchRace(100f);
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        h.engine.raceTimerSec = 0.01f;
        h.raceToResult();
    }

    /** The interstitial AgsAdMobHelper holds loaded; a shown one is replaced by the next load. */
    static Object loadedInterstitial() throws Exception {
        Field f = AgsAdMobHelper.class.getDeclaredField("interstitialAd");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void aWinStoresStarsAndBestScoreUnlocksTheNextCircuitAndPaysTripleOnce() {
        Harness h = Harness.launchToMenu();
        win(h);
        RetentionEngine retention = Harness.field(h.activity, "retention");
        // A win stores the run's stars under tr_stars_1, a positive best score and max level 2. It
        // also advances quest 2 by one and quest 0 by the run coins, capped at 80.
        assertEquals(h.engine.computeRunStars(), h.prefs.getInt("tr_stars_1", 0));
        assertTrue(h.prefs.getInt("tr_best_score", 0) > 0);
        assertEquals(2, h.prefs.getInt("tr_max_level", 1));
        assertEquals(1, retention.getQuestProgress(2));
        assertEquals(Math.min(80, h.engine.runCoins), retention.getQuestProgress(0));

        // The triple button adds 2 × runCoins on top of the coins already banked at the finish, so
        // 10 run coins pay 30 in all. A second tap adds nothing.
        int bank = h.engine.coinsBank;
        int runCoins = h.engine.runCoins;
        h.tap("rTripleBtn");
        assertEquals(bank + 2 * runCoins, h.engine.coinsBank);
        h.tap("rTripleBtn");
        assertEquals(bank + 2 * runCoins, h.engine.coinsBank);
        assertEquals(h.engine.coinsBank, h.prefs.getInt("tr_coins", 0));

        // Continue after a win returns to the menu on circuit 2 and saves 2 as the current level.
        h.tap("rContinueBtn");
        assertEquals(GamePhase.MENU, h.engine.phase);
        assertEquals(2, h.engine.currentLevel);
        assertEquals(2, h.prefs.getInt("tr_level", 1));
    }

    @Test
    public void aLossRevivesOnceReplaysOnContinueAndEverySecondContinueShowsAnInterstitial() throws Exception {
        Harness h = Harness.launchToMenu();
        lose(h);
        // The revive restores about 65% of maxFuel. After a second timeout the revive button is
        // gone.
        h.tap("rReviveBtn");
        assertEquals(GamePhase.RACING, h.engine.phase);
        assertEquals(h.engine.maxFuel * 0.65f, h.engine.fuel, 1f);
        h.engine.raceTimerSec = 0.01f;
        h.raceToResult();
        assertTrue(h.rect("rReviveBtn").isEmpty());

        // Continue after a loss keeps circuit 1 and raises ads_runs_counter to 1. The second
        // continue uses the loaded interstitial and resets the counter to 0.
        h.tap("rContinueBtn");
        assertEquals(1, h.engine.currentLevel);
        assertEquals(1, h.prefs.getInt("ads_runs_counter", 0));

        lose(h);
        Object shownAd = loadedInterstitial();
        assertNotNull(shownAd);
        h.tap("rContinueBtn");
        assertNotSame(shownAd, loadedInterstitial());
        assertEquals(0, h.prefs.getInt("ads_runs_counter", -1));
        assertEquals(GamePhase.MENU, h.engine.phase);
        assertEquals(1, h.engine.currentLevel);

        lose(h);
        // From a loss, the stages button opens the circuit browser.
        h.tap("rResultStagesBtn");
        assertEquals(Screen.STAGES, h.hud.activeScreen);
    }
}
