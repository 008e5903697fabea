/*
 * Runs a foreground service that clears account-tied setting data and then flags all remaining
 * settings for sync. Each start with a non-null intent builds the notification, creates its
 * channel on API 26 and later, and enters the foreground. It then hands the database work to a
 * background runnable. The runnable deletes setting rows whose dimension_type is in the stored
 * account-specific dimension set, marks every remaining setting row sync_pending, records
 * completion metrics and stops the service. The metrics objects are built in onCreate and passed
 * into the runnable, so they are ready before any start command uses them.
 */
package com.amazon.tv.easyupgrade.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.constants.RemoteConfigKeys;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that performs db clean-up operations.
 */
public final class DeRegistrationService extends Service {

    private static final String TAG = Utils.getSafeTag(DeRegistrationService.class.getSimpleName(), EUTag.COMMON);

    /**
     * Both metrics fields are assigned once in onCreate and are only read afterwards, when each
     * start command passes them to a new runnable.
     */
    private IMetricsReporter mMetricsReporter;
    private IMetricsClient mMetricsClient;

    @Override
    public final void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        mMetricsReporter = MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext());
        mMetricsClient = MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns before the notification, channel and foreground steps. No database
        // work runs for that start, and START_NOT_STICKY asks the system not to restart the
        // service for it.
        if (intent == null) {
            Log.e(TAG, "Intent is null");
            return START_NOT_STICKY;
        }

        Notification notification;
        // API 26 and later require a channel id on the builder. It must match the id of the
        // channel created below, or the notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this,
                    "com.amazon.tv.easyupgrade.notifications.channel")
                    .setContentTitle(getString(R.string.clear_settings_notification_title))
                    .setContentText(getString(R.string.clear_settings_notification_desc))
                    .setSmallIcon(R.drawable.icon_device)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.clear_settings_notification_title))
                    .setContentText(getString(R.string.clear_settings_notification_desc))
                    .setSmallIcon(R.drawable.icon_device)
                    .build();
        }

        // Create notification channel if needed. Required for Android API 26 and above.
        final Context applicationContext = getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Notification channel not required.");
        } else {
            NotificationManager notificationManager = (NotificationManager) applicationContext
                    .getSystemService(NOTIFICATION_SERVICE);

            // If the manager is missing, channel creation is skipped and logged, but the service
            // still enters the foreground below.
            if (notificationManager == null) {
                Log.wtf(TAG, "Notification manager is null");
            } else {
                final String channelName = getString(R.string.clear_settings_notification_title);
                final int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(
                        "com.amazon.tv.easyupgrade.notifications.channel",
                        channelName,
                        channelImportance
                );
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Log.i(TAG, "Start service in foreground");
        // The channel must exist before this call, because startForeground posts the notification
        // under id 100. That notification stays until stopForeground(true) runs in the runnable.
        startForeground(100, notification);

        // Perform db operations in separate thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                new DatabaseOperationsRunnable(mMetricsReporter, mMetricsClient, getContentResolver()));
        executor.shutdown();
        // If the process dies before stopSelf, the system restarts the service and redelivers the
        // intent, and the whole cleanup runs again. Repeating it deletes nothing new and sets the
        // same flag again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The class is an inner class rather than a static one, so run() can call stopForeground and
     * stopSelf on the enclosing service once its work ends.
     */
    private final class DatabaseOperationsRunnable implements Runnable {

        private final IMetricsReporter mMetricsReporter;
        private final IMetricsClient mMetricsClient;
        private final ContentResolver mContentResolver;

        public DatabaseOperationsRunnable(IMetricsReporter metricsReporter,
                IMetricsClient metricsClient,
                ContentResolver contentResolver) {
            mMetricsReporter = metricsReporter;
            mMetricsClient = metricsClient;
            mContentResolver = contentResolver;
        }

        @Override
        public final void run() {
            Log.i(TAG, "Executing database operations");
            // delete the account-specific setting config info from db.
            clearAccountSpecificDimensionSettings(
                    PreferenceManager.getDefaultSharedPreferences(
                            EasyUpgradeApplication.getInstance().getApplicationContext()),
                    mContentResolver
            );
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_pending", 1);

            // Mark all settings as sync pending.
            mContentResolver.update(EasyUpgradeContract.SettingEntry.CONTENT_URI, contentValues, null, null);

            mMetricsReporter.logCounterMetric(TAG, "deregistration_service_completed");
            mMetricsClient.recordCounter(MetricInfo.DEREGISTRATION_SERVICE_COMPLETED_METRIC.getMetric());
            // stopSelf() is called without a startId, so it stops the service even if a later
            // start command is still running its own runnable.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * The method turns the dimension set into one parameterized IN clause. For a set {a, b, c} the
     * selection is "dimension_type in (?,?,?)", with the args in the set's iteration order, and
     * all matching rows go in one delete. A missing preference falls back to the compiled-in
     * defaults. A stored empty set skips the delete entirely.
     */
    static void clearAccountSpecificDimensionSettings(final SharedPreferences sharedPreferences,
                                                      final ContentResolver contentResolver) {
        HashSet<String> defaultDimensions = new HashSet<>(
                RemoteConfigKeys.ACCOUNT_SPECIFIC_DIMENSIONS);
        Set<String> accountSpecificDimensionSettings = sharedPreferences
                .getStringSet("accountSpecificDimensions", defaultDimensions);

        // Skip the delete operation when there are no dimensions
        if (accountSpecificDimensionSettings != null &&
                accountSpecificDimensionSettings.size() > 0) {

            // The array is sized to the set, so toArray fills it in place and the placeholder
            // count below always equals the arg count.
            String[] selectionArgs = new String[accountSpecificDimensionSettings.size()];
            accountSpecificDimensionSettings.toArray(selectionArgs);
            String selection = String.format("dimension_type in (%s)",
                    TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?")));

            // Do bulk delete in single operation
            int deletionCount = contentResolver.delete(
                    EasyUpgradeContract.SettingEntry.CONTENT_URI, selection, selectionArgs);
            Log.i(TAG, "Number of deleted records : " + deletionCount);
        }
    }
}
