package com.torbelio.voice.mobile.ui;

import android.widget.EditText;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;

/**
 * "Auto feedback" from the help screen: the feedback form, which attaches the log files, with a
 * note already filled in so the logs can be sent at once.
 */
public class ActSubmitActivity extends ActFeedBack {

    @Override
    public void initView() {
        super.initView();
        getTitleBar().setTitle(R.string.str_screens_auto_feedback);
        ((EditText) ApiUtils.findViewInActivity(mActivity, R.id.feedback_content)).setText(R.string.str_screens_auto_feedback_tip);
    }
}
