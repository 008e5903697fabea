package com.amazon.tv.easyupgrade.task;

/**
 * Enum with task failure reasons.
 */
public enum TaskFailureReason {
    NETWORK_ERROR,
    SERVER_ERROR,
    /**
     * Timeouts, interrupted waits and unparseable config end up here.
     */
    INTERNAL_ERROR,
}
