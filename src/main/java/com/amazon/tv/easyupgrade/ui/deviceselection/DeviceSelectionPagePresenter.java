/*
 * Presenter behind the device selection page. It loads the backup device list from the backup
 * device info provider. When a device is chosen, it records metrics and navigates to the restore
 * page with that device bundled. It holds no state beyond the navigation manager and the two
 * metric sinks fixed at construction.
 */
package com.amazon.tv.easyupgrade.ui.deviceselection;

import android.os.Bundle;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.provider.ProviderFactory;
import com.amazon.tv.easyupgrade.data.provider.ProviderIds;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.ui.NavigationManager;
import com.amazon.tv.easyupgrade.ui.vpinterface.DeviceSelectionPageVP;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.List;

import lombok.NonNull;

class DeviceSelectionPagePresenter implements DeviceSelectionPageVP.Presenter {

    private final static String TAG =
            Utils.getSafeTag(DeviceSelectionPagePresenter.class.getSimpleName(), EUTag.RESTORE);
    private final NavigationManager mNavigationManager;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    DeviceSelectionPagePresenter(@NonNull NavigationManager navigationManager,
            @NonNull IMetricsReporter metricsReporter, @NonNull IMetricsClient metricsClient) {
        if (navigationManager == null) {
            throw new NullPointerException("navigationManager");
        }
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        mNavigationManager = navigationManager;
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    public final @NonNull List<BackupDeviceInfo> getBackupDeviceList() {
        // Unchecked cast of the provider's data; a wrong element type only fails later, when an
        // element is used as BackupDeviceInfo.
        @SuppressWarnings("unchecked")
        List<BackupDeviceInfo> backupDeviceInfo =
                (List<BackupDeviceInfo>) ProviderFactory
                        .getInstance().getProvider(ProviderIds.BACKUP_DEVICEINFO_PROVIDER).getData();
        return backupDeviceInfo;
    }

    @Override
    public final void onDeviceSelected(@NonNull BackupDeviceInfo backupDeviceInfo) {
        if (backupDeviceInfo == null) {
            throw new NullPointerException("backupDeviceInfo");
        }

        Bundle bundle = new Bundle();
        // The device travels as a Parcelable under this key, which the receiving page must read
        // back with the same key.
        bundle.putParcelable("bundle_key_selected_device", backupDeviceInfo);
        mMetricsReporter
                .logCounterMetric(TAG, "selected_device_" + backupDeviceInfo.deviceStreetName);
        Metric metric = MetricInfo.SELECTED_DEVICE_METRIC.getMetric();
        // The same street name is also added as a SelectedDevice pivot on the shared selected
        // device metric.
        metric.addAdditionalPivots("SelectedDevice", backupDeviceInfo.deviceStreetName);
        mMetricsClient.recordCounter(metric);
        mNavigationManager.showInternalPage("restore_page", bundle);
    }
}
