/*
 * Shows the entries of R.xml.settings in a framework PreferenceFragment under the toolbar. The
 * preferences save themselves to the default shared preferences, where Lib reads the alert switch
 * and the date format. The menu is handled by Lib.drop_menu, as in Main.
 */
package org.belvalin.mygeo;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The settings screen: the alert switch and the date_format choice, stored in the default
 * preferences where Lib reads them.
 */
public class Setting extends AppCompatActivity {

    Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lib = new Lib(getApplicationContext());
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("myGeo - Settings");
        setSupportActionBar(toolbar);
        // The framework fragment manager is needed because SettingFragment extends
        // android.preference.PreferenceFragment, not an androidx fragment; the commit runs later
        // on the main looper.
        getFragmentManager().beginTransaction().replace(R.id.settings, new SettingFragment()).commit();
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

    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // ScreensTest finds the alert switch first and the date-format list second in this
            // list.
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
