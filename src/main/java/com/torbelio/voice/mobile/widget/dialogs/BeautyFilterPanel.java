/*
 * Drives a settings panel already present in the activity's layout: a RecyclerView of six colour
 * filters plus a beauty-level seek bar. The level is persisted through ParamterUtils and pushed to
 * the CameraView as a pair (0.81 or 0 when the level is 0, and 0.81 × level / 100). show and hide
 * slide the panel over 500 ms, horizontally when layoutType is 2 and vertically otherwise, and
 * report the panel id to a CameraSettingPanel.PanelListener. Filter taps go from FilterAdapter to
 * an OnFilterClickListener. setLayoutType re-runs init, rebuilding the list orientation and
 * adapter.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.cameraview.CameraView;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.solvifen.media.util.VideoSettings;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.recording.ViewTransitions;

public class BeautyFilterPanel implements SeekBar.OnSeekBarChangeListener {

    private View panel;
    private View bufferLayout;
    private SeekBar beautySeekBar;
    private TextView levelText;
    private Activity activity;
    private CameraView cameraView;
    private FilterAdapter adapter;

    /**
     * 1 竖屏  2 横屏
     */
    private int layoutType = 1;

    private CameraSettingPanel.PanelListener listener;

    public BeautyFilterPanel(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Also re-run by setLayoutType. It installs a new FilterAdapter each time, so a filter
     * listener or selected index set on the previous adapter must be set again afterwards.
     */
    private void init() {
        panel = ApiUtils.findViewInActivity(activity, R.id.fl_filter_settings);
        // Returning true consumes every touch on the panel, so taps do not fall through to views
        // beneath it.
        panel.setOnTouchListener((v, event) -> true);
        RecyclerView recyclerView = (RecyclerView)ApiUtils.findViewInActivity(activity, R.id.filter_list);
        if (layoutType == 2) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this.activity,LinearLayoutManager.VERTICAL,false));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this.activity,LinearLayoutManager.HORIZONTAL,false));
        }

        adapter = new FilterAdapter(activity);
        recyclerView.setAdapter(adapter);
        bufferLayout = ApiUtils.findViewInActivity(activity, R.id.ll_buffing);
        beautySeekBar = (SeekBar)ApiUtils.findViewInActivity(activity, R.id.sb_beauty_buffing);
        levelText = (TextView)ApiUtils.findViewInActivity(activity, R.id.tv_buffing_level);
        beautySeekBar.setOnSeekBarChangeListener(this);
        // If the stored level differs from the bar's current progress, this fires
        // onProgressChanged, which writes the same level back and applies it at once.
        beautySeekBar.setProgress(ParamterUtils.getBeautifyLevel());
        levelText.setText(String.valueOf(ParamterUtils.getBeautifyLevel()));
        // The level is applied again after 100 ms. It reaches the camera only if setCameraView has
        // been called by then; otherwise applyBeauty does nothing.
        levelText.postDelayed(() -> {
            // Worked example: level 50 gives whiteRate 0.81 and a second value of 0.81 × 50 / 100
            // = 0.405; level 0 gives 0 and 0.
            float whiteRate = ParamterUtils.getBeautifyLevel() == 0 ? 0 : 0.81f;
            applyBeauty(whiteRate, 0.81f * ParamterUtils.getBeautifyLevel() / 100);
        }, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        levelText.setText(String.valueOf(progress));
        // Every change, including programmatic setProgress calls that change the value, is
        // persisted immediately, not only user drags.
        ParamterUtils.setBeautifyLevel(progress);
        float whiteRate = progress == 0 ? 0 : 0.81f;
        applyBeauty(whiteRate, 0.81f * progress / 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The cast requires the hosting activity to be a RecordActivity. The adjustment is tracked
        // once per finished drag, and only while recording.
        boolean isRecoding = ((RecordActivity)this.activity).isRecording();
        if (isRecoding) {
            EventTracker.trackAdjustBeautyLevel(activity);
        }
    }

    public BeautyFilterPanel setListener(CameraSettingPanel.PanelListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The animate flag is only passed on to the listener; the 500 ms slide always runs. The
     * distance is the display width in layout 2, height otherwise. The listener is notified even when the panel was
     * already hidden.
     */
    public void hide(boolean animate) {
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            ObjectAnimator hideAnim = null;
            if (layoutType == 2) {
                hideAnim = ObjectAnimator.ofFloat(panel, "translationX", 0f,
                        ScreenUtils.getDefaultDisplay((Context) activity).getWidth());
            } else {
                hideAnim = ObjectAnimator.ofFloat(panel, "translationY", 0f,
                        ScreenUtils.getDefaultDisplay((Context) activity).getHeight());
            }
            AnimatorSet animatorSet = new AnimatorSet();//组合动画
            animatorSet.play(hideAnim);
            animatorSet.setDuration(500);
            animatorSet.start();
            // The listener is attached right after start but before the 500 ms run ends, so GONE
            // is still applied at the end. The translation stays off-screen until show() resets
            // it.
            animatorSet.addListener(new ViewTransitions.AnimationEndListener() {
                @Override
                public void onAnimationDone() {
                    panel.setVisibility(View.GONE);
                }
            });
        }
        if (listener != null) {
            listener.onPanelHidden(animate, panel.getId());
        }
    }

    /**
     * There is no visibility check, so calling this while the panel is already visible replays the
     * slide in from off-screen. The animate flag is only forwarded to the listener.
     */
    public void show(boolean animate) {
        ObjectAnimator showAnim = null;
        if (layoutType == 2) {
            showAnim = ObjectAnimator.ofFloat(panel, "translationX",
                    ScreenUtils.getDefaultDisplay((Context) activity).getWidth(), 0f);
        } else {
            showAnim = ObjectAnimator.ofFloat(panel, "translationY",
                    ScreenUtils.getDefaultDisplay((Context) activity).getHeight(), 0f);
        }
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        animatorSet.play(showAnim);
        animatorSet.setDuration(500);
        animatorSet.start();
        // The panel becomes visible at once, while the slide-in is still running.
        panel.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onPanelShown(animate, panel.getId());
        }

        // At 4K resolution beauty is switched off (0, 0), and the control is dimmed to 40% opacity
        // and disabled. The stored level is left unchanged, so returning to another resolution
        // reapplies the bar's progress in the else branch.
        if (ParamterUtils.getResolutionType() == VideoSettings.VideoResolution.RESOLUTION_4K.getCode()) {
            bufferLayout.setAlpha(0.4f);
            beautySeekBar.setEnabled(false);
            applyBeauty(0, 0);
        } else {
            bufferLayout.setAlpha(1f);
            beautySeekBar.setEnabled(true);
            float whiteRate = beautySeekBar.getProgress() == 0 ? 0 : 0.81f;
            applyBeauty(whiteRate, 0.81f * beautySeekBar.getProgress() / 100);
        }
    }

    public boolean isShowing() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Indexes outside 0–5 simply leave no item marked as selected.
     */
    public void setSelectedFilter(int index) {
        if (adapter != null) {
            adapter.setSelectedIndex(index);
        }
    }

    public void setOnFilterClickListener(OnFilterClickListener listener) {
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * Does nothing until setCameraView supplies a camera view, so values computed before that are
     * dropped.
     */
    private void applyBeauty(float softVal, float wired) {
        if (cameraView != null) {
            cameraView.setBeauty(softVal,wired);
        }
    }

    public void setLayoutType(int layoutType) {
        // Because the default is 1, calling this with 1 on a fresh panel does not rebuild
        // anything.
        if(layoutType != this.layoutType) {
            this.layoutType = layoutType;
            init();
        }
    }

    /**
     * Presents six filters at positions 0–5. nameResIds and iconResIds are parallel arrays indexed
     * by position, and the item count comes from nameResIds, so both arrays must keep the same
     * length.
     */
    class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> implements View.OnClickListener {

        private Context context;
        private OnFilterClickListener listener;
        private int selectedIndex = 0;

        public final int[] nameResIds = {
                R.string.filter_style_primary,
                R.string.filter_style_pink,
                R.string.filter_style_b_and_w,
                R.string.filter_style_green,
                R.string.filter_style_blue,
                R.string.filter_style_yellow
        };

        public final int[] iconResIds = {
                R.mipmap.filter_original,
                R.mipmap.filter_m10,
                R.mipmap.filter_m11,
                R.mipmap.filter_m12,
                R.mipmap.filter_m13,
                R.mipmap.filter_m14
        };

        public FilterAdapter(Context context) {
            this.context = context;
        }

        public void setListener(OnFilterClickListener listener) {
            this.listener = listener;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        /**
         * The position comes from the tag set in onBindViewHolder. The listener is told before the
         * selection moves, and a full rebind then moves the marker.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onFilterClick(v, (int)v.getTag());
            }
            this.selectedIndex = (int)v.getTag();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            // Storing the position as the tag is what lets the single shared click handler tell
            // the items apart.
            holder.itemView.setTag(position);
            holder.imageView.setBackgroundResource(iconResIds[position]);
            holder.nameView.setText(this.context.getResources().getString(nameResIds[position]));
            // The filter icon sits in the background and the selection marker is drawn on top of
            // it; resource 0 clears the marker on unselected items.
            if (selectedIndex == position) {
                holder.imageView.setImageResource(R.drawable.filter_selected);
            } else {
                holder.imageView.setImageResource(0);
            }
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;
            // Reads the panel's layoutType when each view is created, matching the list
            // orientation chosen in init.
            if (layoutType == 2) {
                view = View.inflate(context, R.layout.item_filter_land, null);
            } else {
                view = View.inflate(context, R.layout.item_filter, null);
            }
            FilterViewHolder holder = new FilterViewHolder(view);
            view.setOnClickListener(this);
            return holder;
        }

        @Override
        public int getItemCount() {
            return nameResIds.length;
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameView;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (ImageView)ApiUtils.findViewInView(itemView, R.id.filter_img);
            nameView = (TextView)ApiUtils.findViewInView(itemView, R.id.tv_filter_name);
        }
    }

    /**
     * pos is the adapter position of the tapped filter, 0–5, in the order of nameResIds.
     */
    public interface OnFilterClickListener {
        void onFilterClick(View view, int pos);
    }
}
