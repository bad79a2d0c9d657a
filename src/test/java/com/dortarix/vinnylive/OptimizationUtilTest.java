/*
 * Tests the byte reorders between YUV layouts on a 4x2 frame, and the argument checks of watermark
 * setup from raw bytes and from a PNG file.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptimizationUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void swapsReorderTheChromaOfA4x2Frame() {
        byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
        // A 4x2 frame has 8 luma bytes and two chroma samples per plane, U being 10, 11 and V 20,
        // 21; YV12 puts V's plane first, I420 U's, NV21 interleaves V then U, and NV12 U then V.
        byte[] yv12 = frame(y, 20, 21, 10, 11);
        byte[] nv21 = frame(y, 20, 10, 21, 11);
        byte[] i420 = frame(y, 10, 11, 20, 21);
        byte[] nv12 = frame(y, 10, 20, 11, 21);
        // One buffer serves every call, so each swap must write all 12 bytes for its check to
        // pass.
        byte[] dst = new byte[12];

        OptimizationUtil.SwapYV122YuvPlanar(yv12, dst, 4, 2);
        assertArrayEquals(i420, dst);
        OptimizationUtil.SwapNV212YuvPlanar(nv21, dst, 4, 2);
        assertArrayEquals(i420, dst);
        OptimizationUtil.SwapNV212SemiPlanar(nv21, dst, 4, 2);
        assertArrayEquals(nv12, dst);
        OptimizationUtil.SwapYV122SemiPlanar(yv12, dst, 4, 2);
        assertArrayEquals(nv12, dst);
    }

    private static byte[] frame(byte[] y, int... chroma) {
        byte[] frame = new byte[y.length + chroma.length];
        System.arraycopy(y, 0, frame, 0, y.length);
        for (int i = 0; i < chroma.length; i++) {
            frame[y.length + i] = (byte) chroma[i];
        }
        return frame;
    }

    @Test
    public void waterMarkNeedsDataAPlaceAndARate() throws Exception {
        byte[] image = new byte[12];
        byte[] mark = {1};
        assertTrue(OptimizationUtil.InitWaterMark(image, mark, 4, 2, 0, 0, 1));
        OptimizationUtil.UnInitWaterMark();
        // An empty mark, a zero width, a negative x, rate 0 and rate 1.5 are each refused, while
        // rates 1 and 0.5 pass.
        assertFalse(OptimizationUtil.InitWaterMark(image, new byte[0], 4, 2, 0, 0, 1));
        assertFalse(OptimizationUtil.InitWaterMark(image, mark, 0, 2, 0, 0, 1));
        assertFalse(OptimizationUtil.InitWaterMark(image, mark, 4, 2, -1, 0, 1));
        assertFalse(OptimizationUtil.InitWaterMark(image, mark, 4, 2, 0, 0, 0));
        assertFalse(OptimizationUtil.InitWaterMark(image, mark, 4, 2, 0, 0, 1.5));

        File png = folder.newFile("mark.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The 8-byte PNG signature and one more byte, with no image data, is enough to be
            // accepted; an empty .jpg file and a missing file are refused.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0});
        }
        assertTrue(OptimizationUtil.InitWaterMarkPngFile(png.getPath(), 10, 10, 0.5));
        OptimizationUtil.UnInitWaterMark();
        assertFalse(OptimizationUtil.InitWaterMarkPngFile(folder.newFile("mark.jpg").getPath(), 10, 10, 0.5));
        assertFalse(OptimizationUtil.InitWaterMarkPngFile(new File(folder.getRoot(), "none.png").getPath(), 10, 10, 0.5));
    }
}
