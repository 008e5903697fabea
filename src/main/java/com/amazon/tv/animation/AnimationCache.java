/*
 * Keeps a pool of reusable animations of one type, filled with 25 instances from the factory at
 * construction.
 */
package com.amazon.tv.animation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AnimationCache<T extends Animation> {
    private static final String TAG = "AnimationCache";
    private static int COUNT;
    final int mDesiredSize;
    final ArrayList<T> mFreeAnimations;
    final AnimationFactory<T> mAnimationFactory;
    /**
     * Instances currently handed out; Arrive checks membership here so that a release returns an
     * animation to the free list only once.
     */
    final Set<T> mUsedAnimations = new HashSet<>();
    final Class mGenericType;

    public interface AnimationFactory<T extends Animation> {
        T create();
    }

    public AnimationCache(Class<T> genericType, AnimationFactory<T> animationFactory) {
        this.mAnimationFactory = animationFactory;
        this.mFreeAnimations = new ArrayList<>(25);
        this.mDesiredSize = 25;
        this.mGenericType = genericType;
        for (int i = 0; i < this.mDesiredSize; i++) {
            this.mFreeAnimations.add(this.mAnimationFactory.create());
        }
    }
}
