package com.amazon.tv.util;

import android.view.Choreographer;

import java.lang.reflect.Field;

/**
 * Utility class that will fetch a frame time from the {@link Choreographer}.
 */
public final class FrameTime {

    private static Field mFrameTime;
    private static Choreographer mChoreographer;

    /**
     * Get the frame time, in nanoseconds.
     *
     * @return the frame time.
     */
    public static long getNanos() {

        // get the current time
        long systemNanoTime = System.nanoTime();
        // The reflection lookup runs only on the first call. If USE_FRAME_TIME is missing or
        // false, mFrameTime stays null and every call returns System.nanoTime.
        if (mChoreographer == null) {
            // Choreographer.getInstance belongs to the calling thread, which must have a Looper.
            // The first caller's instance is kept for all later calls.
            mChoreographer = Choreographer.getInstance();
            try {
                Field field = mChoreographer.getClass().getDeclaredField("USE_FRAME_TIME");
                field.setAccessible(true);

                if (field.getBoolean(mChoreographer)) {
                    mFrameTime = mChoreographer.getClass().getDeclaredField("mLastFrameTimeNanos");
                    mFrameTime.setAccessible(true);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (mFrameTime != null) {
            try {
                long frameTime = mFrameTime.getLong(mChoreographer);
                // Only use the frame time if it's not older than a frame.
                if (frameTime > 0 && systemNanoTime - frameTime <= 1000 * 1000 * 1000 / 30) {
                    return frameTime;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return systemNanoTime;
    }

}
