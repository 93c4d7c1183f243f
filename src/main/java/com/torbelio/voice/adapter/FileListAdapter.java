/*
 * Binds recording and video entries to list rows showing name, creation time, duration and a
 * thumbnail, and handles taps in two modes. In select mode a tap toggles the entry in
 * selectedFiles, with rows matched by id, and the listener hears the new count and whether as many
 * entries are chosen as allFiles holds. In normal mode a tap opens the audio or video player, or
 * offers to remove the entry when its file is gone. Thumbnails come from the cover file through
 * Picasso when it exists; for a video without one, a frame is generated on a shared pool, saved as
 * the cover and shown if the row still belongs to that file.
 */
package com.torbelio.voice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import com.torbelio.mike.R;
import com.torbelio.voice.recording.MediaUtil;
import com.torbelio.voice.recording.RecordFileUtils;
import com.solvifen.util.ResourceUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.BaseListAdapter;
import com.torbelio.voice.mobile.base.StringCache;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.ui.ActWorks;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.util.DateUtils;
import com.solvifen.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileListAdapter extends BaseListAdapter<FileBean> {

    /**
     * Read once when the class loads; an entry whose status text equals it is treated as a failed
     * file and is not opened.
     */
    private static final String failureTip;

    static {
        failureTip = ResourceUtils.getStringById(R.string.str_file_falute_tip);
    }

    private FileViewHolder holder = null;
    private boolean selectMode;
    private FileSelectListener listener;
    private List<FileBean> selectedFiles = new ArrayList<>();
    /**
     * The complete list used for select-all decisions, which may differ from the displayed items
     * passed to setFileData.
     */
    private List<FileBean> allFiles = new ArrayList<>();
    /**
     * Static, so all adapters share it and at most three video thumbnails are generated at the
     * same time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private StringCache sessionManager = StringCache.getInstance();

    public FileListAdapter(Activity context, FileSelectListener listener) {
        super(context);
        this.listener = listener;
    }


    public void setFileData(List<FileBean> items, List<FileBean> allItems) {
        super.setItems(items);
        allFiles = allItems;
        notifyDataSetChanged();
    }

    /**
     * Decides by size only: with 5 of 5 selected it clears and returns false, and with 3 of 5 it
     * selects all 5 and returns true; when allFiles and the selection are both empty it takes the
     * clearing branch.
     */
    public boolean toggleSelectAll() {
        if (selectedFiles.size() == allFiles.size()) {
            selectedFiles.clear();
            listener.onSelectAllChanged(false);
            notifyDataSetChanged();
            return false;
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(allFiles);
            listener.onSelectAllChanged(true);
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row view gets its holder stored as the tag; a recycled row reuses the holder it
        // already has.
        if (convertView == null) {
            convertView = ApiUtils.inflateView(R.layout.item_lv_works);
            holder = new FileViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.item_selected);
            holder.defaultIcon = (ImageView) convertView.findViewById(R.id.iv_default);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.locationText = (TextView) convertView.findViewById(R.id.tv_location);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        // Positions past the end of items return the row as it is, without binding.
        if (position >= items.size()) {
            return convertView;
        }

        //获取录音文件信息
        final FileBean fileBean = items.get(position);

        //设置名称
        holder.nameText.setText(RecordFileUtils.getSavedRecordName(fileBean.getFilePath()));
        // Reset first because a recycled row may still show the previous entry's selection, then
        // set again if this entry's id is among the selected.
        holder.checkBox.setSelected(false);

        for (FileBean bean : selectedFiles) {
            if (bean.getId().equals(fileBean.getId())) {
                holder.checkBox.setSelected(true);
                break;
            }
        }

        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.timeText.setText(fileBean.getCreateTime());
        holder.durationText.setTag(fileBean.getFilePath());
        holder.thumb.setVisibility(View.VISIBLE);
        holder.defaultIcon.setVisibility(View.GONE);
        // The file path stored as a tag lets the asynchronous thumbnail code tell whether this row
        // still shows the same entry.
        holder.thumb.setTag(fileBean.getFilePath());
        holder.durationText.setText(DateUtils.formatElapsedTime(fileBean.getDuration()));
        // Clears the previous bitmap so a recycled row does not show another file's picture while
        // this one loads.
        holder.thumb.setImageBitmap(null);
        loadThumbnail(fileBean, holder.thumb, holder.defaultIcon);

        convertView.setOnClickListener(v -> {
            if (selectMode) {
                boolean choosed = false;
                for (FileBean bean : selectedFiles) {
                    if (bean.getId().equals(fileBean.getId())) {
                        choosed = true;
                        break;
                    }
                }
                if (choosed) {
                    holder.checkBox.setSelected(false);
                    selectedFiles.remove(fileBean);
                } else {
                    holder.checkBox.setSelected(true);
                    selectedFiles.add(fileBean);
                }
                // Select-all is recomputed from sizes after each toggle, and the whole list is
                // redrawn so the checkbox states match selectedFiles.
                if (selectedFiles.size() == allFiles.size()) {
                    listener.onSelectAllChanged(true);
                } else {
                    listener.onSelectAllChanged(false);
                }
                listener.onSelectCountChanged(selectedFiles.size());
                notifyDataSetChanged();
            } else {
                // A tap is ignored when DateUtils.isThrottled(800L) returns true.
                if(DateUtils.isThrottled(800L)){
                    return;
                }
                String path = fileBean.getFilePath();
                // Failed entries only show the failure toast.
                if(failureTip.equals(fileBean.getStatusText())){
                    ToastUtil.showResourceShort(R.string.str_file_falute_tip);
                    return;
                }

                // Nothing happens for an entry without a path.
                if (null != path) {
                    //取出路径，判断文件是否存在
                    File file = new File(path);
                    // When the file has been deleted or moved, a two-button dialog is shown, and
                    // only its confirm action asks the listener to remove the entry.
                    if (!file.exists()) {
                        CommonDialog.showTwoButtonDialog(
                                (Activity) context,
                                "",
                                context.getString(R.string.str_file_delete_or_move_tip),
                                context.getString(R.string.str_file_delete_or_move_comfirm),
                                context.getString(R.string.cancel),
                                v1 -> {
                                    //执行移除操作
                                    if (null != listener) {
                                        listener.onFileDeleteRequest(fileBean);
                                    }
                                });
                        return;
                    }

                    //表示点击的是可用的录音文件，启动播放器，并传递文件信息
                    Intent intent = new Intent();
                    // Video entries go to the video player and all others to the audio player; the
                    // bean travels as key_obj, and the result returns to the activity under
                    // REQUEST_DETAIL.
                    if (fileBean.isVideo()) {
                        intent.setClass(context, ActVideoPlayer.class);
                    } else {
                        intent.setClass(context, ActAudioPlayer.class);
                    }
                    intent.putExtra("key_obj", fileBean);
                    ((Activity) context).startActivityForResult(intent, ActWorks.REQUEST_DETAIL);
                }
            }
        });

        return convertView;
    }

    /**
     * Switching mode in either direction drops any current selection.
     */
    public void setSelectMode(boolean bulkMode) {
        this.selectMode = bulkMode;
        selectedFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * Existing covers load through Picasso, tagged with the file path and resized to 360x200 only
     * for audio entries. A video without a cover gets a generated 270x480 frame, which is also
     * saved to the cover path so later binds take the Picasso branch. An audio entry without a
     * cover shows the default icon instead.
     */
    private void loadThumbnail(FileBean fileBean, ImageView thumb, ImageView defImage) {
        File thumbFile = new File(fileBean.getCoverPath());
        if (thumbFile.exists()) {
            if (fileBean.isVideo()) {
                Picasso.with(context).load(thumbFile).tag((Object) fileBean.getFilePath()).into(thumb);
            } else {
                Picasso.with(context).load(thumbFile).resize(360, 200).tag((Object) fileBean.getFilePath()).into(thumb);
            }
        } else {
            if (fileBean.isVideo()) {
                executor.execute(() -> {
                    Bitmap bitmap = MediaUtil.createVideoThumbnail(
                            fileBean.getFilePath(), 270, 480);
                    // When no frame could be made, the row keeps its cleared image.
                    if (null == bitmap) return;
                    MediaUtil.saveBitmap(fileBean.getCoverPath(), bitmap);
                    ((Activity) context).runOnUiThread(() -> {
                        if (fileBean.isVideo() && bitmap != null) {
                            // The row may have been recycled for another file while the frame was
                            // built, so the bitmap is set only if the tag still holds this path.
                            if (thumb.getTag().equals(fileBean.getFilePath())) {
                                thumb.setImageBitmap(bitmap);
                            }
                        }
                    });
                });
            } else {
                thumb.setVisibility(View.GONE);
                defImage.setVisibility(View.VISIBLE);
            }
        }
    }

    class FileViewHolder {
        ImageView thumb;
        TextView nameText;
        TextView timeText;
        ImageView checkBox;
        ImageView defaultIcon;
        TextView durationText;
        TextView locationText;
    }

    /**
     * Turns milliseconds into hours, minutes and seconds separated by apostrophes: 3,725,000 ms
     * becomes 3725 s, then 1 h, 2 min and 5 s, giving 01'02'05; the division drops any leftover
     * milliseconds.
     */
    public static String formatDuration(long duration) {
        duration = duration / 1000;
        long h = duration / 3600;
        long m = (duration % 3600) / 60;
        long s = duration % 60;
        return String.format("%1$02d'%2$02d'%3$02d", h, m, s);
    }

    /**
     * Callbacks from select mode and from the missing-file dialog.
     */
    public interface FileSelectListener {
        void onSelectAllChanged(boolean isSelectAll);

        void onSelectCountChanged(int selectCount);

        void onFileDeleteRequest(FileBean fileBean);
    }

    /**
     * Returns the adapter's own list, so later selection changes show up in it.
     */
    public List<FileBean> getSelectedFiles() {
        return selectedFiles;
    }

}
