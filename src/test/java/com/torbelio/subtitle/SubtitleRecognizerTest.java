/*
 * Runs SubtitleRecognizer from an audio file to an SRT file with the google and ali engines,
 * against a local speech server started once for the class. Before each test, the engines' URL
 * settings are pointed at that server and the WAV cache is moved to a fresh temporary folder. The
 * listener stores progress, the completion duration and the error code in fields, which the test
 * polls until one is set. The cases cover phrases becoming cues, a refused request, an unreachable
 * address, silence and input that ffmpeg cannot convert. They also check that the intermediate WAV
 * file is gone afterwards.
 */
package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.example.flac.AliSpeechEngine;
import com.example.flac.EngineType;
import com.example.flac.GoogleSpeechEngine;
import com.example.flac.RecognitionError;
import com.solvifen.media.storage.StoragePaths;
import com.torbelio.mike.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubtitleRecognizerTest {
    /**
     * Shared by all tests: created before the first and closed after the last.
     */
    private static Media.SpeechServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * volatile because callbacks may set these from another thread while the test reads them in
     * its wait loop.
     */
    private volatile Long completed;
    private volatile RecognitionError error;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Media.SpeechServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new empty folder per test, so listing it at the end sees only files left by that test.
        StoragePaths.audioCacheWavDir = tmp.newFolder("wav").getPath() + "/";
        // The engines' addresses are settings; here they point at the stand-in on this machine.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(GoogleSpeechEngine.URL_SETTING, server.base() + "/speech-api/v2/recognize?client=chromium&lang=")
                .putString(AliSpeechEngine.URL_SETTING, server.base() + "/stream/v1/asr")
                .apply();
    }

    /**
     * Each run gets its own recognizer; its listener records into the test's fields.
     */
    private SubtitleRecognizer recognizer(String language, EngineType engine) {
        SubtitleRecognizer recognizer = new SubtitleRecognizer(activity, language, engine);
        recognizer.setCallback(new SubtitleRecognizer.RecognitionListener() {
            @Override
            public void onProgress(int p) {
                progress.add(p);
            }

            @Override
            public void onComplete(long duration) {
                completed = duration;
            }

            @Override
            public void onError(RecognitionError errorCode, String message) {
                error = errorCode;
            }
        });
        return recognizer;
    }

    @Test
    public void spokenEnglishBecomesAnSrtWithACuePerPhrase() throws Exception {
        File audio = Media.speech(tmp.getRoot(), "see you tomorrow", "two three");
        Media.registerDuration(audio);
        File srt = new File(tmp.getRoot(), "out/speech.srt");

        // The outcome is awaited through the callback fields below.
        recognizer("en-US", EngineType.google).recognize(audio.getPath(), srt.getPath());
        Media.await(() -> completed != null || error != null, 120);

        assertNull(error);
        // Two spoken phrases must give a reported duration above 4000.
        assertTrue(completed > 4000);
        Media.assertCuesFollowThePhrases(tmp.getRoot(), SrtUtils.readSrt(srt.getPath()),
                activity.getString(R.string.speech_failure), "see you tomorrow", "two three");
        // Recognition fills the upper half of the progress, ending at 100.
        assertTrue(progress.toString(), progress.contains(100));
        // The converted WAV is removed afterwards.
        assertEquals(0, new File(StoragePaths.audioCacheWavDir).list().length);
    }

    @Test
    public void engineErrorsReachTheCallbackAsRecognitionErrors() throws Exception {
        File audio = Media.speech(tmp.getRoot(), "two three");
        Media.registerDuration(audio);

        // The Aliyun service refuses a request without an access token.
        recognizer("en_us", EngineType.ali).recognize(audio.getPath(), new File(tmp.getRoot(), "a.srt").getPath());
        Media.await(() -> completed != null || error != null, 60);
        assertEquals(RecognitionError.UNKNOWN_ERROR, error);

        // With a token it answers; with no server at the address the network error is reported.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AliSpeechEngine.TOKEN_SETTING, "token").apply();
        // Cleared so the next wait does not end on the previous error.
        error = null;
        recognizer("en_us", EngineType.ali).recognize(audio.getPath(), new File(tmp.getRoot(), "b.srt").getPath());
        Media.await(() -> completed != null || error != null, 60);
        assertNull(error);
        Media.assertCuesFollowThePhrases(tmp.getRoot(), SrtUtils.readSrt(new File(tmp.getRoot(), "b.srt").getPath()),
                activity.getString(R.string.speech_failure), "two three");

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AliSpeechEngine.URL_SETTING, "http://127.0.0.1:9/stream/v1/asr").apply();
        // completed still holds the previous run's duration and must be cleared; error is null, as
        // just asserted.
        completed = null;
        recognizer("en_us", EngineType.ali).recognize(audio.getPath(), new File(tmp.getRoot(), "c.srt").getPath());
        Media.await(() -> completed != null || error != null, 60);
        assertEquals(RecognitionError.NETWORK_DIFFERENCE, error);

        // Silence has no speech segment at all.
        File silence = new File(tmp.getRoot(), "silence.aac");
        Media.run("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-t", "3", "-i",
                "anullsrc=r=16000:cl=mono", "-c:a", "aac", "-f", "adts", silence.getPath());
        Media.registerDuration(silence);
        // Cleared because it still holds NETWORK_DIFFERENCE from the run before.
        error = null;
        recognizer("en-US", EngineType.google).recognize(silence.getPath(), new File(tmp.getRoot(), "d.srt").getPath());
        // This run is expected to end only with an error, so the wait looks at error alone.
        Media.await(() -> error != null, 60);
        assertEquals(RecognitionError.NO_SOUND, error);
    }

    @Test
    public void aFileFFmpegCannotConvertEndsInAConversionError() throws Exception {
        File notAudio = new File(tmp.getRoot(), "x.aac");
        // Plain text under an .aac name, which the ffmpeg conversion cannot read.
        Files.write(notAudio.toPath(), "not a recording".getBytes());

        recognizer("en-US", EngineType.google).recognize(notAudio.getPath(), new File(tmp.getRoot(), "x.srt").getPath());
        Media.await(() -> completed != null || error != null, 60);

        assertEquals(RecognitionError.WAV_COMPILE_FLAC_ERROR, error);
        // A failed conversion must not also report completion.
        assertNull(completed);
        // The empty WAV made for the conversion is removed.
        assertEquals(0, new File(StoragePaths.audioCacheWavDir).list().length);
    }
}
