/*
 * Plays back a finished video as a looping preview and lets the user upload it to YouTube through
 * a share dialog. onCreate picks the video URI, connects a VideoView to a MediaController, starts
 * a server check and calls popupSupportDialogOrShowAd. onShowDialogShareClick passes a chain of
 * gates before it builds the dialog: the accounts permission, the YouTube app being present, no
 * share yet in this visit, and a healthy server. The dialog's share button checks the title and
 * category, then hands the file to UtilsYoutube.uploadVideo. The static hasSharedToCommunity flag,
 * cleared in onCreate, blocks a second upload, and onRequestPermissionsResult reruns the gates
 * once permission is granted.
 */
package tv.bellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import tv.bellalia.view.ToastCustomed;

public class ActivityShare extends ActivityShareBase {

    public static final String TAG = "ActivityShare";
    public static final int AVIARY_INTENT = 345;

    /**
     * Static, so one value is shared across instances; onCreate clears it and a started upload
     * sets it, after which a further tap only shows a toast.
     */
    public static boolean hasSharedToCommunity = false;

    private VideoView videoview = null;

    // define share dialog components
    public EditText shareText;
    public Switch switchTimeLapse;
    public Switch switchStopMotion;
    public Switch switchLego;
    public Switch switchMonsterhigh;
    /**
     * Kept across dialog openings, so a reopened dialog shows the title last typed rather than the
     * project title.
     */
    public String shareTitle;

    public ProgressBar loading, loadingProgress;

    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Global().isGalleZo()) {
            setContentView(R.layout.activity_share_gallezo);

        } else {
            setContentView(R.layout.activity_share);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // set up class members.
        Uri myUri = getIntent().getParcelableExtra("uri");

        // The intent URI only fills shareVideoUri when nothing has set it yet, so a URI already
        // held is not overwritten; the preview below always plays the intent URI.
        if (shareVideoUri == null)
            shareVideoUri = myUri;

        loading = (ProgressBar) findViewById(R.id.loading);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

        videoview = (VideoView) findViewById(R.id.video);

        // The controller takes key events while it is showing, so Back is caught here and closes
        // the whole activity rather than only hiding the controls.
        videoController = new MediaController(this, true) {
            @Override
            public void setMediaPlayer(MediaController.MediaPlayerControl player) {
                super.setMediaPlayer(player);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ((Activity) getContext()).finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // When the video is ready it restarts from 0, plays in a loop and hides the controls,
        // which gives an auto-playing preview.
        MediaPlayer.OnPreparedListener onPrepare = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoview.seekTo(0);
                videoview.start();

                mp.setLooping(true);
                videoController.hide();
            }
        };

        videoview.setOnPreparedListener(onPrepare);
        videoview.setMediaController(videoController);
        videoController.setMediaPlayer(videoview);
        videoController.setAnchorView(videoview);

        videoview.setVideoURI(myUri);

        videoview.requestFocus();

        // Each new visit allows one fresh upload.
        hasSharedToCommunity = false;

        // These builds hide the community share entry.
        if (Global().isStopmotionCN() || Global().isStopmotionEduCleverstore()) {
            findViewById(R.id.shareToCommunity).setVisibility(View.GONE);
        }

        if (Global().isBestBit()) {
        }

        // The share dialog will not open while Global().serverHealthy is false.
        new TaskCheckServerHealthAndNotification(this).execute();

        ad_hint = findViewById(R.id.share_ad_hint);
        popupSupportDialogOrShowAd();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the AVIARY_INTENT request replaces the URI to upload with the
        // one it hands back; any other result leaves it as it was.
        if (resultCode == RESULT_OK && requestCode == AVIARY_INTENT) {
            Uri uri = data.getData();
            shareVideoUri = uri;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        // On a grant for request 120 the whole share flow runs again from its first gate; a
        // denial, or an empty result array, does nothing.
        case 120:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onShowDialogShareClick(null);
            } else {
                // permission denied, do nothing.
            }
            return;
        }
    }

    public void onShowDialogShareClick(View v) {

        // When this returns false the flow stops here, and a later grant for request 120 restarts
        // it.
        if (!requestPermissionGetAccountsIfNeeded()) {
            return;
        }

        if (!UtilsBellaLia.isAppInstalled("com.google.android.youtube", this)) {
            // For test.
            if (Build.FINGERPRINT.contains("generic")) {
                Log.i(TAG, "IS EMULATOR");
            } else {
                // not emulator.
                popDialogToInstallYoutube();

                return;
            }
        }

        // already shared in this session.
        if (hasSharedToCommunity) {
            String prompt = getResources().getString(R.string.share_to_youtube_again);
            ToastCustomed.makeText(this, prompt, Toast.LENGTH_SHORT).show();

            return;
        }

        // check server health.
        if (!Global().serverHealthy) {
            ToastCustomed.makeText(this, getResources().getString(R.string.server_down_share), Toast.LENGTH_LONG).show();
            return;
        }

        trackEvent("share", "share-openDialog", null, 1L);

        // pop up share dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        if (Global().isBestBit()) {
            dialog.findViewById(R.id.share_categories).setVisibility(View.GONE);
        }

        // get components from dialog.
        shareText = (EditText) dialog.findViewById(R.id.share_text);
        // On the first opening the title defaults to the project title, when there is one; later
        // openings reuse shareTitle.
        if (shareTitle == null) {
            // default to the project title.
            String video_title = UtilsBellaLia.getProjectTitle(Global());
            if (video_title != null) {
                shareText.setText(video_title);
                shareTitle = video_title;
            }
        } else {
            shareText.setText(shareTitle);
        }

        switchTimeLapse = (Switch) dialog.findViewById(R.id.switch_timelapse);
        switchStopMotion = (Switch) dialog.findViewById(R.id.switch_stopmotion);
        switchLego = (Switch) dialog.findViewById(R.id.switch_lego);
        switchMonsterhigh = (Switch) dialog.findViewById(R.id.switch_monsterhigh);
        // showing the file size
        final File videoFile = new File(getRealPathFromURI(shareVideoUri));
        TextView hint = (TextView) dialog.findViewById(R.id.share_hint);
        if (videoFile.exists()) {
            // The size is bytes divided by 1,000,000, shown with two decimals: a 2,500,000-byte
            // file shows the size label followed by " 2.50Mb". When the file is missing, the hint
            // keeps its layout text.
            String sizeHint = getResources().getString(R.string.size) + String.format(" %.2fMb", 1.0d * videoFile.length() / 1000000);
            hint.setText(sizeHint);
        }

        // register click listener.
        Button buttonShare = (Button) dialog.findViewById(R.id.button_share);

        buttonShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An empty title stops here with a toast and leaves the dialog open, so the user
                // can type one.
                if (shareText.getText().toString() == null || shareText.getText().toString().isEmpty()) {
                    String alterText = getResources().getString(R.string.video_title_required);
                    ToastCustomed.makeText(ActivityShare.this, alterText, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The title is stored both app-wide and in shareTitle before the category check,
                // so even a rejected attempt keeps the typed text for the next opening.
                Global().video_title = shareText.getText().toString();
                shareTitle = shareText.getText().toString();

                // a category is required unless this is BestBit.
                if (Global().isBestBit() || switchTimeLapse.isChecked() || switchStopMotion.isChecked() || switchLego.isChecked()
                        || switchMonsterhigh.isChecked()) {
                } else {
                    // Reached when no category switch is on and the build is not BestBit, whose
                    // dialog hides the category switches.
                    String alterText = getResources().getString(R.string.video_category_required);
                    ToastCustomed.makeText(ActivityShare.this, alterText, Toast.LENGTH_SHORT).show();
                    return;
                }

                // close input method.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the text field's window token before the dialog
                // goes away.
                inputManager.hideSoftInputFromWindow(shareText.getWindowToken(), 0);
                // close dialog, then share to youtube.
                dialog.dismiss();

                // The file is checked again because it was looked up when the dialog opened. The
                // shared flag is set only when the upload call was made, so a missing file still
                // allows sharing.
                if (videoFile.exists()) {
                    UtilsYoutube.uploadVideo(ActivityShare.this, videoFile, shareText.getText().toString(), switchTimeLapse.isChecked(),
                            switchStopMotion.isChecked(), switchLego.isChecked(), switchMonsterhigh.isChecked());

                    // track share event.
                    trackEvent("share", "share-Tocommunity", null, 1L);

                    // remember that the video has been shared.
                    hasSharedToCommunity = true;

                } else {
                    Log.e(TAG, "Video does not exist. cannot share it.");
                }

            }
        });

        // show dialog.
        Log.i(TAG, "show share dialog");
        dialog.show();

    }

}
