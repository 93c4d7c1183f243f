/*
 * Keeps recording metadata as FileBean rows in a greenDAO database and manages the media files
 * those rows point to. The instance opens the database through DatabaseHelper and stores the DAO
 * in static fields used by the queries. Importing runs on TaskExecutor: each part of a split video
 * becomes a bean whose duration loadDuration reads, and PreparedListener routes the result to
 * finishImport, which saves it and reports the first part to the caller. Deletion and renaming act
 * on the row, the files on disk and MediaStore entries.
 */
package com.solvifen.c.repository;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;

import com.torbelio.record.RecordManager;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.bean.FileBeanDao;
import com.solvifen.peldetia.bean.FileBeanDaoMaster;
import com.solvifen.peldetia.bean.FileBeanDaoSession;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.DateUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.media.util.VideoSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

public class RecordingRepository {

  /**
   * Created eagerly at class load, which opens the database with RecordManager's context, so that
   * context must be available first.
   */
  private static RecordingRepository INSTANCE = new RecordingRepository();

  /**
   * Static but reassigned by every constructor call; queries use whichever DAO was opened last.
   */
  private static FileBeanDao fileBeanDao;
  private static FileBeanDaoMaster daoSession;
  private static FileBeanDaoSession session;

  public RecordingRepository() {
    DatabaseOpenHelper dbOpenHelper = new DatabaseHelper(RecordManager.getContext());
    daoSession = new FileBeanDaoMaster(dbOpenHelper.getWritableDb());
    session = daoSession.newSession();
    fileBeanDao = session.getFileBeanDao();
  }

  public static RecordingRepository getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new RecordingRepository();
    }
    return INSTANCE;
  }

  public synchronized List<FileBean> queryAll() {
    return fileBeanDao.queryBuilder().orderDesc(FileBeanDao.Properties.createTimeLong).build()
        .list();
  }

  /**
   * Walks rows newest first and returns the first whose file still exists, or null.
   */
  public FileBean findFirstValid() {
    List<FileBean> files = fileBeanDao.queryBuilder().orderDesc(FileBeanDao.Properties.createTimeLong).list();

    if (files != null) {
      for (FileBean file : files) {
        if (MediaFileUtils.isExistingFile(file.getFilePath())) {
          return file;
        }
      }
    }

    return null;
  }

  /**
   * A null id, as on a bean never saved, yields null.
   */
  public synchronized FileBean findById(Long id) {
    if (id == null) {
      return null;
    }
    return fileBeanDao.queryBuilder()
        .where(FileBeanDao.Properties.id.eq(id))
        .build()
        .unique();
  }

  /**
   * Removes the cached MP4 for videos and the MediaStore entry for the MP4 path; the database row
   * and other files stay.
   */
  public synchronized void deleteMedia(long id) {
    FileBean bean = findById(Long.valueOf(id));
    if (bean != null) {
      if (bean.isVideo()) {
        MediaFileUtils.deleteFileQuietly(bean.getMp4CachePath());
      }
      RecordManager.getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          "_data = ?", new String[]{String.valueOf(bean.getMp4Path())});
    }
  }

  /**
   * Updates when a row with this id exists, otherwise inserts; a bean with a null id is always
   * inserted and the new row id is returned.
   */
  public synchronized long save(FileBean fileBean) {
    long id;
    FileBean source = findById(fileBean.getId());
    if (source != null) {
      fileBean.setId(source.getId());
      fileBeanDao.update(fileBean);
      id = source.getId();
      return id;
    } else {
      id = fileBeanDao.insertOrReplace(fileBean);
    }
    return id;
  }

  public synchronized void deleteRecording(long id) {
    FileBean entity = findById(id);

    if (entity != null) {
      // The row goes first, then every companion file, then MediaStore entries for the MP4 and
      // main file paths.
      fileBeanDao.delete(entity);

      MediaFileUtils.deleteFileQuietly(entity.getFilePath());
      MediaFileUtils.deleteFileQuietly(entity.getPhoneAudioPath());
      MediaFileUtils.deleteFileQuietly(entity.getMikeAudioPath());
      MediaFileUtils.deleteFileQuietly(entity.getSecondMikeAudioPath());
      MediaFileUtils.deleteFileQuietly(entity.getSubtitlePath());
      MediaFileUtils.deleteFileQuietly(entity.getCoverPath());
      if (entity.isVideo()) {
        MediaFileUtils.deleteFileQuietly(entity.getAudioPath());
        MediaFileUtils.deleteFileQuietly(entity.getMp4CachePath());
        MediaFileUtils.deleteFileQuietly(entity.getMp4Path());

        RecordManager.getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            "_data = ?", new String[]{String.valueOf(entity.getMp4Path())});
      }

      RecordManager.getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          "_data = ?", new String[]{String.valueOf(entity.getFilePath())});
    }
  }

  public synchronized FileBean rename(FileBean fileBean, String newName) {
    FileBean entity = findById(fileBean.getId());
    if (entity != null) {
      // newName must carry a four-character extension such as .mp4: trip.mp4 gives base trip, and
      // names shorter than four characters throw.
      String base = newName.substring(0, newName.length() - 4);

      // Companion files are renamed only when they are separate from the main file, so the main
      // file is renamed once, at the end.
      if (!entity.getPhoneAudioPath().equals(entity.getFilePath())) {
        MediaFileUtils.renameFileInDir(entity.getPhoneAudioPath(), base + "_phone.aac");
      }

      if (!entity.getMikeAudioPath().equals(entity.getFilePath())) {
        MediaFileUtils.renameFileInDir(entity.getMikeAudioPath(), base + "_mike.aac");
      }

      if (!entity.getSecondMikeAudioPath().equals(entity.getFilePath())) {
        MediaFileUtils.renameFileInDir(entity.getSecondMikeAudioPath(), base + "_mike1.aac");
      }
      if (!entity.getSubtitlePath().equals(entity.getFilePath())) {
        MediaFileUtils.renameFileInDir(entity.getSubtitlePath(), base +".srt");
      }
      if (!entity.getMp4Path().equals(entity.getFilePath())) {
        MediaFileUtils.renameFileInDir(entity.getMp4Path(), base + ".mp4");
      }
      // Videos also rename their MP4 cache and audio track to the same base name.
      if (entity.isVideo()) {
        MediaFileUtils.renameFileInDir(entity.getMp4CachePath(), base + ".mp4");
        MediaFileUtils.renameFileInDir(entity.getAudioPath(), base + ".aac");
      }
      // The row stores the path returned by the rename and the base as its name.
      String renamedName = MediaFileUtils.renameFileInDir(entity.getFilePath(), newName);
      entity.setFilePath(renamedName);
      entity.setName(base);
      fileBeanDao.update(entity);
      return entity;
    }
    return fileBean;
  }

  public synchronized void importFile(String path, VideoSettings.FrameRatio selected, boolean phoneOpen, boolean mikeOpen, boolean secondMikeOpen, boolean headsetOpen, boolean secondHeadsetOpen, ImportCallback callback) {
    // The work runs after this method returns, so synchronized covers only scheduling; results
    // arrive later through the callback.
    TaskExecutor.getInstance().execute(() -> {
      String originPath = path;
      File targetFile = new File(path);
      if (!targetFile.exists()) {
        if (callback != null) {
          callback.onImported(null);
        }
        return;
      }

      // count the split parts named <name>_1.mp4, <name>_2.mp4, ...
      int index = 1;
      // For a.mp4 with a_1.mp4 and a_2.mp4 present, index ends at 3; a missing a_1.mp4 stops the
      // count at 1 even if a_2.mp4 exists.
      while (true) {
        String path1 = path.substring(0, path.length() - 4) + "_" + index + ".mp4";
        File file = new File(path1);
        if (file.exists()) {
          index++;
        } else {
          break;
        }
      }

      // Part 0 is the given path itself; parts 1 to index - 1 are the numbered files.
      for (int i = 0; i < index; i++) {
        String replaceName;
        if (i == 0) {
          replaceName = originPath;
        } else {
          replaceName = path.substring(0, path.length() - 4) + "_" + i + ".mp4";
        }
        String targetPath = replaceName;

        File file = new File(targetPath);
        FileBean fileBean = new FileBean();
        fileBean.setName(file.getName().substring(0, file.getName().length() - 4));
        fileBean.setFilePath(targetPath);
        // Size is stored in megabytes with the fractional part kept.
        fileBean.setSize(String.valueOf(file.length() / 1024.0 / 1024));
        fileBean.setCreateTime(DateUtils.formatDate(file.lastModified()));
        // createTimeLong is the import time rather than the file's, and it orders queryAll and
        // findFirstValid.
        fileBean.setCreateTimeLong(System.currentTimeMillis());
        fileBean.setFrameType(selected.getCode());
        fileBean.setCoverPath(thumbnailPath(targetPath));
        fileBean.setPhoneOpen(phoneOpen);
        fileBean.setMikeOpen(mikeOpen);
        fileBean.setSecondMikeOpen(secondMikeOpen);
        fileBean.setHeadsetOpen(headsetOpen);
        fileBean.setSecondHeadsetOpen(secondHeadsetOpen);

        fileBean.setPhonePer(50);
        fileBean.setMikePer(50);
        fileBean.setSecondMikePer(50);
        fileBean.setHeadsetPer(50);

        // Duration is filled in asynchronously; finishImport saves the bean once loadDuration
        // reports.
        loadDuration(targetPath, new PreparedListener(this, fileBean, targetPath, callback, i));
      }
    });
  }

  public void finishImport(FileBean fileBean, String path, ImportCallback callback, int index, MediaPlayer mediaPlayer) {
    long duration;
    if (mediaPlayer != null) {
      duration = mediaPlayer.getDuration();
    } else {
      // A null player means the duration could not be read, so the part is saved with 0.
      duration = 0;
    }
    fileBean.setDuration(duration);
    if (path.endsWith(".mp4")) {
      fileBean.setVideo(true);
    }
    save(fileBean);
    // Only the first part reaches the caller, so a split video reports one bean.
    if (callback != null && index == 0) {
      callback.onImported(fileBean);
    }
  }


  public static String thumbnailPath(String path) {
    // Falls back to the current time in milliseconds when the path is empty or has no separator.
    String name = System.currentTimeMillis() + "";
    if (!TextUtils.isEmpty(path) && path.contains(File.separator)) {
      name = MediaFileUtils.getFileStem(path);
    }
    return StoragePaths.imageDir + name + ".jpg";
  }

  @RequiresPermission("android.permission.ACCESS_COARSE_LOCATION")
  public static Location lastKnownLocation(Context ctx) {
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    Location l = null;
    // Only enabled providers are checked, in list order; the first non-null last-known fix wins,
    // otherwise null.
    List<String> providers = lm.getProviders(true);
    for (String provider : providers) {
      l = lm.getLastKnownLocation(provider);
      if (l != null) {
        break;
      }
    }
    return l;
  }

  public interface ImportCallback {

    void onImported(FileBean fileBean);
  }

  public void loadDuration(String filePath, final MediaPlayer.OnPreparedListener onPreparedListener) {
    // Each call uses its own player, released after the prepared callback or when setDataSource or
    // prepare throws IOException.
    final MediaPlayer player = new MediaPlayer();
    try {
      player.setDataSource(RecordManager.getContext(), Uri.parse(filePath));
      player.setOnPreparedListener(mp -> {
        onPreparedListener.onPrepared(mp);
        player.release();
      });
      // Playback errors report a null player so the import still saves the part.
      player.setOnErrorListener((mp, what, extra) -> {
        onPreparedListener.onPrepared(null);
        return false;
      });
      player.prepare();
    } catch (IOException e) {
      player.release();
      onPreparedListener.onPrepared(null);
      e.printStackTrace();
    }
  }
}
