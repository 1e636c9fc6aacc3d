/*
 * Uploads a recorded video to YouTube and lists the signed-in user's public uploads, using an
 * OAuth token obtained through the Android AccountManager. Static fields carry state between
 * steps: login() stores the account name and token, uploadVideo() stores the file, text and
 * hashtag flags, and the background tasks read them later, so these fields must be set before a
 * task runs. TaskUploadVideo builds the video metadata, streams the file in resumable chunks while
 * updating a notification and the share screen's progress bar, then reports the new video to the
 * app's server through sendUploadedToServer(). When a request is rejected, the tasks invalidate
 * the token and call login(), which fetches a new token and starts a fresh task of the same kind.
 * API clients built here send their requests to the root URL returned by
 * UtilsBellaLia.getServerUrl().
 */
package tv.bellalia;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelContentDetails;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistItemStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.bellalia.view.ToastCustomed;

public class UtilsYoutube {
    public static final String TAG = "UtilsYoutube";
    public static final String VIDEO_FILE_FORMAT = "video/*";
    /**
     * Private; only uploadVideo() assigns it. It is read for the upload title and tags and for the
     * server report, like the public flags below.
     */
    private static boolean isMonsterHigh = false;

    /**
     * Assigned only in login()'s callback. The tasks read token when they build their credential,
     * so it is null until login() or TaskLoginYoutube has stored one.
     */
    public static String username;
    public static String token;
    /**
     * Set by uploadVideo() and read later by TaskUploadVideo. A retry started by login() reuses
     * whatever these fields hold at that moment.
     */
    public static File videoToShare;
    public static String textToShare;
    public static boolean isTimeLapse;
    public static boolean isStopMotion;
    public static boolean isLego;
    /**
     * Shared by every YouTube client built in this class, so the transport and JSON factory are
     * created only once.
     */
    public static final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    public static final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Requests a token for a Google account with the YouTube scope; passing the activity lets the
     * system show account picking or consent screens. The callback runs later. The task argument
     * is used only for its type: a new task of the same class is created and executed, because an
     * AsyncTask instance cannot run twice. A task of any other type just leaves the name and token
     * stored.
     */
    public static void login(final ActivityIAPBase context, final AsyncTask task) {
        AccountManager
                .get(context)
                .getAuthTokenByFeatures(
                        "com.google",
                        "oauth2:https://www.googleapis.com/auth/youtube",
                        null,
                        context,
                        null,
                        null,
                        new AccountManagerCallback<Bundle>() {

                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    // Throws if the user cancelled or the request failed, which
                                    // leads to the catch below.
                                    Bundle bundle = future.getResult();
                                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                    String token = bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN);
                                    Log.d(TAG, "youtube name: " + name);
                                    UtilsYoutube.username = name;
                                    UtilsYoutube.token = token;

                                    // The old task instance is discarded. The new one reads the
                                    // updated static token when it builds its credential.
                                    if (task instanceof TaskGetMyVideos) {
                                        new TaskGetMyVideos(context).execute();
                                    } else if (task instanceof TaskUploadVideo) {
                                        new TaskUploadVideo(context).execute();
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, e.getClass().getSimpleName() + ": "
                                            + e.getMessage());
                                    // Clearing the flags is needed because a TaskUploadVideo
                                    // constructor has already set isUploading to true; otherwise
                                    // uploadVideo() would refuse every later attempt.
                                    ActivityShare.hasSharedToCommunity = false;
                                    TaskUploadVideo.isUploading = false;
                                }
                            }
                        }, null);
    }

    /**
     * Reports an uploaded video to the app's server as a GET query built from the arguments, the
     * stored username and the flags. It runs synchronously, so it must be called off the UI
     * thread, as doInBackground does. The response is ignored, and protocol or IO errors are only
     * printed.
     */
    public static void sendUploadedToServer(final ActivityIAPBase activity, String videoid, String channeltitle, String title, String thumbnail) {

        HttpClient httpclient = new DefaultHttpClient();
        List<NameValuePair> nvps = new LinkedList<NameValuePair>();
        nvps.add(new BasicNameValuePair("videoid", videoid));
        nvps.add(new BasicNameValuePair("channeltitle", channeltitle));
        nvps.add(new BasicNameValuePair("title", title));
        nvps.add(new BasicNameValuePair("thumbnail", thumbnail));
        nvps.add(new BasicNameValuePair("username", username));
        // Flags are sent as 1 or 0; for example, isTimeLapse true and isLego false give
        // "timelapse=1" and "lego=0".
        nvps.add(new BasicNameValuePair("timelapse", "" + (isTimeLapse ? 1 : 0)));
        nvps.add(new BasicNameValuePair("stopmotion", "" + (isStopMotion ? 1 : 0)));
        nvps.add(new BasicNameValuePair("lego", "" + (isLego ? 1 : 0)));
        nvps.add(new BasicNameValuePair("monsterhigh", "" + (isMonsterHigh ? 1 : 0)));
        // Only the language code of the default locale is sent, such as "en", without the country.
        nvps.add(new BasicNameValuePair("lang", "" + Locale.getDefault().getLanguage()));
        // URLEncodedUtils form-encodes every pair and joins them with "&", so titles containing
        // spaces or "#" stay intact in the query string.
        HttpGet httpget = new HttpGet(UtilsBellaLia.getServerUrl(activity) + "/share?"
                + URLEncodedUtils.format(nvps, "utf-8"));
        httpget.setHeader("timestop", "true");
        // The extra header is added only when the app runs in that mode; the "timestop" header is
        // always sent.
        if (activity.Global().isBestBit())
            httpget.setHeader("bestbit", "true");
        try {
            httpclient.execute(httpget);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down in finally releases this call's client on success and on every error
            // path alike.
            httpclient.getConnectionManager().shutdown();
        }


    }

    /**
     * The fields are assigned before the check, so they hold the latest arguments even when the
     * upload is refused because another one is running. Only the first path starts a task.
     */
    public static void uploadVideo(final ActivityIAPBase context, File videoToShare, String textToShare, boolean isTimeLapse, boolean isStopMotion, boolean isLego, boolean isMonsterHigh) {
        UtilsYoutube.videoToShare = videoToShare;
        UtilsYoutube.textToShare = textToShare;
        UtilsYoutube.isTimeLapse = isTimeLapse;
        UtilsYoutube.isStopMotion = isStopMotion;
        UtilsYoutube.isLego = isLego;
        UtilsYoutube.isMonsterHigh = isMonsterHigh;

        if (!TaskUploadVideo.isUploading) {
            ToastCustomed.makeText(context, context.getResources().getString(R.string.share_to_youtube_start), Toast.LENGTH_SHORT).show();
            new TaskUploadVideo(context).execute();
        } else {
            ToastCustomed.makeText(context, "Video uploading is in progress...", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches a token with GoogleAuthUtil for a fixed account name and stores it in the static
     * token field. GoogleAuthUtil.getToken blocks and must not run on the main thread, hence the
     * background task. Failures are only printed, and nothing happens after it finishes.
     */
    static class TaskLoginYoutube extends AsyncTask<String, Void, Void> {
        Activity context;

        public TaskLoginYoutube(Activity context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                token = GoogleAuthUtil.getToken(context, "youtube.user@account.example", "oauth2:https://www.googleapis.com/auth/youtube");

                Log.i(TAG, "GoogleAuthUtil: " + (token != null ? "token received" : "no token"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

        }
    }

    /**
     * Progress values are percentages from 0 to 100. The result is true only when the insert
     * returned and the steps after it did not throw; every catch returns false.
     */
    static class TaskUploadVideo extends AsyncTask<Void, Integer, Boolean> {
        ActivityIAPBase context;
        /**
         * Shared by all instances. uploadVideo() checks it to refuse a second upload; it is set
         * true when a task is made, so a second tap before the first task runs is refused too.
         */
        static boolean isUploading;
        /**
         * Decoded once and kept across tasks, since the field is static.
         */
        static Bitmap largeIcon;

        /**
         * Setting the flag here rather than in doInBackground closes the gap between creating the
         * task and its start.
         */
        public TaskUploadVideo(ActivityIAPBase context) {
            this.context = context;
            isUploading = true;
        }

        @Override
        protected Boolean doInBackground(final Void... unused) {
            // Returns before touching the notification, so nothing is shown for a missing file.
            if (videoToShare == null) {
                Log.e(TAG, "No video to share");
                isUploading = false;
                return false;
            }
            isUploading = true;
            // Makes onProgressUpdate show the loading views at 0% before any network work starts.
            publishProgress(0);

            // Tapping the notification opens the community screen; SINGLE_TOP reuses that activity
            // if it is already on top.
            Intent intent = new Intent(context, ActivityCommunity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required on recent Android versions, and FLAG_UPDATE_CURRENT
            // replaces any earlier PendingIntent with the same request code.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (largeIcon == null)
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_notification_large);

            // Builds the notification and issues it.
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name) + " - Video Sharing")
                    .setContentText("Upload in progress")
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            // A determinate bar with a maximum of 100, starting at 0.
            mBuilder.setProgress(100, 0, false);
            // Issues the notification
            mNotifyManager.notify(987654, mBuilder.build());

            // Client for YouTube Data API requests, authorized with the stored token.
            GoogleCredential cred = new GoogleCredential().setAccessToken(token);

            // The root URL override sends the API calls to the app's server address instead of the
            // library's default host.
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, cred).setRootUrl(UtilsBellaLia.getServerUrl(context) + "/")
                    .setApplicationName(context.getResources().getString(R.string.app_name)).build();

            // Its stream is closed once the upload ends, whether it succeeded or not.
            InputStreamContent mediaContent = null;
            try {
                // Add extra information to the video before uploading.
                Video videoObjectDefiningMetadata = new Video();

                // Set the video to be publicly visible.
                VideoStatus status = new VideoStatus();
                status.setPrivacyStatus("public");
                videoObjectDefiningMetadata.setStatus(status);

                // Most of the video's metadata is set on the VideoSnippet object.
                VideoSnippet snippet = new VideoSnippet();

                // Title is the shared text followed by the hashtags.
                String title = textToShare + " " + ((Global) context.getApplication()).HASHTAG + (isTimeLapse ? " #timelapse" : "")
                        + (isStopMotion ? " #stopmotion" : "")
                        + (isLego ? " #lego" : "")
                        + (isMonsterHigh ? " #monsterhigh" : "");


                // For example, text "Cat" with isTimeLapse and isLego set gives "Cat " + HASHTAG +
                // " #timelapse #lego".
                snippet.setTitle(title);

                // Set the video's description.
                if (context.Global().isStopmotionInGeneral()) {
                    String description = "Created by BellaLia app for stopmotion and timelapse - download here: https://goo.gl/InZOU2";
                    snippet.setDescription(description);
                } else if (context.Global().isBestBit()) {
                    String description = "Created by BestBit Android app - https://play.google.com/store/apps/details?id=com.animatives.bestbit";
                    snippet.setDescription(description);
                }

                // Set the video's tags.
                List<String> tags = new ArrayList<String>();
                // The app's fixed tags come first, and the lego and monster high flags each add
                // one more tag.
                for (String tag : ((Global) context.getApplication()).YOUTUBE_TAGS) {
                    tags.add(tag);
                }
                if (isLego) tags.add("lego");
                if (isMonsterHigh) tags.add("monster high");
                snippet.setTags(tags);

                // Add the completed snippet object to the video resource.
                videoObjectDefiningMetadata.setSnippet(snippet);

                mediaContent =
                        new InputStreamContent(VIDEO_FILE_FORMAT,
                                new BufferedInputStream(new FileInputStream(videoToShare)));
                // The uploader's getProgress() computes its fraction from this length; without it,
                // the progress could not be computed.
                mediaContent.setLength(videoToShare.length());

                // Insert the video. The command sends three arguments. The first
                // specifies which information the API request is setting and which
                // information the API response should return. The second argument
                // is the video resource that contains metadata about the new video.
                // The third argument is the actual video content.
                YouTube.Videos.Insert videoInsert =
                        youtube.videos()
                                .insert("snippet,statistics,status", videoObjectDefiningMetadata,
                                        mediaContent);

                // Set the upload type and add an event listener.
                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

                // Use the resumable upload in chunks instead of a single direct request.
                uploader.setDirectUploadEnabled(false);

                // MediaHttpUploader requires chunk sizes in multiples of 256 KiB. Progress events
                // fire per chunk, so a 1 MiB file reports roughly 25, 50 and 75 percent before it
                // completes.
                uploader.setChunkSize(256 * 1024);

                // The listener is called on the uploading thread inside doInBackground, which is
                // why it may call publishProgress and update the notification directly.
                MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                System.out.println("Initiation Started");
                                break;
                            case INITIATION_COMPLETE:
                                System.out.println("Initiation Completed");
                                break;
                            case MEDIA_IN_PROGRESS:
                                System.out.println("Upload in progress");
                                System.out.println("Upload percentage: " + uploader.getProgress());
                                // getProgress() is a fraction from 0.0 to 1.0, and the cast
                                // truncates it; for example, 0.376 becomes 37.
                                int progress = (int) (uploader.getProgress() * 100);
                                publishProgress(progress);
                                mBuilder.setContentText(progress + "% complete")
                                        .setProgress(100, progress, false);
                                // Issues the notification
                                mNotifyManager.notify(987654, mBuilder.build());
                                break;
                            case MEDIA_COMPLETE:
                                // Clearing the flag as soon as the bytes are sent allows a new
                                // upload while the response and server report are still being
                                // handled.
                                isUploading = false;
                                System.out.println("Upload Completed!");
                                mBuilder.setContentText("Upload complete")
                                        .setProgress(0, 0, false);
                                // Issues the notification
                                mNotifyManager.notify(987654, mBuilder.build());
                                // Recorded for ActivityShare, as on every failure path, which set
                                // the flag to false.
                                ActivityShare.hasSharedToCommunity = true;
                                break;
                            case NOT_STARTED:
                                // This state also clears the flag and marks the share as failed,
                                // with a failure message in the notification.
                                isUploading = false;
                                System.out.println("Upload Not Started!");
                                ActivityShare.hasSharedToCommunity = false;
                                mBuilder.setContentText("Upload failed.")
                                        .setProgress(0, 0, false);
                                mNotifyManager.notify(987654, mBuilder.build());

                                break;
                        }
                    }
                };
                uploader.setProgressListener(progressListener);

                // Set HTTP header charset as UTF-8.
                videoInsert.setRequestHeaders(videoInsert.getRequestHeaders().set("charset", "UTF-8"));
                // Call the API and upload the video.
                Video returnedVideo = videoInsert.execute();

                // Print information from the API response.
                System.out.println("\n================== Returned Video ==================\n");
                System.out.println("  - Id: " + returnedVideo.getId());
                System.out.println("  - Title: " + returnedVideo.getSnippet().getTitle());
                System.out.println("  - channel Title (author name): " + returnedVideo.getSnippet().getChannelTitle());
                System.out.println("  - Tags: " + returnedVideo.getSnippet().getTags());
                System.out.println("  - Privacy Status: " + returnedVideo.getStatus().getPrivacyStatus());
                System.out.println("  - View Count: " + returnedVideo.getStatistics().getViewCount());

                // Uses the medium thumbnail URL from the response. A missing snippet or thumbnail
                // throws, which the Throwable catch turns into a false result after the upload
                // itself succeeded.
                sendUploadedToServer(context, returnedVideo.getId(), returnedVideo.getSnippet().getChannelTitle(), returnedVideo.getSnippet().getTitle(), returnedVideo.getSnippet().getThumbnails().getMedium().getUrl());
            } catch (SocketTimeoutException e) {
                // A timeout keeps the notification visible with a retry hint instead of cancelling
                // it.
                isUploading = false;
                ActivityShare.hasSharedToCommunity = false;
                mBuilder.setContentText("Youtube Connection lost. Try again later.")
                        .setProgress(0, 0, false);
                mNotifyManager.notify(987654, mBuilder.build());
                return false;
            } catch (GoogleJsonResponseException e) {
                isUploading = false;
                Log.e(TAG, "Wrong youtube token 111");
                // An unauthorized response means the stored token is stale. It is invalidated so
                // AccountManager will not return it from its cache, the notification is removed,
                // and login() starts a new TaskUploadVideo with the same static file and text.
                if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    AccountManager.get(context).invalidateAuthToken(
                            "com.google", token);
                    mNotifyManager.cancel(987654);
                    login(context, this);
                } else {
                    mBuilder.setContentText("Upload failed, Maybe try again later.")
                            .setProgress(0, 0, false);
                    mNotifyManager.notify(987654, mBuilder.build());
                    // A toast needs the UI thread; this one runs in the background.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            ToastCustomed.makeText(context, "Youtube upload failed, maybe try again later.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                // Other IO errors, including a missing video file, remove the notification without
                // a message, and no success toast is shown.
                isUploading = false;
                System.err.println("IOException: " + e.getMessage());
                mNotifyManager.cancel(987654);
                e.printStackTrace();
                return false;
            } catch (Throwable t) {
                isUploading = false;
                System.err.println("Throwable: " + t.getMessage());
                mNotifyManager.cancel(987654);
                t.printStackTrace();
                return false;
            } finally {
                // Runs on every path, including the early returns in the catches. mediaContent is
                // still null if the failure happened before the stream was opened.
                if (mediaContent != null) {
                    try {
                        mediaContent.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread. values[0] is the percentage published by doInBackground or the
         * listener, and only ActivityShare has the views that show it.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (context instanceof ActivityShare) {
                ((ActivityShare) context).loading.setVisibility(View.VISIBLE);
                ((ActivityShare) context).loadingProgress.setVisibility(View.VISIBLE);
                ((ActivityShare) context).loadingProgress.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The loading views are hidden whatever the result; only a true result adds the
            // success toast.
            if (context instanceof ActivityShare) {
                ((ActivityShare) context).loading.setVisibility(View.GONE);
                ((ActivityShare) context).loadingProgress.setProgress(100);
                ((ActivityShare) context).loadingProgress.setVisibility(View.GONE);
            }
            if (result) {
                ToastCustomed.makeText(context, context.getResources().getString(R.string.share_to_youtube_success), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Walks from the user's channel to its uploads playlist, then fetches details for the first
     * page of up to 20 items and logs the public ones, which the community screen shows.
     */
    static class TaskGetMyVideos extends AsyncTask<Void, Void, Void> {
        /**
         * Kept so onPostExecute can hand the result to the community screen, the only context type
         * that receives it.
         */
        ActivityIAPBase context;
        /**
         * Filled in doInBackground and read in onPostExecute. AsyncTask makes the background
         * writes visible to the UI thread, so no locking is needed.
         */
        List<Video> publicVideos = new ArrayList<>();

        public TaskGetMyVideos(ActivityIAPBase context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(final Void... unused) {
            Log.i(TAG, "TaskGetMyVideos doInBackground");
            // Built the same way as in TaskUploadVideo, with the stored token and the server root
            // URL.
            GoogleCredential cred = new GoogleCredential().setAccessToken(token);
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, cred).setRootUrl(UtilsBellaLia.getServerUrl(context) + "/")
                    .setApplicationName(context.getResources().getString(R.string.app_name)).build();
            try {
                // Call the YouTube Data API's channels.list method to retrieve the
                // resource that represents the authenticated user's channel.
                YouTube.Channels.List chlistReq = youtube.channels().list("contentDetails");
                // Selects the channel that belongs to the owner of the token.
                chlistReq.setMine(true);
                ChannelListResponse channelResponse = chlistReq.execute();

                // Get the user's uploads playlist's ID from the API response.
                Channel channel = channelResponse.getItems().get(0);
                // get(0) above assumes the response has at least one channel. If it throws, the
                // final catch absorbs it and publicVideos stays empty.
                ChannelContentDetails channelContentDetails = channel.getContentDetails();
                String uploadsPlaylistId = channelContentDetails.getRelatedPlaylists().getUploads();


                // Retrieve the playlist of the channel's uploaded videos.
                YouTube.PlaylistItems.List playlistItemRequest =
                        youtube.playlistItems().list("id,contentDetails");
                playlistItemRequest.setPlaylistId(uploadsPlaylistId);

                // No page token is requested, so only the first 20 uploads are ever considered.
                playlistItemRequest.setMaxResults(20L);

                PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();


                List<String> videosArr = new ArrayList<>();
                for (PlaylistItem item : playlistItemResult.getItems()) {
                    videosArr.add(item.getContentDetails().getVideoId());
                }
                YouTube.Videos.List liv = youtube.videos().list("id,snippet,status");
                // The ids are joined into one comma-separated value, such as "a,b,c", so a single
                // videos.list call returns details for the whole page.
                liv.setId(TextUtils.join(",", videosArr));
                VideoListResponse resp = liv.execute();
                List<Video> videos = resp.getItems();
                for (Video video : videos) {
                    // Comparing from the literal also handles a null privacy status, which is not
                    // counted as public.
                    if ("public".equals(video.getStatus().getPrivacyStatus())) {
                        Log.i(TAG, "video: " + video);
                        publicVideos.add(video);
                    }
                }


            } catch (GoogleJsonResponseException e) {
                // Any JSON error response here, not only a 401, invalidates the token and calls
                // login(), which runs a new TaskGetMyVideos. This task still finishes, so
                // showVideos first receives whatever was collected before the error.
                Log.e(TAG, "Wrong youtube token 222");
                AccountManager.get(context).invalidateAuthToken(
                        "com.google", token);
                login(context, this);
                e.printStackTrace();
            } catch (GooglePlayServicesAvailabilityIOException e) {
                e.printStackTrace();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Void... unused) {

        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Other contexts get nothing, though the videos are still fetched.
            if (context instanceof ActivityCommunity) {
                ((ActivityCommunity) context).showVideos(publicVideos);
            }
        }
    }

    /**
     * Inserts a fixed video into a fixed playlist as a public item, using the stored token. Unlike
     * the tasks, this client keeps the library's default root URL. execute() is a blocking network
     * call, so the method must run off the main thread. Errors are only printed.
     */
    public void addtoplaylist(final Activity activity) {
        GoogleCredential cred = new GoogleCredential().setAccessToken(token);
        YouTube youtube = new YouTube.Builder(transport, jsonFactory, cred)
                .setApplicationName(activity.getResources().getString(R.string.app_name)).build();
        // This code constructs the API request and prints information about
        // the playlist item that the API returns.

        try {
            // Construct the PlaylistItem resource
            PlaylistItem playlistItem = new PlaylistItem();

            // Make the playlist item public.
            PlaylistItemStatus status = new PlaylistItemStatus();
            status.setPrivacyStatus("public");
            playlistItem.setStatus(status);

            PlaylistItemSnippet playlistItemSnippet = new PlaylistItemSnippet();

            Calendar cal = Calendar.getInstance();
            // cal.getTime() puts the current date and time, in Date's default format, into both
            // the title and the description.
            playlistItemSnippet.setTitle("Test Upload via Java on " + cal.getTime());
            playlistItemSnippet.setDescription(
                    "Video uploaded via YouTube Data API V3 using the Java library " + "on "
                            + cal.getTime());
            String playlistId = "PLahNMT6ibUQL2GWpA1z3hzDspb2XjQj_m";
            playlistItemSnippet.setPlaylistId(playlistId);

            // Set the video resource to add to the playlist
            ResourceId resourceId = new ResourceId();
            resourceId.setVideoId("73ddNk7qdZY");
            // The same playlist id is set on the snippet and on the resource id.
            resourceId.setPlaylistId(playlistId);
            resourceId.setKind("youtube#video");
            playlistItemSnippet.setResourceId(resourceId);

            playlistItem.setSnippet(playlistItemSnippet);

            // Define and execute the API request
            YouTube.PlaylistItems.Insert request =
                    youtube.playlistItems().insert("snippet,status", playlistItem);
            PlaylistItem response = request.execute();
            System.out.println("\n================== Returned playlist item ==================\n");
            System.out.println("  - Id: " + response.getId());
            System.out.println("  - Title: " + response.getSnippet().getTitle());
            System.out.println("  - Privacy Status: " + response.getStatus().getPrivacyStatus());
        } catch (GoogleJsonResponseException e) {
            System.err.println(
                    "GoogleJsonResponseException code: " + e.getDetails().getCode() + " : " + e
                            .getDetails().getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Requests a token for a different scope than login() and only logs the account name. The
     * token is discarded and no static field is changed.
     */
    public void getAccounts(final Activity activity) {
        AccountManager am = AccountManager.get(activity);

        // Youtube
        am.getAuthTokenByFeatures(
                "com.google",
                "oauth2:https://gdata.youtube.com",
                null,
                activity,
                null,
                null,
                new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult() throws if the request was cancelled or failed; the catch
                            // only logs it.
                            Bundle bundle = future.getResult();
                            String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            Log.d(TAG, "name: " + name);
                        } catch (Exception e) {
                            Log.e(TAG, e.getClass().getSimpleName() + ": "
                                    + e.getMessage());
                        }

                    }
                }, null);

    }
}
