package com.zentavel.nanorider;

import agsserver.AgsServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start with Robolectric as its host: starts the game server's stand-in and points the
 * app at it through the server address setting, launches MainActivity, goes past the splash and
 * the guide, signs in by email, launches one race from the menu with a drag, runs frames until the
 * result and prints what the run, the bank and the server show. Run it with:
 * mvn test -Dtest=NanoRiderStart
 */
@RunWith(RobolectricTestRunner.class)
public class NanoRiderStart {
    @Test
    public void run() {
        AgsServerStandIn server = Harness.startServer();
        Harness h = Harness.launch();
        System.out.println("Nano Rider: " + h.hud.activeScreen + ", coins " + h.engine.coinsBank);
        h.passSplash();
        for (int step = 0; step < 3 && h.hud.activeScreen == NanoHudView.Screen.ONBOARDING; step++) h.tap("rOnboardNext");
        System.out.println("Guide done: " + h.prefs.getBoolean("tr_onboarding_done", false) + ", screen " + h.hud.activeScreen
                + ", circuit " + h.engine.currentLevel + " " + h.engine.currentCircuit.name);
        h.signIn(server, "rider@example.com");
        AgsApiClient api = Harness.field(h.activity, "api");
        System.out.println("Signed in at " + api.getServerUrl() + " as " + api.getUsername());
        h.launchRace(400f);
        System.out.println("Launched: " + h.engine.phase + ", pull " + Math.round(h.engine.pullCharge * 100) + "%");
        h.raceToResult();
        NanoTrackEngine e = h.engine;
        System.out.println("Result: " + (e.runVictory ? "WIN" : (e.timeoutLoss ? "TIMEOUT" : "EMPTY TANK"))
                + ", " + e.getDistanceMeters() + " m, run coins " + e.runCoins + ", checkpoints " + e.runDiamondsHit
                + ", ramps " + e.runRampsHit + ", stars " + e.computeRunStars());
        System.out.println("Bank: " + e.coinsBank + " coins, " + e.gemsBank + " gems; saved coins " + h.prefs.getInt("tr_coins", -1)
                + ", best score " + h.prefs.getInt("tr_best_score", 0) + ", highest circuit " + h.prefs.getInt("tr_max_level", 1));
        h.actions().onLoadSpotlight("DAILY", true, false);
        h.await(() -> api.getCachedSpotlight("DAILY") != null && api.getCachedSpotlight("DAILY").optJSONObject("champion") != null);
        System.out.println("Server board today: " + api.getCachedSpotlight("DAILY").optJSONArray("top10"));
        server.stop();
    }
}
