/*
 * Adapts MediaPlayer's prepared callback to RecordingRepository.finishImport, carrying the bean,
 * path, import callback and part index captured when loading started. loadDuration also invokes it
 * with a null player on failure, which finishImport turns into duration 0.
 */
package com.solvifen.c.repository;

import android.media.MediaPlayer;

import com.solvifen.peldetia.bean.FileBean;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    private final RecordingRepository repository;
    private final FileBean fileBean;
    private final String path;
    private final RecordingRepository.ImportCallback callback;
    private final int index;

    public PreparedListener(RecordingRepository recordingRepository, FileBean fileBean, String str, RecordingRepository.ImportCallback importCallback, int i) {
        this.repository = recordingRepository;
        this.fileBean = fileBean;
        this.path = str;
        this.callback = importCallback;
        this.index = i;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.repository.finishImport(this.fileBean, this.path, this.callback, this.index, mediaPlayer);
    }
}
