/*
 * D-pad focus navigation for TV layouts, built on the recording screen. Views are registered in
 * order and get consecutive indexes in focusViews. GROUP_TOP views form a top row, and a view in
 * group g joins a list whose first entry is g itself, so the group becomes active when the top-row
 * view at index g gains focus. onKeyDown passes keys to handleKeyNavigation, which moves
 * focusIndex through the top row or the active group and wraps at the ends. applyFocus then
 * requests focus and, for top-row views, rebuilds currentGroupIndexes and otherGroupIndexes.
 */
package com.torbelio.voice.mobile.base;

import android.view.KeyEvent;
import android.view.View;

import com.torbelio.voice.recording.ViewUtils;
import com.solvifen.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>描述：</b> 电视端分组聚焦基类<br/>
 */
public abstract class BaseTVActivity extends BaseRecordActivity
        implements View.OnFocusChangeListener {

    /**
     * GROUP_TOP puts a view in the top row and group numbers from 0 up form groups.
     * GROUP_REGISTERED, like any other negative value, gives the view only an index.
     */
    public static final int GROUP_TOP = -1;

    public static final int GROUP_REGISTERED = -2;

    // 使用最朴素的两个集合管理焦点
    private List<View> focusViews = new ArrayList<>();
    /**
     * Top-row views and their focusViews indexes, added together by registerFocusView.
     */
    private List<View> topViews = new ArrayList<>();
    private List<Integer> topIndexes = new ArrayList<>();
    // 注册的改变索引，管理一下
    private List<Integer> currentGroupIndexes = new ArrayList<>();
    /**
     * currentGroupIndexes holds the whole active group, with the group number as its first entry.
     * otherGroupIndexes holds only the members outside the top row.
     */
    private List<Integer> otherGroupIndexes = new ArrayList<>();
    // 加一个Map来管理左右响应
    private Map<Integer, List<Integer>> groupMap = new HashMap<>(8);

    // 这些筛选用
    private int focusIndex = 0;
    /**
     * Whether focusIndex is a top-row index; recomputed by applyFocus.
     */
    private boolean inTopRow = false;

    // 这个用来管理焦点次序
    private int nextIndex = 0;

    // 优先级区分
    // 这个声明处理按键
    private boolean handleKeyNavigation(int keyCode) {
        // Focus is only steered while one of the registered views holds it.
        boolean hasFocus = false;
        for (View view : focusViews) {
            if (view.isFocused()) {
                hasFocus = true;
                break;
            }
        }
        if (hasFocus) {
            if (inTopRow) {
                // In the top row, up and down step backward and forward through topIndexes, while
                // left and right both step forward through currentGroupIndexes.
                if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                    // 焦点上移
                    moveFocusInGroup(focusViews, topIndexes, false);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                    moveFocusInGroup(focusViews, currentGroupIndexes, true);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                    // 下移
                    moveFocusInGroup(focusViews, topIndexes, true);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                    // 当前向右
                    moveFocusInGroup(focusViews, currentGroupIndexes, true);
                    return true;
                }
            } else {
                // Outside the top row, up and down cycle through the group's non-top members. Left
                // and right return to the group's first entry; with currentGroupIndexes empty
                // they do nothing.
                if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                    moveFocusInGroup(focusViews, otherGroupIndexes, false);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                    if (!currentGroupIndexes.isEmpty())
                        setFocusIndex(currentGroupIndexes.get(0));
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                    moveFocusInGroup(focusViews, otherGroupIndexes, true);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                    if (!currentGroupIndexes.isEmpty())
                        setFocusIndex(currentGroupIndexes.get(0));
                    return true;
                }
            }
        } else {
            // With no registered view focused, the first candidate found from 0 gets focus. False
            // is still returned, so onKeyDown also passes the key to the default handling.
            if (null == focusViews || focusViews.isEmpty())
                return false;
            focusIndex = ViewUtils.findNextVisible(topViews.isEmpty() ?
                    focusViews : topViews, currentGroupIndexes, 0);
            applyFocus(focusViews.get(focusIndex));
        }
        return false;
    }

    public int collectRecordStartInfo() {
        return focusIndex;
    }

    // 目前是注册到view的
    public void registerFocusView(View view, int group) {
        // This replaces any focus listener the view already had.
        view.setOnFocusChangeListener(this);
        // 聚焦集合添加
        focusViews.add(view);
        // 根据优先级分开存储，这个是给动态获取可使用的view
        if (GROUP_TOP == group) {
            // 顶部优先集合
            topViews.add(view);
            // 及顶部索引
            topIndexes.add(nextIndex);
        } else if (group >= 0) {
            // 这个是业务组
            if (!groupMap.containsKey(group)) {
                // 新建子集合
                List<Integer> items = new ArrayList<>();
                // 存储组
                items.add(group);
                // 注册元素
                groupMap.put(group, items);
            }
            // 直接添加
            groupMap.get(group).add(nextIndex);
        }
        // Example: registering A as GROUP_TOP, then B and C in group 0, gives topIndexes [0] and
        // groupMap {0: [0, 1, 2]}. Focusing A then makes currentGroupIndexes [0, 1, 2] and
        // otherGroupIndexes [1, 2].
        nextIndex++;
    }

    // 判断这个索引结果是顶部集合否
    public boolean isTopIndex(int focusIndex) {
        return !topIndexes.isEmpty() && topIndexes.contains(focusIndex);
    }

    public void setFocusIndex(int index) {
        if (null == focusViews || focusViews.isEmpty())
            return;
        // Out-of-range indexes are clamped: with four views, 10 becomes 3 and -2 becomes 0.
        if (index < 0)
            index = 0;
        if (index > focusViews.size() - 1)
            index = focusViews.size() - 1;
        focusIndex = index;
        applyFocus(focusViews.get(index));
    }

    private void applyFocus(View v) {
        // inTopRow is refreshed first, so the next key press takes the branch that fits the new
        // index.
        inTopRow = isTopIndex(focusIndex);
        ViewUtils.requestFocusable(v);
        updateGroupIndexes(focusIndex);
    }

    public void moveFocusVertically(boolean next) {
        handleKeyNavigation(next ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != focusViews)
            focusViews.clear();
        if (null != topViews)
            topViews.clear();
        if (null != currentGroupIndexes)
            currentGroupIndexes.clear();
        if (null != otherGroupIndexes)
            otherGroupIndexes.clear();
        if (null != topIndexes)
            topIndexes.clear();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the focus appearance is updated here; focusIndex is not changed.
        ViewUtils.setFocusState(v, hasFocus);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKeyNavigation(keyCode))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null == focusViews || focusViews.isEmpty())
            return;
        // The group lists are emptied first, so after applyFocus they hold a group only if the
        // chosen index is a top-row view with a matching group.
        currentGroupIndexes.clear();
        otherGroupIndexes.clear();
        // 适配首次获取焦点
        focusIndex = ViewUtils.findNextVisible(topViews.isEmpty() ?
                focusViews : topViews, currentGroupIndexes, 0);
        applyFocus(focusViews.get(focusIndex));

    }

    public void registForcusListener(View view) {
        registerFocusView(view, GROUP_REGISTERED);
    }

    // 在上侧view中聚焦后，处理优先级返回相关集合处理
    protected void updateGroupIndexes(int currentIndex) {
        LogUtils.error("BaseTVActivity", "onAfterFocusModify:currentIndex = " + currentIndex);
        if (topIndexes.isEmpty())
            return;
        // A non-top index leaves both lists as they are. onFocusIndexChanged runs for every
        // top-row index, including one without a group.
        if (topIndexes.contains(currentIndex)) {
            // 优先集合中responseIndex比较所在组索引
            if (!groupMap.isEmpty() && groupMap.containsKey(currentIndex)) {
                List<Integer> list = groupMap.get(currentIndex);
                currentGroupIndexes.clear();
                otherGroupIndexes.clear();
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    int index = list.get(i);
                    currentGroupIndexes.add(index);
                    if (!isTopIndex(index))
                        otherGroupIndexes.add(index);
                }
            }
            onFocusIndexChanged(currentIndex);
        }
    }

    // 重写这个方法，可以返回具体索引
    protected void onFocusIndexChanged(int currentIndex) {

    }

    /**
     * The focusViews parameter shadows the field, and s is the last index. A move past either end
     * wraps: with five views, next from 4 searches from 0 and previous from 0 searches from 4. The
     * index that ViewUtils finds within indexes becomes focusIndex.
     */
    private void moveFocusInGroup(List<View> focusViews, List<Integer> indexes,
                                  boolean isNext) {
        // 当前落点
        int currentIndex = focusIndex;
        // 总集合
        int s = focusViews.size() - 1;
        if (isNext) {
            if (currentIndex < s) {
                focusIndex = ++currentIndex;
                focusIndex = ViewUtils.findNextVisible(focusViews, indexes, focusIndex);
            } else if (currentIndex == s) {
                // 已经是尽头部拉回
                focusIndex = ViewUtils.findNextVisible(focusViews, indexes, 0);
            }
        } else {
            if (currentIndex > 0) {
                focusIndex = --currentIndex;
                focusIndex = ViewUtils.findPrevVisible(focusViews, indexes, focusIndex);
            } else if (currentIndex == 0) {
                // 已经是尽头部拉回
                focusIndex = ViewUtils.findPrevVisible(focusViews, indexes, s);
            }
        }
        applyFocus(focusViews.get(focusIndex));
    }
}
