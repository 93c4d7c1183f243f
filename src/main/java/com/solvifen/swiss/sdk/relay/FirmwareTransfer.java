/*
 * Sends a firmware image to a device. start checks the file, marks the transfer running and hands
 * a routine to TaskExecutor, which reads a 20-byte header for the total size, announces it with
 * command 0 and streams the body as command 1 chunks of at most 128 bytes while summing a
 * checksum. On the first attempt the device's onProgress reports drive the listener, re-arm an
 * 18-second Handler timeout and trigger the closing command 2 when the position reaches the total.
 * If that timeout fires while running, start runs once more through the retry routine, which
 * reports progress and success itself. Negative codes from onProgress or onResult end the
 * transfer.
 */
package com.solvifen.swiss.sdk.relay;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.task.TaskExecutor;
import com.solvifen.swiss.sdk.util.FileHeaderParser;
import com.solvifen.swiss.sdk.util.IoUtils;
import com.solvifen.swiss.sdk.util.PreconditionChecker;
import com.solvifen.swiss.sdk.connection.task.TransferTask;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.core.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Streams a firmware image to the device in 128-byte chunks.
 */
public class FirmwareTransfer implements TransferTask {

    /**
     * Static, so shared by every instance. 1 means a transfer has begun (set in start). It goes
     * back to 0 in setup, on an error report, or on completion (with newer firmware, on the
     * device's verdict). Both routines close the stream in finally, whatever the state.
     */
    public static int state = 0;

    private String filePath;
    private final int flag = 0;
    private File file;
    /**
     * Size taken from the decoded header, not the file length; both loops stop once this many body
     * bytes are sent.
     */
    private long totalBytes;
    /**
     * Running int sum of sent bytes, each taken as 0..255; start resets it, and it travels with
     * command 2 at the end.
     */
    private int checksum = 0;
    private int counter = 0;
    private FileInputStream inputStream = null;
    private DeviceConnection device;
    private CallbackRelay sender;
    private Callback callback;
    private AudioPipeline manager;

    /**
     * Only the timeout handler clears it, so one instance retries at most once, and any later
     * start takes the retry routine.
     */
    private boolean firstAttempt = true;
    private ProgressListener progressListener;
    /**
     * The loops test this before each chunk, and the handler ignores a timeout while it is false.
     */
    private boolean running = false;
    private long lastActivityTime = 0;

    /**
     * onFinished(true) comes when start launches a routine; false follows on timeout, failure,
     * stop or completion.
     */
    public interface Callback {
        /**
         * @param start start state
         */
        void onFinished(boolean start);
    }

    /**
     * Reports a timeout and retries once when no progress arrived in time.
     */
    private Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that created this object; any
        // message it gets counts as the timeout.
        @Override
        public void handleMessage(Message msg) {
            if (running) {
                progressListener.onSegment(Segment.TIME_OUT);
                if (callback != null) {
                    callback.onFinished(false);
                }
                running = false;
                // start runs again after 50 ms and, with firstAttempt now false, takes the retry
                // routine.
                if (firstAttempt) {
                    firstAttempt = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start();
                        }
                    }, 50);
                }
            }
        }
    };

    /**
     * Checks only that a path is given and the file exists; an unreadable file fails later inside
     * a routine with FAIL.
     */
    private boolean isFileReady() {
        if (null == filePath || "".equals(filePath)) {
            progressListener.onSegment(Segment.NO_FILE);
            return false;
        }

        file = new File(filePath);

        if (null == file || !file.exists()) {
            progressListener.onSegment(Segment.NO_FILE);

            return false;
        }

        return true;
    }

    /**
     * Retry transfer routine, used after the first attempt timed out.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                IoUtils.close(inputStream);
                inputStream = null;
                // The retry first sends command 2 with the checksum that start has just reset to
                // 0, then waits 6 seconds before reopening the file.
                sender.sendCommand(device, 2, checksum);

                SystemClock.sleep(6000);

                inputStream = new FileInputStream(filePath);

                byte[] bytes = new byte[20];
                // The first 20 bytes form the header; the stream is left at the start of the body
                // for the chunk loop.
                inputStream.read(bytes, 0, 20);
                byte[] newBytes = FileHeaderParser.decode(bytes);
                totalBytes = FileHeaderParser.readValue(newBytes, 0, 3);

                byte[] data = new byte[128];

                int index = 0;

                sender.sendCommand(device, 0, (int) totalBytes);

                SystemClock.sleep(6000);
                long position = 0;
                while (position < totalBytes) {
                    if (running) {

                    } else {
                        break;
                    }

                    // With totalBytes 300, chunks of 128 and 128 go whole, then the remaining 44
                    // is not above 128, so 44 bytes are read and copied into a 44-byte array; with
                    // exactly 256 the second chunk already takes this branch.
                    if (totalBytes - position > 128) {
                        index = inputStream.read(data, 0, 128);
                        if (index < 0) {
                            throw new IOException("firmware file ends early");
                        }
                        sender.sendCommand(device, 1, data);
                    } else {
                        index = inputStream.read(data, 0, (int) (totalBytes - position));
                        // A file shorter than its header says fails instead of sending a bad chunk.
                        if (index < 0) {
                            throw new IOException("firmware file ends early");
                        }
                        byte[] _data = new byte[index];
                        System.arraycopy(data, 0, _data, 0, index);
                        sender.sendCommand(device, 1, _data);
                    }

                    for (int i = 0; i < index; i++) {
                        // The & 0xFF keeps negative Java bytes from lowering the sum.
                        checksum += (data[i] & 0xFF);
                    }
                    position += index;
                    SystemClock.sleep(40);
                    progressListener.onRangeChanged(position, totalBytes);
                }

                // Skipped when stop or an error cleared running mid-loop, so a transfer cut short
                // never reports SUCCESS.
                if (running) {
                    sender.sendCommand(device, 2, (int) (checksum));

                    progressListener.onSegment(Segment.SUCCESS);
                    if (callback != null) {
                        callback.onFinished(false);
                    }
                }

            } catch (IOException e) {
                running = false;
                e.printStackTrace();
                IoUtils.close(inputStream);

                if (progressListener != null) {
                    progressListener.onSegment(Segment.FAIL);
                }
                if (callback != null) {
                    callback.onFinished(false);
                }
            } finally {
                // Runs on every path, including success, so running is false and the stream closed
                // once the routine ends.
                running = false;
                IoUtils.close(inputStream);
            }
        }
    };

    /**
     * Default firmware transfer routine.
     */
    private Runnable defaultRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                IoUtils.close(inputStream);
                inputStream = null;

                inputStream = new FileInputStream(filePath);

                byte[] bytes = new byte[20];
                inputStream.read(bytes, 0, 20);
                byte[] newBytes = FileHeaderParser.decode(bytes);
                totalBytes = FileHeaderParser.readValue(newBytes, 0, 3);

                int index;


                sender.sendCommand(device, 0, (int) totalBytes);

                SystemClock.sleep(6000);

                // The 18-second timeout is armed only after the 6-second wait; each onProgress
                // report re-arms it.
                mHandler.sendEmptyMessageDelayed(0, 18000);

                byte[] data = new byte[128];

                // state is static, so a setup or failure anywhere during the wait that sets it to
                // 0 skips the streaming.
                if (state == 1) {
                    long position = 0;
                    while (position < totalBytes) {
                        if (running) {

                        } else {
                            break;
                        }

                        if (totalBytes - position > 128) {
                            index = inputStream.read(data, 0, 128);
                        if (index < 0) {
                            throw new IOException("firmware file ends early");
                        }
                            sender.sendCommand(device, 1, data);
                        } else {
                            index = inputStream.read(data, 0, (int) (totalBytes - position));
                        // A file shorter than its header says fails instead of sending a bad chunk.
                        if (index < 0) {
                            throw new IOException("firmware file ends early");
                        }
                            byte[] _data = new byte[index];
                            System.arraycopy(data, 0, _data, 0, index);
                            sender.sendCommand(device, 1, _data);
                        }

                        for (int i = 0; i < index; i++) {
                            checksum += (data[i] & 0xFF);
                        }
                        position += index;
                        // Sends at a fixed pace without reporting progress; the device's
                        // onProgress reports update the listener.
                        SystemClock.sleep(20);
                    }
                }
            } catch (IOException e) {
                running = false;
                e.printStackTrace();
                IoUtils.close(inputStream);
                if (progressListener != null) {
                    progressListener.onSegment(Segment.FAIL);
                }
                if (manager != null) {
                    // Undoes the manager.setTask(this) done in start for the first attempt.
                    manager.setTask(null);
                }
                if (callback != null) {
                    callback.onFinished(false);
                }
            } finally {
                running = false;
                IoUtils.close(inputStream);
            }
        }
    };


    public void start() {
        // Resetting first makes each attempt sum only its own bytes; a failed precondition or file
        // check returns before running or state change.
        checksum = 0;
        counter = 0;
        if (!PreconditionChecker.check(sender, progressListener)) {
            return;
        }
        if (!isFileReady()) {
            return;
        }

        running = true;
        state = 1;
        if (callback != null) {
            callback.onFinished(true);
        }
        if (firstAttempt) {
            if (manager != null) {
                manager.setTask(this);
            }
            TaskExecutor.getInstance().execute(defaultRunnable);
        } else {
            if (manager != null) {
                manager.setTask(null);
            }
            TaskExecutor.getInstance().execute(runnable);
        }
    }


    @Override
    public void onProgress(long position) {
        // Non-negative values are byte counts; each cancels the pending timeout and arms a new
        // one, so a timeout needs 18 seconds with no report.
        if (position >= 0) {
            mHandler.removeMessages(0);
            lastActivityTime = System.currentTimeMillis();
            mHandler.sendEmptyMessageDelayed(0, 18000);
            if (state == 1) {
                // Only firmware that compares below 0.4.32 gets SUCCESS and state 0 here. Newer
                // firmware, or a missing info object, leaves state at 1 until the device's verdict
                // arrives in onResult.
                if (position == totalBytes) {
                    sender.sendCommand(device, 2, (int)  (checksum));
                    if (device.getInfo() != null) {
                        if (VersionUtils.compare(device.getInfo().getFirmwareVersion(), "0.4.32") < 0) {
                            state = 0;
                            progressListener.onSegment(Segment.SUCCESS);
                        }
                    }
                    // On the final report the timeout is removed and the callback told, whatever
                    // the firmware version.
                    mHandler.removeMessages(0);
                    if (callback != null) {
                        callback.onFinished(false);
                    }
                }
            }
            // Tested after the completion step, so a final report that set state to 0 is not also
            // passed on as progress.
            if (progressListener != null && state == 1) {
                progressListener.onRangeChanged(position, totalBytes);
            }
        } else {
            if (manager != null) {
                manager.setTask(null);
            }
            stop();
            // Negative values are status codes, mapped by Segment.fromCode after the transfer is
            // stopped and the manager's task cleared.
            Segment status = Segment.fromCode((int) position);
            state = 0;
            progressListener.onSegment(status);
        }
    }

    /**
     * The device's own verdict once it has checked the image (firmware 0.4.32 and later).
     */
    @Override
    public void onResult(int code) {
        // A negative verdict goes through onProgress's failure path; a non-negative one counts
        // only while state is 1, so a verdict after success or failure is ignored.
        if (code < 0) {
            onProgress(code);
        } else if (state == 1) {
            if (manager != null) {
                manager.setTask(null);
            }
            state = 0;
            progressListener.onSegment(Segment.SUCCESS);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setup(
            CallbackRelay sender,
            AudioPipeline manager,
            String filePath,
            ProgressListener progressListener,
            DeviceConnection device) {
        // Must run before start, which checks the sender and listener and reads the path.
        this.sender = sender;
        this.filePath = filePath;
        this.progressListener = progressListener;
        this.device = device;
        this.manager = manager;
        // Resets the static state shared by every instance.
        state = 0;
    }

    public void stop() {
        // Only clears running: a routine stops at its next chunk, and a pending timeout finds
        // running false and does nothing; state is left as it is.
        running = false;
        if (callback != null) {
            callback.onFinished(false);
        }
    }


}
