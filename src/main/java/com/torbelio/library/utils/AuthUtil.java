/*
 * Keeps the app's device-region authorization and makes the server calls around it. Two encrypted
 * files are written under the app's external "auth" files directory and read back through
 * CommonUtils.readAuthFileText. One is the area authorization list, refreshed by updateAreaAuth
 * and cached as decrypted JSON in devAuthJson. The other is a local record of mcc, country code,
 * serial and per-sn area info, read by loadLocalAuth and rewritten by updateLocalAuth.
 * isSnMatchArea combines the two to decide whether a serial's area code fits where the device is.
 * The other methods send single requests and leave the parsed replies in public static fields for
 * BaseCallback listeners.
 */
package com.torbelio.library.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.GsonBuilder;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.base.net.JsonUtil;
import com.torbelio.voice.mobile.entry.AreaAuthBean;
import com.torbelio.voice.mobile.entry.AuthBean;
import com.torbelio.voice.mobile.entry.DevAuthBean;
import com.torbelio.voice.mobile.entry.LocalAuthBean;
import com.torbelio.voice.mobile.entry.ResponseBean;
import com.torbelio.voice.mobile.entry.SnResponseBean;
import com.torbelio.voice.mobile.entry.VerifyCodeBean;
import com.torbelio.voice.recording.PermissionUtil;
import com.torbelio.voice.recording.PreferenceUtils;
import com.solvifen.util2.CommonUtils;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.util.LogUtils;
import com.solvifen.util.PrefsUtil;
import com.solvifen.util.TaskExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 授权 相关工具类
 */
public class AuthUtil {

    /**
     * Preference key that holds the time of the last accepted serial check, in epoch milliseconds.
     * checkSerial sends no request until more than ONE_WEEK_MILLIS has passed since that time.
     */
    public static final String SERIAL_LAST_TIME_KEY = "key_check_serial_last_time";
    /**
     * Preference key set to true when the server rejected the serial and to false when it accepted
     * it.
     */
    public static final String SERIAL_ERROR_KEY = "key_check_serial_error";
    // 一周的时间
    public static final long  ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;

    /**
     * Relative path of the encrypted area authorization file. saveDevAuth writes it below the
     * external "auth" directory, and loadDevAuth reads it.
     */
    public static final String AUTH_FILE_PATH ="authorize/auth.txt";
    /**
     * Relative path of the encrypted local record (mcc, country code, serial, per-sn area info).
     * loadLocalAuth and updateLocalAuth read it, updateLocalAuth writes it, and deleteExtraAuth
     * removes it.
     */
    public static final String EXTRA_AUTH_FILE_PATH ="authorize/extra_auth.txt";

    public static final int REQUEST_CODE_1354 = 1354;
    /**
     * Permission request codes. checkPermissions passes REQUEST_CODE_PERMISSION and
     * ensureCountryCode passes REQUEST_CODE_COUNTRY, so the activity's onRequestPermissionsResult
     * can tell the two requests apart.
     */
    public static final int REQUEST_CODE_PERMISSION = 1355;
    public static final int REQUEST_CODE_COUNTRY = 1356;

    public static final String authLogTag = "AuthUtil";

    /**
     * devAuthBean is the last parsed authorization list. updateAreaAuth, saveDevAuth and
     * isSnMatchArea all assign it from their own threads, so readers see whichever assignment ran
     * last.
     */
    public static DevAuthBean devAuthBean;
    /**
     * Cache of the decrypted authorization JSON. loadDevAuth reads the file only while this is
     * empty, and saveDevAuth empties it after writing a new file.
     */
    public static String devAuthJson;
    /**
     * These hold the last parsed replies of verifyCode, fetchSnInfo and sendSms. Each is
     * overwritten on every successful response, so it only reflects the most recent call.
     */
    public static VerifyCodeBean verifyCodeBean;
    public static SnResponseBean snResponseBean;
    public static ResponseBean responseBean;

    /**
     * 本地授权文件存在时，按其更新时间请求地区授权；有新数据则解密、保存并通知回调
     */
    public static void updateAreaAuth(Context context, BaseCallback listener) {
        // Runs on the TaskExecutor. When loadDevAuth returns null, no request is made and the
        // listener is never called.
        TaskExecutor.getInstance().execute(() -> {
            Map<String, Object> params = new HashMap<>();
            DevAuthBean devAuthBean = loadDevAuth(context);
            if (devAuthBean != null) {
                // Sends the stored update time so the server can reply relative to the local
                // copy's version.
                params.put("timestamp", devAuthBean.getUpdateTime());

                BaseRequest request = HttpRequestUtil.buildGetRequest(
                        "https://sdk.vendor.example/v1/area/GetAreaByTime",
                        "https://sdk.vendor.example/v1/area/GetAreaByTime",
                        params);
                request.connTimeOut(5000L);
                request.execute(new StringCallback() {
                    @Override
                    public void onSuccess(String responseStr, Call call, Response response) {
                        LogUtils.info(authLogTag, "getDevAuthBean-responseStr = "+responseStr);
                        if (!TextUtils.isEmpty(responseStr)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                int status = jsonObject.optInt("status");
                                // A non-zero status or an empty body keeps the cached
                                // authorization as it is and calls neither listener method. A zero
                                // status with an empty result reloads the local file, also without
                                // notifying the listener.
                                if (status == 0) {
                                    String encryptedAuthText = jsonObject.optString("result");
                                    if (!TextUtils.isEmpty(encryptedAuthText)) {
                                        // 解析,保存；通知外部（UI）；
                                        AuthUtil.devAuthBean = JsonUtil.fromJson2(DataHandleUtils.decrypt(encryptedAuthText), DevAuthBean.class);

                                        // saveDevAuth clears the JSON cache and parses the new
                                        // file again, so devAuthBean is assigned a second time
                                        // here from the saved file.
                                        saveDevAuth(context, encryptedAuthText);

                                        // Success carries no data. Callers read
                                        // AuthUtil.devAuthBean after this callback.
                                        if (listener != null) listener.onSuccess(null, 0);
                                    }else {
                                        // 用本地更新或生成的授权文件；
                                        AuthUtil.devAuthBean = loadDevAuth(context);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (listener != null) listener.onError(response, -1, e.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        LogUtils.info(authLogTag, "onError");
                        // 请求异常时，重新读取本地授权文件
                        AuthUtil.devAuthBean = loadDevAuth(context);
                        // This path passes placeholder zeros and an empty message, while the
                        // parse-failure path above passes the Response and the exception text.
                        if (listener != null) listener.onError(0, 0, "");
                    }
                });
            }
        });
    }

    /**
     * 距上次校验成功超过一周时，校验本机序列号；
     */
    public static void checkSerial(Context context, BaseCallback listener) {
        // Runs on the TaskExecutor, and nothing at all happens when the last accepted check is
        // less than a week old.
        TaskExecutor.getInstance().execute(() -> {
            long lastCheckTime = PreferenceUtils.getDefaultLong(SERIAL_LAST_TIME_KEY, 0);
            // With no stored time the default is 0, so the first call always sends a request.
            // After an accepted check at time T, the next request goes out only once the current
            // time passes T + 604,800,000 ms.
            if (System.currentTimeMillis() - lastCheckTime > ONE_WEEK_MILLIS) {
                // The value sent as serialNumber is the Settings.Secure ANDROID_ID of this device.
                String serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                Map<String, Object> params = new HashMap<>();
                params.put("serialNumber", serialNumber);

                BaseRequest request = HttpRequestUtil.buildGetRequest(
                        "https://sdk.vendor.example/v1/sms/checkSerial",
                        "https://sdk.vendor.example/v1/sms/checkSerial",
                        params);
                request.connTimeOut(5000L);
                request.execute(new StringCallback() {
                    @Override
                    public void onSuccess(String responseStr, Call call, Response response) {
                        LogUtils.info(authLogTag, "checkSerial-onSuccess: "+responseStr);
                        if (!TextUtils.isEmpty(responseStr)) {
                            int status = 0;
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                status = jsonObject.optInt("status");
                                if (status == 0) {
                                    // Only status 0 records the check time. A rejected serial is
                                    // therefore sent again on the next call instead of a week
                                    // later.
                                    PreferenceUtils.putDefaultLong(SERIAL_LAST_TIME_KEY, System.currentTimeMillis());
                                    // 记录 校验sn是否有效
                                    PreferenceUtils.putDefaultBoolean(SERIAL_ERROR_KEY, false);
                                }else {
                                    PreferenceUtils.putDefaultBoolean(SERIAL_ERROR_KEY, true);
                                }
                                if (listener != null) {
                                    // The listener gets the HTTP code and the server status for
                                    // both accepted and rejected serials. A body that is not valid
                                    // JSON only prints the stack trace and calls no listener
                                    // method.
                                    listener.onSuccess(response.code(), status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (listener != null) listener.onError(0, 0, "");
                    }
                });
            }
        });
    }

    /** 判定 该sn的mcc 是否在地区内； */
    public static boolean isSnMatchArea(Context context, String inputSn) {
        // Compares the device's location (mcc and country code from the local record) with the
        // area code in the serial. Both are positions in the authorization list for the serial's
        // device type.
        LocalAuthBean localAuthBean = loadLocalAuth(context);
        if (localAuthBean == null) return false;

        String mcc = localAuthBean.getMcc();
        String countryCode = localAuthBean.getCountryCode();
        // Reloads the authorization list, served from the JSON cache when it is filled, and also
        // assigns the shared static field.
        devAuthBean = loadDevAuth(context);
        AuthBean authItem = null;
        if (devAuthBean != null && devAuthBean.getDevAuthArray() != null) {
            for (AuthBean bean : devAuthBean.getDevAuthArray()) {
                // Characters 6 and 7 of the serial give the device type, so the serial must be at
                // least 8 characters long. When several entries match, the last one wins.
                if (bean.getD_type().equals(inputSn.substring(6, 8)))
                    authItem = bean;
            }
        }

        // This also covers the case where no authorization file could be loaded, because the loop
        // above never runs then.
        if (authItem == null) {
            // 没有该设备类型的授权数据时，不做门槛
            return true;
        }
        List<LocalAuthBean.DevAreaInfo> extraCodeItems = localAuthBean.getDevAreaInfo();
        LocalAuthBean.DevAreaInfo extraAreaInfo = null;
        for (LocalAuthBean.DevAreaInfo item :
                extraCodeItems) {
            // The last entry whose sn equals inputSn, ignoring case, supplies an extra area code
            // that can allow the serial further down.
            if (!TextUtils.isEmpty(item.getSn()) && inputSn.equalsIgnoreCase(item.getSn())) {
                extraAreaInfo = item;
            }
        }

        LogUtils.error(authLogTag, "snMatchAreaLocal: "+countryCode);
        // mccIndex and snCodeIndex start at 0, so with no match they point at the first area. The
        // country index starts at -1 only when no country code is stored, which leaves it out of
        // the comparison below.
        int mccIndex = 0, snCodeIndex = 0, countryCodeIndexTemp = countryCode.isEmpty() ? -1: 0;

        int devAreaInfoIndex = -1;
        List<AreaAuthBean> areaAuthList = authItem.getAreaAuthBeans();
        if (areaAuthList == null || areaAuthList.size() == 0) {
            return false;
        }
        // For each of the four indexes, later matches overwrite earlier ones, so each ends at the
        // last matching position in the list.
        for (int i = 0; i < areaAuthList.size(); i++) {
            AreaAuthBean areaAuthBean = areaAuthList.get(i);
            // 判定 根据 mcc，判定 地区
            if (!TextUtils.isEmpty(mcc) && mcc.contains(areaAuthBean.getU_mccCode())) {
                mccIndex = i;
            }
            // 判定 sn 指定地区
            if (!TextUtils.isEmpty(inputSn.substring(4, 6)) && areaAuthBean.getD_areaCode().contains(inputSn.substring(4, 6))) {
                snCodeIndex = i;
            }
            if (!TextUtils.isEmpty(countryCode) && areaAuthBean.getU_isoCode().contains(countryCode)) {
                countryCodeIndexTemp = i;
            }
            if (extraAreaInfo != null && !TextUtils.isEmpty(extraAreaInfo.getExtraAreaCode())
                    && areaAuthBean.getU_isoCode().contains(extraAreaInfo.getExtraAreaCode())) {
                devAreaInfoIndex = i;
            }
        }

        LogUtils.error(authLogTag, "snMatchAreaLocal: mccIndex ==== " + mccIndex);
        LogUtils.error(authLogTag, "snMatchAreaLocal: countryCodeIndex ==== " + countryCodeIndexTemp);
        LogUtils.error(authLogTag, "snMatchAreaLocal: snIndex ==== " + snCodeIndex);
        LogUtils.error(authLogTag, "snMatchAreaLocal: devAreaIndex ==== " + devAreaInfoIndex);

        // 地区下标取 mcc 与国家码中较小者，再与 sn 地区、额外地区下标比较
        if (countryCodeIndexTemp != -1) {
            // A stored country code that matched nothing keeps its starting 0 and pulls the device
            // index down to 0.
            mccIndex = Math.min(mccIndex, countryCodeIndexTemp);
        }
        // Example with areas [A, B, C]: the mcc matches B (1) and the country matches C (2), so
        // the device index is min(1, 2) = 1. A serial area of A (0) passes because 1 ≥ 0. A serial
        // area of C (2) fails, unless the extra area index is 0 or 1. When nothing matched, both
        // indexes are 0 and the result is true.
        if (mccIndex >= snCodeIndex) {
            return true;
        } else return devAreaInfoIndex != -1 && mccIndex >= devAreaInfoIndex;
    }

    /**
     * Posts the phone number, dialing code, mcc and this device's ANDROID_ID. The listener gets
     * the server message and status from the parsed reply. A transport error gives zeros and an
     * empty message.
     */
    public static void sendSms(Context context, String mcc, int countryNumber, String inputPhone, BaseCallback listener) {
        LogUtils.info(authLogTag, "getSms");

        String sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Map<String, Object> params = new HashMap<>();
        params.put("area_code", countryNumber);
        params.put("mcc", mcc);
        params.put("phone_number", inputPhone);
        params.put("serial_number", sn);

        BaseRequest request = HttpRequestUtil.buildPostRequest(
                "https://sdk.vendor.example/v1/sms/sendSms",
                "https://sdk.vendor.example/v1/sms/sendSms",
                params);
        request.connTimeOut(5000L);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String responseStr, Call call, Response response) {
                LogUtils.info(authLogTag, "getSms-onSuccess: responseStr === "  + responseStr);
                responseBean = JsonUtil.fromJson2(responseStr, ResponseBean.class);
                LogUtils.info(authLogTag, "getSms-onSuccess: responseBean == " + responseBean.toString());
                if (listener != null) {
                    if (responseBean != null) {
                        listener.onSuccess(responseBean.getMsg(), responseBean.getStatus());
                    }
                }
            }

            // This override and the parseError and onAfter overrides below only log. They do not
            // notify the listener.
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                LogUtils.info(authLogTag, "getSms-onBefore: " + request.getUrl());
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                LogUtils.info(authLogTag, "getSms-onError: " + (e == null ? "" : e.toString()));
                if (listener != null) {
                    listener.onError(0, 0, "");
                }
            }

            @Override
            public void parseError(Call call, Exception e) {
                super.parseError(call, e);
                LogUtils.info(authLogTag, "getSms-parseError: " + (e == null ? "" : e.toString()));
            }

            @Override
            public void onAfter(String s, Exception e) {
                super.onAfter(s, e);
                LogUtils.info(authLogTag, "getSms-onAfter: "+ s +",  Exception === " + (e == null ? "" : e.toString()));
            }
        });
    }

    /**
     * Sends a request only when the network is available and an SN is stored under "KEY_SN". It
     * posts the IP address, that SN and the ANDROID_ID as uuid.
     */
    public static void sendIpInfo(Context context) {
        String sn = PrefsUtil.getString5("KEY_SN");
        LogUtils.error(authLogTag, "sendIpInfo: "+ sn);
        if (AppNetUtil.isNetworkAvailable(context) && !TextUtils.isEmpty(sn)) {
            Map<String, Object> params = new HashMap<>();
            String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("ip", AppNetUtil.getIpAddress2(context));
            params.put("sn", sn);
            params.put("uuid", uid);
            BaseRequest request = HttpRequestUtil.buildPostRequest(
                    "https://sdk.vendor.example/v1//bury/",
                    "https://sdk.vendor.example/v1//bury/",
                    params);
            request.connTimeOut(5000L);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String responseStr, Call call, Response response) {
                    LogUtils.info(authLogTag, "sendIpInfo-onSuccess: "+responseStr);
                    // Any non-empty body counts as a success and stores the current time under
                    // "key_sn_time", whatever status the body carries.
                    if (!TextUtils.isEmpty(responseStr)) {
                        // 记录 此次请求成功
                        PreferenceUtils.putDefaultLong("key_sn_time", System.currentTimeMillis());
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    LogUtils.info(authLogTag, "sendIpInfo-onError: " + e.toString());
                }
            });
        }
    }

    /**
     * Reads and decrypts the file only while devAuthJson is empty, then parses the cached JSON on
     * every call, so each call returns a fresh bean. A read or decrypt failure returns null.
     */
    public static DevAuthBean loadDevAuth(Context context) {
        if (TextUtils.isEmpty(devAuthJson)) {
            try {
                devAuthJson = CommonUtils.readAuthFileText(context, AUTH_FILE_PATH);
                devAuthJson = DataHandleUtils.decrypt(devAuthJson);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return JsonUtil.fromJson2(devAuthJson, DevAuthBean.class);
    }

    /**
     * Sends the entered code and the given id. The parsed reply goes into verifyCodeBean, and the
     * listener gets its message and status. A transport error gives zeros and an empty message.
     */
    public static void verifyCode(String inputCode, int id, BaseCallback listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("msgCode", inputCode);

        BaseRequest request = HttpRequestUtil.buildGetRequest(
                "https://sdk.vendor.example/v1/sms/checkCode",
                "https://sdk.vendor.example/v1/sms/checkCode",
                params);
        request.connTimeOut(5000L);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String responseStr, Call call, Response response) {
                LogUtils.info(authLogTag, "verifyCode-onSuccess: "+responseStr);
                verifyCodeBean = JsonUtil.fromJson2(responseStr, VerifyCodeBean.class);
                if (listener != null) {
                    if (verifyCodeBean != null) {
                        listener.onSuccess(verifyCodeBean.getMsg(), verifyCodeBean.getStatus());
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                if (listener != null) {
                    listener.onError(0, 0, "");
                }
            }
        });
    }

    private static void saveDevAuth(Context context, String encryptedAuthText) {
        // The text is written still encrypted, exactly as the server sent it.
        CommonUtils.writeStringToFile(
                encryptedAuthText,
                context.getExternalFilesDir("auth")+ File.separator + AUTH_FILE_PATH);
        // Emptying the cache makes loadDevAuth read and decrypt the new file instead of returning
        // the old JSON.
        devAuthJson = "";
        devAuthBean = loadDevAuth(context);
    }

    /**
     * Looks up a serial on the server. The parsed reply goes into snResponseBean, and the listener
     * gets its message and status.
     */
    public static void fetchSnInfo(String inputSN, BaseCallback listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("serialNumber", inputSN);

        BaseRequest request = HttpRequestUtil.buildGetRequest(
                "https://sdk.vendor.example/v1/auth/getSnInfo",
                "https://sdk.vendor.example/v1/auth/getSnInfo",
                params);
        request.connTimeOut(5000L);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String responseStr, Call call, Response response) {
                LogUtils.info(authLogTag, "getSnInfo-onSuccess: "+responseStr);
                snResponseBean = JsonUtil.fromJson2(responseStr, SnResponseBean.class);
                if (listener != null) {
                    if (snResponseBean != null) {
                        listener.onSuccess(snResponseBean.getMsg(), snResponseBean.getStatus());
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // An error that comes with no HTTP response, such as a failed connection, never
                // reaches the listener.
                if (listener != null && response != null) {
                    listener.onError(-1, -1, "");
                }
            }
        });
    }

    public static void sendAuthResult(Context context, String inputSn, String result) {
        // 已成功发送过则不再发送；请求成功后记录
        if (PreferenceUtils.getDefaultBoolean("key_send_result", false)) {
            return;
        } else {
            LocalAuthBean localAuthBean = loadLocalAuth(context);
            Map<String, Object> params = new HashMap<>();
            // When the local record is missing, Mcc and Location are sent as empty strings.
            params.put("Mcc", localAuthBean == null ? "" : localAuthBean.getMcc());
            params.put("Location", localAuthBean == null ? "" : localAuthBean.getCountryCode());
            params.put("Sn", inputSn);
            params.put("Result", result);

            BaseRequest request = HttpRequestUtil.buildPostRequest(
                    "https://sdk.vendor.example/v1//statistic/",
                    "https://sdk.vendor.example/v1//statistic/",
                    params);
            request.connTimeOut(5000L);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String responseStr, Call call, Response response) {
                    LogUtils.info(authLogTag, "sendAuthResult-onSuccess: "+responseStr);
                    // Any non-empty body sets the flag, whatever its status, and after that every
                    // later call returns at once.
                    if (!responseStr.isEmpty()) {
                        PreferenceUtils.putDefaultBoolean("key_send_result", true);
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                }
            });
        }
    }

    public static LocalAuthBean loadLocalAuth(Context context) {
        try {
            // Returns a non-null bean on every path. Any exception, or a record that does not
            // parse, gives an empty LocalAuthBean.
            String encryptedStatisticsContent = CommonUtils.readAuthFileText(context, EXTRA_AUTH_FILE_PATH);
            String decryptedStatisticsContent = DataHandleUtils.decrypt(encryptedStatisticsContent);
            LocalAuthBean localAuthBean = JsonUtil.fromJson2(decryptedStatisticsContent, LocalAuthBean.class);
            if (localAuthBean != null) {
                String sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (localAuthBean.getSerialNumber().isEmpty()) {
                    // Rewrites the file with this device's ANDROID_ID as serial. The bean returned
                    // below is the copy read before the rewrite, so its serial is still empty.
                    updateLocalAuth(context, "", "");
                } else if (!localAuthBean.getSerialNumber().isEmpty() && !localAuthBean.getSerialNumber().equals(sn)) {
                    // A record whose serial differs from this device's ANDROID_ID is deleted, and
                    // the caller gets an empty bean.
                    deleteExtraAuth(context);
                    return new LocalAuthBean();
                }
                return localAuthBean;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LocalAuthBean();

    }

    /**
     * Reads, changes and writes back the local record. It sets one key through
     * LocalAuthBean.setValue and fills an empty serial with the ANDROID_ID, then encrypts the
     * record and writes it again. An exception before the write leaves the file as it was, so this
     * never creates a record that could not be read.
     */
    public static void updateLocalAuth(Context context, String key, String... val) {
        try {
            String encryptedStatisticsContent = CommonUtils.readAuthFileText(context, EXTRA_AUTH_FILE_PATH);
            String decryptedStatisticsContent = DataHandleUtils.decrypt(encryptedStatisticsContent);
            LocalAuthBean localAuthBean = JsonUtil.fromJson2(decryptedStatisticsContent, LocalAuthBean.class);
            localAuthBean.setValue(key, val);
            if (TextUtils.isEmpty(localAuthBean.getSerialNumber())) {
                localAuthBean.setSerialNumber(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

            CommonUtils.writeStringToFile(DataHandleUtils.encrypt(new GsonBuilder().create().toJson(localAuthBean)),
                    context.getExternalFilesDir("auth")+ File.separator + EXTRA_AUTH_FILE_PATH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a country code is already stored. When it is missing and
     * COUNTRY_PERMISSIONS are not granted, it requests REQUIRED_PERMISSIONS and returns false, so
     * the caller waits for the REQUEST_CODE_COUNTRY result.
     */
    public static boolean ensureCountryCode(Activity activity) {
        LocalAuthBean localAuthBean = AuthUtil.loadLocalAuth(activity);
        if (TextUtils.isEmpty(localAuthBean.getCountryCode())) {
            if (!PermissionUtil.hasPermissions(activity, PermissionUtil.COUNTRY_PERMISSIONS)) {
                ActivityCompat.requestPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS, REQUEST_CODE_COUNTRY);
                return false;
            } else {
                if (!PermissionUtil.hasPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS, REQUEST_CODE_COUNTRY);
                }
                // The country code is written on a background thread, so the true returned below
                // can come before the file holds it.
                TaskExecutor.getInstance().execute(() -> {
                    AuthUtil.updateLocalAuth(activity, "countryCode", AppNetUtil.getCountryCode(activity));
                });
            }
        }
        return true;
    }

    /** 删除本地额外授权文件 */
    public static void deleteExtraAuth(Context context) {
        // Builds the same path that updateLocalAuth writes to.
        String authFilePath = context.getExternalFilesDir("auth")+ File.separator + EXTRA_AUTH_FILE_PATH;
        File authFile = new File(authFilePath);
        if (authFile.exists()) {
            MediaFileUtils.deleteFileQuietly(authFilePath);
        }
    }

    /**
     * Returns true only when REQUIRED_PERMISSIONS are all granted. Otherwise it starts the request
     * under REQUEST_CODE_PERMISSION and returns false, and the answer arrives later in the
     * activity's onRequestPermissionsResult.
     */
    public static boolean checkPermissions(Activity activity) {
        AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The checkOp results are not stored, so they do not affect the return value.
        if(Build.VERSION.SDK_INT>=23) {
            appOpsManager.checkOp(AppOpsManager.OPSTR_CAMERA, activity.getApplicationInfo().uid, activity.getPackageName());
            appOpsManager.checkOp(AppOpsManager.OPSTR_RECORD_AUDIO, activity.getApplicationInfo().uid, activity.getPackageName());
            appOpsManager.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid, activity.getPackageName());
            appOpsManager.checkOp(AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, activity.getApplicationInfo().uid, activity.getPackageName());
        }
        if (!PermissionUtil.hasPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }
}
