/*
 * Stand-in for the camera device, which Robolectric does not have: shadows of the CameraX calls
 * that reach the device, named in src/test/resources/robolectric.properties. Getting the camera
 * provider and binding use cases succeed without a device; takePicture writes a plain solid JPEG
 * frame, with the EXIF orientation that a back camera (sensor at 90 degrees) records for the
 * bound target rotation, to the options' file and calls back on the given executor.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class CameraStandIn {

    @Implements(ProcessCameraProvider.class)
    public static class ShadowProcessCameraProvider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(
                    ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            return null;
        }
    }

    @Implements(ImageCapture.class)
    public static class ShadowImageCapture {
        /** EXIF orientation of a back camera's frame by target rotation (Surface.ROTATION_*). */
        private static final int[] ORIENTATION = {ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_270,
                ExifInterface.ORIENTATION_ROTATE_180};

        @RealObject
        ImageCapture imageCapture;

        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                                   ImageCapture.OnImageSavedCallback callback) {
            File file = options.getFile();
            executor.execute(() -> {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap frame = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.DKGRAY);
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    ExifInterface exif = new ExifInterface(file);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            String.valueOf(ORIENTATION[imageCapture.getTargetRotation()]));
                    exif.saveAttributes();
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "cannot write " + file, e));
                    return;
                }
                callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
            });
        }
    }
}
