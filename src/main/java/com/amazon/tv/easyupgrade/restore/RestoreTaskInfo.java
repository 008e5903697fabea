/*
 * Carries everything one client's restore needs: the target package name, a timeout in
 * milliseconds and the RestoreInfo payload. The constructor rejects a null package name or a null
 * RestoreInfo, but accepts any timeout. The nested builder only holds fields and prints them. The
 * top-level RestoreTaskInfoBuilder utility fills those fields and passes them to this constructor.
 */
package com.amazon.tv.easyupgrade.restore;

import com.amazon.tv.easyupgradelib.RestoreInfo;

import lombok.NonNull;

public final class RestoreTaskInfo {

    @NonNull
    final String packageName;
    final long timeout;
    @NonNull
    final RestoreInfo restoreInfo;

    RestoreTaskInfo(@NonNull String packageName, long timeInMs, @NonNull RestoreInfo restoreInfo) {
        if (packageName == null) {
            throw new NullPointerException("packageName");
        }
        if (restoreInfo == null) {
            throw new NullPointerException("restoreInfo");
        }
        this.packageName = packageName;
        // The timeout is stored as given. Values from buildRestoreTaskInfo are whole seconds times
        // 1000, and that method never passes -1.
        this.timeout = timeInMs;
        this.restoreInfo = restoreInfo;
    }

    /**
     * This nested class has the same simple name as the top-level utility class, so outside code
     * must qualify it as RestoreTaskInfo.RestoreTaskInfoBuilder.
     */
    public static final class RestoreTaskInfoBuilder {
        String packageName;
        long timeout;
        RestoreInfo restoreInfo;

        RestoreTaskInfoBuilder() {
        }

        public String toString() {
            return "RestoreTaskInfo.RestoreTaskInfoBuilder(packageName=" + this.packageName + ", timeout=" + this.timeout + ", restoreInfo=" + this.restoreInfo + ")";
        }
    }
}
