/*
 * After boot or after this app's package is replaced, schedules the config-fetch job and the
 * settings-update job through EUJobScheduler. Other actions, or a null intent or action, are
 * logged and ignored.
 */
package com.amazon.tv.easyupgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.constants.Constants;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.job.EUJobParams;
import com.amazon.tv.easyupgrade.job.EUJobScheduler;

public class ApplicationUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.getSafeTag(ApplicationUpdateReceiver.class.getSimpleName(), EUTag.COMMON);

    @Override
    public void onReceive(final Context context, final Intent intent) {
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
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Checked only on the scheduling path, so unhandled actions return without needing
                // a context.
                if (context == null) {
                    throw new NullPointerException("context");
                }
                Log.i(TAG, "Schedule config and settings sync job if not present");
                // EUJob is an enum, so assigning jobParams changes the shared constant for every
                // later user of it; the params must be set before scheduleJob so the scheduler
                // sees the initial latency.
                final EUJob configFetchJob = EUJob.CONFIG_FETCH_JOB_ID;
                configFetchJob.jobParams = new EUJobParams.EUJobParamsBuilder()
                        .setMinLatency(Constants.CONFIG_FETCH_JOB_INITIAL_LATENCY)
                        .build();
                EUJobScheduler.scheduleJob(context, configFetchJob, false);
                // The settings job is scheduled with whatever params its constant already holds.
                EUJobScheduler.scheduleJob(context, EUJob.SETTINGS_UPDATE_JOB_ID, false);
                break;
            default:
                Log.e(TAG, "Unhandled intent received. Returning...");
        }
    }
}
