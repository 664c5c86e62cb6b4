/*
 * Checks FileUtil's file and image helpers on Robolectric. Model files are copied from a directory
 * and from assets only when the copy is missing or differs, BGR and NV21 frames are turned into
 * bitmaps, a bitmap is saved as PNG, a text file is rewritten and read back, and an NV21 frame is
 * mirrored. Each test builds its own files under the app's cache and files directories and checks
 * the results by reading them back.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * copyFileIfNeed2 is expected to return 1 when it copied, 0 when the copy already matched the
     * source, and -1 when the named source file is missing.
     */
    @Test
    public void modelFileIsCopiedOnceAndRecopiedWhenItsCopyChanged() throws Exception {
        File source = new File(context.getCacheDir(), "smdt");
        source.mkdirs();
        Files.write(new File(source, "m.model").toPath(), "weights".getBytes());
        File copy = new File(context.getFilesDir(), "m.model");

        assertEquals(1, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));
        assertEquals("weights", read(copy));
        assertEquals(0, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));

        // The damaged copy differs in length and content from the source, and the next call is
        // expected to copy again rather than report 0.
        Files.write(copy.toPath(), "broken".getBytes());
        assertEquals(1, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));
        assertEquals("weights", read(copy));
        assertEquals(-1, FileUtil.copyFileIfNeed2(context, "none.model", source.getPath()));
    }

    @Test
    public void updatedModelIsCopiedOnceAfterItsDamagedCopyIsReplaced() throws Exception {
        File source = new File(context.getCacheDir(), "smdt");
        source.mkdirs();
        File model = new File(source, "m.model");
        File copy = new File(context.getFilesDir(), "m.model");
        Files.write(model.toPath(), "weights".getBytes());
        assertEquals(1, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));

        // The source changes and the copy is damaged before the second call. One copy brings in
        // the new weights, and the third call returns 0, so the updated source is not copied
        // twice.
        Files.write(model.toPath(), "weights 2".getBytes());
        Files.write(copy.toPath(), "broken".getBytes());
        assertEquals(1, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));
        assertEquals("weights 2", read(copy));
        assertEquals(0, FileUtil.copyFileIfNeed2(context, "m.model", source.getPath()));
    }

    @Test
    public void binaryModelAssetsAreCopiedOnceAndConfirmed() throws Exception {
        // The bytes include a zero and values above 0x7F, so any text decoding or early stop on
        // the way would change the copy.
        byte[] model = {(byte) 0x89, 0x00, (byte) 0xC3, (byte) 0xFF, (byte) 0xE0, 0x41};
        File apk = new File(context.getCacheDir(), "models.apk");
        // Builds a zip laid out like an APK with two asset entries. The entries are stored
        // uncompressed, and ZipOutputStream needs the size and CRC of a STORED entry before its
        // bytes are written.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"assets/g.bin", "assets/svm/c.bin"}) {
                ZipEntry entry = new ZipEntry(name);
                CRC32 crc = new CRC32();
                crc.update(model);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(model.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(model);
                zip.closeEntry();
            }
        }
        // The hidden AssetManager method addAssetPath is called by reflection so the zip's assets/
        // entries open as g.bin and svm/c.bin through the context.
        ReflectionHelpers.callInstanceMethod(context.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));

        assertEquals(1, FileUtil.copyFilefrAsset(context, "g.bin"));
        assertEquals(0, FileUtil.copyFilefrAsset(context, "g.bin"));

        // c.bin is expected directly in getFilesDir, not in an svm subfolder.
        FileUtil.copyPathFrAssets(context, "svm", "");
        File copy = new File(context.getFilesDir(), "c.bin");
        assertArrayEquals(model, Files.readAllBytes(copy.toPath()));
        // An old timestamp that survives the second call shows the matching file was left in
        // place, not rewritten.
        copy.setLastModified(1000000L);
        FileUtil.copyPathFrAssets(context, "svm", "");
        assertEquals(1000000L, copy.lastModified());
    }

    @Test
    public void bgrFrameKeepsItsColours() {
        // Each pixel takes three bytes in B, G, R order, so 0x10 0x20 0x30 becomes rgb(0x30, 0x20,
        // 0x10).
        Bitmap bitmap = FileUtil.BGR2Bitmap(new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x60}, 2, 1);
        assertEquals(Color.rgb(0x30, 0x20, 0x10), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(0x60, 0x50, 0x40), bitmap.getPixel(1, 0));
    }

    @Test
    public void textFileIsReplacedAndReadBack() {
        String path = new File(context.getFilesDir(), "license.lic").getPath();
        // The second text is shorter than the first, so reading back exactly "second" shows the
        // file was replaced with no leftover bytes.
        FileUtil.writeFileToFile(context, path, "first text");
        FileUtil.writeFileToFile(context, path, "second");
        assertEquals("second", FileUtil.readFileFromSDCard2(path));
    }

    @Test
    public void nv21FrameIsSavedAsAnImage() throws Exception {
        // A 32x16 NV21 frame is 512 luma bytes plus 256 interleaved chroma bytes, 768 in all.
        // Chroma 128 is neutral, and the first 256 bytes set the top 8 rows to luma 235 while the
        // bottom rows keep 128.
        byte[] nv21 = new byte[32 * 16 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, 32 * 8, (byte) 235);
        Bitmap frame = FileUtil.yuvToBitmap(nv21, 32, 16, ImageFormat.NV21);
        // The name is given without an extension, and the saved file is expected as frame.png.
        FileUtil.writeBitmapToSDCard(frame, context.getFilesDir().getPath(), "frame");

        byte[] png = Files.readAllBytes(new File(context.getFilesDir(), "frame.png").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(32, saved.getWidth());
        assertEquals(16, saved.getHeight());
        // Red above 200 in row 2 and below 150 in row 13 shows that the bright top half and the
        // grey bottom half kept their places through conversion and PNG encoding.
        assertTrue(Color.red(saved.getPixel(5, 2)) > 200);
        assertTrue(Color.red(saved.getPixel(5, 13)) < 150);
    }

    @Test
    public void nv21MirrorKeepsEachChromaPairTogether() {
        // A 6x2 frame has two 6-byte luma rows followed by three VU pairs. Each luma row is
        // reversed, and the chroma pairs are reversed as whole pairs, so 21 22 keeps its inner
        // order but moves from first to last.
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 22, 23, 24, 25, 26};
        byte[] mirrored = {6, 5, 4, 3, 2, 1, 12, 11, 10, 9, 8, 7, 25, 26, 23, 24, 21, 22};
        assertArrayEquals(mirrored, FileUtil.NV21_mirror(frame, 6, 2));
    }
}
