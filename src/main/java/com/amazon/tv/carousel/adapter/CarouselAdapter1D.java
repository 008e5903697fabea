package com.amazon.tv.carousel.adapter;

import com.amazon.tv.sics.ImageManager;

/**
 * An adapter base class for Carousel.
 */
public abstract class CarouselAdapter1D<ViewType extends Object> extends CarouselAdapter {

    /**
     * Dimming starts enabled.
     */
    private boolean mEnableDimming = true;
    // An optional ImageManager for adapters to use
    public ImageManager mImageManager = null;

    // Display mode of the adapter
    protected CarouselAdapter1DMode mMode = CarouselAdapter1DMode.ONE_D;
}
