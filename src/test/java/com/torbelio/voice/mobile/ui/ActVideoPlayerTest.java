package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

/** The video player: plays, turns to landscape in place, and saves the video to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ActVideoPlayerTest {
    static File gallery;

    /** The system MediaStore: one inserted video, written to a file. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(gallery, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void run(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void playsRotatesAndSavesToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gallery = File.createTempFile("gallery", ".mp4");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File video = new File(StoragePaths.videoDir + "clip.mp4");
        video.getParentFile().mkdirs();
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(video.toPath(), bytes);
        AudioFakes.registerPlayable(app, video.getPath(), 3000);
        FileBean bean = new FileBean();
        bean.setFilePath(video.getPath());
        bean.setName("clip");
        bean.setVideoFlag(true);
        bean.setOrientation(0);
        bean.setDuration(3000);
        bean.setId(RecordingRepository.getInstance().save(bean));

        ActivityController<ActVideoPlayer> controller = Robolectric.buildActivity(ActVideoPlayer.class,
                new Intent(app, ActVideoPlayer.class).putExtra("key_obj", bean)).setup();
        ActVideoPlayer player = controller.get();
        run(300);
        VideoView view = player.findViewById(R.id.videoView);
        assertTrue(view.isPlaying());

        Configuration land = new Configuration(player.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        run(300);
        assertTrue(player.findViewById(R.id.videoView) != view);
        assertEquals(player, controller.get());

        player.findViewById(R.id.fl_save).performClick();
        for (int i = 0; i < 100 && gallery.length() < bytes.length; i++) run(50);
        assertArrayEquals(bytes, Files.readAllBytes(gallery.toPath()));
    }
}
