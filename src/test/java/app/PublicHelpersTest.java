/*
 * Unit tests for small helpers: a duplicate-name detector, a buffered byte reader, an id
 * generator, zip extraction, language lookup and fixed-size lists. Each test builds its own
 * inputs, and the zip test writes into a fresh temporary directory.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalriro.common.util.IdWorker;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.common.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import app.json.DuplicateDetector;
import app.list4.FourItemList;
import app.list6.SixItemList;
import app.stream.ByteReader;

/** The public helpers that callers outside the app use (JOBS 28). */
public class PublicHelpersTest {

    @Test
    public void duplicateDetectorRemembersEveryNameUntilReset() {
        // Built without a parser; the test then expects getLocation() to return null.
        DuplicateDetector detector = DuplicateDetector.forParser(null);
        for (String name : new String[]{"a", "b", "c", "d"}) {
            assertFalse(detector.isDuplicate(name));
        }
        // After four distinct names, both the first and the last are still reported, so no earlier
        // name is dropped as more arrive.
        assertTrue(detector.isDuplicate("a"));
        assertTrue(detector.isDuplicate("d"));
        assertNull(detector.getLocation());
        detector.reset();
        // After reset the same name counts as new again.
        assertFalse(detector.isDuplicate("d"));
    }

    @Test
    public void byteReaderFillsUntilTheBufferIsFullAndReplaysOnReset() throws Exception {
        // The buffer holds 3 bytes while the stream has 5. The reader serves only what fits, so
        // the fourth call throws EOFException, and reset replays from the buffer start.
        ByteReader.BufferedByteReader reader = new ByteReader.BufferedByteReader(
                new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}), new byte[3]);
        assertEquals(1, reader.nextByte());
        assertEquals(2, reader.nextByte());
        assertEquals(3, reader.nextByte());
        assertThrows(EOFException.class, reader::nextByte);
        reader.reset();
        assertEquals(1, reader.nextByte());

        // Offset 1 and length 1 expose only the byte 8, and fill() reports that nothing more can
        // be loaded.
        ByteReader slice = new ByteReader.BufferedByteReader(new byte[]{7, 8, 9}, 1, 1);
        assertEquals(8, slice.nextByte());
        assertFalse(slice.fill());
    }

    @Test
    public void idWorkerGivesIncreasingIdsAndChecksItsBits() {
        IdWorker worker = new IdWorker(31, 31);
        long last = 0;
        // Ten thousand ids taken in a tight loop must still rise strictly, so ids made in the same
        // time unit must differ.
        for (int i = 0; i < 10000; i++) {
            long id = worker.nextId();
            assertTrue(id > last);
            last = id;
        }
        // Bits 17 to 21 must read 31. With both arguments 31, this check does not tell which
        // argument sits there.
        assertEquals(31, (last >> 17) & 31);
        // 31 is accepted while 32 and -1 are rejected on either argument.
        assertThrows(IllegalArgumentException.class, () -> new IdWorker(32, 0));
        assertThrows(IllegalArgumentException.class, () -> new IdWorker(0, -1));
    }

    @Test
    public void unzipWritesEntriesAndSkipsThoseOutsideTheTarget() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // sub/ has a folder entry, but deep/y.txt does not, so unzip must create missing
            // parent folders itself.
            out.putNextEntry(new ZipEntry("sub/"));
            out.putNextEntry(new ZipEntry("sub/x.txt"));
            out.write("hello".getBytes());
            out.putNextEntry(new ZipEntry("deep/y.txt"));
            out.write("no folder entry".getBytes());
            // This name would resolve one level above target, into dir; the last assertion checks
            // that nothing is written there.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("no".getBytes());
        }
        File target = new File(dir, "out");
        target.mkdirs();
        ZipUtil.unzip(zip.getPath(), target.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(target, "sub/x.txt").toPath())));
        assertEquals("no folder entry", new String(Files.readAllBytes(new File(target, "deep/y.txt").toPath())));
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    public void languagesMatchExactCodesFirstThenRegionCodes() {
        assertEquals("English", LanguageUtil.findLanguage("en").name);
        // A full code wins over its language part: en-PH gives Filipino, not English.
        assertEquals("Filipino", LanguageUtil.findLanguage("en-PH").name);
        assertEquals("Chinese", LanguageUtil.findLanguage("zh-CN").name);
        assertNull(LanguageUtil.findLanguage("xx"));
        // The name list starts with Arabic.
        assertEquals("Arabic", LanguageUtil.getLanguageNames().get(0));
    }

    @Test
    public void itemListsKeepArgumentOrder() {
        assertArrayEquals(new Object[]{1, 2, 3, 4}, FourItemList.of(1, 2, 3, 4).toArray());
        // SixItemList is compared with Arrays.asList, so it must meet List equality as well as
        // keep order.
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), SixItemList.of("a", "b", "c", "d", "e", "f"));
    }
}
