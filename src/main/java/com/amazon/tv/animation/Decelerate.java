package com.amazon.tv.animation;

public final class Decelerate extends Animation {
    public final float mDuration;

    /**
     * Constant deceleration that stops after covering positionFinal from 0: a = -v²/(2·dX).
     * Example: v=4, dX=2 gives a=-4, t=1.
     */
    public static Decelerate transition(float positionFinal, Animation previous) {
        float velocityInitial = Animation.initialVelocity(previous);
        float a = 0.0f;
        float t = 0.0f;
        float dX = positionFinal - 0.0f;
        // A near-zero distance leaves a and t at 0, which gives a zero-length animation. A
        // velocity of zero or away from the target never covers the distance, so t is endless.
        if (Math.abs(dX) > 1.0E-6f) {
            if (velocityInitial * dX > 0.0f) {
                a = (0.0f - (velocityInitial * velocityInitial)) / (dX * 2.0f);
                t = (0.0f - velocityInitial) / a;
            } else {
                t = Float.MAX_VALUE;
            }
        }
        return new Decelerate(new SimpleMotion(velocityInitial, a), t);
    }

    private Decelerate(IInterpolator interpolator_, float duration_) {
        super(interpolator_, duration_);
        this.mDuration = duration_;
    }
}
