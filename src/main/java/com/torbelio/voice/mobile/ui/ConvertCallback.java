/*
 * Feeds an audio mux in ActEdit: progress updates edit.saveProgress and signals its handler, and
 * on finish the muxed output at path replaces the recording's file.
 */
package com.torbelio.voice.mobile.ui;

import com.solvifen.peldetia.audio.util.AudioUtils;
import com.solvifen.media.storage.MediaFileUtils;

class ConvertCallback implements AudioUtils.MuxCallback {
    final ActEdit edit;
    final String path;

    ConvertCallback(ActEdit edit, String path) {
        this.edit = edit;
        this.path = path;
    }

    @Override
    public void onProgress(double progress) {
        // Maps mux progress onto the upper half of the save bar: 0.5 gives 0.5*100/2+50 = 75, and
        // 1.0 gives 100.
        edit.saveProgress = (int) (progress * 100.0 / 2 + 50);
        edit.handler.sendEmptyMessage(4);
    }

    @Override
    public void onFinished() {
        MediaFileUtils.replaceFile(path, edit.fileBean.getFilePath());
        edit.handler.sendEmptyMessage(2);
        // The audio writer's output file is deleted only after the replace and the handler
        // message.
        MediaFileUtils.deleteFileQuietly(edit.audioWriter.getOutputPath());
    }

    @Override
    public void onError(int code, String message) {
        edit.handler.sendEmptyMessage(3);
    }
}
