/*
 * Boots the app process: onCreate sets up recording, event tracking, the bundled web-server files
 * and template tags, the HTTP client, crash reporting, device managers and two broadcast
 * receivers, then may start the recording service. Static fields hold process-wide state such as
 * the foreground flag, base URL, download entry, application context and the stored instance, and
 * static getters and setters read and write them. The static helpers that use appContext,
 * including the update-flag methods and record-service start and stop, depend on onCreate having
 * run first. onTerminate unregisters both receivers and releases the Swiss device manager.
 */
package com.torbelio.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.lzy.okgo.OkGo;
import com.torbelio.cameraview.config.CameraViewConfig;
import com.torbelio.common.crash.CrashReporter;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.record.RecordManager;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.api.ApiApplication;
import com.torbelio.voice.mobile.entry.DownLoad;
import com.torbelio.wifi.jangod.lib.tag.ResColorTag;
import com.torbelio.wifi.jangod.lib.tag.ResStrTag;
import com.torbelio.wifi.jangod.lib.tag.UUIDTag;
import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.serv.TempCacheFilter;
import com.torbelio.wifi.ws.util.CopyUtil;
import com.solvifen.peldetia.receiver.MusicMetaReceiver;
import com.solvifen.peldetia.receiver.PhoneStateMonitor;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.ScreenUtil;
import com.solvifen.device.DeviceManager;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.core.util.Logger;

import java.io.File;
import java.io.IOException;

import net.asfun.jangod.lib.TagLibrary;

public class KsongApplication extends ApiApplication {

    /**
     * Explicit intent for the action org.join.service.WS, limited to this package; it is built in
     * onCreate, so startWsService and stopWsService only have a target once onCreate has run.
     */
    private Intent wsIntent;
    private static boolean foreground;
    public static boolean tallScreen;
    private static MusicMetaReceiver peldetiaEventReceiver;
    private static MusicMetaReceiver peldetiaMonitor;

    public static void setForeground(boolean foreground) {
        KsongApplication.foreground = foreground;
    }

    public static boolean[] stateFlags = new boolean[]{true, true};

    private static boolean appUpdateAvailable;

    public static final boolean DEBUG_MODE = true;
    public final static boolean RELEASE_MODE = false;
    public static boolean debugLogging;

    private static DownLoad downLoad;

    private static String baseUrl = "";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static DownLoad getDownLoad() {
        return downLoad;
    }

    private static KsongApplication instance;

    /**
     * Hands back the object onCreate stored in instance; only when nothing has been stored yet
     * does it construct one itself.
     */
    public static synchronized KsongApplication getInstance() {
        if (instance == null) {
            instance = new KsongApplication();
        }
        return instance;
    }

    /**
     * Application context captured in onCreate; the static update-flag and record-service methods
     * read it.
     */
    private static Context appContext;

    /**
     * The key_delete_ws preference defaults to true, so on the first launch, and whenever it is
     * true, the app directory is emptied once and the flag is cleared; the ws assets are then
     * copied into the server root on every launch, and an IOException is only printed so startup
     * continues.
     */
    private void copyWsAssets() {
        if (PreferenceUtils.getDefaultBoolean("key_delete_ws", true)) {
            MediaFileUtils.clearDirectory(new File(Constants.APP_DIR));
            PreferenceUtils.putDefaultBoolean("key_delete_ws", false);
        }
        CopyUtil WsUtils = new CopyUtil(getApplicationContext());
        try {
            WsUtils.assetsCopy("ws", Constants.Config.SERV_ROOT_DIR, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the three error pages with TempCacheFilter under these file names.
     */
    private void registerCacheTemps() {
        TempCacheFilter.addCacheTemps("403.html", "404.html", "503.html");
    }

    /**
     * Adds three custom tags to the jangod TagLibrary so templates rendered afterwards can use
     * them.
     */
    private void registerTemplateTags(){
        TagLibrary.addTag(new ResStrTag());
        TagLibrary.addTag(new ResColorTag());
        TagLibrary.addTag(new UUIDTag());
    }

    /**
     * The key appends the current version name, so version 2.1 reads key_app_update2.1 and each
     * new version starts from the default false; the value read is also cached in
     * appUpdateAvailable.
     */
    public static boolean readAppUpdateFlag() {
        appUpdateAvailable = PreferenceUtils.getDefaultBoolean("key_app_update"
                + DeviceUtil.getVersionName(appContext), false);
        return appUpdateAvailable;
    }

    /**
     * isUpdateShown and setUpdateShown use the same per-version preference as readAppUpdateFlag
     * and setAppUpdateAvailable.
     */
    public static boolean isUpdateShown() {
        return readAppUpdateFlag();
    }

    public static void setUpdateShown(boolean shown) {
        setAppUpdateAvailable(shown);
    }

    public static boolean getForeground() {
        return foreground;
    }
    private static PhoneStateMonitor peldetiaReceiver;
    private static Intent serviceIntent;

    //启动录音服务
    public static void startRecordService() {
        // The intent is created once and kept, so stopRecordService stops the same service; it
        // stays null until a start has been requested.
        if (serviceIntent == null) {
            serviceIntent = new Intent(appContext, SWRecordService.class);
        }
        // Runs 500 ms later on the app handler; from Android O on it uses startForegroundService,
        // after which the service must call startForeground promptly or the system ends it.
        ApiUtils.getAppHandler().postDelayed(() -> {
            Logger.debug("SWRecordService", "startService");
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                appContext.startForegroundService(serviceIntent);
            }else {
                appContext.startService(serviceIntent);
            }

        }, 500);
    }

    //停止录音服务
    public static void stopRecordService() {
        // Returns quietly when no start was ever requested.
        if (null == serviceIntent) {
            return;
        }
        appContext.stopService(serviceIntent);
    }

    public void startWsService() {
        this.startService(wsIntent);
    }

    public void stopWsService() {
        this.stopService(wsIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The storage paths ask RecordManager for the context, so it is set up before anything else.
        RecordManager.init(this, getPackageName(), null);

        // Runs on its own thread so the reachability check does not block onCreate; tracking uses
        // the first platform when the internet is reachable and the second otherwise, and may
        // finish initialising after onCreate returns.
        new Thread(()->{
            if (AppNetUtil.isInternetReachable()) {
                EventTracker.init(this, EventTracker.Platform.PLATFORM_FIREBASE);
            } else {
                EventTracker.init(this, EventTracker.Platform.PLATFORM_UMENG);
            }
        }).start();


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // From here on getInstance returns this object and the static helpers have a context.
        appContext = getApplicationContext();
        instance = this;
        RecordManager.setEnabled(true);
        RecordManager.setRecordName("SmartMike");
        tallScreen = ScreenUtil.isLongScreen();
        wsIntent = new Intent("org.join.service.WS");
        wsIntent.setPackage(getPackageName());
        copyWsAssets();
        registerTemplateTags();
        registerCacheTemps();
        OkGo.init(this);
        CrashReporter.init(this);

        DeviceManager.getInstance().init(appContext);
        // Both receivers are registered with the application context and unregistered again in
        // onTerminate.
        peldetiaReceiver =  PhoneStateMonitor.getInstance();
        peldetiaReceiver.register(appContext);

        peldetiaEventReceiver = MusicMetaReceiver.getInstance();
        peldetiaEventReceiver.register(appContext);

        // Device errors are logged and forwarded to CrashReporter, which was initialised a few
        // calls earlier.
        SwissDeviceManager.getInstance().setErrorListener((SwissErrorListener) (code, message) -> {
            Logger.debug("aaa","onErrorReport: code ==== "+code);
            Logger.debug("aaa","onErrorReport: message = "+message);
            CrashReporter.reportException(code,message);
        });
        StoragePaths.initPaths(appContext);
        Logger.init();
        CameraViewConfig.init(appContext);

        // The recording service is started only when ParamterUtils reports it as open, and
        // startRecordService delays the start itself.
        if(ParamterUtils.isServiceOpen()) {
            startRecordService();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        peldetiaReceiver.unregister();
        SwissDeviceManager.getInstance().release();
        peldetiaEventReceiver.unregister();
    }

    /**
     * Updates the cached flag and persists it under the same per-version key that
     * readAppUpdateFlag reads.
     */
    public static void setAppUpdateAvailable(boolean availableWhenStartup) {
        appUpdateAvailable = availableWhenStartup;
        PreferenceUtils.putDefaultBoolean("key_app_update" + DeviceUtil.getVersionName
                (appContext), appUpdateAvailable);
    }

    /*
     * 设置url地址
     * */
    public static void setBaseUrl(String baseUrl) {
        KsongApplication.baseUrl = baseUrl;
    }

    public static void setDownLoad(DownLoad downLoad) {
        KsongApplication.downLoad = downLoad;
    }

}
