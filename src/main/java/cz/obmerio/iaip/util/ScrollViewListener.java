/*
 * Callback receiving new and previous scroll offsets from a ScrollViewExt.
 */
package cz.obmerio.iaip.util;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView,
                         int x, int y, int oldx, int oldy);
}
