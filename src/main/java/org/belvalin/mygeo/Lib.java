/*
 * Helpers shared by the app's screens: permission checks, menu navigation, the formatted date,
 * on-screen logging, an email chooser, the About dialog, raw text loading and the conversion from
 * decimal degrees to EXIF rationals. It keeps the context given to its constructor, which the
 * activities supply as the application context, and starts activities through it, hence the
 * NEW_TASK flags. Settings such as "alert" and "date_format" come from default preferences, while
 * "date", "lat", "lon" and "template" live in the named preferences file.
 */
package org.belvalin.mygeo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Lib extends Main {

    Dialog dialog;
    private final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.READ_MEDIA_IMAGES",
    };

    private final Context context;

    public Lib(Context context){

        this.context = context;

    }

    /**
     * Returns false at the first permission not granted, so the result is true only when all four
     * are held.
     */
    public boolean allPermissionsGranted(){
        for (String permission : REQUIRED_PERMISSIONS){
            if(ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED){
                    return false;
            }
        }
        return true;
    }
    public void request_permission(Activity act){
        ActivityCompat.requestPermissions(
                act,
                REQUIRED_PERMISSIONS,0);

        ActivityCompat.requestPermissions(
                act,
                REQUIRED_PERMISSIONS, 1);

        ActivityCompat.requestPermissions(
                act,
                REQUIRED_PERMISSIONS,2);

        ActivityCompat.requestPermissions(
                act,
                REQUIRED_PERMISSIONS,3);

    }

    /**
     * packageContext builds the intents and the dialog, while this.context starts the activities,
     * which needs NEW_TASK when it is not an activity.
     */
    public Boolean drop_menu(MenuItem item, Context packageContext) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.main) {
            Intent intent = new Intent(packageContext, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.settings) {
            Intent intent = new Intent(packageContext, Setting.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            return true;
        }else if(item.getItemId() == R.id.edit_template){
            Intent intent = new Intent(packageContext, Editor.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            return true;
        }else if (item.getItemId() == R.id.about) {
            // Gets the caller's context because a Dialog can only be shown with an activity
            // context.
            create_dialog(packageContext);
            return true;
        } else if (item.getItemId() == R.id.contact) {
             send_email();
             return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public Boolean get_alert(Context packageContext){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(packageContext);
        return sharedPref.getBoolean("alert", false);
    }

    /**
     * Returns the date last stored by save_date_data, or "" if it never ran.
     */
    public String get_saved_date_data(Context packageContext) {
        SharedPreferences sharedPref = packageContext.getSharedPreferences(
                packageContext.getResources().getString(R.string.preference_file_key)
                , Context.MODE_PRIVATE
        );

        return sharedPref.getString("date", "");
    }

    /**
     * Stores the current time, formatted with the user's chosen pattern, under "date"; Camerax
     * reads it back as the template's third value.
     */
    public void save_date_data(Context packageContext){
        String value = get_date(packageContext);
        SharedPreferences sharedPref = packageContext.getSharedPreferences(
                packageContext.getResources().getString(R.string.preference_file_key)
                , Context.MODE_PRIVATE
        );
        SharedPreferences.Editor  editor = sharedPref.edit();
        editor.putString("date", value);
        editor.apply();
    }

    public String get_date(Context packageContext){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(packageContext);
        // date_format is a 1-based position in the date_format array, stored as text; the default
        // "1" picks element 0 and "3" picks element 2.
        String date_format_num = sharedPref.getString("date_format","1");
        String date_pattern = packageContext.getResources().getStringArray(R.array.date_format)[Integer.parseInt(date_format_num) -1 ];
        SimpleDateFormat dateFormat = new SimpleDateFormat(date_pattern);
        long millis=System.currentTimeMillis();
        Date now = new Date(millis);
        return dateFormat.format(now);
    }

    /**
     * direction true appends at the bottom and false prepends at the top; every message also goes
     * to Logcat at error level.
     */
    public void log_me(String msg,EditText msg_log,boolean direction) {
        String AppName = "my-geo";
        String new_msg;
        String[] lines = msg_log.getText().toString().split("\n");
        // when log is exeed 100 lines, empty & restart
        int max_lines = 100;
        // Lines are counted by splitting on newlines; at 99 lines the message is added, while at
        // 100 or more the whole log is replaced by the new message alone.
        if(lines.length < max_lines){
            if(direction){
                new_msg = msg_log.getText() + msg + "\n";
            }else{
                // Each prepended entry brings its own leading newline, which separates it from the
                // older text after it.
                new_msg = "\n"+msg + msg_log.getText();
            }
        } else {
            new_msg = msg;
        }
        msg_log.setText(new_msg);
        Log.e(AppName,msg);
    }

    /**
     * Opens a mail chooser for a plain-text message and returns a short progress log; an
     * ActivityNotFoundException adds a failure line instead of propagating.
     */
    public String send_email(){

        String[] TO = {"support@app.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setDataAndType(Uri.parse("mailto:"), "text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from myGeo App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hey from myGeo App");

        String msg = "";
        try {
            msg += "...send email \n";
            msg += "... try send email \n";
            Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(chooser);
            return msg;
        } catch (ActivityNotFoundException ex) {
            msg += "...failed  send email \n";
            return msg;
        }

    }

    public void create_dialog(Context packageContext) {
        // Kept in a field so the close button's listener can dismiss it.
        dialog = new Dialog(packageContext);
        dialog.setTitle("About");
        dialog.setContentView(R.layout.about);

        String about_html = get_about();
        WebView about_view = dialog.findViewById(R.id.about_html);
        about_view.loadData(about_html, "text/html", "UTF-8");
        about_view.setBackgroundColor(Color.TRANSPARENT);

        Button btn_close = dialog.findViewById(R.id.btn_close);

        btn_close.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Inserts at the selection start, or at 0 when getSelectionStart gives -1, and the +3 skips
     * the three-character "{0}" or "{1}". For example, "ab" with the cursor at 1 becomes "a{0}b"
     * with the cursor at 4.
     */
    public void insert_into_editText(EditText editor,String placeholder){
        String initText = editor.getText().toString();
        int cursorPosition = Math.max(editor.getSelectionStart(),0);
        StringBuilder stringBuilder = new StringBuilder(initText);
        stringBuilder.insert(cursorPosition,placeholder);
        editor.setText(stringBuilder.toString());
        editor.setSelection(cursorPosition + 3);
    }
    public String get_template() {
        InputStream inputStream = context.getResources().openRawResource(R.raw.template);
        return get_text(inputStream);
    }

    public String get_about() {
        InputStream inputStream = context.getResources().openRawResource(R.raw.about);
        return get_text(inputStream);
    }

    /**
     * Decodes with the platform default charset and ends every line with "\n", so an empty stream
     * gives "" and a one-line "x" gives "x\n".
     */
    public String get_text(InputStream inputStream){
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        while (true) {
            try {
                if ((line = reader.readLine()) == null) break;
            } catch (IOException ignored) {
            }
            stringBuilder.append(line).append("\n");
        }
        try {
            reader.close();
        } catch (IOException ignored) {
        }
        return stringBuilder.toString();
    }


    /**
     * Converts a decimal degree value into an EXIF rational "deg/1,min/1,sec/1000" string.
     */
    String dec2DMS(double coord) {
        // The sign is dropped; Camerax records it in the GPS reference tags.
        coord = coord > 0 ? coord : -coord;
        // Each step truncates. 10.515625 gives 10 degrees; then 0.515625 × 60 = 30.9375 gives 30
        // minutes; then 0.9375 × 60000 = 56250. The result is "10/1,30/1,56250/1000", which is
        // 56.25 seconds.
        String sOut = (int) coord + "/1,";
        coord = (coord % 1) * 60;
        sOut = sOut + (int) coord + "/1,";
        coord = (coord % 1) * 60000;
        sOut = sOut + (int) coord + "/1000";
        return sOut;
    }

}
