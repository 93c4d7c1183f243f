/*
 * Reports subtitle recognition for the video open in ActVideoPlayer, posting through the player's
 * fileNameText view so that dialog changes run on the UI thread. On success it shows a success
 * message, closes the dialog 1.5 s later, reloads the subtitles and removes the exported mp4 and
 * the extracted audio. On error it swaps the progress dialog for a notice.
 */
package com.torbelio.voice.mobile.ui;

import com.example.flac.RecognitionError;
import com.torbelio.mike.R;
import com.torbelio.subtitle.SubtitleRecognizer;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.widget.dialogs.CommonDialog;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.swiss.core.util.Logger;

class SpeechCallback implements SubtitleRecognizer.RecognitionListener {
    final ActVideoPlayer player;

    SpeechCallback(ActVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onProgress(int progress) {
        player.fileNameText.post(() -> player.progressDialog.setProgress(progress));
    }

    @Override
    public void onComplete(final long usedTime) {
        player.fileNameText.post(() -> {
            player.progressDialog.setMessage(player.getString(R.string.speech_success));
            ApiUtils.getAppHandler().postDelayed(
                    player.progressDialog::dismiss,
                    1500);
            player.refreshSubtitle();
            // Because ActWorks.showFileOptions reuses an mp4 only when it exists, deleting it here
            // means a later subtitled share exports it again with the new subtitles.
            MediaFileUtils.deleteFileQuietly(player.fileBean.getMp4Path());
        });
        // The audio file is deleted on the listener's thread right away, not inside the posted
        // block.
        MediaFileUtils.deleteFileQuietly(player.fileBean.getAudioPath());
    }

    @Override
    public void onError(RecognitionError error, String message) {
        player.fileNameText.post(() -> {
            Logger.log(ActVideoPlayer.TAG, message);

            player.progressDialog.dismiss();
            // NO_SOUND gets its own notice, NETWORK_DIFFERENCE and UNKNOWN_ERROR share the
            // poor-network notice, and any other error just closes the dialog. The notice replaces
            // progressDialog, so later dismiss calls act on it.
            switch (error) {
                case NO_SOUND:
                    player.progressDialog = CommonDialog.showNoticeDialog(player.mActivity, player.getString(R.string.speech_no_sound),
                            null);
                    break;
                case NETWORK_DIFFERENCE:
                case UNKNOWN_ERROR:
                    player.progressDialog = CommonDialog.showNoticeDialog(player.mActivity, player.getString(R.string.network_poor_link),
                            null);
                    break;
                default:
                    break;
            }
        });
    }
}
