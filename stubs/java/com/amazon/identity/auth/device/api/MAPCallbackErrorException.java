/*
 * Stand-in for the sign-in SDK's error (a sign-in service, not rebuilt here).
 */
package com.amazon.identity.auth.device.api;

public class MAPCallbackErrorException extends Exception {

    public MAPCallbackErrorException(String message) {
        super(message);
    }
}
