package tv.bellalia;

import androidx.viewpager.widget.ViewPager;

class NewsPagerWrapListener implements ViewPager.OnPageChangeListener {
    final ActivityCreateProject activity;
    /**
     * Starts at 1, matching the first page selected after the jump from page 0.
     */
    private int currentPosition;

    NewsPagerWrapListener(ActivityCreateProject activity) {
        this.activity = activity;
        this.currentPosition = 1;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        this.currentPosition = position;
        this.activity.updateNewsPagerText(position);
    }

    /**
     * When scrolling settles (SCROLL_STATE_IDLE), jump without animation from the last page to 1 and from
     * page 0 to count-2, so swiping wraps around. E.g. with 5 pages: 4→1 and 0→3.
     */
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int lastPosition = this.activity.newsPagerAdapter.getCount() - 1;
        if (this.currentPosition == lastPosition) {
            this.activity.newspager.setCurrentItem(1, false);
        } else if (this.currentPosition == 0) {
            this.activity.newspager.setCurrentItem(lastPosition - 1, false);
        }
    }
}
