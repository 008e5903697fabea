/*
 * Holds scheduling parameters for one job, built through EUJobParamsBuilder, whose set flags
 * decide for each field whether the given value or a default reaches the constructor.
 */
package com.amazon.tv.easyupgrade.job;

import android.app.job.JobInfo;

public final class EUJobParams {
    /**
     * A JobInfo network type constant, passed to setRequiredNetworkType.
     */
    final int networkType;
    /**
     * Passed to setPersisted; on Android a persisted job survives a reboot.
     */
    final boolean isPersisted;
    public final long minLatency;

    EUJobParams(final int networkType, final boolean isPersisted, final long minLatency) {
        this.networkType = networkType;
        this.isPersisted = isPersisted;
        this.minLatency = minLatency;
    }

    public static final class EUJobParamsBuilder {
        private int networkType;
        private boolean isPersisted;
        public long minLatency;
        /**
         * The set flags tell build an explicit value from a default; no setter for isPersisted is
         * shown, so isPersistedSet stays false and build uses true.
         */
        private boolean isPersistedSet;
        public boolean minLatencySet;
        private boolean networkTypeSet;

        /**
         * Fields not set fall back to network type JobInfo.NETWORK_TYPE_NONE, persisted true and
         * min latency 0.
         */
        public final EUJobParams build() {
            return new EUJobParams(this.networkTypeSet ? this.networkType : JobInfo.NETWORK_TYPE_NONE, this.isPersistedSet ? this.isPersisted : true, this.minLatencySet ? this.minLatency : 0L);
        }

        /**
         * The job waits for any network connection.
         */
        public final EUJobParamsBuilder networkType() {
            this.networkType = JobInfo.NETWORK_TYPE_ANY;
            this.networkTypeSet = true;
            return this;
        }

        public final EUJobParamsBuilder setMinLatency(final long minLatency) {
            this.minLatency = minLatency;
            this.minLatencySet = true;
            return this;
        }

        @Override
        public final String toString() {
            // Prints raw builder fields, not the defaults build applies: a fresh builder shows
            // networkType=0 and isPersisted=false, though build would give persisted true.
            return "EUJobParams.EUJobParamsBuilder(networkType=" + this.networkType + ", isPersisted=" + this.isPersisted + ", minLatency=" + this.minLatency + ")";
        }
    }
}
