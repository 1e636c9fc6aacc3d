/*
 * Turns a push payload into system notifications, one kind per non-null argument, and reports each
 * posted notification as an analytics event. newNotify checks the version, package, video and link
 * arguments independently, so one call may post several notifications. Only when all four are null
 * does it post the plain message that opens ActivityCreateProject. Every notification uses the
 * same small and large icons and cancels itself when tapped. trackEvent is public and drops events
 * from listed test devices.
 */
package tv.bellalia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tv.bellalia.ActivityCommunity;
import tv.bellalia.ActivityCreateProject;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;

public class BellaLiaParseReceiver extends BroadcastReceiver {
    private static final String TAG = "BellaLiaParseReceiver";

    /**
     * Broadcasts are ignored; the work is done by the static newNotify.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
    }


    public static void newNotify(Context ctx, String title, String text, String videoid, String newversion, String packagename, String link) {


        // Decoded once and shared as the large icon by every branch below.
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_notification_large);

        //NEW VERSION AVAILABLE
        if (newversion != null ) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // With no stored name this is null, which never equals newversion, so the update
            // notice is posted; this method does not store the new version.
            String oldversion = preferences.getString("version-name", null);

            if (!newversion.equals(oldversion) ) {


                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens this app's own store page through the market scheme.
                intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pIntent =  PendingIntent.getActivity(ctx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


                //Builder
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                builder.setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                // Zero maximum with indeterminate false means no progress bar on the notification.
                builder.setProgress(0, 0, false);
                Notification build = builder.build();

                //Notify
                manager.notify(98765432, build);
                trackEvent(ctx, "notification", "notification-update", null);

            }
        }

        //PROMOTED APP AVAILABLE
        if (packagename != null ) {

            // These preference flags are set for the two listed package names even when no
            // notification follows.
            if (packagename.equals("com.animatives.bestbit")){
                UtilsBellaLia.setPreference(ctx, "BESTBIT_APP_READY", true);
            }
            if (packagename.equals("com.gallezo")){
                UtilsBellaLia.setPreference(ctx, "COMIC_APP_READY", true);
            }


            // The promotion is posted only if the user accepts notifications and the package is
            // not already installed.
            if (UtilsBellaLia.getPreferenceReceiveNotifiactions(ctx) && !UtilsBellaLia.isAppInstalled(packagename, ctx)){

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packagename));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pIntent =  PendingIntent.getActivity(ctx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


                //Builder
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                builder.setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                builder.setProgress(0, 0, false);
                Notification build = builder.build();

                //Notify
                manager.notify(9872342, build);
                trackEvent(ctx, "notification", "notification-"+packagename, null);

            }
        }

        //SHARED VIDEO
        if (videoid != null ) {
            // Video notifications need the YouTube app; without it this branch posts and tracks
            // nothing.
            boolean isAvaibale = UtilsBellaLia.isAppInstalled("com.google.android.youtube", ctx);
            if (isAvaibale){
                Intent intentVideo = new Intent(ctx, ActivityCommunity.class);
                intentVideo.setPackage(ctx.getPackageName());
                intentVideo.setClass(ctx, ActivityCommunity.class);
                intentVideo.putExtra("notify", true);
                // The video id travels to ActivityCommunity as an extra, next to the notify flag.
                intentVideo.putExtra("notifyvideoid", videoid);
                intentVideo.addFlags(0);
                PendingIntent pIntent =  PendingIntent.getActivity(ctx, 0, intentVideo, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


                //Builder
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                builder.setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                builder.setProgress(0, 0, false);
                Notification build = builder.build();

                //Notify
                manager.notify(987654321, build);
                trackEvent(ctx, "notification", "notification-newshare", null);

            }
        }

        //OPEN LINK
        if (link != null ) {

            // The link is parsed exactly as received and becomes the target of a plain view
            // intent.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntent =  PendingIntent.getActivity(ctx, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


            //Builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            builder.setProgress(0, 0, false);
            // Posted with the same notification id as the plain message branch, so a newer one of
            // those replaces the older on screen.
            Notification build = builder.build();

            //Notify
            manager.notify(987654312, build);
            trackEvent(ctx, "notification", "notification-link-"+packagename, null);

        }

        // PLAIN MESSAGE, SHOWN IN ActivityCreateProject
        if (videoid == null && newversion == null && packagename == null && link == null ) {


            // Reached only when all routing arguments are null, so just title and text travel as
            // extras; FLAG_CANCEL_CURRENT below drops any earlier matching pending intent so the
            // newest extras are delivered.
            Intent intent = new Intent(ctx, ActivityCreateProject.class);
            intent.putExtra("notify", true);
            intent.putExtra("notify_title", title);
            intent.putExtra("notify_text", text);
            intent.setPackage(ctx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


            //Builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            builder.setProgress(0, 0, false);
            Notification build = builder.build();

            //Notify
            manager.notify(987654312, build);
            trackEvent(ctx, "notification", "notification-dialog", null);
        }





    }

    public static void trackEvent(Context context, String category, String action, String label){
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Events are dropped when this device's ANDROID_ID is contained in Global.testingDeviceID.
        if (android_id != null && Global.testingDeviceID != null ) {
            if (Global.testingDeviceID.contains(android_id))
                return;
        }

        // Any exception while tracking is swallowed, so tracking cannot stop notification posting.
        try {
            // Trackers come only from a Global context; any other context sends nothing.
            if (context instanceof Global){
                Tracker tracker = ((Global)context).getAutoTracker();
                HitBuilders.EventBuilder hitBuilders = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label);
                tracker.send(hitBuilders.build());
                // The stop-motion variants also report the same event to the BellaLia tracker.
                if (((Global)context).isStopmotion() || ((Global)context).isStopmotionCN() ||((Global)context).isStopmotionEdu()) {
                    Tracker trackerBellaLia = ((Global) context).getTracker(Global.TrackerName.TRACKER_BELLALIA);
                    trackerBellaLia.send(hitBuilders.build());
                }



            }
        } catch (Exception e) {
        }
    }
}
