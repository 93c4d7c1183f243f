/*
 * Runs a three-page onboarding pager that ends by opening RecordActivity and finishing with result
 * -1. There are three ways to reach RecordActivity. One is a tap on the next button or on the last
 * page, after AuthUtil.checkPermissions passes. Another is a permission result with request code
 * 1355. The third is a drag on the last page that comes to rest at offset zero. Three flags carry
 * state between the pager callbacks for that drag check. onCreate binds views before setupPager,
 * because setupPager uses the pager field.
 */
package com.torbelio.voice.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbelio.library.utils.AuthUtil;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.widget.PreViewPager;
import com.solvifen.util.LogUtils;

public class ActIndextPage extends Activity implements View.OnClickListener {

    private int[] pageLayouts = {R.layout.layout_index_page_1, R.layout.layout_index_page_2, R.layout.layout_index_page_3};
    private PreViewPager pager;
    private View nextButton;
    /**
     * Sized from pageLayouts, so bindViews must fill one indicator per page.
     */
    private View[] indicatorViews = new View[pageLayouts.length];
    private IndexPageAdapter adapter;
    private boolean autoAdvance = true;
    /**
     * Set in onPageSelected when the selected page is the last one.
     */
    private boolean isLastPage = false;
    /**
     * Holds whether the latest scroll state is 1, which ViewPager uses for dragging.
     */
    private boolean isSecondPage = false;
    /**
     * One-shot guard so repeated scroll callbacks on the last page start RecordActivity at most
     * once.
     */
    private boolean shouldStartRecord = true;

    @Override
    public void onClick(View v) {
        // If the check fails nothing starts here; the activity then waits for
        // onRequestPermissionsResult.
        if (AuthUtil.checkPermissions(this)) {
            startRecordActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_index_page);
        bindViews();
        setupPager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.error("onRequestPermissionsResult");
        // Only request code 1355 leads on to RecordActivity; grantResults are not read here.
        if (requestCode == 1355) {
            startRecordActivity();
        }
    }

    private void startRecordActivity() {
        Intent intent = new Intent(this, RecordActivity.class);
        startActivity(intent);
        // The result is set before finish so the caller receives -1 (RESULT_OK).
        setResult(-1);
        finish();
    }

    public void setupPager() {
        adapter = new IndexPageAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Example: on the last page (index 2) the user drags further; the state callback
                // sets isSecondPage, the next scroll at offset 0 passes all four checks and starts
                // the record screen.
                if (isLastPage && isSecondPage && positionOffset == 0 && shouldStartRecord) {
                    // Cleared before the permission check, so a failed check is not retried by
                    // further swiping.
                    shouldStartRecord = false;
                    if (AuthUtil.checkPermissions(ActIndextPage.this)) {
                        startRecordActivity();
                    }
                }
            }

            public void onPageSelected(int position) {
                // With three indicators, only position 2 counts as the last page.
                isLastPage = position == (indicatorViews.length - 1);
                pager.setCurrentItem(position, true);
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                isSecondPage = (position == 1);
            }
        });
    }

    public void bindViews() {
        pager = (PreViewPager) findViewById(R.id.vp_start_index);
        nextButton = findViewById(R.id.fl_next);
        nextButton.setOnClickListener(this);
        indicatorViews[0] = findViewById(R.id.view_index_1);
        indicatorViews[1] = findViewById(R.id.view_index_2);
        indicatorViews[2] = findViewById(R.id.view_index_3);
        // Set before setupPager attaches the adapter, so only the indicator update has a visible
        // effect at start.
        pager.setCurrentItem(0, true);
        updateIndicator(0);
    }

    /**
     * Marks exactly one indicator selected; an index outside 0..2 clears all of them.
     */
    public void updateIndicator(int currentIndex) {
        int length = indicatorViews.length;
        for (int i = 0; i < length; i++) {
            indicatorViews[i].setSelected(i == currentIndex);
        }
    }


    private class IndexPageAdapter extends PagerAdapter {
        public int getCount() {
            return pageLayouts == null ? 0 : pageLayouts.length;
        }

        public View instantiateItem(ViewGroup container, int position) {
            View view = ApiUtils.inflateView(pageLayouts[position]);
            container.addView(view);
            // Only the last page gets the click listener, so tapping it acts like the next button.
            if (position == getCount() - 1) {
                view.setOnClickListener(ActIndextPage.this);
            }
            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, so identity comparison is enough.
            return view == object;
        }
    }
}
