/*
 * A periodic JobScheduler job uploads a pending game-progress snapshot kept in shared preferences.
 * schedulePeriodic registers it every 12 hours on any network, unless a job with the same ID is
 * already pending. onStartJob reads the same preferences through an API client and uploads only
 * when the session is online and marked dirty, then reports the result through jobFinished.
 */
package com.zentavel.nanorider;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class CloudSyncJobService extends JobService {
    private static final int JOB_ID = 3005;
    /**
     * 12 × 3,600 × 1,000 = 43,200,000 ms.
     */
    private static final long PERIOD_MS = 12L * 3600L * 1000L;

    public static void schedulePeriodic(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // An already pending job is left as it is, so repeat calls do not reschedule it.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) return;
            }
            ComponentName service = new ComponentName(context, CloudSyncJobService.class);
            // The job is not persisted, so it is lost on reboot until schedulePeriodic runs again.
            JobInfo info = new JobInfo.Builder(JOB_ID, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(false)
                    .build();
            scheduler.schedule(info);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("ags_nano_rider_v1", MODE_PRIVATE);
        AgsApiClient client = new AgsApiClient(prefs);
        // false tells the system no work is running, and the job ends for this period.
        if (!client.isOnlineSession() || !client.isCloudDirty()) return false;
        String raw = prefs.getString("ags_pending_snapshot", "");
        if (raw.isEmpty()) return false;
        try {
            JSONObject snapshot = new JSONObject(raw);
            client.syncGameProgress("nano-rider", snapshot, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // false: the upload worked and needs no retry before the next period.
                    jobFinished(params, false);
                }

                @Override
                public void onError(String message) {
                    // true asks the scheduler to retry with its backoff.
                    jobFinished(params, true);
                }
            });
            // true keeps the job running until one of the callbacks calls jobFinished.
            return true;
        } catch (Throwable ignored) {
            // A snapshot that cannot be parsed ends the job without a retry.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job if it is stopped before jobFinished.
        return true;
    }
}
