/*
 * Keeps a per-device daily check-in streak, three daily quests and three preferred reminder hours
 * in SharedPreferences, and turns lifecycle and gameplay calls into telemetry events. The
 * constructor loads state once. Each method that changes state updates the in-memory fields, calls
 * save() to write them all back, then reschedules alarms or reports an event. Days are compared as
 * local "yyyy-MM-dd" keys from localDayKey, so streak and quest resets follow the device's time
 * zone. Foreground calls count the hour of play, which feeds recomputePreferredHours and, through
 * RetentionNotificationReceiver.scheduleAll, the reminder times.
 */
package com.zentavel.nanorider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Tracks the daily check-in streak, the daily quests and the preferred play hours,
 * and reports retention events to the backend.
 */
public class RetentionEngine {
    public static final String GAME_SLUG = "nano-rider";

    /**
     * Check-in reward by streak day: day 1 pays 15 and day 7 pays 140. Day 8 wraps back to 15
     * because indexes are taken modulo the length.
     */
    public static final int[] STREAK_REWARDS = new int[]{15, 25, 35, 50, 70, 95, 140};

    public static final String[] QUEST_TITLES = new String[]{
            "Collect 80 Gold AGS",
            "Launch Off 4 Yellow Stunt Ramps",
            "Finish 2 Macro Circuits"
    };
    /**
     * Parallel to QUEST_TITLES: index i of each array gives that quest's target and reward. The
     * arrays of size 3 below assume exactly these three quests.
     */
    public static final int[] QUEST_TARGETS = new int[]{80, 4, 2};
    public static final int[] QUEST_REWARDS = new int[]{18, 15, 22};

    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    private String deviceId;
    private int currentStreak;
    private int bestStreak;
    private String lastStreakDay;
    private String dailyClaimedDay;

    private String questDay;
    /**
     * Progress is capped at the matching QUEST_TARGETS entry. Both arrays are cleared whenever
     * questDay is not today.
     */
    private final int[] questProgress = new int[3];
    private final boolean[] questClaimed = new boolean[3];

    private int notifPerDay;
    /**
     * Hours of day (0-23) used for the reminder slots. These defaults stay until a slot has
     * recorded play.
     */
    private final int[] preferredHours = new int[]{9, 13, 20};

    /**
     * Zero means no open session, which lets onAppBackground ignore a second background call.
     */
    private long sessionStartMs = 0;

    public RetentionEngine(Context context, SharedPreferences prefs, AgsApiClient api) {
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.api = api;
        load();
    }

    private void load() {
        deviceId = prefs.getString("ret_device_id", "");
        if (deviceId.isEmpty()) {
            // A missing id is made once as "NRD-" plus the first 8 hex characters of a random
            // UUID. It is then stored so later launches reuse it.
            deviceId = "NRD-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
            prefs.edit().putString("ret_device_id", deviceId).apply();
        }
        currentStreak = prefs.getInt("ret_streak_cur", 0);
        bestStreak = prefs.getInt("ret_streak_best", 0);
        lastStreakDay = prefs.getString("ret_last_streak_day", "");
        dailyClaimedDay = prefs.getString("ret_daily_claimed_day", "");
        notifPerDay = prefs.getInt("ret_notif_per_day", 3);
        preferredHours[0] = prefs.getInt("ret_pref_h0", 9);
        preferredHours[1] = prefs.getInt("ret_pref_h1", 13);
        preferredHours[2] = prefs.getInt("ret_pref_h2", 20);

        String today = localDayKey(0);
        questDay = prefs.getString("ret_quest_day", "");
        // On a new local day the stored quest counters are discarded rather than read. save() then
        // writes the cleared state and the new day together.
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
            save();
        } else {
            for (int i = 0; i < 3; i++) {
                questProgress[i] = prefs.getInt("ret_q_prog_" + i, 0);
                questClaimed[i] = prefs.getBoolean("ret_q_claim_" + i, false);
            }
        }
    }

    private void save() {
        // Writes every persisted field in one editor. apply() commits asynchronously, so callers
        // see the in-memory values at once.
        SharedPreferences.Editor e = prefs.edit()
                .putInt("ret_streak_cur", currentStreak)
                .putInt("ret_streak_best", bestStreak)
                .putString("ret_last_streak_day", lastStreakDay)
                .putString("ret_daily_claimed_day", dailyClaimedDay)
                .putString("ret_quest_day", questDay)
                .putInt("ret_notif_per_day", notifPerDay)
                .putInt("ret_pref_h0", preferredHours[0])
                .putInt("ret_pref_h1", preferredHours[1])
                .putInt("ret_pref_h2", preferredHours[2]);
        for (int i = 0; i < 3; i++) {
            e.putInt("ret_q_prog_" + i, questProgress[i]);
            e.putBoolean("ret_q_claim_" + i, questClaimed[i]);
        }
        e.apply();
    }

    public int getCurrentStreak() { return currentStreak; }
    public int getBestStreak() { return bestStreak; }

    public boolean canClaimDailyReward() {
        // True until claimDailyReward stamps today's key. An empty stored day, meaning never
        // claimed, also counts as claimable.
        return !localDayKey(0).equals(dailyClaimedDay);
    }

    /**
     * Previews what claimDailyReward would pay. Example: a last claim yesterday with streak 3
     * gives base day 4, index 3, 50 coins. A last claim two days ago resets to day 1, 15 coins. If
     * today is already claimed it shows today's amount, and max guards against a zero streak.
     */
    public int getNextDailyRewardCoins() {
        String today = localDayKey(0);
        String yesterday = localDayKey(-1);
        int baseDay;
        if (today.equals(lastStreakDay)) {
            baseDay = Math.max(1, currentStreak);
        } else if (yesterday.equals(lastStreakDay)) {
            baseDay = currentStreak + 1;
        } else {
            baseDay = 1;
        }
        int idx = baseDay - 1;
        return STREAK_REWARDS[idx % STREAK_REWARDS.length];
    }

    public int getQuestProgress(int idx) {
        if (idx < 0 || idx >= 3) return 0;
        return questProgress[idx];
    }

    public boolean isQuestClaimed(int idx) {
        if (idx < 0 || idx >= 3) return false;
        return questClaimed[idx];
    }

    public boolean isQuestReadyToClaim(int idx) {
        // Out-of-range indexes are rejected first, so the array reads below never throw.
        return idx >= 0 && idx < 3
                && !questClaimed[idx]
                && questProgress[idx] >= QUEST_TARGETS[idx];
    }

    public int getReadyBadgeCount() {
        int n = canClaimDailyReward() ? 1 : 0;
        for (int i = 0; i < 3; i++) if (isQuestReadyToClaim(i)) n++;
        return n;
    }

    public void onAppForeground() {
        // Session start and last-played time share one timestamp. The receiver skips reminders
        // within three hours of it.
        sessionStartMs = System.currentTimeMillis();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Per-hour play counters (ret_hcount_0 to ret_hcount_23) grow by one per foreground.
        // recomputePreferredHours ranks them.
        int cnt = prefs.getInt("ret_hcount_" + hour, 0) + 1;
        prefs.edit().putInt("ret_hcount_" + hour, cnt)
                .putLong("ret_last_played_ms", sessionStartMs)
                .apply();
        recomputePreferredHours();
        rescheduleNotifications();
        sendTelemetry("APP_OPEN", 0, Math.max(1, prefs.getInt("tr_level", 1)));
    }

    public void onAppBackground() {
        if (sessionStartMs <= 0) return;
        // Duration is in whole seconds and is at least 1. Clearing sessionStartMs means repeated
        // background calls report only once.
        long secs = Math.max(1, (System.currentTimeMillis() - sessionStartMs) / 1000L);
        sessionStartMs = 0;
        rescheduleNotifications();
        sendTelemetry("SESSION_END", (int) secs, Math.max(1, prefs.getInt("tr_level", 1)));
    }

    public void recordRaceCompleted(int coinsGained, int stuntRampsJumped, boolean macroCircuitFinished, int highestStage) {
        String today = localDayKey(0);
        // Repeats the day rollover from load() because the engine can stay alive past midnight.
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) { questProgress[i] = 0; questClaimed[i] = false; }
        }
        // Negative gains count as zero and totals stop at the target. Example: 70 gold plus 25
        // gives min(80, 95) = 80.
        questProgress[0] = Math.min(QUEST_TARGETS[0], questProgress[0] + Math.max(0, coinsGained));
        questProgress[1] = Math.min(QUEST_TARGETS[1], questProgress[1] + Math.max(0, stuntRampsJumped));
        if (macroCircuitFinished) {
            questProgress[2] = Math.min(QUEST_TARGETS[2], questProgress[2] + 1);
        }
        save();
        sendTelemetry("MATCH_COMPLETE", 0, highestStage);
    }

    public int claimDailyReward() {
        if (!canClaimDailyReward()) return 0;
        String today = localDayKey(0);
        // The streak continues only if the previous claim was yesterday. Any gap restarts it at 1.
        boolean continuedStreak = localDayKey(-1).equals(lastStreakDay);
        currentStreak = continuedStreak ? currentStreak + 1 : 1;
        if (currentStreak > bestStreak) bestStreak = currentStreak;
        lastStreakDay = today;
        dailyClaimedDay = today;
        save();
        // Same lookup as getNextDailyRewardCoins. For example, streak 9 gives index 8 % 7 = 1,
        // which pays 25 coins.
        int reward = STREAK_REWARDS[(currentStreak - 1) % STREAK_REWARDS.length];
        // Runs after dailyClaimedDay is set, so the scheduled reminders see the reward as already
        // claimed.
        rescheduleNotifications();
        sendTelemetry("DAILY_CHECKIN", 0, Math.max(1, prefs.getInt("tr_level", 1)));
        return reward;
    }

    public int claimQuest(int idx) {
        // Returns 0 for a bad index, an unfinished quest or a repeat claim. Otherwise the quest is
        // marked claimed and saved before the reward is returned.
        if (!isQuestReadyToClaim(idx)) return 0;
        questClaimed[idx] = true;
        save();
        sendTelemetry("QUEST_CLAIM", 0, Math.max(1, prefs.getInt("tr_level", 1)));
        return QUEST_REWARDS[idx];
    }

    /** Ranks the most-played hours between 8 and 21 into the three notification slots. */
    private void recomputePreferredHours() {
        // Each entry is {play count, hour}. The seeds carry count 0, so any hour with at least one
        // play can displace them.
        int[][] top = new int[][]{{0, 9}, {0, 13}, {0, 20}};
        for (int h = 8; h <= 21; h++) {
            int c = prefs.getInt("ret_hcount_" + h, 0);
            // The second and third slots must be at least 2 hours away from the higher-ranked
            // picks, also when a new pick pushes older ones down: an old pick within an hour of
            // the new one is dropped.
            if (c > top[0][0]) {
                int[][] old = {top[0], top[1], top[2], {0, -9}, {0, -9}};
                int k = 1;
                // Example: seeds {0,9},{0,13},{0,20} and hour 8 with count 5. Hour 9 is within an
                // hour of 8 and is dropped, 13 and 20 shift into slots 1 and 2, and {5,8} becomes
                // slot 0.
                for (int[] e : old) if (k < 3 && Math.abs(h - e[1]) >= 2) top[k++] = e;
                top[0] = new int[]{c, h};
            }
            else if (c > top[1][0] && Math.abs(h - top[0][1]) >= 2) {
                // The old second pick moves to third if it is 2 or more hours from h. Otherwise
                // the old third stays if it is far enough from h; if not, the slot gets a count-0
                // placeholder.
                top[2] = Math.abs(h - top[1][1]) >= 2 ? top[1] : Math.abs(h - top[2][1]) >= 2 ? top[2] : new int[]{0, -9};
                top[1] = new int[]{c, h};
            }
            else if (c > top[2][0] && Math.abs(h - top[0][1]) >= 2 && Math.abs(h - top[1][1]) >= 2) top[2] = new int[]{c, h};
        }
        // Only slots backed by real play overwrite preferredHours. Count-0 seeds and placeholders
        // leave the previous hour in place.
        if (top[0][0] > 0) preferredHours[0] = top[0][1];
        if (top[1][0] > 0) preferredHours[1] = top[1][1];
        if (top[2][0] > 0) preferredHours[2] = top[2][1];
        save();
    }

    public void rescheduleNotifications() {
        RetentionNotificationReceiver.scheduleAll(ctx, notifPerDay, preferredHours,
                Math.max(1, prefs.getInt("tr_level", 1)), currentStreak, canClaimDailyReward());
    }

    private void sendTelemetry(String eventType, int durationSec, int maxStage) {
        if (api == null) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceId);
            obj.put("gameSlug", GAME_SLUG);
            obj.put("eventType", eventType);
            obj.put("localHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            obj.put("timezone", java.util.TimeZone.getDefault().getID());
            // The offset is in minutes. For example, a +5:30 zone gives 19,800,000 ms / 60000 =
            // 330.
            obj.put("utcOffsetMinutes", java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            obj.put("streakCount", currentStreak);
            obj.put("bestStreak", bestStreak);
            obj.put("highestStage", maxStage);
            obj.put("sessionDurationSec", durationSec);
            org.json.JSONArray ph = new org.json.JSONArray();
            for (int h : preferredHours) ph.put(h);
            obj.put("preferredHours", ph);
            // Sent with a null callback. Any exception while building or sending is swallowed, so
            // telemetry never interrupts the caller.
            api.reportRetentionEvent(obj, null);
        } catch (Exception ignored) {}
    }

    public static String localDayKey(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls months and years. An offset of -1 on the first of a month gives the
        // last day of the previous month.
        if (offset != 0) c.add(Calendar.DAY_OF_YEAR, offset);
        // Locale.US keeps the digits ASCII, so keys compare equal whatever the device language.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return df.format(new java.util.Date(c.getTimeInMillis()));
    }
}
