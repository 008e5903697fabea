/*
 * Base class for timed motions: each update advances an animation clock and evaluates the
 * interpolator at that time in seconds. Time comes from the shared frame clock, or in frame-locked
 * mode from a counter that advances one 60 Hz frame per update. The static initial-position and
 * initial-velocity helpers let a new transition continue smoothly from the previous one.
 */
package com.amazon.tv.animation;

import com.amazon.tv.util.FrameTime;
import com.amazon.tv.util.Releasable;

import java.util.concurrent.TimeUnit;

public abstract class Animation implements Releasable {
    private static final class DroppedFrameCounter {
    }
    private static final long NANOS_PER_SEC = TimeUnit.SECONDS.toNanos(1);
    public static final long MAX_UPDATE_TIMESTEP_NS = Math.round(0.1 * NANOS_PER_SEC);
    public static final long FRAME_UPDATE_TIME_NS = Math.round(NANOS_PER_SEC / 60.0);
    public static boolean DEBUG_FORCE_FRAME_LOCK = false;
    public long mFrameTimeNs = 0;
    private long mAnimTimeNs = 0;
    private long mRawTimeNs = 0;
    protected long mDurationNs;
    protected IInterpolator mInterpolator;
    protected boolean mFrameLock;
    private static DroppedFrameCounter mDroppedFrameCounter;

    /**
     * In frame-locked mode the clock is the synthetic frame counter, so playback depends only on
     * how many times update is called.
     */
    private long rawTimeNs() {
        if (this.mFrameLock || DEBUG_FORCE_FRAME_LOCK) {
            return this.mFrameTimeNs;
        }
        return FrameTime.getNanos();
    }

    public static void init() {
    }

    public Animation() {
    }

    public Animation(IInterpolator interpolator, float duration, boolean frameLock) {
        this.mInterpolator = interpolator;
        // A duration such as Float.MAX_VALUE overflows the float product to infinity, which the
        // cast turns into Long.MAX_VALUE, so such an animation never completes in practice.
        this.mDurationNs = (long) (duration * NANOS_PER_SEC);
        this.mAnimTimeNs = 0;
        this.mFrameTimeNs = 0;
        this.mFrameLock = frameLock;
        // Runs after mFrameLock is set so the starting raw time is read from the right clock.
        this.mRawTimeNs = rawTimeNs();
    }

    public Animation(IInterpolator interpolator, float duration) {
        this(interpolator, duration, false);
    }

    public final void setInterpolator(IInterpolator interpolator) {
        this.mInterpolator = interpolator;
    }

    public final void setDuration(float duration) {
        this.mDurationNs = (long) (duration * NANOS_PER_SEC);
    }

    public final void reset() {
        this.mAnimTimeNs = 0;
        this.mFrameTimeNs = 0;
        this.mRawTimeNs = rawTimeNs();
    }

    public boolean isComplete() {
        if (this.mDurationNs < 0) {
            return false;
        }
        return this.mAnimTimeNs >= this.mDurationNs;
    }

    public float update() {
        this.mFrameTimeNs += FRAME_UPDATE_TIME_NS;
        long rawElapsedNs = rawTimeNs() - this.mRawTimeNs;
        this.mRawTimeNs += rawElapsedNs;
        // Each step is capped at 0.1 s, so after a 250 ms stall the animation advances only 100
        // ms; the running total is then clamped to the duration.
        this.mAnimTimeNs += Math.min(rawElapsedNs, MAX_UPDATE_TIMESTEP_NS);
        this.mAnimTimeNs = Math.min(this.mAnimTimeNs, this.mDurationNs);
        return this.mInterpolator.position(((double) this.mAnimTimeNs) / ((double) NANOS_PER_SEC));
    }

    protected static float initialPosition(Animation animation) {
        if (animation == null) {
            return 0.0f;
        }
        return animation.initialPosition();
    }

    protected static float initialVelocity(Animation animation) {
        if (animation == null) {
            return 0.0f;
        }
        return animation.initialVelocity();
    }

    protected float initialPosition() {
        return this.mInterpolator.position(((double) this.mAnimTimeNs) / ((double) NANOS_PER_SEC));
    }

    protected float initialVelocity() {
        return this.mInterpolator.velocity(((double) this.mAnimTimeNs) / ((double) NANOS_PER_SEC));
    }

    @Override
    public void release() {
    }
}
