/*
 * Opens a fresh MediaPlayer once both a URI and a Surface exist, from whichever of setVideoURI or
 * onSurfaceTextureAvailable comes second. mPrepared gates start, seekTo and isPlaying, so calls
 * made before the asynchronous prepare finishes are ignored. Releasing the player clears that
 * flag; losing the surface releases the player and the Surface, and a new surface reopens the last
 * URI unless stopPlayback cleared it.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A video player on a TextureView, so that it can fade and be recycled in a list like any view.
 * The video opens once both its source and the view's surface are there.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    static final String TAG = "TextureVideoView";

    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private Uri mUri = null;
    private Surface mSurface = null;
    private boolean mPrepared = false;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
    }

    private void openVideo() {
        // Either half may still be missing; the other call opens the video later.
        if (mUri == null || mSurface == null) return;
        // Any earlier player goes first, so a new URI replaces the old video instead of playing
        // beside it.
        release();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPrepared = true;
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mp);
                    }
                }
            });
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.setSurface(mSurface);
            // Returns at once; the listener set above marks the player usable when it is ready.
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "cannot open " + mUri, e);
            // The half-built player is dropped but the URI is kept, so a later surface tries
            // again.
            release();
        }
    }

    public void start() {
        if (mMediaPlayer != null && mPrepared) mMediaPlayer.start();
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null && mPrepared) mMediaPlayer.seekTo(msec);
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        // Clearing the URI keeps a later surface from reopening the video.
        mUri = null;
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView free the SurfaceTexture straight away.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
