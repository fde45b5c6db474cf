package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import agsserver.AgsServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobService;

/** Jobs 22 (retention reminders), 23 (the periodic cloud sync job) and 24 (telemetry). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Captured when the test instance is built, before any test calls localHour, so that restore
     * can undo the zone change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private AgsServerStandIn server;

    @Before
    public void startServer() {
        server = Harness.startServer();
    }

    @After
    public void restore() {
        server.stop();
        // Without this, the shifted default zone would carry into later tests that run in the same
        // JVM.
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local hour is the one given. */
    private static void localHour(int hour) {
        // The offset follows from the current UTC hour. Adding 36 keeps (hour − utcHour + 36)
        // positive before % 24, and subtracting 12 keeps the offset in −12..11. For hour 22 at 05
        // UTC: (22 − 5 + 36) % 24 − 12 = −7, and 05 − 7 wraps to 22.
        int utcHour = (int) ((System.currentTimeMillis() / 3_600_000L) % 24);
        TimeZone.setDefault(new SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3_600_000, "Test"));
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Calendar.getInstance uses the default zone, so this is the local hour that localHour set.
     */
    private static int hourOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Calls the receiver directly, with no broadcast. The tests pass a null action to fire a
     * reminder slot and system actions to test rescheduling.
     */
    private static void deliver(String action, int slot) {
        Intent intent = new Intent(action).putExtra("notif_slot", slot);
        new RetentionNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /**
     * The seeded per-hour counts are 5 at 10 and 11, 2 at 15 and 3 at 16. Launched at 11, the
     * first slot must be the current hour, and all three slots must be at least two hours apart.
     */
    @Test
    public void openingTheAppSchedulesTheDailyRemindersAtSpacedPlayedHoursAndAFiredOnePostsItsNotification() {
        Harness.savedPrefs().edit().putInt("ret_hcount_10", 5).putInt("ret_hcount_11", 5)
                .putInt("ret_hcount_15", 2).putInt("ret_hcount_16", 3).commit();
        localHour(11);
        Harness h = Harness.launchToMenu();
        long now = System.currentTimeMillis();
        int[] hours = {h.prefs.getInt("ret_pref_h0", -1), h.prefs.getInt("ret_pref_h1", -1), h.prefs.getInt("ret_pref_h2", -1)};
        assertEquals(11, hours[0]);
        assertTrue(Arrays.toString(hours), Math.abs(hours[0] - hours[1]) >= 2 && Math.abs(hours[0] - hours[2]) >= 2 && Math.abs(hours[1] - hours[2]) >= 2);
        List<ScheduledAlarm> scheduled = alarms();
        assertEquals(3, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            // Each alarm's PendingIntent carries its slot, which maps the alarm back to the
            // ret_pref_h key its hour must match. Its trigger must fall within the next day and
            // repeat daily.
            int slot = shadowOf(alarm.operation).getSavedIntent().getIntExtra("notif_slot", -1);
            assertEquals(h.prefs.getInt("ret_pref_h" + slot, -1), hourOf(alarm.getTriggerAtMs()));
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }

        // A last play four hours back keeps a recent play from blocking the reminder. The posted
        // notification's id is 3500 plus the slot, e.g. 3501 for slot 1.
        h.prefs.edit().putLong("ret_last_played_ms", now - 4 * 3_600_000L).commit();
        ScheduledAlarm first = scheduled.get(0);
        int slot = shadowOf(first.operation).getSavedIntent().getIntExtra("notif_slot", -1);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(first);
        h.idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3500 + slot);
        assertNotNull(posted);
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindersAreCappedAtThreeKeptWithinDaytimeAndMovedToTomorrowWhenPast() {
        // At 22:00 the requested hours 3, 13 and 23 are expected as 8, 13 and 21: 3 is raised to 8
        // and 23 is lowered to 21. Each of those hours has already passed today, so each alarm
        // lands tomorrow, more than a minute ahead. A count of 5 still yields only three alarms.
        localHour(22);
        long now = System.currentTimeMillis();
        RetentionNotificationReceiver.scheduleAll(app, 5, new int[]{3, 13, 23}, 1, 0, true);
        List<ScheduledAlarm> scheduled = alarms();
        assertEquals(3, scheduled.size());
        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : scheduled) {
            hours.add(hourOf(alarm.getTriggerAtMs()));
            assertTrue(alarm.getTriggerAtMs() > now + 60_000L);
        }
        assertTrue(hours.containsAll(List.of(8, 13, 21)));

        // A later call replaces the earlier alarms: asking for 1 leaves one alarm and asking for 0
        // leaves none.
        RetentionNotificationReceiver.scheduleAll(app, 1, new int[]{9, 13, 20}, 1, 0, true);
        assertEquals(1, alarms().size());
        RetentionNotificationReceiver.scheduleAll(app, 0, new int[]{9, 13, 20}, 1, 0, true);
        assertEquals(0, alarms().size());
    }

    @Test
    public void theReceiverPostsPerSlotButNotInQuietHoursAfterRecentPlayOrWithNoneADayAndSystemEventsOnlyReschedule() {
        // A last play four hours ago and a streak of 6 allow a post. At 23:00 slot 1 posts
        // nothing. At 12:00 slot 2 posts, and its expected title is the slot-2 text even though
        // the hour is noon.
        Harness.savedPrefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 4 * 3_600_000L)
                .putInt("ret_streak_cur", 6).commit();
        localHour(23);
        deliver(null, 1);
        assertEquals(0, notifications().size());

        localHour(12);
        deliver(null, 2);
        assertEquals(1, notifications().size());
        assertEquals("Evening Grand Prix Sprint!", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // For each system event the alarms are cleared first, so the three that appear afterwards
        // come from that event. The notification count staying at one shows that none of these
        // events posts.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            RetentionNotificationReceiver.scheduleAll(app, 0, null, 1, 0, true);
            assertEquals(0, alarms().size());
            deliver(action, 0);
            assertEquals(action, 3, alarms().size());
        }
        assertEquals(1, notifications().size());

        // A play one hour ago blocks slot 0. Then a per-day count of 0, with the last play reset
        // to 0, blocks it too, so the count stays at one.
        Harness.savedPrefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 3_600_000L).commit();
        deliver(null, 0);
        Harness.savedPrefs().edit().putLong("ret_last_played_ms", 0L).putInt("ret_notif_per_day", 0).commit();
        deliver(null, 0);
        assertEquals(1, notifications().size());
    }

    /**
     * onStartJob's result goes into started[0]; by JobService's contract, false means no work
     * continues. The returned shadow exposes the flags passed to jobFinished.
     */
    private static ShadowJobService runJob(CloudSyncJobService service, boolean[] started) {
        started[0] = service.onStartJob(null);
        return shadowOf(service);
    }

    @Test
    public void theSyncJobIsScheduledOnceAndSendsADirtySnapshotWhenOnline() {
        Harness h = Harness.launchToMenu();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The launch schedules job 3005 with a 12-hour period. After a relaunch the same JobInfo
        // instance is still the only pending job, so the schedule was not replaced.
        JobInfo job = scheduler.getPendingJob(3005);
        assertEquals(12L * 3600L * 1000L, job.getIntervalMillis());
        h.relaunch();
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertSame(job, scheduler.getPendingJob(3005));

        // Starts as true so that each assertFalse shows onStartJob really returned false. The
        // three refusals are: not signed in, signed in but not dirty, and dirty with no stored
        // snapshot.
        boolean[] started = {true};
        runJob(Robolectric.setupService(CloudSyncJobService.class), started);
        assertFalse("offline", started[0]);

        Harness online = Harness.launchToMenu();
        online.signIn(server, "rider@example.com");
        online.prefs.edit().putBoolean("ags_cloud_dirty", false).commit();
        runJob(Robolectric.setupService(CloudSyncJobService.class), started);
        assertFalse("clean", started[0]);

        online.prefs.edit().putBoolean("ags_cloud_dirty", true).remove("ags_pending_snapshot").commit();
        runJob(Robolectric.setupService(CloudSyncJobService.class), started);
        assertFalse("no snapshot", started[0]);

        // Tapping the chest marks the save dirty. With a snapshot to send, the job works
        // asynchronously and finishes without asking for a reschedule. It clears the flag, and the
        // server's localCoins matches the bank.
        online.tap("rChest");
        assertTrue(online.prefs.getBoolean("ags_cloud_dirty", false));
        ShadowJobService run = runJob(Robolectric.setupService(CloudSyncJobService.class), started);
        assertTrue(started[0]);
        online.await(run::getIsJobFinished);
        assertFalse(run.getIsRescheduleNeeded());
        assertFalse(online.prefs.getBoolean("ags_cloud_dirty", true));
        assertEquals(online.engine.coinsBank, server.account("rider@example.com").saveData.optInt("localCoins"));

        // With the server stopped the upload fails, and the job finishes asking to be rescheduled.
        online.prefs.edit().putBoolean("ags_cloud_dirty", true).commit();
        server.stop();
        run = runJob(Robolectric.setupService(CloudSyncJobService.class), started);
        online.await(run::getIsJobFinished);
        assertTrue(run.getIsRescheduleNeeded());
    }

    @Test
    public void telemetryEventsReachTheServerWithTheirTypeDeviceStreakAndStage() throws Exception {
        // Seeding today's quest day with quest 1 at progress 4 lets the later claim tap produce a
        // QUEST_CLAIM event.
        Harness.savedPrefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(0)).putInt("ret_q_prog_1", 4).commit();
        Harness h = Harness.launchToMenu();
        String device = h.prefs.getString("ret_device_id", "");
        h.tap("rQuests");
        h.tap("rDaily1x");
        h.tap("rQuestBtns", 1);
        h.activity.onBackPressed();
        ResultTest.win(h);
        // Pausing ends the session and sends SESSION_END. The wait covers all five events arriving
        // from the network threads.
        h.controller.pause();
        h.await(() -> server.telemetry.size() >= 5);

        List<String> types = new ArrayList<>();
        for (JSONObject event : server.telemetry) {
            types.add(event.getString("eventType"));
            assertEquals(device, event.getString("deviceId"));
            assertEquals("nano-rider", event.getString("gameSlug"));
        }
        // The order follows the session: launch, check-in, claim, win, pause. The check-in event
        // reports streak 1, the win reports stage 1 and the session end reports at least one
        // second.
        assertEquals(List.of("APP_OPEN", "DAILY_CHECKIN", "QUEST_CLAIM", "MATCH_COMPLETE", "SESSION_END"), types);
        assertEquals(1, server.telemetry.get(1).getInt("streakCount"));
        assertEquals(1, server.telemetry.get(3).getInt("highestStage"));
        assertTrue(server.telemetry.get(4).getInt("sessionDurationSec") >= 1);
    }
}
