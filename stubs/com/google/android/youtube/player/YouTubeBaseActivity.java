// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the YouTube app is a host
// program, not rebuilt here. The base of a screen that holds a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
