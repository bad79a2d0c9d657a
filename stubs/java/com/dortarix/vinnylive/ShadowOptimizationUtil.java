package com.dortarix.vinnylive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native library behind OptimizationUtil, which can't be had here: a
 * Robolectric shadow that replaces its loading and does the YUV conversions in Java. It checks
 * and holds a watermark as the library does, and draws none.
 */
@Implements(value = OptimizationUtil.class, isInAndroidSdk = false)
public class ShadowOptimizationUtil {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private static byte[] waterMark;
    private static String waterMarkFile;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** YV12 (Y, V plane, U plane) into I420 (Y, U plane, V plane). */
    @Implementation
    public static void SwapYV122YuvPlanar(byte[] y, byte[] dst, int src_x, int src_y) {
        int quarter = src_x * src_y / 4;
        swap(y, quarter, 0, 1, dst, 0, quarter, 1, src_x, src_y);
    }

    /** NV21 (Y, then V,U interleaved) into I420. */
    @Implementation
    public static void SwapNV212YuvPlanar(byte[] y, byte[] dst, int src_x, int src_y) {
        swap(y, 1, 0, 2, dst, 0, src_x * src_y / 4, 1, src_x, src_y);
    }

    /** NV21 into NV12 (Y, then U,V interleaved). */
    @Implementation
    public static void SwapNV212SemiPlanar(byte[] y, byte[] dst, int src_x, int src_y) {
        swap(y, 1, 0, 2, dst, 0, 1, 2, src_x, src_y);
    }

    /** YV12 into NV12. */
    @Implementation
    public static void SwapYV122SemiPlanar(byte[] y, byte[] dst, int src_x, int src_y) {
        swap(y, src_x * src_y / 4, 0, 1, dst, 0, 1, 2, src_x, src_y);
    }

    /**
     * Copies the Y plane, then each of the width*height/4 U and V samples, found after the Y plane
     * at the given offset plus i times the step, in the source's layout and in the destination's.
     */
    private static void swap(byte[] src, int srcU, int srcV, int srcStep,
                             byte[] dst, int dstU, int dstV, int dstStep, int width, int height) {
        int ySize = width * height;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < ySize / 4; i++) {
            dst[ySize + dstU + i * dstStep] = src[ySize + srcU + i * srcStep];
            dst[ySize + dstV + i * dstStep] = src[ySize + srcV + i * srcStep];
        }
    }

    @Implementation
    public static synchronized boolean InitWaterMark(byte[] imageData, byte[] waterMarkData, int imageWidth,
                                                     int imageHeight, int startX, int startY, double rate) {
        if (imageData == null || imageData.length == 0 || waterMarkData == null || waterMarkData.length == 0
                || imageWidth <= 0 || imageHeight <= 0 || !placed(startX, startY, rate)) {
            return false;
        }
        waterMark = waterMarkData.clone();
        return true;
    }

    @Implementation
    public static synchronized boolean InitWaterMarkPngFile(String file, int startX, int startY, double rate) {
        if (file == null || !placed(startX, startY, rate)) {
            return false;
        }
        byte[] head = new byte[PNG_SIGNATURE.length];
        try (InputStream in = new FileInputStream(new File(file))) {
            if (in.read(head) != head.length || !Arrays.equals(head, PNG_SIGNATURE)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        waterMarkFile = file;
        return true;
    }

    @Implementation
    public static synchronized void UnInitWaterMark() {
        waterMark = null;
        waterMarkFile = null;
    }

    private static boolean placed(int startX, int startY, double rate) {
        return startX >= 0 && startY >= 0 && rate > 0 && rate <= 1;
    }
}
