/*
 * Returns the executor for a task type: the dedicated pool when one is set, otherwise the shared
 * AsyncTask pool while sUseDefaultExecutor is true.
 */
package com.amazon.tv.concurrent;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public final class AsyncTaskManager {
    /**
     * Cast to ExecutorService so callers can call submit() and get back a Future.
     */
    private static final ExecutorService DEFAULT_EXECUTOR = (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
    private static ThreadPoolExecutor sLongLivedBgExecutor;
    private static ThreadPoolExecutor sShortLivedBgExecutor;
    private static boolean sUseDefaultExecutor = true;

    public static ExecutorService getExecutor(TaskType taskType) {
        // A null taskType throws NullPointerException from this switch before any case runs.
        switch (taskType) {
            case SHORT_LIVED:
                if (sShortLivedBgExecutor != null) {
                    return sShortLivedBgExecutor;
                }
                // With no dedicated pool and the fallback off, the call throws instead of
                // returning null.
                if (sUseDefaultExecutor) {
                    return DEFAULT_EXECUTOR;
                }
                throw new IllegalStateException("Caller asked for short lived executor but did not initialize it");
            case LONG_LIVED:
                if (sLongLivedBgExecutor != null) {
                    return sLongLivedBgExecutor;
                }
                if (sUseDefaultExecutor) {
                    return DEFAULT_EXECUTOR;
                }
                throw new IllegalStateException("Caller asked for long lived executor but did not initialize it");
            default:
                return null;
        }
    }
}
