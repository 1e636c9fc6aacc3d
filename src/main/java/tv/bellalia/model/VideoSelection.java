package tv.bellalia.model;

import java.io.Serializable;

/**
 * A user's clip in a project (kept in videos.hashmap under the name of its thumbnail): the source
 * file, the part of it that is used and the speed it plays at.
 */
public class VideoSelection implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	/** Trim in milliseconds; a negative start means the whole clip is used. */
	public int trimStart = -1;
	public int trimEnd = 0;
	/** "0.25x", "0.5x", "1x", "2x" or "4x" */
	public String speed = "1x";
	public boolean keepAudio = true;

	public VideoSelection(String path) {
		this.path = path;
	}

	public void setTrim(int start, int end) {
		trimStart = start;
		trimEnd = end;
	}
}
