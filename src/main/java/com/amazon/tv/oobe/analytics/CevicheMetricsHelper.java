/*
 * Tracks the flow of setup screens as appear, disappear and click analytics events, taking each
 * element's id from the shared CevicheMetrics singleton. A screen session opens in
 * handleCevicheScreenAppear and closes in handleCevicheScreenDisappear. The closed screen becomes
 * the parent of the next screen, and clicks are emitted only while a session is open. Event props
 * come from OobeEventProps builders, which read this singleton's session fields. The three event
 * methods are synchronized, so the current, previous and in-progress state change together; when
 * the Ceviche handle is null, events are logged and skipped but the screen state still advances.
 */
package com.amazon.tv.oobe.analytics;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CevicheMetricsHelper {

    private static volatile CevicheMetricsHelper sInstance;
    private static final String TAG = "CevicheMetricsHelper";

    public CevicheMetrics mCevicheMetrics;

    /**
     * Read by both OobeEventProps builders as oobeSessionId, and likewise mSessionType as
     * oobeSessionType; while either is null its key is left out of the props.
     */
    String mSessionId;

    String mSessionType;

    /**
     * Screen that most recently disappeared; the next appearing screen is tracked as its child
     * unless this still holds native_start.
     */
    public String mPreviousCevicheScreen;

    /**
     * Screen of the open or last opened session; disappear and click events always refer to it.
     */
    public String mCurrentCevicheScreen;

    /**
     * True between an appear and its disappear; it keeps those events paired and blocks clicks
     * outside a session.
     */
    private volatile boolean mIsScreenSessionInProgress;

    private CevicheMetricsHelper() {
        mCevicheMetrics = CevicheMetrics.getInstance();
        // The first native screen is named native_start.
        mPreviousCevicheScreen = "native_start";
        mCurrentCevicheScreen = "native_start";
        mIsScreenSessionInProgress = false;
    }

    public static CevicheMetricsHelper getInstance() {
        if (sInstance == null) {
            synchronized (CevicheMetricsHelper.class) {
                if (sInstance == null) {
                    sInstance = new CevicheMetricsHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Adds the current ScreenID to the Intent for Analytics tracking.
     *
     * @param intent
     */
    public final Intent loadCevicheSettingsToIntent(Intent intent) {
        intent.putExtra("ceviche_previous_screen_name", mCurrentCevicheScreen);
        // getUiId yields null when the current screen has no mapped id yet, e.g. before any appear
        // event while Ceviche was initialized.
        intent.putExtra("ceviche_previous_screen_id", mCevicheMetrics.getUiId(mCurrentCevicheScreen));
        return intent;
    }

    public final synchronized void handleCevicheScreenAppear(String currentScreen) {
        // This is a defensive measure, just in case we missed sending the disappear event
        if (mIsScreenSessionInProgress) {
            // Closing the open session first moves the current screen into mPreviousCevicheScreen,
            // so the new screen gets it as parent; the empty map adds no durations.
            handleCevicheScreenDisappear(Collections.<String, String>emptyMap());
        }

        // The first screen is tracked without a parent
        boolean isFirstScreen = mPreviousCevicheScreen.equals("native_start");
        // An empty name throws here, after any open session was already closed above, so no new
        // session starts.
        OobeEventProps.ScreenEventPropsBuilder builder = getScreenEventPropsBuilder(currentScreen);
        if (mCevicheMetrics.mCeviche == null) {
            Log.i(CevicheMetrics.TAG, "Ceviche not initialized yet.");
        } else if (isFirstScreen) {
            String uiElementName = builder.mUiElementName;
            // Dropping the old id and its children's ids first gives every appearance a fresh
            // UUID, so repeat visits are tracked as separate elements.
            mCevicheMetrics.teardownMappers(uiElementName);
            mCevicheMetrics.mCeviche.trackAppear(
                    builder.withId(mCevicheMetrics.getOrCreateUiId(uiElementName)).build());
        } else {
            String parentScreen = mPreviousCevicheScreen;
            if (TextUtils.isEmpty(parentScreen)) {
                throw new IllegalArgumentException("Parent name cannot be empty");
            }
            String uiElementName = builder.mUiElementName;
            // The parent id is fetched before teardown: if a screen reappears right after itself,
            // e.g. A then A, the parent keeps A's old id while the child gets a new one.
            String parentId = mCevicheMetrics.getOrCreateUiId(parentScreen);
            mCevicheMetrics.teardownMappers(uiElementName);
            mCevicheMetrics.mCeviche.trackAppear(
                    builder.withId(mCevicheMetrics.getOrCreateUiId(uiElementName))
                            .withParentId(parentId)
                            .build());
        }

        // Updated even when Ceviche is null, so later disappear and click calls still see an open
        // session.
        mCurrentCevicheScreen = currentScreen;
        mIsScreenSessionInProgress = true;
    }

    public final synchronized void handleCevicheScreenDisappear(Map<String, String> screenSessionDurations) {
        if (!mIsScreenSessionInProgress) {
            Log.w(TAG, "Disappear event triggered when there is no session");
            return;
        }

        // Disappear event will always apply to the current screen
        String disappearTriggeredScreen = mCurrentCevicheScreen;

        // Attaches the per-screen duration map under oobeProperties; a null map is skipped by the
        // builder.
        OobeEventProps.ScreenEventPropsBuilder builder = getScreenEventPropsBuilder(disappearTriggeredScreen)
                .withOobeProperties(screenSessionDurations);
        if (mCevicheMetrics.mCeviche == null) {
            Log.i(CevicheMetrics.TAG, "Ceviche not initialized yet.");
        } else {
            // getOrCreateUiId returns the id mapped at appear time when there is one, so both
            // events carry the same id.
            builder.withId(mCevicheMetrics.getOrCreateUiId(builder.mUiElementName));
            mCevicheMetrics.mCeviche.trackDisappear(builder.build());
        }

        // The closed screen becomes the parent for the next appear.
        mPreviousCevicheScreen = disappearTriggeredScreen;
        mIsScreenSessionInProgress = false;
    }

    public final synchronized void emitActionClickEvent(String actionName) {
        if (!mIsScreenSessionInProgress) {
            Log.w(TAG, "Trying to emit action click event when the appear event screen session has not started yet");
            return;
        }
        // Action click event will always apply to the current screen
        String actionClickEventTriggeredScreen = mCurrentCevicheScreen;
        if (TextUtils.isEmpty(actionName)) {
            throw new IllegalArgumentException("Action Item name cannot be empty");
        }
        if (TextUtils.isEmpty(actionClickEventTriggeredScreen)) {
            throw new IllegalArgumentException("Screen ID cannot be empty");
        }
        OobeEventProps.ActionEventPropsBuilder builder =
                new OobeEventProps.ActionEventPropsBuilder(actionName, actionClickEventTriggeredScreen);
        if (mCevicheMetrics.mCeviche == null) {
            Log.i(CevicheMetrics.TAG, "Ceviche not initialized yet.");
            return;
        }
        String uiElementName = builder.mUiElementName;
        // Register the action as a child of the screen so it is released with the screen
        Set<String> children;
        // Storing the action under its screen lets teardownMappers release the action's id when
        // that screen next appears; a repeated action name is kept once by the set.
        if (mCevicheMetrics.mChildrenMapper.containsKey(actionClickEventTriggeredScreen)) {
            children = mCevicheMetrics.mChildrenMapper.get(actionClickEventTriggeredScreen);
        } else {
            children = new HashSet<>();
        }
        children.add(uiElementName);
        mCevicheMetrics.mChildrenMapper.put(actionClickEventTriggeredScreen, children);
        // The click carries the action's own id with the screen's id as parent; repeated clicks on
        // one action reuse its id until the screen is torn down.
        mCevicheMetrics.mCeviche.trackClick(
                builder.withId(mCevicheMetrics.getOrCreateUiId(uiElementName))
                        .withParentId(mCevicheMetrics.getOrCreateUiId(actionClickEventTriggeredScreen))
                        .build());
    }

    /**
     * Shared check for appear and disappear that rejects null or empty screen names before a
     * builder is made.
     */
    private static OobeEventProps.ScreenEventPropsBuilder getScreenEventPropsBuilder(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            throw new IllegalArgumentException("ScreenId cannot be empty");
        }
        return new OobeEventProps.ScreenEventPropsBuilder(screenName);
    }
}
