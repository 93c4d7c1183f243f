/*
 * Plays a video alongside a horizontal strip of frame thumbnails and seven subtitle views that
 * always move by the same translation, so the user can scrub, play and pause inside a range set by
 * the strip's borders. Pixels and milliseconds are converted with the formula ms = px * 1000 /
 * getThumbnailWidth(). The horizontal position under the screen centre acts as the playhead.
 * onCreate calls initView, initData and initPlayer in that order. When the player is prepared,
 * frame extraction starts; its completion arrives on the handler as message 14, which hides the
 * loading view. While playing, a MSG_PROGRESS tick repeats every 100 ms to move the strip.
 * baseScrollOffset holds the translation that both drags and ticks start from.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.mike.R;
import com.torbelio.subtitle.FrameExtractor;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.SubtitleView;
import com.torbelio.voice.mobile.widget.ThumbnailView;
import com.solvifen.peldetia.bean.FileBean;

import java.util.ArrayList;
import java.util.List;

public class ActEdit_ extends BaseActivity implements View.OnClickListener {
    /**
     * Code of the progress tick. startPlayback posts the first tick, and each tick reposts itself
     * while playing is true. pausePlayback, the completion listener and onDestroy remove any
     * pending ticks.
     */
    public final int MSG_PROGRESS = 120;
    private View loadingView;//载入界面的view
    private ThumbnailView thumbnailView;
    private TextView timeText;//用于展示进度

    private View subtitleLayer;
    private FrameExtractor subtitleHelper;
    private int screenWidth;//屏幕宽度
    private List<SubtitleView> subtitleViews;

    private VideoView videoView;

    private ImageView playPauseIcon;//播放暂停按钮
    private FileBean mediaFile;
    /**
     * Trim start in milliseconds, taken from the left border x in onBorderChanged; resetToStart
     * seeks here.
     */
    private int startPosition;//保存下视频的开始时间
    /**
     * Trim end in milliseconds; set to the full duration in initPlayer until the right border
     * moves.
     */
    private int endPosition;//保存下视频的结束时间
    private int currentPosition;//播放时的进度
    private float touchDownX;//记录手指放来的点的x坐标

    /**
     * Set in ACTION_MOVE once the finger has moved at least 10 px; ACTION_UP uses it to tell a tap
     * from a drag, then clears it.
     */
    private boolean hasMoved = false;//判断是否有手指滑动
    private boolean playing = false;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    if (playing) {
                        currentPosition = videoView.getCurrentPosition();
                        // Translation that puts currentPosition under the screen centre. Example:
                        // screenWidth 1080, leftBitmapX 40, leftInterval 0, thumbnail width 100
                        // and position 2500 ms give 540 - 40 + 0 - 250 = 250.
                        float offset = screenWidth / 2f - thumbnailView.getLeftBitmapX() + thumbnailView.getLeftInterval() - (thumbnailView.getThumbnailWidth() * currentPosition / 1000f);
                        // True when the right bitmap edge, shifted by offset, would pass left of
                        // the centre, meaning playback reached the right border. The strip is
                        // clamped there, then playback pauses and returns to the start.
                        if (thumbnailView.getRightBitmapX() - screenWidth / 2 + offset < 0f) {
                            float temp = -thumbnailView.getRightBitmapX() + screenWidth / 2f;//计算最大能偏移的距离
                            // Applied only when smaller than the current base, so playback only
                            // moves the strip leftwards.
                            if (temp < baseScrollOffset) {
                                applyTranslation(temp);
                            }
                            pausePlayback();
                            resetToStart();
                        } else {
                            if (offset < baseScrollOffset) {
                                applyTranslation(offset);
                            }
                        }
                        updateTimeText();
                        // Reposted only inside the playing branch, so a tick that finds playing
                        // false ends the loop.
                        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                    }
                    break;
                case 14://帧提取完成
                    loadingView.setVisibility(View.GONE);
                    // Gives the extracted frames to the thumbnail view, then resetToStart aligns
                    // the strip start with the centre and seeks to startPosition.
                    thumbnailView.setMobileListener(subtitleHelper.getFrames());
                    resetToStart();
                    break;
                default:
                    break;
            }
        }
    };

    public static final String INTENT_DURATION_EDIT = "intent_duration_edit";//视频长度
    public static final String INTENT_TO_EDIT = "intent_to_edit";//视频本身

    /**
     * 根据当前位置生成时间文本
     */
    private void updateTimeText() {
        // Integer division truncates, so 2999 ms of 10000 shows "2s/10s".
        int currentSeconds = currentPosition / 1000;
        int endSeconds = endPosition / 1000;
        String timeStr = currentSeconds + "s/" + endSeconds + "s";
        timeText.setText(timeStr);
    }

    /**
     * 开始视频播放
     */
    private void startPlayback() {
        playing = true;
        videoView.start();
        playPauseIcon.setImageResource(R.mipmap.icon_pause);
        // The first tick runs at once rather than after 100 ms.
        handler.sendEmptyMessage(MSG_PROGRESS);
    }

    /**
     * 暂停视频播放
     */
    private void pausePlayback() {
        playing = false;
        videoView.pause();
        playPauseIcon.setImageResource(R.mipmap.icon_play);
        // Dropping queued ticks stops a pending tick from moving the strip after the pause.
        handler.removeMessages(MSG_PROGRESS);
    }

    @Override
    public void initData() {
        loadingView.setVisibility(View.VISIBLE);
        // Returns true for every touch, so the loading view consumes input until message 14 hides
        // it.
        loadingView.setOnTouchListener((v, event) -> true);
        Intent intent = getIntent();
        mediaFile = intent.getParcelableExtra(INTENT_TO_EDIT);
        Long duration = mediaFile.getDuration();
        int videoDuration = duration.intValue();
        int fileType = mediaFile.getFrameType();
        // Whole seconds are passed: a 12500 ms video gives 12.
        thumbnailView.setViewWidth(videoDuration / 1000, fileType);
        thumbnailView.setOnScrollBorderListener(new ThumbnailView.OnScrollBorderListener() {//通过接口获取进度
            @Override
            public void onBorderChanged(float leftX, float rightX) {
                // Border pixels become milliseconds: rightX 500 with a thumbnail width of 100
                // gives 5000 ms.
                endPosition = (int) (rightX * 1000f / thumbnailView.getThumbnailWidth());
                startPosition = (int) (leftX * 1000f / thumbnailView.getThumbnailWidth());
                updateTimeText();
            }

            @Override
            public void onScrollEnd() {
            }
        });
        // Half of this width is the playhead x that every offset formula measures against.
        screenWidth = ScreenUtils.getDefaultDisplay((Context) this).getWidth();
        // Holds all seven subtitle views so that each translation loop moves them together with
        // the thumbnail view.
        subtitleViews = new ArrayList<>();
        SubtitleView subtitleView1 = findViewById(R.id.sub_view_1);
        SubtitleView subtitleView2 = findViewById(R.id.sub_view_2);
        SubtitleView subtitleView3 = findViewById(R.id.sub_view_3);
        SubtitleView subtitleView4 = findViewById(R.id.sub_view_4);
        SubtitleView subtitleView5 = findViewById(R.id.sub_view_5);
        SubtitleView subtitleView6 = findViewById(R.id.sub_view_6);
        SubtitleView subtitleView7 = findViewById(R.id.sub_view_7);
        subtitleView1.setText("第一句话...");
        subtitleView2.setText("第二句话...");
        subtitleView3.setText("第三句话...");
        subtitleView4.setText("第四句话...");
        subtitleView5.setText("第五句话...");
        subtitleView6.setText("第六句话...");
        subtitleView7.setText("第七句话...");
        subtitleViews.add(subtitleView1);
        subtitleViews.add(subtitleView2);
        subtitleViews.add(subtitleView3);
        subtitleViews.add(subtitleView4);
        subtitleViews.add(subtitleView5);
        subtitleViews.add(subtitleView6);
        subtitleViews.add(subtitleView7);
    }

    @Override
    public void initView() {
        loadingView = findViewById(R.id.exactor_loading);
        thumbnailView = findViewById(R.id.thumbnailView);
        timeText = findViewById(R.id.start_end_time_text);
        View rootLayout = findViewById(R.id.edit_layout);
        // Set on the root layout, so drags anywhere on the screen scroll the strip; taps are
        // hit-tested by bounds in ACTION_UP.
        rootLayout.setOnTouchListener(touchListener);
        subtitleLayer = findViewById(R.id.sub_percent);
        videoView = findViewById(R.id.video_view);
        playPauseIcon = findViewById(R.id.icon_play_pause);
        playPauseIcon.setOnClickListener(this);
        findViewById(R.id.back_out).setOnClickListener(this);
        findViewById(R.id.edit_save).setOnClickListener(this);
    }

    @Override
    public void onBatteryValue(int mBatteryValue, int isCharging) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_out:
                finish();
                break;
            case R.id.icon_play_pause:
                togglePlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Translation during the current drag: the finger delta added to baseScrollOffset. Example:
     * base -200 with a +50 px move gives -150.
     */
    private float scrollOffset = 0f;
    private float baseScrollOffset = 0f;//基准快照，保存一开始的偏移值

    /**
     * 获取thumbnail的onTouch事件
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://记录手指放下去的位置
                    touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    if (Math.abs(currentX - touchDownX) >= 10f) {//滑动距离要大于10，记为有手指滑动
                        hasMoved = true;
                    }
                    scrollOffset = currentX - touchDownX + baseScrollOffset;
                    // Largest allowed translation, where the left bitmap sits at the centre.
                    int endPoint = screenWidth / 2 - thumbnailView.getLeftBitmapX();
                    // Distance from the centre to the right bitmap; scrollOffset + startPoint
                    // below zero means the right bitmap has crossed the centre.
                    int startPoint = thumbnailView.getRightBitmapX() - screenWidth / 2;
                    if ((currentX - touchDownX) > 0) {
                        if (scrollOffset > endPoint) {

                            // The overshoot past endPoint, which is negative, is passed to the
                            // thumbnail view as a left-border change. endPoint is then recomputed
                            // from the new left bitmap x and scrollOffset is clamped to it.
                            thumbnailView.setBLeftScrollX(endPoint - scrollOffset);
                            endPoint = screenWidth / 2 - thumbnailView.getLeftBitmapX();
                            if (endPoint < scrollOffset) {
                                scrollOffset = endPoint;
                            }
                        }
                    } else {
                        if (scrollOffset + startPoint < 0) {
                            // Mirrors the rightward case: the overshoot moves the right border,
                            // then scrollOffset is clamped to -startPoint.
                            thumbnailView.setBRightScrollX(scrollOffset + startPoint);
                            startPoint = thumbnailView.getRightBitmapX() - screenWidth / 2;
                            if (scrollOffset + startPoint < 0) {
                                scrollOffset = -startPoint;
                            }
                        }
                    }
                    // Inverse of the handler's offset formula: it gives the pixel under the
                    // centre. With the same numbers, translation 250 gives 250 px, which is 2500
                    // ms.
                    float tempCurrentPosition = screenWidth / 2f - thumbnailView.getLeftBitmapX() + thumbnailView.getLeftInterval() - scrollOffset;
                    currentPosition = (int) (tempCurrentPosition * 1000f / thumbnailView.getThumbnailWidth());
                    updateTimeText();
                    // Applies the same steps as applyTranslation but leaves baseScrollOffset
                    // unchanged until ACTION_UP, so every move measures from where the drag began.
                    thumbnailView.setTranslationX(scrollOffset);
                    for (SubtitleView view : subtitleViews) {//遍历出所有的字幕view，并改变位置，这里的字幕view是SubtitleView
                        view.setTranslationX(scrollOffset);
                    }
                    thumbnailView.setLayoutTranslationX(scrollOffset);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!hasMoved) {
                        float motionX = event.getX();//获取当前手指的坐标
                        float motionY = event.getY();
                        int thumbnailLeft = thumbnailView.getLeft();
                        int thumbnailRight = thumbnailView.getRight();
                        int thumbnailTop = thumbnailView.getTop();
                        int thumbnailBottom = thumbnailView.getBottom();
                        // A tap inside the thumbnail view's layout bounds toggles its frame and
                        // clears the frame on every subtitle view.
                        if (motionX > thumbnailLeft && motionX < thumbnailRight && motionY > thumbnailTop && motionY < thumbnailBottom) {
                            thumbnailView.setShowFrame(!thumbnailView.getShowFrame());
                            for (SubtitleView view : subtitleViews) {
                                view.setShowFrame(false);
                            }
                        } else {
                            for (SubtitleView view : subtitleViews) {
                                // getLeft ignores translation, so the view's translation is added. The
                                // subtitleLayer origin is added to get root coordinates.
                                int viewLeft = (int) (subtitleLayer.getLeft() + view.getLeft() + view.getTranslationX());
                                int viewRight = (int) (subtitleLayer.getLeft() + view.getRight() + view.getTranslationX());
                                int viewTop = subtitleLayer.getTop() + view.getTop();
                                int viewBottom = subtitleLayer.getTop() + view.getBottom();
                                // A tapped subtitle view toggles its frame and clears the frames
                                // on the thumbnail view and on each other subtitle view.
                                if (motionX > viewLeft && motionX < viewRight && motionY > viewTop && motionY < viewBottom) {
                                    view.setShowFrame(!view.getShowFrame());
                                    thumbnailView.setShowFrame(false);
                                    for (SubtitleView subView : subtitleViews) {
                                        if (view != subView) {
                                            subView.setShowFrame(false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Ends a drag by making scrollOffset the new base, then seeks the video to
                        // the time under the centre, using the same formula as ACTION_MOVE.
                        baseScrollOffset = scrollOffset;
                        float newPosition = screenWidth / 2 - thumbnailView.getLeftBitmapX() + thumbnailView.getLeftInterval() - baseScrollOffset;
                        int seekPosition = (int) (newPosition * 1000f / thumbnailView.getThumbnailWidth());
                        videoView.seekTo(seekPosition);
                    }
                    hasMoved = false;
                    break;
                default:
                    break;
            }
            // Consuming ACTION_DOWN keeps ACTION_MOVE and ACTION_UP coming to this listener.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_edit_);
        // initData uses views that initView finds, and initPlayer needs the mediaFile that
        // initData reads, so the order matters.
        initView();
        initData();
        initPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when currentPosition is still 0 or has just been set
        // there by initPlayer.
        videoView.seekTo(currentPosition);
    }

    @Override
    protected void onDestroy() {
        playing = false;
        // A null token removes every pending message, including ticks and a late message 14.
        // playing is cleared first so that no tick is reposted.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化player
     */
    private void initPlayer() {
        videoView.setVideoPath(mediaFile.getFilePath());//设置视频路径
        // Does the same as pausePlayback except for the pause call, since playback has already
        // ended, then returns to the trim start.
        videoView.setOnCompletionListener((player) -> {
            playing = false;
            playPauseIcon.setImageResource(R.mipmap.icon_play);
            handler.removeMessages(MSG_PROGRESS);
            resetToStart();
        });//监听播放结束
        // Receives the handler, which treats message 14 as the end of extraction.
        subtitleHelper = new FrameExtractor(ActEdit_.this, mediaFile.getFilePath(), handler);//初始化subtitleHelper
        int videoDuration = (int) mediaFile.getDuration();
        currentPosition = 0;
        endPosition = videoDuration;
        updateTimeText();
        // Extraction waits until the video is prepared, so the loading view stays up until then.
        videoView.setOnPreparedListener((player) -> {
            subtitleHelper.extractFrames(videoDuration);//提取影片所有frame
        });
    }

    /**
     * 播放暂停切换
     */
    private void togglePlayback() {
        if (!playing) {//没有播放->播放
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * 重置到开始
     */
    private void resetToStart() {
        // Translation that puts the left bitmap at the centre; applyTranslation also stores it as
        // the new base.
        applyTranslation(screenWidth / 2 - thumbnailView.getLeftBitmapX());
        currentPosition = startPosition;
        updateTimeText();
        videoView.seekTo(startPosition);
    }

    /**
     * 应用位移
     * 务必保证thumbanilView 和 subtitle是一致的
     */
    private void applyTranslation(float translation) {
        thumbnailView.setTranslationX(translation);
        for (SubtitleView view : subtitleViews) {
            view.setTranslationX(translation);
        }
        thumbnailView.setLayoutTranslationX(translation);
        // Keeping the base in sync means the next drag or tick starts from this translation rather
        // than from an old one.
        baseScrollOffset = translation;
    }
}
