package org.welnorel.android;

/**
 * Describes an input or output file of FfmpegController. duration, startTime and endTime are
 * seconds, except where FfmpegController says otherwise.
 */
public class MediaDesc
{
    public String path;
    public int width;
    public int height;
    public String duration;
    public String startTime;
    public String endTime;
    public String qscale;
    public String videoCodec;
    public String audioCodec;
    public int audioBitrate;
    public boolean hasAudio;
}
