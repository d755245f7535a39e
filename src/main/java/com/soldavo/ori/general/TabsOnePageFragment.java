/*
 * Builds one tab page. newInstance stores a 1-based page number in the fragment's arguments, and
 * onCreateView reads it back to inflate the cashier, finish or order-queue layout, in that order.
 */
package com.soldavo.ori.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tabs: cashier, finish or order queue.
 */
public class TabsOnePageFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    private static final int[] PAGE_LAYOUTS = {R.layout.fragment_cashier, R.layout.fragment_finish, R.layout.fragment_order_queue};

    public static TabsOnePageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        TabsOnePageFragment fragment = new TabsOnePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int page = getArguments().getInt(ARG_PAGE);
        // Pages start at 1, so page 3 inflates PAGE_LAYOUTS[2]; page 0 or a page above 3 throws
        // ArrayIndexOutOfBoundsException.
        return inflater.inflate(PAGE_LAYOUTS[page - 1], container, false);
    }
}
