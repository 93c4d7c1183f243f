/*
 * Shows one web page with a back button and a title, both taken from the launching intent's
 * extras. onCreate sets the layout, then initView binds the views before initData fills them, an
 * order needed because initData uses those views. The page URL is handed to
 * WebViewUtil.loadUrlIfNetwork, and battery updates from the base activity are ignored.
 */
package com.torbelio.voice.mobile.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.SabineWebView;
import com.torbelio.voice.recording.WebViewUtil;

/**
 * A web page (FAQ, agreement, privacy policy) opened by ApiUtils.openCommentWeb: extra "key_url"
 * is the page, "key_basic" the title.
 */
public class ActCommentWeb extends BaseActivity {

    private TextView titleText;
    private SabineWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comment_web);
        initView();
        initData();
    }

    @Override
    public void initView() {
        titleText = findViewById(R.id.tv_title);
        webView = findViewById(R.id.web_comment);
        findViewById(R.id.pll_back).setOnClickListener(v -> onBackCode());
    }

    @Override
    public void initData() {
        titleText.setText(getIntent().getStringExtra("key_basic"));
        WebViewUtil.configure(webView, true);
        WebViewUtil.loadUrlIfNetwork(webView, getIntent().getStringExtra("key_url"));
    }

    @Override
    public void onBatteryValue(int battery, int connect) {
    }
}
