/*
 * Runs PhotoShowActivity on frames handed over through HomeActivity's static list. It checks the
 * looping preview, the frame list, the speed bar, stickers, back handling and the GIF passed on to
 * SaveShareActivity. setUp seeds three solid red, green and blue JPEG frames of display width and
 * resets the editor's statics before each test. Most helpers idle the main looper on a simulated
 * clock, while next and waitUntil also sleep in real time so that work on other threads can
 * finish; next then decodes the produced bytes with javax.imageio to read frames, delays and the
 * looping flag.
 */
package com.caldevo.gif.maker;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class PhotoShowActivityTest {

    /**
     * Frame colours in list order: FRAMES[i] is the colour of frame i, which shownColour snaps to
     * and the GIF checks compare against.
     */
    private static final int[] FRAMES = {Color.RED, Color.GREEN, Color.BLUE};
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Frames are square and as wide as the display, with IMAGE_DIMENSION set to match.
        HomeActivity.IMAGE_DIMENSION = Resources.getSystem().getDisplayMetrics().widthPixels;
        HomeActivity.IMAGE_PATHS_LIST1 = new ArrayList<>();
        for (int colour : FRAMES) {
            Bitmap frame = Bitmap.createBitmap(HomeActivity.IMAGE_DIMENSION, HomeActivity.IMAGE_DIMENSION,
                    Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG is lossy, so later colour checks allow 24 per channel through close.
            frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            HomeActivity.IMAGE_PATHS_LIST1.add(jpeg.toByteArray());
        }
        // The editor keeps its views and counters in statics; they are cleared so that stickers or
        // positions from an earlier test or activity do not carry over.
        PhotoShowActivity._ViewsArray.clear();
        // These two are set through reflection, because the test cannot assign them directly.
        setStatic("_ViewsCount", 0);
        setStatic("_CurrentView", 0);
        // Half a second between frames: the speed bar shows this as progress 5, and the preview
        // waits 500 ms.
        PhotoShowActivity.timeBetweenImages = 0.5f;
        PhotoShowActivity.photoSaved = false;
        PhotoShowActivity.GIF_BYTE_ARRAY = null;
        PhotoShowActivity.DIALOG_LISTENER = 0;
        // The tutorial is off so its overlay does not cover the controls; the back test turns it
        // on itself.
        tutorial(false);
    }

    @Test
    public void previewLoopsTheFramesAtTheSpeedBarsPace() {
        PhotoShowActivity activity = start();
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).getProgress());
        assertEquals(Color.RED, shownColour(activity));
        // The first change can come early because part of the first interval already passed during
        // setup; each later change must take 500 ms, give or take one 10 ms idle step.
        assertTrue(waitForNextFrame(activity) <= 500);
        assertEquals(Color.GREEN, shownColour(activity));
        for (int colour : new int[]{Color.BLUE, Color.RED, Color.GREEN}) {
            assertEquals(500, waitForNextFrame(activity), 10);
            assertEquals(colour, shownColour(activity));
        }
    }

    @Test
    public void uncheckedFrameLeavesTheLoopAndTheGifAndTwoMustStay() throws Exception {
        PhotoShowActivity activity = start();
        click(activity, R.id.list_button);
        RecyclerView list = activity.findViewById(R.id.image_list_recycler);
        // Unchecking frame 1, the green one, drops it from the preview loop.
        check(list, 1).performClick();
        assertFalse(check(list, 1).isChecked());
        List<Integer> loop = new ArrayList<>();
        // Four changes go round the remaining two-frame loop twice.
        for (int i = 0; i < 4; i++) {
            waitForNextFrame(activity);
            loop.add(shownColour(activity));
        }
        assertFalse(loop.contains(Color.GREEN));
        assertTrue(loop.contains(Color.RED) && loop.contains(Color.BLUE));

        // Unchecking frame 2 would leave only one frame, so the box must stay checked and a toast
        // explains why.
        check(list, 2).performClick();
        assertTrue(check(list, 2).isChecked());
        assertEquals(application.getString(R.string.must_be_at_least_two), ShadowToast.getTextOfLatestToast());

        Gif gif = next(activity);
        assertEquals(2, gif.frames.size());
        // (240, 240) is the centre of a 480-pixel GIF frame.
        assertColour(Color.RED, gif.frames.get(0).getRGB(240, 240));
        assertColour(Color.BLUE, gif.frames.get(1).getRGB(240, 240));
    }

    @Test
    public void speedBarSetsPreviewFrameTimeAndGifDelay() throws Exception {
        PhotoShowActivity activity = start();
        click(activity, R.id.speed_button);
        ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).setProgress(8);
        // Progress 8 shortens the frame time to 200 ms; this first wait only ends the interval
        // already under way at the old pace.
        waitForNextFrame(activity);
        assertEquals(200, waitForNextFrame(activity), 10);
        assertEquals(200, waitForNextFrame(activity), 10);

        Gif gif = next(activity);
        assertEquals(3, gif.frames.size());
        for (int delay : gif.delays) {
            // GIF delays count hundredths of a second, so 200 ms is 20.
            assertEquals(20, delay);
        }
    }

    @Test
    public void stickerIsAddedSelectedDraggedFlippedAndDeleted() {
        PhotoShowActivity activity = start();
        click(activity, R.id.stickers_button);
        // Flip and delete with nothing on the canvas both answer with the no-stickers message.
        click(activity, R.id.sticker_flip_button);
        assertMessage(R.string.no_stickers);
        click(activity, R.id.sticker_can_button);
        assertMessage(R.string.no_stickers);

        // Position 2 of the gallery is sticker_3, the picture compared against below.
        ViewGroup holder = addSticker(activity, 2);
        Bitmap picture = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_3);
        assertEquals(1, holder.getChildCount());
        // Zero mismatches at offset (0, 0) means the sticker is drawn at the holder's top-left at
        // the picture's size.
        assertEquals(0, mismatches(holder, picture, 0, 0, false));

        // A touch inside the sticker selects it, which puts this colour at the box's left edge, a
        // pixel the 4-pixel border in mismatches skips.
        touch(holder, MotionEvent.ACTION_DOWN, 48, 60);
        assertColour(Color.rgb(0x00, 0xB0, 0xFF), snapshot(holder).getPixel(0, 48));
        // Dragging from (48, 60) to (98, 90) moves the sticker by (50, 30), where its picture is
        // then found.
        touch(holder, MotionEvent.ACTION_MOVE, 98, 90);
        touch(holder, MotionEvent.ACTION_UP, 98, 90);
        assertEquals(0, mismatches(holder, picture, 50, 30, false));
        // Flip mirrors the sticker in place, so it matches the mirrored picture and no longer the
        // plain one.
        click(activity, R.id.sticker_flip_button);
        assertEquals(0, mismatches(holder, picture, 50, 30, true));
        assertNotEquals(0, mismatches(holder, picture, 50, 30, false));

        // A touch outside the sticker clears the selection, so the mark's pixel, now at (0, 48) +
        // (50, 30) = (50, 78), is transparent. Flip and delete then refuse with the not-selected
        // message, and the sticker stays.
        touch(holder, MotionEvent.ACTION_DOWN, 250, 250);
        assertEquals(Color.TRANSPARENT, snapshot(holder).getPixel(50, 78));
        click(activity, R.id.sticker_flip_button);
        assertMessage(R.string.sticker_not_selected_for_flip);
        click(activity, R.id.sticker_can_button);
        assertMessage(R.string.sticker_not_selected_for_flip);
        assertEquals(1, holder.getChildCount());

        // (60, 40) lies inside the moved sticker, so it is selected again and the delete button
        // removes it.
        touch(holder, MotionEvent.ACTION_DOWN, 60, 40);
        click(activity, R.id.sticker_can_button);
        assertEquals(0, holder.getChildCount());
        click(activity, R.id.sticker_flip_button);
        assertMessage(R.string.no_stickers);
    }

    @Test
    public void newEditorStartsWithoutTheLastOnesStickers() {
        // The sticker added here must not appear in the next editor, even though both share the
        // same statics.
        PhotoShowActivity last = start();
        click(last, R.id.stickers_button);
        addSticker(last, 0);

        PhotoShowActivity next = start();
        click(next, R.id.stickers_button);
        click(next, R.id.sticker_can_button);
        assertMessage(R.string.no_stickers);
    }

    @Test
    public void nextMakesLoopingGifOfTheFramesWithTheStickerOver() throws Exception {
        PhotoShowActivity activity = start();
        click(activity, R.id.stickers_button);
        // Holder pixels map to GIF pixels by this factor, 480 divided by the holder's width.
        float scale = 480f / addSticker(activity, 1).getWidth();

        Gif gif = next(activity);
        assertEquals(3, gif.frames.size());
        // Besides the GIF bytes, one merged JPEG per frame is kept for SaveShareActivity.
        assertEquals(3, PhotoShowActivity.pathsOfMergedImages1.size());
        assertTrue(gif.loops);
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = gif.frames.get(i);
            assertEquals(480, frame.getWidth());
            assertEquals(480, frame.getHeight());
            // 0.5 s per frame becomes a delay of 50 hundredths.
            assertEquals(50, gif.delays[i]);
            // (400, 400) and the corner (2, 2) lie off the sticker's yellow square and keep the
            // frame's own colour.
            assertColour(FRAMES[i], frame.getRGB(400, 400));
            assertColour(FRAMES[i], frame.getRGB(2, 2));
            // the yellow square of sticker_2 spans 8..87 of the holder
            assertColour(0xFFFDD835, frame.getRGB((int) (48 * scale), (int) (48 * scale)));
        }
    }

    @Test
    public void backHidesTutorialClosesMenusThenAsksToDiscard() throws Exception {
        // The tutorial is on before either screen starts, so each one shows its overlay.
        tutorial(true);
        PhotoShowActivity first = start();
        // Back first only hides the tutorial, and the next editor shows it again, so back does not
        // switch it off for good.
        first.onBackPressed();
        assertEquals(View.GONE, first.findViewById(R.id.tutorial_layout).getVisibility());
        PhotoShowActivity activity = start();
        View tutorialLayout = activity.findViewById(R.id.tutorial_layout);
        assertEquals(View.VISIBLE, tutorialLayout.getVisibility());
        // A tap on the overlay hides it without raising any dialog.
        tutorialLayout.performClick();
        assertEquals(View.GONE, tutorialLayout.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        click(activity, R.id.stickers_button);
        click(activity, R.id.sticker_add_button);
        // With the sticker gallery open, back closes only the gallery; a second back closes the
        // sticker submenu and restores the main menu; neither asks to discard.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridview_StickersGallery).getVisibility());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.sticker_submenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // With nothing left open, back asks whether to delete the photos, and No keeps the screen
        // and the three frames.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.deletePhoto),
                ((TextView) ask.findViewById(R.id.txt_dia)).getText().toString());
        ask.findViewById(R.id.btn_no).performClick();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(3, HomeActivity.IMAGE_PATHS_LIST1.size());

        activity.onBackPressed();
        // Yes finishes the editor and empties the shared frame list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitUntil(activity::isFinishing);
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());
    }

    /**
     * A decoded GIF: its frames, each frame's delay in hundredths of a second, and whether a
     * NETSCAPE block asks for endless looping.
     */
    private static class Gif {
        List<BufferedImage> frames = new ArrayList<>();
        int[] delays;
        boolean loops;
    }

    /**
     * Presses next, waits for SaveShareActivity to be started, then decodes the bytes the editor
     * left in GIF_BYTE_ARRAY.
     */
    private Gif next(PhotoShowActivity activity) throws Exception {
        click(activity, R.id.next_button);
        // The wait runs in real time, not just on the looper clock, so that work on other threads
        // can finish.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveShareActivity.class.getName(), started.getComponent().getClassName());
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(PhotoShowActivity.GIF_BYTE_ARRAY)));
        Gif gif = new Gif();
        // getNumImages(true) reads the whole stream to count the frames.
        gif.delays = new int[reader.getNumImages(true)];
        for (int i = 0; i < gif.delays.length; i++) {
            gif.frames.add(reader.read(i));
            // Each frame's metadata in the standard GIF image tree; its graphic control block
            // holds the delay.
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
            gif.delays[i] = Integer.parseInt(control.getAttribute("delayTime"));
            IIOMetadataNode app = (IIOMetadataNode) tree.getElementsByTagName("ApplicationExtension").item(0);
            // The NETSCAPE2.0 application block holds a sub-block id of 1 followed by a
            // little-endian loop count, where 0 means loop forever.
            if (app != null && "NETSCAPE".equals(app.getAttribute("applicationID"))
                    && "2.0".equals(app.getAttribute("authenticationCode"))) {
                byte[] data = (byte[]) app.getUserObject();
                gif.loops = data[0] == 1 && data[1] == 0 && data[2] == 0;
            }
        }
        return gif;
    }

    private PhotoShowActivity start() {
        // A fresh activity on each call; only the statics link it to earlier ones.
        return Robolectric.buildActivity(PhotoShowActivity.class).setup().get();
    }

    private void tutorial(boolean on) {
        // commit writes synchronously, so the next activity reads the new value at once.
        application.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_ON", on).commit();
    }

    private static void setStatic(String name, int value) throws Exception {
        Field field = PhotoShowActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    private static void click(PhotoShowActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A simulated second lets animations and work posted by the click finish.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
    }

    private static CheckBox check(RecyclerView list, int position) {
        // The row must already be laid out, since only bound view holders are found.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_check);
    }

    private static ViewGroup addSticker(PhotoShowActivity activity, int position) {
        click(activity, R.id.sticker_add_button);
        GridView grid = activity.findViewById(R.id.gridview_StickersGallery);
        // Clicking the gallery cell at position adds that sticker to the holder.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Runs what the item click posted before the holder is read.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.sticker_holder_layout);
    }

    private static void touch(View holder, int action, float x, float y) {
        // Coordinates are local to the holder, as dispatchTouchEvent receives them.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        holder.dispatchTouchEvent(event);
        // Returns the event to the framework's pool once it has been delivered.
        event.recycle();
    }

    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels inside the sticker's box (off its selection mark) where the holder and the picture differ in coverage. */
    private static int mismatches(View holder, Bitmap picture, int left, int top, boolean mirrored) {
        Bitmap shot = snapshot(holder);
        int count = 0;
        // A 4-pixel border is skipped so the selection mark does not count. Only alpha above 128
        // is compared, so any covered pixel matches whatever its colour. When mirrored, column x
        // reads the source at width minus 1 minus x.
        for (int y = 4; y < picture.getHeight() - 4; y++) {
            for (int x = 4; x < picture.getWidth() - 4; x++) {
                int source = picture.getPixel(mirrored ? picture.getWidth() - 1 - x : x, y);
                if ((Color.alpha(source) > 128) != (Color.alpha(shot.getPixel(left + x, top + y)) > 128)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void assertMessage(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(id),
                ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        // Dismissed so that the next check sees the dialog of the next action, not this one.
        dialog.dismiss();
    }

    private static int shownColour(PhotoShowActivity activity) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_for_gif)).getDrawable()).getBitmap();
        // The centre pixel is snapped to the FRAMES colour it is close to, undoing JPEG drift; a
        // pixel near none is returned raw so a failing assertion shows it.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        for (int colour : FRAMES) {
            if (close(colour, pixel)) {
                return colour;
            }
        }
        return pixel;
    }

    /** Idles in 10 ms steps until the preview shows another frame; returns the ms it took. */
    private static long waitForNextFrame(PhotoShowActivity activity) {
        ImageView view = activity.findViewById(R.id.image_for_gif);
        Bitmap before = ((BitmapDrawable) view.getDrawable()).getBitmap();
        long start = SystemClock.uptimeMillis();
        // Bitmap objects are compared, so any new bitmap counts as a change. The loop stops after
        // 300 steps, about 3 s; a 500 ms frame takes 50 steps.
        for (int i = 0; i < 300 && ((BitmapDrawable) view.getDrawable()).getBitmap() == before; i++) {
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
        }
        return SystemClock.uptimeMillis() - start;
    }

    /**
     * Sleeps in real time between looper runs so other threads can finish; it gives up after 600
     * rounds of 50 ms, about 30 s, and fails if the condition still does not hold.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean close(int expected, int actual) {
        // Allows 24 per channel for JPEG and scaling error, and ignores alpha: 0xFFFD0000 counts
        // as red, but 0xFFE00000 does not, since 255 - 224 = 31.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 24
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 24;
    }

    private static void assertColour(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), close(expected, actual));
    }
}
