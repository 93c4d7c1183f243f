/*
 * Lists saved recordings from RecordingRepository in a swipeable pull-to-refresh list and lets the
 * user share them, export them with subtitles, or delete them, either one at a time by swipe or in
 * bulk through a select mode. workList is filled by a repository query: on a background thread at
 * creation, and on the calling thread on refresh and resume. Every change then sends a message to
 * handler, which pushes workList into the adapter and closes the list's refresh and load
 * indicators. skipNextReload makes the first onResume after onCreate skip the reload that
 * loadWorks has already started. onCreate must run initTitleBar before initView, because
 * setSelectMode, called at the end of initView, uses the title bar views.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelio.library.ui.views.SwipePullToRefreshListView;
import com.torbelio.library.ui.views.swipemenulistview.SwipeMenuCreator;
import com.torbelio.library.ui.views.swipemenulistview.SwipeMenuItem;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.torbelio.subtitle.SubtitleExporter;
import com.torbelio.voice.adapter.FileListAdapter;
import com.solvifen.util.ResourceUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.torbelio.voice.mobile.widget.dialogs.SelectDialog;
import com.torbelio.voice.wifi.WIFIAccomActivity;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.util.DisplayUtils;
import com.solvifen.util.ToastUtil;
import com.solvifen.util.WakeLockManager;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.swiss.core.util.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActWorks extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult for results that carry a file path to remove or a
     * change to refresh.
     */
    public static final int REQUEST_DETAIL = 5001;
    /**
     * Rows per page, used only by updateLoadState to decide whether the list may load more.
     */
    private static final int PAGE_SIZE = 10;
    private ImageView leftIcon;
    private TextView leftText;
    private ImageView rightIcon;
    private TextView rightText;
    private SwipePullToRefreshListView listView;
    private FileListAdapter adapter;
    /**
     * The shown recordings, replaced wholesale by each repository query; a removal here reaches
     * the screen only after a handler message or setFileData.
     */
    private List<FileBean> workList = new ArrayList<>();
    private View deleteLayout;
    private TextView deleteButton;
    /**
     * True while the bulk-select UI is shown; onBackCode uses it to leave that mode instead of
     * closing the screen.
     */
    private boolean selectMode;
    private View rightLayout;
    private View loadingLayout;
    private SwipeMenuItem shareMenuItem;
    private SwipeMenuItem deleteMenuItem;
    private TextView loadingTip;
    /**
     * Set by loadWorks and cleared by every onResume, so only the onResume that directly follows
     * loadWorks skips its reload.
     */
    private boolean skipNextReload;
    private View wifiLayout;
    // 当前页码
    private int pageIndex = 0;

    private String selectedPath;
    private File cacheFile;
    private File tempFile;

    /**
     * Any message refreshes the adapter and ends the list's pull and load-more state 800 ms later.
     * Message 0, sent after the first load or a removal from a detail result, also resets paging,
     * tells the user when the list is empty and may hide the select icon.
     */
    Handler handler = new WeakHandler<ActWorks>(this) {

        @Override
        public void handleMessage(final Message msg, final ActWorks act) {
            // Messages that arrive before initView has created the adapter are dropped.
            if (act.adapter == null) {
                return;
            }

            if (msg.what == 0) {
                pageIndex = 0;
                if (workList.isEmpty()) {
                    ToastUtil.showResourceShort(R.string.str_tip_no_works);

                    // The repository is queried again instead of relying on the empty list, so the
                    // select icon is hidden only when no recordings exist at all.
                    if (RecordingRepository.getInstance().queryAll().size() == 0) {
                        rightIcon.setVisibility(View.GONE);
                    }
                }
                updateLoadState();
            }

            act.adapter.setFileData(act.workList, act.workList);
            // Header reset and load completion run on this handler 800 ms after the data swap.
            handler.postDelayed(() -> {
                listView.resetHeader();
                listView.onLoadComplete();
            }, 800);
        }

    };

    /**
     * Marks the list fully loaded when the next page would reach past the data. With pageIndex 0
     * and 7 works, 10 > 7, so load-more is turned off; with 25 works it stays on. At page 0 the
     * flag is cleared first, so a list that has grown can load again.
     */
    private void updateLoadState() {
        if (pageIndex * PAGE_SIZE == 0) {
            listView.setLoadFull(false);
        }
        if ((pageIndex + 1) * PAGE_SIZE > workList.size()) {
            int sum = workList.size();
            listView.setLoadFull(true);
        }
    }

    // 删除文件
    private void deleteSelected() {
        final List<FileBean> selectedFiles = adapter.getSelectedFiles();
        // An empty selection only shows a toast; no dialog appears.
        if (selectedFiles.size() > 0) {
            CommonDialog.showDangerDialog(mActivity, null, getString(R.string.str_delete_file), view -> {
                loadingLayout.setVisibility(View.VISIBLE);
                // Repository deletes run off the UI thread; the list, adapter and views are
                // touched only inside runOnUiThread.
                new Thread(() -> {
                    for (final FileBean file : selectedFiles) {
                        RecordingRepository.getInstance().deleteRecording(file.getId());
                    }

                    runOnUiThread(() -> {
                        workList.removeAll(selectedFiles);
                        adapter.setFileData(workList, workList);
                        loadingLayout.setVisibility(View.GONE);
                        ToastUtil.showTextShort(getString(R.string.str_delete_success));
                        // Message 1 refreshes the adapter once more and ends any pending pull or
                        // load indicator.
                        handler.sendEmptyMessage(1);
                        // Leaving select mode also resets the select-all label and the delete
                        // count.
                        setSelectMode(false);
                        rightLayout.setVisibility(workList.size() == 0 ? View.GONE : View.VISIBLE);
                    });
                }).start();
            });

            // Tracked when the confirmation dialog is shown, whether or not the user confirms.
            EventTracker.trackEvent(this, "event_clips_video_batch_delete");
        } else {
            ToastUtil.showTextShort(getString(R.string.delete_file_is_null));
        }
    }

    /**
     * 重新加载数据库，更新列表
     */
    private void reloadWorks() {
        // Queries on the calling thread; called from onResume and from the pull-to-refresh and
        // load-more listeners.
        workList = RecordingRepository.getInstance().queryAll();
        updateLoadState();
        handler.sendEmptyMessage(1);
    }

    private void initTitleBar() {
        ((TextView) ApiUtils.findViewInActivity(mActivity, R.id.tv_title)).setText(R.string.str_file_list);
        leftIcon = ApiUtils.findViewInActivity(mActivity, R.id.iv_left);
        leftText = ApiUtils.findViewInActivity(mActivity, R.id.tv_left);
        rightIcon = ApiUtils.findViewInActivity(mActivity, R.id.iv_right);
        rightText = ApiUtils.findViewInActivity(mActivity, R.id.tv_right);
        rightLayout = ApiUtils.findViewInActivity(mActivity, R.id.pll_right);
        loadingLayout = ApiUtils.findViewInActivity(mActivity, R.id.works_loading);
        loadingTip = ApiUtils.findViewInActivity(mActivity, R.id.tv_loading_tip);
        wifiLayout = ApiUtils.findViewInActivity(mActivity, R.id.pll_wifi_trans);
        loadingTip.setVisibility(View.VISIBLE);
        // In this screen the loading overlay is shown only during deletions, so its tip text is
        // fixed to the deleting message.
        loadingTip.setText(getString(R.string.deleting));

        leftIcon.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        rightText.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
    }

    @Override
    public void initView() {
        listView = ApiUtils.findViewInActivity(mActivity, R.id.splv_listview);
        adapter = new FileListAdapter(mActivity, new FileListAdapter.FileSelectListener() {

            @Override
            public void onSelectAllChanged(boolean isSelectedAll) {
                leftText.setSelected(isSelectedAll);
                leftText.setText(ResourceUtils.getStringById(isSelectedAll ? R.string.select_all_cancel : R.string.select_all));
                // The count comes from the adapter because this callback reports only the
                // all-selected flag.
                deleteButton.setText(String.format(getString(R.string.delete), adapter.getSelectedFiles().size()));
            }

            @Override
            public void onSelectCountChanged(int selectCount) {
                deleteButton.setText(String.format(getString(R.string.delete), selectCount));
            }

            @Override
            public void onFileDeleteRequest(FileBean file) {
                // Deletes on the calling thread, while the swipe and bulk deletes use a worker
                // thread.
                RecordingRepository.getInstance().deleteRecording(file.getId());
                workList.remove(file);
                handler.sendEmptyMessage(1);
                ToastUtil.showResourceShort(R.string.str_delete_success);
                // The right side of the title bar is hidden once nothing is left to select.
                rightLayout.setVisibility(workList.size() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Starts the background load before the adapter is attached; the handler fills the adapter
        // when the query returns.
        loadWorks();
        listView.setAdapter(adapter);
        initSwipeMenu();

        // Both pull-to-refresh and load-more reload the full repository list, so paging affects
        // only the load-full flag.
        listView.setOnRefreshListener(() -> reloadWorks());
        listView.setOnLoadListener(() -> reloadWorks());

        deleteLayout = ApiUtils.findViewInActivity(mActivity, R.id.ll_delete);
        deleteLayout.setOnClickListener(this);
        deleteButton = ApiUtils.findViewInActivity(mActivity, R.id.tv_delete);
        deleteButton.setText(String.format(getString(R.string.delete), 0));
        deleteButton.setOnClickListener(this);
        // Must run after deleteLayout and deleteButton are assigned, since setSelectMode updates
        // both.
        setSelectMode(false);

    }

    /**
     * 初始化滑动菜单以及点击事件
     */
    public void initSwipeMenu() {
        // Menu items are built once and reused for every row. The order in which they are added
        // sets the index seen by the click listener: share is 0 and delete is 1.
        SwipeMenuCreator creator = menu -> {
            if (deleteMenuItem == null) {
                deleteMenuItem = new SwipeMenuItem(mActivity);
                deleteMenuItem.setBackground(R.mipmap.icon_delete);
                deleteMenuItem.setIcon(ResourceUtils.getDrawableById(R.drawable.selector_swip_item_red));
                deleteMenuItem.setIconSize(DisplayUtils.dpToPxInt(50));
            }

            if (shareMenuItem == null) {
                shareMenuItem = new SwipeMenuItem(mActivity);
                shareMenuItem.setBackground(R.mipmap.icon_sent);
                shareMenuItem.setIcon(ResourceUtils.getDrawableById(R.drawable.selector_swip_item));
                shareMenuItem.setIconSize(DisplayUtils.dpToPxInt(50));
            }

            menu.addMenuItem(shareMenuItem);
            menu.addMenuItem(deleteMenuItem);
        };
        // set creator
        listView.setMenuCreator(creator);
        // handle menu item clicks
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            // The swiped row's position is used directly as an index into workList.
            final FileBean bean = workList.get(position);

            // Share is offered only while the recording file is still on disk; otherwise the user
            // can drop the stale database entry.
            if (index == 0) {
                if (new File(bean.getFilePath()).exists()) {
                    showFileOptions(bean);
                } else {
                    CommonDialog.showTwoButtonDialog(mActivity, "", getString(R.string.str_file_delete_or_move_tip),
                            getString(R.string.str_file_delete_or_move_comfirm), getString(R.string.cancel), view -> {
                                // 文件不存在先直接删除数据库
                                RecordingRepository.getInstance().deleteRecording(bean.getId());
                                workList.remove(bean);
                                handler.sendEmptyMessage(1);
                                ToastUtil.showResourceShort(R.string.str_delete_success);
                                rightLayout.setVisibility(workList.size() == 0 ? View.GONE : View.VISIBLE);
                            });
                }

            } else if (index == 1) {
                // After confirmation the repository delete runs on a worker thread and the list
                // update returns to the UI thread, as in deleteSelected.
                CommonDialog.showDangerDialog(mActivity, null, getString(R.string.str_delete_file), view -> {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new Thread(() -> {
                        RecordingRepository.getInstance().deleteRecording(bean.getId());
                        runOnUiThread(() -> {
                            workList.remove(bean);
                            adapter.setFileData(workList, workList);
                            loadingLayout.setVisibility(View.GONE);
                            handler.sendEmptyMessage(1);
                            ToastUtil.showResourceShort(R.string.str_delete_success);
                            rightLayout.setVisibility(workList.size() == 0 ? View.GONE : View.VISIBLE);
                            EventTracker.trackEvent(this, "event_clips_video_delete");
                        });
                    }).start();
                });
            }
            return false;
        });
    }

    @Override
    public void onBatteryValue(int batteryValue, int domainId) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_DETAIL: {
                if (workList == null) {
                    return;
                }
                final String clearObj = data.getStringExtra("key_basic");
                final String deleteObj = data.getStringExtra("key_obj");
                // key_basic names a file path to drop from the list. The loop breaks right after
                // removing, so the for-each iterator never advances over the changed list, which
                // would throw ConcurrentModificationException.
                if (!TextUtils.isEmpty(clearObj)) {
                    for (final FileBean file : workList) {
                        if (clearObj.equals(file.getFilePath())) {
                            workList.remove(file);
                            // Message 0 also re-checks the empty state and paging after the
                            // removal.
                            handler.sendEmptyMessage(0);
                            break;
                        }
                    }

                }
                // key_obj only triggers a refresh of the current list; nothing is removed here.
                if (!TextUtils.isEmpty(deleteObj)) {
                    handler.sendEmptyMessage(1);
                }
                break;
            }

            case 3006:
                selectedPath = data.getStringExtra("key_basic");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackCode() {
        // Back first leaves select mode; only a second back closes the screen.
        if (selectMode) {
            setSelectMode(false);
        } else {
            super.onBackCode();
        }
    }

    @Override
    public void onClick(final View v) {
        // tv_left toggles select-all and the adapter's callback then updates the labels; iv_right
        // enters select mode and tv_right leaves it.
        switch (v.getId()) {
            case R.id.iv_left:
                onBackCode();
                break;
            case R.id.tv_left:
                adapter.toggleSelectAll();
                break;
            case R.id.iv_right:
                setSelectMode(true);
                break;
            case R.id.tv_right:
                setSelectMode(false);
                break;
            case R.id.tv_delete:
                deleteSelected();
                break;
            case R.id.pll_wifi_trans: {
                EventTracker.trackSettingsWifi(this);
                EventTracker.trackEvent(this, "event_wifi_transfer");
                startActivity(new Intent(mActivity, WIFIAccomActivity.class));
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_works);
        initTitleBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped once after onCreate, because loadWorks has already started the same query.
        if (!skipNextReload) {
            // reloadWorks refreshes at once; after that the list is queried again, paging is
            // reset, and the load state and a refresh are posted through the handler.
            reloadWorks();
            pageIndex = 0;
            workList = RecordingRepository.getInstance().queryAll();
            // The worker thread only posts to the handler, so updateLoadState and the refresh both
            // run on the handler's thread.
            new Thread(() -> {
                handler.post(() -> updateLoadState());
                handler.sendEmptyMessage(1);
            }).start();
        }
        skipNextReload = false;
    }

    public void loadWorks() {
        // Set before the thread starts so that the onResume following onCreate sees it.
        skipNextReload = true;
        new Thread(() -> {
            workList = RecordingRepository.getInstance().queryAll();
            // Message 0 rather than 1, so the empty-list toast and the paging reset run after the
            // first load.
            handler.sendEmptyMessage(0);
        }).start();
    }

    @SuppressLint("ResourceAsColor")
    private void setSelectMode(boolean enable) {
        wifiLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
        selectMode = enable;
        adapter.setSelectMode(enable);
        leftIcon.setVisibility(enable ? View.GONE : View.VISIBLE);
        leftText.setVisibility(enable ? View.VISIBLE : View.GONE);
        rightIcon.setVisibility(enable ? View.GONE : View.VISIBLE);
        rightText.setVisibility(enable ? View.VISIBLE : View.GONE);
        leftText.setTextColor(ResourceUtils.getColorById(R.color.color_font_black_dark));
        leftText.setText(ResourceUtils.getStringById(R.string.select_all));
        deleteLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        listView.setMenuEnable(!enable);
        deleteButton.setText(String.format(getString(R.string.delete), adapter.getSelectedFiles().size()));
    }

    private void showFileOptions(FileBean bean) {
        // Without a subtitle file on disk, the recording is shared directly and no choice dialog
        // appears.
        File subtitleFile = new File(bean.getSubtitlePath());
        if (!subtitleFile.exists()) {
            shareFile(bean.getFilePath());
            EventTracker.trackEvent(this, "event_clips_video_share");
            return;
        }

        // Videos offer the original, an mp4 exported with the subtitles, or the subtitle file;
        // other recordings offer the file or the subtitle file. The position passed to the
        // callback picks the option.
        if (bean.isVideo()) {
            SelectDialog.showSelectDialog(mActivity, getString(R.string.save_file),
                    8, -1, (postion, msg) -> {
                        switch (postion) {
                            case 0:
                                shareFile(bean.getFilePath());
                                break;
                            case 1: {
                                // An mp4 already on disk is shared as it is; otherwise it is
                                // exported first and CompositeCallback shares it when the export
                                // completes.
                                if (new File(bean.getMp4Path()).exists())
                                    shareFile(bean.getMp4Path());
                                else {
                                    // The wake lock taken here is released in
                                    // CompositeCallback.onComplete or onError.
                                    WakeLockManager.getInstance().acquireWakeLock(mActivity);
                                    final CommonDialog progDialog = CommonDialog.showProgressDialog(mActivity,
                                            getString(R.string.composite_title), 100);

                                    SubtitleExporter exporter = new SubtitleExporter(mActivity);
                                    // The callback holds this export's progress dialog and bean,
                                    // so its progress and final share go to this export.
                                    exporter.setListener(new CompositeCallback(this, progDialog, bean));
                                    exporter.exportWithSubtitles(bean.getFilePath(),
                                            bean.getFrameType(),
                                            bean.getSubtitlePath(), bean.getMp4Path(), bean.getSubtitleTextSize(),
                                            bean.getSubtitleTextColor(),
                                            bean.getSubtitlePosition());
                                }
                                break;
                            }
                            case 2: {
                                shareFile(bean.getSubtitlePath());
                                break;
                            }
                            default:
                                break;
                        }
                    });
        } else {
            SelectDialog.showSelectDialog(mActivity, getString(R.string.save_file),
                    9, -1, (postion, msg) -> {
                        switch (postion) {
                            case 0:
                                shareFile(bean.getFilePath());
                                break;
                            case 1: {
                                shareFile(bean.getSubtitlePath());
                                break;
                            }
                            default:
                                break;
                        }
                    });
        }
    }

    /**
     * Package-private so that the export callbacks can share the finished mp4 through the
     * activity.
     */
    final void shareFile(String filePath) {
        File sfile = new File(filePath);
        MediaFileUtils.shareFile(mActivity, sfile);
    }
}
