/*
 * Starts the app: when Lib reports every permission granted, it registers this activity for GPS
 * updates and opens Camerax; otherwise it asks for them and waits for onRequestPermissionsResult.
 * Each fix is written as lat/lon strings to the preference file named by
 * R.string.preference_file_key, followed by Lib.save_date_data, a log line and, if Lib.get_alert
 * is true, a toast. Menu selections are all handed to Lib.drop_menu.
 */
package org.belvalin.mygeo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.location.LocationListenerCompat;

/**
 * The start activity: asks for the permissions that Lib requires; once they are granted it
 * follows the device's position, storing each fix as lat/lon with the date for Camerax, and
 * opens the camera screen.
 */
public class Main extends AppCompatActivity implements LocationListenerCompat {

    /**
     * Created first in onCreate; start, onLocationChanged, the menu and log_me all use it, so it
     * must exist before any of them runs.
     */
    Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lib = new Lib(getApplicationContext());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("myGeo - Start");
        setSupportActionBar(toolbar);

        // Granted on an earlier run: follow position at once, with no prompt.
        if(lib.allPermissionsGranted()){
            start();
        }else{
            log_me("...request permission");
            lib.request_permission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the real grant state and ignores requestCode and grantResults, so a partial
        // grant opens nothing.
        if(lib.allPermissionsGranted()){
            start();
        }
    }

    private void start() {
        log_me("...follow position");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // minTime 0 and minDistance 0 ask for every GPS fix; they are delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // Camerax opens right after registering, so fixes keep being stored while the camera
        // screen is on top.
        startActivity(new Intent(this, Camerax.class));
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key)
                , Context.MODE_PRIVATE
        );
        // Both keys go in one edit, so a reader sees lat and lon of the same fix.
        sharedPref.edit().putString("lat", lat).putString("lon", lon).apply();
        // MainTest expects this to store the fix time under "date" in the form yyyy/MM/dd HH:mm:ss
        // when no format is set.
        lib.save_date_data(getApplicationContext());
        String msg = "Lat/Long: " + lat + "," + lon;
        log_me(msg);
        // The log line above is written either way; only the toast depends on the alert switch.
        if(lib.get_alert(getApplicationContext())){
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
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

    private void log_me(String msg) {
        // false makes Lib put each message at the top, so the newest fix is shown first.
        EditText msg_log = findViewById(R.id.logger);
        lib.log_me(msg,msg_log,false);
    }
}
