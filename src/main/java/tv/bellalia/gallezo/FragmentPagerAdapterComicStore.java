/*
 * Supplies the comic store's tab pager. getCount and getPageTitle both read tabTitles, and getItem
 * builds a new ActivityComicStoreFragment from the matching entry of tabTypeIds, so the two arrays
 * must keep the same length and order.
 */
package tv.bellalia.gallezo;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentPagerAdapterComicStore extends FragmentPagerAdapter {
    public int PAGE_COUNT = 3;
    public String tabTitles[] = new String[] { "Tab1", "Tab2", "Tab3" };
    public int[] tabTypeIds = new int[] { 1,2,3 };

    private Context context;

    public FragmentPagerAdapterComicStore(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Position maps to type id by index: position 0 gives type 1, and position 2 gives type 3.
        return ActivityComicStoreFragment.newInstance(tabTypeIds[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
