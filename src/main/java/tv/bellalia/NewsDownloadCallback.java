/*
 * Ion callback for the news download. A result updates the pager through processNewsJson, which
 * also asks for the native ad. It is then written to the cache file that prepareNews reads at the
 * next start.
 */
package tv.bellalia;

import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

class NewsDownloadCallback implements FutureCallback<String> {
	final ActivityCreateProject activity;
	final File newsTemp;

	NewsDownloadCallback(ActivityCreateProject activity, File newsTemp) {
		this.activity = activity;
		this.newsTemp = newsTemp;
	}

	public void onCompleted(Exception e, String myResult) {
		// A failed download gives a null result, and the shown news and the cache stay as they
		// were.
		if (myResult == null) {
			return;
		}

		this.activity.trackEvent("start", "start-getNews", null, 1L);
		Log.i(ActivityCreateProject.TAG, "start-getNews");

		this.activity.processNewsJson(myResult, true);

		try {
			// The text is cached as received, after the pager has been updated.
			PrintWriter out = new PrintWriter(newsTemp);
			out.write(myResult);
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
