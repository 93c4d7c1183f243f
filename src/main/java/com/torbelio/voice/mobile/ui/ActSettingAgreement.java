/*
 * Terms and agreement screen: onCreate loads the agreement layout, and initView sets the title
 * text and makes the back control close the activity.
 */
package com.torbelio.voice.mobile.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;

/**
 * 条款协议
 */
public class ActSettingAgreement extends BaseActivity {

    @Override
    public void initView() {
        TextView tvTitle = ApiUtils.findViewInActivity(mActivity, R.id.tv_title);
        tvTitle.setText(getString(R.string.str_agreement_setting_title));

        // The back control only calls finish(), returning to the settings screen that opened this
        // one.
        ApiUtils.findViewInActivity(mActivity, R.id.pll_back).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting_agreement);
        initView();
    }

    @Override
    public void onBatteryValue(int power, int position) {

    }
}
