/*
 * A TextureView that opens an Android camera when its surface appears, previews NV21 frames on it
 * and, while publishing is on, pushes every frame with a timestamp and its facing to
 * NativeLive.PushVideoData. init must be called first: it copies the video size from LiveParam,
 * registers the view as its own SurfaceTextureListener and resizes the view so the preview covers
 * the screen. The surface callbacks open and release the camera, while changeCamera and
 * changeFlash act on whichever camera is open. The first published frame is copied, rotated,
 * converted and written to a JPEG file on background threads, and its path is then handed to the
 * CameraCallback.
 */
package com.dortarix.vinnylive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraNewView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraView";

    /**
     * The video size from LiveParam. It is used both as the camera preview size and as the frame
     * size when the first frame is converted.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Becomes true only after startPreview returns. destroyCamera reads it to decide whether
     * stopPreview is needed.
     */
    public boolean mIsPreviewing = false;

    private boolean mIsPublishing = false;

    private Camera mCamera = null;

    private Activity mActivity = null;

    private boolean mFlashLightOn = false;
    private boolean mIsMiddleScreen = true;
    private ViewGroup.LayoutParams layoutParams = null;
    private GestureUtils.Screen mScreen = null;

    private boolean mIsAutoFocus = true;
    /**
     * Kept so that changeCamera can restart the preview on the same surface without waiting for a
     * new onSurfaceTextureAvailable.
     */
    private SurfaceTexture mSurfaceTexture;
    private int mCameraId;
    /**
     * Set to true once and never reset, not even by init, so a view instance saves at most one
     * first-frame picture.
     */
    private boolean isFirstFrameSaved = false;

    private CameraCallback mCameraCallback = null;

    public CameraCallback getmCameraCallback() {
        return mCameraCallback;
    }

    public void setmCameraCallback(CameraCallback mCameraCallback) {
        this.mCameraCallback = mCameraCallback;
    }

    public Camera getmCamera() {
        return mCamera;
    }

    public void setmCamera(Camera mCamera) {
        this.mCamera = mCamera;
    }

    public CameraNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraNewView(Context context) {
        super(context);
    }

    public void init(LiveParam param, Activity activity, ViewGroup.LayoutParams layoutParams) {
        mActivity = activity;
        this.layoutParams = layoutParams;
        mWidth = param.video_width;
        mHeight = param.video_height;
        mIsPreviewing = false;
        mIsPublishing = false;
        mFlashLightOn = false;
        mIsAutoFocus = true;
        mIsMiddleScreen = true;
        mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        mPreviewWidth = mWidth;
        mPreviewHeight = mHeight;
        setSurfaceTextureListener(this);
        mScreen = GestureUtils.getScreenPix(mActivity);
        // mIsMiddleScreen is set to true a few lines above, so this block always runs.
        if (mIsMiddleScreen) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // 40 pixels are taken off the screen height before the preview is fitted.
                mScreen.heightPixels -= 40;
                int screen_width = mScreen.widthPixels;
                int screen_height = mScreen.heightPixels;
                int littleWidth = screen_width;
                int littleHeight = screen_height;

                // In portrait the view gets the preview's height-to-width ratio and is scaled to
                // cover the screen. For example, a 640x480 preview on a 1080x1880 screen fails
                // this test (691200 < 902400), so littleWidth = 1880*480/640 = 1410 and xoff =
                // -165, and the negative margins centre the overflow.
                if (mPreviewWidth * screen_width > mPreviewHeight * screen_height) {
                    littleHeight = screen_width * mPreviewWidth / mPreviewHeight;
                } else {
                    littleWidth = screen_height * mPreviewHeight / mPreviewWidth;
                }
                int xoff = (screen_width - littleWidth) / 2;
                int yoff = (screen_height - littleHeight) / 2;
                // The layoutParams argument only selects which LayoutParams class to build; its
                // own values are not copied. A type other than these three leaves the view's
                // layout unchanged.
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams cameraFL =
                            new RelativeLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams cameraFL =
                            new FrameLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams cameraFL =
                            new LinearLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                }
            } else {
                int screen_width = mScreen.widthPixels;
                int screen_height = mScreen.heightPixels;
                int littleWidth = screen_width;
                int littleHeight = screen_height;

                // In landscape the preview ratio is used without swapping. For example, 640x480 on
                // 1920x1080 gives 921600 > 691200, so littleHeight = 1920*480/640 = 1440 and yoff
                // = -180.
                if (mPreviewHeight * screen_width > mPreviewWidth * screen_height) {
                    littleHeight = screen_width * mPreviewHeight / mPreviewWidth;
                } else {
                    littleWidth = screen_height * mPreviewWidth / mPreviewHeight;
                }

                int xoff = (screen_width - littleWidth) / 2;
                int yoff = (screen_height - littleHeight) / 2;
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams cameraFL =
                            new RelativeLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams cameraFL =
                            new FrameLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams cameraFL =
                            new LinearLayout.LayoutParams(littleWidth, littleHeight);
                    cameraFL.setMargins(xoff, yoff, xoff, yoff);
                    setLayoutParams(cameraFL);
                }
            }

            invalidate();
        }
    }

    private void startCameraPreview(SurfaceTexture surfaceTexture) {
        // camera PreviewCallback
        mIsPreviewing = false;
        // This throws if the camera rejects the parameters, before any callback buffer is queued
        // or the preview is started.
        setCameraParameter();
        //PreviewFormat is NV21.
        mCamera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3 / 2]);
        mCamera.setPreviewCallbackWithBuffer(mCameraPreviewCallback);
        // calculate display rotation
        int displayRotation = CameraSetting.getDisplayRotation(mActivity);
        int displayOrientation = CameraSetting.getDisplayOrientation(displayRotation, mCameraId);
        // The display orientation is set only in portrait; in any other orientation the camera
        // keeps its own setting.
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mCamera.setDisplayOrientation(displayOrientation);
        }
        try {
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // un-recoverable camera error !!!
            destroyCamera();
            // The wrapped exception reaches the catch blocks in onSurfaceTextureAvailable and
            // changeCamera.
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
        mIsPreviewing = true;
    }

    public void destroyCamera() {
        if (mCamera != null) {
            // The callback is detached first, so no frame reaches mCameraPreviewCallback, which
            // uses mCamera, once the camera is released and the field is cleared.
            mCamera.setPreviewCallbackWithBuffer(null);
            if (mIsPreviewing) {
                mCamera.stopPreview();
                mIsPreviewing = false;
            }
            mCamera.release();
            mCamera = null;
        }
    }

    private void setCameraParameter() {
        // A failure, such as a preview size the camera doesn't support, reaches the caller, so no
        // preview starts with a callback buffer of another size.
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // set preview size
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            // set auto focus
            if (mIsAutoFocus) {
                // try set continuous focus mode
                setFocusContinuousMode(parameters);
            }
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            mSurfaceTexture = surface;
            // Before Gingerbread, Camera.open() without an id opens the first rear camera, and
            // mCameraId is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open();
            } else {
                mCamera = Camera.open(mCameraId);
            }
            startCameraPreview(surface);
        } catch (Exception e) {
            // Any failure to open the camera or to start its preview ends here, and the view is
            // left without a preview.
            Toast.makeText(mActivity, "调用摄像头失败！", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        destroyCamera();
        // Returning true lets TextureView release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void startPublish() {
        mIsPublishing = true;
    }

    public void stopPublish() {
        mIsPublishing = false;
    }

    public void changeCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                // The flash flag is cleared only when switching back to the rear camera.
                // setCameraParameter sets no flash mode on the reopened camera.
                mFlashLightOn = false;
            }
            try {
                // The old camera must be released before another can be opened. If opening or
                // starting fails, the camera is destroyed, while mCameraId keeps the new facing.
                destroyCamera();
                mCamera = Camera.open(mCameraId);
                startCameraPreview(mSurfaceTexture);
            } catch (Exception e) {
                destroyCamera();
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag toggles even when no camera is open, and the new state is returned. TORCH keeps the
     * light on continuously.
     */
    public boolean changeFlash() {
        if (mFlashLightOn) {
            mFlashLightOn = false;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        } else {
            mFlashLightOn = true;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }
        return mFlashLightOn;
    }

    // Preview callback used whenever new frame is available.
    private Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Wall-clock milliseconds taken when the frame arrives, not when the camera captured
            // it.
            long timestamp = System.currentTimeMillis();
            if (mIsPublishing) {
                // The FirstFrameThread constructor copies data synchronously here, before the
                // buffer goes back to the camera below and can be overwritten.
                if (!isFirstFrameSaved && mCameraCallback != null) {
                    //处理第一帧
                    new FirstFrameThread(data).start();
                    isFirstFrameSaved = true;
                }
                NativeLive.PushVideoData(data, mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? LiveParam.CAMERA_FRONT : LiveParam.CAMERA_BACK, timestamp);
            }
            // The buffer is returned after every frame, published or not. Without this the single
            // queued buffer is used up and no more frames are delivered.
            mCamera.addCallbackBuffer(data);
        }
    };

    /**
     * Holds a private copy of one frame, because the camera reuses the preview buffer.
     */
    class FirstFrameThread extends Thread {

        private byte[] out;

        public FirstFrameThread(byte[] in) {
            this.out = new byte[in.length];
            System.arraycopy(in, 0, out, 0, in.length);
        }

        @Override
        public void run() {
            // saveFirstPic starts yet another thread, so this one finishes almost at once.
            saveFirstPic(out);
        }
    }

    /**
     * onFirstFrame is called on a background thread with the JPEG path, and only after the file
     * has been written and closed without an IOException.
     */
    public interface CameraCallback {
        void onFirstFrame(String path);
    }

    /**
     * Only continuous-video focus is tried. If the camera does not list it, its current focus mode
     * stays.
     */
    private void setFocusContinuousMode(Camera.Parameters parameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            List<String> supportedFocus = parameters.getSupportedFocusModes();
            if (CameraSetting.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocus)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    private void saveFirstPic(final byte[] data) {
        final File f = FileUtil.getOutputMediaFile(4, FileUtil.getApplicationName(mActivity));
        new Thread() {
            @Override
            public void run() {
                // Rotating the frame turns the mWidth x mHeight NV21 data into a frame mHeight
                // wide and mWidth tall, which is why width and height are swapped in the next two
                // calls. mPreviewWidth and mPreviewHeight equal mWidth and mHeight from init, so
                // the sizes match the frame.
                byte[] nv21reverse = new byte[mWidth * mHeight * 3 / 2];
                int[] pixels = new int[mWidth * mHeight * 2];
                yuv420sp_rotate(nv21reverse, data, mWidth, mHeight, mCameraId);
                decodeYUV420SPrgb565(pixels, nv21reverse, mHeight, mWidth);
                // For a 640x480 frame this gives a 480x640 bitmap, and only the first 480*640
                // entries of pixels are read.
                Bitmap bitmap = Bitmap.createBitmap(pixels, mHeight, mWidth, Bitmap.Config.RGB_565);
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(f.getAbsoluteFile());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // The callback runs only if creating, writing, flushing and closing the file
                    // all succeeded; an IOException skips it.
                    if (mCameraCallback != null) {
                        //处理第一帧回调
                        mCameraCallback.onFirstFrame(f.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();
    }

    private void focusOnTouch(MotionEvent event) {

        // Tap focus runs only when continuous autofocus is off and the camera is not front-facing.
        // It switches to auto focus with one focus area and a metering area 1.5 times larger, each
        // with weight 1000, where the camera supports areas.
        if (!mIsAutoFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
                Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);

                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(new Camera.Area(focusRect, 1000));
                    parameters.setFocusAreas(focusAreas);
                }

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(meteringRect, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }
                mCamera.setParameters(parameters);
                mCamera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {

                    }
                });
            }

        }

    }

    private static final float FOCUS_AREA_SIZE = 300.0f;

    /**
     * Camera areas use coordinates from -1000 to 1000 across the frame, and raw screen coordinates
     * are mapped to them linearly over the whole display. For example, on a 1080-wide display
     * x=540 gives centerX 0, left -150 and right 150, while x=1080 gives left 850 and right
     * clamped from 1150 to 1000, so the area shrinks at the edge.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = (int) (FOCUS_AREA_SIZE * coefficient);
        int centerX = (int) (x / getResolution(mActivity).width * 2000 - 1000);
        int centerY = (int) (y / getResolution(mActivity).height * 2000 - 1000);
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private Resolution getResolution(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;
        return new Resolution(width, height, density);
    }

    class Resolution {

        public float width;
        public float height;
        public float density;

        public Resolution(float width, float height, float density) {
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }


    /**
     * width and height are the source size. des must hold width*height*3/2 bytes and receives a
     * height-wide, width-tall NV21 frame. Any facing other than CAMERA_FACING_BACK takes the
     * second branch. Chroma bytes move in pairs, so the V,U order is kept.
     */
    public static void yuv420sp_rotate(byte[] des, byte[] src, int width, int height, int facing) {
        // wh is the size of the luma plane; the interleaved chroma plane starts at offset wh and
        // has height/2 rows.
        int wh = width * height;
        int k = 0;
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//后置 则顺时针旋转90度
            int uh = height >> 1;
            //旋转Y
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Each output row i is source column i read from the bottom row up, which
                    // rotates the frame clockwise. With width 4 and height 2, the first two bytes
                    // written are src[4] and src[0].
                    des[k] = src[width * (height - 1 - j) + i];
                    k++;
                }
            }
            //旋转U
            for (int i = 0; i < width; i += 2) {
                for (int j = 0; j < uh; j++) {
                    // Chroma moves as V,U pairs from columns i and i+1, taken from the bottom
                    // chroma row up, matching the luma rotation at half resolution.
                    des[k] = src[wh + (uh - 1 - j) * width + i];
                    k++;
                    des[k] = src[wh + (uh - 1 - j) * width + i + 1];
                    k++;
                }
            }
        } else {//前置    则逆时针旋转90度
            //旋转Y
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Each output row i is source column width-1-i read from the top down, which
                    // rotates the frame counter-clockwise. With width 4, i=0 reads src[3] and then
                    // src[7].
                    des[k] = src[width * (j + 1) - i - 1];
                    k++;
                }
            }
            //旋转U
            for (int i = 0; i < width; i += 2) {
                for (int j = 0; j < height / 2; j++) {
                    // Chroma pairs are taken from the rightmost pair inward, so i=0 reads bytes
                    // width-2 and width-1 of each chroma row.
                    des[k] = src[wh + width * (j + 1) - i - 2];
                    k++;
                    des[k] = src[wh + width * (j + 1) - i - 1];
                    k++;
                }
            }
        }

    }

    /**
     * ARGB转换  */
    public static void decodeYUV420SPrgb565(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // One chroma row serves two luma rows, so uvp starts at row j>>1 of the chroma plane.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                // The luma offset of 16 is removed and negative results are clamped to 0.
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                // Each V,U pair, V first as in NV21, is read on even columns and shared by two
                // neighbouring pixels.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Fixed-point BT.601 conversion: the factors 1.164, 1.596, 0.813, 0.391 and 2.018
                // are scaled by 1024, giving 1192, 1634, 833, 400 and 2066.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Each channel is clamped to 18 bits (0 to 262143), which is an 8-bit value times
                // 1024.
                r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
                g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
                b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

                // The shifts move bits 10 to 17 of each channel into its byte of an opaque ARGB
                // int. For example, y=235 with u=v=0 gives 1192*219 = 261048, and 261048>>10 = 254
                // in each channel.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }

    }


}
