/*
 * Each constant links a JobScheduler job id to the JobService it starts and to the parameters
 * EUJobScheduler uses to build its JobInfo; all three require any network.
 */
package com.amazon.tv.easyupgrade.job;

import com.amazon.tv.easyupgrade.job.service.ConfigFetchService;
import com.amazon.tv.easyupgrade.job.service.SettingsUpdateService;

import lombok.Getter;
import lombok.NonNull;

public enum EUJob
{
    CONFIG_FETCH_JOB_ID(1, ConfigFetchService.class, new EUJobParams.EUJobParamsBuilder().networkType().build()),
    SETTINGS_UPDATE_JOB_ID(2, SettingsUpdateService.class, new EUJobParams.EUJobParamsBuilder().networkType().build()),
    /**
     * Id -1 keeps test jobs apart from ids 1 and 2 while reusing the settings update service.
     */
    UNIT_TEST_JOB_ID(-1, SettingsUpdateService.class, new EUJobParams.EUJobParamsBuilder().networkType().build());

    public final int jobId;
    /**
     * Read by EUJobScheduler to build the ComponentName of the service the job starts.
     */
    @NonNull final Class jobServiceClass;
    @Getter @NonNull public EUJobParams jobParams;

    EUJob(final int jobId, @NonNull final Class jobServiceClass, @NonNull final EUJobParams jobParams) {
        if (jobParams == null) {
            throw new NullPointerException("jobParams");
        }
        this.jobId = jobId;
        this.jobServiceClass = jobServiceClass;
        this.jobParams = jobParams;
    }
}
