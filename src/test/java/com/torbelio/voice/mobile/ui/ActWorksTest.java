/*
 * Exercises the recordings list screen against the shared repository and fake MediaStore. Audio
 * and video rows open their matching players with the recording in key_obj, the swipe menu deletes
 * one row after confirmation, and the batch delete removes the rest. Its static helpers serve the
 * player and share tests too: saveRecording writes a 1 KiB file and stores its bean, rows unwraps
 * the list's adapters, and openFromList returns the intent a row tap starts. Waits poll with short
 * real sleeps and looper idles, because loading and deleting finish asynchronously.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.torbelio.voice.adapter.FileListAdapter;
import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The recordings list: rows open the right player; swipe and batch delete remove from list and database. */
@RunWith(RobolectricTestRunner.class)
public class ActWorksTest {

    /**
     * Writes 1024 zero bytes at path, creating folders, and saves a bean named by the file name
     * with a 3000 ms duration; the returned bean carries the repository's id.
     */
    static FileBean saveRecording(String path, boolean video) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        FileBean bean = new FileBean();
        bean.setFilePath(path);
        bean.setName(file.getName());
        bean.setVideoFlag(video);
        bean.setDuration(3000);
        bean.setId(RecordingRepository.getInstance().save(bean));
        return bean;
    }

    /** The recordings adapter inside the list's header/footer and swipe-menu wrappers. */
    static ListAdapter rows(ListView list) {
        // Unwraps every wrapper layer, however many, until it reaches an adapter that is not a
        // wrapper.
        ListAdapter adapter = list.getAdapter();
        while (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /** The player intent the list starts when the user taps the row of the recording at path. */
    static Intent openFromList(String path) throws InterruptedException {
        // Builds a new list screen on each call, and the returned intent comes from that screen.
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        ListView list = works.findViewById(R.id.splv_listview);
        FileListAdapter adapter = (FileListAdapter) rows(list);
        // -1 means not found yet; the loop runs until the path's row appears or 200 rounds of 10
        // ms pass.
        int row = -1;
        for (int i = 0; i < 200 && row < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // getItems is checked for null in each round, since the items may not be loaded yet;
            // if several rows share the path, the last one wins.
            for (int j = 0; adapter.getItems() != null && j < adapter.getItems().size(); j++) {
                if (path.equals(adapter.getItems().get(j).getFilePath())) row = j;
            }
        }
        Thread.sleep(850); // taps within 800 ms of the last one are dropped
        adapter.getView(row, null, list).performClick();
        // Null when the tap started nothing.
        return shadowOf(works).getNextStartedActivity();
    }

    @Test
    public void listsTwoRecordingsOpensTheirPlayersAndDeletesBySwipeAndBatch() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // The repository is a process-wide singleton: recordings of earlier tests are removed.
        for (FileBean old : RecordingRepository.getInstance().queryAll()) {
            RecordingRepository.getInstance().deleteRecording(old.getId());
        }
        // One audio and one video recording; the video flag decides which player a row opens.
        FileBean audio = saveRecording(StoragePaths.audioDir + "talk.aac", false);
        FileBean video = saveRecording(StoragePaths.videoDir + "clip.mp4", true);
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        // One idle lets the screen run its first posted load.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = works.findViewById(R.id.splv_listview);
        for (int i = 0; i < 200 && rows(list).getCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows(list).getCount());

        Map<String, String> opened = new HashMap<>();
        // Each row's player is stored under its file path, so the checks do not depend on row
        // order.
        for (int row = 0; row < 2; row++) {
            Thread.sleep(850); // taps within 800 ms of the last one are dropped
            rows(list).getView(row, null, list).performClick();
            Intent started = shadowOf(works).getNextStartedActivity();
            opened.put(((FileBean) started.getParcelableExtra("key_obj")).getFilePath(), started.getComponent().getClassName());
        }
        assertEquals(ActAudioPlayer.class.getName(), opened.get(audio.getFilePath()));
        assertEquals(ActVideoPlayer.class.getName(), opened.get(video.getFilePath()));

        // Swipe menu of the first row: item 1 deletes it after the danger dialog.
        ListAdapter menus = ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 0's view from the swipe-menu adapter; its first child holds the menu, and child 1 of
        // it is the delete item.
        ViewGroup row = (ViewGroup) menus.getView(0, null, list);
        ((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Deletion finishes in the background: up to 2 s for the repository to drop the row, then
        // 100 ms and one idle so the list refresh reaches the adapter.
        for (int i = 0; i < 200 && RecordingRepository.getInstance().queryAll().size() > 1; i++) Thread.sleep(10);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RecordingRepository.getInstance().queryAll().size());
        assertEquals(1, rows(list).getCount());

        // These three taps in this order lead to the batch delete's confirmation dialog; after
        // confirming, both the repository and the list have to end up empty.
        works.findViewById(R.id.iv_right).performClick();
        works.findViewById(R.id.tv_left).performClick();
        works.findViewById(R.id.tv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_btn).performClick();
        for (int i = 0; i < 200 && !RecordingRepository.getInstance().queryAll().isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RecordingRepository.getInstance().queryAll().isEmpty());
        assertEquals(0, rows(list).getCount());
    }
}
