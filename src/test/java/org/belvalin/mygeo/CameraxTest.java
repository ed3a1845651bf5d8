/*
 * Drives Camerax under Robolectric with the shadowed CameraX classes. Each test stores a position,
 * presses the shutter, waits for the capture to finish and then inspects the saved JPEG and the
 * share intent. setUp points external storage at the folder above Pictures, grants the permissions
 * from MainTest and stores a fixed template and date so that the shared text is predictable. shoot
 * is the common path: write lat/lon, click, wait on the activity's executor, drain the main
 * looper, then unwrap the chooser.
 */
package org.belvalin.mygeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class CameraxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "myGeo");
    private Camerax camera;

    @Before
    public void setUp() {
        // On a phone the Pictures folder lies in the external storage, where external-path looks.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        // Empties FileProvider's static cache, so the paths are resolved again against this test's
        // storage directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Without these grants Camerax would not find the permissions it needs.
        shadowOf(app).grantPermissions(MainTest.PERMISSIONS);
        // With "{0} {1} {2}" and date "today", the shared text becomes "lat lon today", e.g. "-6.5
        // -107.25 today".
        app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).edit()
                .putString("template", "{0} {1} {2}").putString("date", "today").apply();
        camera = Robolectric.buildActivity(Camerax.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the shutter, waits for the capture callback and returns what it shared. */
    private Intent shoot(String lat, String lon) throws Exception {
        // Written where Main stores each fix, which is where Camerax reads the position at capture
        // time.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).edit()
                .putString("lat", lat).putString("lon", lon).apply();
        camera.findViewById(R.id.capture).performClick();
        // Blocks until an empty task on the activity's executor has run, a barrier behind the
        // capture work queued there before it.
        ReflectionHelpers.<ExecutorService>getField(camera, "executor").submit(() -> { }).get();
        // Runs the callbacks that the capture posted to the main thread, including starting the
        // share.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share is wrapped in a chooser under EXTRA_INTENT; null means nothing was started,
        // which failedCaptureLogsError relies on.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shutterSavesUprightStampedGeotaggedPhotoAndSharesIt() throws Exception {
        Intent share = shoot("-6.5", "-107.25");
        // The folder holds just this one photo because each test gets fresh storage.
        File photo = folder.listFiles()[0];
        assertTrue(photo.getName().matches("\\d{17}\\.jpg"));
        assertEquals(FileProvider.getUriForFile(app, "org.belvalin.mygeo", photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("-6.5,-107.25", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("-6.5 -107.25 today", share.getStringExtra(Intent.EXTRA_TEXT));

        // The stand-in's landscape frame, recorded as turned by 90 degrees, comes out portrait.
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // The shadowed capture writes a 1600x1200 frame tagged ROTATE_90, so 1200 wide by 1600
        // high shows Camerax applied the rotation.
        assertEquals(1200, picture.getWidth());
        assertEquals(1600, picture.getHeight());
        int white = 0;
        // Samples every 4th pixel in the bottom 300 rows, 75 x 300 = 22500 points, reading the
        // blue byte.
        for (int y = 1300; y < 1600; y += 4) {
            for (int x = 0; x < 1200; x += 4) {
                if ((picture.getPixel(x, y) & 0xff) > 200) white++;
            }
        }
        // More than 100 bright points there means text was drawn over the dark grey frame.
        assertTrue("stamped", white > 100);
        // A point near the top keeps the frame's dark grey, below 100, so the stamp stays in the
        // bottom strip.
        assertTrue((picture.getPixel(600, 200) & 0xff) < 100);

        ExifInterface exif = new ExifInterface(photo);
        // Magnitudes only: -6.5 is 6 degrees, 0.5 x 60 = 30 minutes, 0 seconds; -107.25 is 107
        // degrees and 0.25 x 60 = 15 minutes. The sign moves into the S and W refs.
        assertEquals("6/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("107/1,15/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertTrue(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION).matches("Date: .+\\|Lat/Long: -6.5,-107.25"));
    }

    @Test
    public void positiveCoordinatesAreNorthAndEast() throws Exception {
        shoot("48.5", "2.25");
        ExifInterface exif = new ExifInterface(folder.listFiles()[0]);
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }

    @Test
    public void withoutPositionPhotoIsSharedWithoutGpsTags() throws Exception {
        Intent share = shoot("", "");
        // Empty lat and lon still join as "," in the subject.
        assertEquals(",", share.getStringExtra(Intent.EXTRA_SUBJECT));
        ExifInterface exif = new ExifInterface(folder.listFiles()[0]);
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertNull(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
    }

    @Test
    public void failedCaptureLogsError() throws Exception {
        // A file where the folder should be: the photo can't be written.
        assertTrue(folder.getParentFile().mkdirs() | folder.createNewFile());
        assertNull(shoot("1", "2"));
        assertTrue(((EditText) camera.findViewById(R.id.msg)).getText().toString().endsWith("...error\n"));
    }
}
