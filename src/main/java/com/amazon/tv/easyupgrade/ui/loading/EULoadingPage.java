/*
 * Loading screen shown while Easy Upgrade availability is checked. After the activity is created,
 * it hands itself to a new EULoadingPagePresenter as the view side of the EULoadingPageVP
 * contract, together with the activity, the navigation manager and the metric sinks, and starts
 * the check. showLoadingScreen is the view callback that starts the dot animation.
 */
package com.amazon.tv.easyupgrade.ui.loading;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.easyupgrade.ui.vpinterface.EULoadingPageVP;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.NonNull;

/**
 * Suppressed because this fragment's only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class EULoadingPage extends Page implements EULoadingPageVP.View {

    private final static String TAG = Utils.getSafeTag(EULoadingPage.class.getSimpleName(), EUTag.RESTORE);

    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    public EULoadingPage(@NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient) {
        super("easy_upgrade_loading_page", metricsReporter, metricsClient, TAG);

        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading_page, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The presenter is built here rather than in the constructor because it is given the
        // activity, which a fragment only has once attached. It is not kept in a field, and the
        // check starts as soon as it is built.
        super.onActivityCreated(savedInstanceState);

        // Check whether EasyUpgrade is available
        new EULoadingPagePresenter(getActivity(), mNavigationManager, this, mMetricsReporter, mMetricsClient)
                .checkEUAvailability();
    }

    @Override
    public final void showLoadingScreen() {
        // Relies on the layout from onCreateView being in place, and on the background of
        // loading_dots_view being an AnimationDrawable; otherwise the cast throws a
        // ClassCastException.
        final AnimationDrawable dotAnimation = (AnimationDrawable) findView(R.id.loading_dots_view).getBackground();
        dotAnimation.start();
    }
}
