/*
 * Static helpers for 16-bit little-endian PCM audio and for media files. The PCM helpers split,
 * join and swap the 2-byte left and right halves of 4-byte stereo frames, convert bytes to shorts
 * and back, scale and mix samples with clamping to the short range, and measure per-channel peak
 * levels. The file helpers request or abandon audio focus, read a duration, mux a video file with
 * an audio file on a background thread, and join the sound tracks of an MP4 file. mixAudioFiles
 * reads fixed 512-byte chunks, passes each set through mixChannels, and hands every mixed block to
 * the caller through MixCallback. muxMediaFiles reports through MuxCallback instead of returning a
 * result.
 */
package com.solvifen.peldetia.audio.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Build;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.solvifen.util.LogUtils;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.swiss.common.log.Logger2;
import com.solvifen.swiss.sdk.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 多声道数据处理
 *
 */

public class AudioUtils {

    /**
     * Log tag that the mux and mix methods pass to LogUtils.info.
     */
    public static final String TAG = "c";

    /**
     * These are the same bounds as Short.MIN_VALUE and Short.MAX_VALUE, the range that
     * clampToShort enforces.
     */
    public static final int SAMPLE_MIN_VALUE = -32768;
    public static final int SAMPLE_MAX_VALUE = 32767;

    /**
     * 获取音频焦点
     *
     * @param noFocusAttempt true->尝试获取焦点
     *                       false->尝试放弃焦点
     */
    public static boolean setAudioFocus(Context context, boolean noFocusAttempt) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        // Returns false on API level 7 and below, because the audio-focus calls on AudioManager
        // only exist from API level 8.
        if (Build.VERSION.SDK_INT <= 7) {
            return false;
        }
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (noFocusAttempt) {
              // Requests transient focus for the music stream with a null listener, so the caller
              // is not told of later focus loss; the result is true only when the request is
              // granted.
              result  = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                // Abandons focus using the same null listener that the request used; the result is
                // true only when the system reports the request as granted.
                result = am.abandonAudioFocus(null)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }

        } catch (Exception e) {
            // Any exception, such as a null AudioManager, makes the method return false.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Splits interleaved 16-bit stereo PCM, where each 4-byte frame holds two left bytes followed
     * by two right bytes, into left bytes in [0] and right bytes in [1]; null or empty input
     * returns null.
     */
    public static byte[][] deinterleaveChannels(byte[] input) {
        if (input == null || input.length == 0) {
            return null;
        }

        int inputLength = input.length;
        // Trailing bytes that do not fill a whole frame are dropped; for example, 10 bytes leave a
        // remainder of 2, so only 8 bytes are used and each channel gets 4 bytes.
        int remainder = inputLength % 4;
        if (remainder != 0) {
            inputLength = inputLength - remainder;
        }
        int channelLength = inputLength / 2;
        byte[][] outPut = new byte[2][channelLength];
        int outPutChannelIndex = 0;
        int inputIndex = 0;
        // The first pass copies the first two bytes of each frame and skips the right-channel
        // pair.
        while (inputIndex < inputLength) {
            outPut[0][outPutChannelIndex++] = input[inputIndex++];
            outPut[0][outPutChannelIndex++] = input[inputIndex++];
            inputIndex++;
            inputIndex++;
        }

        outPutChannelIndex = 0;
        inputIndex = 0;
        // The second pass starts again at the beginning, skips each left pair and copies the right
        // pair.
        while (inputIndex < inputLength) {
            inputIndex++;
            inputIndex++;
            outPut[1][outPutChannelIndex++] = input[inputIndex++];
            outPut[1][outPutChannelIndex++] = input[inputIndex++];
        }
        return outPut;
    }

    /**
     * Exchanges the left and right 2-byte samples of every 4-byte frame in place and returns the
     * same array; null or empty input returns null.
     */
    public static byte[] swapSampleBytes(byte[] input) {
        if (input == null || input.length == 0) {
            return null;
        }

        byte inputChannel1;
        byte inputChannel2;
        int swapIndex = 0;
        int inputIndex = 0;
        // Each pass consumes exactly four bytes, so the length needs to be a multiple of 4; for
        // example, bytes A B C D become C D A B.
        while (inputIndex < input.length) {
            // The left pair is saved first because the writes below overwrite those positions with
            // the right pair.
            inputChannel1 = input[inputIndex++];
            inputChannel2 = input[inputIndex++];
            input[swapIndex++] = input[inputIndex++];
            input[swapIndex++] = input[inputIndex++];
            input[swapIndex++] = inputChannel1;
            input[swapIndex++] = inputChannel2;
        }
        return input;
    }

    /**
     * 获取音频文件时长
     *
     * @param audioFile 音频文件
     * @return 音频时长, ms
     */
    public static int getAudioDuration(String audioFile) {
        // Prepares a MediaPlayer synchronously only to read its duration, and the finally block
        // releases the player on every exit.
        MediaPlayer player = new MediaPlayer();
        int duration = 0;
        try {
            player.setDataSource(audioFile);
            player.prepare();
            duration = player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
        return duration;
    }

    /**
     * 左右声道数据交错
     *
     * @param left  左声道数据
     * @param right 右声道数据
     * @return 左右声道数据交错数据，左声道2 byte、右声道2 byte循环交错
     */
    public static byte[] interleaveChannels(byte[] left, byte[] right) {
        // Returns null when either side is null or empty.
        if (left == null || left.length <= 0 || right == null || right.length <= 0) {
            return null;
        }
        // The output length is the sum of both inputs, and each pass writes two left bytes and
        // then two right bytes, so both inputs need the same even length; for example, left {a,b}
        // and right {c,d} give {a,b,c,d}.
        byte[] temp = new byte[left.length + right.length];
        int i = 0;
        int j = 0;
        int k = 0;
        while (i < temp.length) {
            temp[i++] = left[j++];
            temp[i++] = left[j++];
            temp[i++] = right[k++];
            temp[i++] = right[k++];
        }
        return temp;
    }

    /**
     * 从获取到的音频byte[]数据转换成short[]数据
     *
     * @param audioBytes 音频byte数组数据
     * @return short[] 类型数据
     */
    public static short[] bytesToShorts(byte[] audioBytes) {
        // Each pair of bytes is read as little-endian, so the bytes 0x34 0x12 give 0x1234; an odd
        // trailing byte is ignored because the length is halved as an integer.
        final short[] shortArr = new short[audioBytes.length / 2];
        for (int i = 0, j = 0; i < shortArr.length; i++) {
            int lowBit = audioBytes[j++] & 0x00ff;// 取到低八位
            int highBit = ((int) audioBytes[j++] & 0x00ff) << 8;// 取到高八位
            shortArr[i] = (short) (lowBit | highBit);// shortArr中保存的是已经合并好的16位数据
        }
        return shortArr;
    }

    /**
     * short 数组转 byte 数组
     *
     * @param sShorts short数组
     * @return byte数组
     */
    public static byte[] shortsToBytes(short[] sShorts) {
        // Reverses bytesToShorts by writing the low byte and then the high byte, so 0x1234 gives
        // 0x34 0x12.
        byte[] sBytes = new byte[sShorts.length * 2];
        for (int i = 0, j = 0; i < sShorts.length; i++) {
            int lowBit = sShorts[i] & 0x00ff;// 取到低八位
            // The short is sign-extended to int before the mask, so the mask keeps only bits 8 to
            // 15 and the shift produces the correct high byte for negative samples too.
            int highBit = sShorts[i] & 0xff00;// 取到高八位
            sBytes[j++] = (byte) lowBit;// 保存低八位
            sBytes[j++] = (byte) ((highBit & 0x0000ff00) >> 8);// 保存高八位
        }
        return sBytes;
    }

    /**
     * Reports from muxMediaFiles; every call arrives on the worker thread that the method starts,
     * not on the caller's thread.
     */
    public interface MuxCallback {
        void onProgress(double progress);
        void onFinished();
        void onError(int code, String msg);
    }

    /**
     * 将视频Mp4文件和音频Mp4文件合并
     *
     * @param videoPath 视频文件
     * @param audioPath 音频文件
     * @param outPath   输出文件
     * @param callback  回调
     */
    public static void muxMediaFiles(String videoPath, String audioPath,
                                     String outPath, MuxCallback callback) {

        // All work runs on a new thread, so the method returns at once and the caller learns the
        // outcome only through the callback.
        new Thread(() -> {
            MediaExtractor videoExtractor = null;
            MediaFormat mVideoFormat;
            MediaExtractor audioExtractor = null;
            MediaFormat mAudioFormat;
            int videoTrackIndex;
            int audioTrackIndex;
            int width = 0;
            MediaMuxer muxer = null;
            try {
                // read video file
                videoExtractor = new MediaExtractor();
                videoExtractor.setDataSource(videoPath);
                mVideoFormat = null;
                videoTrackIndex = -1;
                // Uses the first track whose MIME type starts with video/; if there is none, the
                // IllegalArgumentException below is reported through onError.
                for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                    mVideoFormat = videoExtractor.getTrackFormat(i);
                    if (mVideoFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                        videoTrackIndex = i;
                        break;
                    }
                }
                if (videoTrackIndex == -1) {
                    throw new IllegalArgumentException("No video track in " + videoPath);
                }

                LogUtils.info(TAG, "muxeMedia: mVideoFormat = " + mVideoFormat.toString());

                // read audio file
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(audioPath);
                mAudioFormat = null;
                audioTrackIndex = -1;
                // Uses the first track whose MIME type starts with audio/, in the same way as the
                // video search.
                for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                    mAudioFormat = audioExtractor.getTrackFormat(i);
                    if (mAudioFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                        audioTrackIndex = i;
                        break;
                    }
                }
                if (audioTrackIndex == -1) {
                    throw new IllegalArgumentException("No audio track in " + audioPath);
                }

                LogUtils.info(TAG, "muxeMedia: mAudioFormat = " + mAudioFormat.toString());

                // selectTrack limits readSampleData and advance to that one track.
                videoExtractor.selectTrack(videoTrackIndex);
                audioExtractor.selectTrack(audioTrackIndex);

                MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

                try {
                    // When the format has no width key, getInteger throws NullPointerException,
                    // which is caught here so width stays 0; width is only logged.
                    width = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
                } catch (NullPointerException e) {
                    LogUtils.info(TAG, "muxeMedia: " + e.getMessage());
                }
                LogUtils.info(TAG, "muxeMedia: " + width);

                muxer = new MediaMuxer(outPath,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Tracks must be added before start(), and the indices returned by addTrack
                // replace the extractor indices because writeSampleData expects muxer track
                // indices.
                videoTrackIndex = muxer.addTrack(mVideoFormat);
                audioTrackIndex = muxer.addTrack(mAudioFormat);
                muxer.start();

                long presentationTimeUs = 0;

                // A single 4 MiB buffer (4194304 bytes) is reused for every sample of both tracks,
                // and each readSampleData call refills it from offset 0.
                ByteBuffer inputBuffer = ByteBuffer.allocate(4 * 1024 * 1024);

                // The progress denominator is the sum of both input file sizes, while the
                // numerator counts only sample bytes, so the last reported value is usually below
                // 1.0.
                long fileSize = MediaFileUtils.getFileSize(new File(audioPath)) +
                        MediaFileUtils.getFileSize(new File(videoPath));
                long hasWriteSize = 0;
                // All video samples are written before any audio sample; readSampleData returns a
                // negative size once the selected track has no samples left.
                while (true) {
                    int videoSampleSize = videoExtractor.readSampleData(inputBuffer, 0);
                    if (videoSampleSize < 0) {
                        break;
                    }
                    hasWriteSize += videoSampleSize;
                    videoBufferInfo.size = videoSampleSize;
                    // Keeps the video timestamps non-decreasing: a sample earlier than the
                    // previous one gets the previous time, so times 0, 40000 and 33000 are written
                    // as 0, 40000 and 40000.
                    if (presentationTimeUs <= videoExtractor.getSampleTime()) {
                        videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    } else {
                        videoBufferInfo.presentationTimeUs = presentationTimeUs;
                    }
                    presentationTimeUs = videoBufferInfo.presentationTimeUs;
                    videoBufferInfo.offset = 0;
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();

                    muxer.writeSampleData(videoTrackIndex, inputBuffer, videoBufferInfo);
                    if (callback != null) {
                        callback.onProgress((double)hasWriteSize / (double) fileSize);
                    }
                    videoExtractor.advance();
                }

                while (true) {
                    int audioSampleSize = audioExtractor.readSampleData(inputBuffer, 0);

                    if (audioSampleSize < 0) {
                        break;
                    }
                    hasWriteSize += audioSampleSize;
                    audioBufferInfo.size = audioSampleSize;
                    // Audio timestamps are copied from the extractor unchanged.
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrackIndex, inputBuffer, audioBufferInfo);
                    if (callback != null) {
                        callback.onProgress((double)hasWriteSize / (double) fileSize);
                    }
                    audioExtractor.advance();
                }

                muxer.stop();
                muxer.release();
                videoExtractor.release();
                audioExtractor.release();

                // onFinished fires after stop(), which is what finalizes the output file.
                if (callback != null) {
                    callback.onFinished();
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(0, e.getMessage());
                }
            } finally {
                // Runs on every exit, including after the releases at the end of the try block.
                if (muxer != null) {
                    muxer.release();
                }
                if (videoExtractor != null) {
                    videoExtractor.release();
                }
                if (audioExtractor != null) {
                    audioExtractor.release();
                }
            }
        }).start();
    }

    /**
     * Output of mixAudioFiles, which calls it on the caller's thread; onData receives each mixed
     * 512-byte block, and an IOException thrown by onData ends the mix through onError.
     */
    public interface MixCallback {
        void onProgress(double progress);
        void onFinished();
        void onData(byte[] data) throws IOException;
        void onError(int code, String msg);
    }

    /**
     * 将多个音频流文件混合成一个流文件
     *
     * @param files     需要混合的文件列表
     * @param gains       混合时，每个音频文件的增益率
     * @param callback  混合进度及进度回调
     */
    public static void mixAudioFiles(File[] files, float[] gains, MixCallback callback) {
        int fileCount = files.length;
        FileInputStream[] inputStreams = new FileInputStream[fileCount];

        // Chunk size in bytes, which is 256 16-bit samples; it is used for reads, for silence
        // blocks and for counting progress.
        int size = 512;

        // 读取的总字节数
        long totalReadBytes = (files[0].length() * 2 + files[1].length() * 2) / 2;
        byte[][] chunks = new byte[fileCount][];
        // Marks each stream that is exhausted; the loop ends once every entry is true.
        boolean[] allStreamEnded = new boolean[fileCount];

        byte[] bytes = new byte[size];

        try {
            long firstAudioDelayBytes = 0;
            long soFarReadBytes;
            int currentFileIdles;
            for (int k = 0; k < inputStreams.length; k++) {
                inputStreams[k] = new FileInputStream(files[k]);
            }

            // 已读取的字节数
            soFarReadBytes = 0;
            while (true) {
                for (int i = 0; i < fileCount; i++) {
                    FileInputStream stream = inputStreams[i];
                    int readCount;
                    // Index 1 is never read: it is marked ended and contributes a block of zeros,
                    // while its gain still takes part in choosing the divisor in mixChannels.
                    if (i == 1) {
                        // 第二路不读取文件，以静音数据参与混音
                        allStreamEnded[i] = true;
                        chunks[i] = new byte[size];
                        LogUtils.info(TAG, "mixAudios: soFarDelayBytes = " + firstAudioDelayBytes);
                    } else if (allStreamEnded[i]
                            || (readCount = stream.read(bytes)) == -1) {
                        allStreamEnded[i] = true;
                        chunks[i] = new byte[size];
                    } else {
                        // A short read is cut to readCount and then zero-padded back to size, so
                        // every chunk has exactly the 512 bytes that mixChannels requires; a
                        // 200-byte read keeps those bytes and gets 312 zeros.
                        chunks[i] = Arrays.copyOf(Arrays.copyOf(bytes, readCount), size);
                    }
                }

                // The mix also runs on the pass where the last stream ends, so a final silent
                // block is passed to onData before the loop stops.
                byte[] buf = mixChannels(chunks, gains);

                if (buf != null && callback != null) {
                    callback.onData(buf);
                }

                currentFileIdles = 0;
                for (int i = 0; i < allStreamEnded.length; i++) {
                    if (!allStreamEnded[i]) {
                        // Each stream still open adds a full chunk to the read count, even when
                        // its last read was shorter.
                        soFarReadBytes += size;
                        if (i == 1) {
                            firstAudioDelayBytes += size;
                        }
                        continue;
                    }
                    currentFileIdles++;
                }
                // The pass on which every stream has ended breaks out without a progress report,
                // and onFinished follows.
                if (currentFileIdles == inputStreams.length) {
                    break;
                } else {
                    if (callback != null) {
                        callback.onProgress((double)soFarReadBytes / totalReadBytes);
                    }
                }
            }

            if (callback != null) {
                callback.onFinished();
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(0, e.getMessage());
            }
        } finally {
            try {
                // Closes every stream that was opened, including when opening a later file failed
                // part way through the array.
                for (int i = 0; i < inputStreams.length; i++) {
                    if (inputStreams[i] != null) {
                        inputStreams[i].close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 混合多路声道数据
     *
     * @param data    混合数据
     * @param gains 每路音频的增益率
     * @return 混合后的数据
     */
    public static byte[] mixChannels(byte[][] data, float[] gains) {
        // Returns null for no rows, or when any row's length differs from that of the first row;
        // each row holds 16-bit little-endian PCM.
        if (data == null || data.length == 0) {
            return null;
        }
        int resultLength = data[0].length;
        byte[] result = new byte[resultLength];
        // 判断数据准确性
        for (int i = 0; i < data.length; i++) {
            if (data[i].length != resultLength) {
                Logger2.error("column of the road of audio + " + i + " is diffrent.");
                return null;
            }
        }

        // Byte->short
        int count = data.length;
        // With an odd row length, the last byte of the result stays 0.
        int shortCount = resultLength / 2;
        short[][] sData = new short[count][shortCount];
        // 混音后每个采样点
        short[] tmpSData = new short[shortCount];
        int tmpSumData;
        float tmpGainMax;
        // For each sample index, adds every row's sample times its gain and then divides by the
        // largest gain; with gains {1.0, 0.5} and samples 1000 and 2000 the sum is 2000 and the
        // divisor is 1.0, so the result is 2000.
        for (int i = 0; i < shortCount; i++) {
            tmpSumData = 0;
            tmpGainMax = 0;
            for (int j = 0; j < count; j++) {
                sData[j][i] = (short) ((data[j][i * 2] & 0xff)
                        | (data[j][i * 2 + 1] & 0xff) << 8);
                // The sum is an int, so each addition is done in float and truncated back to int.
                tmpSumData += sData[j][i] * gains[j];

                // tmpGainMax starts at 0, so only a positive gain can become the divisor.
                if (gains[j] > tmpGainMax) {
                    tmpGainMax = gains[j];
                }
            }

            // When no gain is positive, the sample is written as silence.
            if (tmpGainMax != 0) {
                // 计算混音后一个采样点的数据，除以最大增益率 防止溢出
                tmpSumData = (int) (tmpSumData / tmpGainMax);

                // Check Peek Clipping
                tmpSumData = clampToShort(tmpSumData);
                // The clamped value is stored with the low byte first and the high byte second.
                tmpSData[i] = (short) tmpSumData;

                // short->Byte
                result[i * 2] = (byte) (tmpSData[i] & 0x00FF);
                result[i * 2 + 1] = (byte) ((tmpSData[i] & 0xFF00) >> 8);
            } else {
                tmpSData[i] = 0;
                result[i * 2] = (byte) (tmpSData[i] & 0x00FF);
                result[i * 2 + 1] = (byte) ((tmpSData[i] & 0xFF00) >> 8);
            }
        }

        return result;
    }

    /**
     * Limits a value to -32768..32767, so 40000 becomes 32767 and -40000 becomes -32768.
     */
    public static int clampToShort(int value) {
        if (value > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        }

        if (value < Short.MIN_VALUE) {
            value = Short.MIN_VALUE;
        }
        return value;
    }

    /**
     * 调整音频文件的音量
     *
     * @param audioBuf 音频数据
     * @param volumn   需要调整的音量
     */
    public static byte[] adjustVolume(byte[] audioBuf, double volumn) {
        // Null input gives null; with an odd length, the last byte of the result stays 0.
        if (audioBuf == null) {
            return null;
        }
        short[] shortBuffer = new short[audioBuf.length / 2];
        byte[] destBuffer = new byte[audioBuf.length];
        // Each sample is multiplied by volumn, truncated toward zero and clamped: 20000 at 2.0
        // gives 40000, which is clamped to 32767, and -3 at 0.5 gives -1.5, which is truncated to
        // -1.
        for (int i = 0; i < (audioBuf.length / 2); i++) {
            // little endian bytes to short
            shortBuffer[i] = (short) ((audioBuf[i * 2] & 0xff) | ((audioBuf[i * 2 + 1] & 0xff) << 8));
            // adjust volume, 限制在 short 范围内
            int sampleInt = clampToShort((int) (shortBuffer[i] * volumn));

            // Masking the int still yields the two's-complement bytes of a negative value, so -2
            // is stored as 0xFE 0xFF.
            destBuffer[2 * i] = (byte) (sampleInt & 0x00FF);
            destBuffer[2 * i + 1] = (byte) ((sampleInt & 0xFF00) >> 8);
        }
        return destBuffer;
    }

    /**
     * Builds stereo frames sized by the length of left: the 2-byte left sample at i goes to 2i and
     * the matching right sample goes to 2i+2, so right must be at least as long as left; for
     * example, {a,b} and {c,d} give {a,b,c,d}.
     */
    public static byte[] interleaveBuffers(byte[] left, byte[] right) {
        if (left == null || right == null) {
            return null;
        }
        byte[] both = new byte[left.length + right.length];
        for (int i = 0; i < left.length; i += 2) {
            System.arraycopy(left, i, both, (i * 2), 2);
            System.arraycopy(right, i, both, (i * 2) + 2, 2);
        }
        return both;
    }

    public static int[] computePeakLevels(byte[] buffer, int encoding, int nbrChannels) {
        // Null or empty input returns two zeros, whatever nbrChannels is.
        if (buffer == null || buffer.length == 0) {
            return new int[2];
        }

        int[] leveldB = new int[nbrChannels];
        double[] peak = new double[nbrChannels];

        // encoding is bits per sample, so 16-bit stereo gives 4 bytes per frame, and a 1024-byte
        // buffer gives 256 frames.
        int numSamples = buffer.length / ((encoding * nbrChannels) / 8);
        // init levels to zero
        for (int iChannel = 0; iChannel < nbrChannels; ++iChannel) {
            leveldB[iChannel] = 0;
        }

        // Frames are always read as 4-byte little-endian left and right pairs, whatever the
        // arguments are, and peak keeps the largest signed value for each side, so nbrChannels
        // must be at least 2.
        for (int iSample = 0; iSample < numSamples; ++iSample) {
            short leftSample = (short) ((buffer[iSample * 4] & 0x00ff) | ((buffer[iSample * 4 + 1] & 0x00ff) << 8));
            short rightSample = (short) ((buffer[iSample * 4 + 2] & 0x00ff) | ((buffer[iSample * 4 + 3] & 0x00ff) << 8));
            if (iSample == 0) {
                peak[0] = leftSample;
                peak[1] = rightSample;
            } else {
                if (peak[0] < leftSample) {
                    peak[0] = leftSample;
                }
                if (peak[1] < rightSample) {
                    peak[1] = rightSample;
                }
            }
        }

        for (int iChannel = 0; iChannel < nbrChannels; ++iChannel) {
            // Takes 20·log10 of the peak, truncates it to int and floors it at 0: a peak of 1000
            // gives 60 and a peak of 32767 gives 90, while a peak of 0 or below ends as 0.
            leveldB[iChannel] = (int) (20 * Math.log10(peak[iChannel]));
            if (leveldB[iChannel] < 0) {
                leveldB[iChannel] = 0;
            }
        }

        return leveldB;
    }

    /**
     * 对源音频文件进行临时编辑
     *
     * @param sourceMp4     源音频文件
     * @param checkMp4File  要检查的音频文件
     * @param tmpMp4        临时存储文件
     * @return true->成功，false->失败
     */
    public static boolean appendAudioTracks(String sourceMp4, String checkMp4File, String tmpMp4) {
        // Returns true without doing any work when both the check file and the temp file already
        // exist.
        if (new File(checkMp4File).exists()&&new File(tmpMp4).exists()) {
            return true;
        }
        List<Track> videoTracks = new ArrayList<>();
        Container out;
        FileDataSourceViaHeapImpl dataSource = null;
        try {
            dataSource = new FileDataSourceViaHeapImpl(sourceMp4);
            Movie movie = MovieCreator.build(dataSource);

            // Collects every sound track, which is a track whose handler type is soun.
            for (Track track : movie.getTracks()) {
                if (track.getHandler().equals("soun")) {
                    videoTracks.add(track);
                }
            }

            // Creates the empty temp file first; if that fails, the source is closed and the
            // method returns false.
            if (!MediaFileUtils.tryCreateEmptyFile(new File(tmpMp4))) {
                IoUtils.close(dataSource);
                return false;
            }

            // A new Movie receives the sound tracks joined end to end as one AppendTrack; if there
            // are no sound tracks, the movie stays empty.
            movie = new Movie();
            if (videoTracks.size() > 0) {
                movie.addTrack(new AppendTrack(
                        videoTracks.toArray(new Track[videoTracks.size()])));
            }

            out = new DefaultMp4Builder().build(movie);
        } catch (IOException e) {
            // On IOException the temp file is deleted and the method returns false.
            e.printStackTrace();
            IoUtils.close(dataSource);
            MediaFileUtils.deleteFileQuietly(tmpMp4);
            return false;
        }

        FileChannel fc = null;
        try {
            // Writes the built MP4 through a read-write channel; dataSource is closed only in the
            // finally block, after the container has been written.
            fc = new RandomAccessFile(tmpMp4, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();

            return true;
        } catch (Exception e) {
            // Any write failure falls through to delete the temp file and return false.
            e.printStackTrace();
        } finally {
            IoUtils.close(fc);
            IoUtils.close(dataSource);
        }

        MediaFileUtils.deleteFileQuietly(tmpMp4);

        return false;
    }

}
