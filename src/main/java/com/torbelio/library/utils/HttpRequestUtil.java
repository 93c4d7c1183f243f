/*
 * Builds OkGo GET and POST requests for callers, first passing each URL through resolveUrl so that
 * requests aimed at DEFAULT_BASE_URL reach the configured server. Requests are returned unsent and
 * tagged with the caller's object.
 */
package com.torbelio.library.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.solvifen.util.LogUtils;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HttpRequestUtil {

    public final static String TAG = "k";

    /** The server address the code names; requests under it go to getBaseUrl() instead. */
    public final static String DEFAULT_BASE_URL = "https://sdk.vendor.example/v1/";

    /** The app server's base URL: system property "app.server.url", default DEFAULT_BASE_URL. */
    public static String getBaseUrl() {
        return System.getProperty("app.server.url", DEFAULT_BASE_URL);
    }

    /** Moves a URL under DEFAULT_BASE_URL to the same path under getBaseUrl(); others stay. */
    public static String resolveUrl(String url) {
        if (url != null && url.startsWith(DEFAULT_BASE_URL)) {
            // Only the default prefix is replaced, so the remaining path keeps its place under the
            // configured base.
            return getBaseUrl() + url.substring(DEFAULT_BASE_URL.length());
        }
        return url;
    }

    /***
     * 封装okgo,简化接口调用
     */
    public static GetRequest buildGetRequest(Object context, String url, Map<String, Object> params) {
        // Tagging with context groups the request under that object, which is the handle OkGo
        // cancels by.
        GetRequest getRequest = OkGo.get(resolveUrl(url));
        getRequest.tag(context);

        // This logs the URL as passed in, before resolveUrl rewrites it.
        LogUtils.info(TAG, "url = " + url);
        if (params == null || params.isEmpty())
            return getRequest;

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Only Integer and String values become query parameters. Other value types are logged
            // but not sent.
            if (entry.getValue() instanceof Integer) {
                getRequest.params(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof String) {
                getRequest.params(entry.getKey(), entry.getValue().toString());

            }
            LogUtils.info(TAG, "entry.getKey() = " + entry.getKey() + "------entry.getValue() = " + entry.getValue());
        }
        return getRequest;
    }

    /***
     * 封装okgo,简化接口调用
     */
    public static PostRequest buildPostRequest(Object context, String url, Map<String, Object> params) {
        Gson gson = new GsonBuilder().create();
        final PostRequest postRequest = OkGo.post(resolveUrl(url));
        // The whole params map becomes one JSON body; Gson writes a null map as the text null.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), gson.toJson(params));
        LogUtils.info(TAG, gson.toJson(params));
        postRequest.requestBody(body);
        postRequest.tag(context);
        return postRequest;
    }

}
