/*
 * Tests small utility classes under Robolectric: MD5 of strings, files and directory trees, a zip
 * validity check, the main-process check, point geometry, and lenient string parsing. Each test
 * builds its inputs under a fresh JUnit temporary folder through the write and zip helpers, so no
 * state carries over between tests. The directory-hash test depends on building both trees
 * completely before comparing them.
 */
package com.minenia.global.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit applies the rule only to a public field; it gives each test its own empty root,
     * deleted when the test ends.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void md5OfStringFileAndDirectory() throws Exception {
        // The string hash and the hash of a file holding the same UTF-8 bytes must match, so a
        // file's hash covers its bytes only, not its name or path.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5String("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getFileMD5String(write("one/a", "abc")));
        // A path that does not exist gives the literal "empty" instead of throwing or returning
        // null.
        assertEquals("empty", MD5Utils.getFileMD5String(new File(mTmp.getRoot(), "missing")));

        // A directory's hash depends on names and contents, not on listing order.
        write("one/b", "xyz");
        // Tree "two" gets the same names and contents as "one", written in the opposite order (b
        // before a), so the equality below would fail if the hash followed creation or listing
        // order.
        write("two/b", "xyz");
        write("two/a", "abc");
        File one = new File(mTmp.getRoot(), "one");
        File two = new File(mTmp.getRoot(), "two");
        assertEquals(MD5Utils.getFileMD5String(one), MD5Utils.getFileMD5String(two));
        // Overwriting one file with a shorter body must change the tree's hash, which shows that
        // contents feed into it, not just names.
        write("two/b", "xy");
        assertNotEquals(MD5Utils.getFileMD5String(one), MD5Utils.getFileMD5String(two));
    }

    @Test
    public void safeZipRejectsParentPathsAndUnreadableFiles() throws Exception {
        // The zip helper writes only empty entries, so validity here depends on entry names: a
        // directory entry and a nested file pass.
        assertTrue(new SafeZipFile(zip("safe.zip", "dir/", "dir/a.txt")).isZipFileValid());
        // One good entry does not save the archive: "x/../../evil.txt" resolves one level above
        // the archive root, so the whole file is rejected.
        assertFalse(new SafeZipFile(zip("evil.zip", "ok.txt", "x/../../evil.txt")).isZipFileValid());
        // A missing archive reports false instead of throwing.
        assertFalse(new SafeZipFile(new File(mTmp.getRoot(), "missing.zip")).isZipFileValid());
    }

    @Test
    public void isProcessKnowsTheMainProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // A null name asks about the main process, which is where this test runs, while the name
        // "push" does not match it.
        assertTrue(ProcessUtils.isProcess(app, null));
        assertFalse(ProcessUtils.isProcess(app, "push"));
    }

    @Test
    public void pointDistanceAngleAndTransform() {
        // Worked: dx 3 and dy 4 give sqrt(9 + 16) = 5 exactly, so a zero tolerance holds.
        assertEquals(5f, PointUtils.distance(new PointF(1, 1), new PointF(4, 5)), 0f);
        // Degrees from the positive x axis: (0,1) lies straight up at 90, and (-1,0) lies behind
        // at 180.
        assertEquals(90d, PointUtils.caculateTwoPointsAngle(0, 0, 0, 1), 1e-9);
        assertEquals(180d, PointUtils.caculateTwoPointsAngle(0, 0, -1, 0), 1e-9);
        // Fractions are dropped before the angle is taken.
        assertEquals(0d, PointUtils.caculateTwoPointsAngle(0.2, 0.2, 0.9, 0.9), 1e-9);
        Matrix matrix = new Matrix();
        matrix.setScale(0.5f, 0.5f);
        matrix.postTranslate(10, 20);
        // Scale then translate: (3,5) becomes (1.5,2.5), then (11.5,22.5), and the integer result
        // drops the halves to give (11,22).
        Point p = PointUtils.givePointAfterTransform(new Point(3, 5), matrix);
        assertEquals(11, p.x);
        assertEquals(22, p.y);
    }

    @Test
    public void stringParseFallsBackOnlyOnNullOrBadNumbers() {
        assertEquals(12, StringParse.getInt("12", 7));
        // Trailing junk makes the whole parse fail, so the default 7 comes back instead of the
        // leading 12.
        assertEquals(7, StringParse.getInt("12a", 7));
        assertEquals(7, StringParse.getInt(null, 7));
        // 2^40 is beyond int range, so this shows getLong reads full 64-bit values.
        assertEquals(1L << 40, StringParse.getLong(String.valueOf(1L << 40), 0L));
        // This 22-digit value overflows long, so the parse fails and the default 3 is returned.
        assertEquals(3L, StringParse.getLong("3000000000000000000000", 3L));
        assertEquals(1.5f, StringParse.getFloat("1.5", 0f), 0f);
        assertEquals(2f, StringParse.getFloat("x", 2f), 0f);
        assertTrue(StringParse.getBoolean("TRUE", false));
        // Case is ignored for "TRUE", but any other word, even "yes", gives false instead of the
        // default; the default is used only for null.
        assertFalse(StringParse.getBoolean("yes", true));
        assertTrue(StringParse.getBoolean(null, true));
    }

    /**
     * Creates missing parent directories so nested paths such as "one/a" work, and overwrites an
     * existing file, which the changed-content check relies on.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(mTmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Entries are written without data, in the given order; ZipEntry treats a name ending in "/"
     * as a directory. The file is returned only after try-with-resources closes the stream, so the
     * zip's central directory is written before anything reads it.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(mTmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.closeEntry();
            }
        }
        return file;
    }
}
