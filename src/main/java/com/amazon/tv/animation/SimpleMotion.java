/*
 * Constant-acceleration motion starting at position 0: position is v0·t + a·t²/2 and velocity is
 * v0 + a·t; with v0 = 4 and a = -2 it stops at t = 2 after covering 4.
 */
package com.amazon.tv.animation;

public final class SimpleMotion implements IInterpolator {
    private final float a;
    private final float s0;
    private final float v0;

    public SimpleMotion(float v0_, float a_) {
        this.s0 = 0.0f;
        this.v0 = v0_;
        this.a = a_;
    }

    @Override
    public final float position(double t) {
        return (float) ((((double) this.s0) + (((double) this.v0) * t) +
                ((((double) this.a) * 0.5d) * t * t)));
    }

    @Override
    public final float velocity(double t) {
        return (float) (((double) this.v0) + (((double) this.a) * t));
    }
}
