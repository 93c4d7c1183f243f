/*
 * Checks that CopyUtil.deleteFile removes a directory tree with nested directories and files.
 */
package com.torbelio.wifi.ws.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CopyUtilTest {

    /** App start wipes the web service's working dir once: nested dirs must go too. */
    @Test
    public void deleteFileRemovesAWholeTree() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ws");
        File nested = new File(root, "root/css");
        // Builds two levels of directories, with a file in the deepest one and another at the top.
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "a.css").createNewFile());
        assertTrue(new File(root, "index.html").createNewFile());

        new CopyUtil(RuntimeEnvironment.getApplication()).deleteFile(root);

        // The root itself must be gone, not only its contents.
        assertFalse(root.exists());
    }
}
