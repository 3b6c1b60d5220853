/*
 * Drives HomeActivity under Robolectric, where time on the main looper moves only when a test
 * advances it. The tests cover the timed loading overlay, the info and more-apps links, and the
 * permission flow behind the gallery button and the two camera buttons. A click first requests the
 * three permissions, and the chosen screen opens only once onRequestPermissionsResult reports them
 * granted; a denial offers app settings through a dialog, and the same check is made on the
 * camera, editor and save screens. Results are delivered by calling onRequestPermissionsResult
 * directly, after the shadow's grant state has been set to match.
 */
package com.caldevo.gif.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The three permissions every HomeActivity button asks for; clickAndGrant checks that a
     * request holds exactly this many and answers with one result per entry.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due; idle(0)
     * runs only what is already due, such as work posted by a click.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses a button on the newest AlertDialog, then idles so that work posted by the click has
     * run before the caller checks what was started.
     */
    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static int overlayVisibility(HomeActivity activity) {
        return activity.findViewById(R.id.loading_holder).getVisibility();
    }

    /**
     * The camera screen tells its two modes apart by the string extra MODE, so both the target
     * class and that extra are checked.
     */
    private static void assertCamera(Intent started, String mode) {
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mode, started.getStringExtra("MODE"));
    }

    /**
     * The gallery is launched for a result, so it is read from the started-for-result list, and
     * its request code must equal the one HomeActivity declares for returning pictures.
     */
    private static void assertGallery(ShadowActivity.IntentForResult started) {
        assertEquals("luminous.ACTION_MULTIPLE_PICK", started.intent.getAction());
        assertEquals("com.caldevo.gif.maker", started.intent.getPackage());
        assertEquals(HomeActivity.SELECT_MULTIPLE_IMAGES, started.requestCode);
    }

    @Test
    public void loadingOverlayFadesOutSevenSecondsAfterStart() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View overlay = activity.findViewById(R.id.loading_holder);

        // At 6.7 s after setup the overlay must still show, and by 8 s it must be gone, which
        // leaves room for a fade that starts at the seven-second mark.
        idle(6700);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        idle(1300);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void returningWhileOverlayIsUpHidesItOneSecondLater() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(3000);
        // Paused at 3 s and held 10 s more, well past the normal hiding time, the overlay must
        // still be up, so nothing may hide it while the screen is paused.
        controller.pause();
        idle(10000);
        assertEquals(View.VISIBLE, overlayVisibility(controller.get()));

        // After resume the overlay stays for 999 ms and is gone at 1001 ms, which pins the
        // one-second delay to within a millisecond either side.
        controller.resume();
        idle(999);
        assertEquals(View.VISIBLE, overlayVisibility(controller.get()));
        idle(2);
        assertEquals(View.GONE, overlayVisibility(controller.get()));
    }

    @Test
    public void infoButtonOpensPrivacyPolicyLink() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The info button shows a dialog first, and only that dialog's positive button opens the
        // link.
        activity.findViewById(R.id.btn_pp_i).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_link), started.getDataString());
    }

    @Test
    public void moreAppsButtonViewsChannelLink() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View moreApps = activity.findViewById(R.id.more_apps_button);
        // The button must be shown at start, not merely present in the layout.
        assertEquals(View.VISIBLE, moreApps.getVisibility());

        moreApps.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.link_to_channel), started.getDataString());
    }

    /**
     * Starts HomeActivity with all three permissions denied, clicks a button, and answers the
     * resulting request with three grants. The screen is returned so the caller can read what it
     * opened.
     */
    private HomeActivity clickAndGrant(int buttonId) {
        // Denying first makes the click request permissions instead of opening its screen at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(buttonId).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        // Anything started before the grant is dropped, so the caller's next started activity can
        // only come from the grant handler.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        // Robolectric does not answer permission requests by itself, so the result is delivered by
        // hand with the request's own code and permission list, after the shadow's grant state was
        // set to agree with it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return activity;
    }

    @Test
    public void buttonsAskForPermissionsThenOpenTheChosenScreenOnGrant() {
        // A fresh activity for each button, with permissions denied again, so every button goes
        // through its own request and grant.
        assertGallery(shadowOf(clickAndGrant(R.id.button_gallery)).getNextStartedActivityForResult());
        assertCamera(shadowOf(clickAndGrant(R.id.button_camera_auto)).getNextStartedActivity(), "auto");
        assertCamera(shadowOf(clickAndGrant(R.id.button_camera_manual)).getNextStartedActivity(), "manual");
    }

    @Test
    public void denialWithoutRationaleOffersAppSettings() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The test relies on this click making a permission request, since nothing was granted
        // beforehand.
        activity.findViewById(R.id.button_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};

        // All three are denied; the dialog this raises carries the settings choice on its negative
        // button.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings screen is opened for this app's own package, in the package: URI form.
        assertEquals("package:com.caldevo.gif.maker", started.getDataString());
    }

    @Test
    public void permanentDenialOnTheOtherScreensOffersSettingsWithoutAskingAgain() {
        // CameraActivity needs its MODE extra here, just as it gets one when launched from home.
        Intent camera = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("MODE", "manual");
        // Each of these three screens asks for its permissions during setup, so a request exists
        // before any click.
        Activity[] screens = {Robolectric.buildActivity(CameraActivity.class, camera).setup().get(),
                Robolectric.buildActivity(PhotoShowActivity.class).setup().get(),
                Robolectric.buildActivity(SaveShareActivity.class).setup().get()};
        for (Activity screen : screens) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // One denial for each requested permission, however many the screen asked for.
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

            // The same request object still being the last one shows that the denial did not
            // trigger a second request.
            assertSame(request, shadowOf(screen).getLastRequestedPermission());
            // The settings choice must sit on the negative button of the latest dialog, matched by
            // its label.
            assertEquals("Settings", ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        }
    }

    @Test
    public void buttonsOpenTheirScreensAtOnceWhenPermissionsWereGrantedBeforeStart() {
        // With everything granted up front, each click must open its screen at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.button_gallery).performClick();
        assertGallery(shadow.getNextStartedActivityForResult());
        activity.findViewById(R.id.button_camera_auto).performClick();
        assertCamera(shadow.getNextStartedActivity(), "auto");
        activity.findViewById(R.id.button_camera_manual).performClick();
        assertCamera(shadow.getNextStartedActivity(), "manual");
        // No permission request may have been made at any point.
        assertNull(shadow.getLastRequestedPermission());
    }

    @Test
    public void backPressFinishesHome() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Called directly, and the screen must end up finishing.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
