/*
 * Checks three Lib helpers directly on the application context: the degrees/minutes/seconds text
 * used for EXIF GPS tags, logging into an EditText, including its restart at a hundred lines, and
 * inserting text at the cursor.
 */
package org.belvalin.mygeo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Selection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lib lib = new Lib(app);

    @Test
    public void dec2DMSWritesMagnitudeAndTruncates() {
        // 30.515625 gives 30 degrees; 0.515625 x 60 = 30.9375 gives 30 minutes; 0.9375 x 60 =
        // 56.25 seconds, written as 56250/1000.
        assertEquals("30/1,30/1,56250/1000", lib.dec2DMS(-30.515625));
        // 0.0002777 x 3600 = 0.99972 seconds comes out as 999/1000, so thousandths are truncated,
        // not rounded.
        assertEquals("0/1,0/1,999/1000", lib.dec2DMS(0.0002777));
    }

    @Test
    public void logMeAppendsOrPrependsAndRestartsAtHundredLines() {
        EditText bottom = new EditText(app);
        lib.log_me("a", bottom, true);
        lib.log_me("b", bottom, true);
        assertEquals("a\nb\n", bottom.getText().toString());
        EditText top = new EditText(app);
        // With false each message goes in front with a leading newline, so two calls give
        // "\nb\na".
        lib.log_me("a", top, false);
        lib.log_me("b", top, false);
        assertEquals("\nb\na", top.getText().toString());
        // 99 lines plus "z" make exactly 100; the next call starts the log over with only "new",
        // with no newline.
        bottom.setText("x\n".repeat(99));
        lib.log_me("z", bottom, true);
        assertEquals(100, bottom.getText().toString().split("\n").length);
        lib.log_me("new", bottom, true);
        assertEquals("new", bottom.getText().toString());
    }

    @Test
    public void insertWithoutCursorGoesToStart() {
        EditText editor = new EditText(app);
        editor.setText("abc");
        // With no selection the text goes to position 0, and the cursor ends after it at 3, the
        // length of "{1}".
        Selection.removeSelection(editor.getText());
        lib.insert_into_editText(editor, "{1}");
        assertEquals("{1}abc", editor.getText().toString());
        assertEquals(3, editor.getSelectionStart());
    }
}
