/*
 * Drives CameraActivity under Robolectric, opened from HomeActivity's auto or manual button, with
 * two fake cameras (back at 90 degrees, front at 270) and a takePicture that only stores its JPEG
 * callback. deliverShot later answers that callback with a landscape JPEG, red on the left and
 * blue on the right. answerShot then waits on the main looper until the counter shows the new
 * count. The tests check the frames in HomeActivity.IMAGE_PATHS_LIST1, which screen opens next and
 * the activity's static state, and setUp resets that state and the cameras before each test.
 */
package com.caldevo.gif.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The camera screen: auto and manual capture, camera swap and Back, with
 * the device's cameras given by ShadowCamera and a sensor that answers takePicture later with a
 * landscape JPEG whose left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowSensorCamera.class)
public class CameraActivityTest {

    /** Keeps the JPEG callback of takePicture, as a real camera answers only later. */
    @Implements(Camera.class)
    public static class ShadowSensorCamera extends ShadowCamera {
        /**
         * Static so the test can reach it; deliverShot and one test call it and clear it.
         */
        static Camera.PictureCallback pendingJpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are dropped, and nothing reaches the activity until
            // the test calls the stored callback.
            pendingJpeg = jpeg;
        }
    }

    /** Where the camera's raw pixels once went, on shared storage. */
    private static final String SHARED_TEMP = "/mnt/sdcard/sample/temp.txt";

    @Before
    public void setUp() {
        // Granted up front so no permission request interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 0 faces back with orientation 90 and id 1 faces front with 270; the swap test relies
        // on these ids.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowSensorCamera.pendingJpeg = null;
        // CameraActivity keeps these in static fields, which outlive one test, so each test starts
        // unlocked, on the back camera, with no preview or dialog.
        CameraActivity.lockedClick = false;
        CameraActivity.currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        CameraActivity.cameraPreview = null;
        CameraActivity.pDialog = null;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts the camera screen from the home screen's button, as the user does. */
    private ActivityController<CameraActivity> startCamera(int homeButton) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(homeButton).performClick();
        // The intent the home button sent, so the camera screen gets whatever that button put in
        // it to choose auto or manual mode.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** The sensor answers the pending takePicture with a landscape JPEG of the set picture size. */
    private static void deliverShot() {
        Camera camera = CameraActivity.cameraPreview.camera;
        // Reads the picture size the activity set, so the JPEG has the size the activity expects.
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap sensor = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sensor);
        canvas.drawColor(Color.BLUE);
        // After blue fills the whole frame, the clip limits red to the left half: at 1600x1200, x
        // below 800 is red.
        canvas.clipRect(0, 0, size.width / 2, size.height);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Camera.PictureCallback callback = ShadowSensorCamera.pendingJpeg;
        assertNotNull("no picture was asked for", callback);
        // Cleared before the callback runs, so a takePicture the activity makes in answer is kept
        // as the next pending one.
        ShadowSensorCamera.pendingJpeg = null;
        callback.onPictureTaken(jpeg.toByteArray(), camera);
    }

    private static void answerShot(CameraActivity activity, int expectedCount) {
        deliverShot();
        TextView counter = activity.findViewById(R.id.number_of_photos_text);
        // The shot may be handled later, so the counter text, such as 3/10, is the sign that it
        // was handled.
        waitFor(() -> counter.getText().toString().equals(expectedCount + "/10"));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds and then fails on the final check.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper between checks.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** True when the frame is square and its top is the sensor's left (red) half. */
    private static boolean redOnTop(byte[] frame, int side) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
        // Samples the middle column an eighth of the way from the top and from the bottom.
        int top = bitmap.getPixel(side / 2, side / 8);
        int bottom = bitmap.getPixel(side / 2, side * 7 / 8);
        // The top must be red exactly when the bottom is blue, so the frame shows one half above
        // the other rather than a blend.
        assertEquals(Color.red(top) > Color.blue(top), Color.blue(bottom) > Color.red(bottom));
        return Color.red(top) > Color.blue(top);
    }

    private static int pictureHeight() {
        return CameraActivity.cameraPreview.camera.getParameters().getPictureSize().height;
    }

    @Test
    public void autoTapTakesTenSquarePortraitPicturesThenOpensPreview() {
        // Removed first so the later check only sees a file made by this run.
        new File(SHARED_TEMP).delete();
        CameraActivity activity = startCamera(R.id.button_camera_auto).get();
        assertEquals(View.GONE, activity.findViewById(R.id.NextImageView).getVisibility());

        activity.findViewById(R.id.captureButton).performClick();
        // Only the first tap is made: deliverShot fails if no picture is pending, so the activity
        // itself must ask for each later shot.
        for (int shot = 1; shot <= 10; shot++) {
            answerShot(activity, shot);
        }

        // After the tenth shot no eleventh is asked for.
        assertNull(ShadowSensorCamera.pendingJpeg);
        assertFalse(new File(SHARED_TEMP).exists());
        assertFalse(new File(activity.getCacheDir(), "temp.txt").exists());
        assertEquals(10, HomeActivity.IMAGE_PATHS_LIST1.size());
        for (byte[] frame : HomeActivity.IMAGE_PATHS_LIST1) {
            // Each frame is a square whose side is the picture height, with the sensor's left half
            // at the top.
            assertTrue(redOnTop(frame, pictureHeight()));
        }
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void manualTakesOnePicturePerTapThenNextOpensPreviewAndPrevDiscards() {
        CameraActivity activity = startCamera(R.id.button_camera_manual).get();
        // A tap on the preview asks for focus but takes no picture.
        activity.cameraPreviewLayout.performClick();
        assertTrue(shadowOf(CameraActivity.cameraPreview.camera).hasRequestedAutoFocus());
        assertNull(ShadowSensorCamera.pendingJpeg);

        for (int shot = 1; shot <= 2; shot++) {
            activity.findViewById(R.id.captureButton).performClick();
            answerShot(activity, shot);
            assertNull(ShadowSensorCamera.pendingJpeg);
        }
        assertEquals(2, HomeActivity.IMAGE_PATHS_LIST1.size());
        // Two shots alone open no other screen; only Next does.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.NextImageView).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), preview.getComponent().getClassName());

        activity.findViewById(R.id.PrevImageView).performClick();
        // Prev drops the frames taken so far and closes the screen.
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swapGoesToFrontCameraAndBackAndFrontPicturesTurnTheOtherWay() {
        CameraActivity activity = startCamera(R.id.button_camera_manual).get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.captureButton).performClick();
        answerShot(activity, 1);

        activity.findViewById(R.id.swapCameraButton).performClick();
        assertEquals(1, CameraActivity.currentCameraId);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.captureButton).performClick();
        answerShot(activity, 2);

        int side = pictureHeight();
        assertTrue(redOnTop(HomeActivity.IMAGE_PATHS_LIST1.get(0), side));
        // The back frame has red on top and the front frame blue, so the two cameras turn their
        // shots opposite ways.
        assertFalse(redOnTop(HomeActivity.IMAGE_PATHS_LIST1.get(1), side));

        activity.findViewById(R.id.swapCameraButton).performClick();
        assertEquals(0, CameraActivity.currentCameraId);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void shotThatDoesNotDecodeAddsNoFrameAndCaptureGoesOn() {
        CameraActivity activity = startCamera(R.id.button_camera_manual).get();
        activity.findViewById(R.id.captureButton).performClick();
        // Three bytes that are no JPEG: the lock must still be released with no frame added, and
        // the next tap must still work.
        ShadowSensorCamera.pendingJpeg.onPictureTaken(new byte[] {1, 2, 3},
                CameraActivity.cameraPreview.camera);
        waitFor(() -> !CameraActivity.lockedClick);
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());

        activity.findViewById(R.id.captureButton).performClick();
        answerShot(activity, 1);
    }

    @Test
    public void frontCameraChoosesItsPictureSizeByItsOwnPreviewSize() {
        Camera.Parameters front = Camera.open(1).getParameters();
        // The front camera offers a 16:9 preview of 640x360; of its picture sizes only 1280x720
        // has that shape, and the test expects it over the larger 4:3 size of 1600x1200.
        front.set("preview-size-values", "640x360");
        front.set("picture-size-values", "1600x1200,1280x720");
        CameraActivity activity = startCamera(R.id.button_camera_manual).get();

        activity.findViewById(R.id.swapCameraButton).performClick();

        Camera.Parameters chosen = CameraActivity.cameraPreview.camera.getParameters();
        assertEquals(360, chosen.getPreviewSize().height);
        assertEquals(720, chosen.getPictureSize().height);
    }

    @Test
    public void backIsIgnoredWhileCapturingAndClosesOtherwise() {
        CameraActivity activity = startCamera(R.id.button_camera_manual).get();
        activity.findViewById(R.id.captureButton).performClick();
        // A picture is pending, so Back must not close the screen; after the shot is handled, Back
        // closes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        answerShot(activity, 1);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
