/*
 * Shows the back camera and, on each shutter press, saves a JPEG to Pictures/myGeo, turns it
 * upright using its EXIF orientation, stamps the time and the saved latitude and longitude on it,
 * adds GPS EXIF tags and opens a share chooser. startCamera gets the camera provider
 * asynchronously. bindPreview then runs on the main thread, binds the use cases and only after
 * that attaches the shutter handler. The save callback runs on a single background executor, reads
 * lat, lon and the template from the app's named preferences, and reports through log_me, which
 * posts its writes to the UI thread.
 */
package org.belvalin.mygeo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Camerax extends AppCompatActivity {

    Lib lib;
    PreviewView preview_view;
    /**
     * Looked up at the end of onCreate and given its click handler in bindPreview.
     */
    Button capture;
    Button flipCamera;
    Button toggleFlash;

    /**
     * A single background thread receives every takePicture callback, so the decoding, drawing,
     * EXIF writes and share all run off the UI thread, one shot at a time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Reads a string from the app's named preferences file and gives "" when the key was never
     * stored; the capture callback uses it for "lat" and "lon".
     */
    public String get_data(String key) {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key)
                , Context.MODE_PRIVATE
        );
        return sharedPref.getString(key, "");
    }


    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, which posts it after onCreate has finished, so
        // the capture field is already set when bindPreview reads it.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch(ExecutionException | InterruptedException e) {
                    log_me("...camera failed: " + e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Binds preview, analysis and capture for the back camera to this activity's lifecycle, so
     * CameraX opens and releases the camera as the activity starts and stops. The shutter handler
     * is attached afterwards because it needs this imageCapture.
     */
    void bindPreview(ProcessCameraProvider cameraProvider){

        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
        // The target rotation is read from the display only once, at bind time; it sets the
        // orientation that the callback later reads back from EXIF.
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation()).build();
        preview.setSurfaceProvider((this.preview_view = findViewById(R.id.cameraView)).getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.msg)).setText("");
                log_me("...click shutter");
                // The compact pattern names the file down to the millisecond, so two shots in the
                // same second keep their own files; the other pattern is for the stamped label.
                SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
                SimpleDateFormat labelFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                long millis=System.currentTimeMillis();
                // java.sql.Date extends java.util.Date, so SimpleDateFormat formats it from its
                // milliseconds; the file name is the press time as 17 digits plus ".jpg".
                Date date=new Date(millis);

                // set directory
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/myGeo");
                // Only the one folder level is created, and only when it is missing.
                if (!Files.exists(Paths.get(file.toString()))) {
                    file.mkdir();
                }

                // set filename
                String fileName = fileNameFormat.format(date)+".jpg";
                // CameraX writes this file first and the callback later overwrites it with the
                // rotated, stamped version, so one name serves the whole cycle.
                File rotated_file = new File(file.toString(), fileName);

                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(rotated_file).build();

                imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // Both are "" when no position was saved; the share text then carries
                        // empty coordinates and no GPS tags are written.
                        String lat = get_data("lat");
                        String lon = get_data("lon");
                        String date = lib.get_saved_date_data(getApplicationContext());
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                getString(R.string.preference_file_key)
                                , Context.MODE_PRIVATE
                        );
                        // Unlike Editor, which falls back to the raw default template, this reads
                        // "" when nothing was saved, so the share text stays empty until a
                        // template is saved.
                        String share_template = sharedPref.getString("template", "");
                        String share_subject = MessageFormat.format("{0},{1}",lat,lon);
                        // {0}, {1} and {2} in the template receive lat, lon and the saved date,
                        // matching the placeholders Editor inserts; under MessageFormat rules a
                        // single quote starts quoted text.
                        String share_message = MessageFormat.format(share_template, lat,lon,date);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,share_subject);
                        shareIntent.putExtra(Intent.EXTRA_TEXT,share_message);

                        // imagenya dirotate dulu
                        int rotate;
                        ExifInterface ei;
                        try {
                            ei = new ExifInterface(rotated_file);
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);

                            // Only the three pure rotations are handled; normal, missing and
                            // mirrored values all map to 0 degrees.
                            switch(orientation) {

                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotate = 90;
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotate = 180;
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotate =  270;
                                    break;
                                default:
                                    rotate = 0;
                                    break;

                            }

                        } catch (IOException e) {
                            // A failed EXIF read ends the callback with an unchecked exception on
                            // the executor thread, so no stamp, GPS tags or share follow.
                            throw new RuntimeException(e);
                        }
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        BitmapFactory.Options opt=new BitmapFactory.Options();
                        // The bitmap must be mutable because createBitmap may return the source
                        // itself when rotate is 0, and the Canvas below can only draw on a mutable
                        // bitmap.
                        opt.inMutable=true;
                        opt.inDensity=0;
                        Bitmap bmpSrc = BitmapFactory.decodeFile(rotated_file.getPath(),opt);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(
                                bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), matrix, true);

                        // write text
                        Canvas canvas = new Canvas(rotatedBitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(150);

                        log_me(String.valueOf(canvas.getHeight()));
                        log_me(String.valueOf(canvas.getWidth()));
                        String image_desc = "Lat/Long: "+lat+","+lon;
                        // The stamped time is taken when the save completes, not at the shutter
                        // press, and shows minutes at most.
                        long millis=System.currentTimeMillis();
                        Date stampDate = new Date(millis);
                        String date_label = "Date: "+labelFormat.format(stampDate);
                        // Baselines sit 250 and 50 pixels above the bottom edge, 50 pixels from
                        // the left, leaving 200 pixels between 150-pixel lines; on a
                        // 3000-pixel-high image they fall at 2750 and 2950.
                        canvas.drawText(date_label,50,canvas.getHeight() - 250,paint);
                        canvas.drawText(image_desc,50,canvas.getHeight() - 50, paint);

                        //save bitmap ke file
                        try (FileOutputStream out = new FileOutputStream(rotated_file)) {
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            // simpan lat long ke metadata
                            if(!Objects.equals(lon, "") && !lat.isEmpty()) {
                                ExifInterface exif = new ExifInterface(rotated_file);
                                exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION,date_label+"|"+image_desc);
                                // dec2DMS writes only the magnitude, so the sign travels in the
                                // N/S and E/W reference tags below.
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lib.dec2DMS(Double.parseDouble(lat)));
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lib.dec2DMS(Double.parseDouble(lon)));
                                if(Double.parseDouble(lat)>0){
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,"N");
                                }else{
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,"S");
                                }
                                if(Double.parseDouble(lon)>0){
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,"E");
                                }else{
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,"W");
                                }
                                exif.saveAttributes();
                            }
                        }catch (IOException e){
                            e.printStackTrace();
                        }

                        //share intent
                        Uri uriToImage = FileProvider.getUriForFile(context, "org.belvalin.mygeo", rotated_file);
                        // Each activity able to receive the share intent is granted read and write
                        // access to the content URI, since the chooser hands it to another app.
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, uriToImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                        startActivity(Intent.createChooser(shareIntent, "Share Image"));
                    }

                    @Override
                    public void onError(ImageCaptureException error) {
                        log_me("...error");
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lib = new Lib(getApplicationContext());
        setContentView(R.layout.camerax);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("myGeo - Main");
        setSupportActionBar(toolbar);
        // Nothing here requests permissions; without all of them the camera is never bound and the
        // shutter gets no handler.
        if(lib.allPermissionsGranted()){
            startCamera();
        }

        this.capture =  findViewById(R.id.capture);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return lib.drop_menu(item, this);
    }

    /**
     * true makes the log append newest lines at the bottom. The capture callback logs from the
     * executor's thread, so the field is written on the UI thread.
     */
    private void log_me(String msg) {
        EditText msg_log = findViewById(R.id.msg);
        runOnUiThread(() -> lib.log_me(msg,msg_log,true));
    }
}
