/*
 * Carousel view typed to CarouselAdapter1D. Each time an adapter is set, it takes its ImageManager
 * from that adapter.
 */
package com.amazon.tv.carousel.view;

import android.content.Context;
import android.util.AttributeSet;

import com.amazon.tv.carousel.CarouselView;
import com.amazon.tv.carousel.OnCategoryChangeListener;
import com.amazon.tv.carousel.adapter.CarouselAdapter;
import com.amazon.tv.carousel.adapter.CarouselAdapter1D;
import com.amazon.tv.sics.ImageManager;

public class CarouselView1D extends CarouselView<CarouselAdapter1D> {
    protected ImageManager mImageManager = null;

    public CarouselView1D(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    protected void setImageManager(ImageManager imageManager) {
        this.mImageManager = imageManager;
    }

    public CarouselView1D(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public CarouselAdapter1D getAdapter() {
        // Casts whatever the superclass returns, so a non-null adapter of any other
        // CarouselAdapter type throws ClassCastException here and in setAdapter.
        return (CarouselAdapter1D) super.getAdapter();
    }

    @Override
    public void setAdapter(CarouselAdapter carouselAdapter) {
        super.setAdapter(carouselAdapter);
        // A null adapter leaves the previous image manager in place.
        if (getAdapter() != null) {
            setImageManager(getAdapter().mImageManager);
        }
    }

    /**
     * Keeps no listener: the getter returns null and the setter ignores its argument.
     */
    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener onCategoryChangeListener) {
    }
}
