/*
 * Shows a floating overlay window that lists script files, added straight through WindowManager
 * and not inside an activity. create must run first: it adds the view, builds the list and sizes
 * the window. show makes the window visible and reloads the list, hide only sets it GONE, and
 * dismiss also removes the view from WindowManager. reloadList gathers every file under
 * StoragePaths.linesDir, newest first, and passes their paths to LineListAdapter.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineListWindow {
    private final Context context;
    /**
     * Kept apart from view visibility: hide(false) makes the view GONE but leaves this true, so
     * callers can tell which window should come back.
     */
    private boolean isShowing = false;
    private WindowManager windowManager;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayoutManager layoutManager;
    private LineListAdapter adapter;
    private View addButton;

    public LineListWindow(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    private int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Passing true dims the button to 40% alpha and disables it; false restores and enables it.
     */
    public void updateAddButton(boolean enabled) {
        addButton.setAlpha(enabled ? 0.4f : 1f);
        addButton.setEnabled(!enabled);
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void reloadList() {
        List<File> files = listSortedFiles(StoragePaths.linesDir);
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        adapter.setFilePaths(paths);
        // Scrolls so that the selected row, restored from prefs by setFilePaths, is on screen.
        layoutManager.scrollToPosition(adapter.getSelectedPosition());
    }

    public void show() {
        isShowing = true;
        rootView.setVisibility(View.VISIBLE);
        reloadList();
    }

    public void dismiss() {
        hide(true);
        windowManager.removeView(rootView);
    }

    /**
     * Portrait gives full screen width, height at 70% of it, and y at the screen height, e.g.
     * 1080×2340 gives width 1080, height 756, y 2340. Landscape uses the screen height, then the
     * short side, for x and width: 2340×1080 gives x 1080, width 1080, height 756.
     */
    public void updatePosition() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.x = 0;
            layoutParams.y = getScreenHeight();
            layoutParams.width = getScreenWidth();
            layoutParams.height = (int) (getScreenWidth() * 0.7f);
        } else {
            layoutParams.x = getScreenHeight();
            layoutParams.y = 0;
            layoutParams.width = getScreenHeight();
            layoutParams.height = (int) (getScreenHeight() * 0.7f);
        }
        // updateViewLayout needs a view that is already added, so create calls this only after
        // addView.
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @SuppressLint("InflateParams")
    public void create() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = View.inflate(context, R.layout.teleprompter_list_layout, null);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows below, and
        // FLAG_NOT_FOCUSABLE keeps key events and the keyboard away from it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(rootView, layoutParams);
        initViews(rootView);
        updatePosition();
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void initViews(View view) {
        addButton = view.findViewById(R.id.add);
        adapter = new LineListAdapter(context);
        // Vertical scrolling is blocked while the adapter is swiping a row, so the list does not
        // take over a sideways drag.
        layoutManager = new LinearLayoutManager(context){
            @Override
            public boolean canScrollVertically() {
                return !adapter.isSwiping();
            }
        };
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(20);

        view.findViewById(R.id.back).setOnClickListener(this::onClick);
        addButton.setOnClickListener(this::onClick);
    }

    public void hide(boolean reset) {
        if (reset) {
            isShowing = false;
        }
        rootView.setVisibility(View.GONE);
    }

    @SuppressLint("NonConstantResourceId")
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:  // 创建文件
                String dateTime = MediaFileUtils.getDateTimeFileName();
                // The path is built by plain concatenation, so linesDir must end with a separator;
                // no file is created here, only its path is passed to the editor.
                File file = new File(StoragePaths.linesDir + dateTime + ".txt");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(context, LineEditingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("line_edit_title", context.getString(R.string.create_lines));
                intent.putExtra("line_file_path", file.getAbsolutePath());
                context.startActivity(intent);
                EventTracker.trackTeleCreate(context);
                break;
            case R.id.back:
                // hide(true) clears isShowing, so the window is not treated as one to restore.
                hide(true);
                EventTracker.trackTeleSelectClose(context);
                break;
        }
    }

    private List<File> listSortedFiles(String path) {
        List<File> fileList = collectFiles(path, new ArrayList<>());
        // Sorting by lastModified in descending order puts the most recently changed file first.
        if (fileList.size() > 0) {
            Collections.sort(fileList, (lhsFile, rhsFile) -> Long.compare(rhsFile.lastModified(),
                    lhsFile.lastModified()));
        }
        return fileList;
    }

    /**
     * Walks subdirectories recursively and appends every non-directory entry to fileList, which it
     * also returns; a path that is not a directory, or can't be listed, leaves the list unchanged.
     */
    public static List<File> collectFiles(String dirPath, List<File> fileList) {
        File dirFile = new File(dirPath);
        if (dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files == null) {
                return fileList;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

}
