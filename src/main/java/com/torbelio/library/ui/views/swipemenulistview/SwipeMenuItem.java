/*
 * Holds the look of one button in a swipe menu: title text with its size and color, an icon with
 * its size, a background drawable, and a width and height. Values go in through setters and come
 * back unchanged through getters. The resource-id overloads look up strings and drawables through
 * the Context given to the constructor, so that Context must be non-null before any of them is
 * called.
 */
package com.torbelio.library.ui.views.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 滑动item 左右按钮
 */
public class SwipeMenuItem {
    /**
     * Only the resource-id overloads below use this, to resolve strings and drawables.
     */
    private Context context;
    private int titleSize;
    private int titleColor;
    private String title;
    private Drawable icon;
    private int iconSize;
    private Drawable background;
    private int width;
    private int height;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getBackground() {
        return background;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getIconSize() {
        return iconSize;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    /**
     * Resolves the string resource and passes it to setTitle(String), so both overloads write the
     * same field.
     */
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * The drawable is looked up in the constructor Context's resources; an id that does not exist
     * makes the resource lookup throw instead of storing null.
     */
    public void setBackground(int resId) {
        this.background = context.getResources().getDrawable(resId);
    }

    /**
     * Resolved the same way as the background overload, through the constructor Context's
     * resources.
     */
    public void setIcon(int resId) {
        this.icon = context.getResources().getDrawable(resId);
    }
}
