/*
 * Accepts file names containing both "[" and "]" unless they end in lowercase ".jpg"; the
 * directory is ignored.
 */
package tv.bellalia;

import java.io.File;
import java.io.FilenameFilter;

final class NonJpgBracketFilter implements FilenameFilter{
	@Override
	public boolean accept(File dir, String filename) {
		return ! filename.endsWith(".jpg")
				&& filename.contains("[") 
				&& filename.contains("]");
	}
}
