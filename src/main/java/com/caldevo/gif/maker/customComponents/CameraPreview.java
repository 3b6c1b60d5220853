/*
 * Hosts the camera preview on a SurfaceView. surfaceChanged opens the default camera if none is
 * held, configures sizes and portrait orientation, and starts the preview; surfaceDestroyed stops
 * and releases the camera. Size choice first looks for a preview size that matches the screen in
 * either orientation, falling back to the largest-area preview size. It then picks a picture size
 * with the same aspect ratio. The chosen preview size is kept in static prevSize, which
 * calculateBestPhotoSize reads. It shares state with CameraActivity: currentCameraId picks the
 * rotation source, display supplies the screen rotation, and inPreview is set when the preview
 * runs.
 */
package com.caldevo.gif.maker.customComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caldevo.gif.maker.CameraActivity;
import com.caldevo.gif.maker.PhotoHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Public so it can be set from outside; surfaceChanged opens a camera only when this is null.
     */
    public Camera camera;
    Context context;
    /**
     * Set true only by setBackCameraParams; until then startPreview does nothing.
     */
    private boolean cameraConfigured = false;
    Activity activity;
    /**
     * Static, so every instance shares it; both parameter setters overwrite it.
     */
    public static Camera.Size prevSize;
    SurfaceHolder surfHolder;

    public CameraPreview(Context context, Activity a) {
        super(context);
        this.context = context;
        activity = a;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfHolder = this.getHolder();
        surfHolder.addCallback(this);
        // Push buffers were required for camera preview surfaces on older Android versions and are
        // ignored from API 11 on.
        surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        if (surfHolder.getSurface() == null) {
            Log.v("BUG_FIX_1", "surfaceCreated, surfHolder.getSurface == null");
        } else {
            Log.d("Preview class", "Surface created starting preview ");

            // The Surface has been created, now tell the camera
            // where to draw the preview.
            try {
                Log.e("Preview class", "camera is: " + camera);
                Log.e("Preview class", "holder is: " + holder);
                Log.e("Preview class", "getSurface is: " + holder.getSurface());
                // The preview display must be attached before startPreview, or no frames are
                // drawn.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("Preview class", "Error setting camera preview: " + e.getMessage());
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping and releasing frees the hardware when the surface goes away so other apps can
        // open it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }

    public void focus() {
        // The focus result is only logged; nothing waits for it.
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean b, Camera camera) {
                Log.v("CAMERA_FOCUS", "focus params: b = " + b);
            }
        });
    }

    public void takePicture() {
        // Shutter and raw callbacks are null, so only the JPEG callback fires, handing the data to
        // PhotoHandler.
        camera.takePicture(null, null, new PhotoHandler(context.getApplicationContext(), activity));
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        Log.d("Preview class", "Surface changed setting parameters ");
        Log.d("Preview class", "width surface je "+String.valueOf(w)+"height surface je "
                +String.valueOf(h));

        // The surface is checked on the field holder rather than the argument.
        if (surfHolder.getSurface() != null){
            if (camera == null) {
                // Camera.open() with no argument opens the first back-facing camera.
                camera = Camera.open();
                Log.d("Preview class", "Camera open ");
            }
            try {
                // The preview is stopped before the parameters are changed; it is restarted after
                // setBackCameraParams.
                camera.stopPreview();
                Camera.Parameters parameters;
                parameters = camera.getParameters();

                // This size is only logged; the sizes actually applied are chosen inside
                // setBackCameraParams.
                Camera.Size size = getBestPreviewSize(w, h, parameters);
                Log.d("prew size ",size.width + " " +size.height);

                setBackCameraParams();
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setFrontCameraParams() {
        try {
            camera.setPreviewDisplay(surfHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Unlike setBackCameraParams, this sets no flash mode or picture format and does not set
        // cameraConfigured.
        final Camera.Parameters parameters = camera.getParameters();

        Camera.Size sizePrew = calculateBestPrevSize1(parameters);
        // calculateBestPhotoSize reads the static prevSize, so it must be this camera's.
        prevSize = sizePrew;
        List<Camera.Size> sizePicList = parameters.getSupportedPictureSizes();
        Collections.sort(sizePicList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        parameters.setPreviewSize(sizePrew.width, sizePrew.height);
        Camera.Size photoSize = calculateBestPhotoSize(parameters, sizePrew);
        parameters.setPictureSize(photoSize.width, photoSize.height);

        parameters.set("orientation", "portrait");
        // Rotates the on-screen preview for a portrait layout; setRotation below sets the rotation
        // recorded for the saved JPEG.
        camera.setDisplayOrientation(90);
        parameters.setRotation(getRotationAngle(CameraActivity.currentCameraId));
        camera.setParameters(parameters);
    }

    public void setBackCameraParams() {
        try {
            camera.setPreviewDisplay(surfHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Camera.Parameters parameters = camera.getParameters();

        // For example, back camera info.orientation 90 with the display at ROTATION_0 gives 90.
        int rotate = getRotationAngle(CameraActivity.currentCameraId);

        List<Camera.Size> sizePicList = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // sort desc
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        Collections.sort(sizePicList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        // prevSize must be assigned before calculateBestPhotoSize, which reads the static rather
        // than its argument for the aspect test.
        prevSize = calculateBestPrevSize1(parameters);
        Camera.Size photoSize = calculateBestPhotoSize(parameters, prevSize);

        parameters.setPreviewSize(prevSize.width, prevSize.height);
        parameters.setPictureSize(photoSize.width, photoSize.height);

        Log.v("CAMERA_TEST", "setPreviewSize: " + prevSize.width + "x" + prevSize.height);
        Log.v("CAMERA_TEST", "setPictureSize: " + photoSize.width + "x" + photoSize.height);

        Log.v("CAMERA_TEST", "one size: " + String.valueOf(camera.getParameters()
                .getSupportedPictureSizes().get(0)));
        Log.v("CAMERA_TEST", "one size: " + String.valueOf(camera.getParameters()
                .getSupportedPictureSizes().get(0).getClass()));

        // These loops only log; each call fetches fresh parameters from the camera, not the edited
        // copy above.
        int i;
        for (i = 0; i < camera.getParameters().getSupportedPictureSizes().size(); i++) {
            Log.v("CAMERA_TEST", i + ". supp picture size:  " + camera.getParameters()
                    .getSupportedPictureSizes().get(i).width + "x" + camera.getParameters()
                    .getSupportedPictureSizes().get(i).height);
        }

        for (i = 0; i < camera.getParameters().getSupportedPreviewSizes().size(); i++) {
            Log.v("CAMERA_TEST", i + ". supp preview size:  " + camera.getParameters()
                    .getSupportedPreviewSizes().get(i).width + "x" + camera.getParameters()
                    .getSupportedPreviewSizes().get(i).height);
        }

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.set("orientation", "portrait");
        // Flash is turned off only for camera id 0.
        if (CameraActivity.currentCameraId == 0)
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        camera.setDisplayOrientation(90);
        parameters.setRotation(rotate);

        // This flag is what lets startPreview() run later.
        cameraConfigured = true;
        camera.setParameters(parameters);
        // The preview is actually started by the caller; in surfaceChanged this happens right
        // after this method returns.
        CameraActivity.inPreview = true;
    }

    public void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            CameraActivity.inPreview = true;
        }
    }

    /**
     * Ids 0 and 1 query back and front camera info; any other id leaves info at its default
     * orientation of 0.
     */
    int getRotationAngle(int currentCameraId)
    {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

        if (currentCameraId == 0)
            android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
                    , info);
        else if (currentCameraId == 1)
            android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                    , info);

        int rotation = CameraActivity.display.getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        // Worked values: info.orientation 90 with ROTATION_90 gives 0, and with ROTATION_270 gives
        // (90-270+360)%360 = 180; adding 360 keeps the result non-negative.
        if ( currentCameraId == 0)
            result =  (info.orientation - degrees + 360) % 360;
        else
            result = (info.orientation - degrees + 360) % 360;

        return result;
    }

    // Prefers a preview size that matches the screen resolution exactly, in either orientation.
    private Camera.Size calculateBestPrevSize1(final Camera.Parameters p) {
        // These are the whole-screen metrics from system resources, not this view's size.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int scrWidth = metrics.widthPixels;
        int scrHeight = metrics.heightPixels;
        Camera.Size prewSize = null;

        List<Camera.Size> ar = p.getSupportedPreviewSizes();
        for (Camera.Size size : ar) {
            if (Math.max(size.height, size.width) == Math.max(scrHeight, scrWidth)
                    && Math.min(size.height, size.width) == Math.min(scrHeight, scrWidth)) {
                prewSize = size;
                break;
            }
        }

        if (prewSize == null) {
            // With no exact screen match, the largest-area size is used; getBestPreviewSize does
            // not use the view width and height passed here.
            prewSize = getBestPreviewSize(getWidth(), getHeight(), p);
        }

        return prewSize;
    }

    /**
     * Picks the supported preview size with the largest area, keeping the earlier size on ties;
     * for 640x480 (307200) against 1280x720 (921600) it returns 1280x720.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        Camera.Size bestSize = sizeList.get(0);

        for (int i = 1; i < sizeList.size(); i++) {
            Log.v("CAMERA_PARAMS", sizeList.get(i).width + " x " + sizeList.get(i).height);
            if ((sizeList.get(i).width * sizeList.get(i).height) >
                    (bestSize.width * bestSize.height)) {
                bestSize = sizeList.get(i);
            }
        }

        return bestSize;
    }

    /**
     * Aspect matching uses static prevSize, while the prewSize argument only feeds the
     * not-smaller-than-preview test.
     */
    Camera.Size calculateBestPhotoSize(Camera.Parameters parameters, Camera.Size prewSize) {
        List<Camera.Size> photoSizes = parameters.getSupportedPictureSizes();
        // sort desc
        Collections.sort(photoSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        Camera.Size currentSize = null;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        // Picks the smallest photo size with the preview's aspect ratio that is not smaller than the preview.
        for (Camera.Size size : photoSizes) {
            // For a portrait preview the picture ratio is flipped: with prevSize 720x1280, a
            // 1920x1080 picture gives 1080/1920, which equals 720/1280 as floats.
            if (prevSize.width < prevSize.height) { // portrait preview
                if ((float) size.height / size.width == (float) prevSize.width / prevSize.height) {
                    // The list is sorted by descending width, so the first match is the widest; a
                    // later, smaller match replaces it only if it is not smaller than the preview
                    // on both sides.
                    if (currentSize == null) {
                        currentSize = size;
                    } else if ((currentSize.height * currentSize.width > size.height * size.width)) {
                        if (!isLessThanDisplaySize(size, prewSize)) {
                            currentSize = size;
                        }
                    }
                }
            } else {
                if ((float) size.width / size.height == (float) prevSize.width / prevSize.height) {
                    if (currentSize == null) {
                        currentSize = size;
                    } else if ((currentSize.height * currentSize.width > size.height * size.width)) {
                        if (!isLessThanDisplaySize(size, prewSize)) {
                            currentSize = size;
                        }
                    }
                }
            }
        }

        // With no aspect match, the picture size nearest above the preview's area is used.
        if (currentSize == null) {
            currentSize = getBestPictureSize(prevSize.width, prevSize.height,
                    parameters);
        }

        return currentSize;
    }

    private boolean isLessThanDisplaySize(Camera.Size currentSize, Camera.Size prewSize) {

        // True only when both the long and the short side are smaller: 1280x720 against 1920x1080
        // is true, but 1920x720 is false because its long side is not smaller.
        return ((Math.max(currentSize.width, currentSize.height)
                < Math.max(prewSize.width, prewSize.height))
                && ((Math.min(currentSize.width, currentSize.height)
                < Math.min(prewSize.width, prewSize.height))));
    }

    /**
     * Returns the size whose width and height both beat the best so far while staying within the
     * limits. It returns null when at most one size is listed or none fits.
     */
    Camera.Size optimalPreviewSize(int LARGEST_WIDTH, int LARGEST_HEIGHT, Camera.Parameters parameters) {
        Camera.Size resultSize = null;
        int bestWidth = 0;
        int bestHeight = 0;
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        if (previewSizes.size() > 1) {
            Iterator<Camera.Size> cei = previewSizes.iterator();

            while (cei.hasNext()) {
                Camera.Size aSize = cei.next();
                Log.v("SNAPSHOT", "Checking " + aSize.width + " x " + aSize.height);

                if (aSize.width > bestWidth && aSize.width <= LARGEST_WIDTH) {
                    if (aSize.height > bestHeight && aSize.height <= LARGEST_HEIGHT) {
                        bestWidth = aSize.width;
                        bestHeight = aSize.height;
                        resultSize = aSize;
                    }
                }
            }

            if (0 != bestHeight && 0 != bestWidth) {
                Log.v("SNAPSHOT", "Using " + bestWidth + " x " + bestHeight);
                resultSize.height = bestHeight;
                resultSize.width = bestWidth;
            }
        }

        return resultSize;
    }

    /**
     * Holds the list sorted by the last getBestPictureSize call.
     */
    List<Camera.Size> sizesPic;

    Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        sizesPic = parameters.getSupportedPictureSizes();
        Collections.sort(sizesPic, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        // Walks sizes by descending width and stops at the first whose area is not above the
        // target. For target 1280x720 (921600) and sizes 4000x3000, 1920x1080, 1280x720, 640x480
        // it returns 1280x720. If every size is larger, the last one is returned.
        for (Camera.Size size : sizesPic) {
            if (null == result) {
                result = size;
            } else {
                int resultArea = result.width * result.height;
                if (resultArea <= (width * height)) {
                    break;
                }
                result = size;
            }
        }

        return result;
    }

    private Camera.Size checkMachInArray(Camera.Size size, List<Camera.Size> arraySizes) {
        Camera.Size sizeResult = null;
        int i;

        // Expects a non-empty list, since get(i) is called after the loop. The loop stops at a
        // match or at the last index without testing it.
        for (i = 0; i < arraySizes.size() - 1
                && (size.width != arraySizes.get(i).width || size.height != arraySizes.get(i).height); i++) {
        }

        // Because the loop can end at the last index without a match, this recheck decides between
        // returning the size and null.
        if (size.width == arraySizes.get(i).width && size.height == arraySizes.get(i).height)
            sizeResult = size;

        return sizeResult;
    }
}
