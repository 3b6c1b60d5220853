/*
 * Runs a portrait, full-screen capture screen that builds its camera UI only once the storage and
 * camera permissions are granted, either straight from onCreate or later from
 * onRequestPermissionsResult. getTheImage calls init to create the CameraPreview and the overlay
 * controls, then layers two masks over the preview so that only a centred band stays uncovered. A
 * capture click calls CameraPreview.takePicture and sets the static lockedClick flag. When pDialog
 * is dismissed, its listener updates the counter from HomeActivity.IMAGE_PATHS_LIST1, then shoots
 * again, unlocks or opens PhotoShowActivity. The camera is released in onPause and reopened in
 * onResume, and the static currentCameraId keeps the chosen facing between those calls.
 */
package com.caldevo.gif.maker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevo.gif.maker.PhotoHandler.PhotoSavedListener;
import com.caldevo.gif.maker.customComponents.CameraPreview;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

/**
 * One onClick serves the preview layout and every overlay button, and onPhotoSaved is the
 * PhotoHandler callback that opens the preview screen.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends WAMSActivity implements OnClickListener, PhotoSavedListener {

	/**
	 * Static, and replaced on each init call; swapCamera, releaseCamera and cameraResume all work
	 * through its camera field.
	 */
	public static CameraPreview cameraPreview;
	/**
	 * Starts at 0, which is CAMERA_FACING_BACK, so the back camera opens first; any other value
	 * sends cameraResume and swapCamera down the front-camera path.
	 */
	public static int currentCameraId;

    public CameraActivity activity;

	/**
	 * Taken from the intent extra "MODE". "auto" chains captures until ten images exist and
	 * "manual" unlocks after each shot.
	 */
	public String mode;

	// for check if camera is stopped
	public static boolean inPreview;

	/**
	 * While true, further capture, swap and back presses are ignored. In auto mode it stays true
	 * for the whole series, and forResume clears it after reopening the camera.
	 */
	public static boolean lockedClick = false;

	public static ProgressDialog pDialog;
	public RelativeLayout cameraPreviewLayout;
	LinearLayout buttonsLayer;
	LayoutInflater inflater = null;
	private ImageView swapCameraImageView;

	ImageView captureImageView;
	TextView numberOfPicturesText;

	private ImageView nextImageView;

	private ImageView prevImageView;
	/**
	 * Declaring some static field variables
	 */

	public static Display display;
	static int width, height;
	/**
	 * Starts as the screen density and is enlarged by getTheImage on large diagonals.
	 */
	static float Scale;
	/**
	 * System-wide display metrics; they drive both the diagonal estimate and the mask heights.
	 */
	DisplayMetrics metrics;

	public RelativeLayout MainRelLay;


	/**
	 * onRequestPermissionsResult reads grantResults[0..2] and permissions[0..2] in this order:
	 * read storage, write storage, camera.
	 */
	private static String [] PERMISSION_LIST = {//为了方便判断，将需要的权限的常量存入一个数组，
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};
	private static int PERMISSION_REQUEST = 0;

	/**
	 * Lets onResume skip forResume until getTheImage has created the views and cameraPreview that
	 * forResume touches.
	 */
	private boolean appIsUsable;

	/**
	 * Handles the answer to the request made in requestPermissions. A denial keeps the screen
	 * without its camera UI, and a full grant builds it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if ( requestCode == PERMISSION_REQUEST) {

			// Any other length, such as an empty array from a cancelled request, matches neither
			// branch and leaves appIsUsable unchanged.
			if (grantResults.length == 3 &&
					(grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED || grantResults[2] == PackageManager.PERMISSION_DENIED)) {

				// With this false, onResume keeps skipping forResume, so no camera is opened.
				appIsUsable = false;
				// No rationale for any of the three usually means "don't ask again" was chosen, so
				// the system will not show its prompt; this dialog offers the app's settings page
				// instead of asking again.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2])) {

					// "Settings" opens this app's details page, and "Ok" only closes the dialog,
					// leaving the screen without its camera UI.
					AlertDialog.Builder adb= new AlertDialog.Builder(this);
					adb.setTitle(getString(R.string.permission_have_to));
					adb.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Intent settingsIntent = new Intent();
							settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							settingsIntent.setData(Uri.parse("package:" + getPackageName()));
							// The settings page starts as its own task, outside the history stack
							// and recents.
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(settingsIntent);
						}
					});
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialogA = adb.create();
					dialogA.show();

				} else {
					// Here at least one rationale is true, so requestPermissions shows its
					// non-cancelable dialog, whose Ok finishes the activity, instead of prompting
					// again.
					requestPermissions();
				}
			}
			//选择授予权限
			else if (grantResults.length == 3 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED || grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
				// Reached only with three results and none denied, so all three permissions are
				// granted.
				appIsUsable = true;

				getTheImage();
			}
		}
	}

	/**
	 * Shows the system prompt only when no permission has a rationale to show, as on a first run.
	 * Otherwise it shows a dialog whose only way out finishes the activity.
	 */
	private void requestPermissions() {
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
				) {
			ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
		} else {

			AlertDialog.Builder adb= new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.permission_have_to));
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					finish();
				}
			});

			AlertDialog dialogA = adb.create();
			// Without this, a back press or outside tap could close the dialog and skip the
			// finish.
			dialogA.setCancelable(false);
			dialogA.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status bar and set full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before any content is set, and content is first set later,
		// in getTheImage.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();
		mode = extras.getString("MODE");
		Log.v("INTENT_TEST", "mode = " + mode);
		// initialize some variables
		activity = this;
		// Portrait is fixed because the mask heights below assume the height exceeds the width.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// lockedClick is static and can still be true from an earlier instance that stopped
		// mid-series.
		lockedClick = false;

		Scale = getResources().getDisplayMetrics().density;
		metrics = Resources.getSystem().getDisplayMetrics();

		// Below API 23, permissions are granted at install time, so the UI is built at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int WriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int CameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			int ReadStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (WriteStoragePermission != PackageManager.PERMISSION_GRANTED ||
					CameraPermission != PackageManager.PERMISSION_GRANTED ||
					ReadStoragePermission != PackageManager.PERMISSION_GRANTED)
			{
				appIsUsable = false;
				requestPermissions();
			}
			else
			{
				appIsUsable = true;
				getTheImage();
			}
		}
		else
		{
			appIsUsable = true;
			getTheImage();
		}
	}

	/**
	 * init must run first because cameraPreview and buttonsLayer are placed into the layout below.
	 */
	private void getTheImage() {
		// now you can set content view to access camera
		init();

		// Diagonal in inches. For example, 1080×1920 at 480 dpi gives sqrt(1166400 + 3686400) ≈
		// 2202.9, divided by 480 ≈ 4.6, so Scale is unchanged.
		double diagonalInches = Math.sqrt((metrics.widthPixels * metrics.widthPixels + metrics.heightPixels
				* metrics.heightPixels))
				/ metrics.densityDpi;

		// Over 9 inches doubles Scale, and over 6 up to 9 inches multiplies it by 1.5.
		if (diagonalInches > 9) {
			Scale *= 2;
		} else if (diagonalInches > 6) {
			Scale *= 1.5;
		}

		// create layout parameters
		MainRelLay = new RelativeLayout(this);
		MainRelLay.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Cover camera layer
		cameraPreviewLayout = new RelativeLayout(this);

		// set layout on click listener to be able to focus
		cameraPreviewLayout.setOnClickListener(this);

		cameraPreviewLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// create new Layout for camera preview
		RelativeLayout prewCamWithSwitchLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams camPrevParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prewCamWithSwitchLayout.setLayoutParams(camPrevParams);
		prewCamWithSwitchLayout.addView(cameraPreview);

		// create top mask for preview
		RelativeLayout mask1 = new RelativeLayout(this);
		// Each mask is (height − width) / 2 pixels tall. At 1080×1920 that is 420 pixels top and
		// bottom, leaving a 1080×1080 square in the middle.
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				metrics.widthPixels, (metrics.heightPixels - metrics.widthPixels) / 2);
		param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mask1.setLayoutParams(param1);
		mask1.setBackgroundResource(R.drawable.mask_pattern);

		// create bottom mask for preview
		RelativeLayout mask2 = new RelativeLayout(this);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				metrics.widthPixels, (metrics.heightPixels - metrics.widthPixels) / 2);
		param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mask2.setLayoutParams(param2);
		mask2.setBackgroundResource(R.drawable.mask_pattern);

		// The preview is added before the masks so the masks draw on top of it.
		cameraPreviewLayout.addView(prewCamWithSwitchLayout);
		cameraPreviewLayout.addView(mask1);
		cameraPreviewLayout.addView(mask2);

		MainRelLay.addView(cameraPreviewLayout);

		setContentView(MainRelLay);

		// addContentView places the control overlay above everything that setContentView
		// installed.
		addContentView(buttonsLayer, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Auto mode hides the next button because reaching ten images opens the preview on its
		// own.
		if (mode.equals("manual")) {

		} else if (mode.equals("auto")) {
			nextImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates overlay_skin, caches the views that onClick and forResume use, wires their clicks,
	 * and sets the counter to 0/10.
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		// create new camera preview
		cameraPreview = new CameraPreview(this, activity);

		// create new vertical layout for controls
		buttonsLayer = new LinearLayout(this);

		inflater = LayoutInflater.from(getBaseContext());

		View view = inflater.inflate(R.layout.overlay_skin, null);

		android.view.ViewGroup.LayoutParams layoutParamsControl = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);

		buttonsLayer.addView(view, layoutParamsControl);

		// swap camera imageview
		swapCameraImageView = (ImageView) view
				.findViewById(R.id.swapCameraButton);
		swapCameraImageView.setImageResource(R.drawable.back_camera_btn);
		swapCameraImageView.setOnClickListener(this);
		// With a single camera the swap button is hidden but, being INVISIBLE rather than GONE, it
		// keeps its space in the layout.
		if (Camera.getNumberOfCameras() == 1) {
			swapCameraImageView.setVisibility(View.INVISIBLE);
		}

		nextImageView = (ImageView) view.findViewById(R.id.NextImageView);
		nextImageView.setOnClickListener(this);

		prevImageView = (ImageView) view.findViewById(R.id.PrevImageView);
		prevImageView.setOnClickListener(this);

		// capture imageview
		captureImageView = (ImageView) view.findViewById(R.id.captureButton);
		captureImageView.setOnClickListener(this);

		numberOfPicturesText = (TextView) view.findViewById(R.id.number_of_photos_text);
		Typeface tf = Typeface.createFromAsset(getAssets(), "roboto_thin.ttf");
		numberOfPicturesText.setTypeface(tf);
		numberOfPicturesText.setText(String.valueOf("0" + "/" + "10"));

		// Clears any dimming that an auto-mode capture click may have applied.
		Drawable camImage = getResources().getDrawable(R.drawable.capture_btn);
		camImage.clearColorFilter();
		captureImageView.setImageDrawable(camImage);

		Drawable swapImage = getResources().getDrawable(R.drawable.back_camera_btn);
		swapImage.clearColorFilter();
		swapCameraImageView.setImageDrawable(swapImage);
	}

	/**
	 * The preview-tap check stands apart from the button chain that follows it.
	 */
	@Override
	public void onClick(View v) {
		// handle clicks

		// in case of clicking on camera layout - it will focus
		if (v.getId() == cameraPreviewLayout.getId()) {
			if (cameraPreview != null)
				cameraPreview.focus();
		}

		// in case of clicking capture button
		if (v.getId() == R.id.captureButton) {
			// In auto mode the capture and swap icons are dimmed with a MULTIPLY filter for the
			// whole series. forResume restores them.
			if (mode.equals("auto")) {
				Drawable camImage = getResources().getDrawable(R.drawable.capture_btn);
				camImage.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.camera_off_color), PorterDuff.Mode.MULTIPLY));
				captureImageView.setImageDrawable(camImage);

				Drawable swapImage = getResources().getDrawable(R.drawable.back_camera_btn);
				swapImage.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.camera_off_color), PorterDuff.Mode.MULTIPLY));
				swapCameraImageView.setImageDrawable(swapImage);
			}

			// The lock stops a second takePicture before pDialog is dismissed.
			if (!lockedClick) {
				cameraPreview.takePicture();
				lockedClick = true;
				pDialog = new ProgressDialog(this);
				pDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Shows the list size against ten. For example, with three stored paths it
						// shows "3/10".
						numberOfPicturesText.setText(String.valueOf(HomeActivity.IMAGE_PATHS_LIST1.size())
								+ "/10");
						// do capture
						if (HomeActivity.IMAGE_PATHS_LIST1.size() < 10 && mode.equals("auto")) {
							cameraPreview.takePicture();
						}
						// allow the next manual capture
						else if (HomeActivity.IMAGE_PATHS_LIST1.size() < 10 && mode.equals("manual")) {
							lockedClick = false;
						} else if (HomeActivity.IMAGE_PATHS_LIST1.size() == 10){
							openPicturePreview();
						}
					}
				});
			}
		} else if (v.getId() == swapCameraImageView.getId()) {
			// switch camera

			if (!lockedClick) {

				swapCamera();

			}

			// open Next Screen
		} else if (v.getId() == nextImageView.getId()) {

			// Opens the preview no matter how many images have been taken.
			openPicturePreview();

			// open Prev Screen
		} else if (v.getId() == prevImageView.getId()) {
			// The shared list is emptied before leaving. If showInterstitial returns false the
			// activity finishes now; otherwise onInterstitialClose finishes it when it receives
			// the Back label.
			HomeActivity.IMAGE_PATHS_LIST1.clear();
			if (!WAMS.getInstance().showInterstitial(this, getString(R.string.Back), this)) {
				finish();
			}
		}
	}

	/**
	 * SINGLE_TOP reuses a PhotoShowActivity that is already on top instead of stacking a second
	 * one.
	 */
	void openPicturePreview() {
		Intent i = new Intent(CameraActivity.this, PhotoShowActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);

	}

	/**
	 * Releases the open camera, then opens the other facing and applies its parameters. It does
	 * not check lockedClick itself, because onClick does that before calling it.
	 */
	private void swapCamera() {
		// stop and release camera
		if (cameraPreview.camera != null) {
			cameraPreview.camera.stopPreview();
			cameraPreview.camera.release();
		}

		// Back (0) switches to the first front camera that is found, and any other id switches to
		// the back camera.
		if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Log.v("CAMERA_FACING_TEST", "prvi uslov");
			currentCameraId = findFrontFacingCamera();
			cameraPreview.camera = Camera.open(currentCameraId);
			// Preview is stopped before the facing-specific parameters are applied, then
			// restarted.
			cameraPreview.camera.stopPreview();
			cameraPreview.setFrontCameraParams();
			cameraPreview.camera.startPreview();
		} else {
			Log.v("CAMERA_FACING_TEST", "drugi uslov");
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			cameraPreview.camera = Camera.open(currentCameraId);
			cameraPreview.camera.stopPreview();
			cameraPreview.setBackCameraParams();
			cameraPreview.camera.startPreview();
		}
		inPreview = true;
	}

	/**
	 * Returns the index of the first front-facing camera, or -1 when there is none.
	 */
	private int findFrontFacingCamera() {
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Log.d("findFrontCamera", "Camera found");
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	/**
	 * The camera is released on every pause. A finishing activity also resets currentCameraId so
	 * the next launch starts on the back camera.
	 */
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
		if (isFinishing()) {
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		releaseCamera();
	}

	/**
	 * Restores the undimmed icons and the counter, then opens currentCameraId through
	 * safeCameraOpen. On success, cameraResume releases that instance and opens the camera again
	 * with facing-specific parameters.
	 */
	private void forResume() {
		Drawable camImage = getResources().getDrawable(R.drawable.capture_btn);
		camImage.clearColorFilter();
		captureImageView.setImageDrawable(camImage);

		Drawable swapImage = getResources().getDrawable(R.drawable.back_camera_btn);
		swapImage.clearColorFilter();
		swapCameraImageView.setImageDrawable(swapImage);
		numberOfPicturesText.setText(String.valueOf(HomeActivity.IMAGE_PATHS_LIST1.size())
				+ "/10");
		if (safeCameraOpen(currentCameraId)) {
			cameraPreview.startPreview();
			// Clears a lock left over from a series that was interrupted, for example by leaving
			// for the preview screen.
			lockedClick = false;
			cameraResume();
		} else {
			Toast.makeText(this, "Failed to open camera.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		// forResume runs before super.onResume and only after permissions have allowed getTheImage
		// to build the views.
		if(appIsUsable) {
			forResume();
		}

		super.onResume();

	}

	@SuppressWarnings("deprecation")
	private boolean safeCameraOpen(int id) {
		boolean qOpened = false;

		try {
			releaseCamera();
			cameraPreview.camera = Camera.open(id);
			if (cameraPreview.camera != null) qOpened = true;
			else qOpened = false;
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}

		return qOpened;
	}

	/**
	 * Setting the field to null makes repeated calls harmless.
	 */
	private void releaseCamera() {
		if (cameraPreview != null && cameraPreview.camera != null) {
			cameraPreview.camera.release();
			cameraPreview.camera = null;
		}
	}

	/**
	 * Works like swapCamera but keeps the current facing. The back branch reassigns the value it
	 * already has.
	 */
	private void cameraResume() {
		// stop and release camera
		if (cameraPreview.camera != null) {
			cameraPreview.camera.stopPreview();
			cameraPreview.camera.release();
		}
		if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			// Open the default i.e. the first rear facing camera.
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			cameraPreview.camera = Camera.open(currentCameraId);
			cameraPreview.camera.stopPreview();
			cameraPreview.setBackCameraParams();
			cameraPreview.camera.startPreview();
		} else {
			// Open the front facing camera.
			currentCameraId = findFrontFacingCamera();
			cameraPreview.camera = Camera.open(currentCameraId);
			cameraPreview.camera.stopPreview();
			cameraPreview.setFrontCameraParams();
			cameraPreview.camera.startPreview();
		}
	}

	@Override
	public void onPhotoSaved() {
		Log.v("SAVED_LISTENED", "photo is saved");
		// A saved photo leads straight to the preview screen.
		openPicturePreview();
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while lockedClick is set, including for the whole of an auto
		// series.
		if (!lockedClick) {
			if (!WAMS.getInstance().showInterstitial(this, getString(R.string.Back), this)) {
				finish();
			}
		}
	}

	@Override
	public void onInterstitialClose(String ssp) {
		// Only the Back label passed to showInterstitial finishes here, and other labels are
		// ignored.
		if(ssp.equalsIgnoreCase(getString(R.string.Back))) {
			System.gc();
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isFinishing()) {
			System.gc();
		}
	}

	/**
	 * Callbacks that WAMSActivity requires, with no behaviour on this screen.
	 */
	@Override
	public void onAppStartReady(boolean isAppStart) {

	}

	@Override
	public void onAppStartAllFailed() {

	}

	@Override
	public void onWAMSBannerReady(String ssp) {

	}

	@Override
	public void onAppStartLoaded(int i, ProviderManager providerManager) {

	}
}
