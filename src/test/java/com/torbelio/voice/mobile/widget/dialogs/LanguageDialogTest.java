/*
 * Checks LanguageDialog under Robolectric in two UI locales. A helper opens the dialog on a bare
 * activity, checks the title, copies the shown labels into a field and taps the second row. Each
 * test then compares the reported index and the labels with the SpeechLanguages table for that
 * locale. Because the helper fills the labels field, the helper must run before that field is
 * read.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.subtitle.SpeechLanguages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageDialogTest {

    /**
     * Returns every index the listener reported, so a single tap should yield exactly one entry.
     * The dialog must also dismiss itself after the tap.
     */
    private List<Integer> pickSecondLanguage(String title) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> picked = new ArrayList<>();
        new LanguageDialog(activity).setTitleText(title).setOnLanguageSelectedListener(picked::add).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_select_items);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tv_select_title)).getText().toString());
        labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        // Position 1 and id 1 select the second row. The clicked view is passed as null because
        // only the position and id are needed here.
        list.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        return picked;
    }

    private List<String> labels;

    /**
     * Keeps the text after the first colon of each table entry, so an entry "code:Name" gives
     * "Name". An entry with no colon would throw ArrayIndexOutOfBoundsException.
     */
    private static List<String> labelsOf(String[] entries) {
        List<String> list = new ArrayList<>();
        for (String entry : entries) {
            list.add(entry.split(":")[1]);
        }
        return list;
    }

    /** The players pick a speech language: labels of the UI locale's table, the index comes back. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void showsTheLocaleTableLabelsAndReportsTheIndex() {
        assertEquals(List.of(1), pickSecondLanguage("Language"));
        assertEquals(labelsOf(SpeechLanguages.EN_US), labels);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanLocaleShowsTheTaiwanTable() {
        // Under the zh-rTW qualifier the dialog must use the ZH_TW table rather than EN_US, and
        // the title is passed through unchanged.
        assertEquals(List.of(1), pickSecondLanguage("語言"));
        assertEquals(labelsOf(SpeechLanguages.ZH_TW), labels);
    }
}
