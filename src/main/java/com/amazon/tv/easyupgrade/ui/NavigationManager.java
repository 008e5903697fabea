/*
 * Contract that pages call to move either to an external app page or to an internal page with
 * arguments.
 */
package com.amazon.tv.easyupgrade.ui;

import android.os.Bundle;

import lombok.NonNull;

public interface NavigationManager {

    void showExternalPage(@NonNull String appPageId, boolean isCurrentSessionCompleted);

    void showInternalPage(@NonNull String internalPageId, Bundle bundle);

}
