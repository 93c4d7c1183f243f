/*
 * Configures a WebView for wide, zoomable pages with JavaScript, DOM and database storage enabled,
 * choosing cache-first loading when offline, and loads a URL only while a network is available.
 */
package com.torbelio.voice.recording;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.voice.mobile.base.ApiUtils;

public class WebViewUtil {

    public static void configure(WebView webView, boolean scale) {
        WebSettings mWebSettings = webView.getSettings();

        mWebSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        mWebSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mWebSettings.setBuiltInZoomControls(true); // 支持缩放
        mWebSettings.setSupportZoom(true); // 支持缩放
        mWebSettings.setJavaScriptEnabled(true); // 支持js
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级

        // The network check happens only at configure time; if connectivity changes later the
        // cache mode stays as chosen.
        if (!AppNetUtil.isNetworkAvailable(ApiUtils.getAppContext())) { // 进行判断网络状态
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // 开启 DOM storage API 功能
        mWebSettings.setDomStorageEnabled(true);
        // 开启 database storage API 功能
        mWebSettings.setDatabaseEnabled(true);
    }

    public static void loadUrlIfNetwork(WebView webView, String url) {
        // Offline, the call returns without loading anything, so the view keeps whatever it showed
        // before.
        if (!AppNetUtil.isNetworkAvailable(ApiUtils.getAppContext())) {
            return;
        }
        //加载网页
        webView.loadUrl(url);
    }

}
