/*
 * Reads an ADTS AAC file through a FileInputStream and decodes it frame by frame with an AacCodec
 * that is set up once and reused across files. open checks the first header, takes the sample rate
 * and channel count from it, asks MediaPlayer for the duration, and reopens the stream at byte 0.
 * read() scans for each frame's sync bytes, decodes the frame and then sleeps for that frame's
 * share of the duration, which releases frames at roughly playback pace. seek rewinds to the start
 * and skips whole frames through seekFrames, and end of data is reported through the Action
 * listener.
 */
package com.solvifen.codec.source;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.solvifen.peldetia.audio.util.AudioMediaInfo;
import com.solvifen.aac.AacCodec;
import com.solvifen.c.player.impl.Action;
import com.solvifen.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 读取AAC格式的文件，自动解码成PCM
 */
public class AdtsStreamSource implements AudioSource {
    private FileInputStream stream;
    private int channels = 2;
    private int sampleRate = 48000;
    private int bitrate = 128000;
    private long duration;

    private long fileSize;
    private String fileName;
    /**
     * Counts the frames passed by seekFrames; it only grows, because nothing here resets it.
     */
    private int frameCount = 0;
    /**
     * Holds the first 7 bytes only while open runs and is null afterwards.
     */
    private byte[] header;
    private int bitDepth;
    private String filePath;

    private AacCodec decoder;
    private AudioMediaInfo resampler;
    private Action listener;

    /**
     * Indexed by the 4-bit ADTS sampling frequency index, from 0 for 96000 Hz to 12 for 7350 Hz.
     */
    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    public AdtsStreamSource() {
        decoder = new AacCodec();
        decoder.initDecoder();
    }

    /**
     * Returns the MediaPlayer duration in milliseconds, or 0 after an IOException; the player is
     * released in every case.
     */
    public static long probeDuration(String path) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            return mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }
        return 0;
    }

    @Override
    public boolean open(String filePath) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.error("ReadFileAAC", "openFile");
        File aacFile = new File(filePath);
        fileSize = aacFile.length();
        // File.length() is 0 for a missing path, so a missing file also fails here.
        if (fileSize < 128L) {
            return false;
        }
        this.header = new byte[7];
        try {
            // A separate stream reads the header and is then closed; the stream kept for reading
            // is opened fresh, so it starts at byte 0.
            FileInputStream file = new FileInputStream(aacFile);
            file.read(this.header, 0, this.header.length);
            int i = readCheckHeader(this.header);
            // 4095 is the 12-bit all-ones sync word; any other value means the file does not start
            // with an ADTS frame.
            if (i != 4095) {
                file.close();
                return false;
            }
            // The sampling index is bits 5 to 2 of byte 2. Indexes 0 to 12 are mapped to Hz,
            // and a reserved index stays stored as the raw index value.
            int sampleRateIndex = (this.header[2] & 0x3c) >> 2;
            this.sampleRate = sampleRateIndex;
            if (sampleRateIndex < SAMPLE_RATES.length) {
                this.sampleRate = SAMPLE_RATES[sampleRateIndex];
            }
            int channelHigh = this.header[2] & 0x01;
            // The channel configuration takes 3 bits: bit 0 of byte 2 as the high bit and the top
            // 2 bits of byte 3. Example: bytes 0x4C and 0x80 give rate index 3, so 48000 Hz, and
            // channels (0 << 2) | 2 = 2.
            this.channels = (channelHigh << 2) | ((this.header[3] & 0xc0) >> 6);
            fileName = aacFile.getName();
            // A duration of 0 here, when MediaPlayer cannot prepare the file, makes a later seek
            // do nothing.
            duration = probeDuration(aacFile.getPath());
            file.close();
            header = null;
            stream = new FileInputStream(aacFile);
            this.filePath = filePath;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        header = null;
        return false;
    }

    @Override
    public void close() throws IOException {
        stop();
        if (decoder != null) {
            decoder.stopDecoder();
            decoder.closeCoder();
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Reads exactly one frame at the current position with no sync search, and returns the decoded
     * length copied into buffer, or -1; unlike read(), it never sleeps or notifies the listener.
     */
    @Override
    public int read(byte[] buffer) throws Exception {
        byte[] header = new byte[4096];
        if (stream != null) {
            int size = stream.read(header, 0, 7);
            if (size != -1) {
                int frame_size = ((header[3] & 0x00000003) << 11)
                        | ((header[4] & 0xff) << 3) | (header[5] & 0x000000e0) >> 5;
                if (frame_size < 7 || frame_size > header.length) {
                    return -1;
                }
                stream.read(header, 7, frame_size - 7);
                byte[] decoded = decoder.decode(header, frame_size);
                if (decoded == null) {
                    return -1;
                }
                int length = Math.min(decoded.length, buffer.length);
                System.arraycopy(decoded, 0, buffer, 0, length);
                return length;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public void seek(long timeMs) {
        if (this.duration <= 0) {
            return;
        }
        // For example, 10,000,000 bytes over 200000 ms puts 50000 ms at byte 2,500,000.
        long readSize = this.fileSize * timeMs / this.duration;
        LogUtils.error("ReadFileAAC", "readDuration = " + timeMs);
        LogUtils.error("ReadFileAAC", "fileSize = " + this.fileSize);
        LogUtils.error("ReadFileAAC", "duration = " + this.duration);
        LogUtils.error("ReadFileAAC", "readSize = " + readSize);
        // A target at or past the end restarts from the beginning instead of finishing.
        if (readSize >= this.fileSize) {
            readSize = 0;
        }
        // The stream is rewound to byte 0, then whole frames are skipped forward until at least
        // readSize bytes have been passed.
        if (this.stream != null) {
            try {
                // Setting the channel position also moves the FileInputStream, because both share
                // one file position.
                this.stream.getChannel().position(0);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        seekFrames(readSize);
        LogUtils.error("ReadFileAAC", "frameCount = " + this.frameCount);
    }

    @Override
    public void stop() throws IOException {
        LogUtils.error("ReadFileAAC", "stop");
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
        if (resampler != null) {
            this.resampler = null;
        }
    }

    /**
     * Returns one decoded frame or null. onDone fires only when the stream is gone or available()
     * reports 0; a bad frame or an empty decode returns null without it.
     */
    public byte[] read() throws Exception {
        if (this.stream != null && this.stream.available() > 0) {
            byte[] buf = new byte[4096];
            byte[] res = null;
            int tmp;
            // skip to the next frame starting with the 12-bit sync word and layer 0
            int b;
            // buf[0] and buf[1] hold the last two bytes read, so a sync word is found at any byte
            // offset; buf starts zeroed, so a match needs at least two reads.
            do {
                buf[0] = buf[1];
                b = stream.read();
                if (b == -1) {
                    return null;
                }
                buf[1] = (byte) b;
            } while ((buf[0] & 0xff) != 0xff || (buf[1] & 0xf6) != 0xf0);
            tmp = this.stream.read(buf, 2, 5);
            if (tmp > 0) {
                int frame_size = ((buf[3] & 0x00000003) << 11)
                        | ((buf[4] & 0xff) << 3) | (buf[5] & 0x000000e0) >> 5;
                // The bound keeps the frame inside the 4096-byte buf.
                if (frame_size < 7 || frame_size > buf.length) {
                    return null;
                }
                stream.read(buf, 7, frame_size - 7);
                // This frame's share of the total duration, truncated to whole milliseconds.
                // Example: a 371-byte frame in a 10,000,000-byte, 200000 ms file gives 7 ms.
                int readDuration = (int) (frame_size * duration / fileSize);
                res = decoder.decode(buf, frame_size);
                if (res != null && res.length > 0) {
                    // The sleep follows only a successful decode; with a duration of 0 it sleeps 0
                    // ms.
                    SystemClock.sleep(readDuration);
                    return res;
                }
            }
            return null;
        }
        if (listener != null) {
            listener.onDone();
        }
        return null;
    }

    /**
     * Moves forward frame by frame until the summed frame lengths reach readSize, so it stops on a
     * frame boundary at or just past the target. Example: readSize 1000 with 371-byte frames stops
     * after 3 frames, at 1113 bytes. Bytes scanned before each sync word are not counted, and the
     * loop returns early at end of stream, on a frame length out of range, or on an exception.
     */
    private void seekFrames(long readSize) {
        if (this.stream == null || readSize > this.fileSize) {
            return;
        }
        long skipped = 0;
        while (true) {
            if (skipped < readSize) {
                try {
                    byte[] buf = new byte[4096];
                    int tmp;
                    int b;
                    do {
                        buf[0] = buf[1];
                        b = stream.read();
                        if (b == -1) {
                            return;
                        }
                        buf[1] = (byte) b;
                    } while ((buf[0] & 0xff) != 0xff || (0xf6 & buf[1]) != 0xf0);
                    tmp = this.stream.read(buf, 2, 5);
                    if (tmp != -1) {
                        int frame_size = ((buf[3] & 0x00000003) << 11)
                                | ((buf[4] & 0xff) << 3) | (buf[5] & 0x000000e0) >> 5;
                        if (frame_size < 7 || frame_size > buf.length) {
                            return;
                        }
                        stream.read(buf, 7, frame_size - 7);
                        skipped += frame_size;
                    }
                    // Also counted when the header read returned -1 and skipped did not grow; the
                    // next pass then returns at end of stream.
                    this.frameCount += 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                break;
            }
        }
    }

    public void setListener(Action listener) {
        this.listener = listener;
    }

    // 12-bit ADTS syncword from the first two header bytes
    private int readCheckHeader(byte[] header) {
        // Example: bytes 0xFF and 0xF1 give 0xFF0 and 0xF, which combine to 0xFFF, or 4095; the &
        // 0xf drops the sign bits that shifting a negative byte brings in.
        int high = (header[0] & 0xff) << 4;
        int low = (header[1] >> 4) & 0xf;
        int syncword = high | low;
        return syncword;
    }

    @Override
    public int getChannels() {
        return channels;
    }

    @Override
    public String getCodecName() {
        return "AAC";
    }

    @Override
    public String getMimeType() {
        return "audio/aac";
    }
}
