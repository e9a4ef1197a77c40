/*
 * Builds one centred TextView per adapter page inside a horizontal LinearLayout. Each tab's click
 * calls the pager's setCurrentItem, and a page-change listener moves the highlight, so the
 * selection follows both taps and swipes. setDistributeEvenly must be called before setViewPager,
 * because the layout parameters are chosen only while the tabs are built.
 */
package cz.obmerio.iaip.customization;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.obmerio.iaip.R;

/**
 * Tab strip over a ViewPager: one tab per page title; a tap selects that page, and the selected
 * tab follows swipes.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;
	private boolean distributeEvenly = false;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(final ViewPager viewPager) {
		// Clearing first lets setViewPager be called again without doubling the tabs.
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied into a final local so that each click listener keeps its own index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			// The padding is given in dp and multiplied by density. At density 2 a tab gets 8 px
			// at the sides and 24 px above and below.
			tab.setPadding((int) (4 * density), (int) (12 * density), (int) (4 * density), (int) (12 * density));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// When evenly is set, each tab has zero width and weight 1, so all tabs share the
			// strip's width equally. Otherwise each tab is only as wide as its title.
			tabStrip.addView(tab, distributeEvenly ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Highlights the current page at once, because onPageSelected fires only on later changes.
		select(viewPager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tab = tabStrip.getChildAt(i);
			tab.setSelected(i == position);
			// The selected tab gets the light blue colour resource as its background and every
			// other tab a transparent one.
			tab.setBackgroundResource(i == position ? R.color.blue_light : android.R.color.transparent);
		}
	}
}
