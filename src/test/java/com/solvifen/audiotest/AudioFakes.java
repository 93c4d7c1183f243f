package com.solvifen.audiotest;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import com.solvifen.recording.RecordingController;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Test doubles for the media stack the recorders and players use under Robolectric.
 */
public final class AudioFakes {

    public static final String AAC_MIME = "audio/mp4a-latm";
    /** 48 kHz stereo PCM16. */
    public static final int BYTES_PER_SECOND = 192000;

    private AudioFakes() {
    }

    /**
     * 1 kHz stereo tone from stereo frame startFrame on: left at amplitude 16000, right at 8000.
     */
    public static byte[] tone(long startFrame, int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i + 3 < bytes; i += 4) {
            double s = Math.sin(2 * Math.PI * 1000 * (startFrame + i / 4) / 48000.0);
            putSample(pcm, i, (int) (16000 * s));
            putSample(pcm, i + 2, (int) (8000 * s));
        }
        return pcm;
    }

    public static void putSample(byte[] pcm, int off, int v) {
        pcm[off] = (byte) v;
        pcm[off + 1] = (byte) (v >> 8);
    }

    public static short sample(byte[] pcm, int off) {
        return (short) ((pcm[off] & 0xff) | (pcm[off + 1] << 8));
    }

    /**
     * The controller is a process-wide singleton: its recorders hold AudioRecords made under this
     * test's shadows, so they are released before the next test class.
     */
    public static void releaseRecorders() {
        RecordingController controller = RecordingController.getInstance();
        controller.endSession();
        controller.configure("", false, false, false, false, false, false, false, true);
        controller.releaseAll();
    }

    /**
     * AudioTrack with a minimum buffer the players' 4096-byte writes fit in.
     */
    public static void saneAudioTrack() {
        ShadowAudioTrack.setMinBufferSize(8192);
    }

    /**
     * Robolectric has no AAC codec. This pair keeps the plumbing real: the encoder keeps every
     * 8th stereo frame (4096 bytes of PCM become a 512-byte frame, the size range of real AAC
     * frames), the decoder skips the ADTS header and repeats each kept frame 8 times.
     */
    public static void installAacCodec() {
        ShadowMediaCodec.addEncoder(AAC_MIME, new ShadowMediaCodec.CodecConfig(10240, 10240, (in, out) -> {
            while (in.remaining() >= 32) {
                for (int b = 0; b < 4; b++) out.put(in.get());
                in.position(in.position() + 28);
            }
        }));
        ShadowMediaCodec.addDecoder(AAC_MIME, new ShadowMediaCodec.CodecConfig(10240, 10240, (in, out) -> {
            in.position(Math.min(in.limit(), in.position() + 7));
            byte[] frame = new byte[4];
            while (in.remaining() >= 4) {
                in.get(frame);
                for (int r = 0; r < 8; r++) out.put(frame);
            }
        }));
    }

    /**
     * Lets MediaPlayer (path and Uri form) prepare the file with the given duration.
     */
    public static void registerPlayable(Context context, String path, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)), info);
    }

    /**
     * Lets MediaExtractor see the file's 48 kHz stereo AAC track.
     */
    public static void registerAacTrack(String path, long durationMs) {
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, 48000, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
    }

    /** Number of ADTS frames; each holds 1024 samples per channel. */
    public static int countAdtsFrames(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int frames = 0;
        for (int pos = 0; pos + 7 <= b.length; frames++) {
            if ((b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xf0) != 0xf0) {
                throw new IOException("no ADTS sync at " + pos);
            }
            pos += ((b[pos + 3] & 0x03) << 11) | ((b[pos + 4] & 0xff) << 3) | ((b[pos + 5] & 0xe0) >> 5);
        }
        return frames;
    }

    /** Number of MPEG-1 Layer III frames at 48 kHz; each holds 1152 samples per channel. */
    public static int countMp3Frames(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int frames = 0;
        int pos = 0;
        while (pos + 4 <= b.length) {
            if ((b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xfe) != 0xfa) {
                throw new IOException("no MPEG-1 Layer III frame at " + pos);
            }
            int bitrate = kbps[(b[pos + 2] & 0xf0) >> 4] * 1000;
            int padding = (b[pos + 2] & 0x02) >> 1;
            pos += 144 * bitrate / 48000 + padding;
            frames++;
        }
        return frames;
    }

    /** The data size a WAV header announces. */
    public static long wavDataSize(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(40);
            return Integer.reverseBytes(f.readInt()) & 0xffffffffL;
        }
    }
}
