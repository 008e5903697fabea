/*
 * Declares a Retrofit GET that fetches the customer's device list, returned as an unexecuted Call.
 */
package com.amazon.tv.easyupgrade.network.service.api;

import com.amazon.tv.easyupgrade.network.service.model.CustomerDevices;

import retrofit2.Call;
import retrofit2.http.GET;

public interface EasyUpgradeServiceApi {
    @GET("/easyupgrade/getCustomerDevices")
    Call<CustomerDevices> getCustomerDevices();
}
