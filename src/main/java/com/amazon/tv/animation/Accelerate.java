/*
 * Creates a motion with a cubic position curve that starts at zero with the previous animation's
 * velocity and accelerates toward a target.
 */
package com.amazon.tv.animation;

import android.graphics.Matrix;

public final class Accelerate extends Animation {
    public static Accelerate transition(float duration, float positionFinal,
            Animation previous) {
        float velocityInitial = Animation.initialVelocity(previous);
        Vec3 b = new Vec3(positionFinal - velocityInitial, 0.0f, 0.0f);
        Matrix A = new Matrix();
        // Only the upper two rows matter, because b.z is zero and the third row is the identity,
        // so c.x and c.y solve a 2x2 system; with duration 1, no previous animation and target 1,
        // b is (1, 0) and c comes out as (-1, 2).
        A.setValues(new float[] {
            duration * duration,            duration,                     0,
            2     * duration,               1,                            0,
            0,                              0,                            1
        });
        A.invert(A);
        float[] aValues = new float[9];
        A.getValues(aValues);
        float c0 = aValues[0] * b.x + aValues[1] * b.y + aValues[2] * b.z;
        float c1 = aValues[3] * b.x + aValues[4] * b.y + aValues[5] * b.z;
        float c2 = aValues[6] * b.x + aValues[7] * b.y + aValues[8] * b.z;
        Vec3 c = new Vec3(c0, c1, c2);

        return new Accelerate(new Quartic(0, c.x / 3, c.y / 2, velocityInitial, 0), duration);
    }

    private Accelerate(IInterpolator interpolator_, float duration_) {
        super(interpolator_, duration_);
    }
}
