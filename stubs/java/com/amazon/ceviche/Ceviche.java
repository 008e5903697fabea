/*
 * Stand-in for the Ceviche analytics client, which is not published. It records every event it
 * is given to the device log, with all its fields, under tag "Ceviche", instead of uploading it.
 */
package com.amazon.ceviche;

import android.content.Context;
import android.util.Log;

public final class Ceviche {

    static final String TAG = "Ceviche";

    private Ceviche() {
    }

    public static Ceviche with(Context context) {
        return new Ceviche();
    }

    public void trackAppear(EventProps props) {
        Log.i(TAG, "appear " + props);
    }

    public void trackDisappear(EventProps props) {
        Log.i(TAG, "disappear " + props);
    }

    public void trackClick(EventProps props) {
        Log.i(TAG, "click " + props);
    }
}
