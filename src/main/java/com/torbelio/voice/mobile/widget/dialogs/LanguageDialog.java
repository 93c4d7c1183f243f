package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.os.Build;

import com.torbelio.subtitle.SpeechLanguages;

import java.util.Locale;

/**
 * Picks the language to recognise speech in. The list is SpeechLanguages' table for the UI
 * locale (zh-CN, zh-TW, else the default one); each entry is "code:Label" and shows its label.
 * The listener gets the index into that same table.
 */
public class LanguageDialog {

    public interface OnSelectListener {
        void onSelected(int index);
    }

    private final Activity activity;
    private String title;
    private OnSelectListener listener;

    public LanguageDialog(Activity activity) {
        this.activity = activity;
    }

    public LanguageDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public LanguageDialog setOnLanguageSelectedListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog() {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? activity.getResources().getConfiguration().getLocales().get(0)
                : activity.getResources().getConfiguration().locale;
        String[] entries;
        switch (locale.getLanguage() + "-" + locale.getCountry()) {
            case "zh-CN":
                entries = SpeechLanguages.ZH_CN;
                break;
            case "zh-TW":
                entries = SpeechLanguages.ZH_TW;
                break;
            default:
                entries = SpeechLanguages.EN_US;
                break;
        }
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            labels[i] = entries[i].substring(entries[i].indexOf(':') + 1);
        }
        SelectDialog.showItems(activity, title, labels, -1, (which, text) -> {
            if (listener != null) {
                listener.onSelected(which);
            }
        });
    }
}
