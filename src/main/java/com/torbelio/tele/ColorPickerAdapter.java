/*
 * Shows the fixed COLORS list as a grid of swatches, each with a selection indicator, and reports
 * taps on them. setSelectedColor marks the swatch that matches a stored colour string before the
 * rows are bound. onBindViewHolder paints each swatch, records its indicator view and wires a
 * click that shows only the tapped indicator, notifies ColorSelectListener and saves the colour
 * through TelePromptPrefs. All click handlers share the indicators list and selectedIndex.
 */
package com.torbelio.tele;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbelio.mike.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    private final Context context;
    private final ColorSelectListener listener;
    /**
     * Indicator views held in bind order, so a click can hide every other indicator by index.
     */
    private final List<View> indicators;
    public static final String[] COLORS = new String[]{"#FE0FDF", "#FE5B10", "#FFBD0D", "#F1FF17", "#42FF15", "#13FFF8", "#1EA3FF", "#FFFFFF"};
    /**
     * 8 is one past the last COLORS index, so no swatch shows as selected until setSelectedColor
     * finds a match.
     */
    private int selectedIndex = 8;

    public ColorPickerAdapter(Context context, ColorSelectListener listener) {
        this.context = context;
        this.listener = listener;
        indicators = new ArrayList<>();
    }

    /**
     * Matching is exact string equality, so "#ffffff" does not match "#FFFFFF", and an unknown
     * colour leaves selectedIndex unchanged.
     */
    public void setSelectedColor(String color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equals(color)){
                selectedIndex = i;
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // The swatches share one drawable state: mutate before colouring, or the last bound colour paints them all.
        GradientDrawable gradientDrawable = (GradientDrawable) holder.colorIcon.getBackground().mutate();
        gradientDrawable.setColor(Color.parseColor(COLORS[position]));
        // The tag carries the position into the click lambda, which reads it back from the clicked
        // view.
        holder.colorIcon.setTag(position);
        // The contains check stops the same indicator from being added twice when a holder is
        // rebound.
        if (!indicators.contains(holder.selectIndicator)) {
            indicators.add(position, holder.selectIndicator);
        }

        if (position == selectedIndex) {
            holder.selectIndicator.setVisibility(View.VISIBLE);
        }

        holder.colorIcon.setOnClickListener(v -> {
            int pos = (int) v.getTag();
            for (int i = 0; i < indicators.size(); i++) {
                if (i == pos) {
                    indicators.get(i).setVisibility(View.VISIBLE);
                } else {
                    indicators.get(i).setVisibility(View.INVISIBLE);
                }
            }
            // The listener runs before the colour is saved and before selectedIndex moves to the
            // tapped swatch.
            listener.onColorSelected(COLORS[pos]);
            TelePromptPrefs.setTextColor(COLORS[pos]);
            selectedIndex = pos;
        });

    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.select_color_item, null);
        return new ColorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return COLORS.length;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder{
       private final View colorIcon;
       private final View selectIndicator;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            colorIcon = itemView.findViewById(R.id.color_icon);
            selectIndicator = itemView.findViewById(R.id.color_select);
        }
    }

    public interface ColorSelectListener {
        void onColorSelected(String color);
    }

}
