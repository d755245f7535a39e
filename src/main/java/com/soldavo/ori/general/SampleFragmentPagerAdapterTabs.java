/*
 * Supplies the three tab pages and their titles to the main activity's pager, and reports no pages
 * at all until the user is flagged as logged in.
 */
package com.soldavo.ori.general;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SampleFragmentPagerAdapterTabs extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    private String tabTitles[];
    private Context context;

    public SampleFragmentPagerAdapterTabs(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        String finish = context.getResources().getString(R.string.finish);
        String cashier = context.getResources().getString(R.string.cashier);
        String orderQueue = context.getResources().getString(R.string.order_queue);

        // The title order fixes the tab indexes: 0 is cashier, 1 is finish, 2 is order queue.
        tabTitles = new String[]{cashier, finish, orderQueue};
    }

    @Override
    public int getCount() {
        // LOGGED is read on each query, so the pager shows a change only when it next asks for the
        // count.
        return MainActivityTabs.LOGGED ? PAGE_COUNT : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Page numbers given to the fragment are one-based, so position 0 becomes 1.
        return TabsOnePageFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
