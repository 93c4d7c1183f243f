/*
 * Gives focus feedback and keyboard-style navigation over a list of views. setFocusState plays a
 * scale animation or selects a label when a view gains or loses focus, and toggles text input on
 * an EditText. findNextVisible and findPrevVisible pick the neighbouring index to move focus to,
 * wrapping around once. The scaleAndFade methods build a combined scale and fade AnimationSet with
 * the given timing and start it on the view.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;

import java.util.List;

/**
 * View工具类
 */
public class ViewUtils {

    /**
     * View的放大缩小
     *
     * @param view      View对象
     * @param isPending 是否放大
     */
    public static void animateEnlarge(View view, boolean isPending) {
        int resId = R.anim.decrease;
        if (isPending) {
            resId = R.anim.enlarge;
        }
        Context context = ApiUtils.getAppContext();
        Animation animation = AnimationUtils.loadAnimation(context, resId);
        animation.setBackgroundColor(Color.TRANSPARENT);
        // Fill-after is set only when enlarging, so the enlarged size persists after the
        // animation, while the shrink animation leaves no transform behind.
        animation.setFillAfter(isPending);
        view.startAnimation(animation);
        animation.start();
    }

    public static AnimationSet scaleUp(final View view) {
        // Scales up by 3% using scaleAndFade's 500 ms duration and 200 repeats.
        return scaleAndFade(view, 1.03f, 1.03f);
    }

    /**
     * Returns the first index from index onward whose view is VISIBLE and, when visibilities is
     * non-empty, is listed in it. The scan wraps to 0 once; index itself is returned if nothing
     * matches or if it is past the end. With four views, index 2, views 2 and 3 gone and view 0
     * visible, the result is 0.
     */
    public static int findNextVisible(List<View> views, List<Integer> visibilities, int index) {
        int size = views.size() - 1;
        if (index > size) {
            return index;
        }
        int total = index;
        boolean wrapped = false;
        for (int i = index; i <= size; i++) {
            if (views.get(i).getVisibility() == View.VISIBLE) {
                if (visibilities.isEmpty() || (!visibilities.isEmpty() && visibilities.contains(i))) {
                    total = i;
                    break;
                }
            }
            // Setting -1 lets the loop's i++ restart the scan at 0, once.
            if (size == i && !wrapped) {
                wrapped = true;
                i = -1;
                continue;
            }
        }
        return total;
    }

    /**
     * 设置对象的焦点状态
     *
     * @param view  View对象
     * @param focus 是否获取状态
     */
    public static void setFocusState(View view, boolean focus) {
        // SeekBars and ListViews get no scale animation; a SeekBar instead marks the TextView
        // stored in its tag as selected.
        boolean isSbSlider = view instanceof SeekBar;
        boolean isLvDevices = view instanceof ListView;
        if (!isSbSlider && !isLvDevices) {
            animateEnlarge(view, focus);
        }
        if (isSbSlider) {
            Object title = view.getTag();
            if (title != null && title instanceof TextView) {
                ((TextView) title).setSelected(focus);
            }
        } else if (view instanceof EditText) {
            EditText text = (EditText) view;
            // Gaining focus restores text input and shows the soft keyboard; losing it sets
            // TYPE_NULL, so the field no longer opens the keyboard.
            if (focus) {
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.requestFocus();
                InputMethodManager manager = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(text, 0);
            } else {
                text.setInputType(InputType.TYPE_NULL);
            }

        }
    }

    public static void requestFocusable(View m_lvContent) {
        if (m_lvContent == null) {
            return;
        }
        // The view is made focusable in both modes first, since requestFocus has no effect on a
        // view that cannot take focus.
        m_lvContent.setFocusable(true);
        m_lvContent.setFocusableInTouchMode(true);
        m_lvContent.requestFocus();
        m_lvContent.requestFocusFromTouch();
    }

    public static AnimationSet scaleAndFade(final View view, float scaleX, float scaleY) {
        return scaleAndFadeWithTiming(view, scaleX, scaleY, 500, 200);
    }

    public static AnimationSet scaleAndFadeWithTiming(final View view, float scaleX, float scaleY, int duration, int repeat) {

        // Passing true makes both animations share the set's interpolator. Scale grows from 1 to
        // scaleX and scaleY and alpha from 0.95 to 1, each lasting duration ms and repeating
        // repeat times. The set is returned even when view is null, so the caller can start it.
        AnimationSet animation = new AnimationSet(true);

        Animation scaleAnim = new ScaleAnimation(1f, scaleX, 1f, scaleY);
        scaleAnim.setDuration(duration);
        scaleAnim.setRepeatCount(repeat);

        Animation alphaAnim = new AlphaAnimation(0.95f, 1.0f);
        alphaAnim.setDuration(duration);
        alphaAnim.setRepeatCount(repeat);

        animation.addAnimation(scaleAnim);
        animation.addAnimation(alphaAnim);
        if (view != null) {
            view.startAnimation(animation);
        }
        return animation;
    }

    /**
     * Mirror of findNextVisible: scans backward from index and wraps to the last view once.
     */
    public static int findPrevVisible(List<View> views, List<Integer> visibilities, int index) {
        int size = views.size() - 1;
        if (index > size) {
            return index;
        }
        int total = index;
        boolean wrapped = false;
        for (int i = index; i >= 0; i--) {
            if (views.get(i).getVisibility() == View.VISIBLE) {
                if (visibilities.isEmpty() || (!visibilities.isEmpty() && visibilities.contains(i))) {
                    total = i;
                    break;
                }
            }
            // Setting size + 1 lets the loop's i-- restart the scan at the last view, once.
            if (i == 0 && !wrapped) {
                wrapped = true;
                i = size + 1;
                continue;
            }
        }
        return total;
    }
}
