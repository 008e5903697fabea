/*
 * Schedules an EUJob with the system JobScheduler. Unless forced, a job whose id is already
 * pending is left alone; otherwise any pending job with that id is cancelled and a new JobInfo is
 * built from the job's params, with its minimum latency taken from Utils.getMinLatency.
 */
package com.amazon.tv.easyupgrade.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;

import lombok.NonNull;

public class EUJobScheduler
{
    private static final String TAG = Utils.getSafeTag(EUJobScheduler.class.getSimpleName(), EUTag.COMMON);

    /**
     * With forceSchedule true a pending job is replaced, which ConfigFetchService uses to
     * reschedule itself once it ends.
     */
    public static void scheduleJob(@NonNull final Context context, @NonNull final EUJob euJob, final boolean forceSchedule) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (euJob == null) {
            throw new NullPointerException("euJob");
        }
        final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            // With no scheduler service, the call logs and returns without scheduling or throwing.
            Log.wtf(TAG, "Job Scheduler Service does not exist");
            return;
        }
        if (!forceSchedule && isJobActive(jobScheduler, euJob)) {
            Log.i(TAG, "Skip scheduling EUJob - " + euJob.jobId + " as it is already active");
            return;
        }
        // Clears any pending job with this id, also on a forced call; with no such job it does
        // nothing.
        jobScheduler.cancel(euJob.jobId);
        final long minLatency = Utils.getMinLatency(context, euJob);
        Log.i(TAG, "Scheduling EUJob for: " + euJob.jobId + " with minimum latency = " + minLatency);
        final EUJobParams jobParams = euJob.jobParams;
        jobScheduler.schedule(new JobInfo.Builder(euJob.jobId, new ComponentName(context, euJob.jobServiceClass)).setRequiredNetworkType(jobParams.networkType).setMinimumLatency(minLatency).setPersisted(jobParams.isPersisted).build());
    }

    private static boolean isJobActive(@NonNull final JobScheduler jobScheduler, @NonNull final EUJob euJob) {
        if (jobScheduler == null) {
            throw new NullPointerException("jobScheduler");
        }
        if (euJob == null) {
            throw new NullPointerException("euJob");
        }
        // getAllPendingJobs lists this app's scheduled jobs; a match on id alone counts as active,
        // whatever its parameters.
        for (final JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == euJob.jobId) {
                return true;
            }
        }
        return false;
    }
}
