package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubeIntents;
import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * The community screen, with the top banner: the videos shared to the community, as
 * UtilsYoutube's list task finds them. A tapped video, or the one that a notification names
 * ("notify", "notifyvideoid"), plays in the YouTube app, or else in ActivityYoutubeVideo.
 */
public class ActivityCommunity extends ActivityIAPBase {

    ListView videoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        createAdViewTop();
        videoList = (ListView) findViewById(R.id.community_videos);
        new UtilsYoutube.TaskGetMyVideos(this).execute();
        playNotifiedVideo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        playNotifiedVideo(intent);
    }

    void playNotifiedVideo(Intent intent) {
        String videoId = intent.getStringExtra("notifyvideoid");
        if (intent.getBooleanExtra("notify", false) && videoId != null) {
            playVideo(videoId);
        }
    }

    public void showVideos(final List<Video> videos) {
        List<String> titles = new ArrayList<>();
        for (Video video : videos) {
            titles.add(video.getSnippet().getTitle());
        }
        videoList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playVideo(videos.get(position).getId());
            }
        });
    }

    public void playVideo(String videoId) {
        Intent intent;
        if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
            intent = YouTubeIntents.createPlayVideoIntentWithOptions(this, videoId, false, false);
        } else {
            intent = new Intent(this, ActivityYoutubeVideo.class);
            intent.putExtra("youtube-video-id", videoId);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }
}
