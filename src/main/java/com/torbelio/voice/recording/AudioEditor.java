/*
 * Plays and mixes two AAC stems on a background thread. load measures the length, and the setters
 * may change the levels and ANS at any time, because the volatile fields are read on every frame.
 * start spawns playLoop, which opens both stems at positionMs, mixes them frame by frame through
 * mixNext and writes the result to an AudioTrack. pause stops playback by clearing playing and
 * joining the thread. The pending map, guarded by its own lock, carries leftover samples between
 * mix calls, and audioProcessor is locked around each use.
 */
package com.torbelio.voice.recording;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solvifen.c.player.impl.ReadCallback;
import com.solvifen.codec.source.AacFileSource;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.swiss.audio.AudioProcessor;
import com.solvifen.swiss.core.model.NoiseLevel;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Mixes the phone and mike stems of a recording (FileBean.getPhoneAudioPath/getMikeAudioPath) with
 * per-stem levels and optional noise suppression (ANS), for live preview through an AudioTrack
 * and, through mixNext, for the editor's save. Levels are 0..100 with 50 = as recorded (gain
 * level / 50). The output is 16-bit stereo PCM at 48000 Hz.
 */
public class AudioEditor {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    /**
     * 48000 frames per second × 2 channels × 2 bytes / 1000 = 192 bytes per millisecond of output.
     */
    private static final int BYTES_PER_MS = SAMPLE_RATE * CHANNELS * 2 / 1000;

    private final FileBean fileBean;
    private final AudioWave audioWave;
    private final AudioProcessor audioProcessor;
    /**
     * Written by callers and read by the mixing thread on each frame, hence volatile; 50 gives a
     * gain of 1.0.
     */
    private volatile int phonePer = 50;
    private volatile int mikePer = 50;
    private volatile int headsetPer = 50;
    /**
     * Zero skips the processor in mix entirely; any positive level runs processFrame.
     */
    private volatile int ansLevel = 0;
    private ReadCallback readCallback;
    private long durationMs;
    /**
     * Advanced by the play thread as bytes are written and set by seekTo; openAt reads it to
     * decide where each stem starts.
     */
    private volatile long positionMs;
    private volatile boolean playing;
    private Thread playThread;
    /** Decoded samples not mixed yet, per source: decoders may hand out frames of other sizes. */
    private final Map<AacFileSource, short[]> pending = new IdentityHashMap<>();

    public AudioEditor(FileBean fileBean, AudioWave audioWave, AudioProcessor audioProcessor) {
        this.fileBean = fileBean;
        this.audioWave = audioWave;
        this.audioProcessor = audioProcessor;
        if (audioProcessor != null) {
            audioProcessor.setTargetRate(SAMPLE_RATE);
        }
    }

    /**
     * Reads the stems' lengths; returns the longest in ms, or the recording's stored duration
     * when no stem can be read.
     */
    public long load(String path) {
        // Reset before the scan so a second load does not keep a longer earlier length.
        durationMs = 0;
        for (String stem : stemPaths()) {
            AacFileSource source = new AacFileSource();
            if (source.open(stem)) {
                durationMs = Math.max(durationMs, source.getDuration());
            }
            // Each probe source is closed right after its duration is read, whether it opened or
            // not.
            closeQuietly(source);
        }
        // Zero covers both stems failing to open and stems that report no duration.
        if (durationMs <= 0) {
            durationMs = fileBean.getDuration();
        }
        if (audioWave != null) {
            audioWave.setAudioFormat(CHANNELS, SAMPLE_RATE);
        }
        return durationMs;
    }

    private String[] stemPaths() {
        return new String[]{fileBean.getPhoneAudioPath(), fileBean.getMikeAudioPath()};
    }

    public void setAnsLevel(int level) {
        ansLevel = level;
        if (audioProcessor != null) {
            // Locked on the processor so the level cannot change in the middle of a processFrame
            // call in mix.
            synchronized (audioProcessor) {
                audioProcessor.setNoiseLevel(NoiseLevel.fromProgress(level));
            }
        }
    }

    public void setPhonePer(int per) {
        phonePer = per;
    }

    public void setMikePer(int per) {
        mikePer = per;
    }

    public void setHeadsetPer(int per) {
        headsetPer = per;
    }

    public int getPhonePer() {
        return phonePer;
    }

    public int getMikePer() {
        return mikePer;
    }

    public int getHeadsetPer() {
        return headsetPer;
    }

    public void setReadCallback(ReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    /**
     * @param ms position in milliseconds; playback that is running restarts there
     */
    public void seekTo(int ms) {
        // Clamped to 0..durationMs; before load, durationMs is 0, so any seek lands at 0.
        positionMs = Math.max(0, Math.min(ms, durationMs));
        // Restarting reopens the stems through openAt, which seeks them to the new positionMs.
        if (playing) {
            pause();
            start();
        }
    }

    public synchronized void start() {
        // A second start while playing is ignored, so only one play thread runs.
        if (playing) {
            return;
        }
        playing = true;
        playThread = new Thread(this::playLoop, "AudioEditor");
        playThread.start();
    }

    public synchronized void pause() {
        playing = false;
        Thread thread = playThread;
        playThread = null;
        // A pause from the play thread itself, such as from a callback, skips the join, which
        // could only wait out its one-second timeout.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        pause();
    }

    private void playLoop() {
        AacFileSource phone = openAt(fileBean.getPhoneAudioPath());
        AacFileSource mike = openAt(fileBean.getMikeAudioPath());
        // One-element arrays let the stem listeners, which are lambdas, change these flags.
        boolean[] ended = {false};
        // A stem that failed to open counts as ended from the start, so the other stem alone
        // decides the end.
        boolean[] stemEnded = {phone == null, mike == null};
        // When a stem's listener fires, it marks that stem ended and sets the overall end only if
        // the other stem has ended too.
        if (phone != null) phone.setListener(() -> ended[0] = (stemEnded[0] = true) && stemEnded[1]);
        if (mike != null) mike.setListener(() -> ended[0] = (stemEnded[1] = true) && stemEnded[0]);
        AudioTrack track = null;
        try {
            if (phone != null || mike != null) {
                int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
                track.play();
                long carry = 0;
                while (playing && !ended[0]) {
                    // Once a stem ends it is passed as null, so mixNext mixes only the other stem
                    // and stops waiting on it.
                    byte[] pcm = mixNext(stemEnded[0] ? null : phone, stemEnded[1] ? null : mike);
                    // An empty mix is skipped without advancing the position.
                    if (pcm.length == 0) {
                        continue;
                    }
                    track.write(pcm, 0, pcm.length);
                    if (audioWave != null) {
                        audioWave.updateWave(pcm);
                    }
                    // Bytes short of a millisecond carry over, so rounding loses no time: 1000
                    // bytes add 5 ms (960 bytes) and carry 40 to the next frame.
                    carry += pcm.length;
                    positionMs += carry / BYTES_PER_MS;
                    carry %= BYTES_PER_MS;
                    if (readCallback != null) {
                        readCallback.onProgress(positionMs);
                    }
                }
            } else {
                ended[0] = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ended[0] = true;
        } finally {
            if (track != null) {
                track.stop();
                track.release();
            }
            closeQuietly(phone);
            closeQuietly(mike);
            // Leftover samples of the closed sources are dropped so the map does not keep them;
            // removing a null key is harmless.
            synchronized (pending) {
                pending.remove(phone);
                pending.remove(mike);
            }
        }
        // Only a natural end or an error rewinds to 0 and reports onFinish; a pause leaves
        // positionMs where playback stopped.
        if (ended[0]) {
            playing = false;
            positionMs = 0;
            if (readCallback != null) {
                readCallback.onFinish();
            }
        }
    }

    private AacFileSource openAt(String path) {
        // A missing or unopenable stem returns null, which playLoop treats as already ended.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        AacFileSource source = new AacFileSource();
        if (!source.open(path)) {
            return null;
        }
        // A position of 0 or an unknown duration opens the stem from its start without seeking.
        if (positionMs > 0 && source.getDuration() > 0) {
            // A stem that ends before the position takes no part.
            if (positionMs >= source.getDuration()) {
                closeQuietly(source);
                return null;
            }
            source.seek(positionMs);
        }
        return source;
    }

    /**
     * Decodes the next frame of each given stem (null = left out) and returns their mix at the
     * current levels, after noise suppression when ANS is on. Samples a stem has decoded beyond
     * the others are kept for the next call, so the stems stay aligned. May return an empty array.
     */
    public byte[] mixNext(AacFileSource phone, AacFileSource mike) throws Exception {
        synchronized (pending) {
            return mix(phone, mike);
        }
    }

    private byte[] mix(AacFileSource phone, AacFileSource mike) throws Exception {
        AacFileSource[] sources = {phone, mike};
        // Levels become linear gains: 50 gives 1.0, 100 gives 2.0 and 0 mutes the stem.
        float[] gains = {phonePer / 50f, mikePer / 50f};
        // Ends as the shortest queue length among the given stems, which is how many samples every
        // stem can supply now.
        int ready = Integer.MAX_VALUE;
        for (AacFileSource source : sources) {
            if (source == null) continue;
            short[] decoded = toStereo48k(source.read(), source.getChannels(), source.getSampleRate());
            short[] queue = concat(pending.get(source), decoded);
            pending.put(source, queue);
            ready = Math.min(ready, queue.length);
        }
        // MAX_VALUE means both stems were null; 0 means some stem has nothing queued, so the mix
        // waits and the decoded samples stay pending.
        if (ready == Integer.MAX_VALUE || ready == 0) {
            return new byte[0];
        }
        int[] sum = new int[ready];
        for (int s = 0; s < sources.length; s++) {
            if (sources[s] == null) continue;
            short[] queue = pending.get(sources[s]);
            for (int i = 0; i < ready; i++) {
                // Samples are scaled and summed in int: 20000 at gain 1.0 plus 20000 at gain 1.0
                // gives 40000, which is later clamped to 32767.
                sum[i] += Math.round(queue[i] * gains[s]);
            }
            // Only the unmixed tail stays queued, which keeps the stems in step for the next call.
            short[] rest = new short[queue.length - ready];
            System.arraycopy(queue, ready, rest, 0, rest.length);
            pending.put(sources[s], rest);
        }
        byte[] out = new byte[ready * 2];
        for (int i = 0; i < ready; i++) {
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            // Written low byte first, the little-endian order that toStereo48k reads back.
            out[i * 2] = (byte) v;
            out[i * 2 + 1] = (byte) (v >> 8);
        }
        // Noise suppression runs on the mixed, clamped bytes, only when ANS is above zero and a
        // processor was given.
        if (ansLevel > 0 && audioProcessor != null) {
            synchronized (audioProcessor) {
                out = audioProcessor.processFrame(out, SAMPLE_RATE, 1.0);
            }
        }
        return out;
    }

    private static short[] concat(short[] a, short[] b) {
        // With nothing pending, the new samples are used as they are and no copy is made.
        if (a == null || a.length == 0) return b;
        short[] c = new short[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** 16-bit little-endian PCM of any channel count and rate to interleaved stereo at 48 kHz. */
    static short[] toStereo48k(byte[] pcm, int channels, int rate) {
        // Fewer than two bytes hold no complete sample.
        if (pcm == null || pcm.length < 2) {
            return new short[0];
        }
        // A channel count below 1 is treated as mono so the frame math never divides by zero.
        channels = Math.max(1, channels);
        int frames = pcm.length / 2 / channels;
        short[] left = new short[frames];
        short[] right = new short[frames];
        for (int f = 0; f < frames; f++) {
            int base = f * channels * 2;
            // The low byte is masked so only the high byte carries the sign: bytes 0x00, 0xFF give
            // -256.
            left[f] = (short) ((pcm[base] & 0xFF) | (pcm[base + 1] << 8));
            // Mono input is copied to both sides; channels beyond the second are dropped.
            right[f] = channels > 1 ? (short) ((pcm[base + 2] & 0xFF) | (pcm[base + 3] << 8)) : left[f];
        }
        // Resampling picks the nearest earlier sample: 441 frames at 44100 Hz become 480 frames,
        // output frame f taking input frame f*441/480; a rate of 0 or less leaves the frames as
        // they are.
        int outFrames = rate > 0 && rate != SAMPLE_RATE ? (int) ((long) frames * SAMPLE_RATE / rate) : frames;
        short[] out = new short[outFrames * 2];
        for (int f = 0; f < outFrames; f++) {
            int src = outFrames == frames ? f : (int) ((long) f * frames / outFrames);
            out[f * 2] = left[src];
            out[f * 2 + 1] = right[src];
        }
        return out;
    }

    private static void closeQuietly(AacFileSource source) {
        if (source == null) return;
        try {
            source.close();
        } catch (Exception ignored) {
        }
    }
}
