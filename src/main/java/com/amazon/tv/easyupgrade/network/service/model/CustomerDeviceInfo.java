/*
 * Holds one device entry from the customer-devices payload as plain mutable public fields.
 */
package com.amazon.tv.easyupgrade.network.service.model;

public final class CustomerDeviceInfo {
    public String friendlyName;
    public String streetName;
    public String deviceAccountId;
    public String dsn;
    public String iconFamily;
}
