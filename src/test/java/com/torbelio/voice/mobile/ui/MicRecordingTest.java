package com.torbelio.voice.mobile.ui;

import static com.solvifen.standin.MicRig.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.SeekBar;

import com.solvifen.AppConstants.AudioFormat;
import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.ToneAudioRecordShadow;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.service.RecordService;
import com.solvifen.standin.MicRig;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes from the record screen with the stand-in mic paired (a 1 kHz tone at 12000 on both sides)
 * and the phone mic giving its tone (1 kHz, left 16000, right 8000).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToneAudioRecordShadow.class)
public class MicRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;
    private MicRig rig;
    private ActivityController<RecordActivity> controller;
    private boolean background;
    private RecordActivity activity;
    private long tapMs;
    /** The time from a take's start by which the mic was seen streaming. */
    private long streamMs;

    @Before
    public void start() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        AudioFakes.saneAudioTrack();
        rig = new MicRig().connect();
        rig.awaitBroadcast("action_modify_device_peldetia");
        // What the player finds when it opens a take: its real length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : new File(StoragePaths.audioDir).listFiles()) {
                if (source.equals(DataSource.toDataSource(file.getPath())) || source.equals(DataSource.toDataSource(app, Uri.parse(file.getPath())))) {
                    return new ShadowMediaPlayer.MediaInfo((int) lengthMs(file), 0);
                }
            }
            throw new IllegalArgumentException("no media at " + source);
        });
        controller = MicRig.openRecordScreen();
        activity = controller.get();
        settle(2000);
    }

    @After
    public void finish() {
        if (!background) {
            controller.pause().stop();
        }
        controller.destroy();
        rig.close();
        AudioFakes.releaseRecorders();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * A WAV take, then an MP3 take, from the mic alone: each lasts from its start to its stop and
     * holds the mic's tone within 100 ms of its start; no thread dies at a stop, not even when the
     * user goes straight on to video mode (which rebuilds the recorder as its threads end).
     */
    @Test
    public void wavAndMp3TakesFromTheMicLastTheirTimeWithTheToneFromTheStart() throws Exception {
        tap(R.id.img_audio_record);
        for (AudioFormat format : new AudioFormat[]{AudioFormat.TYPE_WAV, AudioFormat.TYPE_MP3}) {
            ParamterUtils.setAudioFormat(format);
            long takeMs = take(3000, format == AudioFormat.TYPE_MP3);
            File file = newest();
            byte[] pcm = pcm(file);
            long fileMs = lengthMs(file);
            assertLasts(format.name(), fileMs, takeMs);
            // Every 50 ms from 100 ms after the mic was seen streaming holds the tone. The mic
            // starts when the stream-start command reaches it (the SDK writes one command every
            // 50 ms, and the recorder fills that wait with silence to keep the mic in line with the
            // start); an MP3 adds its encoder's and decoder's delay, some 35 ms.
            for (int at = (int) ((streamMs + 149) / 50) * 9600; at + 9600 <= pcm.length; at += 9600) {
                int[] peaks = AudioUtils.computePeakLevels(Arrays.copyOfRange(pcm, at, at + 9600), 16, 2);
                assertTrue(format + " at " + at / 192 + " ms: " + Arrays.toString(peaks), peaks[0] > 70 && peaks[1] > 70);
            }
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    /**
     * With the phone mic switched on as well, a take lasts its time and writes the phone's and the
     * mic's own streams next to it, and the mix editor's save remixes them at the levels chosen there.
     */
    @Test
    public void aTakeWithBothMicsWritesTheStemsTheMixEditorSaves() throws Exception {
        long takeMs = bothMicsTake(AudioFormat.TYPE_AAC, 2500);
        File file = newest();
        FileBean bean = RecordingRepository.getInstance().findFirstValid();
        assertEquals(file.getPath(), bean.getFilePath());
        assertTrue(bean.isPhoneOpen() && bean.isMikeOpen());
        // The take lasts from its start to its stop, and each stem runs alongside it.
        long fileMs = lengthMs(file);
        assertLasts("AAC", fileMs, takeMs);
        String[] stems = {bean.getPhoneAudioPath(), bean.getMikeAudioPath()};
        for (String stem : stems) {
            long stemMs = lengthMs(new File(stem));
            assertTrue(stem + ": " + stemMs + " ms of " + fileMs, Math.abs(stemMs - fileMs) <= 50);
            AudioFakes.registerAacTrack(stem, stemMs);
        }
        // Each stem is its source alone: the phone's tone, then the mic's.
        assertTone(new File(stems[0]), 16000, 8000);
        assertTone(new File(stems[1]), 12000, 12000);

        AudioFakes.registerAacTrack(file.getPath(), fileMs);
        ActEdit edit = openMixEditor();
        level(edit, R.id.sb_phone, 25);
        level(edit, R.id.sb_mike, 0);
        edit.findViewById(R.id.fl_save).performClick();
        for (int i = 0; i < 500 && !edit.isFinishing(); i++) {
            settle(20);
        }
        assertEquals(ActEdit.RESULT_EDITED, Shadows.shadowOf(edit).getResultCode());
        FileBean saved = RecordingRepository.getInstance().findById(bean.getId());
        assertEquals(25, saved.getPhonePer());
        assertEquals(0, saved.getMikePer());
        // Half the phone's tone, none of the mic's.
        assertTone(file, 8000, 4000);
        assertEquals(Collections.emptyList(), uncaught);
    }

    /**
     * The mix editor saves AAC over an audio take, so a WAV take with both mics gets no stems: its
     * save fails and the take stays a WAV the player reads.
     */
    @Test
    public void theMixEditorsSaveLeavesAWavTakeAWav() throws Exception {
        bothMicsTake(AudioFormat.TYPE_WAV, 1500);
        File file = newest();
        FileBean bean = RecordingRepository.getInstance().findFirstValid();
        for (String stem : new String[]{bean.getPhoneAudioPath(), bean.getMikeAudioPath()}) {
            if (new File(stem).exists()) {
                AudioFakes.registerAacTrack(stem, lengthMs(new File(stem)));
            }
        }
        ActEdit edit = openMixEditor();
        int toasts = ShadowToast.shownToastCount();
        edit.findViewById(R.id.fl_save).performClick();
        for (int i = 0; i < 500 && !edit.isFinishing() && ShadowToast.shownToastCount() == toasts; i++) {
            settle(20);
        }
        assertEquals(file.length() - 44, AudioFakes.wavDataSize(file));
    }

    /**
     * The background service records from the mic key (the app in the background); the mic
     * dropping ends the recording as a stop does: its file is closed and saved as a recording.
     */
    @Test
    public void theMicDroppingEndsTheBackgroundRecordingWithItsFile() throws Exception {
        background = true;
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ParamterUtils.setAudioFormat(AudioFormat.TYPE_WAV);
        long start = System.currentTimeMillis();
        rig.mic.pressRecordKey();
        rig.await(() -> RecordService.state == RecordService.State.START, "the recording to start");
        settle(2500);
        rig.mic.drop();
        long takeMs = System.currentTimeMillis() - start;
        File file = newest();
        rig.await(() -> saved(file), "the recording to be saved");
        assertEquals(RecordService.State.STOP, RecordService.state);
        // Closed: its header tells its whole length.
        assertEquals(file.length() - 44, AudioFakes.wavDataSize(file));
        long fileMs = lengthMs(file);
        assertTrue(fileMs + " ms of " + takeMs, fileMs > 1000 && fileMs <= takeMs);
        assertEquals(Collections.emptyList(), uncaught);
    }

    /** A take in this format with the phone mic switched on as well; returns what take returns. */
    private long bothMicsTake(AudioFormat format, long ms) {
        AudioFakes.installAacCodec();
        tap(R.id.ll_audio_paramters);
        tap(R.id.pl_phone_mic_switch);
        tap(R.id.ll_audio_paramters);
        tap(R.id.img_audio_record);
        ParamterUtils.setAudioFormat(format);
        return take(ms, true);
    }

    /** The player the last take opened in, and the mix editor its edit button opens. */
    private ActEdit openMixEditor() {
        ActAudioPlayer player = Robolectric.buildActivity(ActAudioPlayer.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // The player asks for the mic's region check as it opens; a screen starts nothing else for 500 ms after.
        settle(600);
        player.findViewById(R.id.fl_edit).performClick();
        return Robolectric.buildActivity(ActEdit.class, Shadows.shadowOf(player).getNextStartedActivity()).setup().get();
    }

    private static boolean saved(File file) {
        FileBean newest = RecordingRepository.getInstance().findFirstValid();
        return newest != null && file.getPath().equals(newest.getFilePath());
    }

    /**
     * Starts a take with the record button, stops it with the same button after about ms (then
     * taps video mode at once if asked), waits until it is saved as the newest recording and
     * returns the time from the end of the record tap to the stop. Notes in streamMs when the mic
     * was first seen streaming.
     */
    private long take(long ms, boolean thenVideo) {
        long tap = System.currentTimeMillis();
        long tapClock = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.img_audio_record).performClick();
        long start = System.currentTimeMillis();
        tapMs = start - tap;
        assertTrue(activity.isRecording());
        File file = newest();
        streamMs = -1;
        for (long waited = 0; waited < ms; waited += 20) {
            if (streamMs < 0 && rig.mic.isStreaming()) {
                streamMs = SystemClock.elapsedRealtime() - tapClock;
            }
            settle(20);
        }
        long takeMs = System.currentTimeMillis() - start;
        activity.findViewById(R.id.img_audio_record).performClick();
        if (thenVideo) {
            activity.findViewById(R.id.img_vlog).performClick();
        }
        for (int i = 0; i < 250 && !saved(file); i++) {
            settle(20);
        }
        assertTrue(file + " saved", saved(file));
        // The button takes no second tap within a second.
        settle(1000);
        return takeMs;
    }

    /**
     * The take lasts from the record tap to the stop, within 300 ms. The tap itself may take a
     * while under Robolectric (the first use of the audio classes), and the take begins within it.
     */
    private void assertLasts(String what, long fileMs, long takeMs) {
        assertTrue(what + ": " + fileMs + " ms of a " + takeMs + " ms take after a " + tapMs + " ms tap",
                fileMs > takeMs - 300 && fileMs < takeMs + tapMs + 300);
    }

    /** The take's length as a decoder finds it. */
    private static long lengthMs(File file) {
        try {
            return file.getName().endsWith(".aac") ? AudioFakes.countAdtsFrames(file) * 1024L / 48
                    : pcm(file).length / (AudioFakes.BYTES_PER_SECOND / 1000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] pcm(File file) throws Exception {
        return file.getName().endsWith(".wav")
                ? Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 44, (int) file.length())
                : decode(file);
    }

    private static File newest() {
        File[] files = new File(StoragePaths.audioDir).listFiles();
        Arrays.sort(files);
        return files[files.length - 1];
    }

    /** The MP3 decoded by the machine's ffmpeg to 48 kHz stereo PCM16. */
    private static byte[] decode(File mp3) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-i", mp3.getPath(),
                "-f", "s16le", "-ac", "2", "-ar", "48000", "-").start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        p.getInputStream().transferTo(pcm);
        assertEquals(0, p.waitFor());
        return pcm.toByteArray();
    }

    /**
     * The PCM the test codec keeps in the ADTS frames' payloads (one stereo frame in 8, so a
     * 1 kHz tone is seen at steps of 60 degrees) peaks at 0.86 to 1 times each side's amplitude.
     */
    private static void assertTone(File aac, int left, int right) throws Exception {
        byte[] b = Files.readAllBytes(aac.toPath());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int pos = 0; pos + 7 <= b.length; ) {
            int length = (b[pos + 3] & 0x03) << 11 | (b[pos + 4] & 0xff) << 3 | (b[pos + 5] & 0xe0) >> 5;
            pcm.write(b, pos + 7, length - 7);
            pos += length;
        }
        byte[] all = pcm.toByteArray();
        int[] peaks = new int[2];
        for (int i = 0; i + 3 < all.length; i += 4) {
            peaks[0] = Math.max(peaks[0], Math.abs(AudioFakes.sample(all, i)));
            peaks[1] = Math.max(peaks[1], Math.abs(AudioFakes.sample(all, i + 2)));
        }
        String seen = aac.getName() + ": " + Arrays.toString(peaks);
        assertTrue(seen, peaks[0] > left * 0.85 && peaks[0] <= left + 100);
        assertTrue(seen, peaks[1] > right * 0.85 && peaks[1] <= right + 100);
    }

    private static void level(ActEdit edit, int id, int value) {
        SeekBar bar = edit.findViewById(id);
        bar.setProgress(value);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle(2000);
    }
}
