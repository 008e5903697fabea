/*
 * Reports whether covers should load left to right.
 */
package com.amazon.tv.carousel.view;

public interface CoverLoadPolicy {
    boolean getLoadLeftToRight();
}
