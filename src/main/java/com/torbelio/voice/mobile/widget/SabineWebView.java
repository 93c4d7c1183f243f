/*
 * Shows a WebView with a thin horizontal progress bar laid over its content. The bar is placed
 * with absolute coordinates and moved to the current scroll offset on each scroll, so it stays at
 * the top of the visible area. The inner chrome client feeds it, showing it while a page loads and
 * hiding it at 100.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.mike.R;

public class SabineWebView extends WebView {

    private ProgressBar progressBar;

    public SabineWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full width, 5 pixels high, at (0,0); onScrollChanged casts these back to AbsoluteLayout
        // params.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5, 0, 0));
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.layer_list_web_progress_bar));
        addView(progressBar);
        // Another WebChromeClient set later would replace this one, and the bar would stop
        // updating.
        setWebChromeClient(new ProgressChromeClient());

        WebSettings settings = getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        lp.x = x;
        lp.y = y;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(x, y, oldX, oldY);
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any value below 100 makes the bar visible again, so a new load after a finished one
            // shows it once more.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);//加载完毕进度条消失
            } else {
                if (progressBar.getVisibility() == GONE)
                    progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

}
