package tv.bellalia;

import android.os.Bundle;

/**
 * The community screen, with the top banner.
 */
public class ActivityCommunity extends ActivityIAPBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        createAdViewTop();
    }
}
