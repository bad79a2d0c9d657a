/*
 * Copies the default display's width and height in pixels into a Screen, a plain pair of public
 * ints, for callers that size views to the screen.
 */
package com.dortarix.vinnylive;

import android.app.Activity;
import android.util.DisplayMetrics;

public class GestureUtils {

    public static class Screen {
        public int widthPixels;
        public int heightPixels;
    }

    /**
     * The screen's size in pixels, from the default display's metrics. The result is a new
     * object each call, so callers may change its fields.
     */
    public static Screen getScreenPix(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Screen screen = new Screen();
        screen.widthPixels = displayMetrics.widthPixels;
        screen.heightPixels = displayMetrics.heightPixels;
        return screen;
    }
}
