/*
 * Maps the service's CustomerDevices payload onto BackupDeviceInfo objects, one per listed device,
 * in list order.
 */
package com.amazon.tv.easyupgrade.network.service;

import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.network.service.model.CustomerDeviceInfo;
import com.amazon.tv.easyupgrade.network.service.model.CustomerDevices;

import java.util.ArrayList;
import java.util.List;

public final class EasyUpgradeDataConverter {
    /**
     * Returns null for a null payload. Each field is copied across unchanged, with streetName
     * landing in deviceStreetName; nothing is filtered or de-duplicated, so duplicate devices stay
     * duplicated.
     */
    public static List<BackupDeviceInfo> buildBackupDeviceInfos(final CustomerDevices customerDevices) {
        if (customerDevices == null) {
            return null;
        }
        final List<BackupDeviceInfo> backupDeviceInfos = new ArrayList<>();
        for (final CustomerDeviceInfo customerDeviceInfo : customerDevices.customerDeviceInfos) {
            final BackupDeviceInfo backupDeviceInfo = BackupDeviceInfo.builder()
                    .setFriendlyName(customerDeviceInfo.friendlyName)
                    .setDeviceStreetName(customerDeviceInfo.streetName)
                    .setDeviceAccountId(customerDeviceInfo.deviceAccountId)
                    .setDsn(customerDeviceInfo.dsn)
                    .setIconFamily(customerDeviceInfo.iconFamily)
                    .build();
            backupDeviceInfos.add(backupDeviceInfo);
        }
        return backupDeviceInfos;
    }
}
