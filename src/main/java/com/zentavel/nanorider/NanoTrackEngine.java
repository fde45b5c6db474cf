/*
 * Runs one slingshot toy-car race on a straight track and keeps the player's banked coins, gems
 * and upgrade levels between races. A level number becomes a CircuitDef, from a fixed table for
 * levels 1 to 30 or built from formulas above that. From the CircuitDef, generateLevelLayout
 * builds a seeded, repeatable list of track items and scenery props. The phase moves through MENU,
 * AIMING, LAUNCHING, RACING and RESULT: setupMenuLevel, beginAiming, updateAimPull and
 * releaseSlingshot drive the early phases, and update(dt) moves the car, applies pickups and
 * collisions, and ends the run on finish, timeout or empty fuel. Every method reads and writes the
 * same public fields, so the renderer and the meta screens see the live state directly.
 */
package com.zentavel.nanorider;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Slingshot toy-car racing engine.
 * 30 hand-crafted levels + generated pro circuits beyond them.
 */
public class NanoTrackEngine {

    /**
     * Public constant; the layout and steering code in this class clamp x through clampX to ±3.75
     * rather than to this value.
     */
    public static final float TRACK_HALF_WIDTH = 4.6f;
    /**
     * Levels 1 to this count come from SIGNATURE_CIRCUITS; every higher level gets a circuit built
     * by getCircuitDef's formulas, flagged isInfinite.
     */
    public static final int HANDCRAFTED_COUNT = 30;

    /**
     * Normal order is MENU, AIMING, LAUNCHING, RACING, RESULT; releaseSlingshot can skip AIMING,
     * and applyOvertimeOrFuelRevive returns from RESULT to RACING.
     */
    public enum GamePhase { MENU, AIMING, LAUNCHING, RACING, RESULT }
    /**
     * The id feeds the layout seed, while getCircuitDef picks biomes for generated levels by
     * declaration order through values(), so reordering the constants changes which biome those
     * levels get.
     */
    public enum Biome {
        GARDEN_BACKYARD(0, "Backyard Slingshot"),
        LIVING_KITCHEN(1, "Living Room & Kitchen"),
        CAT_CORRIDOR(2, "Cat Corridor Hallway"),
        SCALLION_RIDGE(3, "Giant Scallion Speedway");

        public final int id;
        public final String displayName;
        Biome(int id, String displayName) { this.id = id; this.displayName = displayName; }
    }

    /**
     * In update, COIN, BATTERY_NITRO, SPEED_PAD, MAGNET_POWER and RAMP_JUMP are pickups; every
     * other kind falls into the near-miss and collision branch.
     */
    public enum ItemKind {
        COIN, BATTERY_NITRO, RAMP_JUMP, DICE_TOWER,
        SPILL_PUDDLE, GIANT_SNAIL, GIANT_CAT, GIANT_TODDLER, GIANT_CARROT, SLIPPER_SHOE,
        TENNIS_BALL, SPEED_PAD, MAGNET_POWER
    }

    /**
     * A placed item; x and z are its track position and width and height set its pickup and
     * collision box in update.
     */
    public static class TrackItem {
        public final ItemKind kind;
        public float x, z, width, height;
        /**
         * Centre of the side-to-side sweep; update sets x = clampX(baseX + sin(phase) * moveAmp)
         * each RACING frame.
         */
        public float baseX;
        /**
         * Sweep angle in radians, advanced by moveSpeed per second; the sign of moveSpeed sets the
         * sweep direction.
         */
        public float phase;
        public float moveAmp;
        public float moveSpeed;
        /**
         * Once collected or smashed is true the item is skipped by every check in update and stops
         * sweeping; nearMissed makes the near-miss bonus pay once per item.
         */
        public boolean collected, smashed, nearMissed;
        public float spin;
        public TrackItem(ItemKind kind, float x, float z, float width, float height) {
            this.kind = kind; this.x = x; this.baseX = x; this.z = z; this.width = width; this.height = height;
        }
    }

    public static class DecoProp {
        public final int type;
        public final float x, y, z, scale, rotY;
        public DecoProp(int type, float x, float y, float z, float scale, float rotY) {
            this.type = type; this.x = x; this.y = y; this.z = z; this.scale = scale; this.rotY = rotY;
        }
    }

    /**
     * A short-lived effect particle; life counts up from 0 and update removes the particle once it
     * reaches maxLife.
     */
    public static class Particle3D {
        public float x, y, z, vx, vy, vz, size, life, maxLife, r, g, b;
    }

    /**
     * Tuning for one level: rampWeight sets the ramp-segment threshold, boostWeight the nitro and
     * speed-pad chances, obstacleDensity the extra-hazard chances and segment spacing,
     * coinArcScale the coin run length, curveRhythm the lane wave, mobSpeedScale the sweep speed.
     */
    public static class CircuitDef {
        public final int level;
        public final String name;
        public final Biome biome;
        public final boolean isInfinite;
        public final float trackLength;
        public final float rampWeight;
        public final float boostWeight;
        public final float obstacleDensity;
        public final float coinArcScale;
        public final float curveRhythm;
        public final float mobSpeedScale;
        public CircuitDef(int level, String name, Biome biome, boolean isInfinite, float trackLength,
                   float rampWeight, float boostWeight, float obstacleDensity, float coinArcScale,
                   float curveRhythm, float mobSpeedScale) {
            this.level = level; this.name = name; this.biome = biome; this.isInfinite = isInfinite;
            this.trackLength = trackLength; this.rampWeight = rampWeight; this.boostWeight = boostWeight;
            this.obstacleDensity = obstacleDensity; this.coinArcScale = coinArcScale;
            this.curveRhythm = curveRhythm; this.mobSpeedScale = mobSpeedScale;
        }
    }

    /**
     * Indexed by level - 1, so entry n must hold level n + 1; each of the four biomes recurs
     * through the list, and length and density mostly rise with the level.
     */
    private static final CircuitDef[] SIGNATURE_CIRCUITS = {
            new CircuitDef(1, "Patio Launchpad", Biome.GARDEN_BACKYARD, false, 175f, 0.30f, 0.55f, 0.72f, 1.2f, 0.45f, 0.85f),
            new CircuitDef(2, "Kitchen Counter Dash", Biome.LIVING_KITCHEN, false, 190f, 0.24f, 0.62f, 0.78f, 1.15f, 0.55f, 0.90f),
            new CircuitDef(3, "Hallway Whiskers", Biome.CAT_CORRIDOR, false, 205f, 0.25f, 0.52f, 0.82f, 1.15f, 0.62f, 0.92f),
            new CircuitDef(4, "Scallion Sprint", Biome.SCALLION_RIDGE, false, 220f, 0.34f, 0.65f, 0.85f, 1.25f, 0.65f, 0.95f),
            new CircuitDef(5, "Backyard Grand Prix", Biome.GARDEN_BACKYARD, false, 240f, 0.36f, 0.60f, 0.90f, 1.35f, 0.72f, 1.0f),
            new CircuitDef(6, "Tile Floor Drift", Biome.LIVING_KITCHEN, false, 250f, 0.22f, 0.58f, 0.92f, 1.2f, 0.88f, 1.0f),
            new CircuitDef(7, "Tabby Alley Slalom", Biome.CAT_CORRIDOR, false, 262f, 0.26f, 0.55f, 0.96f, 1.15f, 0.95f, 1.06f),
            new CircuitDef(8, "Green Ridge Jumps", Biome.SCALLION_RIDGE, false, 275f, 0.44f, 0.62f, 0.96f, 1.30f, 0.78f, 1.04f),
            new CircuitDef(9, "Snail Trail Canyon", Biome.GARDEN_BACKYARD, false, 286f, 0.28f, 0.50f, 1.00f, 1.25f, 0.85f, 1.08f),
            new CircuitDef(10, "Pantry Championship", Biome.LIVING_KITCHEN, false, 300f, 0.30f, 0.68f, 1.04f, 1.40f, 0.92f, 1.10f),
            new CircuitDef(11, "Sunbeam Corridor", Biome.CAT_CORRIDOR, false, 310f, 0.25f, 0.66f, 1.05f, 1.20f, 0.80f, 1.12f),
            new CircuitDef(12, "Terracotta Terrace", Biome.SCALLION_RIDGE, false, 322f, 0.35f, 0.54f, 1.08f, 1.32f, 1.05f, 1.12f),
            new CircuitDef(13, "Carrot Jump Valley", Biome.GARDEN_BACKYARD, false, 334f, 0.46f, 0.58f, 1.08f, 1.28f, 0.86f, 1.14f),
            new CircuitDef(14, "Armchair Chicane", Biome.LIVING_KITCHEN, false, 345f, 0.22f, 0.52f, 1.14f, 1.18f, 1.12f, 1.16f),
            new CircuitDef(15, "Midnight Cat Prix", Biome.CAT_CORRIDOR, false, 358f, 0.32f, 0.70f, 1.15f, 1.42f, 1.02f, 1.18f),
            new CircuitDef(16, "Sprout Expressway", Biome.SCALLION_RIDGE, false, 368f, 0.30f, 0.76f, 1.14f, 1.30f, 0.78f, 1.18f),
            new CircuitDef(17, "Mushroom Bounce", Biome.GARDEN_BACKYARD, false, 376f, 0.48f, 0.60f, 1.16f, 1.36f, 0.94f, 1.20f),
            new CircuitDef(18, "Kibble Bowl Curve", Biome.LIVING_KITCHEN, false, 384f, 0.26f, 0.58f, 1.18f, 1.34f, 1.24f, 1.20f),
            new CircuitDef(19, "Guitar String Run", Biome.CAT_CORRIDOR, false, 392f, 0.28f, 0.62f, 1.20f, 1.22f, 1.10f, 1.24f),
            new CircuitDef(20, "Scallion Cup Finals", Biome.SCALLION_RIDGE, false, 402f, 0.38f, 0.68f, 1.22f, 1.45f, 1.08f, 1.24f),
            new CircuitDef(21, "Clover Ramp Arena", Biome.GARDEN_BACKYARD, false, 410f, 0.45f, 0.62f, 1.22f, 1.38f, 0.96f, 1.25f),
            new CircuitDef(22, "Sneaker Gauntlet", Biome.LIVING_KITCHEN, false, 418f, 0.24f, 0.64f, 1.28f, 1.24f, 1.18f, 1.26f),
            new CircuitDef(23, "Pounce Tunnel", Biome.CAT_CORRIDOR, false, 426f, 0.30f, 0.66f, 1.28f, 1.26f, 1.14f, 1.30f),
            new CircuitDef(24, "Ridge Nitro Drift", Biome.SCALLION_RIDGE, false, 434f, 0.34f, 0.78f, 1.26f, 1.36f, 1.22f, 1.28f),
            new CircuitDef(25, "Backyard Masters", Biome.GARDEN_BACKYARD, false, 444f, 0.38f, 0.66f, 1.30f, 1.48f, 1.15f, 1.32f),
            new CircuitDef(26, "Kitchen Overdrive", Biome.LIVING_KITCHEN, false, 452f, 0.28f, 0.72f, 1.32f, 1.32f, 1.26f, 1.33f),
            new CircuitDef(27, "Velvet Paw Circuit", Biome.CAT_CORRIDOR, false, 460f, 0.32f, 0.64f, 1.33f, 1.38f, 1.30f, 1.35f),
            new CircuitDef(28, "Emerald Skyway", Biome.SCALLION_RIDGE, false, 468f, 0.44f, 0.74f, 1.34f, 1.40f, 1.18f, 1.36f),
            new CircuitDef(29, "Toybox Apex Trial", Biome.GARDEN_BACKYARD, false, 476f, 0.36f, 0.68f, 1.38f, 1.36f, 1.28f, 1.38f),
            new CircuitDef(30, "Grand Prix Finale", Biome.SCALLION_RIDGE, false, 490f, 0.42f, 0.74f, 1.40f, 1.55f, 1.25f, 1.4f)
    };

    /**
     * Levels below 1 are treated as level 1. Above 30 the biome cycles by (level - 1) modulo 4,
     * and ramp, boost, coin and curve follow a four-step cycle of proIndex, while length, density
     * and mob speed grow linearly up to caps.
     */
    public static CircuitDef getCircuitDef(int level) {
        int safe = Math.max(1, level);
        if (safe <= HANDCRAFTED_COUNT) {
            return SIGNATURE_CIRCUITS[safe - 1];
        }
        // Example for level 31: proIndex 1, cycle 1, biome index 30 % 4 = 2 (CAT_CORRIDOR), length
        // 501.5, ramp 0.28, boost 0.76, density 1.392, coin 1.40, curve 1.16, mob 1.392. Length
        // hits its 620 cap from level 47, density its 1.68 cap from level 55, mob its 1.70 cap
        // from level 57.
        int proIndex = safe - HANDCRAFTED_COUNT;
        Biome biome = Biome.values()[(safe - 1) % Biome.values().length];
        float length = Math.min(620f, 494f + proIndex * 7.5f);
        int cycle = proIndex % 4;
        float ramp = cycle == 0 ? 0.42f : (cycle == 2 ? 0.36f : 0.28f);
        float boost = cycle == 1 ? 0.76f : (cycle == 3 ? 0.70f : 0.62f);
        float density = Math.min(1.68f, 1.38f + proIndex * 0.012f);
        float coin = 1.32f + (cycle == 3 ? 0.20f : 0.08f);
        float curve = 1.05f + cycle * 0.11f;
        float mob = Math.min(1.70f, 1.38f + proIndex * 0.012f);
        return new CircuitDef(safe, "PRO CIRCUIT #" + safe + " ∞", biome, true, length, ramp, boost, density, coin, curve, mob);
    }

    /**
     * The circuit, biome and trackLength fields are rewritten by generateLevelLayout, so they
     * always describe the layout currently in items.
     */
    public GamePhase phase = GamePhase.MENU;
    public Biome biome = Biome.GARDEN_BACKYARD;
    public CircuitDef currentCircuit = SIGNATURE_CIRCUITS[0];
    public int currentLevel = 1;

    /**
     * Persistent progression values, normally loaded through setMeta; only coinsBank and gemsBank
     * change during a race.
     */
    public int coinsBank = 150;
    public int gemsBank = 5;
    public int slingshotLevel = 1;
    public int carLevel = 1;
    public int incomeLevel = 1;
    public int selectedCarSkin = 0;
    public boolean showcaseDemo = false;

    /**
     * Car pose in track space: x is lateral and clamped to ±3.75, y is height above the track, z
     * is distance from the start line.
     */
    public float carX, carY, carZ;
    public float carVx, carVy;
    public float carSpeed;
    public float rollDeg, pitchDeg;
    public float wheelSpin;
    public float targetSteerX;
    public float pullCharge;
    /**
     * Fuel drains during RACING; maxFuel is recomputed from the upgrade levels on every
     * resetCarState.
     */
    public float fuel = 100f, maxFuel = 100f;
    /**
     * raceTimerSec counts down from raceTimeLimitSec; pickups add to it and crashes subtract from
     * it.
     */
    public float raceTimeLimitSec = 18f, raceTimerSec = 18f;
    public float cameraShake;
    public float trackLength = 175f;
    public float nitroTimer, magnetTimer, stunTimer, launchAnimTimer, shieldFlashTimer;
    public boolean wasAirborne;

    /**
     * Per-run totals, cleared by resetCarState; runCoins is added to coinsBank when the run ends.
     */
    public int runCoins;
    public int runDiamondsHit;
    public int runRampsHit;
    public int runNearMisses;
    public int comboCount;
    public float comboTimer;
    public boolean runVictory, timeoutLoss, tripleAdUsed, fuelReviveUsed;
    public int runDisplayKmh;
    public float runElapsedSec;
    public float hudBannerTimer;
    public String hudBannerText = "";

    /**
     * Three checkpoints per run at 28%, 56% and 84% of the track; each pays out once, when its
     * flag first turns true.
     */
    public float[] diamondZ = new float[3];
    public boolean[] diamondReached = new boolean[3];

    /**
     * Final lists are cleared and refilled in place, so a renderer can hold on to them across
     * levels.
     */
    public final List<TrackItem> items = new ArrayList<>();
    public final List<DecoProp> props = new ArrayList<>();
    public final List<Particle3D> particles = new ArrayList<>();

    /**
     * The shared generator is reseeded at the start of each generateLevelLayout, which keeps
     * layouts repeatable even though particles and exhaust sparks draw from it between layouts.
     */
    private final Random rng = new Random();

    /**
     * Clamps inputs into range: bank values to at least 0, levels to at least 1, skin to 0..4. It
     * does not rebuild the layout; call setupMenuLevel afterwards for the new level to take
     * effect.
     */
    public void setMeta(int coins, int gems, int level, int slingshot, int car, int income, int skin) {
        this.coinsBank = Math.max(0, coins);
        this.gemsBank = Math.max(0, gems);
        this.currentLevel = Math.max(1, level);
        this.slingshotLevel = Math.max(1, slingshot);
        this.carLevel = Math.max(1, car);
        this.incomeLevel = Math.max(1, income);
        this.selectedCarSkin = Math.max(0, Math.min(4, skin));
    }

    /**
     * Maps carLevel to the highest tier unlocked: 1 gives 0, 2–3 give 1, 4–5 give 2, 6–8 give 3, 9
     * and above give 4.
     */
    public int getUnlockedMaxCarTier() {
        if (carLevel >= 9) return 4;
        if (carLevel >= 6) return 3;
        if (carLevel >= 4) return 2;
        if (carLevel >= 2) return 1;
        return 0;
    }

    /**
     * A selected skin above the unlocked tier is capped, so a skin-4 car at carLevel 4 plays as
     * tier 2.
     */
    public int getActiveCarTier() {
        return Math.min(getUnlockedMaxCarTier(), Math.max(0, selectedCarSkin));
    }

    /**
     * Each income level above 1 adds 8%, capped at +100% from income level 14; championship levels
     * multiply by 1.5 on top. Example: income level 6 on level 10 gives 1.4 × 1.5 = 2.1.
     */
    public float getIncomeMultiplier() { return (1f + Math.min(1.0f, (incomeLevel - 1) * 0.08f)) * (isChampionshipLevel() ? 1.5f : 1f); }

    /**
     * Every fifth level (5, 10, 15, …) is a championship level.
     */
    public boolean isChampionshipLevel() { return currentLevel % 5 == 0; }

    /**
     * Stars come from time left on the clock at the finish: at least 3.5 s gives 3, at least 1.5 s
     * gives 2, otherwise 1; a lost run gives 0.
     */
    public int computeRunStars() {
        if (!runVictory) return 0;
        if (raceTimerSec >= 3.5f) return 3;
        if (raceTimerSec >= 1.5f) return 2;
        return 1;
    }

    /**
     * base acts as a required average speed that rises with the level, and the limit is trackLen /
     * base clamped to 10.5–34 s. Example: level 1, length 175 gives 175 / 12.2 ≈ 14.3 s; level 10,
     * length 300 gives base 17.96 and about 16.7 s.
     */
    public float computeTimeLimit(int level, float trackLen) {
        float base;
        if (level <= 2) base = 12.2f;
        else if (level <= 6) base = 15.0f;
        else if (level <= 22) base = 16.20f + (level - 6) * 0.44f;
        else base = Math.min(27.5f, 23.24f + (level - 22) * 0.14f);
        return Math.max(10.5f, Math.min(34f, trackLen / base));
    }

    /**
     * Prepares a level for the menu screen: a fresh car, a fresh layout and a full timer. The
     * order matters, because the time limit needs the trackLength that generateLevelLayout sets.
     */
    public void setupMenuLevel(int level) {
        currentLevel = Math.max(1, level);
        currentCircuit = getCircuitDef(currentLevel);
        biome = currentCircuit.biome;
        phase = GamePhase.MENU;
        resetCarState();
        generateLevelLayout(currentLevel);
        raceTimeLimitSec = computeTimeLimit(currentLevel, trackLength);
        raceTimerSec = raceTimeLimitSec;
    }

    /**
     * Rebuilds the layout even though the menu already built it, because the menu showcase and
     * earlier runs change items (collected flags, coin positions) and the seeded rebuild restores
     * them.
     */
    public void beginAiming() {
        if (phase != GamePhase.MENU) return;
        resetCarState();
        generateLevelLayout(currentLevel);
        raceTimeLimitSec = computeTimeLimit(currentLevel, trackLength);
        raceTimerSec = raceTimeLimitSec;
        phase = GamePhase.AIMING;
        pullCharge = 0.25f;
    }

    /**
     * frameScale is added straight to the charge, which is clamped to 0.12–1. A tick sounds each
     * time the charge crosses an eighth: going from 0.24 to 0.26 moves floor(charge × 8) from 1 to
     * 2.
     */
    public void updateAimPull(float frameScale, SoundEngine sound) {
        if (phase != GamePhase.AIMING) return;
        float before = pullCharge;
        pullCharge = Math.max(0.12f, Math.min(1f, pullCharge + frameScale));
        if (Math.floor(pullCharge * 8f) != Math.floor(before * 8f) && sound != null) sound.playStretchTick();
    }

    /**
     * From MENU this launches at once with a preset 0.78 charge after the same reset AIMING would
     * do. From AIMING it keeps the player's charge, and the actual speed is set when
     * launchAnimTimer runs out in update.
     */
    public void releaseSlingshot(SoundEngine sound) {
        if (phase != GamePhase.AIMING && phase != GamePhase.MENU) return;
        if (phase == GamePhase.MENU) {
            resetCarState();
            generateLevelLayout(currentLevel);
            raceTimeLimitSec = computeTimeLimit(currentLevel, trackLength);
            raceTimerSec = raceTimeLimitSec;
            pullCharge = 0.78f;
        }
        phase = GamePhase.LAUNCHING;
        launchAnimTimer = 0.16f;
        if (sound != null) sound.playSlingshotTwang();
    }

    public void applyOvertimeOrFuelRevive() {
        // This works once per run, since only resetCarState clears fuelReviveUsed. 8 s are added
        // to the timer, as the banner says.
        if (phase != GamePhase.RESULT || runVictory || fuelReviveUsed) return;
        fuelReviveUsed = true;
        // The loss banked runCoins; the revived run banks them again when it ends.
        coinsBank -= runCoins;
        // The revived car restarts at 65% fuel, 26 speed and 1.8 s of nitro, so it leaves RESULT
        // already moving.
        fuel = maxFuel * 0.65f;
        raceTimerSec += 8.0f;
        timeoutLoss = false;
        carSpeed = 26f;
        nitroTimer = 1.8f;
        phase = GamePhase.RACING;
        hudBannerText = "+8.0s OVERTIME & NITRO!";
        hudBannerTimer = 1.5f;
    }

    /**
     * Clears every per-run value and the particles but leaves items, props and progression
     * untouched; callers pair it with generateLevelLayout.
     */
    private void resetCarState() {
        carX = 0f; carY = 0f; carZ = 0f;
        carVx = 0f; carVy = 0f; carSpeed = 0f;
        rollDeg = 0f; pitchDeg = 0f; wheelSpin = 0f;
        targetSteerX = 0f; pullCharge = 0f;
        // Example: carLevel 3 and slingshotLevel 2 give 100 + 28 + 7 = 135 fuel.
        maxFuel = 100f + (carLevel - 1) * 14f + (slingshotLevel - 1) * 7f;
        fuel = maxFuel;
        cameraShake = 0f;
        nitroTimer = magnetTimer = stunTimer = shieldFlashTimer = 0f;
        wasAirborne = false;
        runCoins = 0; runDiamondsHit = 0; runRampsHit = 0; runNearMisses = 0;
        comboCount = 0; comboTimer = 0f; runVictory = false; timeoutLoss = false;
        tripleAdUsed = false; fuelReviveUsed = false; runDisplayKmh = 0; runElapsedSec = 0f;
        hudBannerText = ""; hudBannerTimer = 0f;
        particles.clear();
    }

    /**
     * Builds the whole level: checkpoint positions, scenery props every 13 units, then hazard
     * segments from z = 16 up to 12 short of the end. Each segment puts down a coin run and one of
     * four set pieces (ramp, dice, critter or puddle), chosen by one random draw against
     * thresholds derived from the circuit.
     */
    private void generateLevelLayout(int level) {
        items.clear(); props.clear();
        CircuitDef def = getCircuitDef(level);
        currentCircuit = def;
        biome = def.biome;
        // The seed depends only on level and biome, so the same level always yields the same items
        // and props, provided the draw order below stays the same. Adding or reordering any rng
        // call reshapes every level.
        rng.setSeed(level * 91873L + biome.id * 7919L);
        trackLength = def.trackLength;
        // Checkpoints sit at fixed fractions of the track; on a 175-unit track that is 49, 98 and
        // 147.
        diamondZ[0] = trackLength * 0.28f;
        diamondZ[1] = trackLength * 0.56f;
        diamondZ[2] = trackLength * 0.84f;
        diamondReached[0] = diamondReached[1] = diamondReached[2] = false;

        // Two props by the start line and one placed 14 past the finish; the integer type codes
        // are read by the renderer, and the closing prop's code depends on the biome.
        props.add(new DecoProp(9, -3.2f, 0f, 1.35f, 1f, 0f));
        props.add(new DecoProp(10, 3.2f, 0f, 1.35f, 1f, 0f));
        int wallType = (biome == Biome.LIVING_KITCHEN || biome == Biome.CAT_CORRIDOR) ? 12 : 11;
        props.add(new DecoProp(wallType, 0f, 0f, trackLength + 14f, 1.25f, 0f));

        for (float z = 12f; z < trackLength + 12f; z += 13f) {
            // Picks a random side and a lateral distance of 6.2–9.7, which places this row's
            // scenery off the ±3.75 driving lane.
            float sideSign = (rng.nextBoolean() ? -1f : 1f) * (6.2f + rng.nextFloat() * 3.5f);
            if (biome == Biome.GARDEN_BACKYARD) {
                props.add(new DecoProp(0, -7.8f, 0f, z, 1f, 0f));
                props.add(new DecoProp(0, 7.8f, 0f, z, 1f, 0f));
                int big = rng.nextInt(5);
                int type = big == 0 ? 1 : (big == 1 ? 2 : (big == 2 ? 3 : (big == 3 ? 4 : 8)));
                props.add(new DecoProp(type, sideSign, 0f, z + rng.nextFloat() * 4f, 0.9f + rng.nextFloat() * 0.45f, rng.nextFloat() * 360f));
            } else if (biome == Biome.LIVING_KITCHEN) {
                int type = rng.nextInt(3) == 0 ? 5 : (rng.nextBoolean() ? 6 : 8);
                props.add(new DecoProp(type, sideSign, 0f, z + 3f, 1f, sideSign > 0f ? -25f : 25f));
            } else if (biome == Biome.CAT_CORRIDOR) {
                int type = rng.nextInt(3) == 0 ? 7 : (rng.nextBoolean() ? 5 : 8);
                props.add(new DecoProp(type, sideSign, 0f, z + 2f, 1f, sideSign > 0f ? -18f : 18f));
            } else {
                props.add(new DecoProp(0, -8.2f, 0f, z, 1f, 0f));
                props.add(new DecoProp(0, 8.2f, 0f, z, 1f, 0f));
                props.add(new DecoProp(2, -6.4f - rng.nextFloat() * 1.8f, 0f, z + 2f, 1.15f, rng.nextFloat() * 40f));
                props.add(new DecoProp(2, 6.4f + rng.nextFloat() * 1.8f, 0f, z + 5f, 1.2f, rng.nextFloat() * 40f));
            }
        }

        // Rises by one every two levels, from 1 at level 1 to a cap of 18 from level 35; it gates
        // the extra dice tower (tier 3+) and extra tennis ball (tier 4+) and speeds up sweeps.
        int hazardTier = Math.min(18, ((level - 1) / 2) + 1);
        // One draw in [0,1) picks the segment type: below ramp a ramp, below dice a dice tower,
        // below critters a critter, else a puddle. Level 1 gives 0.30, 0.51 and 0.77, so 23%
        // puddles; level 8 gives 0.44, 0.65 and 0.88.
        float rampThreshold = Math.max(0.18f, Math.min(0.46f, def.rampWeight));
        float diceThreshold = Math.min(0.68f, rampThreshold + 0.21f);
        float crittersThreshold = Math.min(0.88f, diceThreshold + 0.26f);

        int segment = 0;
        // z advances by the spacing at the bottom of the loop, and segment counts the iterations
        // for the lane wave.
        for (float z = 16f; z < trackLength - 12f; segment++) {
            // A sine wave over segment index, offset by the level, swings the lane between about
            // ±2.55 so coin runs snake across the track.
            float wave = (float) Math.sin(segment * 0.65f * def.curveRhythm + level * 0.7f) * 2.55f;
            // 55% of segments follow the wave; the rest snap to one of three lanes at -2.4, 0 or
            // 2.4.
            float laneX = rng.nextFloat() < 0.55f ? clampX(wave) : (rng.nextInt(3) - 1) * 2.4f;
            float choice = rng.nextFloat();
            // Base length is 3.5, 4.5 or 5.5, scaled and rounded, with at least 3 coins. With
            // scale 1.2 that gives 4, 5 or 7 coins, spaced 2.45 apart and stopping 5 short of the
            // finish.
            int coinRun = Math.max(3, Math.round((rng.nextInt(3) + 3.5f) * def.coinArcScale));
            for (int i = 0; i < coinRun; i++) {
                float cz = z + i * 2.45f;
                if (cz >= trackLength - 5f) break;
                float coinX = clampX(laneX + (float) Math.sin(i * 0.55 * def.curveRhythm) * (0.85f * def.curveRhythm));
                TrackItem coin = new TrackItem(ItemKind.COIN, coinX, cz, 0.9f, 0.9f);
                coin.spin = i * 0.6f;
                items.add(coin);
            }

            // Ramp segment: the ramp sits on the side opposite the coin lane, with a reward coin
            // at +8 and an optional nitro at +11.5 along its landing line, plus a carrot or puddle
            // at +9.2 on the same line that a low jump can hit.
            if (choice < rampThreshold) {
                float rampX = clampX(laneX * -0.7f);
                items.add(new TrackItem(ItemKind.RAMP_JUMP, rampX, z + 3f, 2.2f, 0.85f));
                if (rng.nextFloat() < def.coinArcScale * 0.4f) {
                    items.add(new TrackItem(ItemKind.MAGNET_POWER, clampX(laneX), z + 1.5f, 1.1f, 1.2f));
                }
                items.add(new TrackItem(ItemKind.COIN, rampX, z + 8f, 0.9f, 0.9f));
                if (rng.nextFloat() < def.boostWeight) items.add(new TrackItem(ItemKind.BATTERY_NITRO, rampX, z + 11.5f, 0.95f, 1.2f));
                items.add(new TrackItem(biome == Biome.GARDEN_BACKYARD ? ItemKind.GIANT_CARROT : ItemKind.SPILL_PUDDLE, rampX, z + 9.2f, 2.5f, 0.9f));
            } else if (choice < diceThreshold) {
                // The dice tower mirrors the coin lane; a second tower at higher tiers sits 2.8
                // toward the centre, so both sides of a mid lane can be blocked.
                float diceX = clampX(-laneX);
                items.add(new TrackItem(ItemKind.DICE_TOWER, diceX, z + 5f, 1.85f, 1.6f));
                if (hazardTier >= 3 && rng.nextFloat() < Math.min(0.82f, def.obstacleDensity * 0.42f)) {
                    items.add(new TrackItem(ItemKind.DICE_TOWER, clampX(diceX + (diceX > 0f ? -2.8f : 2.8f)), z + 7f, 1.7f, 1.5f));
                }
                if (rng.nextFloat() < def.boostWeight) {
                    items.add(new TrackItem(ItemKind.BATTERY_NITRO, clampX(laneX), z + 1.8f, 0.95f, 1.2f));
                }
            } else if (choice < crittersThreshold) {
                // Critter segment: the biome picks the creature kind; the last biome draws from
                // cat, toddler and snail.
                ItemKind mob;
                if (biome == Biome.GARDEN_BACKYARD) mob = rng.nextFloat() < 0.68f ? ItemKind.GIANT_SNAIL : ItemKind.GIANT_CARROT;
                else if (biome == Biome.LIVING_KITCHEN) mob = rng.nextFloat() < 0.62f ? ItemKind.GIANT_TODDLER : ItemKind.SLIPPER_SHOE;
                else if (biome == Biome.CAT_CORRIDOR) mob = rng.nextFloat() < 0.68f ? ItemKind.GIANT_CAT : ItemKind.TENNIS_BALL;
                else {
                    int mod = rng.nextInt(3);
                    mob = mod == 0 ? ItemKind.GIANT_CAT : (mod == 1 ? ItemKind.GIANT_TODDLER : ItemKind.GIANT_SNAIL);
                }
                // The cat is wider (2.4) and the toddler taller (3.2), which changes both the
                // near-miss band and how high a car must fly to clear it.
                TrackItem block = new TrackItem(mob, 0f, z + 6.5f, mob == ItemKind.GIANT_CAT ? 2.4f : 2.0f, mob == ItemKind.GIANT_TODDLER ? 3.2f : 1.9f);
                // Sweeping critters keep baseX at 0, so they swing across the track centre by
                // ±moveAmp. Example: a level-1 cat sweeps at (1.15 + 0.14) × 0.85 ≈ 1.10 rad/s.
                if (mob == ItemKind.GIANT_CAT || mob == ItemKind.GIANT_TODDLER || mob == ItemKind.GIANT_SNAIL || mob == ItemKind.TENNIS_BALL) {
                    block.moveAmp = mob == ItemKind.TENNIS_BALL ? 3.4f : 2.95f;
                    block.moveSpeed = (1.15f + Math.min(12, hazardTier) * 0.14f) * def.mobSpeedScale * (rng.nextBoolean() ? 1f : -1f);
                    block.phase = rng.nextFloat() * 6.28f;
                } else {
                    // Non-sweeping critters (carrot, slipper) keep moveAmp 0 and sit still
                    // opposite the coin lane.
                    block.baseX = clampX(-laneX);
                    block.x = block.baseX;
                }
                items.add(block);
                // The extra tennis ball always sweeps with a negative speed and is centred on the
                // coin lane, so it crosses the coins the player is chasing.
                if (hazardTier >= 4 && rng.nextFloat() < Math.min(0.80f, def.obstacleDensity * 0.46f)) {
                    TrackItem ball = new TrackItem(ItemKind.TENNIS_BALL, clampX(laneX), z + 10f, 1.6f, 1.4f);
                    ball.moveAmp = 3.2f;
                    ball.moveSpeed = -(1.42f + Math.min(12, hazardTier) * 0.14f) * def.mobSpeedScale;
                    ball.phase = rng.nextFloat() * 6.28f;
                    items.add(ball);
                }
            } else {
                // Puddle segment: indoor biomes get a slipper, outdoor ones a spill, placed mostly
                // opposite the lane, and the boost roll can place a nitro or a speed pad on the
                // lane itself.
                ItemKind puddle = (biome == Biome.LIVING_KITCHEN || biome == Biome.CAT_CORRIDOR) ? ItemKind.SLIPPER_SHOE : ItemKind.SPILL_PUDDLE;
                items.add(new TrackItem(puddle, clampX(-laneX * 0.8f), z + 6f, 2.3f, 1f));
                if (rng.nextFloat() < def.boostWeight * 0.65f) {
                    items.add(new TrackItem(ItemKind.BATTERY_NITRO, clampX(laneX), z + 4f, 0.95f, 1.2f));
                } else if (rng.nextFloat() < def.boostWeight) {
                    items.add(new TrackItem(ItemKind.SPEED_PAD, clampX(laneX), z + 4f, 2.0f, 0.4f));
                }
            }

            // Segments tighten as the tier rises and are divided by the clamped density, with a
            // floor of 9.2. Level 1: 18.24 / 0.72 ≈ 25.3 units apart; tier 14 with density 1.4:
            // 10.96 / 1.4 ≈ 7.8, raised to 9.2.
            float step = Math.max(9.6f, 18.8f - Math.min(14, hazardTier) * 0.56f);
            float spacing = Math.max(9.2f, step / Math.max(0.72f, Math.min(1.45f, def.obstacleDensity)));
            z += spacing;
        }
    }

    /**
     * The driving lane and every item x are kept within ±3.75.
     */
    private float clampX(float x) { return Math.max(-3.75f, Math.min(3.75f, x)); }

    /**
     * Screen drag moves the steering target, not the car; the sign is inverted, so dxNorm 0.1
     * shifts the target by -0.989. It is ignored outside LAUNCHING and RACING.
     */
    public void steerByScreenDelta(float dxNorm) {
        if (phase != GamePhase.RACING && phase != GamePhase.LAUNCHING) return;
        targetSteerX = clampX(targetSteerX - dxNorm * 9.89f);
    }

    /**
     * Advances one frame. Timers, item spin and particles update in every phase; then the current
     * phase decides the car logic and returns early, and only RACING reaches timer, fuel,
     * steering, physics, checkpoints, items and the finish, in that order.
     */
    public void update(float dt, SoundEngine sound) {
        if (dt <= 0f) return;
        // A long frame is simulated as 0.05 s, so a hitch cannot move the car far enough to skip
        // past items or checkpoints in one step.
        if (dt > 0.05f) dt = 0.05f;
        if (hudBannerTimer > 0f) hudBannerTimer = Math.max(0f, hudBannerTimer - dt);
        if (cameraShake > 0f) cameraShake = Math.max(0f, cameraShake - 3.5f * dt);
        // The combo runs while coins arrive less than 1.4 s apart; when the timer expires the
        // count returns to 0 and the next coin starts at 1.
        if (comboTimer > 0f) { comboTimer -= dt; if (comboTimer <= 0f) comboCount = 0; }

        // Critters sweep only during RACING, so the menu showcase and the aim phase show them
        // frozen.
        for (int i = 0; i < items.size(); i++) {
            TrackItem item = items.get(i);
            item.spin += dt * 3.1f;
            if (phase == GamePhase.RACING && item.moveAmp > 0.01f && !item.smashed) {
                item.phase += dt * item.moveSpeed;
                item.x = clampX(item.baseX + (float) Math.sin(item.phase) * item.moveAmp);
            }
        }

        // Walks backwards so removing a dead particle does not skip the next one. Live particles
        // fall at 14 units/s² and bounce off y = 0.08, keeping 35% of their speed.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle3D p = particles.get(i);
            p.life += dt;
            if (p.life >= p.maxLife) particles.remove(i);
            else {
                p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt;
                p.vy -= 14f * dt;
                if (p.y < 0.08f) { p.y = 0.08f; p.vy *= -0.35f; }
            }
        }

        // The showcase loops the car along a sine path at 16.5 units/s and wraps it back to z = 4
        // when it gets within 18 of the end; otherwise the car is parked at the origin.
        if (phase == GamePhase.MENU) {
            if (showcaseDemo) {
                carZ += dt * 16.5f;
                if (carZ > trackLength - 18f) carZ = 4f;
                carX = (float) Math.sin(carZ * 0.14f) * 2.2f;
                rollDeg = -(float) Math.cos(carZ * 0.14f) * 8.0f;
                wheelSpin += dt * 16.5f * 2.2f;
                carY = 0f; pitchDeg = 0f;
            } else { carZ = 0f; carX = 0f; carY = 0f; rollDeg = 0f; pitchDeg = 0f; }
            return;
        }
        // The car is pulled back in proportion to the charge: at full charge it sits at z = -2.35,
        // tilted -4.5°.
        if (phase == GamePhase.AIMING) { carZ = -pullCharge * 2.35f; pitchDeg = -pullCharge * 4.5f; return; }
        // The car snaps forward toward z = 0 for launchAnimTimer seconds, then the launch values
        // are set once and the phase becomes RACING.
        if (phase == GamePhase.LAUNCHING) {
            launchAnimTimer -= dt;
            carZ = Math.min(0f, carZ + dt * 18f);
            pitchDeg = 4f;
            if (launchAnimTimer <= 0f) {
                phase = GamePhase.RACING;
                // Launch speed is base × power, capped at 46. Example: slingshot 1, tier 0, charge
                // 1.0 gives 19.5 × 1.23 ≈ 24.0.
                float power = 0.68f + pullCharge * 0.55f;
                carSpeed = 19.5f + (slingshotLevel - 1) * 1.65f + getActiveCarTier() * 1.4f;
                carSpeed *= power;
                carSpeed = Math.min(46f, carSpeed);
                // Launch nitro scales with the same charge, e.g. 0.55 × 1.3 ≈ 0.72 s at full
                // charge with slingshot 1, capped at 3 s.
                nitroTimer = 0.55f + (slingshotLevel - 1) * 0.14f;
                nitroTimer *= (0.6f + pullCharge * 0.7f);
                nitroTimer = Math.min(3.0f, nitroTimer);
                cameraShake = 0.35f;
                hudBannerText = pullCharge > 0.82f ? "OVERDRIVE SLINGSHOT!" : "BEAT THE CLOCK!";
                hudBannerTimer = 1.2f;
                spawnBurst(carX, 0.5f, carZ, 22, 0.75f, 0.38f, 1.0f);
                if (sound != null) sound.setNitroIntensity(true);
            }
            return;
        }
        if (phase != GamePhase.RACING) return;

        // Elapsed time counts up, while raceTimerSec counts down and cannot go below zero.
        runElapsedSec += dt;
        raceTimerSec = Math.max(0f, raceTimerSec - dt);
        // A timeout ends the run before any movement this frame and still banks the run's coins.
        if (raceTimerSec <= 0f) {
            phase = GamePhase.RESULT; runVictory = false; timeoutLoss = true;
            coinsBank += runCoins;
            if (sound != null) { sound.setNitroIntensity(false); sound.playCrashBump(); }
            return;
        }

        // Nitro halves the burn; without it 100 fuel lasts about 20.8 s. At zero fuel the car
        // brakes at 22 units/s² and the run ends once speed falls to 1.2 or less.
        float fuelBurnRate = (nitroTimer > 0f) ? 2.2f : 4.8f;
        fuel = Math.max(0f, fuel - fuelBurnRate * dt);
        if (fuel <= 0f) {
            carSpeed = Math.max(0f, carSpeed - dt * 22f);
            if (carSpeed <= 1.2f) {
                phase = GamePhase.RESULT; runVictory = false; timeoutLoss = false;
                coinsBank += runCoins;
                if (sound != null) { sound.setNitroIntensity(false); sound.playCrashBump(); }
                return;
            }
        }

        // The car eases toward the steering target each frame; at tier 0 and 60 fps it closes
        // about 21% of the gap. carVx is derived from that move to drive the roll.
        float steerLerp = 12.5f + getActiveCarTier() * 1.2f;
        float prevX = carX;
        carX = clampX(carX + (targetSteerX - carX) * Math.min(1f, steerLerp * dt));
        carVx = (carX - prevX) / dt;
        // Roll leans against lateral velocity, limited to ±22°, and is itself smoothed toward that
        // target.
        float targetRoll = -Math.max(-22f, Math.min(22f, carVx * 2.1f));
        rollDeg += (targetRoll - rollDeg) * Math.min(1f, dt * 14f);

        // Cruise speed grows with tier and car level (up to +7 from carLevel 10); tier 0 at
        // carLevel 1 gives 22, nitro aims at 1.44× that (31.68) and a stun at 0.42× (9.24).
        float baseSpeed = 22f + getActiveCarTier() * 2.6f + Math.min(7f, (carLevel - 1) * 0.75f);
        if (fuel <= 0f) baseSpeed = 0f;
        // Nitro takes precedence over stun; a crash zeroes nitroTimer, which lets the stun branch
        // run. Each nitro frame has a 75% chance to emit two exhaust sparks.
        if (nitroTimer > 0f && fuel > 0f) {
            nitroTimer -= dt;
            float blastSpeed = baseSpeed * 1.44f;
            carSpeed += (blastSpeed - carSpeed) * Math.min(1f, dt * 6.5f);
            if (rng.nextFloat() < 0.75f) {
                spawnExhaustSpark(carX - 0.3f, carY + 0.35f, carZ - 0.9f);
                spawnExhaustSpark(carX + 0.3f, carY + 0.35f, carZ - 0.9f);
            }
            if (nitroTimer <= 0f && sound != null) sound.setNitroIntensity(false);
        } else if (stunTimer > 0f) {
            stunTimer -= dt;
            carSpeed += (baseSpeed * 0.42f - carSpeed) * Math.min(1f, dt * 9f);
        } else {
            carSpeed += (baseSpeed - carSpeed) * Math.min(1f, dt * 3.2f);
        }
        if (shieldFlashTimer > 0f) shieldFlashTimer -= dt;

        // Distance, wheel spin and the km/h readout all follow carSpeed; the readout is speed ×
        // 3.1, rounded.
        carZ += carSpeed * dt;
        wheelSpin += carSpeed * dt * 2.2f;
        runDisplayKmh = Math.max(0, Math.round(carSpeed * 3.1f));

        if (magnetTimer > 0f) magnetTimer = Math.max(0f, magnetTimer - dt);

        // Airborne flight is simple ballistics at 26.5 units/s². A ramp's 12.8 up-speed gives
        // about 0.97 s of air and a peak near 3.1, enough to clear items whose collision height
        // (0.82 × height) is lower.
        if (carY > 0f || carVy > 0f) {
            wasAirborne = true;
            carY += carVy * dt;
            carVy -= 26.5f * dt;
            pitchDeg = Math.max(-22f, Math.min(28f, carVy * 1.85f));
            if (carY <= 0f) {
                carY = 0f; carVy = 0f; pitchDeg = 0f;
                // Each landing pays max(2, round(2 × income multiplier)) coins and throws a dust
                // burst.
                if (wasAirborne) { wasAirborne = false; int landBonus = Math.max(2, Math.round(getIncomeMultiplier() * 2)); runCoins += landBonus; }
                spawnBurst(carX, 0.15f, carZ, 8, 0.88f, 0.76f, 0.55f);
            }
        } else pitchDeg *= Math.max(0f, 1f - dt * 10f);

        // Passing a checkpoint z pays once: one gem straight into gemsBank, +2.2 s, +14 fuel and a
        // coin bonus.
        for (int i = 0; i < 3; i++) {
            if (!diamondReached[i] && carZ >= diamondZ[i]) {
                diamondReached[i] = true;
                runDiamondsHit++;
                gemsBank++;
                raceTimerSec += 2.2f;
                fuel = Math.min(maxFuel, fuel + 14f);
                int cpBonus = Math.max(2, Math.round(getIncomeMultiplier() * 2));
                runCoins += cpBonus;
                hudBannerText = "CHECKPOINT +2.2s - +" + cpBonus + "!";
                hudBannerTimer = 1.2f;
                spawnBurst(carX, carY + 1f, carZ + 1f, 14, 0.25f, 0.82f, 1.0f);
                if (sound != null) sound.playDiamond();
            }
        }

        // Coin pickup radius: 6.2 with the magnet, 3.1 under nitro, otherwise 1.75 plus 0.18 per
        // car tier.
        float collectR = magnetTimer > 0f ? 6.2f : (nitroTimer > 0f ? 3.1f : 1.75f + getActiveCarTier() * 0.18f);
        for (int i = 0; i < items.size(); i++) {
            TrackItem it = items.get(i);
            if (it.collected || it.smashed) continue;
            float dz = Math.abs(it.z - carZ);
            float dx = Math.abs(it.x - carX);
            // Coins within range are pulled toward the car by min(1, 15 × dt) of the gap each
            // frame and count as collected only once within 1.3 in z and 1.2 in x. The pull moves
            // the stored item position, which the next layout rebuild resets.
            if (it.kind == ItemKind.COIN) {
                if (dz < 0.5f + collectR && dx < collectR && carY < 3.6f) {
                    float pull = 15f * dt;
                    it.x += (carX - it.x) * Math.min(1f, pull);
                    it.z += (carZ - it.z) * Math.min(1f, pull);
                    if (Math.abs(it.z - carZ) < 1.3f && Math.abs(it.x - carX) < 1.2f) {
                        it.collected = true;
                        comboCount++;
                        comboTimer = 1.4f;
                        int add = Math.max(1, Math.round(getIncomeMultiplier()));
                        runCoins += add;
                        fuel = Math.min(maxFuel, fuel + 1.4f);
                        spawnBurst(it.x, carY + 0.6f, it.z, 6, 1.0f, 0.85f, 0.15f);
                        if (sound != null) sound.playCoin(comboCount);
                    }
                }
            } else if (it.kind == ItemKind.BATTERY_NITRO) {
                // A nitro battery resets nitro to 3.2 s rather than adding to it, and also gives
                // +2 s, +26 fuel and coins.
                if (dz < 1.6f && dx < 1.5f && carY < 2.8f) {
                    it.collected = true;
                    nitroTimer = 3.2f;
                    raceTimerSec += 2.0f;
                    fuel = Math.min(maxFuel, fuel + 26f);
                    int nb = Math.max(2, Math.round(2 * getIncomeMultiplier()));
                    runCoins += nb;
                    hudBannerText = "NITRO +2.0s TIME!";
                    hudBannerTimer = 1.4f;
                    spawnBurst(it.x, carY + 0.7f, it.z, 18, 0.75f, 0.30f, 1.0f);
                    if (sound != null) { sound.playBatteryBoost(); sound.setNitroIntensity(true); }
                }
            } else if (it.kind == ItemKind.SPEED_PAD) {
                // The speed pad needs the car almost on the ground (y < 0.7); it raises speed to
                // at least 34 without lowering a higher speed.
                if (dz < 1.55f && dx < 1.45f && carY < 0.7f) {
                    it.collected = true;
                    carSpeed = Math.max(carSpeed, 34f);
                    raceTimerSec += 0.8f;
                    fuel = Math.min(maxFuel, fuel + 8f);
                    hudBannerText = "TURBO STRIP +0.8s!";
                    hudBannerTimer = 1.0f;
                    spawnBurst(carX, 0.3f, carZ, 12, 0.2f, 0.92f, 0.95f);
                    if (sound != null) sound.playBatteryBoost();
                }
            } else if (it.kind == ItemKind.MAGNET_POWER) {
                // The magnet only widens the coin radius for 5 s; its other effects are the
                // banner, burst and sound.
                if (dz < 1.6f && dx < 1.5f && carY < 2.8f) {
                    it.collected = true;
                    magnetTimer = 5.0f;
                    hudBannerText = "SUPER MAGNET 5.0s!";
                    hudBannerTimer = 1.3f;
                    spawnBurst(it.x, 0.7f, it.z, 16, 0.2f, 0.85f, 1.0f);
                    if (sound != null) sound.playDiamond();
                }
            } else if (it.kind == ItemKind.RAMP_JUMP) {
                // Hitting a ramp from near the ground sets the upward speed that starts the
                // airborne branch next frame and raises speed to at least 26.
                if (dz < 1.65f && dx < 1.45f && carY < 0.9f) {
                    it.collected = true;
                    carVy = 12.8f;
                    carSpeed = Math.max(carSpeed, 26f);
                    raceTimerSec += 1.5f;
                    fuel = Math.min(maxFuel, fuel + 10f);
                    runRampsHit++;
                    int rb = Math.max(2, Math.round(getIncomeMultiplier() * 2));
                    runCoins += rb;
                    hudBannerText = "MEGA STUNT +1.5s!";
                    hudBannerTimer = 1.3f;
                    spawnBurst(carX, 0.3f, carZ, 12, 1.0f, 0.85f, 0.25f);
                    if (sound != null) sound.playRampJump();
                }
            } else {
                // A near miss pays when the car passes within a band 0.56–1.45 beyond the
                // creature's half-width, e.g. 1.76–2.65 from a cat's centre. The band starts past
                // the collision reach (half-width + 0.55), so one frame cannot score both a near
                // miss and a crash on the same item.
                if (!it.nearMissed && (it.kind == ItemKind.GIANT_CAT || it.kind == ItemKind.GIANT_TODDLER || it.kind == ItemKind.GIANT_SNAIL)) {
                    float laneEdge = it.width * 0.5f;
                    if (dz < 1.2f && dx >= laneEdge + 0.56f && dx < laneEdge + 1.45f) {
                        it.nearMissed = true;
                        runNearMisses++;
                        raceTimerSec += 0.6f;
                        int nb = Math.max(2, Math.round(getIncomeMultiplier() * 2));
                        runCoins += nb;
                        fuel = Math.min(maxFuel, fuel + 6f);
                        hudBannerText = "NEAR MISS +0.6s!";
                        hudBannerTimer = 1.0f;
                        if (sound != null) sound.playCoin(comboCount + 4);
                    }
                }

                // A hit needs the car below 82% of the item's height and within half its width
                // plus 0.55. The item is marked smashed either way, so it cannot hit again and
                // stops sweeping.
                if (carY <= it.height * 0.82f && dz < 1.35f && dx < it.width * 0.5f + 0.55f) {
                    // Dice towers break harmlessly under nitro or at car tier 3 and above, paying
                    // max(2, round(3 × multiplier)) coins.
                    if (it.kind == ItemKind.DICE_TOWER && (nitroTimer > 0f || getActiveCarTier() >= 3)) {
                        it.smashed = true;
                        int smash = Math.max(2, Math.round(3 * getIncomeMultiplier()));
                        runCoins += smash;
                        cameraShake = 0.22f;
                        hudBannerText = "SMASH +" + smash + "!";
                        hudBannerTimer = 1.0f;
                        spawnBurst(it.x, 0.9f, it.z, 22, 0.95f, 0.28f, 0.22f);
                        if (sound != null) sound.playDiceSmash();
                    } else {
                        // A crash cancels nitro, stuns for 1.1 s and cuts speed to 32% with a
                        // floor of 5. Spills cost 0.9 s and 12 fuel; everything else costs 1.5 s
                        // and 22 fuel.
                        it.smashed = true;
                        if (nitroTimer > 0f) { nitroTimer = 0f; if (sound != null) sound.setNitroIntensity(false); }
                        stunTimer = 1.1f;
                        carSpeed = Math.max(5f, carSpeed * 0.32f);
                        float stunPenalty = 1.5f;
                        if (it.kind == ItemKind.SPILL_PUDDLE) stunPenalty = 0.9f;
                        // The timer is floored at 0.1, so the crash frame itself never ends the
                        // run; the timeout check at the start of a later frame does.
                        raceTimerSec = Math.max(0.1f, raceTimerSec - stunPenalty);
                        float dFuel = it.kind == ItemKind.SPILL_PUDDLE ? 12f : 22f;
                        fuel = Math.max(0f, fuel - dFuel);
                        cameraShake = 0.48f;
                        shieldFlashTimer = 0.5f;
                        hudBannerText = "CRASH! -" + stunPenalty + "s TIME!";
                        hudBannerTimer = 1.2f;
                        spawnBurst(it.x, 0.9f, it.z, 18, 1.0f, 0.45f, 0.35f);
                        if (sound != null) sound.playCrashBump();
                    }
                }
            }
        }

        // Reaching the track length wins. Stars are computed from the time left, so they must be
        // read before any later change to raceTimerSec.
        if (carZ >= trackLength) {
            phase = GamePhase.RESULT;
            runVictory = true;
            if (sound != null) { sound.setNitroIntensity(false); sound.playVictory(); }
            int stars = computeRunStars();
            int starBonus = stars == 3 ? 8 : (stars == 2 ? 3 : 0);
            int timeBonus = Math.round(raceTimerSec * 0.8f);
            // Win payout is the scaled level base plus 0.8 per remaining second plus a star bonus
            // (8 or 3). Example: level 1, multiplier 1, 4 s left: round(9.2) + round(3.2) + 8 =
            // 20. The level part stops growing at 20 from level 17.
            int win = Math.round((8 + Math.min(20f, currentLevel * 1.2f)) * getIncomeMultiplier()) + timeBonus + starBonus;
            runCoins += win;
            coinsBank += runCoins;
            spawnBurst(carX, 1.2f, carZ, 34, 1.0f, 0.85f, 0.20f);
        }
    }

    /**
     * The spark starts with a little jitter and moves at -4 in z, so it trails behind the
     * forward-moving car; it lives 0.25–0.39 s.
     */
    private void spawnExhaustSpark(float x, float y, float z) {
        Particle3D p = new Particle3D();
        p.x = x + (rng.nextFloat() - 0.5f) * 0.18f;
        p.y = y + (rng.nextFloat() - 0.5f) * 0.15f;
        p.z = z;
        p.vx = (rng.nextFloat() - 0.5f) * 1.4f;
        p.vy = 1.2f + rng.nextFloat() * 1.5f;
        p.vz = -4.0f;
        p.r = 1f; p.g = 0.45f + rng.nextFloat() * 0.45f; p.b = 0.10f;
        p.size = 0.18f + rng.nextFloat() * 0.12f;
        p.maxLife = 0.25f + rng.nextFloat() * 0.14f;
        particles.add(p);
    }

    /**
     * Emits count particles of one colour from one point, spreading sideways and upward at 3.5–10
     * units/s, each living 0.45–0.8 s.
     */
    private void spawnBurst(float x, float y, float z, int count, float r, float g, float b) {
        for (int i = 0; i < count; i++) {
            Particle3D p = new Particle3D();
            p.x = x; p.y = y; p.z = z;
            p.vx = (rng.nextFloat() - 0.5f) * 8.5f;
            p.vy = 3.5f + rng.nextFloat() * 6.5f;
            p.vz = (rng.nextFloat() - 0.5f) * 7.5f;
            p.r = r; p.g = g; p.b = b;
            p.size = 0.18f + rng.nextFloat() * 0.18f;
            p.maxLife = 0.45f + rng.nextFloat() * 0.35f;
            particles.add(p);
        }
    }

    /**
     * The divisor is floored at 1, so a zero track length cannot divide by zero; e.g. carZ 87.5 on
     * a 175 track gives 50, and a negative carZ while aiming gives 0.
     */
    public int getProgressPercent() {
        return Math.max(0, Math.min(100, Math.round((carZ / Math.max(1f, trackLength)) * 100f)));
    }

    /**
     * Shown distance is carZ × 1.6, rounded; the negative z while aiming shows as 0.
     */
    public int getDistanceMeters() { return Math.max(0, Math.round(carZ * 1.6f)); }

    /**
     * Fuel as a 0–100 percentage of maxFuel, rounded, with the divisor floored at 1.
     */
    public int getFuelPercent() {
        return Math.max(0, Math.min(100, Math.round((fuel / Math.max(1f, maxFuel)) * 100f)));
    }

    /**
     * Cost grows by 30 per level plus a quadratic 4 × (level - 1)² term. Example: base 100 at
     * level 3 gives 100 + 60 + 16 = 176; level 1 costs the base.
     */
    public int getUpgradeCost(int level, int baseCost) {
        return baseCost + (level - 1) * 30 + (level - 1) * (level - 1) * 4;
    }
}
