/*
 * Exercises the screens reached from the shared menu: Editor's buttons and saved template,
 * Setting's stored preferences, the menu's targets, the about dialog and the contact chooser.
 * JUnit builds a new instance for each test, so each test starts with a fresh Editor. menu clicks
 * an item on that Editor and returns the intent it started.
 */
package org.belvalin.mygeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The template editor, the settings and the menu that every screen shares. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lib lib = new Lib(app);
    private final Editor editor = Robolectric.buildActivity(Editor.class).setup().get();

    private Intent menu(int item) {
        shadowOf(editor).clickMenuItem(item);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void editorSavesClearsResetsAndInsertsPlaceholders() {
        EditText text = editor.findViewById(R.id.editor);
        assertEquals(lib.get_template(), text.getText().toString());
        text.setText("at ");
        // Cursor after "at ", so the latitude and longitude buttons insert "{0}" and then "{1}"
        // there, giving "at {0}{1}".
        text.setSelection(3);
        editor.findViewById(R.id.btn_latitude).performClick();
        editor.findViewById(R.id.btn_longitude).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        // Clear and reset only change the text field: the reopened Editor still loads the saved
        // "at {0}{1}".
        editor.findViewById(R.id.btn_clear).performClick();
        assertEquals("", text.getText().toString());
        editor.findViewById(R.id.btn_reset).performClick();
        assertEquals(lib.get_template(), text.getText().toString());
        // Log messages are prepended, so the last action, reset, is first.
        assertTrue(((EditText) editor.findViewById(R.id.logger)).getText().toString()
                .startsWith("\n...reset and load default template\n...clear editor\n...save to preferences"));
        Editor reopened = Robolectric.buildActivity(Editor.class).setup().get();
        assertEquals("at {0}{1}", ((EditText) reopened.findViewById(R.id.editor)).getText().toString());

        Toolbar toolbar = editor.findViewById(R.id.my_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is its ImageButton child; pressing it must start
            // Main with only FLAG_ACTIVITY_CLEAR_TOP.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    public void settingsStoreAlertAndDateFormatWhereLibReadsThem() {
        Setting setting = Robolectric.buildActivity(Setting.class, menu(R.id.settings)).setup().get();
        // Runs the fragment commit so that the preference list exists.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = setting.findViewById(android.R.id.list);
        // Item 0 toggles the alert switch on; item 1 opens the date-format list dialog.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        // Choice 3 is the format the last assertion expects, yyyy-MM-dd.
        formats.getListView().performItemClick(null, 3, 3);
        formats.dismiss(); // the choice posts this to a view that Robolectric never attaches
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lib.get_alert(app));
        lib.save_date_data(app);
        // save_date_data followed by get_saved_date_data must return today's date in that chosen
        // format.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), lib.get_saved_date_data(app));
    }

    @Test
    public void menuOpensScreens() {
        assertEquals(Main.class.getName(), menu(R.id.main).getComponent().getClassName());
        assertEquals(Setting.class.getName(), menu(R.id.settings).getComponent().getClassName());
        assertEquals(Editor.class.getName(), menu(R.id.edit_template).getComponent().getClassName());
    }

    @Test
    public void aboutShowsPageAndCloses() {
        shadowOf(editor).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        WebView page = about.findViewById(R.id.about_html);
        // The dialog's WebView must show exactly the HTML that Lib.get_about returns.
        assertEquals(lib.get_about(), shadowOf(page).getLastLoadData().data);
        about.findViewById(R.id.btn_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void contactOpensMailChooser() {
        // The contact item starts a chooser; the mail itself is the wrapped ACTION_SEND intent.
        Intent mail = menu(R.id.contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
