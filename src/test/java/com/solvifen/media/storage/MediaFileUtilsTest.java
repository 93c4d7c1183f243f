/*
 * Checks two file helpers on a JUnit temporary folder: renaming inside a directory, and creating
 * an empty file along with its parent directories.
 */
package com.solvifen.media.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MediaFileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RecordingRepository and LineEditingActivity store whatever path the rename returns. */
    @Test
    public void renameFileInDirKeepsTheDirectoryAndReturnsThePathToStore() throws Exception {
        File dir = tmp.newFolder("audio");
        File original = new File(dir, "rec.aac");
        assertTrue(original.createNewFile());

        // Only the new file name is given; the directory comes from the old path.
        String renamed = MediaFileUtils.renameFileInDir(original.getPath(), "talk.aac");

        assertEquals(new File(dir, "talk.aac").getPath(), renamed);
        assertTrue(new File(renamed).isFile());
        assertFalse(original.exists());
        String missing = new File(dir, "gone.aac").getPath();
        // A missing source is not an error: the old path comes back unchanged.
        assertEquals(missing, MediaFileUtils.renameFileInDir(missing, "other.aac"));
    }

    /** Downloads and WAV caches go into directories that may not exist yet; existing files stay. */
    @Test
    public void tryCreateEmptyFileMakesParentsAndKeepsExistingContent() throws Exception {
        File file = new File(tmp.getRoot(), "cache/audioCacheWav/a.wav");
        assertTrue(MediaFileUtils.tryCreateEmptyFile(file));
        assertTrue(file.isFile());

        Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A second call on an existing file still returns true and leaves the one byte written.
        assertTrue(MediaFileUtils.tryCreateEmptyFile(file));
        assertEquals(1, file.length());
    }
}
