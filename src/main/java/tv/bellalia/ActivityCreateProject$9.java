package tv.bellalia;

import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

class ActivityCreateProject$9 implements FutureCallback<String> {
	final ActivityCreateProject this$0;
	final File val$newsTemp;

	ActivityCreateProject$9(ActivityCreateProject this$0, File file) {
		this.this$0 = this$0;
		this.val$newsTemp = file;
	}

	/**
	 * A null result, whether from an error or an empty response, is ignored. The JSON is processed
	 * before it is cached in newsTemp, so an exception during processing skips the write.
	 */
	public void onCompleted(Exception e, String myResult) {
		if (myResult == null) {
			return;
		}

		this.this$0.trackEvent("start", "start-getNews", null, 1L);
		Log.i(ActivityCreateProject.TAG, "start-getNews");

		this.this$0.processNewsJson(myResult, true);

		try {
			PrintWriter out = new PrintWriter(val$newsTemp);
			out.write(myResult);
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
