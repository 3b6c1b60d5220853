/*
 * Robolectric tests that drive the gallery screen from the home screen. Each test stores JPEG
 * photos in the fake media store with photo(). openGallery() then builds HomeActivity, clicks its
 * gallery button and starts CustomGalleryActivity with the captured intent. tap() picks grid
 * cells, and waitFor() polls while idling the main looper, because the gallery fills its grid on
 * another thread. Picked frames come back through the static HomeActivity.IMAGE_PATHS_LIST1, which
 * setUp() empties before every test.
 */
package com.caldevo.gif.maker.customGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.caldevo.gif.maker.HomeActivity;
import com.caldevo.gif.maker.PhotoShowActivity;
import com.caldevo.gif.maker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Picks photos in the gallery screen opened from the home screen. Each test saves its JPEG photos
 * in the device's media store, Robolectric's fake media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CustomGalleryActivityTest {

    /**
     * Replaced by each openGallery() call, so a second call within one test works on a fresh home
     * screen, intent and gallery.
     */
    private HomeActivity home;
    private Intent pickIntent;
    private CustomGalleryActivity gallery;

    @Before
    public void setUp() {
        // The list is static and outlives a test; without this reset, counts such as size 1 or
        // isEmpty would include frames from earlier tests.
        HomeActivity.IMAGE_PATHS_LIST1 = new ArrayList<byte[]>();
    }

    @Test
    public void picksThreePhotosAndHomeOpensPhotoShow() throws Exception {
        // 160 px over eight colours gives stripes 20 px wide: one green, three red, three blue,
        // one green.
        String landscape = photo(160, 120, Color.GREEN, Color.RED, Color.RED, Color.RED,
                Color.BLUE, Color.BLUE, Color.BLUE, Color.GREEN);
        ExifInterface exif = new ExifInterface(landscape);
        // EXIF orientation 6 means the stored image must turn 90 degrees clockwise to stand
        // upright, so the left stripe becomes the top band.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        photo(100, 60, Color.YELLOW);
        photo(60, 100, Color.CYAN);
        openGallery();
        // Proves that the home button's intent resolves to the gallery activity.
        assertEquals(CustomGalleryActivity.class.getName(), home.getPackageManager()
                .resolveActivity(pickIntent, 0).activityInfo.name);

        // Newest first: the grid shows cyan, yellow, landscape.
        tap(2);
        // The picks go 2, 0, 1, that is landscape, cyan, yellow. The frame asserts below expect
        // that pick order, not grid order.
        tap(0);
        tap(1);
        gallery.findViewById(R.id.next_button).performClick();
        waitFor(gallery::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Every frame decodes to an IMAGE_DIMENSION square, whatever the source photo's shape.
        int size = HomeActivity.IMAGE_DIMENSION;
        Bitmap[] frames = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            byte[] jpeg = HomeActivity.IMAGE_PATHS_LIST1.get(i);
            frames[i] = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(size, frames[i].getWidth());
            assertEquals(size, frames[i].getHeight());
        }
        // Upright the landscape is 3:4, green bands at top and bottom, red over blue between;
        // fitted it spans x 1/8..7/8, and the margins show the blurred square middle of it.
        assertColour(Color.GREEN, frames[0], size / 2, size / 16);
        // Upright, the 160 px height splits into green 1/8, red 3/8, blue 3/8, green 1/8. Red
        // spans y 1/8..4/8, so 5/16 falls inside it, and blue spans 4/8..7/8, so 11/16 falls
        // inside it.
        assertColour(Color.RED, frames[0], size / 2, size * 5 / 16);
        assertColour(Color.BLUE, frames[0], size / 2, size * 11 / 16);
        // x = size/16 lies left of the photo's edge at 1/8. The square middle of the 120x160
        // upright image starts 20 px down, inside red, so the top-left margin is red and the
        // bottom-right margin is blue.
        assertColour(Color.RED, frames[0], size / 16, size / 16);
        assertColour(Color.BLUE, frames[0], size * 15 / 16, size * 15 / 16);
        assertColour(Color.CYAN, frames[1], size / 2, size / 2);
        assertColour(Color.YELLOW, frames[2], size / 2, size / 2);

        returnHome();
        // After receiving the OK result, home goes on to start PhotoShowActivity.
        assertEquals(PhotoShowActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoThatDoesNotDecodeIsSkipped() throws Exception {
        photo(40, 40, Color.RED);
        File broken = new File(photo(40, 40, Color.BLUE));
        // Three bytes overwrite the second photo, so its file is no longer a JPEG.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        openGallery();

        tap(0);
        tap(1);
        gallery.findViewById(R.id.next_button).performClick();
        waitFor(gallery::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Both cells were picked, yet only the readable photo yields a frame, and the result is
        // still OK.
        assertEquals(1, HomeActivity.IMAGE_PATHS_LIST1.size());
    }

    @Test
    public void nextNeedsTwoToTenPhotos() throws Exception {
        // Eleven photos, one more than the upper limit.
        for (int i = 0; i < 11; i++) {
            photo(40, 40, Color.RED);
        }
        openGallery();

        tap(0);
        gallery.findViewById(R.id.next_button).performClick();
        // A single pick is refused with this toast.
        assertEquals(gallery.getString(R.string.msgSlectGallery),
                ShadowToast.getTextOfLatestToast());
        for (int i = 1; i < 11; i++) {
            tap(i);
        }
        gallery.findViewById(R.id.next_button).performClick();
        // Eleven picks are refused with a toast that holds the count between the two strings.
        assertEquals(gallery.getString(R.string.msgGallMax1) + " 11 "
                + gallery.getString(R.string.msgGallMax2), ShadowToast.getTextOfLatestToast());
        // A second of looper time passes, and still no frame is added and the gallery stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void tappingPickedPhotoUnpicksIt() throws Exception {
        photo(40, 40, Color.RED);
        photo(40, 40, Color.BLUE);
        openGallery();
        // The strip holds one child per picked photo.
        RecyclerView strip = gallery.findViewById(R.id.selected_images_recycler);

        tap(0);
        tap(1);
        assertEquals(2, strip.getChildCount());
        // Tapping a picked cell again clears its mark and removes it from the strip.
        tap(0);

        assertEquals(View.GONE, mark(0));
        assertEquals(View.VISIBLE, mark(1));
        assertEquals(1, strip.getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.imgNoMedia).getVisibility());

        tap(0);
        // Passing null empties the strip once the looper has run.
        gallery.recyclerAdapter.setImagesPath(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void noPhotosShowsNoMedia() throws Exception {
        openGallery();

        // With an empty media store, loading ends with the no-media image shown instead of grid
        // cells.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.imgNoMedia).getVisibility());
        // The thread that loaded the photos has ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getClass().getName().startsWith(CustomGalleryActivity.class.getName() + "$")));
    }

    @Test
    public void backClosesGallery() throws Exception {
        photo(40, 40, Color.RED);
        openGallery();
        gallery.findViewById(R.id.back_button).performClick();
        // The on-screen back button finishes the gallery; the system back does the same below.
        assertTrue(gallery.isFinishing());

        openGallery();
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    /** Opens the gallery from the home screen and waits for its grid. */
    private void openGallery() throws InterruptedException {
        // These permissions are granted before the activities are built, so they are already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_gallery).performClick();
        pickIntent = shadowOf(home).getNextStartedActivity();
        gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pickIntent))
                .setup().get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        View noMedia = gallery.findViewById(R.id.imgNoMedia);
        // Loading runs asynchronously, so wait for either outcome: cells in the grid or the
        // no-media image.
        waitFor(() -> grid.getChildCount() > 0 || noMedia.getVisibility() == View.VISIBLE);
    }

    private void returnHome() {
        // Hands the gallery's result to home as if the gallery had returned, then runs whatever
        // home posts.
        shadowOf(home).receiveResult(pickIntent, shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) {
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // Passes the position as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // 100 ms of looper time lets the mark and strip updates posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int mark(int position) {
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // The mark's visibility shows whether the cell is picked.
        return grid.getChildAt(position).findViewById(R.id.gallery_item_mark).getVisibility();
    }

    /** Saves a JPEG of equal vertical stripes in the given colours; returns its file's path. */
    private String photo(int width, int height, int... stripes) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The division is integer, so any remainder columns on the right stay unpainted; e.g.
        // 160/8 = 20 px, and a single colour covers the whole width.
        int stripe = width / stripes.length;
        for (int i = 0; i < stripes.length; i++) {
            paint.setColor(stripes[i]);
            canvas.drawRect(i * stripe, 0, (i + 1) * stripe, height, paint);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        // Inserting a row makes the provider assign a file path, which the DATA column then
        // yields; the JPEG is written there.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = resolver.query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The parent directory may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    private static void assertColour(int expected, Bitmap frame, int x, int y) {
        int actual = frame.getPixel(x, y);
        String where = "pixel " + x + "," + y + " is " + Integer.toHexString(actual);
        // Each channel may differ by at most 39, which tolerates JPEG loss and the scaling or
        // blurring of margins.
        assertTrue(where, Math.abs(Color.red(expected) - Color.red(actual)) < 40);
        assertTrue(where, Math.abs(Color.green(expected) - Color.green(actual)) < 40);
        assertTrue(where, Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 100 ms looper time plus 50 ms real sleep, giving other
        // threads time to finish. The final assert fails if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
