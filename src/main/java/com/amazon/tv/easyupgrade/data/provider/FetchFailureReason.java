/*
 * Categories of fetch failure that providers report to their callbacks.
 */
package com.amazon.tv.easyupgrade.data.provider;

public enum  FetchFailureReason {

    NETWORK_ERROR, SERVER_ERROR, INTERNAL_ERROR, UNKNOWN_ERROR

}
