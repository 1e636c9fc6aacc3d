package tv.bellalia;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welnorel.android.ShellUtils;

/**
 * Reads ffmpeg's output for a task: the length of the input ("Duration: 00:01:23.45") goes into
 * duration, and each progress line ("time=00:00:08.32 bitrate=") is handed on to the task, which
 * works out its own progress from it. Without a task the lines are only read.
 */
public class ShellOutputParser implements ShellUtils.ShellCallback {
	public static final String TAG = "ShellOutputParser";

	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)");
	// "time=N/A" lines carry no progress
	private static final Pattern PROGRESS = Pattern.compile("time=-?\\d+:\\d+:[\\d.]+\\s+bitrate=");

	/** Length of the input in seconds, 0 until ffmpeg has printed it. */
	public double duration = 0;

	private TaskCombineFramesToMovie combineTask = null;
	private TaskExtractFrames extractTask = null;

	public ShellOutputParser() {
	}

	public ShellOutputParser(TaskCombineFramesToMovie task) {
		combineTask = task;
	}

	public ShellOutputParser(TaskExtractFrames task) {
		extractTask = task;
	}

	@Override
	public void shellOut(String shellLine) {
		// an input without a length, such as the watermark picture, prints "Duration: N/A"
		Matcher m = DURATION.matcher(shellLine);
		if (m.find()) {
			duration = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
		} else if (PROGRESS.matcher(shellLine).find()) {
			if (combineTask != null)
				combineTask.update(shellLine);
			if (extractTask != null)
				extractTask.update();
		}
	}

	@Override
	public void processComplete(int exitValue) {
		Log.d(TAG, "ffmpeg exit value: " + exitValue);
	}
}
