/*
 * Drives LineEditingActivity the way the list panel's add button opens it: with a title and the
 * path of a script file that does not exist yet. One test checks the name field's prefill and its
 * cap counted in half-width units. It also checks saving into linesDir under the typed name,
 * selecting the saved script in TelePromptPrefs, and refusing a name already taken. The other test
 * imports text through the document picker. LineListWindow.collectFiles shows which files ended up
 * in the scripts folder.
 */
package com.torbelio.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.solvifen.media.storage.StoragePaths;
import com.torbelio.mike.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineEditingActivityTest {
    private Application app;
    private File linesDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        linesDir = new File(StoragePaths.linesDir);
        // The scripts folder may not exist yet in a fresh environment, and the editor saves into
        // it.
        linesDir.mkdirs();
    }

    /** The list panel's "add" opens the editor with a new, not yet existing file. */
    private LineEditingActivity openEditor(File file) {
        Intent intent = new Intent(app, LineEditingActivity.class)
                .putExtra(LineEditingActivity.EXTRA_EDIT_TITLE, app.getString(R.string.create_lines))
                .putExtra(LineEditingActivity.EXTRA_FILE_PATH, file.getPath());
        return Robolectric.buildActivity(LineEditingActivity.class, intent).setup().get();
    }

    /**
     * Names of the script files collectFiles finds in linesDir, in the order it returns them.
     */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (File f : LineListWindow.collectFiles(StoragePaths.linesDir, new ArrayList<>())) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void savesANewScriptUnderItsCappedName() throws Exception {
        LineEditingActivity editor = openEditor(new File(linesDir, "20261216_120000.txt"));
        EditText name = editor.findViewById(R.id.lines_name);
        EditText content = editor.findViewById(R.id.lines_content);
        // The name field starts with the file name minus .txt.
        assertEquals("20261216_120000", name.getText().toString());

        name.setText("");
        // An empty name disables saving.
        assertFalse(editor.findViewById(R.id.save).isEnabled());
        // 28 half-width characters at most (each other character counts 2).
        name.setText("Opening speech for the annual meeting");
        // "Opening speech for the annua" is exactly 28 characters, so everything after it is cut.
        assertEquals("Opening speech for the annua", name.getText().toString());
        name.setText("开幕致辞开幕致辞开幕致辞开幕致辞");
        // Each Chinese character counts 2, so 14 of the 16 fit into 28 units.
        assertEquals("开幕致辞开幕致辞开幕致辞开幕", name.getText().toString());
        name.setText("Opening");
        content.setText("Good evening everyone.");
        editor.findViewById(R.id.save).performClick();

        // The file is named after the typed name plus .txt, not after the path the editor was
        // opened with.
        File saved = new File(linesDir, "Opening.txt");
        assertEquals("Good evening everyone.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Saving selects the new script for the teleprompter.
        assertEquals(saved.getPath(), TelePromptPrefs.getPath());
        // Only the saved file exists; the timestamp path was never written.
        assertEquals(List.of("Opening.txt"), listed());

        // A second script may not take an existing name, trailing spaces included.
        LineEditingActivity second = openEditor(new File(linesDir, "20261216_120500.txt"));
        ((EditText) second.findViewById(R.id.lines_name)).setText("Opening ");
        second.findViewById(R.id.save).performClick();
        // Runs whatever the refused save posts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The first script's content is unchanged and no second file appears.
        assertEquals("Good evening everyone.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of("Opening.txt"), listed());
    }

    @Test
    public void importFillsTheTextFromTheChosenFile() throws Exception {
        File external = new File(app.getCacheDir(), "speech.txt");
        Files.write(external.toPath(), "line one\nline two".getBytes(StandardCharsets.UTF_8));
        LineEditingActivity editor = openEditor(new File(linesDir, "20261216_120000.txt"));

        editor.findViewById(R.id.import_locally).performClick();
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Answers the picker request with the file's URI, as if the user had chosen it.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(external)));

        // Each imported line ends with a newline, including the last.
        assertEquals("line one\nline two\n", ((EditText) editor.findViewById(R.id.lines_content)).getText().toString());
        // Importing fills the editor but writes no script file.
        assertTrue(listed().isEmpty());
    }
}
