/*
 * Shows the captured photos as a looping preview, lets the user change frame timing, hide frames
 * and place stickers, then merges stickers onto every frame and encodes a GIF. The source frames
 * are JPEG-style byte arrays in HomeActivity.IMAGE_PATHS_LIST1; getImages decodes them into
 * thumbnails and fillBitmapArray decodes the enabled ones into the preview list that startGifTimer
 * cycles through. Static lists hold the frames, stickers and output, so the adapters, StickerImage
 * views and the next screen can reach them. Storage permission must be granted before any decoding
 * happens. Saving runs CreateGif, which fills GIF_BYTE_ARRAY and opens SaveShareActivity; going
 * back runs DeletePartsForGif, which empties the shared lists before finishing.
 */
package com.caldevo.gif.maker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.caldevo.gif.maker.adapters.GalleryGridViewAdapter;
import com.caldevo.gif.maker.adapters.ItemsAdapterRecycle;
import com.caldevo.gif.maker.customComponents.CustomDialog;
import com.caldevo.gif.maker.customComponents.CustomDialogOk;
import com.caldevo.gif.maker.customComponents.StickerImage;
import com.caldevo.gif.maker.helpers.AnimatedGifEncoder;
import com.caldevo.gif.maker.helpers.Helper;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.jiggawatt.giffle.Giffle;

public class PhotoShowActivity extends WAMSActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {
    private RelativeLayout BannerLayout;
    /**
     * Encoded GIF produced by CreateGif.doInBackground; it is static so it outlives this activity
     * when SaveShareActivity is started.
     */
    public static byte[] GIF_BYTE_ARRAY;
    /**
     * Full-size preview frames, one per enabled source image, rebuilt from scratch by each
     * fillBitmapArray call.
     */
    public static ArrayList<Bitmap> bitmaps;
    /**
     * Read when a CustomDialog is dismissed: a value of 1 starts DeletePartsForGif. onResume sets
     * it back to 0.
     */
    public static int DIALOG_LISTENER = 0;
    /**
     * One flag per entry of HomeActivity.IMAGE_PATHS_LIST1, matched by index; fillBitmapArray
     * skips frames whose flag is false.
     */
    public static ArrayList<Boolean> imagesOn;
    /**
     * JPEG bytes of each merged frame (photo plus sticker layer), appended by CreateGif and
     * cleared by discardPhoto or DeletePartsForGif.
     */
    public static ArrayList<byte[]> pathsOfMergedImages1;
    /**
     * Set back to false here in onStop, onResume and CreateGif; when it is false while the
     * activity finishes, onStop discards the captured images.
     */
    public static boolean photoSaved = false;
    public static Matrix matrix;
    /**
     * Frame delay in units of 100 ms: the preview timer and the GIF delay both use
     * timeBetweenImages * 100. The speed seek bar overwrites it, e.g. progress 5 gives 10 - 5 = 5,
     * which is 500 ms.
     */
    public static float timeBetweenImages = 0.5f;
    public static int _IdOfSelectedView = 0;
    private PhotoShowActivity _PhotoShowActivity;
    static final int MAIN_MENU = 0;
    static final int IMAGES_MENU = 1;
    static final int SPEED_MENU = 2;
    static final int STICKERS_MENU = 3;
    public Display display;
    public int canvasWidth, canvasHeight;
    public Bitmap bmpWithSticker;
    /**
     * These are static; onCreate empties them, so a new instance of the activity starts with no
     * stickers. _ViewsCount is expected to match _ViewsArray.size().
     */
    public static ArrayList<View> _ViewsArray = new ArrayList<>();
    /**
     * Index in _ViewsArray of the selected sticker; -1 means none is selected, which the flip and
     * delete buttons check before acting.
     */
    private static int _CurrentView = 0;
    private static int _ViewsCount = 0;
    RelativeLayout menuHolderLayout;
    View mainMenu, imageListSubmenu, speedSubmenu, stickerSubmenu;
    RelativeLayout stickerHolder, tutorialLayout;
    ImageView gifImageView, backButton, nextButton, listBackBtn, speedBackBtn, stickerBackBtn, stickerAddBtn,
            stickerCanBtn, stickerFlipBtn;
    SeekBar speedSeekBar;
    SharedPreferences mSharedPreferences;
    RecyclerView recyclerView;
    /**
     * Height of the menu holder in pixels, measured on the first layout; submenus are parked at
     * this Y offset so they sit just below the visible area.
     */
    int menuHolderHeight = 0;
    public int dimension;
    /**
     * Updated only when an in-animation ends, so during a transition it still names the menu that
     * was showing.
     */
    private int ACTIVE_MENU = MAIN_MENU;
    public ArrayList<Bitmap> bitmapsForList;
    public CountDownTimer imageChangeTimer;
    public boolean timerOn;
    ImageView mmImageListBtn, mmSpeedBtn, mmStickerBtn;
    ItemsAdapterRecycle itemsAdapterRecycle;
    /**
     * Index into bitmaps of the frame on screen; it wraps to 0 after the last frame.
     */
    public int imageCounter = 0;
    private GridView _StickersGallery;
    /**
     * Tracks whether the sticker grid is visible, so the add button and Back can toggle or close
     * it.
     */
    private boolean _GalleryStickersOn = false;
    public ProgressDialog pDialog;
    public RelativeLayout imageHolderForGif;
    boolean cmsShouldExit = false;

    /**
     * Clears the selected state of every StickerImage stored before currentStickerId and redraws
     * it; stickers at that index and above are left as they are. With ids 0..3 and
     * currentStickerId 2, only 1 and 0 are deselected.
     */
    public static void invalidateOtherStickers(int currentStickerId) {
        for (int i = currentStickerId - 1; i >= 0; i--) {
            if (_ViewsArray.get(i) instanceof StickerImage) {
                ((StickerImage) _ViewsArray.get(i)).set_Selected(false);
                _ViewsArray.get(i).invalidate();
            }
        }
    }

    /**
     * Lets a sticker mark itself as the current view, which flip and delete then act on.
     */
    public void setmCurrentView(int setter) {
        _CurrentView = setter;
    }

    /**
     * Toggles the sticker grid between VISIBLE and INVISIBLE, keeping _GalleryStickersOn in step.
     */
    public void openStickerGallery() {
        if (!_GalleryStickersOn) {
            _StickersGallery.setVisibility(LinearLayout.VISIBLE);
            _GalleryStickersOn = true;
        } else {
            _StickersGallery.setVisibility(LinearLayout.INVISIBLE);
            _GalleryStickersOn = false;
        }
    }

    /**
     * Removes the selected sticker from both the layout and _ViewsArray, renumbers the stickers
     * after it, and clears the selection so a second press cannot remove another sticker by
     * accident.
     */
    public void deleteSticker() {
        if (_ViewsArray.size() > 0) {
            if (_CurrentView != -1) {
                Log.i("DELETE", "Should remove this view");
                stickerHolder.removeView(_ViewsArray.get(_CurrentView));
                _ViewsArray.remove(_CurrentView);
                shiftAllElements(_CurrentView);
                _ViewsCount--;
                _CurrentView = -1;
            }
        }
    }

    /**
     * Keeps each StickerImage's stored number equal to its index after a removal. Removing index 1
     * from three stickers moves the old index 2 to index 1, and it is given set_NumberView(1).
     */
    public void shiftAllElements(int idRemovedSticker) {
        for (int i = idRemovedSticker; i < _ViewsArray.size(); i++) {
            if ((_ViewsArray.get(i)) instanceof StickerImage) {
                ((StickerImage) _ViewsArray.get(i)).set_NumberView(i);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follow PERMISSION_LIST order: read first, write second. A denial of either
        // makes the app unusable and asks again, unless the system will no longer prompt.
        if (requestCode == PERMISSION_REQUEST) {
            // Check whether either of the two storage permissions has been denied
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                // Stays false until both permissions are granted, which stops onResume from
                // decoding or starting the timer.
                appIsUsable = false;
                // The rationale check returns false for both only when the system will no longer
                // show its prompt, so the user is offered a link to the app's settings page
                // instead of another request.
                if (
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])
                        ) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(getString(R.string.permission_have_to));
                    adb.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Opens this app's system details page in a new task that is not kept
                            // in history or recents.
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
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialogA = adb.create();
                    dialogA.show();
                } else {
                    // The prompt can still be shown, so this goes back through requestPermissions.
                    requestPermissions();
                }
            } else if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                appIsUsable = true;
                getImages();
            }
        }

    }

    /**
     * Asks the system directly when no rationale is due; otherwise it shows a dialog that cannot
     * be cancelled and whose only button returns to HomeActivity, clearing the activities above
     * it.
     */
    private void requestPermissions() {
        // Permission has not been granted and must be requested.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (!ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            // Storage permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getString(R.string.permission_have_to));
            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(PhotoShowActivity.this, HomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            AlertDialog dialogA = adb.create();
            dialogA.setCancelable(false);
            dialogA.show();

        }
    }

    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as read access and
     * grantResults[1] as write access.
     */
    private static String[] PERMISSION_LIST = {Manifest.permission
            .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private boolean appIsUsable;
    private static int PERMISSION_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photo_show_activity);


        BannerLayout = (RelativeLayout) findViewById(R.id.BannerHolder);

        tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);
        tutorialLayout.setOnClickListener(this);

        mSharedPreferences = this.getSharedPreferences("TUTORIAL_PREFS", Context.MODE_PRIVATE);
        // The tutorial overlay shows until the TUTORIAL_ON preference is false; it defaults to
        // true, so it appears on first run.
        if (mSharedPreferences.getBoolean("TUTORIAL_ON", true)) {
            tutorialLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            tutorialLayout.setVisibility(LinearLayout.GONE);
        }


        // Clears CameraActivity's click lock so the camera screen takes taps again when the user
        // returns.
        CameraActivity.lockedClick = false;

        display = getWindowManager().getDefaultDisplay();
        _PhotoShowActivity = this;

        // The sticker canvas is 90% of the image size, e.g. an IMAGE_DIMENSION of 500 gives
        // floor(450.0) = 450.
        canvasWidth = (int) Math.floor(HomeActivity.IMAGE_DIMENSION * 0.9f);
        canvasHeight = (int) Math.floor(HomeActivity.IMAGE_DIMENSION * 0.9f);

        // Side length of the output GIF, read from a string resource; parseInt throws if that
        // resource is not a plain integer.
        dimension = Integer.parseInt(this.getString(R.string.dimension_of_gif));

        bitmaps = new ArrayList<>();
        imagesOn = new ArrayList<>();
        bitmapsForList = new ArrayList<>();
        pathsOfMergedImages1 = new ArrayList<>();
        // The sticker lists are static, so they are reset here or stickers from an earlier
        // instance would survive into this one.
        _ViewsArray.clear();
        _ViewsCount = 0;
        _CurrentView = 0;

        System.gc();


        // Runtime permissions exist only from Marshmallow on; older versions are granted at
        // install, so images load right away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Decoding needs write, camera and read access all granted; if any is missing, only
            // the two storage permissions in PERMISSION_LIST are requested.
            if (
                    !(
                            (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED &&
                                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED &&
                                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED
                    )
                    ) {
                appIsUsable = false;
                requestPermissions();
            } else {
                appIsUsable = true;
                getImages();

            }
        }

        else
        {
            appIsUsable=true;
            getImages();
        }



        // Runs after getImages so the thumbnail adapter is built on a filled bitmapsForList. If
        // permission is still pending, bitmaps is empty and startGifTimer does nothing.
        initialize();


    }


    /**
     * Decodes every source frame once for the thumbnail list and enables it, then builds the
     * preview frames. Calling it twice would append a second set of thumbnails and flags.
     */
    private void getImages() {
        for (int i = 0; i < HomeActivity.IMAGE_PATHS_LIST1.size(); i++) {
            bitmapsForList.add(BitmapFactory.decodeByteArray(HomeActivity.IMAGE_PATHS_LIST1.get(i), 0, HomeActivity.IMAGE_PATHS_LIST1.get(i).length));
            imagesOn.add(true);

        }
        fillBitmapArray();

    }

    /**
     * Static so the thumbnail adapter can rebuild the preview after a frame is switched on or off.
     * A second decode is used instead of bitmapsForList so each frame is scaled to an
     * IMAGE_DIMENSION square. imagesOn must have an entry for every source frame, or get(i)
     * throws.
     */
    public static void fillBitmapArray() {

        bitmaps.clear();

        System.gc();


        for (int i = 0; i < HomeActivity.IMAGE_PATHS_LIST1.size(); i++) {
            if (imagesOn.get(i)) {
                Bitmap b = BitmapFactory.decodeByteArray(HomeActivity.IMAGE_PATHS_LIST1.get(i), 0, HomeActivity.IMAGE_PATHS_LIST1.get(i).length);
                b = Bitmap.createScaledBitmap(b, HomeActivity.IMAGE_DIMENSION, HomeActivity.IMAGE_DIMENSION, false);
                bitmaps.add(b);

            }

        }
    }

    /**
     * Binds the buttons, sizes the preview to 90% of IMAGE_DIMENSION, hides the three submenus
     * (fully transparent) behind the main menu, and wires the thumbnail list, speed bar and
     * sticker grid.
     */
    public void initialize() {
        timerOn = false;

        backButton = (ImageView) findViewById(R.id.back_button);
        nextButton = (ImageView) findViewById(R.id.next_button);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        imageHolderForGif = (RelativeLayout) findViewById(R.id.image_holder_layout);
        gifImageView = (ImageView) findViewById(R.id.image_for_gif);
        int gifImageDimen = (int) Math.floor(HomeActivity.IMAGE_DIMENSION * 0.9f);
        RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(gifImageDimen, gifImageDimen);
        gifImageView.setLayoutParams(gifParams);
        stickerHolder = (RelativeLayout) findViewById(R.id.sticker_holder_layout);


        menuHolderLayout = (RelativeLayout) findViewById(R.id.menu_holder_layout);
        mainMenu = findViewById(R.id.main_menu);
        imageListSubmenu = findViewById(R.id.list_submenu);
        speedSubmenu = findViewById(R.id.speed_submenu);
        stickerSubmenu = findViewById(R.id.sticker_submenu);

        imageListSubmenu.setVisibility(LinearLayout.GONE);
        imageListSubmenu.setAlpha(0f);
        speedSubmenu.setVisibility(LinearLayout.GONE);
        speedSubmenu.setAlpha(0f);
        stickerSubmenu.setVisibility(LinearLayout.GONE);
        stickerSubmenu.setAlpha(0f);


        mmImageListBtn = (ImageView) mainMenu.findViewById(R.id.list_button);
        mmSpeedBtn = (ImageView) mainMenu.findViewById(R.id.speed_button);
        mmStickerBtn = (ImageView) mainMenu.findViewById(R.id.stickers_button);
        mmImageListBtn.setOnClickListener(this);
        mmSpeedBtn.setOnClickListener(this);
        mmStickerBtn.setOnClickListener(this);

        listBackBtn = (ImageView) imageListSubmenu.findViewById(R.id.image_list_back);
        recyclerView = (RecyclerView) imageListSubmenu.findViewById(R.id.image_list_recycler);
        listBackBtn.setOnClickListener(this);
        itemsAdapterRecycle = new ItemsAdapterRecycle(this, bitmapsForList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Thumbnails scroll sideways in a single row.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setAdapter(itemsAdapterRecycle);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        speedBackBtn = (ImageView) speedSubmenu.findViewById(R.id.speed_back);
        speedSeekBar = (SeekBar) speedSubmenu.findViewById(R.id.speed_seek_bar);
        speedBackBtn.setOnClickListener(this);
        speedSeekBar.setOnSeekBarChangeListener(this);
        // Starts the speed bar in its middle; with the onProgressChanged formula, progress 5 means
        // a delay of 5, which is 500 ms.
        speedSeekBar.setProgress(5);


        stickerBackBtn = (ImageView) stickerSubmenu.findViewById(R.id.sticker_back);
        stickerAddBtn = (ImageView) stickerSubmenu.findViewById(R.id.sticker_add_button);
        stickerCanBtn = (ImageView) stickerSubmenu.findViewById(R.id.sticker_can_button);
        stickerFlipBtn = (ImageView) stickerSubmenu.findViewById(R.id.sticker_flip_button);
        stickerBackBtn.setOnClickListener(this);
        stickerAddBtn.setOnClickListener(this);
        stickerCanBtn.setOnClickListener(this);
        stickerFlipBtn.setOnClickListener(this);


        // The holder's height is 0 until layout, so the submenus are moved below it only once it
        // has been measured, and the listener then removes itself so this runs once.
        menuHolderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menuHolderHeight = menuHolderLayout.getHeight();
                imageListSubmenu.setY(menuHolderHeight);
                speedSubmenu.setY(menuHolderHeight);
                stickerSubmenu.setY(menuHolderHeight);
                // Before Jelly Bean only the older, differently named removal method exists.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                    menuHolderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    menuHolderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        startGifTimer();


        _StickersGallery = (GridView) findViewById(R.id.gridview_StickersGallery);
        _StickersGallery.setAdapter(new GalleryGridViewAdapter(this));
        _StickersGallery.setOnItemClickListener(this);
    }

    /**
     * Shows the current frame and starts a one-shot timer of timeBetweenImages * 100 ms. When it
     * finishes, the index moves on and the method calls itself, so each frame gets a new timer.
     * With 3 frames the index runs 0, 1, 2, 0. With no frames nothing is scheduled and timerOn
     * stays false.
     */
    public void startGifTimer() {
        if (bitmaps.size() > 0) {
            timerOn = true;
            gifImageView.setImageBitmap(bitmaps.get(imageCounter));
            // The 100 ms tick interval only drives the log line in onTick; frames change only in
            // onFinish.
            imageChangeTimer = new CountDownTimer((int) (timeBetweenImages * 100f), 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.v("TIMER_TEST", "PSA time left: " + millisUntilFinished);

                }

                @Override
                public void onFinish() {
                    Log.v("TIMER_TEST", "timer finished");
                    if (imageCounter < (bitmaps.size() - 1)) {
                        imageCounter++;
                    } else {
                        imageCounter = 0;
                    }
                    startGifTimer();
                }
            }.start();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // CustomDialog is expected to set DIALOG_LISTENER before it is dismissed; only a
                // value of 1 clears the frames and leaves.
                CustomDialog cdt = new CustomDialog(_PhotoShowActivity);
                cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (DIALOG_LISTENER == 1) {
                            _PhotoShowActivity.new DeletePartsForGif().execute();
                        }
                    }
                });
                cdt.show();
                break;
            case R.id.next_button:
                saveGif();
                break;
            case R.id.tutorial_layout:
                tutorialLayout.setVisibility(LinearLayout.GONE);
                break;
            case R.id.image_list_back:
                AnimateMenuOut(MAIN_MENU);
                break;
            case R.id.list_button:
                AnimateMenuOut(IMAGES_MENU);
                break;
            case R.id.speed_button:
                AnimateMenuOut(SPEED_MENU);
                break;
            case R.id.stickers_button:
                AnimateMenuOut(STICKERS_MENU);
                break;
            case R.id.speed_back:
                AnimateMenuOut(MAIN_MENU);
                break;
            case R.id.sticker_back:
                AnimateMenuOut(MAIN_MENU);
                break;
            case R.id.sticker_add_button:
                openStickerGallery();
                break;
            case R.id.sticker_flip_button:
                // The flip and delete buttons both check in the same order: no stickers at all
                // (message 1), then no sticker selected (message 2).
                if (_ViewsCount == 0) {
                    Info(1);
                } else if (_CurrentView == -1) {
                    Info(2);
                } else if (_CurrentView != -1) {
                    if ((_ViewsArray.get(_CurrentView)) instanceof StickerImage) {

                        // Toggles the mirror state of the selected sticker; invalidate makes it
                        // redraw at once.
                        if (((StickerImage) (_ViewsArray.get(_CurrentView))).getFlipped()) {
                            ((StickerImage) (_ViewsArray.get(_CurrentView))).setFlipped(false);
                        } else {
                            ((StickerImage) (_ViewsArray.get(_CurrentView))).setFlipped(true);
                        }

                        _ViewsArray.get(_CurrentView).invalidate();
                    }
                }
                break;
            case R.id.sticker_can_button:
                if (_ViewsCount == 0) {
                    Info(1);
                } else if (_CurrentView == -1) {
                    Info(2);
                } else {
                    deleteSticker();
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sticker resources are named from 1, so grid position 0 loads "sticker_1". Its number is
        // _ViewsCount before the increment, which is its index in _ViewsArray, the invariant
        // shiftAllElements relies on.
        StickerImage img = new StickerImage(this, "sticker_" + String.valueOf(position + 1), _ViewsCount, _PhotoShowActivity, 0, 0);
        stickerHolder.addView(img);
        _ViewsArray.add(img);
        _ViewsCount++;
        img.invalidate();
        _StickersGallery.setVisibility(LinearLayout.INVISIBLE);
        _GalleryStickersOn = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.speed_seek_bar:
                // Maps progress p to a delay of 10 - p: progress 0 gives 10 (1000 ms), and
                // progress 9 gives 1 (100 ms). A running timer picks up the new value when its
                // next frame starts.
                timeBetweenImages = 11 - (progress + 1);

                break;
            default:
                break;
        }


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Slides the chosen menu up to its resting place while fading it in, and records it as
     * ACTIVE_MENU only when the animation ends.
     */
    public void AnimateMenuIn(final int menu) {
        switch (menu) {
            case MAIN_MENU:
                mainMenu.setVisibility(View.VISIBLE);
                mainMenu.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ACTIVE_MENU = MAIN_MENU;
                    }
                });
                break;
            case IMAGES_MENU:
                imageListSubmenu.setVisibility(View.VISIBLE);
                imageListSubmenu.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ACTIVE_MENU = IMAGES_MENU;

                    }
                });
                break;
            case SPEED_MENU:
                speedSubmenu.setVisibility(View.VISIBLE);
                speedSubmenu.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ACTIVE_MENU = SPEED_MENU;
                    }
                });

                break;
            case STICKERS_MENU:
                stickerSubmenu.setVisibility(View.VISIBLE);
                stickerSubmenu.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ACTIVE_MENU = STICKERS_MENU;
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Always hides ACTIVE_MENU, not the argument. The argument is used only when leaving the main
     * menu; any submenu always goes back to the main menu. For example, from the speed menu,
     * AnimateMenuOut(STICKERS_MENU) still shows the main menu.
     */
    public void AnimateMenuOut(final int menu) {
        switch (ACTIVE_MENU) {
            case MAIN_MENU:
                mainMenu.animate().translationY(menuHolderHeight).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mainMenu.setVisibility(View.GONE);
                        // Moves the hidden menu back to the parked offset so its next in-animation
                        // starts from below.
                        mainMenu.setY(menuHolderHeight);
                        AnimateMenuIn(menu);
                        Log.v("ANIMATION_TEST", "main menu out");
                    }
                });
                break;
            case IMAGES_MENU:
                imageListSubmenu.animate().translationY(menuHolderHeight).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        imageListSubmenu.setVisibility(View.GONE);
                        imageListSubmenu.setY(menuHolderHeight);
                        AnimateMenuIn(MAIN_MENU);
                        Log.v("ANIMATION_TEST", "images menu out");
                    }
                });
                break;
            case SPEED_MENU:
                speedSubmenu.animate().translationY(menuHolderHeight).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        speedSubmenu.setVisibility(View.GONE);
                        speedSubmenu.setY(menuHolderHeight);
                        AnimateMenuIn(MAIN_MENU);
                        Log.v("ANIMATION_TEST", "speed menu out");
                    }
                });
                break;
            case STICKERS_MENU:
                stickerSubmenu.animate().translationY(menuHolderHeight).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        stickerSubmenu.setVisibility(View.GONE);
                        stickerSubmenu.setY(menuHolderHeight);
                        AnimateMenuIn(MAIN_MENU);
                        Log.v("ANIMATION_TEST", "sticker menu out");
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * Empties the shared source frames and merged frames, so nothing from this session reaches a
     * later screen.
     */
    public void discardPhoto() {
        HomeActivity.IMAGE_PATHS_LIST1.clear();
        pathsOfMergedImages1.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Code 1 means there are no stickers, and code 2 means none is selected; only these two codes
     * are passed here.
     */
    void Info(int code) {
        CustomDialogOk cdd = null;
        if (code == 1)
            cdd = new CustomDialogOk(this, this.getString(R.string.no_stickers));
        else if (code == 2)
            cdd = new CustomDialogOk(this, this.getString(R.string.sticker_not_selected_for_flip));
        cdd.show();
    }

    @Override
    public void onStop() {
        super.onStop();


        // Only a real finish without a save drops the captured frames; a stop from opening
        // SaveShareActivity or leaving the app keeps them.
        if (isFinishing()) {
            if (!photoSaved) {
                discardPhoto();
                System.gc();
            }
        }
        photoSaved = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes things in a fixed order: the tutorial overlay, then the sticker grid, then
        // an open submenu, and only then the leave-confirmation dialog.
        if (tutorialLayout.getVisibility() == LinearLayout.GONE) {
            if (_GalleryStickersOn) {
                _StickersGallery.setVisibility(LinearLayout.INVISIBLE);
                _GalleryStickersOn = false;
            } else {
                if (ACTIVE_MENU != MAIN_MENU) {
                    AnimateMenuOut(ACTIVE_MENU);
                } else {
                    CustomDialog cdt = new CustomDialog(_PhotoShowActivity);
                    cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if (DIALOG_LISTENER == 1) {
                                _PhotoShowActivity.new DeletePartsForGif().execute();
                            }
                        }
                    });
                    cdt.show();
                }
            }
        } else {
            tutorialLayout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Stops the preview, then snapshots the sticker layer with a transparent background so only
     * the stickers are drawn over each frame. The snapshot is taken only when stickers exist,
     * because CreateGif checks _ViewsCount before using it.
     */
    public void saveGif() {
        if (imageChangeTimer != null) imageChangeTimer.cancel();
        timerOn = false;
        stickerHolder.setBackgroundColor(Color.TRANSPARENT);
        if (_ViewsCount > 0) {
            bmpWithSticker = Helper.getViewBitmap(stickerHolder);
        }
        _PhotoShowActivity.new CreateGif().execute();
    }

    @Override
    public void onResume() {
        // Returns to the main menu if a submenu was open when the activity was paused.
        if (ACTIVE_MENU != MAIN_MENU) AnimateMenuOut(ACTIVE_MENU);
        DIALOG_LISTENER = 0;

        if (appIsUsable) {
            // Rebuilds the preview frames from the current imagesOn flags and restarts the loop
            // that onPause stopped.
            fillBitmapArray();
            if (!timerOn) startGifTimer();
            photoSaved = false;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The timer restarts itself, so it is cancelled here or it would keep changing frames
        // while the activity is not shown.
        if (imageChangeTimer != null) imageChangeTimer.cancel();

        timerOn = false;
        System.gc();
        super.onPause();
    }

    @Override
    public void onAppStartReady(boolean b) {

    }

    @Override
    public void onInterstitialClose(String actionId) {
        // Closing the interstitial shown by DeletePartsForGif under the Back action id finishes
        // the activity.
        if (actionId.equalsIgnoreCase(getString(R.string.Back))) {
            System.gc();
            this.finish();
        }
    }

    @Override
    public void onAppStartLoaded(int i, ProviderManager providerManager) {

    }

    @Override
    public void onAppStartAllFailed() {

    }

    @Override
    public void onWAMSBannerReady(String actionID) {
        View banner;
        // Replaces whatever is in the banner holder with the new banner; if none is returned, the
        // holder keeps its old content.
        banner = WAMS.getInstance().addBanner(this, getString(R.string.Banner));
        if (banner != null) {
            BannerLayout.removeAllViews();
            BannerLayout.addView(banner);
        }
    }


    /**
     * Builds the GIF off the main thread: onPreExecute prepares and shows a progress dialog,
     * doInBackground merges and encodes the frames, and onPostExecute drops its references and
     * opens SaveShareActivity.
     */
    class CreateGif extends AsyncTask<Integer, Void, String> {
        ArrayList<Bitmap> bmForGif;
        Giffle encoder;
        AnimatedGifEncoder encoderJava;
        java.io.File path;
        Bitmap b;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            bmForGif = new ArrayList<>();
            encoder = new Giffle();
            encoderJava = new AnimatedGifEncoder();


            System.gc();

            // Pictures is the target directory from Froyo on, DCIM before.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            else
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            if (_ViewsCount > 0) {
                // The sticker snapshot is stretched to the GIF size so it lines up with the scaled
                // frames drawn at the origin.
                bmpWithSticker = Bitmap.createScaledBitmap(bmpWithSticker, dimension, dimension, false);
            }
            pDialog = new ProgressDialog(PhotoShowActivity.this);
            // Showing progress dialog before starting the work
            pDialog.setMessage("Generating GIF. Please wait...");
            // A progress dialog that cannot be cancelled blocks input until the encoder finishes.
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Intent i;
            // Drops references to the frames and encoders so their memory can be reclaimed before
            // the next screen opens.
            b = null;
            bmForGif.clear();
            encoder = null;
            encoderJava = null;
            path = null;

            if (pDialog != null) {
                // Dismiss dialog
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;
            }
            i = new Intent(PhotoShowActivity.this, SaveShareActivity.class);
            PhotoShowActivity.this.startActivity(i);


        }

        @Override
        protected String doInBackground(Integer... params) {
            // Rebuilds the frames first, so only frames enabled at save time are encoded.
            fillBitmapArray();
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bTest = Bitmap.createScaledBitmap(bitmaps.get(i), dimension, dimension, false);

                // Each merged frame is an opaque RGB_565 bitmap scaled to dimension x dimension;
                // the photo is drawn first and the sticker layer over it, so sticker pixels win
                // wherever they are opaque.
                b = Bitmap.createBitmap(bitmaps.get(i).getWidth(), bitmaps.get(i).getHeight(), Bitmap.Config.RGB_565);
                b = Bitmap.createScaledBitmap(b, dimension, dimension, false);
                Canvas c = new Canvas(b);

                c.drawBitmap(bTest, new Matrix(), null);

                if (_ViewsCount > 0) {
                    c.drawBitmap(bmpWithSticker, new Matrix(), null);
                }
                bmForGif.add(b);

                Log.v("GIF_TESTING", "merged and added" + i);

            }

            // Keeps a JPEG copy of every merged frame, at the highest quality setting, in the
            // shared static list.
            for (int i = 0; i < bmForGif.size(); i++) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmForGif.get(i).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                pathsOfMergedImages1.add(stream.toByteArray());
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encoderJava.start(bos);
            // The GIF uses the same delay value as the preview (timeBetweenImages * 100). A repeat
            // count of 0 makes the GIF loop without end.
            encoderJava.setQuality(1);
            encoderJava.setSize(dimension, dimension);
            encoderJava.setDelay((int) (timeBetweenImages * 100f));
            encoderJava.setRepeat(0);
            for (Bitmap b : bmForGif)
                encoderJava.addFrame(b);
            encoderJava.finish();
            // The finished GIF is left in the static byte array, where other screens can reach it
            // after this activity moves on.
            GIF_BYTE_ARRAY = bos.toByteArray();

            photoSaved = false;

            return null;
        }

    }


    /**
     * Runs when the user confirms leaving: clears every frame list on a background thread, then
     * shows an interstitial or finishes at once.
     */
    class DeletePartsForGif extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PhotoShowActivity.this);
            // Showing progress dialog before starting the work
            pDialog.setMessage("Going back...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
            // Stopped here on the UI thread, so no tick reads the lists once they are cleared.
            if (imageChangeTimer != null) imageChangeTimer.cancel();
            timerOn = false;
        }

        @Override
        protected String doInBackground(Integer... params) {

            // Empties the preview, thumbnail and flag lists together, so none of them holds
            // entries that point at cleared source frames.
            bitmaps.clear();
            bitmapsForList.clear();
            imagesOn.clear();

            for (byte[] imageData : HomeActivity.IMAGE_PATHS_LIST1) {
                imageData = null;
            }
            // Clears the source frames shared with HomeActivity, so the next session starts with
            // no images.
            HomeActivity.IMAGE_PATHS_LIST1.clear();
            for (byte[] imageData : pathsOfMergedImages1) {
                imageData = null;
            }
            pathsOfMergedImages1.clear();
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;
            }
            // If the interstitial is shown, finishing waits for onInterstitialClose; if none is
            // available, the activity finishes here.
            if (!WAMS.getInstance().showInterstitial(PhotoShowActivity.this, getString(R.string.Back), PhotoShowActivity.this)) {
                PhotoShowActivity.this.finish();
            }
        }

    }


}
