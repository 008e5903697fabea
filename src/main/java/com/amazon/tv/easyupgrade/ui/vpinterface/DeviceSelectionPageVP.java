package com.amazon.tv.easyupgrade.ui.vpinterface;

import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;

import java.util.List;

import lombok.NonNull;

/** Backup list selection page view presenter
 */
public interface DeviceSelectionPageVP {

    /**
     * Actions the backup selection page triggers: listing this account's backups and reporting
     * which one the user chose.
     */
    interface Presenter {

        /** Returns a list of all backups that belong to this account
         */
        @NonNull
        List<BackupDeviceInfo> getBackupDeviceList();

        /** To be called when a device is selected. */
        void onDeviceSelected(@NonNull BackupDeviceInfo device);

    }
}
