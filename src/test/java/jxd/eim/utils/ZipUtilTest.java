/*
 * Builds small archives in a temporary folder and runs ZipUtil.decompress on them. A sound archive
 * unpacks its files but skips an entry whose path climbs out of the target, and a truncated
 * archive makes it return false.
 */
package jxd.eim.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unzip step of a hybrid app's download (AppDownLoadDialog, WebAppDownloadUtil). */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes names and texts in pairs, so it needs an even count; each text is written as UTF-8.
     * The file name is fixed and TemporaryFolder refuses a second newFile of the same name, so
     * each test builds at most one archive.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File file = tmp.newFile("app.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void unzipsTheBundleAndSkipsEntriesThatLeaveTheFolder() throws Exception {
        // The target pub1 sits in the temporary root, so the entry ../evil.txt would land there as
        // evil.txt, the file checked for below.
        File zip = zip("www/index.html", "<html/>", "../evil.txt", "x");
        File dst = tmp.newFolder("pub1");

        // The result is true even though one entry was skipped.
        assertTrue(ZipUtil.decompress(zip.getPath(), dst.getPath()));

        assertArrayEquals("<html/>".getBytes("UTF-8"), Files.readAllBytes(new File(dst, "www/index.html").toPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void aDamagedArchiveReportsFailure() throws Exception {
        File good = zip("www/index.html", "0123456789abcdefghijklmnopqrstuvwxyz");
        byte[] bytes = Files.readAllBytes(good.toPath());
        File cut = tmp.newFile("cut.zip");
        // Keeping only the first 50 bytes drops the end of the archive, where the zip format keeps
        // its central directory.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, 50));

        assertFalse(ZipUtil.decompress(cut.getPath(), tmp.newFolder("out").getPath()));
    }
}
