/*
 * Drives CameraNewView under Robolectric with two fake cameras, the back one mounted at 90 degrees
 * and the front at 270. The layout tests check that init sizes the view to cover the screen at the
 * preview's aspect, centred by equal negative margins, whatever the parent's layout type. The
 * others open the camera through onSurfaceTextureAvailable and check flash, switching and release,
 * failure on an unsupported preview size, which frames reach the engine while publishing, and that
 * the first published frame is saved upright.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraNewViewTest {

    private Activity activity;

    /** Cameras as a phone has them: the back one turned 90 degrees, the front one 270. */
    static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Ids 0 and 1 equal CAMERA_FACING_BACK and CAMERA_FACING_FRONT, so id 0 is the back
            // camera and id 1 the front.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Before
    public void setUp() {
        addCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The view must keep the parent's own LayoutParams class so the container it joins reads its
     * margins; all three classes extend MarginLayoutParams, which lets the cast read them.
     */
    private ViewGroup.MarginLayoutParams initIn(ViewGroup.LayoutParams parent) {
        CameraNewView view = new CameraNewView(activity);
        view.init(LiveParam.getParam(LiveParam.TYPE_HDPI), activity, parent);
        assertEquals(parent.getClass(), view.getLayoutParams().getClass());
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /**
     * Equal margins on opposite sides centre a view larger than the screen, cropping as much on
     * each side.
     */
    private static void assertBox(ViewGroup.MarginLayoutParams lp, int width, int height, int xoff, int yoff) {
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
        assertEquals(xoff, lp.leftMargin);
        assertEquals(xoff, lp.rightMargin);
        assertEquals(yoff, lp.topMargin);
        assertEquals(yoff, lp.bottomMargin);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void initCoversPortraitScreenAtRotatedAspect() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 640x480 shown turned on 720x1240 (40 taken off the height): 930 wide, centred.
        assertBox(initIn(new FrameLayout.LayoutParams(1, 1)), 930, 1240, -105, 0);
        // Each side's margin is (720 - 930) / 2 = -105; at mdpi a dp is one pixel, so the
        // qualifiers give the screen in pixels.
        assertBox(initIn(new RelativeLayout.LayoutParams(1, 1)), 930, 1240, -105, 0);
        assertBox(initIn(new LinearLayout.LayoutParams(1, 1)), 930, 1240, -105, 0);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void initCoversLandscapeScreenAtPreviewAspect() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // At 640x480 across 1280 pixels the height is 1280 * 480 / 640 = 960, and the offset is
        // (720 - 960) / 2 = -120.
        assertBox(initIn(new FrameLayout.LayoutParams(1, 1)), 1280, 960, 0, -120);
        assertBox(initIn(new RelativeLayout.LayoutParams(1, 1)), 1280, 960, 0, -120);
        assertBox(initIn(new LinearLayout.LayoutParams(1, 1)), 1280, 960, 0, -120);
    }

    @Test
    public void cameraOpensSwitchesLightsAndReleases() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CameraNewView view = new CameraNewView(activity);
        view.init(LiveParam.getParam(LiveParam.TYPE_XHDPI), activity, new FrameLayout.LayoutParams(1, 1));
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);

        Camera back = view.getmCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isPreviewing());
        // The same value CameraSetting.getDisplayOrientation gives for the back camera on an
        // unturned display: (90 - 0 + 360) % 360 = 90.
        assertEquals(90, shadowOf(back).getDisplayOrientation());
        Camera.Size size = back.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);

        // Each changeFlash call flips between torch and off and returns whether the torch is now
        // on.
        assertTrue(view.changeFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.getmCamera().getParameters().getFlashMode());
        assertFalse(view.changeFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, view.getmCamera().getParameters().getFlashMode());

        view.changeCamera();
        // Switching releases the camera it leaves, and a second switch comes back to the back
        // camera.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The front camera mirrors: (360 - 270) turns its preview upright.
        assertEquals(90, shadowOf(view.getmCamera()).getDisplayOrientation());
        assertTrue(shadowOf(view.getmCamera()).isPreviewing());
        view.changeCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        Camera last = view.getmCamera();
        // Returning true tells TextureView the listener is done with the SurfaceTexture; the view
        // also releases its camera and clears the field.
        assertTrue(view.onSurfaceTextureDestroyed(null));
        assertTrue(shadowOf(last).isReleased());
        assertNull(view.getmCamera());
    }

    /** A camera as a device has it: it refuses a preview size that it doesn't support. */
    @Implements(Camera.class)
    public static class SizeCheckingCamera extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Camera.Size compares by width and height, so contains finds a listed size even as a
            // different object.
            if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = SizeCheckingCamera.class)
    public void unsupportedPreviewSizeIsReportedAndNoPreviewStarts() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CameraNewView view = new CameraNewView(activity);
        // 1280x720 is not among this camera's preview sizes (320x240 and 640x480).
        view.init(LiveParam.getParam(LiveParam.TYPE_XHDPI), activity, new FrameLayout.LayoutParams(1, 1));
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);

        // The view still holds a camera, but its preview never starts and the failure is shown as
        // a toast.
        assertFalse(shadowOf(view.getmCamera()).isPreviewing());
        assertEquals("调用摄像头失败！", ShadowToast.getTextOfLatestToast());
    }

    private CameraNewView openView() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CameraNewView view = new CameraNewView(activity);
        view.init(LiveParam.getParam(LiveParam.TYPE_HDPI), activity, new FrameLayout.LayoutParams(1, 1));
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        return view;
    }

    /** The engine's stand-in, keeping the type of each video frame pushed. */
    @Implements(value = NativeLive.class, isInAndroidSdk = false)
    public static class PushedTypes extends ShadowNativeLive {
        /**
         * Static, as the shadowed methods are; after keeping the type, the call goes on to
         * ShadowNativeLive so the frame still reaches the watcher.
         */
        static final List<Integer> types = new ArrayList<>();

        @Implementation
        public static int PushVideoData(byte[] data, int type, long pts) {
            types.add(type);
            return ShadowNativeLive.PushVideoData(data, type, pts);
        }
    }

    @Test
    @Config(shadows = PushedTypes.class)
    public void publishingViewPushesEachFrameWithItsCamerasType() {
        Recorder recorder = Recorder.publishAndWatch("room");
        CameraNewView view = openView();
        // 640 * 480 * 3 / 2 = 460800 bytes, one NV21 frame of the HDPI params' size; any other
        // length would be refused by ShadowNativeLive.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);
        view.startPublish();
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);
        view.changeCamera();
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);
        view.stopPublish();
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);

        // Only the two frames sent while publishing reach the engine, the back camera's with type
        // 1 and then the front one's with type 0; the recorder gets the same array back each time.
        assertEquals(Arrays.asList(1, 0), PushedTypes.types);
        assertEquals(Arrays.asList(frame, frame), recorder.videos);
    }

    @Test
    public void firstPublishedFrameIsSavedUprightOnce() throws Exception {
        Recorder.publishAndWatch("room");
        CameraNewView view = openView();
        List<String> paths = new CopyOnWriteArrayList<>();
        // The path comes after the callback returns, so the test polls for it; a
        // CopyOnWriteArrayList lets it read while another thread may add.
        view.setmCameraCallback(paths::add);
        view.startPublish();
        // The top half of the frame is white, the bottom black, the chroma grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 240, (byte) 235);
        Arrays.fill(frame, 640 * 240, 640 * 480, (byte) 16);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);
        shadowOf(view.getmCamera()).invokePreviewCallback(frame);
        Recorder.await(() -> !paths.isEmpty());
        // The extra wait gives a save of the second frame time to show up, so a size of 1 proves
        // only the first is saved.
        Thread.sleep(100);

        assertEquals(1, paths.size());
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        // The colour checks below sample the middle row at x 400, right of the centre, and x 80,
        // left of it, and read red alone because grey chroma leaves the three channels equal.
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        // The back camera's frame turns clockwise, so its top comes to the right.
        assertTrue(Color.red(saved.getPixel(400, 320)) > 200);
        assertTrue(Color.red(saved.getPixel(80, 320)) < 50);
    }
}
