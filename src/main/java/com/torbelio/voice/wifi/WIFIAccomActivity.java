package com.torbelio.voice.wifi;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.wifi.ws.Constants;
import com.torbelio.wifi.ws.receiver.OnWsListener;
import com.torbelio.wifi.ws.receiver.WSReceiver;
import com.torbelio.wifi.ws.ui.WebServActivity;
import com.torbelio.wifi.ws.util.CommonUtil;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.File;
import java.util.List;

public class WIFIAccomActivity extends WebServActivity implements OnWsListener, View.OnClickListener {

    /**
     * Message codes sent to mHandler by the listener callbacks and read in its switch.
     */
    private static final int W_START = 0x101;
    private static final int W_STOP = 0x102;
    private static final int W_ERROR = 0x103;
    private static final int W_UPDATE = 0x104;
    private static final int W_UPLOADED_FILE = 0x105;
    private static final int W_DELETE = 0x106;

    private TextView wifiHint;
    private TextView wifiIp;

    private CommonUtil mCommonUtil;
    /**
     * Local address currently shown; null when no address was found or after a stop. Saved under
     * the key "ipAddr".
     */
    private String ipAddr;

    /**
     * 是否需要重启服务
     */
    private boolean needResumeServer = false;

    private AnimationDrawable playAnimation;
    /**
     * Result code passed to setResult together with the isUpdate extra.
     */
    private final int resultCode = 1;

    /**
     * Becomes true after an accepted media upload or a confirmed delete, and never goes back to
     * false within this instance.
     */
    private boolean isUpdate = false;

    private File audiofile, videoFile;

    public static List<FileBean> fileList;

    /**
     * Directories handed with StoragePaths.rootPath to doBindService: the audio path first, then
     * the video path.
     */
    private String[] webAppointDirectory = {
            StoragePaths.audioPath, StoragePaths.videoPath
    };


    private void initObjs(Bundle savedInstanceState) {
        mCommonUtil = CommonUtil.getSingleton();
    }

    private void initViews(Bundle savedInstanceState) {
        ((TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_title)).setText(R.string.wifi_file_transmission);
        ApiUtils.findViewInActivity(mActivity, R.id.pll_back).setOnClickListener(this);

        wifiHint = (TextView) findViewById(R.id.wifi_hint_tip);
        wifiIp = (TextView) findViewById(R.id.wifi_ip_address);
        // After recreation, a server that was running is shown and bound again from the saved
        // address, without asking for a new one.
        if (savedInstanceState != null) {
            ipAddr = savedInstanceState.getString("ipAddr");
            needResumeServer = savedInstanceState.getBoolean("needResumeServer", false);
            boolean isRunning = savedInstanceState.getBoolean("isRunning", false);
            if (isRunning) {
                setUrlText(ipAddr);
                doBindService(StoragePaths.rootPath, webAppointDirectory);
            }
        }
    }

    private void setUrlText(String ip) {
        String url = "http://" + ip + ":" + Constants.Config.PORT + "/";
        wifiIp.setVisibility(View.VISIBLE);
        wifiIp.setText(url);
    }

    /**
     * 显示网络服务不存在的提示
     */
    private void showNoWifiState() {
        wifiIp.setText(R.string.wifi_no_signal);
        wifiHint.setText(getString(R.string.wifi_please_connect_phone_computer_in_network));
    }

    /**
     * 判断是否无线网络服务可用
     */
    private boolean isWebServAvailable() {
        // Both conditions must hold: a usable network and mounted external storage.
        return mCommonUtil.isNetworkAvailable()
                && mCommonUtil.isExternalStorageMounted();
    }

    /**
     * 开始点击事件
     */
    private void doStartClick() {
        ipAddr = mCommonUtil.getLocalIpAddress();
        // A null address means there is no usable network address, so the no-signal text is shown
        // and the service is not bound.
        if (ipAddr == null) {
            showNoWifiState();
            return;
        }

        String url = "http://" + ipAddr + ":" + Constants.Config.PORT + "/";
        wifiIp.setVisibility(View.VISIBLE);
        wifiIp.setText(url);
        doBindService(StoragePaths.rootPath, webAppointDirectory);
    }

    /**
     * 停止点击事件
     */
    private void doStopClick() {
        // The stopped state is shown first, then the service is unbound and the saved address is
        // cleared, so a later start reads a fresh address.
        showNoWifiState();
        doUnbindService();
        ipAddr = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_accom_wifi);
        initObjs(savedInstanceState);
        initViews(savedInstanceState);
        // initData runs after the views exist because it writes to wifiIp and wifiHint.
        initData();
        // The service started here and the receiver registered on the next line are stopped and
        // unregistered in onDestroy.
        KsongApplication.getInstance().startWsService();
        WSReceiver.register(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelLoadTask();
    }


    public void cancelLoadTask() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimation();
        WSReceiver.unregister(this);
        KsongApplication.getInstance().stopWsService();
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case W_START:
                    wifiIp.setVisibility(View.VISIBLE);
                    break;
                case W_STOP:
                    showNoWifiState();
                    break;
                // An error stops serving the same way the stop action does; the code in arg1 is
                // not read here.
                case W_ERROR:
                    doStopClick();
                    break;
                // An upload reruns initData, which checks network and storage again and starts
                // serving again through doStartClick.
                case W_UPLOADED_FILE:
                    isUpdate = true;
                    initData();
                    break;
                case W_DELETE:
                    isUpdate = true;
                    delete(msg);
                    break;
            }
        }
    };

    private void delete(Message message) {
        File file = (File) message.obj;
    }

    private void stopAnimation() {
        if (playAnimation != null) {
            if (playAnimation.isRunning()) {
                playAnimation.stop();
            }
            playAnimation = null;
        }
    }

    @Override
    public void initData() {
        // 检测网络和设备存储
        if (!isWebServAvailable()) {
            showNoWifiState();
            return;
        }
        doStartClick();
    }

    @Override
    public void initView() {

    }

    @Override
    public void onBatteryValue(int batteryValue, int voltagefiltering) {

    }

    @Override
    public void onBackPressed() {
        onBackListener();
        super.onBackPressed();
    }

    /**
     * The isUpdate flag goes into the result intent before finish, so the caller sees whether
     * media changed.
     */
    private void onBackListener() {
        Intent intent = new Intent();
        intent.putExtra("isUpdate", isUpdate);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pll_back:
                onBackCode();
                break;
        }
    }

    private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playAnimation.stop();
        }
    }

    @Override
    public void onError(int code) {
        // The error code rides in arg1 so the handler gets it along with the W_ERROR message.
        Message message = mHandler.obtainMessage(W_ERROR);
        message.arg1 = code;
        mHandler.sendMessage(message);
    }

    @Override
    public void onServAvailable() {
        // A restart happens only when onServUnavailable stopped a running server earlier. The flag
        // is then cleared so a later availability event does not start it again.
        if (needResumeServer) {
            doStartClick();
            needResumeServer = false;
        }
    }

    @Override
    public void onServUnavailable() {
        // The resume flag is set only if the service was running, so a drop while idle does not
        // cause an automatic start later.
        if (webService != null && webService.isRunning()) {
            doStopClick();
            needResumeServer = true;
        }
    }

    @Override
    public void onStarted() {
        mHandler.sendEmptyMessage(W_START);
    }

    @Override
    public void onStopped() {
        mHandler.sendEmptyMessage(W_STOP);
    }

    @Override
    public void update(long current, long total, int speed) {
        long percent = current * 100 / total;
    }

    @Override
    public void uploadedFile(File file) {
        // Only names that MediaFileUtils accepts as media trigger a refresh; other uploaded files
        // are ignored.
        if (MediaFileUtils.isMediaFile(file.getName())) {
            mHandler.sendEmptyMessage(W_UPLOADED_FILE);
        }
    }

    @Override
    public void delete(File file, String repCode) {
        // Only a repCode of "0" posts W_DELETE with the file as obj; any other code is ignored.
        if (repCode.equals("0")) {
            Message message = mHandler.obtainMessage(W_DELETE);
            message.obj = file;
            mHandler.sendMessage(message);
        }
    }
}
