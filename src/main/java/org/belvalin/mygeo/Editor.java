/*
 * Edits the share-message template kept under "template" in the app's named preferences, which
 * Camerax fills through MessageFormat when sharing a photo. The field starts with the saved
 * template or the raw default. Clear, Reset and the placeholder buttons change only the field, and
 * only Save writes it back.
 */
package org.belvalin.mygeo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Editor extends AppCompatActivity {

    Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lib = new Lib(getApplicationContext());
        setContentView(R.layout.activity_editor);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("myGeo - Edit Template");
        setSupportActionBar(toolbar);

        //log back to start activity when click icon
        toolbar.setNavigationOnClickListener(view -> {
            log_me("...click logo icon");
            Intent intent = new Intent(getApplicationContext(), Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        log_me("...get saved draft or default template");
        EditText editor = findViewById(R.id.editor);
        // The raw default is read only when no template has been saved.
        editor.setText(getApplicationContext()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString("template", lib.get_template())
        );

        //assign onClick to button save
        Button save = findViewById(R.id.btn_save);
        save.setOnClickListener(view -> {
            log_me("...save to preferences");
            String text = editor.getText().toString();
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    getString(R.string.preference_file_key)
                    , Context.MODE_PRIVATE
            );
            SharedPreferences.Editor  editor_pref = sharedPref.edit();
            editor_pref.putString("template", text);
            // apply stores asynchronously; Camerax reads the new text on its next capture.
            editor_pref.apply();
        });

        // assign onClick to button clear
        Button clear = findViewById(R.id.btn_clear);
        clear.setOnClickListener(view -> {
            log_me("...clear editor");
            // Empties only the field; the saved template stays until Save.
            editor.setText("");
        });

        // assign onClick to button reset
        Button reset = findViewById(R.id.btn_reset);
        reset.setOnClickListener(view -> {
            log_me("...reset and load default template");
            // Loads the bundled default, not the last saved text.
            editor.setText(lib.get_template());
        });

        // assign onClick to button latitude
        Button latitude = findViewById(R.id.btn_latitude);
        latitude.setOnClickListener(view -> {
            log_me("...insert latitude placeholder");
            // {0} is the first MessageFormat argument, which Camerax passes as latitude.
            lib.insert_into_editText(editor,"{0}");
        });

        // assign onClick to button longitude
        Button longitude = findViewById(R.id.btn_longitude);
        longitude.setOnClickListener(view -> {
            log_me("...insert longitude placeholder");
            // {1} receives longitude; the saved date is {2}, which has no button.
            lib.insert_into_editText(editor,"{1}");
        });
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
        // false puts each new message at the top of the log field.
        EditText msg_log = findViewById(R.id.logger);
        lib.log_me(msg,msg_log,false);
    }
}
