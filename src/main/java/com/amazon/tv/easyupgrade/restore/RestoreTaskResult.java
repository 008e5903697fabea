/*
 * Outcome of one restore task, as reported through restore callbacks.
 */
package com.amazon.tv.easyupgrade.restore;

public enum RestoreTaskResult {
    RESTORE_SUCCESS, RESTORE_FAILED, REMOTE_EXCEPTION, CLIENT_NOT_FOUND
}
