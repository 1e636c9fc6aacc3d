/*
 * Each incoming message is logged with its sender and every data entry, then the firebase_data
 * string is parsed as JSON and its short keys become the arguments of one newNotify call.
 */
package tv.bellalia.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM pushes and hands the "firebase_data" payload to BellaLiaParseReceiver.newNotify,
 * which decides which notifications to post.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // data-only messages carry no notification payload
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
        Map<String, String> data = remoteMessage.getData();
        if (data != null)
        {
            Log.d(TAG, "DATA:");
            for (Map.Entry<String, String> e : data.entrySet()) {
                String key = e.getKey();
                String msg = e.getValue();
                Log.d(TAG, key + ": " + msg);
            }

            // Messages without a firebase_data entry are only logged.
            String push = data.get("firebase_data");
            if (push != null)
            {
                try
                {
                    // Keys map as nt to title, nm to text, vid to video id, v to version, p to
                    // package and link to link; a missing key stays null, which newNotify reads as
                    // that kind being absent, so a payload holding only nt and nm produces the
                    // plain message.
                    JSONObject json = new JSONObject(push);
                    // DATA
                    String title = null;
                    if(json.has("nt")) {
                        title = json.getString("nt");
                    }
                    String text = null;
                    if(json.has("nm")) {
                        text = json.getString("nm");
                    }
                    String videoid = null;
                    if(json.has("vid")) {
                        videoid = json.getString("vid");
                    }
                    String version = null;
                    if(json.has("v")) {
                        version = json.getString("v");
                    }
                    String packagename = null;
                    if(json.has("p")) {
                        packagename = json.getString("p");
                    }
                    String link = null;
                    if(json.has("link")) {
                        link = json.getString("link");
                    }

                    BellaLiaParseReceiver.newNotify(this, title,text, videoid, version, packagename, link);
                }
                catch (JSONException e) {
                    // Malformed JSON is only printed and no notification is posted.
                    e.printStackTrace();
                }
            }
        }

    }




}
