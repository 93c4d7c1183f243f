/*
 * Shows a four-page help walkthrough in a swipeable pager, with one indicator view per page and
 * only the current page's indicator marked selected. onCreate sets the layout, wires the back
 * button, then calls initView before initData; initData uses the pager that initView looks up, so
 * that order must hold. When KsongApplication.tallScreen is set, the top and bottom filler views
 * are shown both in the activity and in every inflated page. Leaving by the back button sets
 * result -1 (Activity.RESULT_OK) before the base class back handling runs.
 */
package com.torbelio.voice.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbelio.mike.R;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.PreViewPager;

public class ActHelpePage extends BaseActivity implements View.OnClickListener {
    /**
     * Array order is page order, and its length also sizes indicatorViews, so adding a page needs
     * a matching indicator lookup in initView.
     */
    private static final int[] PAGE_LAYOUTS = {
        R.layout.layout_help_page_1,
        R.layout.layout_help_page_2,
        R.layout.layout_help_page_3,
        R.layout.layout_help_page_4
    };

    private PreViewPager pager;
    private View[] indicatorViews = new View[PAGE_LAYOUTS.length];
    private HelpPageAdapter pageAdapter;
    /**
     * Read once when the instance is built; the activity fillers and every page's fillers use this
     * same value.
     */
    private boolean fullScreen = KsongApplication.tallScreen;

    private void bindBackButton() {
        ApiUtils.findViewInActivity(mActivity, R.id.pll_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        pageAdapter = new HelpPageAdapter();
        pager.setAdapter(pageAdapter);
        pager.a(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position, true);
                // Keeps the indicator row in step with swipes as well as with programmatic page
                // changes.
                showIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
    }

    @Override
    public void initView() {
        ApiUtils.setViewVisible(ApiUtils.findViewInActivity(mActivity, R.id.view_full_top), fullScreen);
        ApiUtils.setViewVisible(ApiUtils.findViewInActivity(mActivity, R.id.view_full_bottom), fullScreen);
        pager = (PreViewPager) findViewById(R.id.vp_start_index);
        // These four lookups must cover every slot of indicatorViews, since showIndicator calls
        // setSelected on each entry.
        indicatorViews[0] = findViewById(R.id.view_index_1);
        indicatorViews[1] = findViewById(R.id.view_index_2);
        indicatorViews[2] = findViewById(R.id.view_index_3);
        indicatorViews[3] = findViewById(R.id.view_index_4);
        // Runs before initData sets the adapter, so showIndicator(0) is what marks the first
        // indicator at start.
        pager.setCurrentItem(0, true);
        showIndicator(0);
    }

    public void onBackCode() {
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1);
        super.onBackCode();
    }

    @Override
    public void onBatteryValue(int level, int status) {
    }

    @Override
    public void onClick(View view) {
        onBackCode();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_help_page);
        bindBackButton();
        initView();
        initData();
    }

    /**
     * Exactly one indicator ends up selected for an index in 0..3; for example index 2 selects
     * indicatorViews[2] and clears the other three, while an out-of-range index clears all.
     */
    public void showIndicator(int index) {
        int length = indicatorViews.length;
        for (int i = 0; i < length; i++) {
            indicatorViews[i].setSelected(i == index);
        }
    }

    private class HelpPageAdapter extends PagerAdapter {
        public int getCount() {
            // PAGE_LAYOUTS is a static final array set at class load, so this always returns 4.
            return PAGE_LAYOUTS == null ? 0 : PAGE_LAYOUTS.length;
        }

        public View instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh when the pager asks for it and dropped again in
            // destroyItem.
            View pageView = ApiUtils.inflateView(PAGE_LAYOUTS[position]);
            ApiUtils.setViewVisible(ApiUtils.findViewInView(pageView, R.id.view_full_top), fullScreen);
            ApiUtils.setViewVisible(ApiUtils.findViewInView(pageView, R.id.view_full_bottom), fullScreen);
            container.addView(pageView);
            return pageView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough.
            return view == object;
        }
    }
}
