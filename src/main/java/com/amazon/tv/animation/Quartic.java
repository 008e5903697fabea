/*
 * Interpolator whose position in seconds is a·t⁴ + b·t³ + c·t² + d·t + e, with velocity as its
 * exact derivative, so d is the starting velocity and e the starting position.
 */
package com.amazon.tv.animation;

public final class Quartic implements IInterpolator {
    private final float a;
    private final float b;
    private final float c;
    private final float d;
    private final float e;

    public Quartic(float a_, float b_, float c_, float d_, float e_) {
        this.a = a_;
        this.b = b_;
        this.c = c_;
        this.d = d_;
        this.e = e_;
    }

    @Override
    public final float position(double t) {
        return (float) (((double) this.a) * t * t * t * t + ((double) this.b) * t * t * t
                + ((double) this.c) * t * t + ((double) this.d) * t + ((double) this.e));
    }

    @Override
    public final float velocity(double t) {
        return (float) (((((4.0f * this.a) * t) * t) * t) + (((3.0f * this.b) * t) * t) +
                (2.0f * this.c * t) + this.d);
    }
}
