/*
 * Drives the menu HUD to check circuit selection, upgrade cards, car choice, the mystery chest and
 * the offline garage reward. Each test writes any starting state into Harness.savedPrefs before
 * Harness.launchToMenu, so the launched activity begins from those saved values. Each tap targets
 * one of the HUD's named rectangles. Outcomes are read from the engine, from HUD fields, from
 * saved preferences and from the latest toast. Refused actions are checked by a toast together
 * with an unchanged level, bank or selection.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.zentavel.nanorider.NanoHudView.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 9: circuits, upgrades, cars, the mystery chest and the offline garage. */
@RunWith(RobolectricTestRunner.class)
public class ProgressionTest {
    /**
     * Returns the text of the most recently shown toast, so each check has to follow the tap that
     * raised it.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void arrowsAndTheStageBrowserMoveWithinTheUnlockedCircuits() {
        // With the unlocked maximum saved as 3, the next arrow climbs from circuit 1 to 3 and then
        // disappears. The previous arrow is also absent at circuit 1. An absent arrow shows as an
        // empty rectangle.
        Harness.savedPrefs().edit().putInt("tr_max_level", 3).apply();
        Harness h = Harness.launchToMenu();
        assertTrue(h.rect("rPrevLvl").isEmpty());
        h.tap("rNextLvl");
        h.tap("rNextLvl");
        assertEquals(3, h.engine.currentLevel);
        assertTrue(h.rect("rNextLvl").isEmpty());
        // Stepping back from 3 to 2 opens no overlay, so the arrows change the level straight from
        // the menu.
        h.tap("rPrevLvl");
        assertEquals(Screen.NONE, h.hud.activeScreen);
        assertEquals(2, h.engine.currentLevel);

        h.tap("rCircuits");
        assertEquals(Screen.STAGES, h.hud.activeScreen);
        // The first tap on tile 0 leaves the browser open. The second tap on the same tile closes
        // it, moves to circuit 1 and writes 1 to tr_level.
        h.tap("rStageTiles", 0);
        assertEquals(Screen.STAGES, h.hud.activeScreen);
        h.tap("rStageTiles", 0);
        assertEquals(Screen.NONE, h.hud.activeScreen);
        assertEquals(1, h.engine.currentLevel);
        assertEquals(1, h.prefs.getInt("tr_level", 0));

        // The title pill opens the browser again. Tile 2 followed by the play button reaches
        // circuit 3, the unlocked maximum, and saves it.
        h.tap("rCircuitTitlePill");
        h.tap("rStageTiles", 2);
        h.tap("rStagePlay");
        assertEquals(3, h.engine.currentLevel);
        assertEquals(3, h.prefs.getInt("tr_level", 0));

        // Tile 4 is circuit 5, beyond the unlocked 3, so it is refused with a toast naming circuit
        // 4. Two next taps reach page 2, where tile 0 is refused with the message about clearing
        // circuit 30. Neither the refusals nor the paging move the current level off 3.
        h.tap("rCircuits");
        h.tap("rStageTiles", 4);
        assertEquals("Clear Circuit 4 to unlock Circuit 5", toast());
        h.tap("rStageNext");
        h.tap("rStageNext");
        assertEquals(2, (int) Harness.field(h.hud, "stageBrowserPage"));
        h.tap("rStageTiles", 0);
        assertEquals("Clear Circuit 30 to unlock ∞ Endless Pro Circuits!", toast());
        h.tap("rStagePrev");
        assertEquals(1, (int) Harness.field(h.hud, "stageBrowserPage"));
        assertEquals(3, h.engine.currentLevel);
    }

    @Test
    public void upgradeCardsChargeTheirCostAndRefuseWhenShortOrCapped() {
        // Starting from 1000 coins, the cards cost 40 for the slingshot, 45 for income and 45 for
        // the car, so tr_coins ends at 1000 − 40 − 45 − 45 = 870.
        Harness.savedPrefs().edit().putInt("tr_coins", 1000).apply();
        Harness h = Harness.launchToMenu();
        h.tap("rCardSling");
        assertEquals(2, h.engine.slingshotLevel);
        assertEquals(1000 - 40, h.engine.coinsBank);
        h.tap("rCardInc");
        assertEquals(2, h.engine.incomeLevel);
        assertEquals(1000 - 40 - 45, h.engine.coinsBank);
        RectF carCard = h.rect("rCardCar");
        // The car card is tapped 8 px above its bottom edge rather than at its centre. Buying tier
        // 2 also switches the selected skin to 1.
        h.tapAt(carCard.centerX(), carCard.bottom - 8f);
        assertEquals(2, h.engine.carLevel);
        assertEquals("NEW CAR UNLOCKED (Tier 2)!", toast());
        assertEquals(1, h.engine.selectedCarSkin);
        assertEquals(1000 - 40 - 45 - 45, h.prefs.getInt("tr_coins", 0));

        // These fields are set directly. At slingshot level 15 the card refuses even with 5000
        // coins. With only 10 coins the income card names the level-2 price from getUpgradeCost(2,
        // 45), and the bank stays at 10.
        h.engine.slingshotLevel = 15;
        h.engine.coinsBank = 5000;
        h.tap("rCardSling");
        assertEquals(15, h.engine.slingshotLevel);
        assertEquals("MAX Level!", toast());
        h.engine.coinsBank = 10;
        h.tap("rCardInc");
        assertEquals("Need " + h.engine.getUpgradeCost(2, 45) + " AGS!", toast());
        assertEquals(10, h.engine.coinsBank);
    }

    @Test
    public void garageTilesAndMenuArrowsPickUnlockedCars() {
        // On a fresh launch the second car is locked. The next arrow therefore opens the garage,
        // and the locked tile answers with a toast while skin 0 stays selected.
        Harness h = Harness.launchToMenu();
        h.tap("rCarNext");
        assertEquals(Screen.GARAGE, h.hud.activeScreen);
        h.tap("rGarageCars", 1);
        assertEquals("Upgrade your CAR card to unlock!", toast());
        assertEquals(0, h.engine.selectedCarSkin);
        // Back closes the garage before carLevel is raised.
        h.activity.onBackPressed();

        // At carLevel 4 the next arrow moves from skin 0 to 1. Two previous taps go from 1 to 0
        // and then wrap round to 2.
        h.engine.carLevel = 4;
        h.tap("rCarNext");
        assertEquals(1, h.engine.selectedCarSkin);
        h.tap("rCarPrev");
        h.tap("rCarPrev");
        assertEquals(2, h.engine.selectedCarSkin);
        h.tap("rGarage");
        // A pick from the garage tiles is also saved to tr_car_skin.
        h.tap("rGarageCars", 1);
        assertEquals(1, h.engine.selectedCarSkin);
        assertEquals(1, h.prefs.getInt("tr_car_skin", 0));
    }

    @Test
    public void theChestPaysItsPrizeAndAGemThenCoolsDown() {
        // One chest pays 25 + 2 = 27 coins, matching the toast, plus one gem. A second tap inside
        // the cool-down is refused and pays nothing, leaving the bank at bank + 27.
        Harness h = Harness.launchToMenu();
        int bank = h.engine.coinsBank;
        int gems = h.engine.gemsBank;
        h.tap("rChest");
        assertEquals(bank + 25 + 2, h.engine.coinsBank);
        assertEquals(gems + 1, h.engine.gemsBank);
        assertEquals("Mystery Chest: +27 AGS & +1 Gem!", toast());
        h.tap("rChest");
        assertEquals("Ready in 15 min!", toast());
        assertEquals(bank + 27, h.engine.coinsBank);
    }

    @Test
    public void theOfflineGarageOffersCoinsForTimeAwayClaimedOnceOrDoubled() {
        // Onboarding is marked done so the offer is not held back, and the last pause is set 120
        // minutes back. Those two hours are offered as 10 coins. Claiming 1x pays exactly 10 and
        // removes the 1x button.
        Harness.savedPrefs().edit().putBoolean("tr_onboarding_done", true)
                .putLong("tr_last_pause_ms", System.currentTimeMillis() - 120 * 60_000L).apply();
        Harness h = Harness.launchToMenu();
        assertEquals(10, (int) Harness.field(h.hud, "offlineGarageCoins"));
        int bank = h.engine.coinsBank;
        h.tap("rOffline1x");
        assertEquals(bank + 10, h.engine.coinsBank);
        assertTrue(h.rect("rOffline1x").isEmpty());

        // The 60-minute stamp is written again after destroy. The final step shows that an
        // ordinary teardown and relaunch earns nothing, so the teardown must leave a recent stamp
        // behind.
        h.prefs.edit().putLong("tr_last_pause_ms", System.currentTimeMillis() - 60 * 60_000L).commit();
        h.controller.pause().stop().destroy();
        h.prefs.edit().putLong("tr_last_pause_ms", System.currentTimeMillis() - 60 * 60_000L).commit();
        h = Harness.launchToMenu();
        bank = h.engine.coinsBank;
        // Sixty minutes away is worth 5 coins, and the 2x button pays 2 × 5 = 10.
        h.tap("rOffline2x");
        assertEquals(bank + 2 * 5, h.engine.coinsBank);

        // Relaunching right after a teardown counts no time away, so 0 coins are offered and the
        // claim button stays hidden.
        h.controller.pause().stop().destroy();
        h = Harness.launchToMenu();
        assertEquals(0, (int) Harness.field(h.hud, "offlineGarageCoins"));
        assertTrue(h.rect("rOffline1x").isEmpty());
    }
}
