/*
 * Drives the activity through the restore flow as a user would and checks where it ends. The paths
 * covered are the entry page, the network error dialog and its two buttons, a non-network loading
 * failure, and skip and back on the entry page. They also include a full restore across three
 * client services and a restore in which one client fails. Client services are registered with
 * Robolectric for the same package and action RestoreTaskRunner binds with. Every ending is read
 * from the intent the activity starts back to OOBE.
 */
package com.amazon.tv.easyupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.easyupgradelib.RestoreInfo;
import com.amazon.tv.easyupgradelib.RestoreManager;
import com.amazon.tv.easyupgradelib.RestoreObserver;
import com.amazon.tv.easyupgradelib.RestoreResultCode;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;
import com.example.tv.client.ExampleRestoreService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The restore flow from the activity, against the stand-in server and the clients' services. */
public class RestoreFlowTest extends AppTestBase {

    /**
     * Order matters: failingClient addresses the three by index, making the second one fail.
     */
    private static final String[] CLIENTS =
            {"com.example.tv.display", "com.example.tv.sound", "com.example.tv.profiles"};

    private EasyUpgradeActivity activity;

    /** Answers bindService for a client package, the way the host would find its service. */
    private void installClient(String packageName, IBinder binder) {
        // Matches the package and action RestoreTaskRunner binds with, so that bind reaches the
        // given binder.
        Intent intent = new Intent().setPackage(packageName)
                .setAction("com.amazon.tv.easyupgrade.INVOKE_RESTORE_SERVICE");
        if (binder == null) {
            // When no binder is given, the client gets a real ExampleRestoreService's binder.
            binder = Robolectric.setupService(ExampleRestoreService.class).onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(packageName, ExampleRestoreService.class.getName()), binder);
    }

    private String page() {
        Page page = (Page) activity.getFragmentManager().findFragmentById(R.id.root);
        return page == null ? null : page.getPageId();
    }

    private void startApp() {
        registerDevice(NEW_DEVICE_TOKEN);
        activity = Robolectric.buildActivity(EasyUpgradeActivity.class).setup().get();
    }

    private void startToEntryPage() {
        startApp();
        waitFor(() -> "easy_upgrade_entry_page".equals(page()));
    }

    /**
     * Waits for the activity to finish and returns the RESTORE_OOBE intent it started, which every
     * hand-back must be.
     */
    private Intent oobeIntent() {
        waitFor(() -> activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.amazon.tv.oobe.action.RESTORE_OOBE", intent.getAction());
        return intent;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void loading_fetchesConfigAndDevices_thenShowsEntryPage() {
        startToEntryPage();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkError_showsDialog_andTryAgainFetchesAgain() throws Exception {
        // With the server down, the loading fetches fail and end in the network error dialog.
        server.stop();
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.network_error_dialog_title), shadowOf(dialog).getTitle());
        // Restarted before the click, so the retried fetches reach it.
        restartServer();
        // In this dialog the negative button is the retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "easy_upgrade_entry_page".equals(page()));
    }

    @Test
    public void networkError_selectNetwork_opensOobeNetworkPage() {
        server.stop();
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = oobeIntent();
        assertEquals("restore_point_network", intent.getStringExtra("extra_restore_point"));
        // Choosing the network page raises the stored failure count from 0 to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("network_error_count", 0));
    }

    @Test
    public void loadingFailureOtherThanNetwork_goesToTeardown() {
        // Only the device list request fails, with a 404, so the activity hands back uncompleted
        // instead of showing the network dialog.
        server.failNext("/easyupgrade/getCustomerDevices", 404);
        startApp();
        assertFalse(oobeIntent().getBooleanExtra("extra_feature_completed", true));
        // The config fetch still ends in storing the config, before the next test starts.
        waitFor(() -> {
            try (Cursor cursor = providerCalledBy(app.getPackageName()).query(
                    EasyUpgradeContract.ClientInfoEntry.CONTENT_URI, null, null, null, null)) {
                // Three rows mean the config from the sample data has been stored.
                return cursor.getCount() == 3;
            }
        });
    }

    @Test
    public void entryPage_skipGoesToTeardown() {
        startToEntryPage();
        view(R.id.entry_page_skip_button).performClick();
        Intent intent = oobeIntent();
        assertTrue(intent.getBooleanExtra("extra_restore_point_move_forward", false));
        assertFalse(intent.getBooleanExtra("extra_feature_completed", true));
    }

    @Test
    public void entryPage_backGoesToThePreviousOobePage() {
        startToEntryPage();
        activity.onBackPressed();
        // Back sends move-forward false; the default of true makes only an explicit false pass.
        assertFalse(oobeIntent().getBooleanExtra("extra_restore_point_move_forward", true));
    }

    @Test
    public void deviceSelection_restoresEveryClient_andHandsBackCompleted() {
        for (String client : CLIENTS) {
            installClient(client, null);
        }
        startToEntryPage();
        view(R.id.entry_page_continue_button).performClick();
        // Waiting on the page id alone could read the list before its two device rows are laid
        // out.
        waitFor(() -> "device_selection_page".equals(page())
                && ((RecyclerView) view(R.id.my_recycler_view)).getChildCount() == 2);
        RecyclerView list = view(R.id.my_recycler_view);
        View first = list.getChildAt(0);
        assertEquals("Living Room TV", ((TextView) first.findViewById(R.id.friendly_name)).getText().toString());
        assertEquals("Box 2nd Gen", ((TextView) first.findViewById(R.id.device_type)).getText().toString());
        assertEquals(R.drawable.fire_box, shadowOf(((ImageView) first.findViewById(R.id.device_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals("Bedroom Stick", ((TextView) list.getChildAt(1).findViewById(R.id.friendly_name)).getText().toString());
        // Picks the first device, so the restore uses its backup.
        first.performClick();
        waitFor(() -> "restore_page".equals(page()));
        assertEquals(app.getString(R.string.restore_description_text, "Living Room TV"),
                ((TextView) view(R.id.restore_description)).getText().toString());

        // The hand-back comes only after the restore ends, with completed set.
        Intent intent = oobeIntent();
        assertTrue(intent.getBooleanExtra("extra_feature_completed", false));
        ProgressBar progress = view(R.id.restore_progress);
        // Maximum and progress both at 4 mean the bar ran to its end.
        assertEquals(4, progress.getMax());
        assertEquals(4, progress.getProgress());
        SharedPreferences display = app.getSharedPreferences("com.example.tv.display", 0);
        // Each client keeps what it received in its own preferences, so these checks show that the
        // data differs per client. Display has no source.dsn. Sound has source.dsn but no
        // source.deviceAccountId. Profiles has source.deviceAccountId.
        assertEquals("1080p", display.getString("display.resolution", null));
        assertEquals("9999", display.getString("parental.pin/PROFILES/profile-kids", null));
        assertFalse(display.contains("source.dsn"));
        SharedPreferences sound = app.getSharedPreferences("com.example.tv.sound", 0);
        assertEquals("7", sound.getString("sound.volume", null));
        assertEquals("DSN-LIVING-ROOM", sound.getString("source.dsn", null));
        assertFalse(sound.contains("source.deviceAccountId"));
        SharedPreferences profiles = app.getSharedPreferences("com.example.tv.profiles", 0);
        assertEquals("1234", profiles.getString("parental.pin", null));
        assertEquals("dev-living-room", profiles.getString("source.deviceAccountId", null));
    }

    @Test
    public void failingClient_showsErrorScreen_whoseContinueHandsBack() {
        installClient(CLIENTS[0], null);
        // This client's service answers every restore with RESTORE_FAILED through the observer,
        // before restoreDevice returns.
        installClient(CLIENTS[1], new RestoreManager.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void restoreDevice(RestoreInfo restoreInfo, RestoreObserver observer)
                    throws android.os.RemoteException {
                observer.onRestoreCompleted(RestoreResultCode.RESTORE_FAILED);
            }
        });
        installClient(CLIENTS[2], null);
        startToEntryPage();
        view(R.id.entry_page_continue_button).performClick();
        waitFor(() -> "device_selection_page".equals(page())
                && ((RecyclerView) view(R.id.my_recycler_view)).getChildCount() == 2);
        ((RecyclerView) view(R.id.my_recycler_view)).getChildAt(1).performClick();
        waitFor(() -> view(R.id.error_view).getVisibility() == View.VISIBLE);
        // On failure the error view replaces the restore view.
        assertEquals(View.GONE, view(R.id.restore_view).getVisibility());
        // The display client was still restored: 4K comes from the second device, whereas the
        // first device gave 1080p.
        assertEquals("4K", app.getSharedPreferences(CLIENTS[0], 0).getString("display.resolution", null));
        view(R.id.continue_button).performClick();
        // Continue on the error screen still hands back moving forward.
        assertTrue(oobeIntent().getBooleanExtra("extra_restore_point_move_forward", false));
    }
}
