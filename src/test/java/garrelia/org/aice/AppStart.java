/*
 * Boots the app outside the test suite. start() brings up BackendServer and PlacesWebServer and
 * looks up the launcher activity through the package manager. It builds that activity with the
 * launch intent and drains the main looper. print() then walks the decor view depth-first and
 * writes each visible text or described image on its own line.
 */
package garrelia.org.aice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.PlacesWebServer;

/**
 * Starts the app on its host here: the stand-in servers, then the manifest's launcher activity
 * under Robolectric, and prints what its first screen shows. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        PlacesWebServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class name comes from the launch intent's component and is loaded by
        // reflection. asSubclass narrows it so buildActivity accepts it, and it throws
        // ClassCastException if the class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the callbacks posted during setup, so the printed screen includes what they
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getSimpleName() + ", which shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // The return comes before the child loop, so a hidden view hides its whole subtree from
        // the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so buttons print here with their marker. Empty texts and images
        // without a content description print nothing, but their children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  [image] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
