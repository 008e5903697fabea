/*
 * Gives each Robolectric test a fresh host. setUpHost starts the StandInServer on the shared port
 * and writes its address into the three service URL system properties. tearDownHost stops the
 * server, closes the database and nulls the app's singleton fields by reflection. Helpers act as
 * the host would: registering an account, choosing the provider's calling package, storing the
 * config, running jobs and fetching settings. waitFor pumps the main looper so that work posted
 * there by the app's threads completes.
 */
package com.amazon.tv.easyupgrade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentProviderClient;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemProperties;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.tv.easyupgrade.backup.EasyUpgradeContentProvider;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeDbHelper;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.data.provider.ProviderFactory;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.job.EUJobParams;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgrade.network.NetworkManager;
import com.amazon.tv.easyupgrade.task.ConfigDbUpdateTask;
import com.amazon.tv.easyupgrade.task.SettingsFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.amazon.tv.oobe.analytics.CevicheMetrics;
import com.amazon.tv.oobe.analytics.CevicheMetricsHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part of every run: a stand-in server seeded with stubs/sample-data.json that the app
 * is pointed at, the device account that OOBE registers, the calling package that the host
 * reports to the app's provider (the app's own unless a test calls as a client), and the app's
 * process-wide singletons dropped after each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String NEW_DEVICE_TOKEN = "token-new-cube";
    /**
     * Static so that every test passes the port used before to server.start, starting from 0; the
     * returned port is the one written into the URLs.
     */
    private static int sPort;

    protected Application app;
    protected StandInServer server;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.fromFile("stubs/sample-data.json");
        sPort = server.start(sPort);
        // All three services share one address; only the remote config is reached under the
        // /remoteconfig path.
        String url = "http://127.0.0.1:" + sPort;
        SystemProperties.set("eu.dpcServiceUrl", url);
        SystemProperties.set("eu.easyUpgradeServiceUrl", url);
        SystemProperties.set("eu.remoteConfigUrl", url + "/remoteconfig");
        // Starts every test with the app's own package as the caller.
        providerCalledBy(app.getPackageName());
    }

    @After
    public void tearDownHost() throws Exception {
        server.stop();
        // Closed before its instance field is cleared; clearing first would make getInstance build
        // a new helper only to close it, leaving the old one open.
        EasyUpgradeDbHelper.getInstance(app).close();
        for (Class<?> type : new Class<?>[] {EasyUpgradeDbHelper.class, ProviderFactory.class,
                NetworkManager.class, MetricsReporter.class, CevicheMetrics.class,
                CevicheMetricsHelper.class}) {
            // Each cleared sInstance makes the next test build its singletons anew, so no state
            // carries over between tests.
            clearStatic(type, "sInstance");
        }
        clearStatic(MinervaMetricFactory.class, "sMetricClient");
        // The job's params live on an enum constant, which outlasts the test, so they are set back
        // to a builder with only the network type.
        EUJob.CONFIG_FETCH_JOB_ID.jobParams = new EUJobParams.EUJobParamsBuilder().networkType().build();
    }

    /** Starts the stand-in server again, at the address the app was pointed at. */
    protected void restartServer() throws Exception {
        // Reuses sPort, so the URLs already written into the system properties reach the server
        // again.
        server.start(sPort);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails
        // teardown for every test.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Registers the device with an account as OOBE does, with its access token. */
    protected void registerDevice(String accessToken) {
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("customer@example.com", MAPAccountManager.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        // The token is stored under the key for the app's own package.
        accountManager.setAuthToken(account,
                TokenKeys.getAccessTokenKeyForPackage(app.getPackageName()), accessToken);
    }

    /**
     * The app's provider, with the package that the host reports as calling it: a client app's,
     * or the app's own for the app's own calls.
     */
    protected EasyUpgradeContentProvider providerCalledBy(String callingPackage) {
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient("com.amazon.tv.easyupgrade");
        EasyUpgradeContentProvider provider = (EasyUpgradeContentProvider) client.getLocalContentProvider();
        // Only the client is closed; the provider instance it returned stays in use.
        client.close();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage(callingPackage);
        return provider;
    }

    /** Stores the sample configuration as the app does after a sync. */
    protected void storeSampleConfig() throws Exception {
        // Reads the config object from the same file the server is seeded with, so the stored
        // config matches what a sync would fetch.
        Config config = new Gson().fromJson(new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8)).getAsJsonObject()
                .get("config"), Config.class);
        new ConfigDbUpdateTask(app, config, MetricsReporter.getInstance(app),
                MinervaMetricFactory.getMetricClient(app)).execute(null);
    }

    /** Runs a job service as the host's JobScheduler does, until it calls jobFinished. */
    protected <T extends JobService> T runJob(Class<T> type, EUJob job) {
        // A job runs as the app itself, whatever caller an earlier step set.
        providerCalledBy(app.getPackageName());
        T service = Robolectric.setupService(type);
        service.onStartJob(new JobParameters(null, null, job.jobId, new PersistableBundle(), null,
                null, 0, false, false, false, null, null, null));
        // Returns only once the service has called jobFinished, or fails at the waitFor deadline.
        waitFor(() -> ((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        return service;
    }

    /**
     * Fetches a backed-up device's settings as the restore page does.
     *
     * @return the restored settings, or the failure reason
     */
    protected Object fetchSettings(String deviceAccountId) {
        // A one-element array lets the anonymous callback store into it; it stays null if neither
        // callback runs before fetchSettingsFromCloud returns.
        Object[] result = new Object[1];
        SettingsFetchTask task = new SettingsFetchTask(
                new BackupDeviceInfo("name", "dsn", "street name", deviceAccountId, "Box"),
                MetricsReporter.getInstance(app), MinervaMetricFactory.getMetricClient(app));
        task.callback = new Task.TaskCallback<List<RestoredSetting>>() {
            @Override
            public void onTaskSuccess(List<RestoredSetting> settings) {
                result[0] = settings;
            }

            @Override
            public void onTaskFailed(TaskFailureReason reason) {
                result[0] = reason;
            }
        };
        task.fetchSettingsFromCloud();
        return result[0];
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling runs the work posted to the main looper, where the app's callbacks land,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                // A 20 ms pause gives background threads time between checks, so the 20 s deadline
                // allows roughly 1000 passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
