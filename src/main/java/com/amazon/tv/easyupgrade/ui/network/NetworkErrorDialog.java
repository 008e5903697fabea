package com.amazon.tv.easyupgrade.ui.network;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import com.amazon.tv.easyupgrade.R;

/**
 * Dialog for handling the case when the app failed to fetch the raw data from
 * the backup device and the users need to handle the problem by themselves.
 */
public final class NetworkErrorDialog {
    private final Context mContext;

    public NetworkErrorDialog(final Context context) {
        mContext = context;
    }

    public final void showDialog(final UserAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.network_error_dialog_title);
        builder.setMessage(R.string.network_error_dialog_description);
        // Back cannot dismiss the dialog, so the user must pick one of the two actions to leave
        // it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.network_error_dialog_select_network_button,
                (dialogInterface, i) -> action.showNetworkPage());
        builder.setNegativeButton(R.string.network_error_dialog_try_again_button,
                (dialogInterface, i) -> action.onRetry());

        AlertDialog dialog = builder.create();
        dialog.show();
        // The button views exist only after show() has run. button2 is the negative "try again"
        // button, so retry gets focus by default.
        Button tryAgainButton = dialog.findViewById(android.R.id.button2);
        tryAgainButton.requestFocus();
    }

    /**
     * UX actions listeners.
     */
    public interface UserAction {
        void showNetworkPage();

        void onRetry();
    }
}
