/*
 * Lists script text files as rows that show each file's name and content; one row can be selected,
 * and a left swipe reveals edit and delete buttons. setFilePaths takes the paths and restores the
 * selection from the path saved in TelePromptPrefs. onBindViewHolder fills the rows and hooks them
 * to onClick and onTouch. onTouch tells taps from horizontal swipes, snaps rows open or closed,
 * and hands taps to toggleSelection, which saves the chosen path and broadcasts
 * ACTION_VIEW_REFRESH. All rows share the swipe fields, and only one open row is remembered, in
 * openItemView.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvifen.util.DisplayUtils;
import com.torbelio.mike.R;
import com.solvifen.media.storage.MediaFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LineListAdapter extends RecyclerView.Adapter<LineListAdapter.LineViewHolder> {
    private final Context context;
    private List<String> filePaths;
    /**
     * -1 means no row is selected; each bound position is compared against it to colour the
     * selected row red.
     */
    private int selectedPosition = -1;
    /**
     * Touch-down coordinates in the row's own coordinates, the origin for the tap and swipe
     * thresholds.
     */
    private float downX;
    private float downY;
    /**
     * How far a row can slide left to expose its buttons: 80 dp converted to pixels.
     */
    private final int maxSwipeWidth;
    /**
     * True from touch-down until the finger moves more than 20 px on either axis; only then does
     * ACTION_UP count as a tap.
     */
    private boolean isTapPending = false;
    private boolean isSwiping = false;
    /**
     * Whether the touched row was left fully open; it decides whether swipe offsets count from 0
     * or from maxSwipeWidth.
     */
    private boolean isOpen = false;
    private View openItemView;
    /**
     * Step counter for positionZero; it counts down from 19 to 0 and is reset to 19 when an
     * animation ends.
     */
    private int scrollCount = 19;

    public LineListAdapter(Context context) {
        this.context = context;
        filePaths = new ArrayList<>();
        maxSwipeWidth = DisplayUtils.dpToPxInt(80);
    }


    // Animates the item back to its closed position in 20 steps of 10 ms
    private void positionZero(View view) {
        // Integer division truncates the step: with maxSwipeWidth 250 px the step is 12, so the
        // frames go 228, 216 … 0, and the first frame jumps from 250 to 228.
        int loc = maxSwipeWidth / 20 * scrollCount;
        view.setScrollX(loc);
        scrollCount--;
        // The frame at count 0 sets scroll 0; the counter then drops to -1 and is reset for the
        // next close.
        if (scrollCount >= 0) {
            // Handler() binds to the current thread's Looper, so this runs on the UI thread, as
            // the touch callbacks do.
            new Handler().postDelayed(() -> positionZero(view), 10);
        } else {
            scrollCount = 19;
        }
    }

    public void setFilePaths(List<String> filePaths) {
        // The list is kept, not copied, so deletes in onClick also remove entries from the
        // caller's list.
        this.filePaths = filePaths;
        String selectPath = TelePromptPrefs.getPath();
        // If no path equals the saved one, selectedPosition keeps its earlier value; if several
        // paths match, the last one wins.
        for (int i = 0; i < filePaths.size(); i++) {
            String filePath = filePaths.get(i);
            if (filePath.equals(selectPath)) {
                this.selectedPosition = i;
            }
        }
        // Rebinding every row reapplies the colours, the scroll resets and the position tags.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isSwiping() {
        return isSwiping;
    }

    @Override
    public void onBindViewHolder(@NonNull LineViewHolder holder, int position) {
        String filePath = filePaths.get(position);
        // A missing file shows only its name, with this row's colours, scroll and position tags.
        if (!new File(filePath).exists()) {
            int color = context.getColor(selectedPosition == position ? R.color.color_font_red : R.color.white);
            holder.nameView.setTextColor(color);
            holder.contentView.setTextColor(color);
            holder.itemLayout.setScrollX(0);
            holder.nameView.setText(getFileName(filePath));
            holder.contentView.setText("");
            holder.editButton.setTag(position);
            holder.deleteButton.setTag(position);
            holder.itemLayout.setTag(position);
            return;
        }

        if (selectedPosition == position) {
            holder.nameView.setTextColor(context.getColor(R.color.color_font_red));
            holder.contentView.setTextColor(context.getColor(R.color.color_font_red));
        } else {
            holder.nameView.setTextColor(context.getColor(R.color.white));
            holder.contentView.setTextColor(context.getColor(R.color.white));
        }

        // A recycled view may still be scrolled open from another row, so each bind resets the
        // offset.
        holder.itemLayout.setScrollX(0);
        holder.nameView.setText(getFileName(filePath));
        // readFileText adds a newline after every line; trim removes the last one and any blanks
        // around the text.
        holder.contentView.setText(readFileText(filePath).trim());

        // The tags give the shared onClick and onTouch handlers the row position at bind time;
        // notifyDataSetChanged after a delete rebinds them so they stay in step with filePaths.
        holder.editButton.setTag(position);
        holder.editButton.setOnClickListener(this::onClick);
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this::onClick);

        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnTouchListener(this::onTouch);

    }

    @SuppressLint("NonConstantResourceId")
    void onClick(View v) {
        // The position comes from the tag set during bind, and the two buttons are told apart by
        // view id.
        int pos = (int) v.getTag();
        switch (v.getId()) {
            case R.id.edit:
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // the editor gets a title and the path of the file to open.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(context, LineEditingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("line_edit_title", context.getString(R.string.edit_lines));
                intent.putExtra("line_file_path", filePaths.get(pos));
                context.startActivity(intent);
                break;
            case R.id.delete:
                MediaFileUtils.deleteFileQuietly(filePaths.get(pos));
                filePaths.remove(pos);
                // Keeps the selection on the same file: with the selection at 3, deleting row 1
                // moves it to 2, and deleting row 3 clears it and broadcasts ACTION_VIEW_REFRESH.
                if (pos == selectedPosition) {
                    selectedPosition = -1;
                    context.sendBroadcast(new Intent(TelePromptActions.ACTION_VIEW_REFRESH));
                } else if (pos < selectedPosition) {
                    selectedPosition--;
                }
                notifyDataSetChanged();
                Toast.makeText(context, context.getString(R.string.str_delete_success), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns the text between the last '/' and the last '.', e.g. "/a/b/intro.txt" gives "intro";
     * a path that lacks either character gives "".
     */
    public static String getFileName(String filePath) {
        String fileName;
        int index1 = filePath.lastIndexOf("/");
        int index2 = filePath.lastIndexOf(".");
        if (index1 == -1 || index2 == -1) {
            fileName = "";
        } else {
            fileName = filePath.substring(index1 + 1, index2);
        }
        return fileName;
    }

    @NonNull
    @Override
    public LineViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        @SuppressLint("InflateParams") View view = View.inflate(viewGroup.getContext(), R.layout.teleprompter_list_item, null);
        return new LineViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    /**
     * A down records the origin and may close another open row; a move decides tap or swipe and
     * clamps the scroll; an up snaps the row and may select it; a cancel restores the last snapped
     * state.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetSwipe(view);
                isTapPending = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move past 20 px cancels the tap, even if it never becomes a swipe.
                if (Math.abs(event.getX() - downX) > 20 || Math.abs(event.getY() - downY) > 20) {
                    isTapPending = false;
                }
                // A swipe starts only on mostly horizontal motion: more than 20 px sideways while
                // staying within 20 px vertically. Once set, isSwiping stays true until up or
                // cancel, even if the finger drifts.
                if (Math.abs(downX - event.getX()) > 20 && Math.abs(event.getY() - downY) < 20) {
                    isSwiping = true;
                }
                if (isSwiping) {
                    // A positive onMoveX means the finger moved left. For a closed row it maps
                    // straight to scroll X, clamped to 0..maxSwipeWidth; e.g. 50 px left gives
                    // scroll 50.
                    float onMoveX = downX - event.getX();
                    if (!isOpen) {
                        if (onMoveX < (float) maxSwipeWidth && onMoveX > 0) {
                            view.setScrollX((int) onMoveX);
                        } else if (onMoveX < 0) {
                            view.setScrollX(0);
                        } else if (onMoveX > maxSwipeWidth) {
                            view.setScrollX(maxSwipeWidth);
                        }
                    } else {
                        // For an open row the offset counts back from fully open: with
                        // maxSwipeWidth 240, moving 60 px right (onMoveX -60) gives scroll 180.
                        if (onMoveX > -maxSwipeWidth && onMoveX < 0) {
                            view.setScrollX((int) (maxSwipeWidth + onMoveX));
                        } else if (onMoveX > 0) {
                            view.setScrollX(maxSwipeWidth);
                        } else if (onMoveX < -maxSwipeWidth) {
                            view.setScrollX(0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The row snaps open past half the width: with 240 px, a scroll of 121 opens fully
                // and 120 closes.
                if (view.getScrollX() > (float) maxSwipeWidth / 2) {
                    view.setScrollX(maxSwipeWidth);
                    openItemView = view;
                    isOpen = true;
                } else {
                    view.setScrollX(0);
                    isOpen = false;
                    openItemView = null;
                }
                // toggleSelection runs after isOpen is updated for this release, so a tap on a row
                // left open closes it and does not change the selection.
                if (isTapPending) {
                    toggleSelection((Integer) view.getTag(), view);
                }
                isSwiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setScrollX(isOpen ? maxSwipeWidth : 0);
                isSwiping = false;
                isTapPending = false;
                break;
            default:
                break;
        }
        // Returning true consumes the event so the row keeps getting moves; once a move cancels
        // the tap and no swipe has started, events are not consumed and the list can scroll.
        return isSwiping || isTapPending;
    }

    /**
     * A row that is already scrolled keeps its state and leaves isOpen unchanged; touching a
     * closed row marks it not open and animates any other open row closed.
     */
    private void resetSwipe(View view) {
        if (view.getScrollX() > 0) {
            return;
        }
        isOpen = false;
        if (openItemView != null && openItemView.getScrollX() > 0) {
            positionZero(openItemView);
        }
    }

    private void toggleSelection(int pos, View view) {
        // A tap on a fully open row animates it closed.
        if (view.getScrollX() == maxSwipeWidth) {
            positionZero(view);
        }
        if (isOpen) {
            isOpen = false;
            return;
        }
        // Tapping the selected row deselects it and saves an empty path; tapping any other row
        // selects it and saves its path.
        if (selectedPosition == pos) {
            selectedPosition = -1;
            TelePromptPrefs.setPath("");
        } else {
            selectedPosition = pos;
            TelePromptPrefs.setPath(filePaths.get(selectedPosition));
        }

        context.sendBroadcast(new Intent(TelePromptActions.ACTION_VIEW_REFRESH));
        notifyDataSetChanged();
    }

    public interface ViewHolderProvider {
        LineViewHolder getViewHolder(int position);
    }

    static class LineViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView nameView;
        TextView contentView;
        View editButton;
        View deleteButton;

        public LineViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.lines_name);
            contentView = itemView.findViewById(R.id.lines_content);
            itemLayout = itemView.findViewById(R.id.item_layout);
            editButton = itemView.findViewById(R.id.edit);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Reads the file line by line and adds "\n" after every line, including the last. An
     * IOException is logged and the method returns "", even if some lines were already read.
     */
    public static String readFileText(String filePath) {
        String content = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
            }
            br.close();
            content = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }
}
