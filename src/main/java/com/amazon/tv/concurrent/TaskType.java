/*
 * Lifetime class of a background task. It chooses which executor AsyncTaskManager.getExecutor
 * returns.
 */
package com.amazon.tv.concurrent;

public enum TaskType {
    SHORT_LIVED,
    LONG_LIVED
}
