/*
 * Lets the user type feedback and an optional contact, then emails them with a device report and
 * every file in an external log folder attached. Submit is enabled only while the content field is
 * non-empty. On click, submitFeedback hides both keyboards, shows a loading view, disables the
 * button, builds the report and sends it. Both send callbacks move to the UI thread to restore the
 * button, and on success the screen closes after 500 ms. The screen also shows a feedback code
 * that can be copied to the clipboard.
 */
package com.torbelio.voice.mobile.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.zemaillib.ZMailManager;
import com.android.zemaillib.callback.IEmailSendListener;
import com.torbelio.common.utils.AppUtils;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.ResourceUtils;
import com.solvifen.util.ToastUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActFeedBack extends BaseActivity {
    private Button submitButton;//提交按钮
    private TextView contactRemain;//用于统计还能输入多少个字符
    private EditText feedbackContent;//反馈内容的控件，即输入内容
    private EditText contactNumber;//输入手机号、邮箱的控件
    private View loadingView;//提交时显示的转圈动画
    private String logFileName = "SmartMike+_log.txt";
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 该方法可以拿到蓝牙的mac地址
     */
    private String getBluetoothAddress() {
        // Reads the adapter's private mService field by reflection and calls getAddress on it. An
        // exception, a null service or a non-String result all give null, and submitFeedback then
        // falls back to DeviceUtil.getMacAddress.
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Field field = btAdapter.getClass().getDeclaredField("mService");
            field.setAccessible(true);
            Object btManager = field.get(btAdapter);
            if (btManager == null) {
                return null;
            }
            Method method = btManager.getClass().getMethod("getAddress");
            Object address = method.invoke(btManager);
            if (address != null && address instanceof String) {
                return (String) address;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 提交反馈
     */
    private void submitFeedback() {
        //隐藏提交意见的软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are handled because either one may hold the keyboard.
        inputMethodManager.hideSoftInputFromWindow(feedbackContent.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(contactNumber.getWindowToken(), 0);

        // Activity.runOnUiThread runs the block at once when called on the UI thread; otherwise it
        // posts the block.
        runOnUiThread(() -> {
            loadingView.setVisibility(View.VISIBLE);//显示提交的转圈文字
            submitButton.setEnabled(false);//禁用提交按钮
            submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red_gray));//提交按钮换色
        });
        //主要的是去拿feedback的内容
        StringBuilder builder = new StringBuilder();
        // Each field ends with "\n\r" and the next one starts with a tab. An empty contact shows
        // "无". A firmware line is filled only when that device slot is connected and non-null. The
        // Bluetooth address falls back to DeviceUtil.getMacAddress when the reflective lookup is
        // empty or null.
        String content = builder.append("内容：").append(feedbackContent.getText().toString()).append("\n\r").
                append("\t").append("设备反馈码：").append(AppUtils.getFeedbackCode(mActivity)).append("\n\r").
                append("\t").append("联系电话：").append(TextUtils.isEmpty(contactNumber.getText().toString()) ? "无" : contactNumber.getText().toString()).append("\n\r").
                append("\t").append("系统版本：").append(Build.VERSION.RELEASE).append("\n\r").
                append("\t").append("APP版本：").append(DeviceUtil.getVersionName((Context) mActivity)).append("\n\r").
                append("\t").append("固件版本1：").append(SwissDeviceManager.getInstance().isConnected(0) && SwissDeviceManager.getInstance().getDevice(0) != null ? SwissDeviceManager.getInstance().getDevice(0).getFirmwareVersion() : "无").append("\n\r").
                append("\t").append("固件版本2：").append(SwissDeviceManager.getInstance().isConnected(1) && SwissDeviceManager.getInstance().getDevice(1) != null ? SwissDeviceManager.getInstance().getDevice(1).getFirmwareVersion() : "无").append("\n\r").
                append("\t").append("手机蓝牙地址：").append(!TextUtils.isEmpty(getBluetoothAddress()) ? getBluetoothAddress() : DeviceUtil.getMacAddress()).append("\n\r").
                append("\t").append("厂商：").append(Build.BRAND).append("\n\r").
                append("\t").append("机型：").append(Build.MODEL).append("\n\r").
                append("\t").append("语言：").append(Locale.getDefault().getLanguage()).toString();

        // 日志目录
        String logDir = Environment.getExternalStorageDirectory() + File.separator + "SmartMike" + File.separator + "log";
        // Every entry listed in the log folder whose path exists is added as an absolute path.
        // dir.list can return null, so an empty array stands in for it in the loop.
        List<String> files = new ArrayList<>();

        File dir = new File(logDir);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileNames = dir.list();
            for (String fileName : fileNames != null ? fileNames : new String[0]) {
                File logFile = new File(logDir + File.separator + fileName);
                if (logFile.exists()) {
                    files.add(logFile.getAbsolutePath());
                }
            }
        }

        // Array form required by the mail builder's file call; with no logs it is empty.
        String[] fileArr = new String[files.size()];
        files.toArray(fileArr);

        // Mail sent over SSL on port 465. The sender nickname includes the contact text, and the
        // listener reports the outcome.
        ZMailManager.fromAddr("sender@vendor.example")
                .nickName("Android用户 " + contactNumber.getText().toString())
                .password("YOUR_SMTP_PASSWORD")
                .host("smtp.qiye.aliyun.com")
                .isSSLvertify(true)
                .port(465)
                .subject("Android_意见反馈")
                .content(content)
                .toAddrs(new String[]{"helpdesk@vendor.example",
                        "member.one@vendor.example",
                        "member.two@vendor.example",
                        "techdesk@vendor.example"})
                .file(fileArr)
                .listener(new IEmailSendListener() {
                    @Override
                    public void sendStart() {
                    }

                    @Override
                    public void sendSuccess() {
                        // Callbacks switch to the UI thread before touching views, whichever
                        // thread the mail library calls them on.
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE); //隐藏提交的转圈
                            Toast.makeText(mActivity, getString(R.string.str_feedback_summit_success), Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true); //由于提交成功了，所以提交按钮重新变为可点击
                            submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red));//提交按钮回复原色
                            // Leaves the screen through onBackCode after a 500 ms delay posted on
                            // the app handler.
                            ApiUtils.getAppHandler().postDelayed(() -> onBackCode(), 500);
                        });
                    }

                    @Override
                    public void sendFailed(String arg0) {
                        // On failure the screen stays open with the text kept and the button
                        // re-enabled, so the user can send again.
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(mActivity, getString(R.string.str_feedback_summit_falue), Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true); //由于提交失败了，所以提交按钮重新变为可点击
                            submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red));//提交按钮回复原色
                        });
                    }
                }).send();
    }


    @Override
    public void onBatteryValue(int mBatteryValue, int isCharging) {
    }

    @Override
    public void initView() {
        TitleBar titleBar = getTitleBar();
        titleBar.showBackButton();
        titleBar.setTitle(R.string.use_feedback);
        loadingView = ApiUtils.findViewInActivity(mActivity, R.id.feedback_loading);
        TextView tvLoadingTip = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_loading_tip);
        tvLoadingTip.setVisibility(View.VISIBLE);
        tvLoadingTip.setText(getString(R.string.str_feedback_loading_tip));
        feedbackContent = (EditText) ApiUtils.findViewInActivity(mActivity, R.id.feedback_content);
        contactNumber = (EditText) ApiUtils.findViewInActivity(mActivity, R.id.contact_number);
        submitButton = (Button) ApiUtils.findViewInActivity(mActivity, R.id.submit);
        contactRemain = (TextView) ApiUtils.findViewInActivity(mActivity, R.id.contact_remain);
        //一开始我们需要禁掉submitButton，当0<输入框内文字的时候让它变为可点击
        submitButton.setEnabled(false);
        // Starts grey and disabled; afterTextChanged switches the state on every edit.
        submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red_gray));
        feedbackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //当输入框内文字的时候让它变为可点击
                if (s.length() > 0) {
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ResourceUtils.getDrawableById(R.drawable.button_item_red_gray));
                }
                //用于统计还能输入多少个字符
                String contactNum = 400 - s.length() + "";
                contactRemain.setText(contactNum);
            }
        });
        // 设置事件按钮的监听事件
        submitButton.setOnClickListener(v -> {
            //提交埋点
            EventTracker.trackFeedbackSubmit(this);
            // The event is tracked both before and after submitFeedback starts the send.
            submitFeedback();
            EventTracker.trackEvent(mActivity, "event_submit_feedback");
        });
        TextView feedbackCode = (TextView) ApiUtils.findViewInActivity(mActivity,R.id.feedback_code_tv);
        feedbackCode.setText(AppUtils.getFeedbackCode(mActivity));
        ApiUtils.findViewInActivity(mActivity,R.id.feedback_code_copy).setOnClickListener(v->{
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the code as it is shown in the TextView, under a plain-text clip label.
            ClipData mClipData = ClipData.newPlainText("Label", feedbackCode.getText());
            cm.setPrimaryClip(mClipData);
            ToastUtil.showResourceShort(R.string.str_setting_feedback_code_copy_success);
        });
        Log.e(TAG,"initView: "+getBluetoothAddress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run after setContentView so the lookups find the layout's views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feek_back);
        initView();
        EventTracker.trackEvent(mActivity, "event_enter_feedback");
    }
}
