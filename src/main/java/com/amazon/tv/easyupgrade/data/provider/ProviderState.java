/*
 * States a provider moves through across fetchData, result handling and reset.
 */
package com.amazon.tv.easyupgrade.data.provider;

public enum ProviderState {
    DATA_NOT_AVAILABLE, DATA_FETCH_IN_PROGRESS, ERROR_OCCURRED, DATA_AVAILABLE
}
