/*
 * Shows the merged frames as a looping preview, writes the finished GIF bytes to a folder named
 * after the app under the public Pictures directory, and hands the saved path to Helper's share
 * methods. Frames, GIF bytes, frame delay and the saved flag are static fields of
 * PhotoShowActivity. This screen reads them and, on leaving, clears them. On API 23 and up,
 * initialize runs only once the storage permissions are granted. Leaving through back or home runs
 * DeletePartsForGif, which navigates either at once or after the "Back" interstitial closes.
 * Sharing an unsaved GIF saves it first and runs the share when the write ends.
 */
package com.caldevo.gif.maker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevo.gif.maker.customComponents.CustomDialogSaveShare;
import com.caldevo.gif.maker.helpers.Helper;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveShareActivity extends WAMSActivity implements View.OnClickListener {

    /**
     * Pending action after a save: 0 only saves, and 1 to 5 share to Twitter, Messenger, Tumblr,
     * Google+ and Viber. It is set by the share buttons and read in SaveGifClass.onPostExecute.
     */
    public int SHARE_INTENT = 0;
    public String gifPath;
    public ProgressDialog pDialog;
    /**
     * These two permissions are the ones requested at runtime, and the result handler expects
     * exactly two results in this order.
     */
    private static String[] PERMISSION_LIST = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's own
     * permission prompt.
     */
    private static int PERMISSION_REQUEST = 0;
    ArrayList<Bitmap> bitmapPreview;
    ImageView backBtn, homeBtn, saveBtn, twitterBtn, messengerBtn, tumblrBtn, gplusBtn, viberBtn;
    ImageView gifPreviewImg;
    /**
     * Per-frame delay, in units of 100 ms, because the timer runs for timeForBitmap * 100
     * milliseconds.
     */
    float timeForBitmap;
    /**
     * Index into bitmapPreview of the frame on screen. It wraps to 0 after the last frame.
     */
    int imageCounter;
    /**
     * The timer for the current frame only; startGifTimer replaces it with a new one for every
     * frame.
     */
    public CountDownTimer imageChangeTimer;
    public static int REQUEST_CODE = 0;
    /**
     * Set once a share has run after a save, so later calls to saveGif skip writing the file
     * again.
     */
    boolean shared = false;
    public static int DIALOG_LISTENER = 0;
    int closeIntent = 0; // 0 - back, 1 - home
    SharedPreferences mSharedPreferences;
    RelativeLayout tutorialLayout, tutorialOff, BannerLayout;
    TextView tutorialText;

    /**
     * A permanent denial (no rationale for either permission) shows a dialog that can open this
     * app's settings page. Ok only closes it, and initialize is not called, so the preview and
     * buttons stay unset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST) {
            // A denial of either permission asks again through requestPermissions, which may show
            // the rationale dialog instead, unless the system will no longer prompt.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[0]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[1])) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(getString(R.string.permission_have_to));
                    adb.setNegativeButton("Settings", new
                            DialogInterface.OnClickListener()

                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent settingsIntent = new Intent();
                                    settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The "package:" URI points the details screen at this app.
                                    // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep Settings
                                    // out of this task and out of the recents list.
                                    settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(settingsIntent);
                                }
                            });

                    adb.setPositiveButton("Ok", new
                            DialogInterface.OnClickListener()

                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialogA = adb.create();
                    dialogA.show();
                } else {
                    requestPermissions();
                }
            } else if (grantResults.length==2&&(grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                initialize();
            }
        }
    }

    /**
     * When Android says to show a rationale, the user gets a dialog that cannot be cancelled, and
     * its button leaves to HomeActivity. Otherwise the system prompt appears and its answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getString(R.string.permission_have_to));

            adb.setPositiveButton("Ok", new
                    DialogInterface.OnClickListener()

                    {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(SaveShareActivity.this, HomeActivity.class);
                            // CLEAR_TOP returns to the HomeActivity already in the back stack and
                            // removes this screen above it.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
            AlertDialog dialogA = adb.create();
            dialogA.setCancelable(false);
            dialogA.show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_share);

        BannerLayout = (RelativeLayout) findViewById(R.id.BannerHolder);

        tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);
        tutorialLayout.setOnClickListener(this);

        tutorialOff = (RelativeLayout) findViewById(R.id.tutorial_text);
        tutorialOff.setOnClickListener(this);

        tutorialText = (TextView) findViewById(R.id.tutorial_text_textview);
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "roboto_thin.ttf");
        tutorialText.setTypeface(tf);

        mSharedPreferences = getSharedPreferences("TUTORIAL_PREFS", MODE_PRIVATE);

        // The tutorial defaults to shown until the user turns it off through tutorial_text.
        if (mSharedPreferences.getBoolean("TUTORIAL_ON", true)) {
            tutorialLayout.setVisibility(View.VISIBLE);
        } else {
            tutorialLayout.setVisibility(View.GONE);
        }
        // Before API 23, permissions are granted at install, so initialize can run at once. From
        // 23, it waits for all three checks to pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    &&(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    &&(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))

            {
                initialize();
            } else {
                requestPermissions();
            }
        } else {
            initialize();
        }
    }

    /**
     * Decodes each GIF frame byte array from PhotoShowActivity into a Bitmap, binds the buttons
     * and sizes the preview. startGifTimer must come last because it reads both bitmapPreview and
     * gifPreviewImg.
     */
    public void initialize() {

        bitmapPreview = new ArrayList<>();
        for (int i = 0; i < PhotoShowActivity.pathsOfMergedImages1.size(); i++) {
            bitmapPreview.add(BitmapFactory.decodeByteArray(PhotoShowActivity.pathsOfMergedImages1.get(i), 0, PhotoShowActivity.pathsOfMergedImages1.get(i).length));
        }

        imageCounter = 0;
        timeForBitmap = PhotoShowActivity.timeBetweenImages;

        backBtn = (ImageView) findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        homeBtn = (ImageView) findViewById(R.id.home_button);
        homeBtn.setOnClickListener(this);
        saveBtn = (ImageView) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);
        twitterBtn = (ImageView) findViewById(R.id.twitter_btn);
        twitterBtn.setOnClickListener(this);
        messengerBtn = (ImageView) findViewById(R.id.messenger_btn);
        messengerBtn.setOnClickListener(this);
        tumblrBtn = (ImageView) findViewById(R.id.tumblr_btn);
        tumblrBtn.setOnClickListener(this);
        gplusBtn = (ImageView) findViewById(R.id.g_plus_btn);
        gplusBtn.setOnClickListener(this);
        viberBtn = (ImageView) findViewById(R.id.viber_button);
        viberBtn.setOnClickListener(this);

        gifPreviewImg = (ImageView) findViewById(R.id.image_for_gif);

        // The preview is a centred square at 90% of HomeActivity.IMAGE_DIMENSION, rounded down.
        // For example, 1000 gives 900 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Math.floor(HomeActivity.IMAGE_DIMENSION * 0.9f), (int) Math.floor(HomeActivity.IMAGE_DIMENSION * 0.9f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifPreviewImg.setLayoutParams(params);

        startGifTimer();
    }

    /**
     * Shows the frame at imageCounter and starts a one-shot timer whose onFinish moves to the next
     * frame and calls this method again, so the timers chain into a loop. An empty frame list
     * shows nothing and stops the chain.
     */
    public void startGifTimer() {

        if (bitmapPreview.size() > 0) {

            gifPreviewImg.setImageBitmap(bitmapPreview.get(imageCounter));

            // With a delay of 5, the timer runs 500 ms and ticks every 100 ms. The ticks only log.
            imageChangeTimer = new CountDownTimer((int) (timeForBitmap * 100), 100) {

                public void onTick(long millisUntilFinished) {
                    Log.v("TIMER_TEST", "SS time left: " + millisUntilFinished);
                }

                public void onFinish() {
                    Log.v("TIMER_TEST", "timer finished");
                    // With 3 frames the index runs 0, 1, 2, 0, 1 and so on.
                    if (imageCounter < bitmapPreview.size() - 1) {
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
    public void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The preview timer restarts itself, so it is stopped with the screen.
        clearActivity();
        super.onDestroy();
    }

    /**
     * Cancelling stops the chain because a cancelled timer never reaches onFinish. Clearing the
     * list makes any later startGifTimer call a no-op.
     */
    public void clearActivity() {
        if (imageChangeTimer != null) {
            imageChangeTimer.cancel();
        }
        if (bitmapPreview != null) {
            bitmapPreview.clear();
        }

        System.gc();
    }


    /**
     * Back and home both record where to go in closeIntent. If the GIF is not saved yet, they
     * first show CustomDialogSaveShare. The deletion and navigation then go ahead only if
     * DIALOG_LISTENER equals 1 when it is dismissed; otherwise the user stays here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                closeIntent = 0;
                if (!PhotoShowActivity.photoSaved) {
                    CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 0);

                    cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (DIALOG_LISTENER == 1) {
                                new DeletePartsForGif().execute();
                            }
                        }
                    });
                    cdt.show();
                } else {
                    new DeletePartsForGif().execute();
                }

                break;

            case R.id.home_button:
                closeIntent = 1;
                if (!PhotoShowActivity.photoSaved) {
                    CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 1);

                    cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (DIALOG_LISTENER == 1) {
                                new DeletePartsForGif().execute();
                            }
                        }
                    });
                    cdt.show();
                } else {
                    new DeletePartsForGif().execute();
                }
                break;

            case R.id.save_btn:

                saveGif();

                break;
            // An unsaved GIF is saved first, with the target stored in SHARE_INTENT, and
            // SaveGifClass.onPostExecute starts the share after the write. A saved GIF shares the
            // existing gifPath at once.
            case R.id.twitter_btn:
                if (!PhotoShowActivity.photoSaved) {
                    SHARE_INTENT = 1;
                    saveGif();
                } else {
                    Helper.shareViaTwitter(gifPath, this);
                }
                break;
            case R.id.messenger_btn:
                if (!PhotoShowActivity.photoSaved) {
                    SHARE_INTENT = 2;
                    saveGif();
                } else {
                    Log.v("SHARE_TEST", "gif path = " + gifPath);
                    Helper.shareViaFbMessenger(gifPath, this);
                }
                break;
            case R.id.tumblr_btn:
                if (!PhotoShowActivity.photoSaved) {
                    SHARE_INTENT = 3;
                    saveGif();
                } else {
                    Helper.shareViaTumblr(gifPath, this);
                }
                break;
            case R.id.g_plus_btn:
                if (!PhotoShowActivity.photoSaved) {
                    SHARE_INTENT = 4;
                    saveGif();
                } else {
                    Helper.shareViaGplus(gifPath, this);
                }
                break;

            case R.id.viber_button:
                if (!PhotoShowActivity.photoSaved) {
                    SHARE_INTENT = 5;
                    saveGif();
                } else {
                    Helper.shareViaViber(gifPath, this);
                }
                break;
            // Tapping the overlay hides it for this visit only.
            case R.id.tutorial_layout:
                tutorialLayout.setVisibility(View.GONE);
                break;

            // This one also stores TUTORIAL_ON as false, so onCreate keeps the tutorial hidden
            // from then on.
            case R.id.tutorial_text:
                tutorialLayout.setVisibility(View.GONE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("TUTORIAL_ON", false);
                editor.apply();
                break;
        }
    }


    /**
     * Writes the GIF only the first time. Once saved or shared, pressing save again just marks it
     * saved, shows the interstitial and repeats the "saved" toast without writing another file.
     */
    public void saveGif() {


        if (!shared && !PhotoShowActivity.photoSaved) {
            new SaveGifClass().execute(PhotoShowActivity.GIF_BYTE_ARRAY);

        } else {

            PhotoShowActivity.photoSaved = true;
            WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.SaveShare), SaveShareActivity.this);
            Toast.makeText(this, getString(R.string.imageSaved), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Writes the GIF bytes passed to execute to gifPath behind a blocking progress dialog, then
     * marks the photo saved and runs the share chosen in SHARE_INTENT. A failed write says so and
     * leaves the GIF unsaved.
     */
    public class SaveGifClass extends AsyncTask<byte[], Void, Void> {

        FileOutputStream fos;
        File path;
        boolean written;

        @Override
        protected void onPreExecute() {

            // Pictures is used from API 8 on. Older systems fall back to DCIM.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }


            // The full target path is fixed here, on the UI thread, before the write. The share
            // branches and later direct shares read the same gifPath.
            gifPath = path.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + Helper.createFileName();
            fos = null;

            pDialog = new ProgressDialog(SaveShareActivity.this);
            pDialog.setMessage("Saving GIF...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(byte[]... gifArray) {
            try {

                // The app folder under Pictures is created if needed, because FileOutputStream
                // does not create missing parents.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.app_name);
                File dir = new File(path);

                Log.v("DIR_TEST", "gif: " + gifPath);
                Log.v("DIR_TEST", "dir: " + dir.getAbsolutePath());

                if (!dir.exists()) {

                    dir.mkdirs();

                }

                // written is set only after the bytes are written and the stream closed. Any
                // exception leaves it false, which onPostExecute treats as a failed save.
                fos = new FileOutputStream(gifPath);
                fos.write(gifArray[0]);
                fos.close();
                written = true;

                // From API 14 the new file alone is scanned, so galleries and share targets can
                // find it. The scan is asynchronous, and its callback only logs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MediaScannerConnection.scanFile(SaveShareActivity.this, new String[]{gifPath}, null, // mimeTypes
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.e("ExternalStorage", "Scanned " + path + ":");
                                    Log.e("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                } else {

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;
            }

            // On failure, photoSaved and shared stay as they were, so pressing save or share again
            // retries the write.
            if (!written) {
                Toast.makeText(getApplicationContext(), getString(R.string.imageNotSaved), Toast.LENGTH_LONG).show();
                return;
            }
            PhotoShowActivity.photoSaved = true;

            // SHARE_INTENT is not reset here. After this, photoSaved is true, and the buttons
            // share directly instead of saving.
            switch (SHARE_INTENT) {
                case 0: // just save
                    Log.v("REKLAME_TEST", "fake save");
                    WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.SaveShare), SaveShareActivity.this);
                    Toast.makeText(getApplicationContext(), getString(R.string.imageSaved), Toast.LENGTH_LONG).show();
                    break;

                case 1:
                    shared = true;
                    Helper.shareViaTwitter(gifPath, SaveShareActivity.this);
                    break;

                case 2:
                    shared = true;
                    Helper.shareViaFbMessenger(gifPath, SaveShareActivity.this);
                    break;

                case 3:
                    shared = true;
                    Helper.shareViaTumblr(gifPath, SaveShareActivity.this);
                    break;

                case 4:
                    shared = true;
                    Helper.shareViaGplus(gifPath, SaveShareActivity.this);
                    break;

                case 5:
                    shared = true;
                    Helper.shareViaViber(gifPath, SaveShareActivity.this);
                    break;

            }
        }
    }

    /**
     * When REQUEST_CODE holds 1000, it is reset before the interstitial is shown, so each such
     * request shows the interstitial once.
     */
    @Override
    public void onResume() {

        if (REQUEST_CODE == 1000) {
            REQUEST_CODE = 0;
            Log.v("REKLAME_TEST", "on resume");
            WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.SaveShare), SaveShareActivity.this);
        }
        super.onResume();
    }


    /**
     * While the tutorial is visible, back only hides it. Otherwise back acts like the back button.
     */
    @Override
    public void onBackPressed() {

        if (tutorialLayout.getVisibility() == View.GONE) {


            closeIntent = 0;
            if (!PhotoShowActivity.photoSaved) {
                CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 0);

                cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (DIALOG_LISTENER == 1) {
                            new DeletePartsForGif().execute();
                        }
                    }
                });
                cdt.show();
            } else {
                new DeletePartsForGif().execute();
            }
        } else {
            tutorialLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the exit path for back and home. It stops the preview, drops the static GIF data in the
     * background, then finishes this screen or returns to HomeActivity, following closeIntent.
     */
    class DeletePartsForGif extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            pDialog = new ProgressDialog(SaveShareActivity.this);
            pDialog.setMessage("Going back...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
            // Stops the preview on the UI thread, where its timer reads the frames.
            clearActivity();
        }

        /**
         * Back (0) drops the GIF bytes and the merged frames. Home (1) also clears HomeActivity's
         * image path list, so the next GIF starts with no images.
         */
        @Override
        protected String doInBackground(Integer... integers) {


            if (closeIntent == 0) {
                PhotoShowActivity.GIF_BYTE_ARRAY = null;
                PhotoShowActivity.pathsOfMergedImages1.clear();

            } else if (closeIntent == 1) {
                PhotoShowActivity.GIF_BYTE_ARRAY = null;
                HomeActivity.IMAGE_PATHS_LIST1.clear();
                PhotoShowActivity.pathsOfMergedImages1.clear();
            }

            System.gc();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;
            }

            Log.v("REKLAME_TEST", "on back pressed");
            // showInterstitial returning true defers navigation to onInterstitialClose. Returning
            // false navigates here at once, so exactly one of the two paths leaves the screen.
            if (!WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.Back), SaveShareActivity.this)) {
                if (closeIntent == 0) {
                    finish();

                } else if (closeIntent == 1) {

                    Intent intent = new Intent(SaveShareActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

        }

    }

    @Override
    public void onAppStartReady(boolean b) {

    }

    @Override
    public void onAppStartLoaded(int i, ProviderManager providerManager) {

    }

    @Override
    public void onAppStartAllFailed() {

    }

    /**
     * Replaces whatever the banner holder shows with the new banner. A null banner leaves the
     * holder unchanged.
     */
    @Override
    public void onWAMSBannerReady(String actionID) {
        View banner = WAMS.getInstance().addBanner(SaveShareActivity.this, getString(R.string.Banner));
        if (banner != null) {
            BannerLayout.removeAllViews();
            BannerLayout.addView(banner);
        }
    }

    /**
     * Only an interstitial with the "Back" action ID, matched without regard to case, completes
     * the exit started by DeletePartsForGif. The "SaveShare" interstitial shown after a save keeps
     * the user here.
     */
    @Override
    public void onInterstitialClose(String actionId) {

        if (actionId.equalsIgnoreCase(getString(R.string.Back))) {
            if (closeIntent == 0) {
                finish();

            } else if (closeIntent == 1) {

                Intent intent = new Intent(SaveShareActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
