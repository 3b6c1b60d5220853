/*
 * Runs the app's start screen, which routes three buttons into capture or picking and hosts the
 * ads. Taps on the auto-camera, manual-camera and gallery buttons go to CameraActivity or to a
 * multi-image picker when appIsUsable is true. Otherwise the tap is stored in MODE_SELECTED and
 * replayed once onRequestPermissionsResult reports the permissions granted. A loading overlay is
 * dismissed either by the 7-second timer from initLoading or by a start interstitial that WAMS
 * callbacks deliver. The fields showAppStart, inFocus, resumeCounter and mProviderManager, updated
 * by the lifecycle methods, decide which of the two happens. Picked or shot frames gather in the
 * static IMAGE_PATHS_LIST1, and onActivityResult reads it.
 */
package com.caldevo.gif.maker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.caldevo.gif.maker.customComponents.CountDownTimer;
import com.caldevo.gif.maker.promotion.PromoWall;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends WAMSActivity implements View.OnClickListener {

    /**
     * Request code for the multi-pick intent. onActivityResult reacts only to results carrying
     * this value.
     */
    public static int SELECT_MULTIPLE_IMAGES = 10101;
    /**
     * Set in onCreate to the width in pixels of the system display metrics, not to a size taken
     * from this activity's window.
     */
    public static int IMAGE_DIMENSION;
    public static Display display;
    /**
     * Shared frame list of encoded image bytes. onCreate replaces it with an empty list, and
     * PhotoHandler appends JPEG bytes to it from a background thread.
     */
    public static ArrayList<byte[]> IMAGE_PATHS_LIST1;
    public static boolean finish = false;
    /**
     * onRequestPermissionsResult relies on this exact order and on there being three entries,
     * since it indexes results 0 to 2.
     */
    private static String[] PERMISSION_LIST = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private static int PERMISSION_REQUEST = 0;
    /**
     * Read from a string resource in onCreate. 0 hides the more-apps button, 1 opens PromoWall and
     * 2 opens the channel link. Any other value leaves the button visible, but tapping it does
     * nothing.
     */
    int moreAppsMode = 0;
    String channelLink = "";

    private static final int MODE_AUTO_CAMERA = 0;
    private static final int MODE_GALLERY = 1;
    private static final int MODE_MANUAL_CAMERA = 2;

    /**
     * Remembers which button started a permission request, so a later grant can continue that same
     * action. It starts at MODE_AUTO_CAMERA.
     */
    private int MODE_SELECTED = 0;
    /**
     * True only when all three permissions are held, or always below Android M, where they are
     * granted at install.
     */
    private boolean appIsUsable;
    ImageLoader imageLoader;
    /**
     * True while the start interstitial may still appear. A timer finishing, or an ad being shown,
     * clears it.
     */
    boolean showAppStart = true;
    CountDownTimer mCountDownTimer;
    CountDownTimer mCountDownTimerSecond = null;
    /**
     * Set on the first pause. Because it is still false on the resume that follows onCreate, that
     * resume leaves the timers alone.
     */
    boolean resumeCounter = false;
    /**
     * Tracks whether the activity is in the foreground, so onAppStartLoaded never shows an ad over
     * another screen.
     */
    boolean inFocus = true;
    RelativeLayout loadingHolder;
    AVLoadingIndicatorView avi;
    ProviderManager mProviderManager;
    NativeAd nativeAd;
    private RelativeLayout BannerLayout;
    ImageView ppBtnI;
    private RelativeLayout NativeHolder;

    private void initLoading() {
        showAppStart = true;
        loadingHolder = (RelativeLayout) findViewById(R.id.loading_holder);
        avi = (AVLoadingIndicatorView) findViewById(R.id.avi);
        // Runs 7000 ms with 1000 ms ticks that do nothing. If no start ad has claimed the screen
        // first, the overlay fades to transparent over 500 ms. It is then set to GONE so it stops
        // covering the buttons.
        mCountDownTimer = new CountDownTimer(7000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                avi.hide();
                showAppStart = false;
                loadingHolder.animate()
                        .alpha(0.0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                loadingHolder.setVisibility(View.GONE);
                            }
                        });
            }
        }.start();

        // A one-second timer, built here but not started. onResume starts it when the user comes
        // back while the loading phase is still active. On finishing, it shows the start ad that
        // onAppStartLoaded stored in mProviderManager, or simply hides the overlay when none was
        // stored.
        mCountDownTimerSecond = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                avi.hide();
                if (mProviderManager != null) {
                    WAMS.getInstance().showInterstitialAtStart(HomeActivity.this,
                            HomeActivity.this, mProviderManager);
                } else {
                    loadingHolder.setVisibility(View.GONE);
                }

                showAppStart = false;
            }
        };
    }

    private void requestPermissions() {
        // If the system would show a rationale for any of the three permissions, a dialog comes
        // first and its Ok button asks again. Otherwise the request is sent directly.
        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(HomeActivity.this);
            adb.setTitle(getString(R.string.permission_have_to));
            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    android.support.v4.app.ActivityCompat.requestPermissions(HomeActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            });
            final AlertDialog dialogA = adb.create();
            dialogA.show();
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Taken when all three results arrived and at least one is a denial. An empty result
            // array, as from an interrupted request, matches neither branch and leaves appIsUsable
            // unchanged.
            if (grantResults.length == 3 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED || grantResults[2] == PackageManager.PERMISSION_DENIED)) {
                appIsUsable = false;
                // The system offers no rationale for any of the three, for example after the user
                // chose not to be asked again. Asking would then be ignored, so the dialog points
                // to the app's system settings page instead.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permissions[0]) && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])
                        && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2])) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(HomeActivity.this);
                    adb.setTitle(getString(R.string.permission_have_to));
                    adb.setNegativeButton("Settings", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(settingsIntent);
                        }
                    });
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog dialogA = adb.create();
                    dialogA.show();
                }
            } else if (grantResults.length == 3 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED || grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                Log.v("PERMISSION_TEST", "wams instantiate 1");
                appIsUsable = true;
                // Continues the action whose tap started the request, using the mode stored in
                // onClick.
                if (MODE_SELECTED == MODE_AUTO_CAMERA) {
                    openAutoCamera();
                } else if (MODE_SELECTED == MODE_GALLERY) {
                    openGalleryForImage();
                } else if (MODE_SELECTED == MODE_MANUAL_CAMERA) {
                    openManualCamera();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        BannerLayout = (RelativeLayout) findViewById(R.id.BannerHolder);
        NativeHolder = (RelativeLayout) findViewById(R.id.main_native_ad_holder);
        WAMS.getInstance().init(this, this, this);
        WAMS.getInstance().setShowLog(true);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        initLoading();
        // Runtime permission checks apply from Android M onward. On older versions, install-time
        // grants make the app usable at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                appIsUsable = true;
            } else {
                appIsUsable = false;
            }
        } else {
            appIsUsable = true;
        }
        // Integer.parseInt throws NumberFormatException if the has_more_apps resource isn't an
        // integer string.
        moreAppsMode = Integer.parseInt(getString(R.string.has_more_apps));
        channelLink = getString(R.string.link_to_channel);
        // Clears frames left from any earlier instance, because the list is static and outlives
        // the activity.
        IMAGE_PATHS_LIST1 = new ArrayList<byte[]>();
        findViewById(R.id.button_gallery).setOnClickListener(this);
        findViewById(R.id.button_camera_auto).setOnClickListener(this);
        findViewById(R.id.button_camera_manual).setOnClickListener(this);
        ImageView moreApps = (ImageView) findViewById(R.id.more_apps_button);
        moreApps.setOnClickListener(this);
        if (moreAppsMode == 0) {
            moreApps.setVisibility(View.GONE);
        }
        display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        IMAGE_DIMENSION = metrics.widthPixels;
        ppBtnI = (ImageView) findViewById(R.id.btn_pp_i);
        ppBtnI.setOnClickListener(this);
        // getColor(int, Theme) exists only from Android M. Older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ppBtnI.setColorFilter(getResources().getColor(R.color.pp_i_color, null));
        } else {
            ppBtnI.setColorFilter(getResources().getColor(R.color.pp_i_color));
        }
        initImageLoader();
    }

    private void initImageLoader() {
        // Sets up the shared ImageLoader used to draw the native ad icon. RGB_565 takes 2 bytes
        // per pixel against 4 for ARGB_8888. The weak memory cache lets the garbage collector
        // reclaim decoded bitmaps. This runs last in onCreate, so imageLoader is null until then.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());
        ImageLoaderConfiguration config2 = config.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config2);
    }

    /**
     * Each capture button acts at once when appIsUsable is true. Otherwise it records its mode
     * before requesting permissions, so a grant resumes the same action.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pp_i:
                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                alertDialog.setTitle("Read our privacy policy on this link");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open Link",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
                                startActivity(i);
                            }
                        });

                alertDialog.show();
                break;
            case R.id.button_gallery:
                if (appIsUsable) {
                    openGalleryForImage();
                } else {
                    MODE_SELECTED = MODE_GALLERY;
                    requestPermissions();
                }
                break;

            case R.id.button_camera_auto:
                if (appIsUsable) {
                    startActivityMode("auto");
                } else {
                    MODE_SELECTED = MODE_AUTO_CAMERA;
                    requestPermissions();
                }
                break;
            case R.id.button_camera_manual:
                if (appIsUsable) {
                    startActivityMode("manual");
                } else {
                    MODE_SELECTED = MODE_MANUAL_CAMERA;
                    requestPermissions();
                }
                break;
            case R.id.more_apps_button:
                if (moreAppsMode == 1) {
                    Intent promoWall = new Intent(this, PromoWall.class);
                    startActivity(promoWall);
                } else if (moreAppsMode == 2) {
                    // Any exception from opening the channel link is swallowed, for example when
                    // no app can handle it, so the tap then has no visible effect.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.link_to_channel)));
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    private void openAutoCamera() {
        startActivityMode("auto");
    }

    private void openManualCamera() {
        startActivityMode("manual");
    }

    private void openGalleryForImage() {
        // setPackage limits delivery to this app's own components declaring the action. The result
        // returns to onActivityResult under SELECT_MULTIPLE_IMAGES.
        Intent i = new Intent("luminous.ACTION_MULTIPLE_PICK");
        i.setPackage(getApplicationContext().getPackageName());
        startActivityForResult(i, SELECT_MULTIPLE_IMAGES);
    }

    /**
     * Passes "auto" or "manual" to CameraActivity in the MODE extra.
     */
    private void startActivityMode(String mode) {
        Intent camI = new Intent(HomeActivity.this, CameraActivity.class);
        camI.putExtra("MODE", mode);
        startActivity(camI);
    }

    /**
     * Returning while the loading phase is still active drops the remaining 7-second wait. The
     * one-second timer is started instead, so a stored ad or the overlay's removal follows within
     * a second. After the loading phase, the paused main timer is resumed instead.
     */
    public void onResume() {
        System.gc();
        super.onResume();
        inFocus = true;
        if (showAppStart && resumeCounter) {
            mCountDownTimer.cancel();
            mCountDownTimerSecond.start();
        } else if (mCountDownTimer != null && resumeCounter) {
            mCountDownTimer.resume();
        }
    }

    /**
     * Pauses the main timer and marks that a pause has happened, which onResume checks before
     * touching the timers.
     */
    public void onPause() {
        super.onPause();
        inFocus = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.pause();
            resumeCounter = true;
        }
    }

    @Override
    public void onBackPressed() {
        // showInterstitial returns false when no exit ad is shown, and the activity then finishes
        // at once. When it returns true, finishing is left to onInterstitialClose with the Exit
        // action id.
        if (!WAMS.getInstance().showInterstitial(this, getString(R.string.Exit), this)) {
            System.gc();
            WAMS.getInstance().finish();
            HomeActivity.this.finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_MULTIPLE_IMAGES) {
            if (resultCode == RESULT_OK) {
                // Needs at least two frames in the shared list. With zero or one, the
                // invalid_images toast appears instead. A cancelled pick does nothing.
                if (IMAGE_PATHS_LIST1.size() >= 2) {
                    Intent i = new Intent(this, PhotoShowActivity.class);
                    // SINGLE_TOP reuses an existing PhotoShowActivity at the top of the stack
                    // instead of stacking a second copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_images), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onInterstitialClose(String actionId) {
        // Action ids are compared case-insensitively with the Start and Exit strings. Start only
        // removes the overlay, while Exit shuts down WAMS and finishes the activity.
        if (actionId.equalsIgnoreCase(getString(R.string.Start))) {
            loadingHolder.setVisibility(View.GONE);
        } else if (actionId.equalsIgnoreCase(getString(R.string.Exit))) {
            WAMS.getInstance().finish();
            System.gc();
            HomeActivity.this.finish();
        }
    }

    @Override
    public void onWAMSBannerReady(String actionID) {
        // A null banner leaves whatever the holder already shows. A non-null one replaces its
        // contents.
        View banner = WAMS.getInstance().addBanner(this, getString(R.string.Banner));
        if (banner != null) {
            BannerLayout.removeAllViews();
            BannerLayout.addView(banner);
        }
    }

    @Override
    public void onWAMSReady(boolean success) {
    }

    @Override
    public void onAppStartReady(boolean cached) {
        // A start ad is requested only when WAMS reports one cached. Otherwise the 7-second timer
        // alone ends the loading phase.
        if (cached) {
            WAMS.getInstance().loadInterstitialAtStart(this, this);
        }
    }

    @Override
    public void onAppStartLoaded(int type, ProviderManager providerManager) {
        // The ad is shown now only if the loading phase is active and the activity is in front.
        // Cancelling the main timer then keeps it from fading the overlay under the ad. Otherwise
        // the provider is kept for mCountDownTimerSecond to show after a resume.
        if (showAppStart && inFocus) {
            avi.hide();
            WAMS.getInstance().showInterstitialAtStart(this, this, providerManager);
            mCountDownTimer.cancel();
            showAppStart = false;

        } else {
            mProviderManager = providerManager;
        }

    }

    @Override
    public void onAppStartAllFailed() {

    }

    @Override
    public void onWAMSNativeReady(String actionID) {
        Log.v("NATIVE_TEST", "native ready");
        // The ad fetched here may be null. createNativeAd then hides the holder instead of filling
        // it.
        nativeAd = WAMS.getInstance().getNativeAd(this, getString(R.string.Native));
        createNativeAd(nativeAd);
    }

    private void createNativeAd(NativeAd nativeAd) {
        // A null ad makes the holder INVISIBLE, which keeps its layout space, unlike GONE.
        if(NativeHolder != null) {
            if (nativeAd != null) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout nativeContainer = (RelativeLayout) inflater.inflate(R.layout.main_native_ad, null);

                ImageView nativeIcon = (ImageView) nativeContainer.findViewById(R.id.main_native_icon);
                try {
                    // A failure loading the icon is only logged, and the title, button and
                    // AdChoices view are still filled in.
                    imageLoader.displayImage(nativeAd.getAdIcon().getUrl(), nativeIcon);
                } catch (Exception e) {
                    Log.e("NATIVE_TEST", "Can not load ad icon for error: " + e.toString());
                }
                TextView nativeText = (TextView) nativeContainer.findViewById(R.id.main_native_title);
                String titleText = nativeAd.getAdTitle();
                // Keeps the title at 30 characters or fewer. A 40-character title becomes its
                // first 27 characters plus "...", 30 in total.
                if (titleText.length() > 30) {
                    titleText = titleText.substring(0, 27) + "...";
                }
                nativeText.setText(titleText);

                TextView nativeButton = (TextView) nativeContainer.findViewById(R.id.main_native_cta_text);
                String buttonText = nativeAd.getAdCallToAction();
                // Same cut for the call-to-action, at 25. A 31-character text becomes 22
                // characters plus "...".
                if (buttonText.length() > 25) {
                    buttonText = buttonText.substring(0, 22) + "...";
                }
                nativeButton.setText(buttonText);

                List<View> viewsForClick = new ArrayList<View>();
                viewsForClick.add(nativeButton);
                viewsForClick.add(nativeIcon);
                // Only the call-to-action text and the icon are registered as clickable, and they
                // are registered against the outer holder.
                nativeAd.registerViewForInteraction(NativeHolder, viewsForClick);

                View nativeChoiseView = new AdChoicesView(this, nativeAd, true);
                RelativeLayout chView = (RelativeLayout) nativeContainer.findViewById(R.id.choise_holder);
                if (nativeChoiseView != null) {
                    chView.removeAllViews();
                    chView.addView(nativeChoiseView);
                }
                if (NativeHolder != null) {
                    Log.v("NATIVE_TEST", "fill holder");
                } else {
                    Log.v("NATIVE_TEST", "no holder");
                }
                // Clearing first means a repeated native-ready callback replaces the previous ad
                // instead of stacking a second one.
                NativeHolder.removeAllViews();
                NativeHolder.setVisibility(View.VISIBLE);
                NativeHolder.addView(nativeContainer);
            } else {
                NativeHolder.setVisibility(View.INVISIBLE);
                Log.v("NATIVE_TEST", "object NOT received");
            }
        }
    }
}
