/*
 * Supplies a pager with three home-view fragments, created once with the adapter and handed out by
 * position.
 */
package garrelia.org.aice.adapters;

import garrelia.org.aice.fragments.FragmentCustomerHomeView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CustomerHomeAdapter extends FragmentPagerAdapter {
    /**
     * Built once per adapter, and getItem hands out these same instances, so position must lie in
     * 0 to 2 or the array access throws.
     */
    private Fragment[] hmFragments = {
            new FragmentCustomerHomeView(),
            new FragmentCustomerHomeView(),
            new FragmentCustomerHomeView()
    };

    public CustomerHomeAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return hmFragments[position];
    }

    @Override
    public int getCount() {
        return hmFragments.length;
    }
}
