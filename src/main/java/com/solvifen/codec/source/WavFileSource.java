/*
 * Streams raw PCM bytes from a WAV file with a 44-byte header, using one RandomAccessFile. open
 * checks the RIFF and WAVE tags and the PCM format tag, reads the channel count and sample rate,
 * and leaves the file positioned just past the header, so read copies sample data directly. seek
 * turns milliseconds into an offset counted from that header, and the Action listener is told when
 * reading or seeking reaches the end.
 */
package com.solvifen.codec.source;

import com.solvifen.c.player.impl.Action;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileSource implements AudioSource {

    private byte[] header;
    private RandomAccessFile file;
    private int channels;
    private int sampleRate;
    private int dataSize;
    private long duration;
    private Action listener;

    private long fileSize;
    private String fileName;
    private String filePath;

    @Override
    public boolean open(String filePath) {
        File pcmFile = new File(filePath);
        this.fileSize = pcmFile.length();
        // File.length() is 0 for a missing path, so that case is rejected here before anything is
        // opened.
        if (this.fileSize < 128L) {
            return false;
        }
        this.header = new byte[44];
        this.filePath = pcmFile.getPath();
        this.fileName = pcmFile.getName();
        try {
            // Mode "r" needs only read permission, so a read-only file can still be opened.
            close();
            this.file = new RandomAccessFile(pcmFile, "r");
            this.file.read(header, 0, header.length);
            // Only fixed offsets are checked, so the file must use the plain 44-byte layout with
            // no extra chunks.
            if (header[0] != 'R' || header[1] != 'I'
                    || header[2] != 'F' || header[3] != 'F'
                    || header[8] != 'W' || header[9] != 'A'
                    || header[10] != 'V' || header[11] != 'E') {
                close();
                return false;
            }

            // WAV fields are little-endian, so the later byte is shifted into the high position;
            // format 1 is uncompressed PCM.
            int format = (header[21] & 0xff) << 8 | (header[20] & 0xff);
            if (format != 1) {
                close();
                return false;
            }

            channels = (header[23] & 0xff) << 8 | (header[22] & 0xff);
            sampleRate = (header[27] & 0xff) << 24 | (header[26] & 0xff) << 16
                    | (header[25] & 0xff) << 8 | (header[24] & 0xff);
            // Bytes 40 to 43 hold the data chunk length in the 44-byte layout; the duration below
            // uses fileSize instead.
            dataSize = (header[43] & 0xff) << 24 | (header[42] & 0xff) << 16
                    | (header[41] & 0xff) << 8 | (header[40] & 0xff);

            // 16-bit PCM: bytes per second = sampleRate * channels * 2
            duration = (long) ((float) fileSize / (float) (sampleRate * channels * 2.0) * 1000.0f);
            header = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.file = null;
        header = null;
        return false;
    }

    @Override
    public void close() throws IOException {
        if (this.file != null) {
            this.file.close();
            this.file = null;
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
    public int read(byte[] buffer) throws Exception {
        // Stays -1 when no file is open or the buffer is null, and that reports completion the
        // same way end of file does.
        int size = -1;
        if (file != null && buffer != null) {
            size = this.file.read(buffer, 0, buffer.length);
        }
        if (size < 0) {
            if (listener != null) {
                listener.onDone();
            }
        }
        return size;
    }

    @Override
    public void seek(long timeMs) throws Exception {
        // The offset is measured from the end of the 44-byte header. Example: 1,920,044 bytes
        // over 10000 ms, seeking to 5000 ms, gives 960022, which rounds up to 960024, read from
        // byte 960068.
        if (this.duration <= 0) {
            return;
        }
        long readSize = this.fileSize * timeMs / this.duration;
        // align to a 4-byte boundary
        while (readSize % 4 != 0) {
            readSize += 1;
        }

        // Compared with the whole file size, header included.
        if (readSize >= this.fileSize) {
            if (listener != null) {
                listener.onDone();
            }
            return;
        }

        if (this.file == null) {
            return;
        }

        try {
            this.file.seek(44 + readSize);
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
    public int getChannels() {
        return channels;
    }

    public void setListener(Action listener) {
        this.listener = listener;
    }

    @Override
    public String getCodecName() {
        return "WAV";
    }

    @Override
    public String getMimeType() {
        return "audio/wav";
    }

    @Override
    public int getBitrate() {
        // No bitrate is computed for PCM, so 0 is reported.
        return 0;
    }
}
