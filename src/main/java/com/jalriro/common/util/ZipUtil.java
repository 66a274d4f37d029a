/*
 * Extracts a zip file into a directory. It creates directories as needed, overwrites files of the
 * same name and skips entries that would resolve outside the target.
 */
package com.jalriro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    public static void unzip(String zipPath, String descDir) throws IOException {
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
            // entries must stay inside the canonical target directory
            String canonicalDir = new File(descDir).getCanonicalPath() + File.separator;
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File temp = new File(descDir, fileName);
                // E.g. an entry named ../x.txt resolves above descDir and is left out without
                // error.
                if (!temp.getCanonicalPath().startsWith(canonicalDir)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    // Directory entry names end in a slash; e.g. "a/b/" becomes "a/b" before
                    // mkdirs.
                    fileName = fileName.substring(0, fileName.length() - 1);
                    file = new File(descDir + File.separator + fileName);
                    // noinspection ResultOfMethodCallIgnored
                    file.mkdirs();
                } else {
                    // Parent directories are created, as archives often list no directory entries.
                    file = new File(descDir + File.separator + fileName);
                    // noinspection ResultOfMethodCallIgnored
                    file.getParentFile().mkdirs();
                    // noinspection ResultOfMethodCallIgnored
                    file.createNewFile();

                    // Opening the stream truncates any existing file of that name.
                    fileOutputStream = new FileOutputStream(file);

                    int readLen = 0;

                    byte buffer[] = new byte[1024];

                    // Copies in 1 KB chunks until read returns -1 at the end of the current entry,
                    // flushing after each chunk.
                    while ((readLen = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, readLen);
                        fileOutputStream.flush();
                    }
                    // An IOException mid-copy leaves it to the finally block to close.
                    fileOutputStream.close();
                }
            }

        } finally {
            // After a normal run this closes the last file's stream a second time, which has no
            // effect; the zip stream is closed even if extraction failed.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }
}
