package tv.bellalia;

class ActivityCreateProject$13$1 implements Runnable {
    final ActivityCreateProject$13 this$1;
    final ActivityCreateProject.NewsItem val$adNews;

    ActivityCreateProject$13$1(ActivityCreateProject$13 activityCreateProject$13, ActivityCreateProject.NewsItem newsItem) {
        this.this$1 = activityCreateProject$13;
        this.val$adNews = newsItem;
    }

    /**
     * Inserts the ad at index 2; news must already hold at least two items or add() throws.
     * Jumping to 1 and then animating to 2 makes the ad slide in.
     */
    public void run() {
        this.this$1.this$0.news.add(2, this.val$adNews);
        this.this$1.this$0.updateNewsPagerText(2);
        this.this$1.this$0.newsPagerAdapter.notifyDataSetChanged();
        this.this$1.this$0.newspager.setCurrentItem(1, false);
        this.this$1.this$0.newspager.setCurrentItem(2, true);
    }
}
