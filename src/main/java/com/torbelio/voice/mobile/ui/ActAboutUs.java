/*
 * Shows the app's About screen: a title bar, the installed version name, and rows for feedback,
 * Wi-Fi transfer, store rating, a manual update check, the user agreement and the privacy policy.
 * All rows share one click handler, which first logs an analytics event through EventTracker and
 * then opens an activity, the app market or a web page. onCreate inflates the layout before
 * calling initView and initData, because both look up views in it.
 */
package com.torbelio.voice.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.callback.StringCallback;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.AppStoreUtil;
import com.torbelio.library.utils.AppUpdater;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.torbelio.voice.config.AppConfig;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.torbelio.voice.mobile.widget.dialogs.FirmwareUpdateDialog;
import com.torbelio.voice.wifi.WIFIAccomActivity;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

public class ActAboutUs extends BaseActivity implements View.OnClickListener {

    @Override
    public void initData() {
        // Every row uses this activity as its listener, so onClick tells the rows apart by view
        // id.
        findViewById(R.id.use_feedback).setOnClickListener(this);
        findViewById(R.id.ll_score).setOnClickListener(this);
        findViewById(R.id.ll_agreement).setOnClickListener(this);
        findViewById(R.id.ll_privacy_policy).setOnClickListener(this);
        findViewById(R.id.ll_wifi).setOnClickListener(this);
        findViewById(R.id.ll_check_app_version).setOnClickListener(this);
    }

    @Override
    public void initView() {
        TitleBar titlebar = getTitleBar();
        titlebar.showBackButton();
        titlebar.setTitle(R.string.str_about_us);
        TextView tv_vision = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_vision);
        // The version name from DeviceUtil fills the placeholder in the str_tv_version format
        // string.
        tv_vision.setText(String.format(getString(R.string.str_tv_version), DeviceUtil.getVersionName(mActivity)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.use_feedback:

                EventTracker.trackFeedback(this);
                startActivity(new Intent(mActivity, ActFeedBack.class));
                break;

            case R.id.ll_wifi:
                EventTracker.trackSettingsWifi(this);
                EventTracker.trackEvent(this, "event_wifi_transfer");
                startActivity(new Intent(mActivity, WIFIAccomActivity.class));
                break;

            case R.id.ll_score:
                // 跳转应用市场对应的应用详情
                EventTracker.trackSettingsScore(this);
                EventTracker.trackEvent(this, "event_rating_app");
                AppStoreUtil.openAppMarket(mActivity, getPackageName());
                break;
            case R.id.ll_check_app_version:
                // With no network a toast is shown and no request is made. The manual-check event
                // is still logged below in both cases.
                if (!AppNetUtil.isNetworkAvailable(mActivity)) {
                    ToastUtil.showResourceShort(R.string.network_not_link);
                } else {
                    // The update dialog is only built in the success callback of the update check,
                    // so a failed request shows nothing.
                    AppUpdater.checkUpdate(mActivity, new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            new FirmwareUpdateDialog(mActivity)
                                    .setUpgradeType(100)
                                    .setFirmwareIndex(0)
                                    .checkAndShow(true);
                        }
                    });
                }
                EventTracker.trackEvent(this, "event_app_upgrade_manual_check");
                break;
            case R.id.ll_agreement:
                EventTracker.trackAgreement(this);
                EventTracker.trackEvent(this, "event_agreement");
                ApiUtils.openCommentWeb(mActivity, AppConfig.AGREEMENT_BASE_URL,
                        getString(R.string.str_agreement_setting_title));
                break;
            case R.id.ll_privacy_policy:
                EventTracker.trackAgreement(this);
                ApiUtils.openCommentWeb(mActivity, AppConfig.PRIVACY_POLICY_URL,
                        getString(R.string.str_privacy_policy));
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before initView and initData call
        // findViewById, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_us);
        initView();
        initData();
    }

    /**
     * Left empty, because this screen does not use battery readings.
     */
    @Override
    public void onBatteryValue(int value, int pos) {

    }
}
