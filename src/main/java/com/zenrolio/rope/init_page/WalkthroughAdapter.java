/*
 * Supplies the walkthrough ViewPager with a fixed two pages, WalkFragment1 then WalkFragment2,
 * each created when the pager first asks for its position.
 */
package com.zenrolio.rope.init_page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class WalkthroughAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;

    /** Constructor of the class */
    public WalkthroughAdapter(FragmentManager fm) {
        super(fm);
    }

    /** This method return the fragment for the every position in the View Pager */
    @Override
    public Fragment getItem(int position) {

        switch(position) {

            case 0:
                WalkFragment1 fragmenttab1 = new WalkFragment1();
                return fragmenttab1;
            case 1:
                WalkFragment2 fragmenttab2 = new WalkFragment2();
                return fragmenttab2;
        }
        // Reached only for positions outside 0–1, which the pager does not request, since getCount
        // returns 2.
        return null;
    }

    /** This method return the Number of pages in the View Pager */
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
