package com.amazon.tv.easyupgrade.ui.vpinterface;

/**
 * Easy Upgrade loading page view presenter
 */
public interface EULoadingPageVP {

    /**
     * What the loading page shows while the eligibility check runs.
     */
    interface View {
        void showLoadingScreen();
    }

    /**
     * Starts the eligibility check the loading page waits on.
     */
    interface Presenter {

        /** Check if the current device is eligible for Easy Upgrade.
         */
        void checkEUAvailability();
    }
}
