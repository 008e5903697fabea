/*
 * Builds the EventProps payloads for setup-screen and action-click analytics events. Each builder
 * creates one OobeEventProps in its constructor, fills fixed keys plus the session fields read
 * from the CevicheMetricsHelper singleton, and lets callers add id, parent and per-screen
 * properties through chained calls that keep the concrete builder type. build hands back the
 * builder's own EventProps object.
 */
package com.amazon.tv.oobe.analytics;

import android.text.TextUtils;

import com.amazon.ceviche.EventProps;

import java.util.Map;

final class OobeEventProps {

    EventProps mEventProps;

    /* package */ static final class ActionEventPropsBuilder extends BaseBuilder<ActionEventPropsBuilder> {

        ActionEventPropsBuilder(String actionName, String screenName) {
            super(actionName);
            // The constant name value separates click events from screen events, which use
            // OobeScreen.
            updateEventProps("name", "ActionOption");
            updateEventProps("optionName", actionName);
            updateEventProps("screenId", screenName);
            // Session values are read when the builder is made; a null one is dropped by
            // updateEventProps.
            updateEventProps("oobeSessionId", CevicheMetricsHelper.getInstance().mSessionId);
            updateEventProps("oobeSessionType", CevicheMetricsHelper.getInstance().mSessionType);
        }

        @Override
        protected final ActionEventPropsBuilder getBuilder() {
            return this;
        }
    }

    /* package */ static final class ScreenEventPropsBuilder extends BaseBuilder<ScreenEventPropsBuilder> {

        ScreenEventPropsBuilder(String screenName) {
            super(screenName);
            updateEventProps("name", "OobeScreen");
            updateEventProps("screenId", screenName);
            updateEventProps("oobeSessionId", CevicheMetricsHelper.getInstance().mSessionId);
            updateEventProps("oobeSessionType", CevicheMetricsHelper.getInstance().mSessionType);
        }

        public final ScreenEventPropsBuilder withOobeProperties(Map<String, String> eventProperties) {
            updateEventProps("oobeProperties", eventProperties);
            return this;
        }

        @Override
        protected final ScreenEventPropsBuilder getBuilder() {
            return this;
        }
    }

    /**
     * The self-typed parameter lets withId and withParentId return the subclass through
     * getBuilder, so subclass-only calls can still follow them in a chain.
     */
    public static abstract class BaseBuilder<B extends BaseBuilder<B>> {

        protected final OobeEventProps mProps;
        final String mUiElementName;

        protected abstract B getBuilder();

        BaseBuilder(String uiElementName) {
            this.mProps = new OobeEventProps();
            this.mUiElementName = uiElementName;
        }

        final B withParentId(String parentId) {
            updateEventProps("parent", parentId);
            return getBuilder();
        }

        final B withId(String uiElementId) {
            updateEventProps("id", uiElementId);
            return getBuilder();
        }

        /**
         * Null values and empty keys are ignored, so a missing field leaves no key rather than a
         * null entry.
         */
        protected final void updateEventProps(String key, String value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                mProps.mEventProps.put(key, value);
            }
        }

        protected final void updateEventProps(String key, Map<String, String> value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                mProps.mEventProps.putStringMap(key, value);
            }
        }

        /**
         * Returns the same object on every call, so changes made through the builder after build
         * still show in it.
         */
        public final EventProps build() {
            return mProps.mEventProps;
        }
    }

    private OobeEventProps() {
        this.mEventProps = new EventProps();
    }
}
