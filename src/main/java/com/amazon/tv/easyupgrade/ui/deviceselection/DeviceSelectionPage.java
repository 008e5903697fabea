/*
 * Device selection screen for restore. It inflates a list layout, asks its presenter for the
 * backup devices and shows them in a vertical RecyclerView. Choosing a row emits a click event and
 * hands the device to the presenter, which handles navigation. With no devices it skips the list
 * and navigates to the teardown page instead. mNavigationManager must be set before
 * onActivityCreated, because the presenter rejects null.
 */
package com.amazon.tv.easyupgrade.ui.deviceselection;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.easyupgrade.ui.vpinterface.DeviceSelectionPageVP;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.List;

@SuppressLint("ValidFragment")
public class DeviceSelectionPage extends Page {

    private final static String TAG =
            Utils.getSafeTag(DeviceSelectionPage.class.getSimpleName(), EUTag.RESTORE);
    DeviceSelectionPageVP.Presenter mDeviceSelectionPagePresenter;
    /**
     * Kept here as well because Page holds its copies privately and the presenter needs them.
     */
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    public DeviceSelectionPage(IMetricsReporter metricsReporter, IMetricsClient metricsClient) {
        super("device_selection_page", metricsReporter, metricsClient, TAG);
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_selection_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The presenter is rebuilt each time the activity is created and takes whichever
        // NavigationManager is current.
        mDeviceSelectionPagePresenter = new DeviceSelectionPagePresenter(mNavigationManager,
                mMetricsReporter, mMetricsClient);

        List<BackupDeviceInfo> backupDeviceInfos =
                mDeviceSelectionPagePresenter.getBackupDeviceList();

        // On a null or empty list the session ends at the teardown page, marked as not completed,
        // and super still runs so the base lifecycle and screen reporting happen.
        if (backupDeviceInfos == null || backupDeviceInfos.size() == 0) {
            Log.wtf(TAG, "No backup device available");
            mNavigationManager.showExternalPage("teardown_page", false);
            super.onActivityCreated(savedInstanceState);
            return;
        }

        RecyclerView recyclerView = findView(R.id.my_recycler_view);
        // Declares that content changes do not resize the RecyclerView, so it can skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DeviceListAdapter adapter =
                new DeviceListAdapter(
                        getActivity(), backupDeviceInfos,
                        new DeviceListAdapter.DeviceSelectedCallback() {
                            @Override
                            public final void onDeviceSelected(BackupDeviceInfo backupDeviceInfo) {
                                EasyUpgradeApplication
                                        .getInstance()
                                        .mCevicheMetricsHelper
                                        .emitActionClickEvent("device_selection_item");
                                mDeviceSelectionPagePresenter.onDeviceSelected(backupDeviceInfo);
                            }
                        });

        recyclerView.setAdapter(adapter);
        // Gives the list focus so that remote navigation starts inside it.
        recyclerView.requestFocus();
        // Called last, after the list is in place.
        super.onActivityCreated(savedInstanceState);
    }

}
