/*
 * Signs the package, asks the package manager which activity answers the launcher intent, then
 * builds that activity and brings it up. It walks the visible view tree from the content root,
 * printing one indented line per view. Last, it saves a picture of the screen through Host.shot.
 */
package tv.bellalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner, left out of the test run: it does the host's part, resolving the
 * launcher activity from the manifest and driving it to resumed, then prints what the screen
 * shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.signApp(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The query is limited to this package's MAIN/LAUNCHER filter; if the manifest declares no
        // launcher activity, the result is null and the next line throws.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // Sets the resolved class on the intent too, so the activity starts from an explicit
        // intent naming itself.
        launch.setClassName(app, launcher.activityInfo.name);
        Activity a = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Drains work posted during startup, so the printed tree and the picture show the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("app " + app.getPackageName() + ", screen " + a.getClass().getName());
        print(a.findViewById(android.R.id.content), "");

        Host.shot(a, "start");
        System.out.println("picture of the screen: " + new File("target/start.png").getAbsolutePath());
    }

    static void print(View v, String indent) {
        // A hidden or gone view is skipped together with its whole subtree, so only what the
        // screen shows is printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String line = indent + v.getClass().getSimpleName();
        // NO_ID is -1, so the positive check alone excludes it; only positive ids are turned into
        // resource entry names.
        if (v.getId() != View.NO_ID && v.getId() > 0)
            line += " #" + v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView)
            line += " \"" + ((TextView) v).getText() + "\"";
        System.out.println(line);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
