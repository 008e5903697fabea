package com.amazon.tv.easyupgrade.task;

import lombok.NonNull;

/**
 * Common task interface with a callback to deliver the task result.
 *
 * @param <T> type of the task result
 */

public interface Task<T> {
    /**
     * The tasks here deliver each run's outcome through exactly one of these methods.
     */
    interface TaskCallback<T> {
        void onTaskSuccess(T data);
        void onTaskFailed(@NonNull TaskFailureReason reason);
    }
}
