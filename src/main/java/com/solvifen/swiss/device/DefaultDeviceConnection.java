/*
 * Connects to one Bluetooth audio device through a device link, sends it keyed commands, and turns
 * its packets into processed audio. Packets reach the caller either synchronously through
 * readAudioFrame or, once a start command sets running, through a reader thread that queues them
 * and a writer thread that filters, encodes and processes them before calling the sink. Newer
 * firmware goes through encodeFrame plus an encoder pass, older firmware through decodeFrame. A
 * bit mask changed only in synchronized methods records streaming, feeding, encoding and a
 * requested stop, so the encoder is released only when no feed or encode is in flight.
 * connectState moves from idle to connecting in connect, then to connected or back to idle in the
 * link callback.
 */
package com.solvifen.swiss.device;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.solvifen.swiss.audio.AudioProcessor;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.core.util.VersionUtils;
import com.solvifen.swiss.media.AudioPlayer;
import com.solvifen.swiss.media.Codec;
import com.solvifen.swiss.sdk.config.AudioConfig;
import com.solvifen.swiss.sdk.connection.ConnectCallback;
import com.solvifen.swiss.sdk.connection.DeviceLink;
import com.solvifen.swiss.sdk.connection.ProxyDeviceLink;
import com.solvifen.swiss.sdk.connection.codec.DefaultEncoder;
import com.solvifen.swiss.sdk.connection.codec.Encoder;
import com.solvifen.swiss.sdk.connection.command.CommandEncoder;
import com.solvifen.swiss.sdk.connection.command.DefaultCommandEncoder;
import com.solvifen.swiss.sdk.connection.filter.DefaultFrameFilter;
import com.solvifen.swiss.sdk.connection.filter.FrameFilter;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.relay.DeviceSupport;
import com.solvifen.swiss.sdk.relay.RelayConfig;
import com.torbelio.common.crash.CrashReporter;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DefaultDeviceConnection implements DeviceConnection {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final String TAG = DefaultDeviceConnection.class.getSimpleName();
    /**
     * Bit values of flagMask; the code passes them as literals, so setFlag(4, ...) means
     * FLAG_ENCODER and hasFlag(9) tests FLAG_STREAMING together with FLAG_RELEASE.
     */
    private static final int FLAG_STREAMING = 0x1;
    private static final int FLAG_FILE_WRITE = 0x2;
    private static final int FLAG_ENCODER = 0x4;
    private static final int FLAG_RELEASE = 0x8;
    private String address;
    private AudioProcessor audioProcessor;
    private DeviceLink audioStreamer;
    /**
     * Last value read from byte 7 of a filtered frame; it is only used to log changes.
     */
    private int bitrate = 0;
    private int channel;
    private ConnectCallback callback;
    private CommandEncoder commandEncoder;
    private BufferListener sink;
    /**
     * Holds one of the STATE_ values, though the code writes them as the literals 0, 1 and 2.
     */
    private int connectState = 0;
    /**
     * Volatile because the reader and writer threads poll it to know when to stop; clearing it
     * ends both loops.
     */
    private volatile boolean running = false;
    private BluetoothDevice device;
    private int deviceIndex;
    private DeviceInfo deviceInfo;
    private FileOutputStream dumpStream;
    private boolean fileDumpEnabled = false;
    private Encoder encoder;
    private FrameFilter frameFilter;
    /**
     * Zero means no limit; with zero, encodeFrame never feeds the encoder for a device without
     * relay enabled.
     */
    private long timeLimit = 0;
    private DeviceStatistics statistics;
    private AudioPipeline pipeline;
    /**
     * Shared between the reader thread, which offers, and the writer thread, which polls; release
     * sets it to null.
     */
    private Queue<AudioFrame> frameQueue;
    private double gain = 1.0;
    /**
     * Combination of the FLAG_ bits, read and written only inside synchronized methods.
     */
    private int flagMask = 0;
    private Handler uiHandler;
    private Handler callbackHandler;
    /**
     * Read only by isConnected, which reports false until this is set.
     */
    private boolean ready = false;
    // Moves packets from the device link into the frame queue while streaming
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            while (DefaultDeviceConnection.this.running) {
                AudioFrame packet = DefaultDeviceConnection.this.audioStreamer.readPacket();
                // Null or empty packets are dropped; offer on this unbounded queue does not block
                // the reader.
                if (packet != null && packet.getFrameData() != null && packet.getFrameData().length > 0 && DefaultDeviceConnection.this.frameQueue != null) {
                    DefaultDeviceConnection.this.frameQueue.offer(packet);
                }
            }
        }
    };
    // Takes queued packets, encodes and processes them and hands the result to the sink
    private Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            while (DefaultDeviceConnection.this.running) {
                // When the queue is empty the loop just checks running again.
                if (DefaultDeviceConnection.this.frameQueue != null && !DefaultDeviceConnection.this.frameQueue.isEmpty()) {
                    AudioFrame packet = DefaultDeviceConnection.this.frameQueue.poll();
                    if (packet != null && packet.getFrameData() != null && packet.getFrameData().length > 0) {
                        byte[] encodeData;
                        // Firmware at or above the compared version takes the encoder path; older
                        // firmware goes through decodeFrame instead.
                        if (VersionUtils.compare(DefaultDeviceConnection.this.deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                            // May feed the filtered packet into the encoder, and may release it if
                            // a stop was flagged in the meantime.
                            DefaultDeviceConnection.this.encodeFrame(packet);
                            // Skips the packet once running is false; otherwise FLAG_ENCODER is
                            // now set.
                            if (!DefaultDeviceConnection.this.startEncode()) {
                                continue;
                            }
                            // Passes a fresh 2048-byte buffer to the encoder and uses its return
                            // value as the encoded frame.
                            encodeData = DefaultDeviceConnection.this.encoder.process(new byte[2048]);
                            // Clearing FLAG_ENCODER and then calling stopEncoder lets a stop that
                            // arrived during the encode release the encoder here rather than in
                            // the stop command.
                            DefaultDeviceConnection.this.setFlag(4, false);
                            DefaultDeviceConnection.this.stopEncoder();
                        } else {
                            encodeData = DefaultDeviceConnection.this.decodeFrame(packet.getFrameData());
                        }
                        // Both paths end here: the frame is processed at the encoder's sample rate
                        // with the current gain.
                        byte[] output = DefaultDeviceConnection.this.audioProcessor.processFrame(encodeData, DefaultDeviceConnection.this.encoder.getSampleRate(), DefaultDeviceConnection.this.gain);
                        if (DefaultDeviceConnection.this.sink != null && output != null) {
                            // The sink gets the encoder's timestamp, not the packet's own times.
                            DefaultDeviceConnection.this.sink.onData(output, output.length, DefaultDeviceConnection.this.encoder.getTimestamp());
                        }
                    }
                }
            }
            // Reached once, when running turns false, so each writer thread signals completion to
            // the sink exactly once.
            if (DefaultDeviceConnection.this.sink != null) {
                DefaultDeviceConnection.this.sink.onComplete();
            }
        }
    };

    /**
     * Builds the codec, filter, command encoder, link and processor, registers the link callback,
     * then creates the info, statistics and pipeline; index is passed to the pipeline and used in
     * callbacks and the relay lookup.
     */
    public DefaultDeviceConnection(Handler uiHandler, Handler callbackHandler, int index) {
        this.deviceIndex = index;
        this.uiHandler = uiHandler;
        this.callbackHandler = callbackHandler;
        this.encoder = new DefaultEncoder();
        this.encoder.setFormat(AudioConfig.SAMPLE_RATE, AudioConfig.CHANNEL_COUNT);
        this.frameFilter = new DefaultFrameFilter();
        this.commandEncoder = new DefaultCommandEncoder();
        this.audioStreamer = new ProxyDeviceLink();
        this.audioProcessor = new AudioProcessor();
        this.audioStreamer.setCallback(new ConnectCallback() {
            @Override
            public void onConnectResult(boolean success, int deviceIndex) {
                // A failed attempt goes back to idle and clears device, info, statistics and
                // running, so connect can be tried again; success means connected.
                DefaultDeviceConnection.this.connectState = success ? 2 : 0;
                if (!success) {
                    DefaultDeviceConnection.this.device = null;
                    DefaultDeviceConnection.this.deviceInfo.reset();
                    DefaultDeviceConnection.this.statistics.reset();
                    DefaultDeviceConnection.this.running = false;
                }
                if (DefaultDeviceConnection.this.callback != null) {
                    // Forwards this connection's own index, not the one the link reported.
                    DefaultDeviceConnection.this.callback.onConnectResult(success, DefaultDeviceConnection.this.deviceIndex);
                }
            }
        });
        this.deviceInfo = new DeviceInfo();
        this.statistics = new DeviceStatistics();
        this.pipeline = new AudioPipeline();
        this.pipeline.init(this.deviceInfo, this.statistics, uiHandler, callbackHandler, index);
        this.frameQueue = new LinkedBlockingQueue();
    }

    @Override
    public boolean isStreaming() {
        // Needs both a device and a connected link; otherwise readAudioFrame returns null and
        // write does nothing.
        return (this.device == null || !this.audioStreamer.isConnected()) ? false : true;
    }

    @Override
    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * Synchronous alternative to the writer thread: reads one packet straight from the link and
     * returns the processed frame, or null when not streaming or when the packet is null or empty.
     */
    @Override
    public byte[] readAudioFrame() {
        if (isStreaming()) {
            AudioFrame packet;
            if (this.audioStreamer != null && (packet = this.audioStreamer.readPacket()) != null && packet.getFrameData() != null && packet.getFrameData().length > 0) {
                byte[] encodeData;
                if (VersionUtils.compare(this.deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                    encodeFrame(packet);
                    // Sets FLAG_ENCODER directly, without the running check that startEncode
                    // makes, so this path encodes even when streaming is off.
                    setFlag(4, true);
                    encodeData = this.encoder.process(new byte[2048]);
                    setFlag(4, false);
                    stopEncoder();
                    if (encodeData != null) {
                        // Only the newer-firmware path records the encoder timestamp into the
                        // statistics, which encodeFrame compares against timeLimit.
                        this.statistics.setTimestamp(this.encoder.getTimestamp());
                    }
                } else {
                    encodeData = decodeFrame(packet.getFrameData());
                }
                return this.audioProcessor.processFrame(encodeData, this.encoder.getSampleRate(), this.gain);
            }
        }
        return null;
    }

    @Override
    public String getLabel() {
        return this.address;
    }

    @Override
    public void setGain(double gainLevel) {
        this.gain = gainLevel;
    }

    /**
     * Does nothing in this implementation.
     */
    @Override
    public void clearMode(int mode) {
    }

    /**
     * Applies local side effects for a few keys, then encodes the key and value and writes them to
     * the link; nothing happens at all when value, the command encoder or the link is null. For
     * keys 3, 15, 34 and 99 value must be an Integer, since it is cast and unboxed.
     */
    @Override
    public <T> void sendCommand(int key, T value) {
        if (value != null && this.commandEncoder != null && this.audioStreamer != null) {
            if (3 == key) {
                int end = ((Integer) value).intValue();
                // A value of 0 starts the default codec; any other value picks the codec by
                // firmware, and the value is passed as both trailing arguments.
                if (end == 0) {
                    this.encoder.start(AudioConfig.DEFAULT_CODEC_TYPE, end, end);
                } else if (VersionUtils.compare(this.deviceInfo.getFirmwareVersion(), "0.4.26") >= 0) {
                    this.encoder.start(Codec.Type.SMARTQCELT, end, end);
                } else {
                    this.encoder.start(Codec.Type.QCELT, end, end);
                }
                // Threads start only when not already running, so a repeated key 3 only restarts
                // the encoder. The dump file opens and FLAG_STREAMING is set before the threads
                // run.
                if (!this.running) {
                    openDumpFile();
                    setFlag(1, true);
                    this.running = true;
                    if (this.frameQueue == null) {
                        this.frameQueue = new LinkedBlockingQueue();
                    }
                    new Thread(this.readerTask).start();
                    new Thread(this.writerTask).start();
                }
            } else if (4 == key) {
                // Clearing running ends both thread loops, and the time limit goes back to 0.
                this.running = false;
                setTimeLimit(0L);
                // hasFlag(9) == 1 means streaming is flagged but no stop is pending, so a second
                // stop while a release is still deferred is skipped. Example: mask 13 gives 9 and
                // is skipped; mask 1 gives 1 and proceeds.
                if (hasFlag(9) == 1) {
                    setFlag(8, true);
                    // A nonzero result from stop is reported together with its value.
                    int r = this.encoder.stop();
                    if (r != 0) {
                        CrashReporter.reportException(100405, String.valueOf(r));
                    }
                    // Releases now if no feed or encode is running; otherwise the thread holding
                    // FLAG_FILE_WRITE or FLAG_ENCODER releases when it next calls stopEncoder.
                    stopEncoder();
                    if (this.frameQueue != null) {
                        this.frameQueue.clear();
                    }
                    closeDumpFile();
                }
            } else if (15 == key) {
                int closeNoiseLevel = ((Integer) value).intValue();
                // Only the CLOSE value acts locally, turning noise reduction off; other values are
                // just sent to the device.
                if (closeNoiseLevel == SwitchState.CLOSE.getValue() && this.audioProcessor != null) {
                    this.audioProcessor.setNoiseLevel(NoiseLevel.OFF);
                }
            } else if (34 == key) {
                int val = ((Integer) value).intValue();
                // For the named device below the compared firmware the noise level is always set
                // locally; for other devices it is set unless DeviceSupport marks this index as
                // special.
                if (this.deviceInfo.getDeviceName().equals("SmartMike+") && VersionUtils.compare(this.deviceInfo.getFirmwareVersion(), "0.4.31") < 0) {
                    if (this.audioProcessor != null) {
                        this.audioProcessor.setNoiseLevel(NoiseLevel.fromValue(val));
                    }
                } else if (!DeviceSupport.getInstance().isSpecialDevice(this.deviceIndex) && this.audioProcessor != null) {
                    this.audioProcessor.setNoiseLevel(NoiseLevel.fromValue(val));
                }
            } else if (99 == key) {
                if (this.audioProcessor != null) {
                    this.audioProcessor.setActiveMode(ActiveMode.fromValue(((Integer) value).intValue()));
                }
            }
            byte[] frameData = this.commandEncoder.encode(key, value);
            if (frameData != null) {
                DeviceLink link = this.audioStreamer;
                if (link != null) {
                    // The second argument is false for key 1 and keys 22 to 25, true otherwise:
                    // key 23 gives false, key 3 gives true.
                    link.write(frameData, (key < 22 || key > 25) && 1 != key);
                }
            } else {
                Logger.log(TAG, "frameData is null, key is : " + key);
                // A null encoding means nothing is sent for this key; the key is logged and
                // reported instead.
                CrashReporter.reportException(100401, "frameData is null, key is : " + key);
            }
        }
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void connect(BluetoothDevice device, long rssi) {
        // Only starts from idle, so a call while connecting or connected is ignored; after release
        // the link is null and this does nothing.
        if (this.audioStreamer != null && this.connectState == 0) {
            this.connectState = 1;
            this.device = device;
            if (device != null && this.deviceInfo != null) {
                this.deviceInfo.setBluetoothName(device.getName());
            }
            // The outcome arrives later through the callback registered in the constructor.
            this.audioStreamer.connect(device, rssi);
        }
    }

    @Override
    public void setSink(BufferListener listener) {
        this.sink = listener;
    }

    @Override
    public void setCallback(ConnectCallback connectCallback) {
        this.callback = connectCallback;
    }

    @Override
    public void setFileDump(boolean dumpEnabled) {
        this.fileDumpEnabled = dumpEnabled;
    }

    @Override
    public void playAudio(byte[] audioData, int len) {
        // Reconfigures the shared player on every call with the encoder's current sample rate.
        AudioPlayer.getInstance().configure(this.encoder.getSampleRate(), AudioConfig.CHANNEL_COUNT, this.channel);
        AudioPlayer.getInstance().write(audioData, len);
    }

    @Override
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public void setLabelName(String labelName) {
        this.address = labelName;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public byte[] processBytes(byte[] audioData, int len) {
        // Hands the data to the shared player and returns the same array.
        AudioPlayer.getInstance().process(audioData);
        return audioData;
    }

    @Override
    public void disconnect() {
        if (this.audioStreamer != null) {
            this.audioStreamer.disconnect();
        }
    }

    @Override
    public void setIndex(int index) {
        // Keeps the pipeline's index in step with this connection's index.
        this.deviceIndex = index;
        this.pipeline.setIndex(index);
    }

    @Override
    public void setCodecMode(int codecMode) {
        if (this.audioProcessor != null) {
            this.audioProcessor.setNoiseMode(codecMode);
        }
    }

    @Override
    public int getPos() {
        return this.deviceIndex;
    }

    @Override
    public AudioPipeline getPipeline(int index) {
        // index is used only when the pipeline has to be created here; otherwise the existing one
        // is returned.
        if (this.pipeline == null) {
            this.pipeline = new AudioPipeline();
            this.pipeline.init(this.deviceInfo, this.statistics, this.uiHandler, this.callbackHandler, index);
        }
        return this.pipeline;
    }

    @Override
    public DeviceInfo getInfo() {
        return this.deviceInfo;
    }

    @Override
    public boolean isConnected() {
        // Stricter than isStreaming: it also needs a non-empty device name, which DeviceInfo.reset
        // clears after a failed connect, and setReady(true).
        return this.device != null && this.audioStreamer.isConnected() && !TextUtils.isEmpty(this.deviceInfo.getDeviceName()) && this.ready;
    }

    @Override
    public void setCodecProfile(int codecProfile) {
        // Recreates the processor if it was released, before applying the target rate.
        if (this.audioProcessor == null) {
            this.audioProcessor = new AudioProcessor();
        }
        this.audioProcessor.setTargetRate(codecProfile);
    }

    @Override
    public String getAddress() {
        // Reads the field once so the null check and getAddress see the same device; returns an
        // empty string when none is set.
        BluetoothDevice current = this.device;
        if (current != null) {
            return current.getAddress();
        }
        return "";
    }

    @Override
    public byte[] allocateBuffer(int bufferSize) {
        // The player fills the new buffer, which is returned with whatever the player wrote into
        // it.
        byte[] buffer = new byte[bufferSize];
        AudioPlayer.getInstance().read(buffer);
        return buffer;
    }

    /**
     * Writes the raw payload to the dump file if one is open, filters it through the pipeline,
     * replaces the packet's data with the filtered bytes and may feed the packet to the encoder.
     * Returns the filtered bytes, or null when filtering gives nothing. Synchronized like the
     * other flag methods, so feeding and stop checks do not interleave.
     */
    private synchronized byte[] encodeFrame(AudioFrame packet) {
        byte[] encodeData = null;
        if (packet != null) {
            if (this.frameFilter != null && this.pipeline != null) {
                if (this.dumpStream != null && this.fileDumpEnabled) {
                    try {
                        this.dumpStream.write(packet.getFrameData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                encodeData = this.frameFilter.filter(packet.getFrameData(), this.pipeline);
                if (encodeData != null && this.frameFilter != null && this.encoder != null) {
                    // Byte 7 of the filtered frame is read unsigned, so a stored -1 gives 255; a
                    // change is only logged.
                    int newBitrate = encodeData[7] & 255;
                    if (this.bitrate != newBitrate) {
                        Logger.log(TAG, "Audio Bitrate changed, oldBitrate = " + this.bitrate + ", newBitrate = " + newBitrate);
                        this.bitrate = newBitrate;
                    }
                    packet.setFrameData(encodeData);
                    // With relay enabled for this index, each filtered packet is fed while
                    // running, with false as the second argument.
                    if (RelayConfig.ENABLED[this.deviceIndex]) {
                        if (!this.running) {
                            return encodeData;
                        }
                        setFlag(2, true);
                        this.encoder.feed(packet, false);
                        setFlag(2, false);
                    } else if (this.timeLimit == 0 || this.statistics.getTimestamp() < this.timeLimit || !this.running) {
                        return encodeData;
                    } else {
                        setFlag(2, true);
                        this.encoder.feed(packet, true);
                        setFlag(2, false);
                    }
                    // After a feed, releases the encoder if a stop arrived and no encode is in
                    // flight.
                    stopEncoder();
                }
            }
        }
        return encodeData;
    }

    /**
     * Older-firmware path: filters the payload and, only while running, passes everything after
     * the first four bytes to the encoder, so a 20-byte filtered frame sends bytes 4 to 19. When
     * not running, the filtered bytes are returned unchanged.
     */
    private synchronized byte[] decodeFrame(byte[] packet) {
        byte[] decodeData = null;
        if (packet != null && this.frameFilter != null && this.pipeline != null) {
            decodeData = this.frameFilter.filter(packet, this.pipeline);
            if (decodeData != null && this.frameFilter != null && this.encoder != null && this.running) {
                decodeData = this.encoder.process(Arrays.copyOfRange(decodeData, 4, decodeData.length));
            }
        }
        return decodeData;
    }

    /**
     * Returns the masked bits, not a boolean: with mask 13, hasFlag(9) is 9 and hasFlag(6) is 4.
     */
    private synchronized int hasFlag(int flag) {
        return this.flagMask & flag;
    }

    // Releases the encoder once streaming (1) and stop (8) are flagged and no feed (2) or encode (4) is running
    private synchronized void stopEncoder() {
        // Example: mask 13 (streaming, encoder, release) gives hasFlag(6) == 4, so it waits. Once
        // setFlag(4, false) leaves 9, the encoder is released and the mask returns to 0, which
        // also makes a later stop command skip its block.
        if (this.encoder != null && this.flagMask != 0 && hasFlag(9) == 9 && hasFlag(6) == 0) {
            this.encoder.release();
            this.flagMask = 0;
        }
    }

    private synchronized void setFlag(int flag, boolean isSet) {
        // true ORs the bit in; false XORs it, which clears it only if it is set, and each false
        // call in this class follows a true for the same bit.
        this.flagMask = isSet ? flag | this.flagMask : this.flagMask ^ flag;
    }

    // Sets flag 4 only while streaming is running, so a stop cannot release the encoder in between
    private synchronized boolean startEncode() {
        if (!this.running) {
            return false;
        }
        setFlag(4, true);
        return true;
    }

    @Override
    public void release() {
        // Clears running first so both thread loops stop at their next check.
        this.running = false;
        closeDumpFile();
        this.device = null;
        this.frameFilter = null;
        this.audioStreamer.disconnect();
        // With the link null, connect, sendCommand and disconnect become no-ops afterwards.
        this.audioStreamer = null;
        // Releases the encoder directly, without consulting the flags.
        this.encoder.release();
        if (this.audioProcessor != null) {
            this.audioProcessor.release();
            this.audioProcessor = null;
        }
        if (this.frameQueue != null) {
            this.frameQueue = null;
        }
    }

    @Override
    public DeviceStatistics getStatistics() {
        return this.statistics;
    }

    @Override
    public boolean isRecording() {
        // True only between connect and the link callback, while a device is set and the state is
        // still STATE_CONNECTING.
        return this.device != null && this.connectState == 1;
    }

    @Override
    public void write(byte[] data) {
        if (isStreaming() && this.audioStreamer != null) {
            // Raw bytes go to the link with false as the second argument, as for keys 1 and 22 to
            // 25 in sendCommand.
            this.audioStreamer.write(data, false);
        }
    }

    /**
     * Does nothing unless dumping is enabled; otherwise opens a new .bin file in external storage,
     * named with the current time in milliseconds and the device index. Failures are printed and
     * not rethrown.
     */
    private void openDumpFile() {
        if (!this.fileDumpEnabled) {
            return;
        }
        String mPath = Environment.getExternalStorageDirectory() + File.separator + "orgFile " + System.currentTimeMillis() + "_" + this.deviceIndex + ".bin";
        File mFile = new File(mPath);
        try {
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
            this.dumpStream = new FileOutputStream(mFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void closeDumpFile() {
        // Closes whatever stream is open, regardless of the current flag.
        if (this.dumpStream == null) {
            return;
        }
        try {
            if (this.dumpStream != null) {
                this.dumpStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Nulling the field in finally means encodeFrame stops writing even if close threw.
            this.dumpStream = null;
        }
    }
}
