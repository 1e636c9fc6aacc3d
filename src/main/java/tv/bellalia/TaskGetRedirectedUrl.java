/*
 * Finds where a URL redirects to by sending one GET whose redirects are not followed, then shows
 * the original and resolved URLs as toasts. doInBackground stores both in fields that
 * onPostExecute reads on the UI thread, and logs the status and every header on the way. The Long
 * result is 0 on every path and is not used, and the progress step shows nothing.
 */
package tv.bellalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.bellalia.view.ToastCustomed;

public class TaskGetRedirectedUrl extends AsyncTask<String, Float, Long>{

	public static final String TAG = "TaskGetRedirectedUrl";
	
	String download_url;
	String redirectURL;
	
	private Activity act = null;

	public TaskGetRedirectedUrl(Activity a) {
		act = a;
	}
	
	@Override
	protected Long doInBackground(String... download_url_params) {
		// Any count other than one leaves both fields null, so the toasts show "null".
		if (download_url_params.length != 1) return 0L;
		
		try{
			update();

			DefaultHttpClient httpClient = null;
			try {
				httpClient = new DefaultHttpClient();
				download_url = download_url_params[0];

				Header header;
				redirectURL = null;

				HttpGet httpGetMain = new HttpGet(download_url);
				// The redirect itself is answered here, so the client must not follow it.
				HttpClientParams.setRedirecting(httpGetMain.getParams(), false);
				HttpResponse httpResponse;

				httpResponse = httpClient.execute(httpGetMain);

		        /** print all headers*/
				Log.i(TAG,"getStatusCode: " + httpResponse.getStatusLine().getStatusCode());
		        org.apache.http.Header[] headers = httpResponse.getAllHeaders();

		        for(org.apache.http.Header head : headers){
		        	Log.i(TAG, "header: " + head.getName() + " - "+ head.getValue());
		        }

				// Location is read for 302, 301 and also 200. Any other status, or a missing
				// Location header, leaves redirectURL null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					header = httpResponse.getFirstHeader("Location");

					if (header != null && header.getValue() != null){
						redirectURL = header.getValue();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down whether or not the request failed.
				if (httpClient != null) httpClient.getConnectionManager().shutdown();
			}
		}catch (Exception e){e.printStackTrace();}

		return 0L;
	}
	
	/**
	 * Publishes 0 once; onProgressUpdate ignores it.
	 */
	public void update(){
		publishProgress(0f);
	}
	@Override
	protected void onProgressUpdate(Float... prog_value) {
	}
	
	/** on return result*/
  @Override
  protected void onPostExecute(final Long result) {
		  Log.i(TAG,""+download_url);
		  Log.i(TAG,""+redirectURL);


		  ToastCustomed.makeText(act,"download_url: "+download_url, Toast.LENGTH_SHORT).show();
		  ToastCustomed.makeText(act,"redirectURL: "+redirectURL, Toast.LENGTH_SHORT).show();
  }
}
