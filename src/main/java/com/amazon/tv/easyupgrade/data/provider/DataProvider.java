package com.amazon.tv.easyupgrade.data.provider;

import lombok.NonNull;

/**
 * BackupDeviceInfoProvider and ConfigProvider queue every callback passed while a fetch runs. They
 * notify each one once and then drop it, so a callback is never reused for a later fetch. getData
 * is null before the first result and after reset.
 */
public interface DataProvider<T> {
    /**
     * Method to fetch specific data with the input parameter specified.
     *
     * @param inputParam Input parameter
     * @param callback   Callback implementation to listen to the provider response
     * @param <I>        InputParameter type
     */
    <I> void fetchData(@NonNull I inputParam, @NonNull DataProviderCallback<T> callback);

    /**
     * Method to fetch the data. This fetch doesnt need any input parameter.
     *
     * @param callback Callback implementation to listen to the provider response.
     */
    void fetchData(@NonNull DataProviderCallback<T> callback);

    /**
     * Method to reset the data provider. This method will clear current cache of data
     * and current callbacks.
     */
    void reset();

    /**
     * Method returns the current state of the provider
     *
     * @return State of the provider
     */
    @NonNull
    ProviderState getState();

    /**
     * Method returns the fetched data
     *
     * @return Data
     */
    T getData();

    /**
     * Interface to be implemented by the caller to receive the callback from the DataProvider
     * when the data fetch either fails or succeeds
     */
    interface DataProviderCallback<T> {

        /**
         * Method notifies that the fetch was successful and returns the result
         *
         * @param result Fetched result
         */
        void onFetchSuccess(@NonNull T result);

        /**
         * Method notifies that the fetch failed and returns the
         * failure reason.
         *
         * @param reason Reason code for the failure
         */
        void onFetchFailed(@NonNull FetchFailureReason reason);

    }
}
