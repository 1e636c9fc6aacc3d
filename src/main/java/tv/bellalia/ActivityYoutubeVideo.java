/*
 * Plays one YouTube video whose id comes in the "youtube-video-id" extra. onCreate initializes the
 * player view with the API key held by the Global application object, and onInitializationSuccess
 * loads the video when the player starts fresh. Back finishes the activity with a slide-right
 * animation.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class ActivityYoutubeVideo extends YouTubeFailureRecoveryActivity {
    
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }

    public void onBackClick(View v) {
        onBackPressed();
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_youtube_video);
        YouTubePlayerView youTubePlayerView = 
                (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        Global global = (Global) getApplication();
        youTubePlayerView.initialize(global.YOUTUBE_API_KEY, this);
        
    }


    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Hands the base class the same view that onCreate initialized.
        return (YouTubePlayerView) findViewById(R.id.youtube_player_view);
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so the video is loaded only on a fresh start and
        // only when an id was passed.
        if (!wasRestored) {
            Intent intent = getIntent();
            String videoId = intent.getStringExtra("youtube-video-id");
            if (videoId != null) {
                player.loadVideo(videoId);
            }
        }
    }
}
