/*
 * Stand-in for the sign-in SDK's token key names (a sign-in service, not rebuilt here).
 */
package com.amazon.identity.auth.device.api;

public final class TokenKeys {

    private TokenKeys() {
    }

    /**
     * @return the auth token type under which the account store keeps this package's access token
     */
    public static String getAccessTokenKeyForPackage(String packageName) {
        return "access_token." + packageName;
    }
}
