/*
 * Sends exceptions that no caller handled through one process-wide policy. On user builds they are
 * logged as a severe failure and execution continues. On other builds they are rethrown, which
 * crashes the app.
 */
package com.amazon.tv;

import android.util.Log;

import com.amazon.tv.util.Utils;

public class UnhandledException {
    private static final String TAG = "UnhandledException";
    private static UnhandledException sInstance;
    private final int mPolicy;

    public static final class Policy {
        public static final int CONTINUE = 3;
        public static final int CRASH = 1;
        public static final int LOG = 2;
        private static final int[] VALUES = {CRASH, LOG, CONTINUE};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected Policy() {
        }
    }

    /**
     * Registers itself as the singleton, so a second construction throws, including one made after
     * onException has already created the instance lazily.
     */
    public UnhandledException() {
        if (sInstance != null) {
            IllegalStateException e = new IllegalStateException(
                    "More than one UnhandledException singleton defined");
            Log.e(TAG, "More than one UnhandledException singleton defined", e);
            throw e;
        }
        sInstance = this;
        this.mPolicy = Utils.isUserBuild() ? Policy.LOG : Policy.CRASH;
    }

    public static void onException(String logTag, Throwable exception) {
        if (sInstance == null) {
            sInstance = new UnhandledException();
        }
        switch (sInstance.mPolicy) {
            case Policy.LOG:
                Log.wtf(logTag, "Unhandled exception", exception);
                return;
            case Policy.CRASH:
                // Runtime exceptions are rethrown unchanged; checked ones are wrapped because this
                // method declares no checked throws.
                if (exception instanceof RuntimeException) {
                    throw ((RuntimeException)exception);
                }
                throw new RuntimeException(exception);
            case Policy.CONTINUE:
                return;
            default:
                return;
        }
    }
}
