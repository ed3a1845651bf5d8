/*
 * Plays one whole session in a single method and prints each screen's toolbar title and log
 * instead of asserting. The steps depend on each other: the position fix is stored in preferences
 * for Camerax, Main's start queues the Camerax intent that is then built, Editor's save stores the
 * template the capture uses, and the executor barrier and looper drain come before the share is
 * read.
 */
package org.belvalin.mygeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

/**
 * Starts the app under Robolectric as the phone's launcher would (the README's start command),
 * answers the permission prompt with Allow, feeds one position fix, saves the default template,
 * presses the shutter and prints what the screens show. Not named *Test: the test command
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a phone the Pictures folder lies in the external storage, where external-path looks.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Resolves the launcher activity from the manifest rather than naming Main.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The permissions asked for in onCreate, answered below in the same order.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        show(main, R.id.logger);
        System.out.println("asks for: " + String.join(", ", asked) + "\n-- Allow");
        shadowOf(app).grantPermissions(asked);
        // One PERMISSION_GRANTED per permission, matching the four entries asked for.
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.914744);
        fix.setLongitude(107.609810);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        show(main, R.id.logger);

        // start queued Camerax, so it is the next started activity.
        Intent top = shadowOf(app).getNextStartedActivity();
        System.out.println("-- opens " + top.getComponent().getShortClassName());
        AppCompatActivity camera = Robolectric.buildActivity(Camerax.class, top).setup().get();
        shadowOf(camera).clickMenuItem(R.id.edit_template);
        Activity editor = Robolectric.buildActivity(Editor.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Saves the template the editor opened with, so the capture below uses it.
        editor.findViewById(R.id.btn_save).performClick();
        show(editor, R.id.logger);

        // Drops the Editor intent and anything else queued, so the next started activity is the
        // share chooser.
        shadowOf(app).clearNextStartedActivities();
        camera.findViewById(R.id.capture).performClick();
        // Same barrier as CameraxTest.shoot: the capture on the executor has run before the looper
        // is drained.
        ReflectionHelpers.<ExecutorService>getField(camera, "executor").submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        show(camera, R.id.msg);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("-- shares: " + share.getStringExtra(Intent.EXTRA_SUBJECT) + "\n"
                + share.getStringExtra(Intent.EXTRA_TEXT) + share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void show(Activity activity, int log) {
        // The cast assumes every screen passed in is an AppCompatActivity with a support action
        // bar.
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "\n"
                + ((EditText) activity.findViewById(log)).getText());
    }
}
