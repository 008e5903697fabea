/*
 * Runs an Accelerate transition and, once it completes, hands over to an effectively endless Coast
 * that continues at the velocity and position the acceleration ended with.
 */
package com.amazon.tv.animation;

public final class AccelerateAndCoast extends AnimationSequence {
    private boolean mSteadyState = false;
    private final float mCoastDuration;

    private AccelerateAndCoast(float duration, float positionFinal, Animation previous) {
        mCurrentAnimation = Accelerate.transition(duration, positionFinal, previous);
        mCoastDuration = Float.MAX_VALUE;
    }

    @Override
    public final float update() {
        float position = mCurrentAnimation.update();
        // The flag makes the switch happen only once, and the position returned on this frame
        // still comes from the finished acceleration.
        if (!mSteadyState && mCurrentAnimation.isComplete()) {
            mSteadyState = true;
            mCurrentAnimation = Coast.transition(mCoastDuration, mCurrentAnimation);
        }
        return position;
    }

    public static AccelerateAndCoast transition(float duration, float positionFinal,
            Animation previous) {
        return new AccelerateAndCoast(duration, positionFinal, previous);
    }
}
