/*
 * Shows chosen image paths in a grid, adding a trailing add cell while fewer than nine paths are
 * present. Tapping the add cell runs the picker call chain with the hosting activity. Tapping an
 * image opens a dialog that either removes that path or clears the whole list; the grid is then
 * redrawn, and the add cell can return.
 */
package com.torbelio.voice.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseListAdapter;
import com.torbelio.voice.mobile.widget.dialogs.SelectDialog;
import com.solvifen.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseListAdapter<String> {

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;
    /**
     * Recomputed by every getCount call; getItemViewType calls getCount first, so it does not read
     * a stale value.
     */
    boolean hasAddButton = false;

    public ImageGridAdapter(Activity context) {
        super(context);
    }

    @Override
    public int getCount() {
        // With 4 paths the grid has 5 cells and the last one is the add cell; with 9 or more paths
        // it has exactly as many cells as paths and no add cell.
        int count = items == null ? 0 : items.size();
        hasAddButton = count < 9;
        count = hasAddButton ? count + 1 : count;
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasAddButton && position == getCount() - 1) {
            return TYPE_ADD;
        }
        return TYPE_IMAGE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (TYPE_ADD == getItemViewType(position)) {
            // The add cell is inflated fresh on every call and never reuses convertView.
            View addView = ApiUtils.inflateView(R.layout.item_gridview_add_view);
            addView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    me.nereo.selector.c_2.d()
                            .a(false)
                            .a(new me.nereo.selector.c_2.a_2() {
                                @Override
                                public void a(int code) {
                                    // The int received here is shown as a string resource toast.
                                    ToastUtil.showResourceShort(code);
                                }
                            })
                            // 最多选择图片的个数
                            .a(9)
                            .b()
                            .a((ArrayList) items)
                            .a((Activity) context, 1000);
                }
            });
            return addView;
        }
        ImageViewHolder holder;
        if (convertView == null) {
            holder = new ImageViewHolder();
            convertView = ApiUtils.inflateView(R.layout.item_gridview_select_image);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        // The path is captured so the dialog removes the entry this row showed when it was bound.
        final String path = items.get(position);
        holder.deleteView.setVisibility(View.VISIBLE);
        ApiUtils.loadImageFromPath(holder.thumbView, path, 150, 150);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectDialog.showSelectDialog((Activity) context, null, 2, 0, new
                        SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int which, String text) {
                                // Choice 0 removes this path, meaning the first equal string; any
                                // other choice empties the list, and the redraw recounts cells so
                                // the add cell reappears below nine.
                                if (which == 0) {
                                    items.remove(path);
                                } else {
                                    items.clear();
                                }
                                notifyDataSetChanged();
                            }
                        });
            }
        });
        return convertView;
    }

    class ImageViewHolder {
        ImageView thumbView;
        ImageView deleteView;
    }

    @Override
    public void setItems(List<String> items) {
        // A null list becomes an empty one, so items is never null afterwards and get, remove and
        // clear can run on it.
        if (items == null) {
            items = new ArrayList<>();
        }
        super.setItems(items);
    }
}
