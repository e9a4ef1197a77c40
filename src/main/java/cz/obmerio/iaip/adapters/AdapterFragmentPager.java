package cz.obmerio.iaip.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cz.obmerio.iaip.ApplicationiAIP;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.fragments.FragmentSectionAIP;
import cz.obmerio.iaip.fragments.FragmentSectionFavorite;
import cz.obmerio.iaip.fragments.FragmentSectionUpdates;
import cz.obmerio.iaip.fragments.FragmentSectionVFR;

/**
 * The four tabs: AIP, VFR, favourites and updates, in this order.
 */
public class AdapterFragmentPager extends FragmentPagerAdapter {

	Context context;
	Fragment[] fragments = new Fragment[4];

	public AdapterFragmentPager(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return new FragmentSectionAIP();
			case 1:
				return new FragmentSectionVFR();
			case 2:
				return new FragmentSectionFavorite();
			default:
				return new FragmentSectionUpdates();
		}
	}

	/**
	 * Also hands back the fragments that the FragmentManager restored, so reload reaches them.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (Fragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getResources().getStringArray(R.array.tabs)[position];
	}

	/**
	 * Refreshes the lists of the pages that are showing, the way the fragments refresh themselves:
	 * through their onResume.
	 */
	public void reload(ApplicationiAIP application, boolean all, int total_count, int done) {
		for (Fragment f : fragments) {
			if (f != null && f.isResumed()) {
				f.onResume();
			}
		}
	}
}
