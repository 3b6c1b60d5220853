package com.caldevo.gif.maker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Camera callback that turns each shot into a square portrait JPEG and appends it to
 * HomeActivity's shared image list off the UI thread.
 */
public class PhotoHandler implements Camera.PictureCallback {
    private final Context context;
    Bitmap bottomImage;
    public PhotoSavedListener photoSavedListener;


    public PhotoHandler(Context context, Activity activity) {
        this.context = context;
        // The activity must implement PhotoSavedListener, otherwise this cast throws
        // ClassCastException.
        photoSavedListener = (PhotoSavedListener) activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        onPictureTakenMerge(data, camera);
    }


    public void onPictureTakenMerge(byte[] imageData, Camera camera) {
        try {
            new PhotoProccess().execute(imageData);
        } catch (Exception e) {
            Log.e("merge photo", "1. " + e.toString());
        }
        // The camera preview stops after a picture is taken, so it is restarted at once while
        // processing continues in the background.
        camera.startPreview();
    }

    public byte[] merge2(byte[] data) {
        BitmapFactory.Options options;
        try {

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (bottomImage != null) {
                // Frees the previous shot's pixel memory before a new full-size decode.
                bottomImage.recycle();
            }
            bottomImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if (!bottomImage.isMutable()) {
                bottomImage = convertToMutable(bottomImage);
            }
            Matrix m = new Matrix();
            // A landscape decode is turned to portrait: 270 degrees for the front camera and 90
            // for the back.
            if (bottomImage.getWidth() > bottomImage.getHeight()) {
                if (CameraActivity.currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    m.setRotate(270);
                } else {
                    m.setRotate(90);
                }
            }

            bottomImage = Bitmap.createBitmap(bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), m, true);
            // Centre crop to a square of the full width, which assumes height is at least width.
            // For 1080x1920 the top edge is 960-540 = 420 and the crop is 1080x1080.
            bottomImage = Bitmap.createBitmap(bottomImage, 0, (bottomImage.getHeight() / 2) - (bottomImage.getWidth() / 2), bottomImage.getWidth(), bottomImage.getWidth());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes that don't decode give no frame.
        if (bottomImage == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bottomImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    private Bitmap convertToMutable(Bitmap bitmap) {
        //this is the file going to use temporally to save the bytes.
        // This file will not be a image, it will store the raw image data, so it is kept in the
        // app's private cache and deleted once the pixels are read back.
        File file = new File(context.getCacheDir(), "temp.txt");
        RandomAccessFile randomAccessFile = null;
        try {
            // Open an RandomAccessFile
            //The app's own cache needs no storage permission

            file.getParentFile().mkdirs();
            randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Copy the byte to the file
            // Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            FileChannel channel = randomAccessFile.getChannel();

            // Size assumes ARGB_8888 at 4 bytes per pixel. For 1920x1080 that is 8,294,400 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getWidth() * bitmap.getHeight() * 4);

            bitmap.copyPixelsToBuffer(map);

            // recycle the source bitmap, this will be no longer used.
            bitmap.recycle();

            // Create a new bitmap to load the bitmap again. Probably the memory will be available.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsToBuffer moved the position to the end, so the buffer is rewound before
            // reading back.
            map.position(0);

            // load it back from temporary

            bitmap.copyPixelsFromBuffer(map);

        } catch (FileNotFoundException e) {
            Log.i("convertToMutable", "::onActivityResult:" + Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.i("convertToMutable", "::onActivityResult:" + Log.getStackTraceString(e));
        } finally {
            // Closing the file also closes its channel.
            try {
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException e) {
                Log.i("convertToMutable", "::onActivityResult:" + Log.getStackTraceString(e));
            }
            file.delete();
        }
        return bitmap;
    }

    class PhotoProccess extends AsyncTask<byte[], Void, Void> {
        public PhotoProccess() {
        }

        @Override
        protected void onPostExecute(Void params) {
            if (CameraActivity.pDialog != null) {
                if (CameraActivity.pDialog.isShowing()) {
                    CameraActivity.pDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Requires CameraActivity.pDialog to be non-null. This runs on the UI thread before
            // the background work starts.
            CameraActivity.pDialog.setMessage("Processing...");
            CameraActivity.pDialog.setCancelable(false);
            CameraActivity.pDialog.setIndeterminate(true);
            CameraActivity.pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected Void doInBackground(byte[]... img) {
            // Appends from the background thread to the static list that HomeActivity checks for
            // at least two entries. A shot that doesn't decode adds nothing.
            byte[] frame = merge2(img[0]);
            if (frame != null) {
                HomeActivity.IMAGE_PATHS_LIST1.add(frame);
            }
            return null;
        }
    }


    public interface PhotoSavedListener {
        void onPhotoSaved();
    }
}
