package com.torbelio.voice.mobile.widget;

import android.view.View;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;

/**
 * The title row at the top of a screen's layout: a back button (pll_back) that goes back through
 * the activity's onBackCode, a title (tv_title), an optional left text (tv_left) and right part
 * (pll_right). Parts a layout lacks are skipped.
 */
public class TitleBar {
    private final BaseActivity activity;
    private final View backLayout;
    private final TextView titleText;
    private final TextView leftText;
    private final View rightLayout;

    public TitleBar(BaseActivity activity, View titleRoot) {
        this.activity = activity;
        backLayout = ApiUtils.findViewInView(titleRoot, R.id.pll_back);
        titleText = ApiUtils.findViewInView(titleRoot, R.id.tv_title);
        leftText = ApiUtils.findViewInView(titleRoot, R.id.tv_left);
        rightLayout = ApiUtils.findViewInView(titleRoot, R.id.pll_right);
    }

    /** Shows the back button; a tap goes back as the back key does. */
    public void showBackButton() {
        if (backLayout != null) {
            backLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(v -> activity.onBackCode());
        }
    }

    /** Back button on; the right part and its contents are left as the screen sets them. */
    public void init() {
        showBackButton();
    }

    /** Back button on, the left text and the right part hidden. */
    public void reset() {
        showBackButton();
        for (View view : new View[]{leftText, rightLayout}) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }
}
