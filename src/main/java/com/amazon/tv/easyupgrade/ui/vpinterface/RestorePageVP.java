package com.amazon.tv.easyupgrade.ui.vpinterface;

/** Restore settings page view
 */
public interface RestorePageVP {

    /**
     * Progress and error display for the restore page. The maximum is set separately from progress
     * updates.
     */
    interface View {

        /**
         * Upper bound for the values later passed to updateProgress.
         */
        void setProgressMaxValue(int maxValue);

        void updateProgress(int progress);

        void showErrorScreen();

    }

    /**
     * Starts a restore and handles leaving the page once it finishes.
     */
    interface Presenter {

        /** start the restoring process
         */
        void startRestore();

        /** when the restore process is completed
         */
        void onContinue();

    }
}
