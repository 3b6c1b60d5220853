/*
 * Drives SaveShareActivity and checks its looping preview, saving into the public Pictures folder
 * under the app's name, sharing to five apps, the discard questions and the tutorial overlay.
 * Saving and sharing finish on another thread, so waitUntil alternates looper runs with real
 * sleeps, and settle gives stray work time to show. Share targets are activities registered in the
 * shadow package manager with an ACTION_SEND image/gif filter; removing that filter makes an app
 * count as not installed.
 */
package com.caldevo.gif.maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * SaveShareActivity as PhotoShowActivity leaves it: a GIF and its merged frames in the statics.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveShareActivityTest {

    private static final int[] FRAME_COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Written to disk unchanged: saved files are compared with this array byte for byte.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
    /**
     * SHARE_BUTTONS, SHARE_PACKAGES and SHARE_APPS are parallel: index i gives a button, the
     * package it must send to, and the name in its not-installed toast.
     */
    private static final int[] SHARE_BUTTONS = {R.id.twitter_btn, R.id.messenger_btn,
            R.id.tumblr_btn, R.id.g_plus_btn, R.id.viber_button};
    private static final String[] SHARE_PACKAGES = {"com.twitter.android", "com.facebook.orca",
            "com.tumblr", "com.google.android.apps.plus", "com.viber.voip"};
    private static final String[] SHARE_APPS = {"Twitter", "Messenger", "Tumblr", "Google+", "Viber"};

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Cleared preferences leave the tutorial on, so each screen opens with its overlay
        // showing.
        application.getSharedPreferences("TUTORIAL_PREFS", Context.MODE_PRIVATE).edit().clear().commit();
        handOverGif();
        // The preview test expects 300 ms between frames with this value.
        PhotoShowActivity.timeBetweenImages = 3;
        HomeActivity.IMAGE_DIMENSION = 720;
        // A copy of the three merged frames, so the discard checks can tell whether this list was
        // kept or emptied.
        HomeActivity.IMAGE_PATHS_LIST1 = new ArrayList<>(PhotoShowActivity.pathsOfMergedImages1);
        SaveShareActivity.DIALOG_LISTENER = 0;
        SaveShareActivity.REQUEST_CODE = 0;
        // GIFs left in the shared Pictures folder are removed so that save counts start from zero.
        deleteSavedGifs();
    }

    @Test
    public void previewLoopsTheMergedFramesAtTheChosenPaceUntilTheScreenGoes() {
        ActivityController<SaveShareActivity> screen = Robolectric.buildActivity(SaveShareActivity.class).setup();
        ImageView preview = screen.get().findViewById(R.id.image_for_gif);
        List<Integer> frames = new ArrayList<>(Arrays.asList(shownFrame(preview)));
        List<Long> changeTimes = new ArrayList<>();
        // Samples every 10 ms for up to 2 s, or until five frames are seen, and records the time
        // of each change.
        for (int step = 0; step < 200 && frames.size() < 5; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (shownFrame(preview) != frames.get(frames.size() - 1)) {
                frames.add(shownFrame(preview));
                changeTimes.add(SystemClock.uptimeMillis());
            }
        }
        // 0, 1, 2, 0, 1 means the three frames in order, then round again.
        assertEquals(Arrays.asList(0, 1, 2, 0, 1), frames);
        for (int i = 1; i < changeTimes.size(); i++) {
            assertEquals(300, changeTimes.get(i) - changeTimes.get(i - 1), 10);
        }

        // After destroy, 400 ms, more than one interval, must pass with the frame counter
        // unchanged, so the loop stops with the screen.
        screen.pause().stop().destroy();
        int shown = screen.get().imageCounter;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(shown, screen.get().imageCounter);
    }

    @Test
    public void saveWritesTheGifOnceToThePicturesFolder() throws Exception {
        SaveShareActivity activity = startScreen();
        activity.findViewById(R.id.save_btn).performClick();
        // Saving completes off the main looper, and photoSaved turning true marks it done.
        waitUntil(() -> PhotoShowActivity.photoSaved);
        File[] saved = savedGifs();
        assertEquals(1, saved.length);
        assertArrayEquals(GIF, Files.readAllBytes(saved[0].toPath()));
        assertEquals(application.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());

        // A second save with photoSaved set must write no new file but still show a toast, the
        // second one in this test.
        activity.findViewById(R.id.save_btn).performClick();
        settle();
        assertEquals(1, savedGifs().length);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void failedWriteSaysSoAndLeavesTheGifUnsaved() throws Exception {
        // A plain file where the app's folder should be keeps the folder from being made, so the
        // write fails.
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), application.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        SaveShareActivity activity = startScreen();

        activity.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> application.getString(R.string.imageNotSaved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PhotoShowActivity.photoSaved);

        // With the blocking file gone, the same screen saves normally.
        folder.delete();
        activity.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> PhotoShowActivity.photoSaved);
        assertEquals(1, savedGifs().length);
    }

    @Test
    public void eachShareButtonSavesThenSendsTheGifToItsApp() throws Exception {
        for (int i = 0; i < SHARE_BUTTONS.length; i++) {
            // Each round resets the saved flag and the folder, so the first share click has to
            // save.
            PhotoShowActivity.photoSaved = false;
            deleteSavedGifs();
            ComponentName shareTarget = installShareTarget(SHARE_PACKAGES[i]);
            SaveShareActivity activity = startScreen();
            View button = activity.findViewById(SHARE_BUTTONS[i]);

            button.performClick();
            // The first click saves and then sends, so the send arrives later and is waited for.
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            File[] saved = savedGifs();
            assertEquals(1, saved.length);
            assertSent(SHARE_PACKAGES[i], saved[0], shadowOf(activity).getNextStartedActivity());

            // Already saved, the second click sends the same file at once without writing a new
            // one.
            button.performClick();
            assertSent(SHARE_PACKAGES[i], saved[0], shadowOf(activity).getNextStartedActivity());
            assertEquals(1, savedGifs().length);

            // With the filter removed, nothing can receive the send, and the screen reports this
            // by the app's name.
            shadowOf(application.getPackageManager()).clearIntentFilterForActivity(shareTarget);
            button.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(SHARE_APPS[i] + " is not installed.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backAndHomeAskBeforeDiscardingAnUnsavedGif() throws Exception {
        SaveShareActivity activity = startScreen();
        // The back button asks deleteGif, and No keeps the screen and the GIF.
        activity.findViewById(R.id.back_button).performClick();
        answer(R.string.deleteGif, R.id.btn_no);
        settle();
        assertFalse(activity.isFinishing());
        assertNotNull(PhotoShowActivity.GIF_BYTE_ARRAY);

        // Once the overlay is tapped away, system back asks the same question; Yes finishes, drops
        // the GIF and the merged frames, and keeps HomeActivity's frames.
        activity.findViewById(R.id.tutorial_layout).performClick();
        activity.onBackPressed();
        answer(R.string.deleteGif, R.id.btn_yes);
        waitUntil(activity::isFinishing);
        assertNull(PhotoShowActivity.GIF_BYTE_ARRAY);
        assertTrue(PhotoShowActivity.pathsOfMergedImages1.isEmpty());
        assertEquals(3, HomeActivity.IMAGE_PATHS_LIST1.size());

        // A fresh GIF for the home button, which asks deleteGifHome; Yes opens HomeActivity with
        // CLEAR_TOP and empties HomeActivity's frame list as well.
        handOverGif();
        SaveShareActivity home = startScreen();
        home.findViewById(R.id.home_button).performClick();
        answer(R.string.deleteGifHome, R.id.btn_yes);
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(PhotoShowActivity.GIF_BYTE_ARRAY);
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());
    }

    @Test
    public void tutorialTextHidesTheOverlayForGood() {
        View overlay = startScreen().findViewById(R.id.tutorial_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the overlay hides it for this screen only, and the next start shows it again;
        // tapping its text hides it there and at the following start too.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        SaveShareActivity next = startScreen();
        assertEquals(View.VISIBLE, next.findViewById(R.id.tutorial_layout).getVisibility());
        next.findViewById(R.id.tutorial_text).performClick();
        assertEquals(View.GONE, next.findViewById(R.id.tutorial_layout).getVisibility());
        assertEquals(View.GONE, startScreen().findViewById(R.id.tutorial_layout).getVisibility());
    }

    /**
     * Sets the statics as the editor leaves them: three 16 by 16 JPEG frames in red, green and
     * blue, a copy of GIF so the screen cannot change the constant, and an unsaved flag.
     */
    private void handOverGif() {
        PhotoShowActivity.pathsOfMergedImages1 = new ArrayList<>();
        for (int colour : FRAME_COLOURS) {
            Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            PhotoShowActivity.pathsOfMergedImages1.add(jpeg.toByteArray());
        }
        PhotoShowActivity.GIF_BYTE_ARRAY = GIF.clone();
        PhotoShowActivity.photoSaved = false;
    }

    private static SaveShareActivity startScreen() {
        return Robolectric.buildActivity(SaveShareActivity.class).setup().get();
    }

    /** Which of the RED, GREEN and BLUE frames is shown, by the strongest channel. */
    private static int shownFrame(ImageView preview) {
        // (8, 8) is the middle of a 16-pixel frame. Red above 127 gives 0, otherwise green above
        // 127 gives 1, otherwise 2, so JPEG drift in the other channels does not matter.
        int pixel = ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(8, 8);
        return Color.red(pixel) > 127 ? 0 : Color.green(pixel) > 127 ? 1 : 2;
    }

    private void answer(int question, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.txt_dia);
        assertEquals(application.getString(question), text.getText().toString());
        dialog.findViewById(button).performClick();
        // Idling lets the dismissal run before the dialog is checked as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private ComponentName installShareTarget(String app) throws Exception {
        // The activity name is made up; only the package and the filter matter when the share
        // intent is resolved.
        ComponentName share = new ComponentName(app, app + ".Share");
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addActivityIfNotPresent(share);
        // Matches the send the screen makes: ACTION_SEND, the default category and the image/gif
        // type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/gif");
        packages.addIntentFilterForActivity(share, filter);
        return share;
    }

    private static void assertSent(String app, File gif, Intent sent) {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/gif", sent.getType());
        assertEquals(app, sent.getPackage());
        // The stream extra must be the file Uri of the GIF that was just saved.
        assertEquals(Uri.fromFile(gif), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private File[] savedGifs() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), application.getString(R.string.app_name));
        File[] gifs = folder.listFiles((dir, name) -> name.endsWith(".gif"));
        // listFiles gives null when the folder is missing or is a plain file, and that becomes an
        // empty array.
        return gifs == null ? new File[0] : gifs;
    }

    private void deleteSavedGifs() {
        for (File gif : savedGifs()) {
            gif.delete();
        }
    }

    /** Idles the main looper until done holds, while AsyncTasks run on their own thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms cap the wait at about 10 s, and the final assert fails the test if
        // done never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Gives any task that was wrongly started the time to finish. */
    private static void settle() throws InterruptedException {
        // About 300 ms of real time, with looper runs between the sleeps.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }
}
