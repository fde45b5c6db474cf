/*
 * Schedules and delivers up to three daily reminder notifications. scheduleAll cancels any
 * existing alarms for request codes 3500-3502, then sets one inexact daily repeating alarm per
 * slot at the preferred hours; each alarm broadcasts back to onReceive with its slot number.
 * onReceive reads streak, level and claim state from the "ags_nano_rider_v1" preferences, using
 * the keys RetentionEngine writes. For boot, time, time-zone and package-update broadcasts it
 * re-runs scheduleAll. Otherwise it posts a slot-specific message, unless reminders are off, play
 * was recent or it is quiet hours.
 */
package com.zentavel.nanorider;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class RetentionNotificationReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "ags_nano_rider_retention";
    /**
     * Base for alarm request codes and notification ids: slot i uses 3500 + i for both.
     */
    private static final int BASE_REQ_CODE = 3500;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        SharedPreferences prefs = context.getSharedPreferences("ags_nano_rider_v1", Context.MODE_PRIVATE);
        int notifsPerDay = prefs.getInt("ret_notif_per_day", 3);
        int[] ph = new int[]{
                prefs.getInt("ret_pref_h0", 9),
                prefs.getInt("ret_pref_h1", 13),
                prefs.getInt("ret_pref_h2", 20)
        };
        int level = Math.max(1, prefs.getInt("tr_level", 1));
        int streak = prefs.getInt("ret_streak_cur", 0);
        String today = RetentionEngine.localDayKey(0);
        // Same test as RetentionEngine.canClaimDailyReward, run against stored values because no
        // engine instance exists here.
        boolean claimReady = !today.equals(prefs.getString("ret_daily_claimed_day", ""));

        // Alarms do not survive a reboot, and wall-clock changes shift their times. These
        // broadcasts therefore only rebuild the schedule and post nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            scheduleAll(context, notifsPerDay, ph, level, streak, claimReady);
            return;
        }
        if (notifsPerDay <= 0) return;
        long lastPlay = prefs.getLong("ret_last_played_ms", 0);
        // Skips the reminder if the app was opened in the last 3 hours (10,800,000 ms). A
        // never-set timestamp of 0 always passes.
        if (System.currentTimeMillis() - lastPlay < 3 * 60 * 60 * 1000L) return;

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Quiet hours: nothing is shown from 22:00 until 7:00, since inexact alarms can fire late.
        if (hour >= 22 || hour < 7) return;

        // Slot 0 is the fallback when the extra is absent, so an unlabelled alarm gets the first
        // message.
        int slot = intent != null ? intent.getIntExtra("notif_slot", 0) : 0;
        String title;
        String body;
        if (slot == 0) {
            title = claimReady
                    ? "Nano Rider Mystery Chest & Daily Bonus!"
                    : "Slingshot Ready — Race Level " + level + "!";
            body = "Streak: " + streak + " days · Upgrade your toy car and dodge the giant tabby cat!";
        } else if (slot == 1) {
            title = "Daily AGS & Ramp Stunt Quests!";
            body = "Jump yellow stunt ramps and claim bonus AGS in Nano Rider.";
        } else {
            title = "Evening Grand Prix Sprint!";
            body = "Protect your " + streak + "-day streak before midnight and push toward Level " + (level + 1) + "!";
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist from Android 8.0. Creating one that already exists does not add a
        // duplicate, so this runs on every delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Nano Rider Daily Rewards", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All slots share request code 3599 for the tap action. It opens MainActivity with the
        // stack above it cleared.
        PendingIntent pending = PendingIntent.getActivity(context, 3599, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nb = new Notification.Builder(context, CHANNEL_ID);
        else nb = new Notification.Builder(context);

        nb.setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true).setContentIntent(pending);
        // Each slot has its own id, so a new reminder replaces that slot's earlier one.
        nm.notify(BASE_REQ_CODE + slot, nb.build());
    }

    public static void scheduleAll(Context context, int notifsPerDay, int[] preferredHours, int level, int streak, boolean claimReady) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            for (int s = 0; s < 3; s++) {
                Intent cancelI = new Intent(context, RetentionNotificationReceiver.class);
                // FLAG_NO_CREATE only looks up an existing PendingIntent. Matching ignores extras,
                // so the request code alone identifies each slot's alarm.
                PendingIntent old = PendingIntent.getBroadcast(context,
                        BASE_REQ_CODE + s, cancelI,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (old != null) am.cancel(old);
            }
            // The count is clamped to 0..3. A count of 0 leaves every reminder cancelled by the
            // loop above.
            int count = Math.max(0, Math.min(3, notifsPerDay));
            for (int i = 0; i < count; i++) {
                // Falls back to 9, 14 and 19 when no preferred hour is given. The hour is then
                // clamped to 8..21, and any hour below 7 becomes 8.
                int h = (preferredHours != null && i < preferredHours.length) ? preferredHours[i] : (9 + i * 5);
                if (h < 7) h = 8;
                if (h > 21) h = 21;
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, h);
                // Minutes 0, 17 and 34 stagger the slots.
                c.set(Calendar.MINUTE, (i * 17) % 60);
                c.set(Calendar.SECOND, 0);
                // Times already past, or less than a minute away, move to tomorrow. Example: at
                // 14:30, slot 1 set for 13:17 first fires tomorrow at 13:17.
                if (c.getTimeInMillis() <= System.currentTimeMillis() + 60_000) c.add(Calendar.DAY_OF_YEAR, 1);
                Intent intent = new Intent(context, RetentionNotificationReceiver.class);
                intent.putExtra("notif_slot", i);
                PendingIntent pi = PendingIntent.getBroadcast(context,
                        BASE_REQ_CODE + i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The system may batch inexact repeating alarms, so delivery can drift from the
                // set minute.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            }
        } catch (Exception ignored) {}
    }
}
