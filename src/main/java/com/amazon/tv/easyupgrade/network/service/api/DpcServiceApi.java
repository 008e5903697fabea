/*
 * Declares the Retrofit calls for reading and writing device settings; each method returns an
 * unexecuted Call that the caller must run synchronously or enqueue.
 */
package com.amazon.tv.easyupgrade.network.service.api;

import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsRequest;
import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsResponse;
import com.amazon.tv.easyupgrade.network.service.model.PutDeviceSettingsRequest;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface DpcServiceApi {
    /**
     * The leading slash makes Retrofit resolve these paths from the host root, dropping any path
     * on the base URL.
     */
    @POST("/device/settings/getDeviceSettings")
    Call<GetDeviceSettingsResponse> getDeviceSettings(@Body @NonNull final GetDeviceSettingsRequest getDeviceSettingsRequest);

    @PUT("/device/settings/putDeviceSettings")
    Call<Void> putDeviceSettings(@Body @NonNull final PutDeviceSettingsRequest putDeviceSettingsRequest);
}
