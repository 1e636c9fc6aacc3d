// Stand-in for Firebase Remote Config (a Google service, not rebuilt here): a fetch reads the
// values that the local replacement server holds (GET UtilsBellaLia.getServerUrl + /remoteconfig,
// a JSON map), whatever the cache time asked for; activateFetched makes them the ones read, and
// the defaults answer for the rest.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import tv.bellalia.UtilsBellaLia;

public class FirebaseRemoteConfig {
    static FirebaseRemoteConfig instance;
    static final Executor executor = Executors.newSingleThreadExecutor();

    final Context context;
    final Map<String, String> defaults = new HashMap<>();
    final Map<String, String> active = new HashMap<>();
    Map<String, String> fetched;

    FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    /**
     * Ignores the settings in this stub, unlike Firebase, which keeps them and applies them to
     * later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Reads an XML resource of <entry><key>..</key><value>..</value></entry> elements. */
    public void setDefaults(int resourceId) {
        try {
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText().trim());
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("remote config defaults unreadable", e);
        }
    }

    /**
     * The cache time is ignored here and each call goes to the server, unlike Firebase, which
     * answers from its cache without a request while the last fetch is younger than
     * cacheExpirationSeconds.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final String url = UtilsBellaLia.getServerUrl(context) + "/remoteconfig";
        return Tasks.call(executor, new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    Map<String, String> values = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, json.getString(key));
                    }
                    synchronized (FirebaseRemoteConfig.this) {
                        fetched = values;
                    }
                } finally {
                    connection.disconnect();
                }
                return null;
            }
        });
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
