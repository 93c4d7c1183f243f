package com.torbelio.subtitle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Assert;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test media made with the machine's espeak-ng / ffmpeg, and the speech stand-in server. */
public final class Media {
    private Media() {
    }

    static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + " failed: " + out);
        }
    }

    /** Spoken phrases with 1.5 s of silence between them, as an AAC (ADTS) file like a recording. */
    public static File speech(File dir, String... phrases) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        StringBuilder filter = new StringBuilder();
        int n = 0;
        for (String phrase : phrases) {
            File wav = new File(dir, "phrase" + n + ".wav");
            run("espeak-ng", "-v", "en-us", "-s", "140", "-g", "5", "-w", wav.getPath(), phrase);
            cmd.addAll(List.of("-f", "lavfi", "-t", "1.5", "-i", "anullsrc=r=22050:cl=mono", "-i", wav.getPath()));
            filter.append('[').append(2 * n).append("][").append(2 * n + 1).append(']');
            n++;
        }
        filter.append("concat=n=").append(2 * n).append(":v=0:a=1");
        File aac = new File(dir, "speech.aac");
        cmd.addAll(List.of("-filter_complex", filter.toString(), "-c:a", "aac", "-f", "adts", aac.getPath()));
        run(cmd.toArray(new String[0]));
        return aac;
    }

    /**
     * Checks the cues of what speech() made in dir from these phrases, whatever words the recogniser
     * heard: one cue per phrase, timed around that phrase (the recogniser's segments step by 0.256 s, and
     * espeak ends each phrase with some silence), its text neither empty nor the failure text.
     */
    public static void assertCuesFollowThePhrases(File dir, List<SubtitleItem> cues, String failure, String... phrases)
            throws Exception {
        Assert.assertEquals(String.valueOf(cues), phrases.length, cues.size());
        int start = 0;
        for (int n = 0; n < phrases.length; n++) {
            start += 1500;
            int end = start + durationMs(new File(dir, "phrase" + n + ".wav"));
            SubtitleItem cue = cues.get(n);
            String what = phrases[n] + " at " + start + "-" + end + " ms: " + cue.startTime + "-" + cue.endTime + " " + cue.text;
            Assert.assertEquals(what, start, cue.startTime, 500);
            Assert.assertEquals(what, end, cue.endTime, 800);
            Assert.assertFalse(what, cue.text.trim().isEmpty() || cue.text.trim().equals(failure));
            start = end;
        }
    }

    public static int durationMs(File media) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", media.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return (int) (Double.parseDouble(out) * 1000);
    }

    /** What the player would find when it opens the file: its real length. */
    static void registerDuration(File media) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs(media), 0));
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The speech stand-in (stubs/speech/speech_server.py) on a free port of 127.0.0.1. */
    public static final class SpeechServer implements AutoCloseable {
        final Process process;
        final int port;

        public SpeechServer() throws IOException {
            File script = new File("stubs/speech/speech_server.py");
            process = new ProcessBuilder("python3", script.getAbsolutePath(), "0").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line == null || !line.startsWith("PORT ")) {
                process.destroy();
                throw new IOException("speech stand-in did not start: " + line);
            }
            port = Integer.parseInt(line.substring(5).trim());
        }

        public String base() {
            return "http://127.0.0.1:" + port;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
