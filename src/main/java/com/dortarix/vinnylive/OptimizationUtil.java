/*
 * Binds native helpers that rearrange camera frame buffers and apply a watermark. The static block
 * loads the helper library the first time the class is used. If loading fails, it logs the error
 * and ends the whole process, so callers never see a load error.
 */
package com.dortarix.vinnylive;

import android.util.Log;

public class OptimizationUtil {
    private static final String TAG = "OptimizationUtil";

    static {
        try {
            System.loadLibrary("vOzujni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "Can't load vOzujni library: " + ule);
            System.exit(1);
        } catch (SecurityException se) {
            Log.e(TAG, "Encountered a security issue when loading vOzujni library: " + se);
            System.exit(1);
        }
        // Reached only when loading succeeded; it is still logged at error level.
        Log.e(TAG, "Load vOzu succeed");
    }

    public native static void SwapYV122YuvPlanar(byte[] y, byte[] dst, int src_x, int src_y);
    public native static void SwapNV212YuvPlanar(byte[] y, byte[] dst, int src_x, int src_y);
    public native static void SwapNV212SemiPlanar(byte[] y, byte[] dst, int src_x, int src_y);
    public native static void SwapYV122SemiPlanar(byte[] y, byte[] dst, int src_x, int src_y);

    /**
     * A watermark can be set up from in-memory buffers with explicit sizes here, or from a PNG
     * file path below. Both report success as a boolean.
     */
    public native static boolean InitWaterMark(byte[] imageData,
                                               byte[] waterMarkData,
                                               int imageWidth,
                                               int imageHeight,
                                               int startX,
                                               int startY,
                                               double rate);

    public native static boolean InitWaterMarkPngFile(String file, int startX, int startY, double rate);

    public native static void UnInitWaterMark();
}
