/*
 * Overlay for a video player that turns taps on its shadow area into either a delayed single click
 * or an immediate left or right double tap, and plays a fading arrow cue for each double tap. A
 * release arms a 500 ms Handler message. A second release inside that window cancels the message
 * and is classified by its x position against fractions of the display width. setLayoutParams sets
 * those fractions and the shadow images from the orientation captured in the constructor. Results
 * go out through ControllerListener.
 */
package com.torbelio.voice.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.solvifen.media.util.VideoSettings;

/**
 * 播放控制器，处理单击事件以及双击左右区域的事件
 */
public class AacController extends FrameLayout implements View.OnTouchListener {
    private final String TAG = AacController.class.getSimpleName();

    private View shadowLayout;
    private View controllerRoot;
    private ImageView shadowLeft, shadowRight, arrowLeftOne, arrowLeftTwo, arrowLeftThree, arrowRightOne, arrowRightTwo, arrowRightThree;
    private ControllerListener listener;
    private Context context;
    /**
     * Message what used for the pending single tap; removing messages with this value is what
     * turns a first tap into half of a double tap.
     */
    private final static int MSG_DOUBLE_TAP_TIMEOUT = 0;
    /**
     * Read once in the constructor and never refreshed, so the inflated layout, the tap zones and
     * the branch taken in setLayoutParams all follow the orientation at construction time.
     */
    private int orientation;
    // 双击左右响应区间判定
    private float rightThreshold = 2.0f / 3, leftThreshold = 1.0f / 3;

    public AacController(Context context) {
        this(context, null);
    }

    public AacController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        orientation = context.getResources().getConfiguration().orientation;
        initViews();
    }

    private void initViews() {
        // Portrait and landscape inflate different layout resources, and both must provide every
        // id looked up below.
        View inflate = LayoutInflater.from(context).inflate(orientation == Configuration.ORIENTATION_PORTRAIT ?
                R.layout.layout_player_controller : R.layout.layout_player_controller_land, this);

        shadowLayout = ApiUtils.findViewInView(inflate, R.id.shadow_layout);
        // 	用于判定双击事件 和 区间判定
        shadowLayout.setOnTouchListener(this);

        controllerRoot = ApiUtils.findViewInView(inflate, R.id.controller_root);
        // A click on the root reports the same onControllerClick as a single tap on the shadow
        // layer whose timer has run out.
        controllerRoot.setOnClickListener(v -> {
            if (listener != null) {
                listener.onControllerClick();
            }
        });
        shadowLeft = (ImageView) ApiUtils.findViewInView(inflate, R.id.shadow_left);
        shadowRight = (ImageView) ApiUtils.findViewInView(inflate, R.id.shadow_right);
        arrowLeftOne = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_left_one);
        arrowLeftTwo = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_left_two);
        arrowLeftThree = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_left_three);
        arrowRightOne = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_right_one);
        arrowRightTwo = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_right_two);
        arrowRightThree = (ImageView) ApiUtils.findViewInView(inflate, R.id.arrow_right_three);
    }

    @SuppressLint("HandlerLeak")
    Handler tapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onControllerClick();
            }
        }
    };

    /**
     * Time in ms of the last unpaired tap; 0 means no tap is waiting, so the next tap always
     * starts a new window.
     */
    private long lastTapTime = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_UP 或 ACTION_CANCEL 时判定单击或双击
        // 两次点击间隔小于 500ms 为双击，否则延迟按单击处理
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            // For example, a first release at 10000 and a second at 10300 give 300 < 500, a double
            // tap. A second release at 10600 would instead start a new single-tap timer.
            if (now - lastTapTime < 500) {
                // Removing the pending message stops the first tap from also being reported as a
                // single click.
                tapHandler.removeMessages(MSG_DOUBLE_TAP_TIMEOUT);
                // 区间判定
                if (motionEvent.getX() >= rightThreshold * ScreenUtils.getDefaultDisplay(context).getWidth()) {
                    // x is measured in shadowLayout coordinates but compared against the display
                    // width; on a 1080 px wide display in portrait, x >= 720 is the right zone and
                    // x <= 360 the left. The fade is posted through the app handler, while the
                    // listener is called directly.
                    ApiUtils.getAppHandler().post(() -> fadeArrows(shadowRight, arrowRightOne, arrowRightTwo, arrowRightThree));
                    if (listener != null) {
                        listener.onDoubleTapRight();
                    }
                } else if (motionEvent.getX() <= leftThreshold * ScreenUtils.getDefaultDisplay(context).getWidth()) {
                    ApiUtils.getAppHandler().post(() -> fadeArrows(shadowLeft, arrowLeftOne, arrowLeftTwo, arrowLeftThree));
                    if (listener != null) {
                        listener.onDoubleTapLeft();
                    }
                }
                // Taps in the middle band fall through with no callback, but the window is still
                // cleared, so a third tap starts a fresh single-tap timer instead of pairing with
                // the second.
                lastTapTime = 0;
            } else {
                // First tap: a single click is reported after 500 ms unless a second tap removes
                // this message first.
                tapHandler.sendEmptyMessageDelayed(MSG_DOUBLE_TAP_TIMEOUT, 500);
                lastTapTime = now;
            }
        }
        // Returning true for ACTION_DOWN as well is what makes the view deliver the later UP or
        // CANCEL to this listener.
        return true;
    }

    /**
     * Replaces any earlier listener; null silences all three callbacks, since each call site
     * checks for it.
     */
    public void setControlListener(ControllerListener controlListener) {
        this.listener = controlListener;
    }

    /**
     * Overload, not an override, of FrameLayout.setLayoutParams: it sizes shadowLayout, not the
     * controller itself, and picks shadow images and tap zones for the captured orientation.
     */
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams, VideoSettings.FrameRatio frameRatio, int videoRotateDegree) {
        // 竖屏使用传入的布局参数，横屏铺满全屏
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 重新设置双击区间
            leftThreshold = 1.0f / 3;
            rightThreshold = 2.0f / 3;

            // Rotated 16:9 or vertical video (90 or 270 degrees) gets the small shadows and
            // unrotated video the big ones; ratios not listed leave the current images in place.
            switch (frameRatio) {
                case FRAME_16_9:
                case FRAME_VERTICAL:
                    if (videoRotateDegree == 90 || videoRotateDegree == 270) {
                        shadowLeft.setImageResource(R.mipmap.small_shadow_left);
                        shadowRight.setImageResource(R.mipmap.small_shadow_right);
                    } else {
                        shadowLeft.setImageResource(R.mipmap.big_shadow_left);
                        shadowRight.setImageResource(R.mipmap.big_shadow_right);
                    }
                    break;
                case FRAME_4_3:
                case FRAME_1_1:
                case FRAME_SQUARE:
                    shadowLeft.setImageResource(R.mipmap.middle_shadow_left);
                    shadowRight.setImageResource(R.mipmap.middle_shadow_right);
                    break;
                case FRAME_WIDE:
                    shadowLeft.setImageResource(R.mipmap.small_shadow_left);
                    shadowRight.setImageResource(R.mipmap.small_shadow_right);
                    break;
                default:
                    break;
            }
            // Portrait applies the caller's params as given; the landscape branch below ignores
            // them.
            shadowLayout.setLayoutParams(layoutParams);

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape narrows the side zones to the outer fifths: on a 2340 px wide display,
            // left ends at 468 px and right starts at 1872 px.
            leftThreshold = 0.2f;
            rightThreshold = 0.8f;
            // 横屏铺满全屏
            ViewGroup.LayoutParams layoutParams1 = shadowLayout.getLayoutParams();
            shadowLeft.setImageResource(R.mipmap.middle_shadow_left);
            shadowRight.setImageResource(R.mipmap.middle_shadow_right);
            // Reuses the params object shadowLayout received when it was inflated into this view,
            // stretched to the full display size.
            layoutParams1.width = ScreenUtils.getDefaultDisplay(context).getWidth();
            layoutParams1.height = ScreenUtils.getDefaultDisplay(context).getHeight();
            shadowLayout.setLayoutParams(layoutParams1);
        }
    }

    /**
     * 快进/回退提示，头部为 1，尾部为 3
     *
     * @param shadowView 背景
     * @param viewOne    一级箭头
     * @param viewTwo    二级箭头
     * @param viewThree  三级箭头
     */
    private void fadeArrows(View shadowView, View viewOne, View viewTwo, View viewThree) {
        // The shadow fades out over 1 s while the arrows flash in turn (3, then 2, then 1) for
        // about 333 ms each; the delayed posts on shadowView drive the hand-over.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);

        shadowView.setVisibility(VISIBLE);
        shadowView.startAnimation(animation);

        Animation animationTwo = new AlphaAnimation(1.0f, 0.0f);
        animationTwo.setDuration(333);
        viewThree.setVisibility(VISIBLE);
        // The one animationTwo instance is reattached to each arrow in turn rather than a new
        // animation being built per arrow.
        viewThree.setAnimation(animationTwo);
        shadowView.postDelayed(() -> {
            viewThree.setVisibility(GONE);
            viewTwo.setVisibility(VISIBLE);
            viewTwo.setAnimation(animationTwo);
        }, 333);
        shadowView.postDelayed(() -> {
            viewTwo.setVisibility(GONE);
            viewOne.setVisibility(VISIBLE);
            viewOne.setAnimation(animationTwo);
        }, 666);

        // At 1000 ms, when the shadow's fade ends, the shadow and the last arrow are both hidden.
        shadowView.postDelayed(() -> {
            shadowView.setVisibility(GONE);
            viewOne.setVisibility(GONE);
        }, 1000);

    }

    /**
     * onControllerClick comes from both a root click and a timed-out single tap; the double-tap
     * callbacks fire at once on the second release.
     */
    public interface ControllerListener {
        void onControllerClick();

        void onDoubleTapLeft();

        void onDoubleTapRight();
    }
}
