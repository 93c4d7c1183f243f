/*
 * Tests AudioUtils's stereo PCM helpers on tone bytes from AudioFakes, then its MP4 muxing and
 * audio-track append. The mux test feeds Robolectric's MediaExtractor shadow one video and one
 * audio track and watches ShadowMediaMuxer's open streams to see when the output was closed. The
 * append test builds a real MP4 from hand-made ADTS frames with mp4parser and reads the result
 * back with the same library.
 */
package com.solvifen.peldetia.audio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.solvifen.audiotest.AudioFakes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PCM helpers the recorders mix and meter with, and the MP4 mux/append used by the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pcmHelpersSplitJoinMixAndMeterStereo() {
        byte[] stereo = AudioFakes.tone(0, 4096);
        // 4096 bytes of 16-bit stereo are 1024 frames, so each channel gets 1024 samples, 2048
        // bytes.
        byte[][] channels = AudioUtils.deinterleaveChannels(stereo);
        assertEquals(2048, channels[0].length);
        // Byte 10 of the stereo buffer is frame 2's second channel; in channels[1] that sample
        // starts at byte 4.
        assertEquals(AudioFakes.sample(stereo, 2 * 4 + 2), AudioFakes.sample(channels[1], 2 * 2));
        assertArrayEquals(stereo, AudioUtils.interleaveChannels(channels[0], channels[1]));

        // Weighted sum over the largest gain, clipped to 16 bits.
        byte[] a = new byte[4];
        byte[] b = new byte[4];
        AudioFakes.putSample(a, 0, 20000);
        AudioFakes.putSample(b, 0, 10000);
        AudioFakes.putSample(a, 2, 30000);
        AudioFakes.putSample(b, 2, 30000);
        // Sample 0: (20000 × 1 + 10000 × 0.5) / 1 = 25000; sample 2: 30000 + 15000 = 45000,
        // clipped to 32767.
        byte[] mixed = AudioUtils.mixChannels(new byte[][]{a, b}, new float[]{1f, 0.5f});
        assertEquals(25000, AudioFakes.sample(mixed, 0));
        assertEquals(32767, AudioFakes.sample(mixed, 2));

        // Peak levels in dB: full scale 90, the tone's 16000 and 8000 give 84 and 78, silence 0.
        assertArrayEquals(new int[]{84, 78}, AudioUtils.computePeakLevels(stereo, 16, 2));
        assertArrayEquals(new int[]{0, 0}, AudioUtils.computePeakLevels(new byte[4096], 16, 2));
    }

    @Test
    public void muxReportsDoneOnlyOnceTheFileIsClosed() throws Exception {
        String video = tmp.newFile("video.mp4").getPath();
        String audio = tmp.newFile("audio.m4a").getPath();
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", 640, 480);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), videoFormat, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat(AudioFakes.AAC_MIME, 48000, 2), new byte[1000]);

        // The shadow's static map of output streams is read by reflection; it is empty when no
        // muxer output is still open.
        Map<?, ?> openMuxers = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
        AtomicBoolean closedWhenDone = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        AudioUtils.muxMediaFiles(video, audio, out, new AudioUtils.MuxCallback() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFinished() {
                // Sampled inside the callback, at the moment done is reported, not afterwards.
                closedWhenDone.set(openMuxers.isEmpty());
                done.countDown();
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue("the muxer was stopped before done was reported", closedWhenDone.get());
        // 4000 bytes is the 3000 video bytes plus the 1000 audio bytes the extractor shadow was
        // given.
        assertEquals(4000, new File(out).length());
    }

    @Test
    public void appendCopiesTheSoundTrackOfAnMp4() throws Exception {
        // An MP4 with a 20-frame AAC track, as the recorder's video files carry.
        File adts = tmp.newFile("sound.aac");
        try (FileOutputStream o = new FileOutputStream(adts)) {
            for (int i = 0; i < 20; i++) {
                // Each frame is 107 bytes: a 7-byte ADTS header followed by zero bytes.
                byte[] frame = new byte[107];
                frame[0] = (byte) 0xff;
                frame[1] = (byte) 0xf1;
                frame[2] = 0x4c;
                // The 13-bit frame length is spread over bytes 3 to 5: for 107 the top two bits
                // are 0, byte 4 gets 107 >> 3 = 13, and byte 5 gets (107 & 7) << 5 = 96 with its
                // low five bits set.
                frame[3] = (byte) (0x80 | (frame.length >> 11));
                frame[4] = (byte) ((frame.length & 0x7ff) >> 3);
                frame[5] = (byte) (((frame.length & 7) << 5) | 0x1f);
                frame[6] = (byte) 0xfc;
                o.write(frame);
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(adts)));
        File source = tmp.newFile("take.mp4");
        // mp4parser turns the ADTS track into an MP4 container, written to take.mp4.
        Container container = new DefaultMp4Builder().build(movie);
        try (FileChannel fc = new RandomAccessFile(source, "rw").getChannel()) {
            container.writeContainer(fc);
        }
        // The test does not create the edit directory beforehand.
        String tmpMp4 = new File(tmp.getRoot(), "edit/tmp.mp4").getPath();

        assertTrue(AudioUtils.appendAudioTracks(source.getPath(), new File(tmp.getRoot(), "check.mp4").getPath(), tmpMp4));

        // The first track of the result must be a sound track holding all 20 frames as samples.
        Track sound = MovieCreator.build(tmpMp4).getTracks().get(0);
        assertEquals("soun", sound.getHandler());
        assertEquals(20, sound.getSamples().size());
    }
}
