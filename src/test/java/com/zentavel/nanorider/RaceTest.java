/*
 * Plays whole races through the launched activity. Touch events go to the HUD and engine,
 * framesUntil waits with a limit of 5000 for a phase or position, and raceToResult runs on to the
 * result. To reach an ending quickly, the tests move carZ or lower the timer or fuel by hand. They
 * then check the bank, the saved coins, the sounds played and the vibration.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.zentavel.nanorider.NanoTrackEngine.GamePhase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 (aim, launch, steer, win and loss through the frames) and job 4 (restart). */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    @Test
    public void dragLaunchesSteersAndReachingTheFinishWinsWithTheRunCoinsBanked() {
        Harness h = Harness.launchToMenu();
        float[] p = h.freeSpot();
        h.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        assertEquals(GamePhase.AIMING, h.engine.phase);
        // Dragging 60 px down from the press charges the pull past 0.25. Releasing launches the
        // car, plays the slingshot sound and vibrates for 28 ms.
        h.touch(MotionEvent.ACTION_MOVE, p[0], p[1] + 60f);
        assertTrue(h.engine.pullCharge > 0.25f);
        h.touch(MotionEvent.ACTION_UP, p[0], p[1] + 60f);
        assertEquals(GamePhase.LAUNCHING, h.engine.phase);
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_slingshot));
        assertEquals(28, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        h.draw();
        h.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Dragging 80 px to the right steers toward negative x, which mirrors steerByScreenDelta
        // in RaceRulesTest.
        h.touch(MotionEvent.ACTION_MOVE, p[0] + 80f, p[1]);
        assertTrue(h.engine.targetSteerX < 0f);

        int bankBefore = h.engine.coinsBank;
        // Starting 2 units before the end lets raceToResult reach the finish. The win banks
        // runCoins and writes the same total to tr_coins.
        h.engine.carZ = h.engine.trackLength - 2f;
        h.raceToResult();
        assertTrue(h.engine.runVictory);
        assertEquals(bankBefore + h.engine.runCoins, h.engine.coinsBank);
        assertEquals(h.engine.coinsBank, h.prefs.getInt("tr_coins", 0));
        assertTrue(h.soundPool().wasResourcePlayed(R.raw.sfx_victory));
    }

    @Test
    public void timeoutAndAnEmptyTankEachLoseWithTheRunCoinsBanked() {
        Harness h = Harness.launchToMenu();
        h.launchRace(100f);
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        // A nearly empty timer ends in a timeout loss that still saves the bank. The continue
        // button then leads back to a new launch.
        h.engine.raceTimerSec = 0.01f;
        h.raceToResult();
        assertFalse(h.engine.runVictory);
        assertTrue(h.engine.timeoutLoss);
        assertEquals(h.engine.coinsBank, h.prefs.getInt("tr_coins", 0));

        h.tap("rContinueBtn");
        h.launchRace(100f);
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING, 5_000);
        int bankBefore = h.engine.coinsBank;
        // A nearly empty tank loses without counting as a timeout, and the run coins are still
        // added to the bank.
        h.engine.fuel = 0.01f;
        h.raceToResult();
        assertFalse(h.engine.runVictory);
        assertFalse(h.engine.timeoutLoss);
        assertEquals(bankBefore + h.engine.runCoins, h.engine.coinsBank);
    }

    @Test
    public void restartDuringARaceRebuildsTheCircuitAndLaunchesAgain() {
        Harness h = Harness.launchToMenu();
        h.launchRace(100f);
        // The test waits until the car is past z 5, so the restart has progress to undo. The
        // restart returns to LAUNCHING at z 0 on circuit 1 with the timer back at its limit.
        h.framesUntil(() -> h.engine.phase == GamePhase.RACING && h.engine.carZ > 5f, 5_000);
        h.tap("rRestart");
        assertEquals(GamePhase.LAUNCHING, h.engine.phase);
        assertEquals(0f, h.engine.carZ, 0.01f);
        assertEquals(1, h.engine.currentLevel);
        assertEquals(h.engine.raceTimeLimitSec, h.engine.raceTimerSec, 0f);
    }
}
