package com.torbelio.voice.mobile.base.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.torbelio.library.utils.HttpRequestUtil;
import com.torbelio.voice.mobile.entry.AppUpdateBean;
import com.torbelio.voice.mobile.entry.FirmwareInfoBean;
import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.torbelio.voice.mobile.entry.impl.UpdateResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Firmware update check of the connected mics, one per channel (0 and 1). The server answers in the
 * same {status, result} shape as the app update, so the answer is kept as an AppUpdateBean.
 */
public class FirmwareUtil {
    private static final String TAG = "FirmwareUtil";
    public static final String FIRMWARE_UPDATE_URL = "https://sdk.vendor.example/v1/firmware/update";
    private static final String FIRMWARE_INFO_FILE = "firmware_info.json";

    /** Last valid answer per channel; null until a check of that channel succeeds. */
    public static IUpdateBean[] firmwareBeans = new IUpdateBean[2];

    /**
     * Asks the server for the firmware of the mic on channel index. A valid answer (status 0) is
     * stored in firmwareBeans[index], the device's version and the offered one are saved per serial
     * (see loadFirmwareInfo), and callback.onSuccess(download url, status) is called; otherwise
     * callback.onError.
     */
    public static void checkUpdate(Context context, int index, BaseCallback callback) {
        SwissDeviceManager manager = SwissDeviceManager.getInstance();
        String version = emptyIfNull(manager.getFirmwareVersion(index));
        String sn = emptyIfNull(manager.getSn(index));

        Map<String, Object> params = new HashMap<>();
        params.put("deviceName", emptyIfNull(manager.getDeviceName(index)));
        params.put("version", version);
        params.put("sn", sn);
        params.put("appVersion", emptyIfNull(DeviceUtil.getVersionName(context)));

        BaseRequest request = HttpRequestUtil.buildGetRequest(FIRMWARE_UPDATE_URL, FIRMWARE_UPDATE_URL, params);
        request.connTimeOut(5000L);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                LogUtils.info(TAG, "checkUpdate-onSuccess: " + s);
                AppUpdateBean bean = JsonUtil.fromJson2(s, AppUpdateBean.class);
                if (bean != null && bean.getStatus() == 0 && bean.getResult() != null) {
                    firmwareBeans[index] = bean;
                    saveFirmwareInfo(context, sn, version, bean.getResult());
                    if (callback != null) callback.onSuccess(bean.getResult().getFile(), bean.getStatus());
                } else {
                    firmwareBeans[index] = null;
                    if (callback != null) callback.onError(s, bean == null ? -1 : bean.getStatus(), s);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                LogUtils.info(TAG, "checkUpdate-onError: " + e);
                if (callback != null) callback.onError(response, -1, String.valueOf(e));
            }
        });
    }

    /** The versions saved per mic serial: the one it had and the one the server offered it. */
    public static FirmwareInfoBean loadFirmwareInfo(Context context) {
        File file = new File(context.getFilesDir(), FIRMWARE_INFO_FILE);
        if (file.isFile()) {
            try {
                FirmwareInfoBean bean = JsonUtil.fromJson2(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), FirmwareInfoBean.class);
                if (bean != null && bean.getFirmwareBeanList() != null) return bean;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new FirmwareInfoBean();
    }

    private static synchronized void saveFirmwareInfo(Context context, String sn, String version, UpdateResult result) {
        if (TextUtils.isEmpty(sn)) return;
        FirmwareInfoBean info = loadFirmwareInfo(context);
        info.setValue(FirmwareInfoBean.KEY_VERSION, sn, version);
        if (result.hasUpdate()) info.setValue(FirmwareInfoBean.KEY_UPDATED_VERSION, sn, result.getFirmwareVersion());
        try {
            Files.write(new File(context.getFilesDir(), FIRMWARE_INFO_FILE).toPath(),
                    new Gson().toJson(info).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
