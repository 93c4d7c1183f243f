/*
 * Reads uncompressed PCM WAV audio from a file opened read-only. open checks the RIFF/WAVE header
 * in the first 40 bytes and reads the channels, sample rate and sample size. It then scans for the
 * data chunk and leaves the file pointer at the first sample, so later readFrames calls return
 * consecutive interleaved frames. Frame count and duration come from the file length minus that
 * offset. Reading requires a successful open, and close releases the file.
 */
package com.example.flac;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavReader implements AudioFile {
    private int channels;
    private int sampleRate;
    private int bytesPerSample;
    private int dataOffset;
    private RandomAccessFile file;
    private long fileSize;
    private long duration;
    private byte[] headerBuffer;
    private String fileName;
    // file path
    private String filePath;

    @Override
    public boolean open(String wavPath) {
        File wavFile = new File(wavPath);
        fileSize = wavFile.length();
        // Files shorter than 128 bytes are rejected before anything is read; fileSize also feeds
        // getFrameCount.
        if (fileSize < 128) {
            return false;
        }
        headerBuffer = new byte[40];
        this.filePath = wavFile.getPath();
        this.fileName = wavFile.getName();
        try {
            // Opened read-only, so the file only needs to be readable.
            file = new RandomAccessFile(wavFile, "r");
            file.read(headerBuffer, 0, headerBuffer.length);

            if (headerBuffer[0] == 'R' && headerBuffer[1] == 'I'
                    && headerBuffer[2] == 'F' && headerBuffer[3] == 'F'
                    && headerBuffer[8] == 'W' && headerBuffer[9] == 'A'
                    && headerBuffer[10] == 'V' && headerBuffer[11] == 'E') {

                // Header fields follow the canonical little-endian WAV layout: format at 20,
                // channels at 22, sample rate at 24 and bits per sample at 34. Only format 1,
                // plain PCM, is accepted.
                int compressedFormat = ((headerBuffer[21] & 0xFF) << 8) + (headerBuffer[20] & 0xFF);
                if (compressedFormat != 1)
                    return false;

                channels = ((headerBuffer[23] & 0xFF) << 8) + (headerBuffer[22] & 0xFF);
                sampleRate = ((headerBuffer[27] & 0xFF) << 24) + ((headerBuffer[26] & 0xFF) << 16)
                        + ((headerBuffer[25] & 0xFF) << 8) + (headerBuffer[24] & 0xFF);
                int bitsPerSample2 = (headerBuffer[34] & 0xFF) | (headerBuffer[35] & 0xFF00);
                // 16 bits give 2 bytes per sample. A sample size under 8 bits gives zero, which is
                // rejected below.
                bytesPerSample = bitsPerSample2 / 8;
                if (channels <= 0 || bytesPerSample <= 0 || sampleRate <= 0) {
                    return false;
                }

                // Find the data chunk
                if (compressedFormat == 1) {

                    // The scan starts at offset 30 and moves one byte at a time, comparing each
                    // four-byte window, read little-endian, with the data chunk's tag, so other
                    // chunks before it are skipped. dataOffset skips the tag and the four-byte
                    // size, and the frame count is taken from the file length rather than that
                    // size.
                    long i = 30;
                    boolean isdatasize = false;
                    while (!isdatasize) {
                        if (i + 8 > fileSize) {
                            return false;
                        }
                        byte[] type = new byte[4];
                        file.seek(i);
                        file.read(type);
                        if ((((type[3] << 8 | type[2]) << 8 | type[1]) << 8 | type[0]) == 0x61746164) {
                            isdatasize = true;
                            dataOffset = (int) (i + 8);
                            file.seek(dataOffset);
                        } else {
                            i++;
                        }
                    }
                } else {
                    return false;
                }
                // duration in milliseconds
                duration = (long) (getFrameCount() * 1000 / sampleRate);
                headerBuffer = null;
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
            headerBuffer = null;
            return false;
        }
    }

    /**
     * Reads from the current position. A request larger than the whole file is cut to the file
     * length, and an IOException yields null.
     */
    public byte[] readBytes(int length) {
        if (length == 0) {
            return new byte[0];
        }
        long temp = length;
        byte[] myData;
        try {
            if (temp > file.length()) {
                myData = new byte[(int) file.length()];
            } else {
                myData = new byte[length];
            }
            file.read(myData);
            return myData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    /**
     * Does nothing after close; seek errors are only printed.
     */
    public void seek(int position) {
        if (file == null) {
            return;
        }
        long temp = position;
        try {
            file.seek(temp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {

        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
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

    /**
     * Reads frameCount × channels × bytesPerSample bytes from the current position, computed as a
     * long: 4096 stereo 16-bit frames are 16384 bytes. Near the end of the file the array keeps
     * its full size, and any bytes not read stay zero.
     */
    public byte[] readFrames(int frameCount) {
        if (frameCount == 0) {
            return new byte[0];
        }
        long temp = (long) frameCount * channels * bytesPerSample;
        byte[] myData;
        try {
            if (temp >= file.length()) {
                myData = new byte[(int) file.length()];
            } else {
                myData = new byte[(int) temp];
            }
            file.read(myData);
            return myData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * May be fractional when the data length is not a whole number of frames.
     */
    double getFrameCount() {
        return ((double) fileSize - dataOffset) / (double) (channels * bytesPerSample);
    }

    @Override
    public int getChannels() {
        return channels;
    }

}
