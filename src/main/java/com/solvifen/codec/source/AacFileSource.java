/*
 * Plays an ADTS AAC file one frame at a time: frames are read through a RandomAccessFile and
 * passed to a MediaCodecAac, whose output is what callers receive. open must run first. It sizes
 * the file, opens the codec on the same path to get sample rate, channels and duration, and then
 * opens the file handle that read, read(byte[]) and seek share. seek maps milliseconds to a byte
 * offset in proportion to file size, and reaching the end is reported through the Action listener.
 * stop drops the file handle, and close also releases the codec.
 */
package com.solvifen.codec.source;

import android.media.MediaPlayer;

import com.solvifen.aac.MediaCodecAac;
import com.solvifen.c.player.impl.Action;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AacFileSource implements AudioSource {
    private Action listener;
    private RandomAccessFile file;
    private int channels = 2;
    private int sampleRate = 48000;
    /**
     * getBitrate reports this value, and no method here changes it.
     */
    private int bitrate = 128000;
    /**
     * Set by open from the decoder or by setDuration; seek divides by it, so a value of zero or
     * less turns seeking off.
     */
    private long duration = 0;

    private long fileSize;
    private int bitDepth;
    private String fileName;
    private String filePath;
    private MediaCodecAac decoder;

    private byte[] buffer;

    public AacFileSource() {
        // One codec instance serves the whole object: open reopens it for each file, and close
        // releases it.
        decoder = new MediaCodecAac();
    }

    /**
     * Asks MediaPlayer to prepare the file and returns its length in milliseconds, or 0 if
     * setDataSource or prepare throws IOException; the player is released either way, and other
     * exceptions still propagate after the release.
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

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    @Override
    public void close() throws IOException {
        stop();
        if (decoder != null) {
            decoder.releaseCodec();
            decoder.closeCodec();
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

    @Override
    public int read(byte[] buffer) throws Exception {
        byte[] header = new byte[4096];
        if (file != null) {
            // Assumes the position is at a frame start; these 7 bytes are the fixed ADTS header.
            int size = file.read(header, 0, 7);
            if (size != -1) {
                // The 13-bit frame length is built from the low 2 bits of byte 3, all of byte 4
                // and the top 3 bits of byte 5. Example: bytes 0x80, 0x2E, 0x60 give 0 + 368 + 3 =
                // 371, header included.
                int frame_size = ((header[3] & 0x00000003) << 11)
                        | ((header[4] & 0xff) << 3) | (header[5] & 0x000000e0) >> 5;
                if (frame_size < 7 || frame_size > header.length) {
                    return -1;
                }
                // The length includes the header, so only the remaining frame_size - 7 bytes are
                // read.
                file.read(header, 7, frame_size - 7);
                byte[] decoded = decoder.encodeSync(header, frame_size);
                if (decoded == null) {
                    return -1;
                }
                // Decoded bytes beyond buffer.length are not copied, and the returned count is the
                // smaller of the two lengths.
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
        // Time maps to a byte offset in proportion to file size. A 10,000,000-byte file lasting
        // 200000 ms, seeking to 50000 ms, lands at byte 2,500,000. A zero duration leaves the
        // position alone.
        if (this.duration <= 0) {
            return;
        }
        long readSize = this.fileSize * timeMs / this.duration;

        if (readSize >= this.fileSize) {
            if (this.listener != null) {
                this.listener.onDone();
            }
            return;
        }

        if (this.file == null) {
            return;
        }

        try {
            this.file.seek(readSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() throws IOException {
        if (this.file != null) {
            this.file.close();
            this.file = null;
        }
    }

    @Override
    public boolean open(String filePath) {
        File aacFile = new File(filePath);
        this.fileSize = aacFile.length();
        if (this.fileSize < 128) {
            return false;
        }
        try {
            // Closes any file from an earlier open so the new handle replaces it.
            stop();
            // The codec reads the stream parameters from the path; the values below overwrite the
            // defaults and any earlier setDuration value.
            decoder.openDecoder(filePath);
            this.sampleRate = decoder.getSampleRate();
            this.channels = decoder.getChannels();
            this.duration = decoder.getDuration();
            this.file = new RandomAccessFile(aacFile, "r");
            this.filePath = aacFile.getPath();
            this.fileName = aacFile.getName();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the decoded bytes of the next frame, or null when there is no file, at end of file,
     * or when the frame is unreadable or decodes to nothing. Only end of file during the sync scan
     * triggers onDone.
     */
    public byte[] read() throws Exception {
        if (this.file == null) {
            return null;
        }

        int end = -1;
        byte[] buf = new byte[1024];

        // The lock is on the class, so callers on any instance search for sync one at a time; the
        // frame read that follows runs outside the lock.
        synchronized (AacFileSource.class) {
            boolean isError = false;

            // ADTS sync: 0xFF, then 0xFx, then 0x4C for 48K or 0x50 otherwise
            while (true) {
                end = file.read(buf, 0, 1);
                if (end == 1 && ((int) buf[0] & 0xff) == 0xff) {
                    end = file.read(buf, 1, 1);
                    if (end == 1 && ((int) buf[1] & 0xf0) == 0xf0) {
                        end = file.read(buf, 2, 1);
                        // The third byte must equal one fixed value, chosen from the sample rate
                        // set by open; a mismatch restarts the scan at the next byte.
                        int mask = sampleRate == 48000 ? 0x4c : 0x50;
                        if (end == 1 && (buf[2] & 0xff) == mask) {
                            break;
                        } else if (end < 0) {
                            isError = true;
                            break;
                        }
                    } else if (end < 0) {
                        isError = true;
                        break;
                    }
                } else if (end < 0) {
                    isError = true;
                    break;
                }
            }

            if (isError) {
                if (listener != null) {
                    listener.onDone();
                }
                return null;
            }
        }

        // Reads bytes 3 to 6 to complete the 7-byte header after the 3 sync bytes.
        end = this.file.read(buf, 3, 4);
        if (end > 0) {
            byte fourth = buf[3];
            // Same 13-bit length as in read(byte[]). Example: bytes 3 to 5 of 0x80, 0x20, 0x1F
            // give 0, 256 and 0, so frame_size is 256.
            int converted4 = (fourth & 0x00000003) << 11;
            byte fifth = buf[4];
            int converted5 = converted4 | (fifth << 3);
            byte sixth = buf[5];
            int converted6 = sixth & 0x000000e0;
            int converted7 = converted6 >> 5;
            int converted8 = converted5 | converted7;
            int frame_size = converted8;

            // The upper limit keeps the frame body inside the 1024-byte buf.
            if (frame_size >= 7 && frame_size <= 1000) {
                end = this.file.read(buf, 7, frame_size - 7);
                if (end > 0) {
                    byte[] res = decoder.encodeSync(buf, frame_size);
                    if (res != null && res.length > 0) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getChannels() {
        return channels;
    }

    public void setListener(Action listener) {
        this.listener = listener;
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
