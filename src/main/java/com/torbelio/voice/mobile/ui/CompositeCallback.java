/*
 * Relays a SubtitleExporter's progress and outcome for one FileBean export started from ActWorks,
 * holding the activity, its progress dialog and the bean.
 */
package com.torbelio.voice.mobile.ui;

import android.util.Log;

import com.torbelio.subtitle.SubtitleExporter;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.util.WakeLockManager;

/**
 * Reports export progress to the dialog. On completion or error it releases the wake lock taken in
 * ActWorks.showFileOptions and shares the mp4.
 */
class CompositeCallback implements SubtitleExporter.ExportListener {
    final ActWorks works;
    final CommonDialog dialog;
    final FileBean bean;

    CompositeCallback(ActWorks works, CommonDialog dialog, FileBean bean) {
        this.works = works;
        this.dialog = dialog;
        this.bean = bean;
    }

    @Override
    public void onProgress(int progress) {
        // Progress is posted through the activity's handler so the dialog is updated on that
        // handler's thread; onComplete and onError dismiss the dialog on whichever thread calls
        // them.
        works.handler.post(() -> dialog.setProgress(progress));
    }

    @Override
    public void onComplete() {
        dialog.dismiss();
        WakeLockManager.getInstance().releaseWakeLock();
        // Shares the file the exporter was given as its mp4 output path.
        works.shareFile(bean.getMp4Path());
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        WakeLockManager.getInstance().releaseWakeLock();
        // On error nothing is shared; only the log records the message.
        Log.e("CompositeCallback", "Subtitle export failed: " + error);
    }
}
