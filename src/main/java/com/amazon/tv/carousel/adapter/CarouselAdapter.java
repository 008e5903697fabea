/*
 * Combines a BaseAdapter with ICarouselListener so that each carousel callback it receives is
 * passed on to the listeners held in mCarouselListeners, one at a time in list order. Void
 * callbacks reach every listener. The boolean callbacks for click, long click and key down stop at
 * the first listener that returns true and report true; they report false if none claims the
 * event, including when the list is empty. Every forwarding method is final, so subclasses cannot
 * change this fan-out. A static padding accessor hands out one shared empty Rect.
 */
package com.amazon.tv.carousel.adapter;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.amazon.tv.carousel.CarouselView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An adapter base class for Carousel. In addition to being a normal Adapter, it provides additional
 * methods to allow item setup for item selected and carousel in motion.
 */
public abstract class CarouselAdapter extends BaseAdapter implements ICarouselListener {

    private static final String TAG = "CarouselAdapter";

    // Special rect used to signal that a View requires no padding to be added.
    static final Rect mNoPaddingRect = new Rect();

    // Set of registered carousels.
    public final Set<CarouselView<?>> mCarouselList = new LinkedHashSet<CarouselView<?>>();
    /**
     * Callbacks are delivered in insertion order, and a listener added twice would be called twice
     * because a List keeps duplicates.
     */
    private final List<ICarouselListener> mCarouselListeners = new ArrayList<ICarouselListener>();

    /**
     *
     * @return the proper padding value to use for items.
     */
    public static Rect getViewPadding() {
        // Every call returns the same static instance, whose four sides are zero; changing its
        // fields would change what every later caller receives.
        return mNoPaddingRect;
    }


    @Override
    public final void onCarouselViewAdded(CarouselView<?> carousel) {
        // Iterates by index and reads size() on each pass, so a listener appended during a
        // callback is also reached in that same pass.
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselViewAdded(carousel);
        }
    }

    @Override
    public final void onCarouselViewRemoved(CarouselView<?> carousel) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselViewRemoved(carousel);
        }
    }

    @Override
    public final void onCarouselItemUnSelected(CarouselView<?> carousel, View view, int position) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemUnSelected(carousel, view, position);
        }
    }

    @Override
    public final void onCarouselItemSelected(CarouselView<?> carousel, View view, int position) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemSelected(carousel, view, position);
        }
    }

    /**
     * Handles the event for the first listener that returns true. For example, with three
     * listeners where the second returns true, the third is never called and the result is true.
     */
    @Override
    public final boolean onCarouselItemClicked(CarouselView<?> carousel, View view, int position) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            if (mCarouselListeners.get(i).onCarouselItemClicked(carousel, view, position)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onCarouselItemLongClicked(CarouselView<?> carousel, View view, int position) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            if (mCarouselListeners.get(i).onCarouselItemLongClicked(carousel, view, position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same first-true rule as the click callbacks, so an earlier listener that consumes a
     * key hides it from later ones.
     */
    @Override
    public final boolean onCarouselKeyDown(CarouselView<?> carousel, View view, int position, int keyCode, KeyEvent event) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            if (mCarouselListeners.get(i).onCarouselKeyDown(carousel, view, position, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * CarouselItem.createView calls this with amount 0 and scale 1 before its first measure, then
     * again with the requested values unless those are also 0 and 1. Listeners may therefore see
     * two setups in a row for one item.
     */
    @Override
    public final void onCarouselItemSetup(CarouselView<?> carousel, View view, int position, float amount, float scale) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemSetup(carousel, view, position, amount, scale);
        }
    }

    @Override
    public final void onCarouselItemUpdate(CarouselView<?> carousel, View view, int position) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemUpdate(carousel, view, position);
        }
    }

    /**
     * CarouselItem.detachView calls this after removing the view from the carousel and queueing it
     * for reuse, but before clearing its own reference.
     */
    @Override
    public final void onCarouselItemViewDetached(CarouselView<?> carousel, View view) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemViewDetached(carousel, view);
        }
    }

    @Override
    public final void onCarouselLongScrollStart(CarouselView<?> carousel) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselLongScrollStart(carousel);
        }
    }

    @Override
    public final void onCarouselLongScrollEnd(CarouselView<?> carousel) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselLongScrollEnd(carousel);
        }
    }

    @Override
    public final void onCarouselTapScrollStart(CarouselView<?> carousel, View src) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselTapScrollStart(carousel, src);
        }
    }

    @Override
    public final void onCarouselTapScrollEnd(CarouselView<?> carousel, View src) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselTapScrollEnd(carousel, src);
        }
    }

    @Override
    public final void onCarouselEnter(CarouselView<?> carousel) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselEnter(carousel);
        }
    }

    @Override
    public final void onCarouselItemsChanged(CarouselView<?> carousel) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            mCarouselListeners.get(i).onCarouselItemsChanged(carousel);
        }
    }

    /**
     * This static method has an empty body, so calling it has no effect.
     */
    public static void onShow() {
    }
}
