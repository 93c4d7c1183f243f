/*
 * Handles subtitle export events for ActVideoPlayer the way CompositeCallback does for ActWorks:
 * progress is posted through playHandler, completion or failure closes the dialog and releases the
 * wake lock, and only completion shares the mp4.
 */
package com.torbelio.voice.mobile.ui;

import com.torbelio.subtitle.SubtitleExporter;
import com.solvifen.util.WakeLockManager;

class SubtitleCallback implements SubtitleExporter.ExportListener {
    final ActVideoPlayer player;

    SubtitleCallback(ActVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onProgress(int progress) {
        player.playHandler.post(() -> player.progressDialog.setProgress(progress));
    }

    @Override
    public void onComplete() {
        player.progressDialog.dismiss();
        WakeLockManager.getInstance().releaseWakeLock();
        player.shareFile(player.fileBean.getMp4Path());
    }

    @Override
    public void onError(String error) {
        // Failure ends without a share or any message to the user.
        player.progressDialog.dismiss();
        WakeLockManager.getInstance().releaseWakeLock();

    }
}
