/*
 * Drives the app under Robolectric through a Harness that launches to the menu, taps named hit
 * rects and reads the engine, the HUD screen and the saved preferences, checking coin sums from a
 * starting bank of 150. State is seeded by writing saved preferences before launch. A second setup
 * first stops and destroys the controller, so the next launch reads the rewritten values.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentavel.nanorider.NanoHudView.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 10 (the store) and job 11 (the daily streak and the daily quests). */
@RunWith(RobolectricTestRunner.class)
public class StoreAndRewardsTest {
    /**
     * Gives only the latest toast, so each check must come right after the tap that should raise
     * it.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void theNoAdsPassCostsCoinsPaysItsBonusAndStopsInterstitialsAndTheModalBanner() throws Exception {
        Harness h = Harness.launchToMenu();
        h.tap("rStore");
        h.tap("rShopNoAds");
        // With 150 coins the pass is refused and the bank stays untouched.
        assertEquals("Need 1200 AGS.", toast());
        assertEquals(150, h.engine.coinsBank);
        h.activity.onBackPressed();
        h.tap("rGarage");
        h.tap("rSubAdBanner");
        assertEquals(Screen.STORE, h.hud.activeScreen);

        // The banner left the HUD on the store screen, so the pass is tapped again without
        // navigating; 1300 - 1200 + 200 leaves 300.
        h.engine.coinsBank = 1300;
        h.tap("rShopNoAds");
        assertEquals(1300 - 1200 + 200, h.engine.coinsBank);
        assertEquals("VIP No-Ads Pass Activated! +200 AGS Bonus!", toast());
        assertTrue(h.prefs.getBoolean("iap_ads_removed", false));
        h.activity.onBackPressed();
        h.tap("rGarage");
        // An empty rect means the banner is no longer laid out for tapping once the pass is owned.
        assertTrue(h.rect("rSubAdBanner").isEmpty());
        h.activity.onBackPressed();

        Object ad = ResultTest.loadedInterstitial();
        for (int run = 0; run < 2; run++) {
            ResultTest.lose(h);
            h.tap("rContinueBtn");
        }
        // The stub's load makes a new InterstitialAd each time, so getting the same object after
        // two lost runs means no new load happened.
        assertSame(ad, ResultTest.loadedInterstitial());
        assertEquals(0, h.prefs.getInt("ads_runs_counter", 0));
    }

    @Test
    public void rewardedVideosPayUntilTheDailyCapAndPacksOnlyAnswer() {
        // Seeds 6 views under today's key, which counts whole days since the epoch in UTC, so two
        // taps at 25 coins each reach the cap of 8.
        Harness.savedPrefs().edit().putInt("ads_rewarded_today", 6)
                .putString("ads_reward_day", String.valueOf(System.currentTimeMillis() / 86_400_000L)).apply();
        Harness h = Harness.launchToMenu();
        h.tap("rStore");
        h.tap("rShopAd");
        h.tap("rShopAd");
        assertEquals(150 + 2 * 25, h.engine.coinsBank);
        h.tap("rShopAd");
        assertEquals("Daily rewarded video limit reached (8/day).", toast());
        assertEquals(200, h.engine.coinsBank);
        assertEquals(200, h.prefs.getInt("tr_coins", 0));

        // The pack and starter buttons only toast, and the bank stays at 200.
        h.tap("rShopPacks", 1);
        assertEquals("TURBO TOOLBOX ($4.99) — Google Play Billing coming soon; try Watch Ad!", toast());
        h.tap("rShopStarter");
        assertEquals("Starter Bundle ($1.99) available via Play Store release!", toast());
        assertEquals(200, h.engine.coinsBank);
    }

    @Test
    public void theDailyStreakPaysOnceADayContinuesFromYesterdayAndDoublesThroughAnAd() {
        Harness h = Harness.launchToMenu();
        h.tap("rQuests");
        h.tap("rDaily1x");
        assertEquals(150 + 15, h.engine.coinsBank);
        assertEquals(1, h.prefs.getInt("ret_streak_cur", 0));
        assertTrue(h.rect("rDaily1x").isEmpty());
        // Further claims on the same day, plain or doubled, pay nothing; idle runs any queued work
        // before the bank is read.
        h.actions().onClaimDailyStreak(false);
        h.actions().onClaimDailyStreak(true);
        h.idle();
        assertEquals(165, h.engine.coinsBank);

        String yesterday = RetentionEngine.localDayKey(-1);
        h.controller.pause().stop().destroy();
        // A streak of 3 last claimed yesterday goes on to day 4, whose 50 coins the 2x button
        // doubles to 100.
        Harness.savedPrefs().edit().putInt("ret_streak_cur", 3).putString("ret_last_streak_day", yesterday)
                .putString("ret_daily_claimed_day", yesterday).commit();
        h = Harness.launchToMenu();
        h.tap("rQuests");
        h.tap("rDaily2x");
        assertEquals(165 + 2 * 50, h.engine.coinsBank);
        assertEquals(4, h.prefs.getInt("ret_streak_cur", 0));

        h.controller.pause().stop().destroy();
        // A three-day gap breaks the streak, so it restarts at 1 and pays 15 on top of the 265
        // kept from before.
        Harness.savedPrefs().edit().putInt("ret_streak_cur", 5).putString("ret_last_streak_day", RetentionEngine.localDayKey(-3))
                .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(-3)).commit();
        h = Harness.launchToMenu();
        h.tap("rQuests");
        h.tap("rDaily1x");
        assertEquals(265 + 15, h.engine.coinsBank);
        assertEquals(1, h.prefs.getInt("ret_streak_cur", 0));
    }

    @Test
    public void aReadyQuestPaysItsRewardOnceAndOneNotReadyPaysNothing() {
        // Progress counts only under today's quest day; 79 leaves quest 0 unready, while 4 makes
        // quest 1 claimable for 15.
        Harness.savedPrefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(0)).putInt("ret_q_prog_1", 4)
                .putInt("ret_q_prog_0", 79).apply();
        Harness h = Harness.launchToMenu();
        h.tap("rQuests");
        h.tap("rQuestBtns", 0);
        assertEquals(150, h.engine.coinsBank);
        h.tap("rQuestBtns", 1);
        assertEquals(150 + 15, h.engine.coinsBank);
        assertTrue(h.prefs.getBoolean("ret_q_claim_1", false));
        assertFalse(h.prefs.getBoolean("ret_q_claim_0", false));
        h.tap("rQuestBtns", 1);
        assertEquals(165, h.engine.coinsBank);
    }
}
