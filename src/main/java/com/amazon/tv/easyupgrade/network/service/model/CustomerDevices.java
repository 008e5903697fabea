/*
 * Wraps the list of device entries that the customer-devices call returns.
 */
package com.amazon.tv.easyupgrade.network.service.model;

import java.util.List;

public final class CustomerDevices {
    public List<CustomerDeviceInfo> customerDeviceInfos;
}
