/*
 * Moves at constant velocity from a starting position for a given duration.
 */
package com.amazon.tv.animation;

public final class Coast extends Animation {
    public static Coast transition(float duration, Animation previous) {
        float vInitial = Animation.initialVelocity(previous);
        // Continues from the previous animation's current position and velocity, both 0 when
        // previous is null.
        return new Coast(new Linear(vInitial, Animation.initialPosition(previous)), duration);
    }

    public static Coast coast(float duration, float vInitial, float pInitial) {
        // Frame-locked, so each update advances exactly one 60 Hz frame.
        return new Coast(new Linear(vInitial, pInitial), duration, true);
    }

    private Coast(IInterpolator interpolator_, float duration_, boolean frameLock) {
        super(interpolator_, duration_, frameLock);
    }

    private Coast(IInterpolator interpolator_, float duration_) {
        super(interpolator_, duration_);
    }
}
