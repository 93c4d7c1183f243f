package app.music.wifi.list.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbelio.mike.R;
import com.solvifen.peldetia.bean.FileBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows of songs to pick as accompaniment: name, size, date and, once read in the background,
 * duration; one row at a time is marked selected. cancelTask stops the duration reading.
 */
public class MusicListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<FileBean> list;
    private int selectedPosition = -1;

    private final ExecutorService durationTask = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MusicListAdapter(Context context, List<FileBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        // A copy: the screen may remove rows from the list while the task runs.
        final List<FileBean> pending = new ArrayList<>(list);
        durationTask.execute(() -> {
            for (FileBean bean : pending) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long duration = readDuration(bean.getFilePath());
                if (duration > 0) {
                    mainHandler.post(() -> {
                        bean.setDuration(duration);
                        notifyDataSetChanged();
                    });
                }
            }
        });
        // The one task still runs; the thread ends after it.
        durationTask.shutdown();
    }

    /** Duration in ms, or 0 when the file can't be read as media. */
    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(ms) ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** Path of the selected row, or "" when none is selected. */
    public String getSelectedPath() {
        if (selectedPosition < 0 || selectedPosition >= list.size()) {
            return "";
        }
        return list.get(selectedPosition).getFilePath();
    }

    /** Stops reading durations; rows keep what was read so far. */
    public void cancelTask() {
        durationTask.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FileBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wifi_music, parent, false);
        }
        FileBean bean = list.get(position);
        ((TextView) convertView.findViewById(R.id.music_name)).setText(bean.getName());
        String info = bean.getSize() + "M  " + bean.getCreateTime();
        if (!TextUtils.isEmpty(bean.getDurationStr())) {
            info += "  " + bean.getDurationStr();
        }
        ((TextView) convertView.findViewById(R.id.music_info)).setText(info);
        ((RadioButton) convertView.findViewById(R.id.music_check)).setChecked(position == selectedPosition);
        return convertView;
    }
}
