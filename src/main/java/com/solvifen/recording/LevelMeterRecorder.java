/*
 * Shows live input levels without writing audio: two device channels push raw PCM through
 * listeners into primaryMixBuffer and secondaryMixBuffer, and a background loop started by start
 * drains both every 46 ms. The loop turns them into peak levels weighted by quality and reports
 * them through dataCallback.onLevel. Channel 0 writes under writeLock and channel 1 under
 * readLock, while the loop and clearBuffers take both locks in that same order. stop clears
 * recording, stops low-bitrate streaming on connected channels and nulls both buffers, which makes
 * the loop exit.
 */
package com.solvifen.recording;

import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.sdk.type.BitrateMode;

/**
 * 电平显示模式的录音器：两路设备数据写入 RingBuffer，定时计算左右电平并回调
 * <p>
 * 数据流设计： 1. 通道 0 数据 -> primaryMixBuffer 2. 通道 1 数据 -> secondaryMixBuffer 3. 每 46ms 读取两路数据，按权重计算左右电平
 */
public class LevelMeterRecorder extends BaseRecorder {
    // 通道 0 数据写入电平缓冲区
    private BufferListener leftListener = new BufferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onData(byte[] data , long len , long timestamp) {
            // A null or empty packet is dropped; otherwise the whole of data is written, so len is
            // not used.
            if (data == null || data.length <= 0) {
                return;
            }
            synchronized (writeLock) {
                // The null check under the lock pairs with clearBuffers, which nulls the buffer
                // while holding this lock, so a packet arriving after stop is discarded instead of
                // written.
                if (primaryMixBuffer != null) {
                    primaryMixBuffer.write(data, data.length);
                }
            }
        }
    };

    // 通道 1 数据写入电平缓冲区
    private BufferListener rightListener = new BufferListener() {
        @Override
        public void onStart() {
        }
        @Override
        public void onData(byte[] data , long len , long timestamp) {
            if (data == null || data.length <= 0) {
                return;
            }
            synchronized (readLock) {
                // Same as channel 0 but guarded by readLock; clearBuffers holds both locks, so a
                // packet either lands before the reset or sees null.
                if (secondaryMixBuffer != null) {
                    secondaryMixBuffer.write(data, data.length);
                }
            }
        }
    };

    /**
     * 清空并释放电平数据缓冲区
     */
    private void clearBuffers() {
        // writeLock then readLock is the same order the meter loop uses, so neither waits on the
        // other in the opposite order. Afterwards the listeners drop packets and the meter loop
        // breaks on the null buffers.
        synchronized (writeLock) {
            synchronized (readLock) {
                primaryMixBuffer.reset();
                secondaryMixBuffer.reset();

                primaryMixBuffer = null;
                secondaryMixBuffer = null;
            }
        }
    }

    @Override
    public void start(String path, boolean enableV2T, RecordParams recordParams) {
        super.start(path, enableV2T, recordParams);
        // Listeners are set before the meter loop is submitted and before streaming starts; a
        // channel that is not connected still gets a listener but no bitrate start.
        SwissDeviceManager.getInstance().setBufferListener(leftListener, 0);
        SwissDeviceManager.getInstance().setBufferListener(rightListener, 1);
        TaskExecutor.getInstance().execute(meterRunnable);
        if (SwissDeviceManager.getInstance().isConnected(0)) {
            SwissDeviceManager.getInstance().startBitrate(BitrateMode.LOW_BITRATE, 0);
        }
        if (SwissDeviceManager.getInstance().isConnected(1)) {
            SwissDeviceManager.getInstance().startBitrate(BitrateMode.LOW_BITRATE, 1);
        }
    }

    @Override
    public void setDataCallback(RecordingController.DataCallback callback) {
        this.dataCallback = callback;
    }

    @Override
    public void release() {

    }

    @Override
    public void stop() {
        // Clearing recording first ends the meter loop at its next check, and clearBuffers below
        // also makes it break if it is in mid-pass.
        recording = false;
        if (SwissDeviceManager.getInstance().isConnected(0)) {
            SwissDeviceManager.getInstance().stopBitrate(BitrateMode.LOW_BITRATE, 0);
        }
        if (SwissDeviceManager.getInstance().isConnected(1)) {
            SwissDeviceManager.getInstance().stopBitrate(BitrateMode.LOW_BITRATE, 1);

        }
        clearBuffers();

    }

    // 从两路电平缓冲区读取数据，计算电平值
    // 固定时间间隔  46ms
    private Runnable meterRunnable = () -> {
        // 左右声道电平值
        int leftLevel = 0;
        // Declared outside the loop, so a tick with no new data reports the previous levels again.
        int rightLevel = 0;
        while (recording) {
            // 最大除数值
            int maxDivide = quality > 50 ? quality : (100 - quality);

            // maxDivide is the larger of quality and 100 - quality, so it is never below 50 and
            // never zero; the dominant source gets weight 1 and the other a fraction of it.
            synchronized (writeLock) {
                synchronized (readLock) {
                    // Breaking here leaves the loop and releases both locks, so no callback
                    // follows once the buffers are gone.
                    if (primaryMixBuffer == null || secondaryMixBuffer == null) {
                        break;
                    }
            // Both channels have data: each source's two peaks are averaged, then weighted. For
            // quality 70 (maxDivide 70), peaks {1000, 2000} and {600, 400} give averages 1500 and
            // 500; left = 1500*70/70 + 500*30/70 = 1500 + 214 = 1714, right = 500*70/70 +
            // 1500*30/70 = 500 + 642 = 1142, in integer steps from left to right.
            if (primaryMixBuffer.getAvailable() > 0 && secondaryMixBuffer.getAvailable() > 0) {
                // 通道 0 数据
                byte[] buffer1 = new byte[primaryMixBuffer.getAvailable()];
                // 通道 1 数据
                byte[] buffer2 = new byte[secondaryMixBuffer.getAvailable()];

                synchronized (writeLock) {
                    synchronized (readLock) {
                        primaryMixBuffer.read(buffer1, buffer1.length);
                        secondaryMixBuffer.read(buffer2, buffer2.length);
                    }
                    // 两路数据各自的左右声道峰值
                    int[] channelLevels1 = AudioUtils.computePeakLevels(buffer1, 16, 2);
                    int[] channelLevels2 = AudioUtils.computePeakLevels(buffer2, 16, 2);
                    // 通道值对应所占的权重
                    leftLevel = (channelLevels1[0] + channelLevels1[1]) / 2 * quality / maxDivide
                            + (channelLevels2[0] + channelLevels2[1]) / 2 * (100 - quality) / maxDivide;
                    // Mirror of leftLevel: channel 1 takes the quality share and channel 0 the
                    // remainder.
                    rightLevel = (channelLevels2[0] + channelLevels2[1]) / 2 * quality / maxDivide
                            + (channelLevels1[0] + channelLevels1[1]) / 2 * (100 - quality) / maxDivide;
                }
            } else if (secondaryMixBuffer.getAvailable() > 0) {
                // Only channel 1 has data: its own left and right peaks are reported directly,
                // with no weighting.
                byte[] buffer2 = new byte[secondaryMixBuffer.getAvailable()];
                synchronized (readLock) {
                    secondaryMixBuffer.read(buffer2, buffer2.length);
                }
                int[] channelLevels2 = AudioUtils.computePeakLevels(buffer2, 16, 2);
                leftLevel = channelLevels2[0];
                rightLevel = channelLevels2[1];
            } else if (primaryMixBuffer.getAvailable() > 0) {
                // Only channel 0 has data: handled the same way as channel 1 alone.
                byte[] buffer1 = new byte[primaryMixBuffer.getAvailable()];
                synchronized (writeLock) {
                    primaryMixBuffer.read(buffer1, buffer1.length);
                }
                int[] channelLevels1 = AudioUtils.computePeakLevels(buffer1, 16, 2);
                leftLevel = channelLevels1[0];
                rightLevel = channelLevels1[1];
            }
                }
            }
            // Called once per tick, with or without new data.
            if (dataCallback != null) {
                dataCallback.onLevel(leftLevel, rightLevel);
            }
            // The 46 ms sleep sets the report rate; an interrupt is only printed and the loop goes
            // on.
            try {
                Thread.sleep(46);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean isDirect() {
        return false;
    }
}
