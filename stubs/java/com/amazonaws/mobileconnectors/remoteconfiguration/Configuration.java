/*
 * Stand-in for the remote configuration SDK's configuration. See RemoteConfigurationManager.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONObject;

public final class Configuration {

    private final JSONObject mJson;

    Configuration(JSONObject json) {
        mJson = json;
    }

    public JSONObject getAsJsonObject() {
        return mJson;
    }
}
