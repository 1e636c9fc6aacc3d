package tv.bellalia;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Listens to the microphone (recording to nowhere) for the camera's sound trigger. getAmplitude
 * is the loudest level heard since the last call, from 0 (silence) to about 12 (the loudest the
 * microphone takes): a clap near the phone goes past 9.9.
 */
public class SoundMeter {
	public static final String TAG = "SoundMeter";

	private MediaRecorder mRecorder = null;

	public void start() {
		if (mRecorder != null)
			return;
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile("/dev/null");
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// no microphone: the level stays 0
			Log.e(TAG, "microphone not started", e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder == null)
			return;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded
		}
		mRecorder.release();
		mRecorder = null;
	}

	public double getAmplitude() {
		if (mRecorder == null)
			return 0;
		return mRecorder.getMaxAmplitude() / 2700.0;
	}
}
