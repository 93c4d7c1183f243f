/*
 * Base for fragments whose layout id comes from the subclass; the inflated root goes to initViews
 * before it is returned. The host activity must be a BaseActivity, which is kept in activity on
 * attach.
 */
package com.torbelio.voice.mobile.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solvifen.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    private View rootView;

    public Map<String, String> params = new HashMap<>();

    public BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (BaseActivity) context;
    }

    public void onRefresh(Object tag) {
        LogUtils.error(TAG, "onRefresh");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, so the fragment manager adds the root itself.
        rootView = inflater.inflate(getLayoutId(), null);
        initViews(rootView);
        return rootView;
    }

    public abstract void initViews(View rootView);

    public abstract int getLayoutId();

}
