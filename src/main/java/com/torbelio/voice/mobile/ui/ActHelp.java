/*
 * Shows a help menu with three entries: the FAQ entry opens AppConfig.FAQ_URL through
 * ApiUtils.openCommentWeb, the feedback entry opens ActFeedBack, and the auto-feedback entry opens
 * ActSubmitActivity.
 */
package com.torbelio.voice.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.torbelio.voice.config.AppConfig;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.TitleBar;

public class ActHelp extends BaseActivity implements View.OnClickListener {

    /**
     * Simple class name, resolved once when the class loads.
     */
    public static final String SIMPLE_CLASS_NAME = ActHelp.class.getSimpleName();

    @Override
    public void onBatteryValue(int mBatteryValue, int isCharging) {
    }

    @Override
    public void initView() {
        TitleBar titleBar = getTitleBar();
        titleBar.showBackButton();
        titleBar.setTitle(R.string.str_setting_help);
        ApiUtils.findViewInActivity(this,R.id.ll_faq).setOnClickListener(this);
        ApiUtils.findViewInActivity(this,R.id.ll_feedback).setOnClickListener(this);
        findViewById(R.id.auto_feedback).setOnClickListener(this);
        // Tracked from initView, so it fires on each onCreate.
        EventTracker.trackEvent(mActivity, "event_enter_faq");
    }

    @Override
    public void onClick(View v) {
        // Any other id falls through the switch and is ignored.
        switch (v.getId()){
            case R.id.ll_faq:
                ApiUtils.openCommentWeb(this, AppConfig.FAQ_URL,getString(R.string.str_setting_faq));
                break;
            case R.id.ll_feedback:
                startActivity(new Intent(this,ActFeedBack.class));
                break;
            case R.id.auto_feedback:
                startActivity(new Intent(this,ActSubmitActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_help);
        initView();
    }
}
