/*
 * Tests for the first-run splash and the three-step guide, its skip, and its replay from settings.
 * They also cover how the back key treats the splash, the guide and each menu overlay. Each test
 * launches MainActivity through Harness, then reads the HUD's active screen, the saved done flag
 * and the engine's state.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentavel.nanorider.NanoHudView.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (splash, the 3-step guide, REPLAY GUIDE) and job 13 (back closes overlays but the splash). */
@RunWith(RobolectricTestRunner.class)
public class GuideAndBackTest {
    @Test
    public void firstLaunchRunsTheGuideOnceThenGoesFromSplashToMenu() {
        Harness h = Harness.launch();
        assertEquals(Screen.SPLASH, h.hud.activeScreen);
        h.passSplash();
        assertEquals(Screen.ONBOARDING, h.hud.activeScreen);
        h.tap("rOnboardNext");
        h.tap("rOnboardNext");
        // onboardStep counts from zero, so two Next taps reach the last step while the done flag
        // is still unset. The third Next closes the guide and saves the flag.
        assertEquals(2, (int) Harness.field(h.hud, "onboardStep"));
        assertFalse(h.prefs.getBoolean("tr_onboarding_done", false));
        h.tap("rOnboardNext");
        assertEquals(Screen.NONE, h.hud.activeScreen);
        assertTrue(h.prefs.getBoolean("tr_onboarding_done", false));
        assertEquals(NanoTrackEngine.GamePhase.MENU, h.engine.phase);

        // The relaunch reads the saved flag, so the splash leads straight to the menu with no
        // guide.
        Harness again = h.relaunch();
        assertEquals(Screen.SPLASH, again.hud.activeScreen);
        again.passSplash();
        assertEquals(Screen.NONE, again.hud.activeScreen);
    }

    @Test
    public void skipEndsTheGuideAndReplayGuideOpensItAtStepOne() {
        Harness h = Harness.launch();
        h.passSplash();
        h.tap("rOnboardNext");
        h.tap("rOnboardSkip");
        assertEquals(Screen.NONE, h.hud.activeScreen);
        assertTrue(h.prefs.getBoolean("tr_onboarding_done", false));

        h.tap("rSettings");
        assertEquals(Screen.SETTINGS, h.hud.activeScreen);
        h.tap("rSetReplayIntro");
        assertEquals(Screen.ONBOARDING, h.hud.activeScreen);
        assertEquals(0, (int) Harness.field(h.hud, "onboardStep"));
    }

    @Test
    public void backClosesOverlaysAndTheGuideButLeavesTheSplashToAndroid() {
        Harness h = Harness.launch();
        h.activity.onBackPressed();
        assertEquals(Screen.SPLASH, h.hud.activeScreen);
        // Back on the splash is not consumed, and the activity finishes.
        assertTrue(h.activity.isFinishing());

        h = Harness.launch();
        h.passSplash();
        assertEquals(Screen.ONBOARDING, h.hud.activeScreen);
        // One renderer frame runs while the guide is shown. After back, the engine is expected out
        // of its demo, in MENU, with the car at z 0.
        h.frame();
        h.activity.onBackPressed();
        assertEquals(Screen.NONE, h.hud.activeScreen);
        assertFalse(h.engine.showcaseDemo);
        assertEquals(NanoTrackEngine.GamePhase.MENU, h.engine.phase);
        assertEquals(0f, h.engine.carZ, 0f);

        // Each menu button opens an overlay that back closes without finishing the activity.
        for (String button : new String[]{"rStore", "rGarage", "rQuests", "rSettings", "rRankBtn", "rCircuits"}) {
            h.tap(button);
            assertTrue(button, h.hud.activeScreen != Screen.NONE);
            h.activity.onBackPressed();
            assertEquals(button, Screen.NONE, h.hud.activeScreen);
            assertFalse(h.activity.isFinishing());
        }
    }
}
