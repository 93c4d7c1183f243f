/*
 * Runs phone-number verification by SMS code for the device. The user picks a country code, which
 * starts from the system locale, and enters a phone number. "Get code" calls AuthUtil.sendSms on a
 * background thread, and "Next" calls AuthUtil.verifyCode with the id from AuthUtil.responseBean,
 * which is shared static state filled by the SMS step. A Handler polls the network every 5 seconds
 * and also clears the loading state if the SMS call stalls. setLoading and showTip post their work
 * to the UI thread, so network callbacks can call them from any thread. On success the stored
 * result code becomes RESULT_OK and exitPage closes the screen without asking.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.library.utils.AuthUtil;
import com.torbelio.mike.R;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.net.BaseCallback;
import com.torbelio.voice.mobile.entry.AuthState;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.util.ToastUtil;

import java.util.Locale;
import java.util.Timer;

public class ActDeviceAuth extends Activity implements TextWatcher, View.OnClickListener {
    public static final String TAG = ActDeviceAuth.class.getSimpleName();
    public static final String REAUTH_KEY = "reauth";
    private CountryCodePicker countryCodePicker;
    private EditText phoneNumInput;
    private EditText verificationCodeInput;
    Button getCodeButton;
    private View tipLayout;
    private View loadingView;
    private TextView tipText;
    private TextView loadingTipText;
    private Button nextButton;
    /**
     * Returned through setResult in exitPage. It stays RESULT_CANCELED until a verification
     * succeeds, and that value decides whether leaving needs a confirmation.
     */
    private int resultCode = RESULT_CANCELED;
    public static final int MSG_NETWORK_CHECK = 1000;
    public static final int MSG_GET_CODE_TIMEOUT = 1001;
    @SuppressLint("HandlerLeak")
    Handler networkCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NETWORK_CHECK:
                    // Re-checks the network state every 5 seconds
                    if (AppNetUtil.isNetworkAvailable(ActDeviceAuth.this)) {
                        // Hides the tip only while it still shows the network message, so a
                        // reconnect does not wipe an unrelated error such as a wrong phone number.
                        if (tipText.getText().toString().equals(getString(R.string.str_network_unvailable))) {
                            showTip(false, R.string.str_network_unvailable);
                        }
                    } else {
                        showTip(true, R.string.str_network_unvailable);
                    }
                    sendEmptyMessageDelayed(MSG_NETWORK_CHECK, 5000);
                    break;
                case MSG_GET_CODE_TIMEOUT:
                    // No SMS callback came within 5 seconds: stop the spinner and let the user tap
                    // "Get code" again.
                    setLoading(false);
                    getCodeButton.setClickable(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_auth);
        initViews();
        initData();
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-rescheduling network poll and any pending timeout, so they do not run
        // against views of a destroyed activity.
        networkCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Seconds shown on the get-code button. startCountdown resets it to 60 each time it runs.
     */
    int countdownSeconds = 60;

    private void startCountdown() {
        // Wrapped in runOnUiThread because it is reached from the SMS callback. The button becomes
        // unclickable and takes the countdown style, and a Timer starts a task that fires at once
        // and then every 1000 ms.
        runOnUiThread(() -> {
            countdownSeconds = 60;
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.bg_get_code_countdown);
            getCodeButton.setTextColor(getResources().getColor(R.color.color_font_black_dark));
            getCodeButton.setText(String.format(getString(R.string.str_get_verification_code_countdown), countdownSeconds));
            Timer timer = new Timer();
            timer.schedule(new VerificationCountdownTask(this, timer), 0, 1000);
            verificationCodeInput.requestFocus();
        });
    }

    public void initViews() {
        countryCodePicker = (CountryCodePicker) ApiUtils.findViewInActivity(this, R.id.country_code_picker);
        phoneNumInput = (EditText) ApiUtils.findViewInActivity(this, R.id.input_phone_num);
        verificationCodeInput = (EditText) ApiUtils.findViewInActivity(this, R.id.input_verification_code);
        getCodeButton = (Button) ApiUtils.findViewInActivity(this, R.id.btn_get_verification_code);
        tipLayout = ApiUtils.findViewInActivity(this, R.id.pll_tip_auth);
        tipText = (TextView) ApiUtils.findViewInActivity(this, R.id.tv_tip_auth);
        loadingView = ApiUtils.findViewInActivity(this, R.id.phone_auth_loading);
        nextButton = (Button) ApiUtils.findViewInActivity(this, R.id.btn_auth_next);
        loadingTipText = (TextView) ApiUtils.findViewInActivity(this, R.id.tv_loading_tip);
        loadingTipText.setVisibility(View.GONE);

        // Returning true consumes every touch on the loading overlay, so the views under it cannot
        // be used while a request is running.
        loadingView.setOnTouchListener((v, event) -> true);

        verificationCodeInput.addTextChangedListener(this);

        focusInput(this, phoneNumInput);
    }

    public void exitPage() {
        // The result is set before any dialog appears, so the caller gets the same code whichever
        // way the page closes.
        setResult(resultCode);
        if (resultCode == Activity.RESULT_CANCELED) {
            // A canceled flow asks for confirmation first. Only the dialog's confirm button
            // finishes the activity.
            CommonDialog.showTwoButtonDialog(
                    this,
                    "",
                    getString(R.string.str_auth_exit_dialog_message),
                    getString(R.string.str_auth_exit_dialog_ok),
                    getString(R.string.str_auth_exit_dialog_cancel),
                    view -> finish());
        } else {
            finish();
        }
    }

    public void initData() {
        Intent intent = getIntent();
        String info = intent.getStringExtra("key_basic");
        // A non-empty "key_basic" extra opens a bottom dialog with the code-limit message when the
        // page opens.
        if (!TextUtils.isEmpty(info)) {
            CommonDialog.showBottomDialog(this, getString(R.string.str_get_verification_code_over), false, null, null, false);
        }
        Locale locale = Locale.getDefault();
        countryCodePicker.setCountryForNameCode(locale.getCountry());

        getCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Shows the network tip at once. The poll started next keeps it up to date from then on.
        if (!AppNetUtil.isNetworkAvailable(this)) {
            showTip(true, R.string.str_network_unvailable);
        }
        networkCheckHandler.sendEmptyMessage(MSG_NETWORK_CHECK);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Next is enabled only when a code has been typed, the network is up, and an SMS response
        // with a result bean exists, because verification reads its id from that bean.
        if (s.toString().length() > 0 && AppNetUtil.isNetworkAvailable(this)
                && AuthUtil.responseBean != null && AuthUtil.responseBean.getResultBean() != null) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_verification_code:
                if (!TextUtils.isEmpty(phoneNumInput.getText().toString())) {
                    // Locks the button and starts the 5-second timeout before the request, so a
                    // request that never answers still unlocks the button.
                    getCodeButton.setClickable(false);
                    setLoading(true);
                    networkCheckHandler.sendEmptyMessageDelayed(MSG_GET_CODE_TIMEOUT, 5000);
                    if (AppNetUtil.isNetworkAvailable(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The network is up at this point, so any leftover network tip is
                                // hidden before sending.
                                showTip(false, R.string.str_network_unvailable);
                                AuthUtil.sendSms(ActDeviceAuth.this, AppNetUtil.getSimOperatorCodes(ActDeviceAuth.this), countryCodePicker.getSelectedCountryCodeAsInt(), phoneNumInput.getText().toString(), new BaseCallback() {
                                    @Override
                                    public void onSuccess(Object o, int code) {
                                        super.onSuccess(o, code);
                                        runOnUiThread(() -> {
                                            // Cancels the pending timeout so it cannot later clear
                                            // a countdown or a loading state that is already
                                            // correct.
                                            networkCheckHandler.removeMessages(MSG_GET_CODE_TIMEOUT);
                                            setLoading(false);
                                            getCodeButton.setClickable(true);
                                            LogUtils.info(TAG, "onSuccess: " + code);
                                            // Maps server codes to tips. For example, REPEAT_ERROR
                                            // and FAILED share the "repeat" message. Only SUCCESS
                                            // starts the countdown, which locks the button again
                                            // after the line above unlocked it. Codes not listed
                                            // leave the screen as it is.
                                            if (code == AuthState.PHONE_NUM_ERROR.getValue()) {
                                                showTip(true, R.string.str_input_phone_number_is_wrong);
                                            } else if (code == AuthState.BLACK_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_over);
                                            } else if (code == AuthState.REPEAT_ERROR.getValue() || code == AuthState.FAILED.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_repeat);
                                            } else if (code == AuthState.MCC_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_mcc_error);
                                            } else if (code == AuthState.SUCCESS.getValue()) {
                                                startCountdown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Object o, int code, String msg) {
                                        super.onError(o, code, msg);
                                        runOnUiThread(() -> {
                                            networkCheckHandler.removeMessages(MSG_GET_CODE_TIMEOUT);
                                            setLoading(false);
                                            getCodeButton.setClickable(true);
                                            showTip(true, R.string.str_auth_error);
                                        });
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // No network: undo the lock and the loading state set above and show the
                        // network tip. The timeout message stays queued but only repeats this
                        // reset.
                        runOnUiThread(() -> {
                            getCodeButton.setClickable(true);
                            setLoading(false);
                            showTip(true, R.string.str_network_unvailable);
                        });
                    }
                } else {
                    // An empty phone number is reported as a wrong number, and no request or
                    // timeout is started.
                    setLoading(false);
                    showTip(true, R.string.str_input_phone_number_is_wrong);
                }


                break;
            case R.id.btn_auth_next:
                setLoading(true);
                // Verification runs on TaskExecutor's background thread. The callbacks may run off
                // the UI thread, which is why setLoading and showTip post to it themselves.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (AppNetUtil.isNetworkAvailable(ActDeviceAuth.this)) {
                            if (AuthUtil.responseBean != null) {
                                AuthUtil.verifyCode(verificationCodeInput.getText().toString(), AuthUtil.responseBean.getResultBean().getId(), new BaseCallback() {
                                    @Override
                                    public void onSuccess(Object o, int code) {
                                        super.onSuccess(o, code);
                                        setLoading(false);
                                        // Success requires a non-empty mcc in the verify result.
                                        // That mcc is stored through updateLocalAuth, the result
                                        // becomes RESULT_OK, and the serial-error preference is
                                        // cleared. Only then does exitPage run, and with RESULT_OK
                                        // it finishes without asking.
                                        if (AuthUtil.verifyCodeBean != null
                                                && AuthUtil.verifyCodeBean.getResult() != null
                                                && !TextUtils.isEmpty(AuthUtil.verifyCodeBean.getResult().getMcc())) {
                                            AuthUtil.updateLocalAuth(ActDeviceAuth.this, "mcc", new String[]{AuthUtil.verifyCodeBean.getResult().getMcc()});
                                            resultCode = RESULT_OK;
                                            PreferenceUtils.putDefaultBoolean("key_check_serial_error", false);
                                            exitPage();
                                        } else if (AuthUtil.verifyCodeBean != null) {
                                            // A result without mcc is explained by its code. Codes
                                            // not listed leave the loading overlay hidden and show
                                            // no tip.
                                            if (code == AuthState.CHECKED_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_used);
                                            } else if (code == AuthState.CODE_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_error);
                                            } else if (code == AuthState.REPEAT_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_repeat);
                                            } else if (code == AuthState.TIME_OUT_ERROR.getValue()) {
                                                showTip(true, R.string.str_get_verification_code_expired);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Object o, int code, String msg) {
                                        super.onError(o, code, msg);
                                        setLoading(false);
                                        showTip(true, R.string.str_get_verification_code_timeout);
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(() -> {
                                setLoading(false);
                                ToastUtil.showResourceShort(R.string.str_auth_error);
                            });
                        }
                    }
                });
                break;
        }
    }

    private void setLoading(boolean isLoading) {
        // Shows or hides the touch-blocking overlay. Clearing focus from both inputs while loading
        // stops text entry during the request.
        runOnUiThread(() -> {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                verificationCodeInput.clearFocus();
                phoneNumInput.clearFocus();
            } else {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private void showTip(boolean isShow, int resid) {
        runOnUiThread(() -> {
            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the views do not
            // shift. The text is still set when hiding.
            tipLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            tipText.setText(resid);
        });

    }

    /**
     * Makes the field focusable, focuses it, and asks the window to keep the soft keyboard shown,
     * so the phone field is ready for typing when the page opens.
     */
    public void focusInput(Activity mActivity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
