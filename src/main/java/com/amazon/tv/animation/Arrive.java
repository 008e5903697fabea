/*
 * Produces pooled animations that move from a start position to a target and come to rest there,
 * starting with a given velocity. Each transition solves a 3x3 linear system for the coefficients
 * of a quartic position curve. It then either reconfigures a reusable Arrive in place or takes one
 * from the shared cache, and release puts it back.
 */
package com.amazon.tv.animation;

import android.graphics.Matrix;

public class Arrive extends Animation {
    /**
     * Scratch storage shared by every call, so transitions must not run at the same time on
     * several threads.
     */
    private static final Vec3 sVec3 = new Vec3(0.0f, 0.0f, 0.0f);
    private static final Matrix sMatrix = new Matrix();
    private static final float[] sMatrixValues = new float[9];
    private static final AnimationCache<Arrive> sAnimationCache = new AnimationCache<>(Arrive.class, new AnimationCache.AnimationFactory<Arrive>() {
        @Override
        public final Arrive create() {
            return new Arrive();
        }
    });

    private Arrive() {
    }

    public static Arrive transition(float duration, float positionInitial,
            float positionFinal, Animation previous) {
        return transition(duration, positionInitial, positionFinal,
                Animation.initialVelocity(previous), previous);
    }

    public static Arrive transition(float duration, float positionInitial,
            float positionFinal, Animation previous, Animation reuse) {
        // The previous animation is released here only when it is not the one being reused,
        // because the reuse path handles that one.
        if (previous != reuse && previous != null) {
            previous.release();
        }
        return transition(duration, positionInitial, positionFinal,
                Animation.initialVelocity(previous), reuse);
    }

    public static Arrive transition(float duration, float positionInitial, float positionFinal,
            float velocityInitial, Animation reuse) {
        sVec3.x = 0.0f - velocityInitial;
        sVec3.y = 0.0f;
        sVec3.z = (positionFinal - positionInitial) - (velocityInitial * duration);
        sMatrix.reset();
        // The rows require that at time duration the velocity and acceleration are zero and the
        // distance covered equals the target offset; with duration 1, start 0, target 1 and no
        // initial velocity, the solution is (12, -24, 12).
        sMatrixValues[0] = (duration * duration) * duration;
        sMatrixValues[1] = duration * duration;
        sMatrixValues[2] = duration;
        sMatrixValues[3] = (3.0f * duration) * duration;
        sMatrixValues[4] = 2.0f * duration;
        sMatrixValues[5] = 1.0f;
        sMatrixValues[6] = (((duration * duration) * duration) * duration) / 4.0f;
        sMatrixValues[7] = (duration * duration) * duration / 3.0f;
        sMatrixValues[8] = (duration * duration) / 2.0f;
        sMatrix.setValues(sMatrixValues);
        sMatrix.invert(sMatrix);
        Vec3 vec3 = sVec3;
        sMatrix.getValues(Vec3.sMat3x3Values);
        float c0 = (Vec3.sMat3x3Values[0] * vec3.x)
                + (Vec3.sMat3x3Values[1] * vec3.y)
                + (Vec3.sMat3x3Values[2] * vec3.z);
        float c1 = (Vec3.sMat3x3Values[3] * vec3.x)
                + (Vec3.sMat3x3Values[4] * vec3.y)
                + (Vec3.sMat3x3Values[5] * vec3.z);
        float c2 = (Vec3.sMat3x3Values[6] * vec3.x)
                + (Vec3.sMat3x3Values[7] * vec3.y)
                + (Vec3.sMat3x3Values[8] * vec3.z);
        vec3.x = c0;
        vec3.y = c1;
        vec3.z = c2;
        // The solved values are the coefficients of velocity's t³, t² and t terms, and dividing by
        // 4, 3 and 2 turns them into position terms; the example gives 3t⁴ - 8t³ + 6t², which is 1
        // at t = 1 with velocity 0.
        Quartic quartic = new Quartic(sVec3.x / 4.0f, sVec3.y / 3.0f, sVec3.z / 2.0f,
                velocityInitial, positionInitial);

        // Reuse the given animation if it is an Arrive, otherwise take one from the cache
        if (reuse != null) {
            // The class must match exactly; a reused Arrive keeps its cache membership and only
            // gets new coefficients, a new duration and a restarted clock.
            if (sAnimationCache.mGenericType.equals(reuse.getClass())) {
                reuse.setInterpolator(quartic);
                reuse.setDuration(duration);
                reuse.reset();
                return (Arrive) reuse;
            }
            reuse.release();
        }
        Arrive arrive;
        // When the pool is empty a fresh instance is created, and release may later add it to the
        // free list.
        if (sAnimationCache.mFreeAnimations.isEmpty()) {
            arrive = sAnimationCache.mAnimationFactory.create();
        } else {
            arrive = sAnimationCache.mFreeAnimations.remove(sAnimationCache.mFreeAnimations.size() - 1);
        }
        sAnimationCache.mUsedAnimations.add(arrive);
        arrive.setInterpolator(quartic);
        arrive.setDuration(duration);
        arrive.reset();
        return arrive;
    }

    @Override
    public final void release() {
        // The remove succeeds only for instances handed out from the pool, so repeated releases
        // add an instance at most once, and the size check caps the free list at 26 entries.
        if (sAnimationCache.mUsedAnimations.remove(this)
                && sAnimationCache.mFreeAnimations.size() <= sAnimationCache.mDesiredSize) {
            sAnimationCache.mFreeAnimations.add(this);
        }
    }
}
