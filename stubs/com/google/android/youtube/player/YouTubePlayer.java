// Stand-in for the YouTube Android Player API's YouTubePlayer (see YouTubePlayerView).
package com.google.android.youtube.player;

/**
 * Unlike the real YouTubePlayer, this declares only loadVideo and none of the playback controls.
 */
public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void loadVideo(String videoId);
}
