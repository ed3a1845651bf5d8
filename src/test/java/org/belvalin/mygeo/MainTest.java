/*
 * Checks Main's two start paths against Robolectric's location and permission shadows. fix
 * simulates a GPS location and drains the main looper so that Main's listener has run before any
 * assertion. With permissions granted, each fix must be stored, dated, logged newest-first and
 * toasted only once the alert preference is on; without them Main must only ask, and later fixes
 * must store nothing.
 */
package org.belvalin.mygeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Order matters: assertArrayEquals compares it with Main's request, and CameraxTest and
     * StartApp grant the same four.
     */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
            "android.permission.READ_MEDIA_IMAGES"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences data = app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Reaches only listeners registered for GPS_PROVIDER, which is the provider Main
        // registers.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedStartStoresEachFixAndOpensCamera() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Camerax.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        fix(10.5, -20.25);
        assertEquals("10.5", data.getString("lat", ""));
        assertEquals("-20.25", data.getString("lon", ""));
        assertTrue(data.getString("date", "").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The alert preference is unset at this point, so the fix is stored without a toast.
        assertNull(ShadowToast.getLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alert", true).apply();
        fix(-1.0, 2.0);
        assertEquals("-1.0", data.getString("lat", ""));
        assertEquals("2.0", data.getString("lon", ""));
        assertEquals("Lat/Long: -1.0,2.0", ShadowToast.getTextOfLatestToast());
        // The logger is prepended, so the second fix comes first, ahead of the first fix.
        assertTrue(((EditText) main.findViewById(R.id.logger)).getText().toString().startsWith("\nLat/Long: -1.0,2.0\nLat/Long: 10.5,-20.25"));
    }

    @Test
    public void withoutPermissionsAsksAndOpensNoCamera() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED; Main checks the real state anyway, which is
        // still ungranted.
        main.onRequestPermissionsResult(3, PERMISSIONS, new int[]{-1, -1, -1, -1});
        // Every started intent must be a permission request; an Intent for Camerax here would fail
        // the test.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
        fix(10.5, -20.25);
        // No listener was registered, so the simulated fix leaves lat unset.
        assertEquals("", data.getString("lat", ""));
    }
}
