package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.example.flac.GoogleSpeechEngine;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.peldetia.bean.FileBean;
import com.sun.net.httpserver.HttpServer;
import com.torbelio.mike.R;
import com.torbelio.subtitle.Media;
import com.torbelio.subtitle.SpeechLanguages;
import com.torbelio.subtitle.SrtUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** Speech to subtitles from the audio player: each of the recording's spoken phrases becomes a cue in its .srt; its length stays. */
@RunWith(RobolectricTestRunner.class)
public class ActAudioPlayerSpeechTest {
    private static HttpServer internet;
    private static Media.SpeechServer speech;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The reachability check asks a page on this machine (it answers 200), recognition the speech stand-in. */
    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 asks the system for a free port; the real port is read back when the property is
        // set.
        internet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        internet.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        internet.start();
        // The property is cleared in stopServers so later test classes do not inherit this
        // address.
        System.setProperty("app.reachability.url", "http://127.0.0.1:" + internet.getAddress().getPort() + "/");
        speech = new Media.SpeechServer();
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("app.reachability.url");
        internet.stop(0);
        speech.close();
    }

    @Test
    public void speechToSubtitlesWritesTheSrtWithACuePerPhrase() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(GoogleSpeechEngine.URL_SETTING, speech.base() + "/speech-api/v2/recognize?client=chromium&lang=")
                .apply();
        // The two phrases given here are the texts the cue assertion expects, in the same order.
        File audio = Media.speech(tmp.getRoot(), "see you tomorrow", "two three");
        FileBean bean = new FileBean();
        bean.setFilePath(audio.getPath());
        bean.setName("speech");
        bean.setDuration(Media.durationMs(audio));
        // The id returned by save is stored on the bean so the stored duration can be looked up
        // after recognition.
        bean.setId(RecordingRepository.getInstance().save(bean));
        AudioFakes.registerPlayable(RuntimeEnvironment.getApplication(), audio.getPath(), Media.durationMs(audio));
        ActAudioPlayer player = Robolectric.buildActivity(ActAudioPlayer.class, ActWorksTest.openFromList(audio.getPath())).setup().get();

        // Online, the player offers the recognition languages; the user picks English (US).
        player.findViewById(R.id.get_t).performClick();
        // The language list appears only after the online check, so the wait polls for a dialog
        // that holds lv_select_items.
        Media.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items) != null, 20);
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items);
        // The position is looked up in SpeechLanguages.EN_US instead of hard-coded, so reordering
        // the array does not break the pick.
        int english = Arrays.asList(SpeechLanguages.EN_US).indexOf("en-US:English (US)");
        languages.performItemClick(null, english, english);

        // After the pick, the latest dialog is the progress dialog; its message view is polled
        // until it shows the success string.
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView message = progress.findViewById(R.id.tv_message);
        Media.await(() -> player.getString(R.string.speech_success).equals(message.getText().toString()), 120);

        // The failure string is passed along with the phrases, so the cue check can compare cue
        // text against it.
        Media.assertCuesFollowThePhrases(tmp.getRoot(), SrtUtils.readSrt(bean.getSubtitlePath()),
                player.getString(R.string.speech_failure), "see you tomorrow", "two three");
        // Writing subtitles must leave the recording's stored duration equal to the audio's
        // measured length.
        assertEquals(Media.durationMs(audio), RecordingRepository.getInstance().findById(bean.getId()).getDuration());
    }
}
