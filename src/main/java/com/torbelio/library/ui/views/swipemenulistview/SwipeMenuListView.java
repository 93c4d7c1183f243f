/*
 * Wraps the caller's adapter so every row is a SwipeRow: the adapter's view on top and a menu row
 * parked off the right edge. Touches go through dispatchTouchEvent, which records the down point
 * and the row under it and closes any other open row. Next, onInterceptTouchEvent takes over a
 * mostly horizontal drag from the row's children, and onTouchEvent slides the row with the finger
 * and snaps it open or shut on release. The fields touchedRow, openRow, downX/downY and swiping
 * carry one gesture's state across these methods, and openRow holds the single row left open.
 */
package com.torbelio.library.ui.views.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left to show a menu built by a SwipeMenuCreator. Tapping a menu
 * item reports the row's adapter position and the item's index to the OnMenuItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open, false to close it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Called only when a new SwipeRow is built, so a change here reaches only rows created
     * afterwards, not recycled ones.
     */
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private boolean menuEnabled = true;
    /**
     * Distance in pixels a finger must move sideways before the move counts as a swipe.
     */
    private final int touchSlop;

    /**
     * The SwipeRow under the last ACTION_DOWN, or null when the touch landed on empty space or on
     * a row that isn't a SwipeRow.
     */
    private SwipeRow touchedRow;
    private SwipeRow openRow;
    private float downX;
    private float downY;
    /**
     * True from the moment a drag is judged horizontal until it is released.
     */
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setMenuEnable(boolean enabled) {
        menuEnabled = enabled;
        if (!enabled) {
            closeMenu();
        }
    }

    /** Wraps each row of the adapter in a layout that carries its swipe menu. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new wrapper is made on every call; null is passed through unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void closeMenu() {
        if (openRow != null) {
            // The row jumps shut, since slideTo sets the translation directly without animating.
            openRow.slideTo(0);
            openRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture only once it has moved more than touchSlop sideways and more sideways
        // than vertically; dx = 30, dy = 10 with a slop of 16 is taken. Returning true sends the
        // rest of the gesture to onTouchEvent and cancels it for the child.
        if (menuEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE && touchedRow != null
                && Math.abs(ev.getX() - downX) > touchSlop
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            // pointToPosition gives INVALID_POSITION (−1) when no row is under the finger, which
            // makes the index negative, so getChildAt returns null and touchedRow becomes null.
            View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
            // Touching a different row or empty space closes the open menu, while touching the
            // open row leaves it open so it can be dragged shut.
            if (openRow != null && openRow != touchedRow) {
                closeMenu();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!menuEnabled || touchedRow == null) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Swipe detection is repeated here for gestures the ListView handles itself, which
                // reach onTouchEvent without passing through onInterceptTouchEvent.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                }
                if (swiping) {
                    // An open row starts the drag from fully open; with a 160px menu and dx = +60,
                    // that gives slideTo(−100).
                    float start = touchedRow == openRow ? -touchedRow.menuWidth() : 0;
                    touchedRow.slideTo(start + dx);
                    // Consuming the move keeps the ListView from scrolling while the row slides.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Opens when more than half of the menu is showing, else closes.
                    if (-touchedRow.offset() > touchedRow.menuWidth() / 2f) {
                        touchedRow.slideTo(-touchedRow.menuWidth());
                        // Any other open row was already closed on ACTION_DOWN, so only one row is
                        // ever recorded as open.
                        openRow = touchedRow;
                    } else {
                        touchedRow.slideTo(0);
                        if (openRow == touchedRow) {
                            openRow = null;
                        }
                    }
                    // A cancel copy lets the ListView end its own handling of the gesture, so the
                    // release isn't also taken as a tap on the row; the obtained event is then
                    // recycled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** One list row: the adapter's view on top and the menu clipped off its right edge. */
    private class SwipeRow extends FrameLayout {
        final SwipeMenu menu;
        final LinearLayout menuView;
        View contentView;
        /**
         * Adapter position, updated each time getView binds the row; the click listener reads it
         * when clicked, so a recycled row reports its current position.
         */
        int position;

        SwipeRow(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                menuView.addView(createItemView(menu.getMenuItems().get(i), i));
            }
            // Gravity END puts the menu at the right, and slideTo's translation then pushes it
            // past the edge while closed.
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        private View createItemView(SwipeMenuItem item, int index) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.getBackground());
            // Width falls back from the item's width to its icon size, then to 80dp.
            int width = item.getWidth() > 0 ? item.getWidth() : item.getIconSize() > 0 ? item.getIconSize() : dp(80);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(item.getIcon());
                int size = item.getIconSize() > 0 ? item.getIconSize() : LinearLayout.LayoutParams.WRAP_CONTENT;
                itemView.addView(icon, new LinearLayout.LayoutParams(size, size));
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(getContext());
                title.setText(item.getTitle());
                title.setGravity(Gravity.CENTER);
                if (item.getTitleSize() > 0) {
                    title.setTextSize(item.getTitleSize());
                }
                // A colour of 0 leaves the TextView's default colour.
                if (item.getTitleColor() != 0) {
                    title.setTextColor(item.getTitleColor());
                }
                itemView.addView(title);
            }
            itemView.setOnClickListener(v -> {
                boolean keepOpen = menuItemClickListener != null
                        && menuItemClickListener.onMenuItemClick(position, menu, index);
                // Without a listener the menu always closes after a click.
                if (!keepOpen) {
                    closeMenu();
                }
            });
            return itemView;
        }

        void setContent(View view) {
            // The wrapped adapter may hand back the same recycled view, which stays in place; a
            // different view replaces the old one.
            if (contentView != view) {
                if (contentView != null) {
                    removeView(contentView);
                }
                contentView = view;
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Every rebind starts closed, so a recycled row never shows the menu of its earlier
            // position.
            slideTo(0);
        }

        int menuWidth() {
            // Before the first layout the menu's width is 0, so the widths set in createItemView
            // are summed instead; two 80dp items at density 2 give 320.
            if (menuView.getWidth() > 0) {
                return menuView.getWidth();
            }
            int width = 0;
            for (int i = 0; i < menuView.getChildCount(); i++) {
                width += menuView.getChildAt(i).getLayoutParams().width;
            }
            return width;
        }

        float offset() {
            // The content's translation is the only record of how far the row is slid.
            return contentView == null ? 0 : contentView.getTranslationX();
        }

        /** offset 0 = closed, -menuWidth = fully open. */
        void slideTo(float offset) {
            // Clamps to [−menuWidth, 0]; with a 160px menu, −200 becomes −160 and 30 becomes 0.
            // The menu's translation is then 160 + x, which is 160 (fully off the edge) when
            // closed and 0 when open.
            float x = Math.max(-menuWidth(), Math.min(0, offset));
            if (contentView != null) {
                contentView.setTranslationX(x);
            }
            menuView.setTranslationX(menuWidth() + x);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row takes the content's height; the menu fills that height.
            if (contentView != null) {
                // The content is measured with unbounded height, and its height becomes the row's
                // height; the menu is then forced to exactly that height and wraps its width.
                measureChild(contentView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int height = contentView.getMeasuredHeight();
                menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Applying the offset again once the real menu width is known keeps both children in
            // line after layout.
            slideTo(offset());
        }
    }

    /** Hands the wrapped adapter's views out inside SwipeRows. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row;
            if (convertView instanceof SwipeRow) {
                row = (SwipeRow) convertView;
                // The row's current content goes back to the wrapped adapter as convertView so
                // that it can reuse it.
                row.setContent(adapter.getView(position, row.contentView, row));
            } else {
                // A new row gets a fresh SwipeMenu filled once by the creator; recycled rows keep
                // their menu.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeRow(getContext(), menu);
                row.setContent(adapter.getView(position, null, row));
            }
            // setContent has just slid this row shut, so it can no longer be the open row.
            if (row == openRow) {
                openRow = null;
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        /**
         * The remaining methods forward unchanged, so view types, ids, counts and observers are
         * all those of the wrapped adapter.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
