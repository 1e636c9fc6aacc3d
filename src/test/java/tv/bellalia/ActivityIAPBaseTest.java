/*
 * Robolectric tests that drive the shared purchase, sharing, permission, ad and project actions
 * from ActivityAtStart, and once from ActivityCommunity, by clicking views and reading back
 * toasts, the latest dialog, started intents, log lines, default shared preferences and Global's
 * fields. setUp signs the application through Host before any activity is built. start() builds a
 * new, fully set-up activity on each call. A later screen therefore sees only what an earlier one
 * left in Global or in preferences, which is how the Pro state is checked to carry over.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.stub.ReplacementServer;

/**
 * The base class's shared actions, on the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityIAPBaseTest {
    /**
     * JUnit makes a new empty folder before each test and removes it afterwards, so only the files
     * a test creates there are seen.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The running Robolectric application, cast to Global so tests can read and set fields such as
     * hasPro and tempFolder.
     */
    Global app;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        // Runs before any test builds an activity, so every activity in a test is created on the
        // application as Host.signApp leaves it.
        Host.signApp(app);
    }

    /**
     * setup() takes the activity through create, start and resume; each call returns a new
     * instance, which stands for the next screen a user would open.
     */
    ActivityAtStart start() {
        return Robolectric.buildActivity(ActivityAtStart.class).setup().get();
    }

    @Test
    public void promoCodeIsRefused() throws Exception {
        // The local server answers from stubs/data; it is stopped in finally so a failed assertion
        // does not leave it running into the next test.
        ReplacementServer server = Host.serve(app, new File("stubs/data"));
        try {
            ActivityAtStart a = start();
            a.findViewById(R.id.promobutton).performClick();
            // The latest alert dialog is the promo dialog, and the test expects its custom view to
            // be the EditText for the code.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(d).getView()).setText("FREE-PRO");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server's answer arrives asynchronously, so the test waits until some toast has
            // been shown before reading its text.
            Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.enter_promo_failed), Host.toast());
            // A refused code must leave both the stored promo flag and the in-memory hasPro false.
            assertFalse(UtilsBellaLia.getPromoOrNot(a));
            assertFalse(app.hasPro);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRedeemedCodeMakesTheNextScreenPro() {
        ActivityAtStart a = start();
        // Hands the callback a success reply directly, with a null first argument, without going
        // through a server; it is expected to show the promo confirmation dialog and set Pro.
        new PromoCodeCallback(a, a.getResources()).onCompleted(null, "Code FREE-PRO is redeemed.");
        assertEquals(a.getString(R.string.dialog_promo_msg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        // With hasPro now set, a newly built start screen is expected to hide both promo buttons.
        ActivityAtStart next = start();
        assertTrue(app.hasPro);
        assertEquals(View.GONE, next.findViewById(R.id.promobutton).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.promobutton2).getVisibility());
    }

    @Test
    public void upgradeDialogShowsTheProPriceAndStaysUnpaid() {
        ActivityAtStart a = start();
        a.findViewById(R.id.promobutton2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("$2.99", ((TextView) d.findViewById(R.id.textview_price_pro)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.purchase_draw_on_photos_container).getVisibility());
        // Pressing buy is expected to fail: once the looper has run, an "Error purchasing: " line
        // is logged under ActivityIAPBase.TAG, and Pro stays false both in memory and in the
        // PURCHASE_PRO preference.
        d.findViewById(R.id.purchase_pro_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(ActivityIAPBase.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("Error purchasing: ")));
        assertFalse(app.hasPro);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Global.PURCHASE_PRO, false));
    }

    @Test
    public void shareAppAndRate() {
        ActivityAtStart a = start();
        // Host.withText finds the view under the content root that shows the tell-friends label;
        // clicking it starts a chooser.
        Host.withText(a.findViewById(android.R.id.content), a.getString(R.string.start_tell_friends))
                .performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so it is unwrapped before its
        // action and text are checked; the text is the localized message, a space, then a fixed
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getString(R.string.app_tell_friends_msg_bellalia)
                + " https://www.youtube.com/watch?v=-AhPiHESd0Y", send.getStringExtra(Intent.EXTRA_TEXT));

        // Opens the rate dialog directly; accepting it is expected to start a market details
        // intent for tv.bellalia and to set the ALREADY_RATED preference.
        a.popDialogToRateAfterVideoCreated();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=tv.bellalia", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ALREADY_RATED", false));
    }

    @Test
    public void cameraPermissionAsksForStorageTooUntilGranted() {
        ActivityAtStart a = start();
        // With nothing granted, the method returns false and requests camera and write-storage
        // together under MY_PERMISSIONS_REQUEST_CAMERA.
        assertFalse(a.requestPermissionCameraIfNeeded());
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_CAMERA, r.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(r.requestedPermissions));

        // Once storage is granted, only the camera is requested and the result is still false;
        // with both granted, the method returns true.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(a.requestPermissionCameraIfNeeded());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(a.requestPermissionCameraIfNeeded());
    }

    @Test
    public void bannerLoadsNoAdAndNoneForProOrOffline() {
        // Three ActivityCommunity instances are built. Normally the container holds one child
        // FrameLayout with no children of its own. With Pro, or with no active network, it has no
        // child at all.
        FrameLayout banner = (FrameLayout) Robolectric.buildActivity(ActivityCommunity.class).setup().get()
                .findViewById(R.id.adview_container);
        assertEquals(1, banner.getChildCount());
        assertEquals(0, ((FrameLayout) banner.getChildAt(0)).getChildCount());

        // hasPro is read when the next activity is set up, so it is changed between builds and
        // reset before the offline case.
        app.hasPro = true;
        banner = Robolectric.buildActivity(ActivityCommunity.class).setup().get()
                .findViewById(R.id.adview_container);
        assertEquals(0, banner.getChildCount());

        app.hasPro = false;
        // A null active network info puts the device offline for the next build.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        banner = Robolectric.buildActivity(ActivityCommunity.class).setup().get()
                .findViewById(R.id.adview_container);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void projectsCountOnlyProjectFolders() throws Exception {
        // The projects folder is read only with read-storage granted; tempFolder points at the
        // rule's empty folder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.tempFolder = tmp.getRoot();
        // A loose file and a folder without the bracketed name pattern are expected not to count,
        // so the no-projects toast shows, yet the projects screen is still started.
        tmp.newFile("frame[1].jpg");
        tmp.newFolder("notes");
        ActivityAtStart a = start();
        a.onPreviousProjectsClick(null);
        assertEquals(a.getString(R.string.no_projects_alert), Host.toast());
        assertEquals(ActivityProjects.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Clears the earlier toast, so the null check below proves no new toast was shown.
        ShadowToast.reset();
        // A folder named like date_time[640][10] is expected to count as a project, so no toast
        // appears and the projects screen starts.
        tmp.newFolder("20200101_120000[640][10]");
        a.onPreviousProjectsClick(null);
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
