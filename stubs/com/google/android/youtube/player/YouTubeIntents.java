// Stand-in for the YouTube Android Player API's YouTubeIntents: the YouTube app is a host program,
// not rebuilt here. Its play intent resolves through the PackageManager, so it works only where an
// app that handles it is installed.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public static boolean canResolvePlayVideoIntent(Context context) {
        return context.getPackageManager().resolveActivity(
                createPlayVideoIntentWithOptions(context, "", false, false), 0) != null;
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
    }
}
