/*
 * Forwards each scroll change to one optional listener after ScrollView's own handling. With no
 * listener set it behaves as a plain ScrollView.
 */
package cz.obmerio.iaip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes to a ScrollViewListener.
 */
public class ScrollViewExt extends ScrollView {
	private ScrollViewListener scrollViewListener = null;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is held. A second call replaces the first, and null stops the reports.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
