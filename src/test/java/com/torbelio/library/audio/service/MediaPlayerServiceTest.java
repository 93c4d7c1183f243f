/*
 * Drives the player service through the binder that onBind returns, with Robolectric's
 * ShadowMediaPlayer answering for each registered file path with a fixed length instead of
 * decoding it. Each test registers lengths for temporary files, binds, hands over an AudioInfoBean
 * and then calls play. It idles the main looper after both setAudio and play so that queued work
 * and broadcasts run before any assertion. The assertions read the static playbackState field,
 * which every test shares, and the newest broadcast of each action through lastBroadcast.
 */
package com.torbelio.library.audio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torbelio.library.bean.AudioInfoBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scans the recorded broadcasts from the newest back, so the latest intent with this action
     * wins. It returns null if none was sent, and then the caller's getIntExtra fails with a
     * NullPointerException rather than a failed assert.
     */
    private Intent lastBroadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** A bound client hands the service a file: it prepares it, plays, pauses, resumes, reports. */
    @Test
    public void playsTheFileItIsGivenAndBroadcastsItsInfo() throws Exception {
        File song = tmp.newFile("song.mp3");
        // ShadowMediaPlayer rejects a data source that has no registered info, so the path needs a
        // 180 000 ms length before the service opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        // Calls onBind directly instead of binding through a connection, and the cast expects the
        // service to hand back its PlayerBinder.
        MediaPlayerService.PlayerBinder player = (MediaPlayerService.PlayerBinder) controller.get().onBind(new Intent());
        AudioInfoBean audio = new AudioInfoBean(1, song.getPath());
        // The CURRENT_MUSIC broadcast is expected to carry this source URL, which is the same path
        // as the one given to the constructor.
        audio.setSourceUrl(song.getPath());

        player.setAudio(audio);
        // Idling here lets the preparation that setAudio queued finish before play is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isPlaying());
        // Going by these asserts, the field reads PAUSE after play, RESUME after pause and START
        // after destroy, so it names the next action a control offers, not the current state.
        assertEquals(MediaPlayerService.PlaybackState.PAUSE, MediaPlayerService.playbackState);
        // The extra is keyed by the action string itself, and the -1 default would show a missing
        // extra.
        assertEquals(180_000, lastBroadcast(MediaPlayerService.ACTION_UPDATE_DURATION).getIntExtra(MediaPlayerService.ACTION_UPDATE_DURATION, -1));
        assertEquals(song.getPath(), lastBroadcast(MediaPlayerService.ACTION_UPDATE_CURRENT_MUSIC).getStringExtra(MediaPlayerService.ACTION_UPDATE_CURRENT_MUSIC));

        player.pause();
        assertFalse(player.isPlaying());
        assertEquals(MediaPlayerService.PlaybackState.RESUME, MediaPlayerService.playbackState);
        player.resume();
        assertTrue(player.isPlaying());

        // Destroying resets the static state to START, which is also the value the next test
        // starts from.
        controller.destroy();
        assertEquals(MediaPlayerService.PlaybackState.START, MediaPlayerService.playbackState);
    }

    /** Handing over a second song while one plays loads and plays that song until it ends. */
    @Test
    public void aNewSongReplacesThePlayingOneAndEndsPlayback() throws Exception {
        File first = tmp.newFile("first.mp3");
        File second = tmp.newFile("second.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getPath()), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerService.PlayerBinder player = (MediaPlayerService.PlayerBinder) controller.get().onBind(new Intent());
        AudioInfoBean a = new AudioInfoBean(1, first.getPath());
        a.setSourceUrl(first.getPath());
        AudioInfoBean b = new AudioInfoBean(2, second.getPath());
        b.setSourceUrl(second.getPath());

        player.setAudio(a);
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // The second song is handed over while the first is still playing.
        player.setAudio(b);
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        shadowOf(Looper.getMainLooper()).idle();

        // A length of 60 000 rather than 180 000 shows that the newest broadcast came from the
        // second song.
        assertEquals(60_000, lastBroadcast(MediaPlayerService.ACTION_UPDATE_DURATION).getIntExtra(MediaPlayerService.ACTION_UPDATE_DURATION, -1));
        assertEquals(second.getPath(), lastBroadcast(MediaPlayerService.ACTION_UPDATE_CURRENT_MUSIC).getStringExtra(MediaPlayerService.ACTION_UPDATE_CURRENT_MUSIC));

        // Moves the looper clock 61 s, past the 60 s length, so the shadow player completes and
        // the state returns to START.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(player.isPlaying());
        assertEquals(MediaPlayerService.PlaybackState.START, MediaPlayerService.playbackState);
        controller.destroy();
    }
}
