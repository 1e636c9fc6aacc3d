/*
 * Polls the server's health endpoint off the UI thread and, when the reply carries announcement
 * fields, posts system notifications about a featured video, a newer app version or the slideshow
 * app. doInBackground fetches and parses the JSON reply, then passes each field whose value is not
 * "0" to a check method. Each check method compares the value with one kept in the default
 * SharedPreferences, so a value already handled is not announced again, and then stores it.
 * newNotify picks the notification's target and ID from the title prefix and logs an analytics
 * event through trackEvent. onPostExecute reports the outcome on the main thread.
 */
package tv.bellalia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TaskCheckServerHealthAndNotification extends AsyncTask<Void, Void, Boolean>{
	
	public final static String TAG = "TaskCheckServerHealth";
    /**
     * Used for preferences, resources and system services. It is also tested in onPostExecute to
     * reach the app-wide health flag.
     */
    Context context;
	
	public TaskCheckServerHealthAndNotification(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(UtilsBellaLia.getServerUrl(context) + "/health");
		httpGet.setHeader("timestop", "true");
		
		try {
            // Runs on the background thread. Network or protocol failures land in the catch blocks
            // below and make the task return false.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder builder = new StringBuilder();
                // The reply is joined without line breaks. This is enough for the JSON parsing
                // below.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                inputStream.close();
                String result = builder.toString();
                // A 200 reply without "newshare" in its text still counts as healthy; no
                // notification is checked.
                if (result.contains("newshare")) {
                	JSONTokener jsonParser = new JSONTokener(result);						
					JSONObject json = (JSONObject) jsonParser.nextValue();
					
					// getString throws JSONException when a key is absent, so a reply missing
					// "version" or "slideshow" ends in the catch below and returns false. By then,
					// notifications for earlier keys may already have been posted.
					if (json.getString("newshare") != null && !json.getString("newshare").equals("0")) {
						checkNotifyNewShare(json.getString("newshare"));
					}
					if (json.getString("version") != null && !json.getString("version").equals("0")) {
						checkNotifyNewVersion(json.getString("version"));
					}
					if (json.getString("slideshow") != null && !json.getString("slideshow").equals("0")) {
						checkNotifySlideshowApp(json.getString("slideshow"));
					}
                }
            	return true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // Runs on every path, including returns and exceptions, so the client's connections
            // are released.
            httpClient.getConnectionManager().shutdown();
        }
		// Reached for non-200 status codes and for every caught exception.
		return false;
	}
 
	@Override
	protected void onPostExecute(Boolean result) {
		// Only an ActivityIAPBase context can publish the result to the shared serverHealthy flag.
		// For other contexts, the outcome is only logged.
		if (context instanceof ActivityIAPBase) ((ActivityIAPBase) context).Global().serverHealthy = result;
		if (result)
			Log.i(TAG, "server is ok");
		else
			Log.e(TAG, "server is down");
	}	
	
	public void checkNotifyNewShare(String videoId) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		// Null on first run, so the first non-"0" id always notifies.
		String vId = sf.getString("newshare", null);
		
            if (!videoId.equals(vId)) {
	        	// The id is shown as the notification text. newNotify only splits out a video id
	        	// when the text contains "||".
	        	newNotify(context, "BellaLia Featured video", videoId);
				sf.edit().putString("newshare", videoId).apply();
            }
	}
	
	public void checkNotifyNewVersion(String versionSV) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		String newUpdate = sf.getString("newupdate", null);
		String versionName = sf.getString("version-name", null);
		
        // Skips when the server version was already announced, or when it matches the stored
        // "version-name".
        if (!versionSV.equals(newUpdate) && !versionSV.equals(versionName)) {
			newNotify(context, "BellaLia Update available", "With new features and/or bug fixes");
			sf.edit().putString("newupdate", versionSV).apply();
        }
	}
	
	public void checkNotifySlideshowApp(String versionSV) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		String newSp = sf.getString("newslideshow", null);
		
		// The slideshow prompt is decided only once. The key is written whether or not the app was
		// installed, so later server values never trigger it again.
		if (newSp == null) {
			if (!UtilsBellaLia.isAppInstalled("tv.bellalia.slideshow", context))
				newNotify(context, "New BellaLia Slideshow app", "Simply create beautiful photo slideshow");
			else
				Log.i(TAG, "slideshow app installed");
			sf.edit().putString("newslideshow", versionSV).apply();
        }
	}
	
	/**
	 * The title prefix, not a parameter, decides whether tapping opens the store page for an
	 * update, the store page for the slideshow app, or ActivityCommunity for a new share.
	 */
	public static void newNotify(Context context, String title, String shortDescription) {
		Bitmap currentBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_notification_large);
		Intent intent;
		boolean Newupdate = false;
		boolean Newslideshow = false;

		if (title.startsWith("BellaLia Update available")) {//update
			intent =  new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://details?id=tv.bellalia"));
			Newupdate = true;
			trackEvent(context, "notification", "notification-update", null);
		} else if (title.startsWith("New BellaLia Slideshow app")) {//slideshow
			intent =  new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://details?id=tv.bellalia.slideshow"));
	        Newslideshow = true;
	        trackEvent(context, "notification", "notification-slideshow", null);
		} else {//new share
			intent = new Intent(context, ActivityCommunity.class);
	    	intent.putExtra("notify", true);
			// the video id may follow the text after "||"
			if (shortDescription.contains("||")) {
				// For example, "Sunset||abc123" gives the extra "abc123" and leaves "Sunset" as
				// the text. Anything after the first "||" becomes the id.
				String videoId = shortDescription.substring(shortDescription.indexOf("||") + 2);
				intent.putExtra("notifyvideoid", videoId);
				shortDescription = shortDescription.replace("||"+videoId, "");
			}
			trackEvent(context, "notification", "notification-newshare", null);
		}
		
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so its extras are the
		// ones delivered.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		mBuilder.setContentTitle(title)
				.setContentText(shortDescription)
				.setSmallIcon(R.drawable.logo_notification).setLargeIcon(currentBitmap)
				.setContentIntent(pendingIntent).setAutoCancel(true);

		mBuilder.setProgress(0, 0, false);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Each kind of notification uses its own fixed ID. A new notification of one kind replaces
		// the previous one of that kind without touching the others.
		if (Newupdate)
			mNotifyManager.notify(98765432, mBuilder.build());
		else if (Newslideshow)
			mNotifyManager.notify(9872342, mBuilder.build());
		else
			mNotifyManager.notify(987654321, mBuilder.build());
	}
	
	public static void trackEvent(Context context, String category,
            String action, String label) {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Devices whose Android ID is contained in Global.testingDeviceID send no events.
		if (android_id != null && Global.testingDeviceID != null) {
			if (Global.testingDeviceID.contains(android_id))
				return;
		}
		try {
			// Events are sent only when the passed context is the Global application object. When
			// newNotify is given an activity or another context, no event is sent.
			if (context instanceof Global) {
				Tracker t = ((Global)context).getAutoTracker();
			    // Build and send an Event.
			    HitBuilders.EventBuilder event_builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
					t.send(event_builder.build());
					
					// Stop-motion variants also send the same event to the BellaLia tracker.
					if (((Global)context).isStopmotion() || ((Global)context).isStopmotionCN() || ((Global)context).isStopmotionEdu()) {
						//send to another tracker
						t = ((Global)context).getTracker(Global.TrackerName.TRACKER_BELLALIA);
					    t.send(event_builder.build());
					}
			}
		} catch (Exception ne) { }
	}
}
