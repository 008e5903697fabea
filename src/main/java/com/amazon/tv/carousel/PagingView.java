/*
 * Declares how a paging view unregisters item-list and region-of-interest listeners and exposes
 * its adapter and region.
 */
package com.amazon.tv.carousel;

import android.widget.Adapter;

public interface PagingView {

    public void removeItemListListener(ItemListListener listener);

    public Adapter getAdapter();

    public void removeRegionOfInterestListener(RegionOfInterestListener listener);

    public RegionOfInterest getRegionOfInterest();
}
