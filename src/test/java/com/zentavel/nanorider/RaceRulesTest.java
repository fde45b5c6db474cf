/*
 * Checks the engine's race rules on a bare NanoTrackEngine, without Android, by calling update
 * with fixed time steps. The racing helper sets up circuit 1, aims, releases and runs five
 * 0.05-second frames until the phase is RACING. It then empties the items and clears nitro, so
 * each test meets only the items it places. Timer expectations subtract the step's dt because the
 * race timer counts down in the same update that applies a bonus or penalty. For example, T
 * becomes T + 2.0 − 0.01 after a nitro battery taken in a 0.01 step.
 */
package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentavel.nanorider.NanoTrackEngine.GamePhase;
import com.zentavel.nanorider.NanoTrackEngine.ItemKind;
import com.zentavel.nanorider.NanoTrackEngine.TrackItem;

import org.junit.Test;

/** The race rules job 2 rests on: pickups, ramps, nitro, checkpoints, crashes, the finish, time and fuel. */
public class RaceRulesTest {
    /** A car racing on an empty circuit 1. */
    private static NanoTrackEngine racing() {
        NanoTrackEngine e = new NanoTrackEngine();
        e.setupMenuLevel(1);
        e.beginAiming();
        e.releaseSlingshot(null);
        for (int i = 0; i < 5; i++) e.update(0.05f, null);
        assertEquals(GamePhase.RACING, e.phase);
        e.items.clear();
        e.nitroTimer = 0f;
        return e;
    }

    /**
     * Puts an item of the given size on the car's x, 0.3 ahead of it, where the next 0.01-second
     * update already collides with it.
     */
    private static void placeAhead(NanoTrackEngine e, ItemKind kind, float width, float height) {
        e.items.add(new TrackItem(kind, e.carX, e.carZ + 0.3f, width, height));
    }

    @Test
    public void aimPullIsBoundedAndAReleaseFromTheMenuUsesAFixedPull() {
        // pullCharge stays within 0.12 to 1 whatever drag is passed, here ±5. Releasing straight
        // after setupMenuLevel, without beginAiming, still launches, using a pull of 0.78.
        NanoTrackEngine e = new NanoTrackEngine();
        e.setupMenuLevel(1);
        e.beginAiming();
        e.updateAimPull(5f, null);
        assertEquals(1f, e.pullCharge, 0f);
        e.updateAimPull(-5f, null);
        assertEquals(0.12f, e.pullCharge, 0f);

        e.setupMenuLevel(1);
        e.releaseSlingshot(null);
        assertEquals(GamePhase.LAUNCHING, e.phase);
        assertEquals(0.78f, e.pullCharge, 0f);
        // A screen delta of −5 gives targetSteerX 3.75, so a leftward delta steers toward positive
        // x.
        e.steerByScreenDelta(-5f);
        assertEquals(3.75f, e.targetSteerX, 0f);
    }

    @Test
    public void pickupsPayCoinsTimeAndFuel() {
        NanoTrackEngine e = racing();
        // Fuel is lowered to 50 first, so that the refill from a coin can be seen.
        e.fuel = 50f;
        placeAhead(e, ItemKind.COIN, 0.9f, 0.9f);
        e.update(0.01f, null);
        assertEquals(1, e.runCoins);
        assertTrue(e.fuel > 50f);

        // A nitro battery gives about 3.2 s of nitro and adds 2 s to the clock. A ramp adds 1.5 s,
        // counts one hit and gives the car upward velocity.
        float timer = e.raceTimerSec;
        placeAhead(e, ItemKind.BATTERY_NITRO, 0.95f, 1.2f);
        e.update(0.01f, null);
        assertEquals(3.2f, e.nitroTimer, 0.02f);
        assertEquals(timer + 2.0f - 0.01f, e.raceTimerSec, 0.001f);

        timer = e.raceTimerSec;
        placeAhead(e, ItemKind.RAMP_JUMP, 2.2f, 0.85f);
        e.update(0.01f, null);
        assertEquals(1, e.runRampsHit);
        assertTrue(e.carVy > 0f);
        assertEquals(timer + 1.5f - 0.01f, e.raceTimerSec, 0.001f);
    }

    @Test
    public void checkpointsPayAGemOnceAndCrashesCostTimeAndFuelUnlessNitroSmashesDice() {
        NanoTrackEngine e = racing();
        int gems = e.gemsBank;
        float timer = e.raceTimerSec;
        // The car is placed on the first checkpoint and two frames are run. A single gem and a
        // single hit after both frames show the checkpoint pays once. The clock gains 2.2 s minus
        // the two 0.01 steps.
        e.carZ = e.diamondZ[0];
        e.update(0.01f, null);
        e.update(0.01f, null);
        assertEquals(gems + 1, e.gemsBank);
        assertEquals(1, e.runDiamondsHit);
        assertEquals(timer + 2.2f - 0.02f, e.raceTimerSec, 0.001f);

        timer = e.raceTimerSec;
        float fuel = e.fuel;
        // A giant cat crash costs 1.5 s and more than 20 fuel, and it starts a stun.
        placeAhead(e, ItemKind.GIANT_CAT, 2.4f, 1.9f);
        e.update(0.01f, null);
        assertEquals(timer - 1.5f - 0.01f, e.raceTimerSec, 0.001f);
        assertTrue(e.fuel < fuel - 20f);
        assertTrue(e.stunTimer > 0f);

        // While nitro runs, a dice tower is smashed for coins instead. The clock loses only the
        // step's 0.01.
        e.nitroTimer = 2f;
        int coins = e.runCoins;
        timer = e.raceTimerSec;
        placeAhead(e, ItemKind.DICE_TOWER, 1.85f, 1.6f);
        e.update(0.01f, null);
        assertTrue(e.runCoins > coins);
        assertEquals(timer - 0.01f, e.raceTimerSec, 0.001f);
    }

    @Test
    public void theFinishWinsWithStarsByTimeLeftAndTimeOrFuelRunningOutLoses() {
        // Starting 0.1 short of trackLength, one step reaches the finish and banks runCoins. Stars
        // follow the time left: the untouched timer gives 3, 2 s gives 2 and 1 s gives 1.
        NanoTrackEngine e = racing();
        int bank = e.coinsBank;
        e.carZ = e.trackLength - 0.1f;
        e.update(0.01f, null);
        assertEquals(GamePhase.RESULT, e.phase);
        assertTrue(e.runVictory);
        assertEquals(3, e.computeRunStars());
        assertEquals(bank + e.runCoins, e.coinsBank);
        e.raceTimerSec = 2f;
        assertEquals(2, e.computeRunStars());
        e.raceTimerSec = 1f;
        assertEquals(1, e.computeRunStars());

        // A timeout with 7 run coins still banks them. The overtime revive puts the car back to
        // RACING with 8 s and 65% of maxFuel. After the later win the bank is bank + runCoins, so
        // the 7 coins banked at the loss are not counted twice.
        e = racing();
        bank = e.coinsBank;
        e.runCoins = 7;
        e.raceTimerSec = 0.01f;
        e.update(0.02f, null);
        assertTrue(e.timeoutLoss);
        assertFalse(e.runVictory);
        assertEquals(bank + 7, e.coinsBank);
        e.applyOvertimeOrFuelRevive();
        assertEquals(GamePhase.RACING, e.phase);
        assertEquals(8f, e.raceTimerSec, 0f);
        assertEquals(e.maxFuel * 0.65f, e.fuel, 0.001f);
        e.carZ = e.trackLength - 0.1f;
        e.update(0.01f, null);
        assertTrue(e.runVictory);
        assertEquals(bank + e.runCoins, e.coinsBank);

        // An empty tank at speed 2 ends in RESULT without counting as a timeout. Once
        // fuelReviveUsed is set, the revive call leaves the phase at RESULT.
        e = racing();
        e.fuel = 0f;
        e.carSpeed = 2f;
        e.update(0.05f, null);
        assertEquals(GamePhase.RESULT, e.phase);
        assertFalse(e.timeoutLoss);
        assertFalse(e.runVictory);
        e.phase = GamePhase.RESULT;
        e.fuelReviveUsed = true;
        e.applyOvertimeOrFuelRevive();
        assertEquals(GamePhase.RESULT, e.phase);
    }
}
