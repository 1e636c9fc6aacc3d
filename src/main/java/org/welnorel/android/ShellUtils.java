package org.welnorel.android;

/**
 * Holds the callback through which FfmpegController hands on ffmpeg's output.
 */
public class ShellUtils
{
    public interface ShellCallback
    {
        /** Called once for each line that ffmpeg prints, stdout and stderr alike. */
        public void shellOut(String shellLine);

        /** Called with ffmpeg's exit value once it has ended. */
        public void processComplete(int exitValue);
    }
}
