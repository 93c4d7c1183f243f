/*
 * Controls a Bluetooth LE pan mount that turns a camera left or right, using RxAndroidBle. After
 * init, reconnect starts a scan by device name; the first match goes to connectToDevice, which
 * opens a shared connection, finds the control characteristic and writes the config command.
 * Movement commands are accepted only once appConfigSent becomes true, 50 ms after that write
 * succeeds. moveToTarget turns a tracked target rectangle into throttled left, right or stop
 * writes; sendState, guarded by lock, makes it drop frames while a write is in flight. Disconnects
 * trigger rescans while connectRequested is set and failures stay low, and reportError tears down
 * scan and connection work before notifying the Listener.
 */
package com.solvifen.cameraman;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jakewharton.rx.ReplayingShare;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.solvifen.cameraman.ble.HexUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.UUID;

/**
 * ble camera控制器。
 */

public class BleCameraController {


    /**
     * 写入 0xFFE1 特征的指令：
     * AA55020200 配置指令
     * AA550201XX 移动指令，XX取值:
     * 00 相机停止移动
     * 01 相机向左移动
     * 02 相机向右移动
     */
    enum Command {
        COMMAND_CONFIG(hexToBytes("AA55020200")),
        COMMAND_STOP(hexToBytes("AA55020100")),
        COMMAND_LEFT(hexToBytes("AA55020101")),
        COMMAND_RIGHT(hexToBytes("AA55020102")),;

        /**
         * getBytes returns this array itself, not a copy, so changing its contents would change
         * the command for every later write.
         */
        private final byte[] bytes;

        Command(final byte[] data) {
            this.bytes = data;
        }

        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public String toString() {
            return "DeviceCommand{" + HexUtils.bytesToHex(bytes) + "}";
        }
    }

    /**
     * ble camera控制器回调接口
     */
    public interface Listener {
        /**
         * Called from scan with SCANNING, from onScanFailure with SCANFAILED, and for every device
         * connection-state change, which is delivered on the Android main thread.
         */
        void onStateChanged(ConnectionState state);

        /**
         * When reportError raises it, extraDetail is the exception message or, if none was given,
         * the error code's localized text; scan's adapter checks pass their own string resources
         * directly.
         */
        void onError(ErrorCode errorCode, String extraDetail);

    }

    private static String logTag = "w";

    private static String deviceNameValue = "AI Pod";
    /**
     * Compared case-insensitively with each discovered service UUID in onServicesDiscovered.
     */
    private static String serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Matched case-insensitively in onServicesDiscovered, and parsed with UUID.fromString in
     * connectToDevice to look up the characteristic that commands are written to.
     */
    private static String characteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";


    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one controller
     * and its state.
     */
    private static final BleCameraController instance = new BleCameraController();

    private Context context;

    /**
     * Passed to scan, where it becomes the ScanFilter device name; only a device advertising
     * exactly this name is connected.
     */
    private String deviceName;
    private String deviceAddress;
    private RxBleClient bleClient;
    private RxBleDevice bleDevice;
    /**
     * Null until the first connection attempt; while null, sendCommand returns NULL_POINT. Every
     * write subscribes to it again, so it must replay the current connection rather than open a
     * new one.
     */
    private Observable<RxBleConnection> connectionObservable;

    /**
     * Watches Bluetooth adapter state and re-runs scan when it becomes READY; created once and set
     * back to null by its doFinally.
     */
    private Disposable connectSubscription;
    /**
     * Watches the device's connection state and feeds onConnectionStateChanged; its doFinally
     * nulls it, so the next connect creates a fresh one.
     */
    private Disposable connectionSubscription;
    /**
     * Non-null exactly while a scan subscription is alive; isScanning relies on the doFinally that
     * clears it.
     */
    private Disposable scanSubscription;
    private final CompositeDisposable sendSubscriptions = new CompositeDisposable();
    /**
     * Holds the connection and write subscriptions; reportError clears it, which disposes all of
     * them at once while the container stays usable.
     */
    private final CompositeDisposable connectionSubscriptions = new CompositeDisposable();

    /**
     * Each emission ends the current connection observable through takeUntil in
     * createConnectionObservable.
     */
    private PublishSubject<Boolean> reconnectSignal = PublishSubject.create();
    /**
     * Set when a connection is attempted and cleared by disconnect; a DISCONNECTED event only
     * starts a new scan while it is true.
     */
    private boolean connectRequested = false;
    /**
     * Reset on each scan and each new connection, so a fresh link must repeat the config write
     * before any move or stop is sent.
     */
    private boolean appConfigSent = false;
    private Command currentCommand = null;
    /**
     * Kept so onWriteFailure can restore currentCommand to the last command that was dispatched
     * before the failed one.
     */
    private Command previousCommand = null;
    private BluetoothGattCharacteristic characteristic;

    private DeviceInfo deviceInfo;
    private ConnectionState connectionState;

    private Object lock = new Object();
    /**
     * SENDING from just before a write is dispatched until its success or failure callback;
     * moveToTarget returns without acting while it is SENDING.
     */
    private SendState sendState = SendState.SEND_READY;

    private Listener callback = null;
    /**
     * Counts connection errors since the last reconnect or successful connection; once it exceeds
     * 3, a disconnect reports CONNECT_FAILED instead of rescanning.
     */
    private int connectFailures = 0;
    /**
     * Consecutive write failures; any successful write resets it to 0.
     */
    private int sendFailures = 0;
    /**
     * Start of the current throttle window for left/right commands, in elapsedRealtime
     * milliseconds; 0 means no window is open.
     */
    private long lastMoveTime = 0;
    /**
     * Throttle interval in milliseconds for moderate offsets; near-edge offsets use half of it.
     */
    private int moveSpeed = 0;
    /**
     * Delay before a stop once the target is lost: 1500 ms after a move triggered at the frame
     * edge, otherwise 0, meaning stop at once.
     */
    private int stopDelay = 0;


    public static BleCameraController getInstance() {
        return instance;
    }


    private boolean hasConnectedDevice() {
        return bleDevice != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * 释放ble资源，不能再使用实例
     */
    public void release() {
        // Disposing the state watcher first means no further state changes reach the listener;
        // reportError with a null code then stops scanning and clears connections without calling
        // onError.
        if (connectionSubscription != null) {
            connectionSubscription.dispose();
        }
        reportError(null, null);

        bleClient = null;
        bleDevice = null;
        deviceInfo = null;
        callback = null;
    }

    /**
     * 重连
     */
    public void reconnect() {
        // Counters are reset so the new attempt gets the full rescan budget; the signal closes any
        // existing connection before scanning. If a scan is already running, scan returns without
        // starting another.
        sendFailures = 0;
        connectFailures = 0;
        reconnectSignal.onNext(true);
        scan(deviceName);
    }


    /**
     * 断开连接，用于主动释放资源，允许再次连接
     */
    public void disconnect() {
        // Clearing connectRequested before tearing down means a later DISCONNECTED event will not
        // start a new scan.
        connectRequested = false;
        reportError(null, null);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns false and changes nothing if context, name or address is null; callback may be null
     * because every use checks it. Does not scan: call reconnect afterwards to start connecting.
     */
    public boolean init(final Context context, final String name, final String address, final Listener callback) {
        if (context == null || name == null || address == null) {
            return false;
        }
        this.context = context;
        this.deviceName = name;
        this.deviceAddress = address;
        this.callback = callback;

        bleClient = RxBleClient.create(context);
        bleDevice = null;
        connectionState = ConnectionState.UNCONNECTED;
        connectFailures = 0;
        sendFailures = 0;

        // Built from string resources in a fixed order: name, introduction, brand.
        deviceInfo = new DeviceInfo();
        deviceInfo.add(this.context.getString(R.string.device_name),
                this.context.getString(R.string.device_name_value));
        deviceInfo.add(this.context.getString(R.string.device_introduction),
                this.context.getString(R.string.device_introduction_value));
        deviceInfo.add(this.context.getString(R.string.device_brand),
                this.context.getString(R.string.device_brand_value));

        return true;
    }

    /**
     * 在发现的服务中查找可读可写的控制特征，然后连接
     */
    private void onServicesDiscovered(RxBleDeviceServices services) {
        // Picks the first characteristic under the matching service that is both readable and
        // writable and has the expected UUID; the inner break and the following outer break stop
        // at that first match. With no match, characteristic stays null and
        // connectWithCharacteristic returns without connecting.
        characteristic = null;
        for (BluetoothGattService service : services.getBluetoothGattServices()) {
            if (service.getUuid().toString().equalsIgnoreCase(serviceUuid)) {
                for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                    if (isReadable(gattCharacteristic) && isWritable(gattCharacteristic)
                            && gattCharacteristic.getUuid().toString().equalsIgnoreCase(characteristicUuid)) {
                        characteristic = gattCharacteristic;
                        break;
                    }
                }
                if (characteristic != null) {
                    break;
                }
            }
        }
        connectWithCharacteristic(characteristic);
    }

    private void connectWithCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Without a characteristic or a scanned device there is nothing to connect to, so nothing
        // is changed.
        if (characteristic == null || bleDevice == null) {
            return;
        }

        connectRequested = true;
        // Only one state watcher is kept; if one already exists it is reused rather than
        // duplicated.
        if (connectionSubscription == null) {
            connectionSubscription = bleDevice.observeConnectionStateChanges()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(this::clearConnectionSubscription)
                    .subscribe(this::onConnectionStateChanged);
        }

        // A new shared connection replaces the field each time, so later writes go through the
        // newest connection.
        connectionObservable = createConnectionObservable();
        // The value only reaches the success callback after services are discovered and the
        // characteristic with the stored UUID is found; only then is config written.
        Disposable connection = connectionObservable
                .flatMapSingle(RxBleConnection::discoverServices)
                .flatMapSingle(services -> services.getCharacteristic(this.characteristic.getUuid()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(connecting -> Log.i(logTag, "Connecting..."))
                .subscribe(gattCharacteristic -> {
                    Log.i(logTag, "Hey, connection has been established!");
                    sendCommand(Command.COMMAND_CONFIG, 0);
                }, throwable -> {
                    onConnectFailure(throwable);
                }, () -> logConnectFinished());
        connectionSubscriptions.add(connection);

    }


    /**
     * camera 扫描
     */
    private void scan(String address) {
        // scan needs both fields that init sets; until init runs, only a log line results.
        if (context == null || bleClient == null) {
            Log.e(logTag, "CameraMan controller is not initialize，please call initController.");
            return;
        }

        // Prevents parallel scans when reconnect or the adapter watcher calls again during a scan.
        if (isScanning()) {
            return;
        }

        // Cleared so that the connection found by this scan starts from the config step with no
        // command history.
        appConfigSent = false;
        currentCommand = null;
        previousCommand = null;

        // The switchMap returns an empty observable, so the subscriber never receives items; only
        // the READY case acts, and errors are ignored.
        if (connectSubscription == null) {
            connectSubscription = bleClient.observeStateChanges()
                    .switchMap(state -> {
                        switch (state) {
                            case READY:
                                scan(deviceName);
                                break;

                            case BLUETOOTH_NOT_AVAILABLE:
                            case BLUETOOTH_NOT_ENABLED:
                            case LOCATION_PERMISSION_NOT_GRANTED:
                            case LOCATION_SERVICES_NOT_ENABLED:
                                break;
                        }
                        return Observable.empty();
                    })
                    .doFinally(() -> clearConnectSubscription())
                    .subscribe(value -> {
                    }, error -> {
                    });
        }

        // When the adapter is not ready, the reason is sent straight to onError without
        // reportError, so the adapter watcher stays alive and retries the scan once the state
        // becomes READY.
        if (bleClient.getState() != RxBleClient.State.READY) {
            if (callback != null) {
                switch (bleClient.getState()) {
                    case BLUETOOTH_NOT_AVAILABLE:
                        callback.onError(ErrorCode.SCAN_FAILED, context.getString(R.string.error_bluetooth_not_available));
                        break;

                    case BLUETOOTH_NOT_ENABLED:
                        callback.onError(ErrorCode.SCAN_FAILED, context.getString(R.string.error_bluetooth_disabled));
                        break;

                    case LOCATION_PERMISSION_NOT_GRANTED:
                        callback.onError(ErrorCode.SCAN_FAILED, context.getString(R.string.error_location_permission_missing));
                        break;

                    case LOCATION_SERVICES_NOT_ENABLED:
                        callback.onError(ErrorCode.SCAN_FAILED, context.getString(R.string.error_location_services_disabled));
                        break;

                    default:
                        callback.onError(ErrorCode.SCAN_FAILED, context.getString(R.string.error_unknown_error));
                }
            }
            Log.e(logTag, "Ble client is not ready!");
            return;
        }

        // Disposing the old state watcher runs its doFinally, which nulls the field so
        // connectToDevice creates a fresh watcher for the new device.
        if (connectionSubscription != null) {
            connectionSubscription.dispose();
        }
        // The scan below uses low-latency mode and takes only the first result: take(1) disposes
        // the scan upstream, whose doFinally clears scanSubscription, and the result goes to
        // onScanResult; scan errors go to onScanFailure.
        connectionState = ConnectionState.SCANNING;
        if (callback != null) {
            callback.onStateChanged(connectionState);
        }

        //扫描名称查找，仅获取一台设备
        scanSubscription = bleClient.scanBleDevices(new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setDeviceName(address)
                        .build())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> clearScanSubscription())
                .take(1)
                .subscribe(scanResult -> onScanResult(scanResult),
                        throwable -> onScanFailure(throwable));
    }

    /**
     * camera连接
     */
    private void connectToDevice(String address) {

        // bleDevice is set by onScanResult; without a scan result there is nothing to connect to.
        if (bleDevice == null) {
            return;
        }
        connectRequested = true;
        if (connectionSubscription == null) {
            connectionSubscription = bleDevice.observeConnectionStateChanges()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(this::clearConnectionSubscription)
                    .subscribe(this::onConnectionStateChanged);
        }

        connectionObservable = createConnectionObservable();
        Disposable connection = connectionObservable
                .flatMapSingle(RxBleConnection::discoverServices)
                //指定特征进行通信
                .flatMapSingle(services -> services.getCharacteristic(UUID.fromString(characteristicUuid)))
                .observeOn(AndroidSchedulers.mainThread())
                //每当有新的订阅者订阅
                .doOnSubscribe(connecting -> Log.i(logTag, "Connecting..."))
                .subscribe(gattCharacteristic -> {
                            Log.i(logTag, "Hey, connection has been established!");
                            currentCommand = null;
                            previousCommand = null;
                            // Resets the send gate so a write left SENDING by a dropped link
                            // cannot block moveToTarget on the new connection.
                            synchronized (lock) {
                                sendState = SendState.SEND_READY;
                            }
                            appConfigSent = false;
                            connectFailures = 0;
                            sendFailures = 0;
                            // sendCommand writes by this characteristic's UUID, so it must be
                            // stored before the config write below.
                            characteristic = gattCharacteristic;
                            // Config goes first; until its write succeeds, sendCommand rejects
                            // every other command with NO_APPCONFIG.
                            sendCommand(Command.COMMAND_CONFIG, 0);
                        },
                        throwable -> onConnectFailure(throwable),
                        () -> logConnectFinished());
        connectionSubscriptions.add(connection);

    }

    /**
     * 共享的连接，reconnectSignal 发出时结束
     */
    private Observable<RxBleConnection> createConnectionObservable() {
        // Passing false to establishConnection asks for a direct connection rather than
        // auto-connect. ReplayingShare keeps one connection for all subscribers and hands late
        // subscribers, such as each write's firstOrError, the last connection at once.
        return bleDevice.establishConnection(false).takeUntil(reconnectSignal).compose(ReplayingShare.instance());
    }


    private void onScanResult(ScanResult scanResult) {
        bleDevice = scanResult.getBleDevice();
        connectToDevice(deviceAddress);
    }

    private void onConnectFailure(final Throwable throwable) {
        // Only counts the failure; whether to rescan is decided when the DISCONNECTED state
        // arrives in onConnectionStateChanged.
        connectFailures += 1;
        Log.e(logTag, "Connect Device call onFailure(" + throwable.getMessage() + ").");
    }

    private void onScanFailure(final Throwable throwable) {
        // Because the code is SCAN_FAILED, reportError keeps the adapter watcher, so a later
        // adapter change to READY can start the scan again.
        connectionState = ConnectionState.SCANFAILED;
        if (callback != null) {
            callback.onStateChanged(connectionState);
        }
        reportError(ErrorCode.SCAN_FAILED, throwable.getMessage());
    }


    private void logConnectFinally() {
        Log.e(logTag, "Connect Device call onFinally.");
    }

    private void logConnectFinished() {
        Log.e(logTag, "Connect Device call onFinished.");
    }

    private void clearScanSubscription() {
        scanSubscription = null;
    }

    private void clearConnectionSubscription() {
        connectionSubscription = null;
    }

    private void clearConnectSubscription() {
        connectSubscription = null;
    }

    private boolean isScanning() {
        return scanSubscription != null;
    }

    private void onConnectionStateChanged(final RxBleConnection.RxBleConnectionState newState) {
        // States not listed leave connectionState unchanged, but the listener is still called with
        // its current value.
        switch (newState) {
            case CONNECTING:
                connectionState = ConnectionState.CONNECTING;
                break;

            case CONNECTED:
                connectionState = ConnectionState.CONNECTED;
                break;

            case DISCONNECTING:
                connectionState = ConnectionState.DISCONNECTING;
                break;

            case DISCONNECTED:
                connectionState = ConnectionState.DISCONNECTED;
                break;
        }
        if (callback != null) {
            callback.onStateChanged(connectionState);
        }

        if (connectionState == ConnectionState.DISCONNECTED) {
            // Rescans happen while connectFailures is 0 to 3; for example, after a fourth
            // connection error the count is 4, and the next disconnect reports CONNECT_FAILED
            // without scanning again.
            if (connectFailures <= 3) {
                if (connectRequested) {
                    scan(deviceName);
                }
            } else {
                reportError(ErrorCode.CONNECT_FAILED, null);
            }
        }
    }


    /**
     * true:连接状态
     * false:未连接camera
     */
    public boolean isDeviceConnected() {
        if (bleDevice != null) {
            return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
        }

        return false;
    }

    /**
     * 设置相机移动速度
     *
     * @param speed 左右移动指令的发送间隔，越小，速度越快
     */
    public void setMoveSpeed(int speed) {
        // Used directly as the throttle interval for moderate offsets and halved for offsets near
        // the frame edge.
        this.moveSpeed = speed;
    }

    /**
     * 移动相机，跟随目标
     *
     * @param target              跟随的目标区域
     * @param preview             预览区域
     * @param previewDisplayFront 是否为前置摄像头
     */
    public void moveToTarget(final Rect target, final Rect preview, final boolean previewDisplayFront) {
        // Drops this frame while a write is in flight, so frames that arrive faster than writes
        // complete do not queue commands.
        synchronized (lock) {
            if (sendState != SendState.SEND_READY) {
                return;
            }
        }

        // A target narrower than 300 px gets a band widened by half the difference on each side;
        // for example, width 200 gives scale 50, making the band 300 px wide. Wider targets use
        // their own edges.
        int defaultWidth = 300;
        int scale = 0;
        if (target != null && target.width() < defaultWidth) {
            scale = (defaultWidth - target.width()) / 2;
        }

        // Any pending delayed stop is cancelled so that this frame's decision replaces it.
        handler.removeCallbacks(stopRunnable);
        if (target == null) {
            // After a move triggered at the frame edge, the stop waits 1500 ms so the mount can
            // keep turning briefly after the target leaves the frame.
            if (stopDelay == 0) {
                sendCommand(Command.COMMAND_STOP, 0);
            } else {
                handler.postDelayed(stopRunnable, stopDelay);
            }
        } else {
            // The band spans the full preview height, so only horizontal position decides; if the
            // preview centre lies inside it, the mount stops.
            Rect tolerate = new Rect(target.left - scale, preview.top, target.right + scale, preview.bottom);
            if (tolerate.contains(preview.centerX(), preview.centerY())) {
                sendCommand(Command.COMMAND_STOP, 0);
            } else {
                int width = preview.width();
                // Target is left of centre. For a 1600 px preview, width/16 = 100, /8 = 200, /4 =
                // 400: left < 100 sends with no throttle and sets the 1500 ms stop delay; 100–199
                // throttles by moveSpeed/2; 200–399 by moveSpeed; 400 or more by 30000 ms.
                // previewDisplayFront swaps which command is sent.
                if (target.centerX() < preview.centerX()) {

                    if (target.left < width / 16) {
                        stopDelay = 1500;
                        sendCommand(previewDisplayFront ? Command.COMMAND_LEFT : Command.COMMAND_RIGHT, 0);
                    } else {
                        stopDelay = 0;
                        if (target.left < width / 8) {
                            sendCommand(previewDisplayFront ? Command.COMMAND_LEFT : Command.COMMAND_RIGHT, moveSpeed / 2);

                        } else if (target.left < width / 4) {
                            sendCommand(previewDisplayFront ? Command.COMMAND_LEFT : Command.COMMAND_RIGHT, moveSpeed);

                        } else {
                            sendCommand(previewDisplayFront ? Command.COMMAND_LEFT : Command.COMMAND_RIGHT, 30000);
                        }
                    }

                } else {
                    // Same bands measured from the right edge; for 1600 px the thresholds are
                    // right > 1500, > 1400 and > 1200.
                    if (target.right > width - width / 16) {
                        stopDelay = 1500;
                        sendCommand(previewDisplayFront ? Command.COMMAND_RIGHT : Command.COMMAND_LEFT, 0);

                    } else {
                        stopDelay = 0;
                        if (target.right > width - width / 8) {
                            sendCommand(previewDisplayFront ? Command.COMMAND_RIGHT : Command.COMMAND_LEFT, moveSpeed / 2);

                        } else if (target.right > width - width / 4) {
                            sendCommand(previewDisplayFront ? Command.COMMAND_RIGHT : Command.COMMAND_LEFT, moveSpeed);

                        } else {
                            sendCommand(previewDisplayFront ? Command.COMMAND_RIGHT : Command.COMMAND_LEFT, 30000);
                        }
                    }
                }
            }

        }
    }


    enum SendState {
        SEND_READY,
        SENDING
    }

    enum SendResult {
        NULL_POINT,
        DISCONNECTED,
        NO_APPCONFIG,
        SEND_FAILURE,
        SEND_NOERROR,
    }

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that first loads
     * the class, since the singleton is created then.
     */
    private Handler handler = new Handler();
    /**
     * Posted by moveToTarget after stopDelay when the target is lost, and removed again on each
     * new frame.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            sendCommand(Command.COMMAND_STOP, 0);
        }
    };

    /**
     * Checks run in order: connection exists, device connected, config sent, throttle; only then
     * is a write dispatched. A throttled move also returns SEND_NOERROR even though nothing was
     * written.
     */
    private SendResult sendCommand(Command command, int delay) {
        if (connectionObservable == null) {
            Log.e(logTag, "mConnectionObservable or mCharacteristic is null, please reconnect device. ");
            // No error is reported while a scan is in progress, since a missing connection is
            // expected then; otherwise reportError tears down and notifies.
            if (!isScanning()) {
                reportError(ErrorCode.CONNECT_NULLPOINT, null);
            }
            return SendResult.NULL_POINT;
        }
        if (!hasConnectedDevice()) {
            Log.e(logTag, "Device is disconnected, please reconnect device. ");
            return SendResult.DISCONNECTED;
        }

        if (command != Command.COMMAND_CONFIG && !appConfigSent) {
            Log.w(logTag, "No send AppConfig command, please send AppConfig command. ");
            return SendResult.NO_APPCONFIG;
        }

        // 左右移动指令按 delay 限制发送频率
        if (command == Command.COMMAND_LEFT || command == Command.COMMAND_RIGHT) {
            // The first throttled call opens the window and, unless delay is 0, is skipped. For
            // example, with delay 200, calls within 200 ms of the window opening are dropped and
            // the first call at 200 ms or later is sent.
            long time = SystemClock.elapsedRealtime();
            if (lastMoveTime == 0) {
                lastMoveTime = time;
            }

            if (time - lastMoveTime < delay) {
                return SendResult.SEND_NOERROR;
            }
        }


        // Must be set before dispatching so moveToTarget stops acting until onWriteSuccess or
        // onWriteFailure sets it back to SEND_READY.
        synchronized (lock) {
            sendState = SendState.SENDING;
        }

        previousCommand = currentCommand;
        currentCommand = command;

        // firstOrError takes the replayed connection; the bytes come from the currentCommand field
        // when the connection is emitted, and results arrive on the main thread.
        Disposable write = connectionObservable
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristic.getUuid(), currentCommand.getBytes()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> onWriteSuccess(),
                        throwable -> onWriteFailure(throwable)
                );
        connectionSubscriptions.add(write);
        // Any dispatched write, stop included, closes the throttle window, so the next move opens
        // a new one.
        lastMoveTime = 0;

        return SendResult.SEND_NOERROR;
    }

    private boolean isWritable(BluetoothGattCharacteristic characteristic) {
        // True if either write flavour is supported.
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    private boolean isReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    private void onWriteSuccess() {
        sendFailures = 0;

        // The config flag is set 50 ms after the acknowledgement, so moves in that interval still
        // get NO_APPCONFIG.
        if (currentCommand == Command.COMMAND_CONFIG) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appConfigSent = true;
                }
            }, 50);

        }

        synchronized (lock) {
            sendState = SendState.SEND_READY;
        }
    }

    private void onWriteFailure(final Throwable throwable) {
        Log.e(logTag, "Characteristic write failure(" + throwable.getMessage() + ").");
        // Restores the last command that was dispatched before the failed one.
        currentCommand = previousCommand;
        synchronized (lock) {
            sendState = SendState.SEND_READY;
        }
        // Post-increment compares the old value, so CONNECT-independent COMMAND_FAILED is first
        // reported on the 11th consecutive failure and again on each later one until a write
        // succeeds.
        if (sendFailures++ >= 10) {
            reportError(ErrorCode.COMMAND_FAILED, null);
        }
    }


    /**
     * Stops any scan and clears all connection and write subscriptions; the adapter watcher is
     * kept only for SCAN_FAILED. The connection-state watcher is not disposed here. The listener
     * is called only when errorCode is non-null.
     */
    private void reportError(final ErrorCode errorCode, final String extraDetail) {
        if (isScanning()) {
            scanSubscription.dispose();
        }

        if (connectSubscription != null && errorCode != ErrorCode.SCAN_FAILED) {
            try {
                connectSubscription.dispose();
            } catch (BleException baseException) {
                connectSubscription = null;
            }
        }

        sendSubscriptions.clear();
        connectionSubscriptions.clear();

        if (errorCode != null && callback != null) {
            // A given detail wins; otherwise the error code's localized message is used.
            callback.onError(errorCode, (extraDetail == null ? errorCode.getMessage(context) : extraDetail));
        }
    }


    /**
     * Static so the Command enum constants can call it while the class initializes.
     */
    private static byte[] hexToBytes(String hexString) {
        return HexUtils.hexToBytes(hexString);
    }


    /**
     * Device connection states.
     */
    public enum ConnectionState {
        /**
         * Each label matches its constant's name and appears only in toString.
         */
        UNCONNECTED("UNCONNECTED"),
        SCANNING("SCANNING"),
        SCANFAILED("SCANFAILED"),
        CONNECTING("CONNECTING"),
        CONNECTED("CONNECTED"),
        DISCONNECTED("DISCONNECTED"),
        DISCONNECTING("DISCONNECTING");

        private final String label;

        ConnectionState(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "DeviceConnectionState{" + label + "}";
        }
    }

    /**
     * Error code.
     */
    public enum ErrorCode {
        /**
         * Each code maps to a string resource id; getMessage shows the raw id in its fallback text
         * when context is null.
         */
        SCAN_FINALLY(R.string.error_callback_scan_finally),
        SCAN_FAILED(R.string.error_callback_scan_failed),
        CONNECT_FAILED(R.string.error_callback_connect_failed),
        CONNECT_NULLPOINT(R.string.error_callback_connect_exception),
        COMMAND_FAILED(R.string.error_callback_command_failed),;

        private final int messageRes;

        ErrorCode(final int messageRes) {
            this.messageRes = messageRes;
        }

        public String getMessage(Context context) {
            return context != null ? context.getString(messageRes) : "Unknown error, errorCode:" + messageRes;
        }

        @Override
        public String toString() {
            return "DeviceConnectErrorCode{" + messageRes + "}";
        }
    }


}
