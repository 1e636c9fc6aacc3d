// Stand-in for the YouTube Android Player API's YouTubePlayerView: the YouTube app is a host
// program, not rebuilt here. Initialising succeeds where the YouTube app is installed (its play
// intent resolves through the PackageManager) and fails with SERVICE_MISSING elsewhere; the
// player plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    static final String TAG = "YouTubePlayerView";

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            public void run() {
                if (YouTubeIntents.canResolvePlayVideoIntent(getContext())) {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                        public void loadVideo(String videoId) {
                            Log.i(TAG, "video " + videoId + ": the player plays nothing here");
                        }
                    }, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
                }
            }
        });
    }
}
