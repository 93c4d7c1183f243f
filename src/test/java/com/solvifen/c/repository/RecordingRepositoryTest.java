/*
 * Drives the recordings repository through a full life cycle: a zero-filled file is imported with
 * a faked playable duration, then listed, renamed together with its phone-audio and subtitle
 * files, and deleted from disk, database and MediaStore. importAndWait turns the asynchronous
 * import into a blocking call by idling the main looper until the callback has fired. Another test
 * writes an older-schema database file directly and lets DatabaseHelper upgrade it. The repository
 * is a singleton with one database for the run, so row counts are compared with what was there
 * before.
 */
package com.solvifen.c.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.MediaStore;

import com.solvifen.audiotest.AudioFakes;
import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.media.util.VideoSettings;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.bean.FileBeanDaoMaster;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recordings library: import, list, rename and delete, and the database upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static File write(String path, int bytes) throws IOException {
        File file = new File(path);
        // Creates missing directories so paths under the app's storage directories can be written
        // in a fresh run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Imports as the record screen does and waits for every callback of the import. */
    static List<FileBean> importAndWait(String path, int expectedCalls) throws InterruptedException {
        List<FileBean> results = new CopyOnWriteArrayList<>();
        RecordingRepository.getInstance().importFile(path, VideoSettings.FrameRatio.FRAME_16_9,
                true, false, false, false, false, results::add);
        // Polls at most 500 times, about five seconds, idling the main looper so posted callbacks
        // are delivered.
        for (int i = 0; i < 500 && results.size() < expectedCalls; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Waits a little longer even once enough callbacks arrived, so a surplus callback would
        // also be caught; the missing-file test relies on this to see exactly one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void importedRecordingIsListedRenamedWithItsCompanionsAndDeleted() throws Exception {
        String path = StoragePaths.audioDir + "take1.aac";
        write(path, 4096);
        AudioFakes.registerPlayable(context, path, 2500);
        FileBean bean = importAndWait(path, 1).get(0);
        // The companion files exist only once written here, at the paths the import put in the
        // bean, so rename and delete have something to move and remove.
        write(bean.getPhoneAudioPath(), 16);
        write(bean.getSubtitlePath(), 16);

        RecordingRepository repository = RecordingRepository.getInstance();
        FileBean listed = repository.queryAll().get(0);
        assertEquals(path, listed.getFilePath());
        assertEquals("take1", listed.getName());
        assertEquals(2500, listed.getDuration());
        assertEquals(StoragePaths.imageDir + "take1.jpg", listed.getCoverPath());
        // The size is listed in megabytes with its fraction: 4096 bytes is not "0.0".
        assertEquals(String.valueOf(4096 / 1024.0 / 1024), listed.getSize());

        // rename takes the new name with its extension and returns a bean with the new path; the
        // companions follow the base name, so interview gives interview_phone.aac and
        // interview.srt.
        FileBean renamed = repository.rename(listed, "interview.aac");
        assertEquals(StoragePaths.audioDir + "interview.aac", renamed.getFilePath());
        assertTrue(new File(StoragePaths.audioCacheDir + "interview_phone.aac").exists());
        assertTrue(new File(StoragePaths.subtitleDir + "interview.srt").exists());
        assertFalse(new File(path).exists());
        assertEquals("interview", repository.findById(listed.getId()).getName());

        // The fake provider is registered before the delete so it records the path the repository
        // asks MediaStore to remove.
        FakeMediaStore mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        repository.deleteRecording(listed.getId());
        assertTrue(mediaStore.deletedPaths.contains(renamed.getFilePath()));
        assertNull(repository.findById(listed.getId()));
        assertFalse(new File(renamed.getFilePath()).exists());
        assertFalse(new File(renamed.getPhoneAudioPath()).exists());
        assertFalse(new File(renamed.getSubtitlePath()).exists());
    }

    @Test
    public void importOfMissingFileReportsNullOnceAndSavesNothing() throws Exception {
        // Rows left by other tests stay in the shared database, so the count is compared with
        // this, not with zero.
        int before = RecordingRepository.getInstance().queryAll().size();

        List<FileBean> results = importAndWait(StoragePaths.audioDir + "gone.aac", 1);

        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals(before, RecordingRepository.getInstance().queryAll().size());
    }

    @Test
    public void upgradeFromOlderSchemaKeepsRowsAndSharedColumns() {
        // A version-6 table: no SecondHeadsetOpen (NOT NULL) and none of the columns after HeadsetPer.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(DatabaseHelper.DB_NAME), null);
        old.execSQL("CREATE TABLE \"FileBean\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"Name\" TEXT,"
                + "\"Duration\" INTEGER NOT NULL,\"DurationStr\" TEXT,\"Size\" TEXT,\"FilePath\" TEXT,"
                + "\"CreateTime\" TEXT,\"CreateTimeLong\" INTEGER NOT NULL,\"Flag\" INTEGER NOT NULL,"
                + "\"CoverPath\" TEXT,\"IsVideo\" INTEGER NOT NULL,\"FrameType\" INTEGER NOT NULL,"
                + "\"PhoneOpen\" INTEGER NOT NULL,\"MikeOpen\" INTEGER NOT NULL,\"SecondMikeOpen\" INTEGER NOT NULL,"
                + "\"HeadsetOpen\" INTEGER NOT NULL,\"PhonePer\" INTEGER,\"MikePer\" INTEGER,"
                + "\"SecondMikePer\" INTEGER,\"HeadsetPer\" INTEGER)");
        // Values follow the column order; the ones checked after the upgrade are _id 7, Duration
        // 3000, FilePath, CreateTimeLong 42 and PhonePer 60.
        old.execSQL("INSERT INTO \"FileBean\" VALUES (7,'old',3000,'00:03','0.0','/x/old.aac','',42,0,'',0,1,1,1,0,0,60,40,50,50)");
        // Version 6 and closing the handle make DatabaseHelper find an older database and upgrade
        // it when opened below.
        old.setVersion(6);
        old.close();

        // Opening for writing brings the file to the current schema; rows are then read through
        // the generated DAO.
        Database db = new DatabaseHelper(context).getWritableDb();
        List<FileBean> rows = new FileBeanDaoMaster(db).newSession().getFileBeanDao().loadAll();

        assertEquals(1, rows.size());
        FileBean row = rows.get(0);
        assertEquals(Long.valueOf(7), row.getId());
        assertEquals("/x/old.aac", row.getFilePath());
        assertEquals(3000, row.getDuration());
        assertEquals(60, row.getPhonePer());
        // SecondHeadsetOpen had no column in version 6, so after the upgrade it reads false.
        assertFalse(row.isSecondHeadsetOpen());
        assertEquals(42L, row.getCreateTimeLong());
    }
}
