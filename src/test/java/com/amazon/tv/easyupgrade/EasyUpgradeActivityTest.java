/*
 * Checks the activity's first decision when OOBE starts it. If the device is not registered, was
 * completed before, or has had three network failures, the activity finishes and hands back to
 * OOBE at once. If it is registered and the services are down, it stays on the loading page.
 */
package com.amazon.tv.easyupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;

import com.amazon.tv.easyupgrade.ui.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start job: OOBE starts the activity, which either hands straight back or starts loading. */
public class EasyUpgradeActivityTest extends AppTestBase {

    /**
     * Every hand-back must finish the activity at creation and send the RESTORE_OOBE intent with
     * the easyupgrade restore point and move-forward set.
     */
    private Intent startAndGetOobeIntent() {
        EasyUpgradeActivity activity = Robolectric.buildActivity(EasyUpgradeActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.amazon.tv.oobe.action.RESTORE_OOBE", intent.getAction());
        assertEquals("restore_point_easyupgrade", intent.getStringExtra("extra_restore_point"));
        assertEquals("easyupgrade", intent.getStringExtra("extra_feature_id"));
        assertTrue(intent.getBooleanExtra("extra_restore_point_move_forward", false));
        return intent;
    }

    @Test
    public void notRegistered_handsBackToOobe() {
        Intent intent = startAndGetOobeIntent();
        // Defaulting to true means the check passes only if the extra is explicitly false.
        assertEquals(false, intent.getBooleanExtra("extra_feature_completed", true));
    }

    @Test
    public void completedEarlier_handsBackWithTheEarlierCompletion() {
        registerDevice(NEW_DEVICE_TOKEN);
        Utils.setEUCompleted(app, true);
        Intent intent = startAndGetOobeIntent();
        // Here the default is false, so only an explicit true passes.
        assertEquals(true, intent.getBooleanExtra("extra_feature_completed", false));
    }

    @Test
    public void threeNetworkFailures_handBackToOobe() {
        registerDevice(NEW_DEVICE_TOKEN);
        // Seeds the stored failure count, so the start sees three failures already.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("network_error_count", 3).commit();
        // Only the shape of the hand-back is checked, not the completion flag.
        startAndGetOobeIntent();
    }

    @Test
    public void registered_showsTheLoadingPage() {
        // With the services unreachable, loading lasts through the fetches' retries.
        server.stop();
        registerDevice(NEW_DEVICE_TOKEN);
        EasyUpgradeActivity activity = Robolectric.buildActivity(EasyUpgradeActivity.class).setup().get();
        Page page = (Page) activity.getFragmentManager().findFragmentById(R.id.root);
        assertEquals("easy_upgrade_loading_page", page.getPageId());
        // The dots animation must already be running on the loading page.
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.loading_dots_view).getBackground()).isRunning());
        // The fetches end in the network dialog before the next test starts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }
}
