/*
 * Lets a test force-schedule any EUJob by its numeric id through a broadcast, but only when the
 * easyupgrade.testing system property is true; otherwise the broadcast is silently dropped.
 */
package com.amazon.tv.easyupgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.job.EUJobScheduler;
import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

import lombok.NonNull;

public class TestJobScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.getSafeTag(TestJobScheduleReceiver.class.getSimpleName(), EUTag.COMMON);

    @Override
    public void onReceive(@NonNull final Context context, final Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Received null intent");
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "Intent action is null");
            return;
        }
        switch (action) {
            case "com.amazon.tv.easyupgrade.FORCE_SCHEDULE_JOB":
                if (SystemPropertyUtil.getBooleanProperty("easyupgrade.testing", false)) {
                    // A missing job_id extra reads as 0 and goes through the same lookup as any
                    // other id.
                    final int jobId  = intent.getIntExtra("job_id", 0);
                    scheduleJob(context, jobId);
                }
                break;
            default:
                Log.e(TAG, "Unhandled intent received. Returning...");
        }
    }

    /**
     * Scans every EUJob constant and schedules the first whose jobId matches, with the flag set to
     * true. For example, job_id 3 schedules the constant with jobId 3, while an id that no
     * constant has is only logged.
     */
    private static void scheduleJob(@NonNull final Context context, final int jobId) {
        for (final EUJob euJob : EUJob.values()) {
            if (euJob.jobId == jobId) {
                Log.i(TAG, "force scheduling the job : " + jobId);
                EUJobScheduler.scheduleJob(context, euJob, true);
                return;
            }
        }
        Log.e(TAG, "Invalid jobId. Returning...");
    }
}
