/*
 * Runs the app once as a manual tool rather than as an assertion. It waits until the activity
 * finishes, a dialog appears or the page moves past loading. It then prints either the hand-back
 * intent, or the page id, the visible texts and any dialog's title and texts. The screen is drawn
 * into a bitmap and written as a PNG; the fixed landscape size and native graphics mode make the
 * drawing produce real pixels at that size.
 */
package com.amazon.tv.easyupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.tv.easyupgrade.ui.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, as OOBE does: registers the device account (unless run with
 * -Dregistered=false), points the app at the stand-in server with the sample data, launches
 * EasyUpgradeActivity and prints the screen it reaches, saving a picture of it to
 * target/easyupgrade-screen.png. Run: mvn test -Dtest=EasyUpgradeStart
 */
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasyUpgradeStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Only the exact value false skips registration; an unset property registers.
        if (!"false".equals(System.getProperty("registered"))) {
            registerDevice(NEW_DEVICE_TOKEN);
        }
        EasyUpgradeActivity activity = Robolectric.buildActivity(EasyUpgradeActivity.class).setup().get();
        waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null
                || !"easy_upgrade_loading_page".equals(currentPage(activity)));
        // A hand-back is printed and ends the run before any picture is taken.
        if (activity.isFinishing()) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            System.out.println("Handed back to OOBE: " + intent.getAction() + " " + intent.getExtras());
            return;
        }
        System.out.println("Page: " + currentPage(activity));
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size, which follows the 960 by 540 dp
        // landscape qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException when the target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/easyupgrade-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/easyupgrade-screen.png");
    }

    private static String currentPage(EasyUpgradeActivity activity) {
        Page page = (Page) activity.getFragmentManager().findFragmentById(R.id.root);
        // Null while no page fragment is attached, which the wait above treats as past loading.
        return page == null ? null : page.getPageId();
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
