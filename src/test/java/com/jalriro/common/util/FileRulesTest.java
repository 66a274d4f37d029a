/*
 * Pins down three file helpers: size formatting in decimal units, removal of one query parameter,
 * and recursive delete of a folder that holds a symbolic link to a folder outside it.
 */
package com.jalriro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formatSizeSwitchesUnitAtEachThousand() {
        // Units step every 1000, not 1024. 999_950 B is 999.95 KB and would print as 1000.0 KB, so
        // the expected text moves up to 1.0 MB. 4_096_000_000 B is 4.096 GB, shown as 4.1 GB.
        assertEquals("999 B", FileSizeUtils.formatSize(999));
        assertEquals("1.0 KB", FileSizeUtils.formatSize(1000));
        assertEquals("1.0 MB", FileSizeUtils.formatSize(999_950));
        assertEquals("4.1 GB", FileSizeUtils.formatSize(4_096_000_000L));
    }

    @Test
    public void removeQueryParamKeepsOtherParamsAsWritten() {
        // Only the named parameter goes: percent-encoding and the fragment stay, and removing the
        // last parameter drops the "?" too.
        assertEquals("https://v.example/a.mp4?x=%2C1&byteend=9#t",
                FileSizeUtils.removeQueryParam("https://v.example/a.mp4?bytestart=0&x=%2C1&byteend=9#t", "bytestart"));
        assertEquals("https://v.example/a.mp4", FileSizeUtils.removeQueryParam("https://v.example/a.mp4?byteend=9", "byteend"));
    }

    @Test
    public void deleteRemovesFolderTreeButNotLinkTarget() throws Exception {
        File outside = tmp.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        Files.write(kept.toPath(), new byte[]{1});
        File root = tmp.newFolder("root");
        File sub = new File(root, "a/b");
        assertTrue(sub.mkdirs());
        Files.write(new File(sub, "f.ts").toPath(), new byte[]{1, 2});
        // delete must remove the link itself and not recurse into its target, so kept.txt outside
        // the tree survives.
        Files.createSymbolicLink(new File(root, "link").toPath(), outside.toPath());

        assertTrue(FileUtil.delete(root));

        assertFalse(root.exists());
        assertTrue(kept.exists());
    }
}
