package com.torbelio.library.percent;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.torbelio.mike.R;

/**
 * Sizes the children of a percent layout. Each child's LayoutParams carries a PercentLayoutInfo;
 * before the host measures, every value set there replaces the child's pixel width, height or
 * margin, computed as a fraction of the host's size or of the screen's. After layout the pixel
 * values the child had are put back, so changed percentages take effect on the next pass.
 * <p>
 * In XML: app:layout_widthPercent="50%" (of the parent's width), "50%h" (parent's height),
 * "50%sw" / "50%sh" (screen width / height); heights and top/bottom margins default to the
 * parent's height.
 */
public class PercentLayoutHelper {
    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /** LayoutParams of a percent layout's children. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** Reads the percent attributes of one child from its XML. */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        PercentLayoutInfo info = new PercentLayoutInfo();
        if (attrs == null) {
            return info;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        info.widthPercent = parse(array.getString(R.styleable.PercentLayout_Layout_layout_widthPercent), true);
        info.heightPercent = parse(array.getString(R.styleable.PercentLayout_Layout_layout_heightPercent), false);
        String margin = array.getString(R.styleable.PercentLayout_Layout_layout_marginPercent);
        if (margin != null) {
            info.leftMarginPercent = parse(margin, true);
            info.rightMarginPercent = parse(margin, true);
            info.topMarginPercent = parse(margin, false);
            info.bottomMarginPercent = parse(margin, false);
        }
        PercentLayoutInfo.PercentValue value;
        if ((value = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginLeftPercent), true)) != null) {
            info.leftMarginPercent = value;
        }
        if ((value = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginRightPercent), true)) != null) {
            info.rightMarginPercent = value;
        }
        if ((value = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginTopPercent), false)) != null) {
            info.topMarginPercent = value;
        }
        if ((value = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginBottomPercent), false)) != null) {
            info.bottomMarginPercent = value;
        }
        info.startMarginPercent = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginStartPercent), true);
        info.endMarginPercent = parse(array.getString(R.styleable.PercentLayout_Layout_layout_marginEndPercent), true);
        array.recycle();
        return info;
    }

    /** "25%", "25%w", "25%h", "25%sw", "25%sh" → 0.25 of that base; null for no value. */
    static PercentLayoutInfo.PercentValue parse(String text, boolean horizontal) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        int mark = text.indexOf('%');
        if (mark <= 0) {
            throw new IllegalArgumentException("percent value needs a number and '%': " + text);
        }
        float percent = Float.parseFloat(text.substring(0, mark)) / 100f;
        String suffix = text.substring(mark + 1);
        PercentLayoutInfo.PercentBase base;
        switch (suffix) {
            case "":
                base = horizontal ? PercentLayoutInfo.PercentBase.BASE_WIDTH : PercentLayoutInfo.PercentBase.BASE_HEIGHT;
                break;
            case "w":
                base = PercentLayoutInfo.PercentBase.BASE_WIDTH;
                break;
            case "h":
                base = PercentLayoutInfo.PercentBase.BASE_HEIGHT;
                break;
            case "sw":
                base = PercentLayoutInfo.PercentBase.BASE_SCREEN_WIDTH;
                break;
            case "sh":
                base = PercentLayoutInfo.PercentBase.BASE_SCREEN_HEIGHT;
                break;
            default:
                throw new IllegalArgumentException("unknown percent base: " + text);
        }
        return new PercentLayoutInfo.PercentValue(percent, base);
    }

    /** Applies the percentages of every child; call before the host's own measure. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null) {
                    info.fillLayoutParams(params, width, height, metrics.widthPixels, metrics.heightPixels);
                }
            }
        }
    }

    /** Puts back the pixel sizes the children had before adjustChildren; call after layout. */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null) {
                    info.restoreLayoutParams(params);
                }
            }
        }
    }

    /** The percentages of one child. Unset values (null) leave the child's own size alone. */
    public static class PercentLayoutInfo {
        public PercentValue widthPercent;
        public PercentValue heightPercent;
        public PercentValue leftMarginPercent;
        public PercentValue topMarginPercent;
        public PercentValue rightMarginPercent;
        public PercentValue bottomMarginPercent;
        public PercentValue startMarginPercent;
        public PercentValue endMarginPercent;

        /** Configuration.ORIENTATION_* the screen bases refer to; 0 = as the screen is now. */
        private int orientation;

        private final ViewGroup.MarginLayoutParams preserved = new ViewGroup.MarginLayoutParams(0, 0);
        private boolean adjusted;

        /**
         * Screen bases are read as the screen is in this orientation: when the screen currently
         * has the other shape, its width and height are swapped.
         */
        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
            if (!adjusted) {
                preserved.width = params.width;
                preserved.height = params.height;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    preserved.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
                    preserved.setMarginStart(margins.getMarginStart());
                    preserved.setMarginEnd(margins.getMarginEnd());
                }
                adjusted = true;
            }
            boolean landscapeScreen = screenWidth > screenHeight;
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && !landscapeScreen)
                    || (orientation == Configuration.ORIENTATION_PORTRAIT && landscapeScreen)) {
                int swap = screenWidth;
                screenWidth = screenHeight;
                screenHeight = swap;
            }
            int[] bases = {parentWidth, parentHeight, screenWidth, screenHeight};
            if (widthPercent != null) {
                params.width = widthPercent.of(bases);
            }
            if (heightPercent != null) {
                params.height = heightPercent.of(bases);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                if (leftMarginPercent != null) {
                    margins.leftMargin = leftMarginPercent.of(bases);
                }
                if (topMarginPercent != null) {
                    margins.topMargin = topMarginPercent.of(bases);
                }
                if (rightMarginPercent != null) {
                    margins.rightMargin = rightMarginPercent.of(bases);
                }
                if (bottomMarginPercent != null) {
                    margins.bottomMargin = bottomMarginPercent.of(bases);
                }
                if (startMarginPercent != null) {
                    margins.setMarginStart(startMarginPercent.of(bases));
                }
                if (endMarginPercent != null) {
                    margins.setMarginEnd(endMarginPercent.of(bases));
                }
            }
        }

        void restoreLayoutParams(ViewGroup.LayoutParams params) {
            if (!adjusted) {
                return;
            }
            adjusted = false;
            params.width = preserved.width;
            params.height = preserved.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(preserved.leftMargin, preserved.topMargin, preserved.rightMargin, preserved.bottomMargin);
                margins.setMarginStart(preserved.getMarginStart());
                margins.setMarginEnd(preserved.getMarginEnd());
            }
        }

        /** What a percentage is taken of. */
        public enum PercentBase {
            BASE_WIDTH, BASE_HEIGHT, BASE_SCREEN_WIDTH, BASE_SCREEN_HEIGHT
        }

        /** A fraction (0.5 = half) of a base size. */
        public static class PercentValue {
            public float percent;
            public PercentBase basemode;

            public PercentValue(float percent, PercentBase basemode) {
                this.percent = percent;
                this.basemode = basemode;
            }

            /** bases: parent width, parent height, screen width, screen height. */
            int of(int[] bases) {
                return Math.round(percent * bases[basemode.ordinal()]);
            }
        }
    }
}
