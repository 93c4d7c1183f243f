/*
 * Shows a list of bitmaps in a RecyclerView, one image per row. setBitmaps replaces the whole list
 * and redraws everything; each row holder finds its image view once, and binding sets the bitmap
 * for that position.
 */
package com.torbelio.voice.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.ApiUtils;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbViewHolder>{

    /**
     * Starts empty, so the adapter shows no rows until setBitmaps is called; setBitmaps keeps the
     * given list itself rather than a copy.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private Context context;

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbViewHolder holder, final int position) {
        Bitmap bitmap = bitmaps.get(position);
        holder.thumbImage.setImageBitmap(bitmap);
    }

    @NonNull
    @Override
    public ThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout parameters on the root of item_thumbnail are not
        // applied.
        return new ThumbViewHolder(View
                .inflate(context, R.layout.item_thumbnail, null));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbImage;

        public ThumbViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbImage = (ImageView) ApiUtils.findViewInView(itemView,R.id.item_thumb);
        }
    }
}
