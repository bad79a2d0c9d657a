/*
 * Static helpers that turn the display's rotation and a camera's mounting angle into the degrees a
 * preview must be turned, and that test a value against a camera's supported list; nothing is kept
 * between calls.
 */
package com.dortarix.vinnylive;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

public class CameraSetting {

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The degrees for Camera.setDisplayOrientation that show the camera's preview upright on a
     * display turned by degrees. The front camera's preview is mirrored, so its turn is reversed.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera at 270 on a display turned 0 gives (270 + 0) % 360 =
            // 270, then 360 - 270 = 90; the last % 360 turns a sum of exactly 360 into 0 rather
            // than 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the result non-negative: a back camera at 90 on a display turned 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * A null list, as a camera without that parameter gives, supports nothing.
     */
    public static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.contains(value);
    }
}
