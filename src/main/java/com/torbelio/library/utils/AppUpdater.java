/*
 * Asks a remote update service about this app and passes the answer to a caller's StringCallback.
 * checkUpdate builds a GET request from the package name, the version name, a fixed system value
 * of 0 and a language_country tag. It parses the reply into a static AppUpdateBean, which
 * getUpdateBean returns afterwards. The caller's listener gets onSuccess only when the parsed bean
 * exists and its status is 0. Any other reply, and any transport error, goes to the listener's
 * onError.
 */
package com.torbelio.library.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.torbelio.voice.mobile.base.net.JsonUtil;
import com.torbelio.voice.mobile.entry.AppUpdateBean;
import com.solvifen.util.DeviceUtil;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

public class AppUpdater {
    public final static String logTag = "f";

    /**
     * This is the last parsed reply. It stays null until a response arrives and is overwritten on
     * every success callback, even when the reply's status means failure.
     */
    private static AppUpdateBean updateBean;

    public static AppUpdateBean getUpdateBean() {
        return updateBean;
    }

    public static void checkUpdate(Context context, StringCallback listener) {
        String id = context.getPackageName();
        String version = DeviceUtil.getVersionName(context);

        // From API 24 the configuration holds a list of locales, and its first entry is the
        // primary one. Older releases only have the single locale field.
        final Locale appLocale;
        if (Build.VERSION.SDK_INT >= 24) {
            appLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            appLocale = context.getResources().getConfiguration().locale;
        }
        String language = appLocale.getLanguage();
        String country = appLocale.getCountry();
        // Language "en" and country "US" give "en_US". A locale with no country gives "en_", with
        // a trailing underscore.
        String lang = language + "_" + country;
        HashMap<String, Object> params = new HashMap<>();
        params.put("packName", id);
        params.put("system", 0);
        params.put("version", version);
        params.put("lang", lang);

        BaseRequest request = HttpRequestUtil.buildGetRequest("https://sdk.vendor.example/v1//app/update", "https://sdk.vendor.example/v1//app/update", params);
        // The connection timeout is in milliseconds, so this is 5 seconds.
        request.connTimeOut(5000L);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                Log.e(logTag, "onSuccess: s = " + s);
                updateBean = JsonUtil.fromJson2(s, AppUpdateBean.class);
                Log.e(logTag, "onSuccess: " + updateBean);
                // A reply that cannot be parsed, or has a non-zero status, reaches the listener's
                // onError with a null exception, so listeners must accept a null Exception.
                if (updateBean != null && updateBean.getStatus() == 0) {
                    if (listener != null) {
                        listener.onSuccess(s, call, response);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(call, response, null);
                    }
                }

            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Log.e(logTag, "onError: " + e);
                if (listener != null) {
                    listener.onError(call, response, e);
                }
            }
        });
    }

}
