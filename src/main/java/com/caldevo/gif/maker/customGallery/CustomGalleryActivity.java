/*
 * Shows every image the MediaStore reports in a grid, highest media ID first, lets the user toggle
 * images, and mirrors the current selection as a horizontal strip of thumbnails. On Next, the
 * selected paths go into allPaths, and only a count from 2 to 10 starts CropAndSaveImages. That
 * task reads allPaths on a background thread, turns each image into a square JPEG in
 * HomeActivity.IMAGE_PATHS_LIST1, then returns RESULT_OK and closes. Both the back button and the
 * system back key try an interstitial first: the activity closes at once if none shows, or later
 * when one closes with the Back action. A banner fills BannerHolder whenever the ad library
 * reports one ready.
 */
package com.caldevo.gif.maker.customGallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.caldevo.gif.maker.HomeActivity;
import com.caldevo.gif.maker.R;
import com.caldevo.gif.maker.adapters.SelectedImagesAdapterRecycle;
import com.caldevo.gif.maker.helpers.BlurFilter;
import com.caldevo.gif.maker.helpers.PixelateFilter;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;
import com.wamslib.manager.ProviderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CustomGalleryActivity extends WAMSActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	SelectedImagesAdapterRecycle recyclerAdapter;
	RecyclerView selectedImagesList;
	RelativeLayout BannerLayout;
	/**
	 * Holds which grid images are selected; the strip, the Next handler and the empty-state check
	 * all read from it.
	 */
	GalleryAdapter adapter;
	String action;
	ImageView backBtn, nextBtn;
	ImageView noMedia;
	GridView gridGallery;
	Handler handler;
	private ImageLoader imageLoader;
	/**
	 * Written by nextButtonClicked on the main thread and read by CropAndSaveImages; null until
	 * Next is first pressed.
	 */
	String[] allPaths;
	/**
	 * Created in onPreExecute, then dismissed and cleared in onPostExecute.
	 */
	public ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_gallery);
		BannerLayout = (RelativeLayout) findViewById(R.id.BannerHolder);
		action = getIntent().getAction();
		// Without an intent action the activity is closed, but finish() does not return, so the
		// setup below still runs for this instance.
		if (action == null) {
			finish();
		}
		initImageLoader();
		init();
	}

	/**
	 * Configures the shared ImageLoader singleton with disk caching, EXIF-aware rotation and
	 * RGB_565 decoding, kept in a weak-reference memory cache; both the grid and strip adapters
	 * draw through it.
	 */
	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(defaultOptions).memoryCache(
				new WeakMemoryCache());

		ImageLoaderConfiguration config = builder.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

	}

	private void init() {
		selectedImagesList = (RecyclerView) findViewById(R.id.selected_images_recycler);
		// allPaths is still null here; refreshRecycler later hands the strip real paths through
		// setImagesPath.
		recyclerAdapter = new SelectedImagesAdapterRecycle(this, allPaths,
				imageLoader);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		selectedImagesList.setAdapter(recyclerAdapter);
		selectedImagesList.setHasFixedSize(true);
		selectedImagesList.setLayoutManager(llm);
		selectedImagesList.setItemAnimator(new DefaultItemAnimator());

		handler = new Handler();
		gridGallery = (GridView) findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(false);
		adapter = new GalleryAdapter(getApplication(), imageLoader);
		gridGallery.setOnItemClickListener(this);
		gridGallery.setAdapter(adapter);
		noMedia = (ImageView) findViewById(R.id.imgNoMedia);
		backBtn = (ImageView) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		nextBtn = (ImageView) findViewById(R.id.next_button);
		nextBtn.setOnClickListener(this);
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper threadLooper = Looper.myLooper();
				// handler was created on the main thread, so this runnable, including the
				// MediaStore query, runs there and may touch adapter and noMedia. It then quits
				// this thread's loop, so the thread ends.
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(getGalleryPhotos());
						checkImageStatus();
						threadLooper.quit();
					}
				});
				// Blocks this thread until the posted runnable calls threadLooper.quit(), after
				// which run returns.
				Looper.loop();
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// showInterstitial returns false when no ad is shown, so the activity closes at once;
			// otherwise onInterstitialClose closes it once the ad closes with the Back action.
			if (!WAMS.getInstance().showInterstitial(this, getString(R.string.Back), this)) {
				finish();
			}
			break;
		case R.id.next_button:
			nextButtonClicked();
			break;
		}

	}

	/**
	 * Shows the empty-gallery image when the grid adapter holds no items and hides it otherwise.
	 */
	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			noMedia.setVisibility(View.VISIBLE);
		} else {
			noMedia.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the selected paths into allPaths in getSelected() order, and runs CropAndSaveImages
	 * only for 2 to 10 images. With 1 selected, a toast asks for more; with 12, the toast reads
	 * msgGallMax1, then 12, then msgGallMax2.
	 */
	public void nextButtonClicked() {
		ArrayList<CustomGallery> selected = adapter.getSelected();

		allPaths = new String[selected.size()];
		for (int i = 0; i < allPaths.length; i++) {
			allPaths[i] = selected.get(i).sdcardPath;
		}

		if (allPaths.length >= 2 && allPaths.length <= 10) {
			new CropAndSaveImages().execute();
		}else if (allPaths.length < 2) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msgSlectGallery),
					Toast.LENGTH_LONG).show();
		}else if (allPaths.length > 10) {
			Toast.makeText(
					getApplicationContext(),getString(R.string.msgGallMax1)+" "+ allPaths.length + " "+getString(R.string.msgGallMax2) ,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Toggles the tapped item first, so refreshRecycler reads the updated selection.
		adapter.changeSelection(view, position);
		refreshRecycler();

	}

	/**
	 * Rebuilds the strip from the current selection in getSelected() order; an empty selection
	 * passes null rather than an empty array.
	 */
	public void refreshRecycler() {
		ArrayList<CustomGallery> images = adapter.getSelected();

		if (images.size() > 0) {
			String[] paths = new String[images.size()];
			for (int i = 0; i < images.size(); i++) {
				paths[i] = images.get(i).sdcardPath;
			}

			recyclerAdapter.setImagesPath(paths);
		} else {
			recyclerAdapter.setImagesPath(null);

		}
	}

	/**
	 * Reads the DATA path of each row from the external images table; only sdcardPath is filled,
	 * and timestamp and isSelected keep their defaults. Any exception is printed and the rows read
	 * so far are still returned, so the result may be empty.
	 */
	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();

		try {
			final String[] columns = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID };
			// Ordering by _ID gives ascending IDs, which the reverse below turns into descending
			// order.
			final String orderBy = MediaStore.Images.Media._ID;

			Cursor imageCursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					null, null, orderBy);

			if (imageCursor != null && imageCursor.getCount() > 0) {

				while (imageCursor.moveToNext()) {
					CustomGallery item = new CustomGallery();

					int dataColumnIndex = imageCursor
							.getColumnIndex(MediaStore.Images.Media.DATA);

					item.sdcardPath = imageCursor.getString(dataColumnIndex);

					galleryList.add(item);
				}
			}
			if (imageCursor != null) {
				imageCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// show newest photo at beginning of the list
		Collections.reverse(galleryList);
		return galleryList;
	}

	/**
	 * For each selected path, draws the whole photo centred over a blurred square crop of itself
	 * and appends the JPEG bytes to HomeActivity.IMAGE_PATHS_LIST1 in selection order. An image
	 * that can't be decoded, or fails past decoding, is skipped, so the list can end shorter.
	 */
	class CropAndSaveImages extends AsyncTask<Integer, Void, String> {
		/**
		 * Per-image working state; the bitmaps and exif are cleared at the end of each loop pass.
		 */
		ExifInterface exif;
		Bitmap frontBmp, bgBmp;
		File path;
		/**
		 * Reset to 0 for each image, so an image without readable orientation data never inherits
		 * the previous image's angle.
		 */
		int rotationAngle;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// path is the public Pictures directory on FROYO and later, DCIM before that; it is
			// cleared again in onPostExecute.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				path = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else {
				path = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			}

			pDialog = new ProgressDialog(CustomGalleryActivity.this);
			pDialog.setMessage("Preparing images...");
			// Not cancelable, so the back key does not dismiss the dialog while images are
			// processed.
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			path = null;
			if (pDialog != null) {
				if (pDialog.isShowing())
					pDialog.dismiss();
				pDialog = null;
			}

			// Reports RESULT_OK with an empty intent even when some images were skipped; the
			// converted images are in HomeActivity.IMAGE_PATHS_LIST1, not in this intent.
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}

		@SuppressWarnings("static-access")
		@Override
		protected String doInBackground(Integer... integers) {
			for (int i = 0; i < allPaths.length; i++) {
				rotationAngle = 0;
				try {
					// An IOException here leaves rotationAngle at 0 and decoding still goes ahead;
					// a missing orientation tag counts as ORIENTATION_NORMAL.
					exif = new ExifInterface(allPaths[i]);
					String orientString = exif
							.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orientation = orientString != null ? Integer
							.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

					// Every other orientation leaves the bitmap as decoded.
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						rotationAngle = 90;
					}
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						rotationAngle = 180;
					}
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						rotationAngle = 270;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				frontBmp = BitmapFactory.decodeFile(allPaths[i]);
				// A file that cannot be decoded is skipped without adding an entry.
				if (frontBmp == null) {
					continue;
				}

				if (rotationAngle != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					// Rotating by 90 or 270 swaps width and height, so the crop below sees the
					// upright shape.
					frontBmp = Bitmap.createBitmap(frontBmp, 0, 0,
							frontBmp.getWidth(), frontBmp.getHeight(), matrix,
							true);
				}

				// Takes the largest centred square as the background. A 4000x3000 landscape crops
				// 3000 pixels wide starting at x = 2000 - 1500 = 500; a 3000x4000 portrait crops
				// starting at y = 500; a square is copied whole.
				if (frontBmp.getWidth() > frontBmp.getHeight()) {
					bgBmp = Bitmap
							.createBitmap(frontBmp, frontBmp.getWidth()
									/ 2 - frontBmp.getHeight() / 2, 0,
									frontBmp.getHeight(),
									frontBmp.getHeight());
				} else if (frontBmp.getWidth() < frontBmp.getHeight()) {
					bgBmp = Bitmap.createBitmap(frontBmp, 0,
							frontBmp.getHeight() / 2 - frontBmp.getWidth()
									/ 2, frontBmp.getWidth(), frontBmp
									.getWidth());
				} else {
					bgBmp = Bitmap.createBitmap(frontBmp, 0, 0,
							frontBmp.getWidth(), frontBmp.getHeight());
				}

				try {

					// The background square is stretched to IMAGE_DIMENSION on each side before it
					// is filtered.
					bgBmp = Bitmap.createScaledBitmap(bgBmp,
							HomeActivity.IMAGE_DIMENSION, HomeActivity.IMAGE_DIMENSION,
							false);

					// Soften the square background: pixelate on old devices, blur otherwise
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						bgBmp = PixelateFilter.changeToPixelate(bgBmp, 20);
					} else {
						bgBmp = BlurFilter.blur(CustomGalleryActivity.this,
								bgBmp, 2);
					}
					// Fits the whole photo inside the square, with its long side equal to
					// IMAGE_DIMENSION.
					frontBmp = scaleFrontImage(frontBmp);

					Bitmap finalBitmap = Bitmap.createBitmap(
							HomeActivity.IMAGE_DIMENSION, HomeActivity.IMAGE_DIMENSION,
							Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(finalBitmap);

					if (frontBmp.getWidth() > frontBmp.getHeight()) { // landscape
						// The integer division happens before the float conversion. With D =
						// IMAGE_DIMENSION and a 4000x3000 source, the front is D by 3D/4 rounded
						// down, so it is drawn about D/8 below the top, and the blurred background
						// shows in equal bands above and below.
						float dist = (frontBmp.getWidth() - frontBmp
								.getHeight()) / 2;

						c.drawBitmap(bgBmp, 0, 0, null);
						c.drawBitmap(frontBmp, 0, dist, null);
					} else if (frontBmp.getHeight() > frontBmp.getWidth()) {
						// portrait

						float dist = (frontBmp.getHeight() - frontBmp
								.getWidth()) / 2;

						c.drawBitmap(bgBmp, 0, 0, null);
						c.drawBitmap(frontBmp, dist, 0, null);
					} else {
						// A square front fills the whole canvas, so the background is not drawn.
						c.drawBitmap(frontBmp, 0, 0, null);
					}

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Quality 100 JPEG; the bytes are appended rather than written to a file, so
					// the list follows allPaths order minus any skipped images.
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					HomeActivity.IMAGE_PATHS_LIST1.add(byteArray);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Drops this image's bitmaps and requests a collection before the next full-size
				// decode.
				exif = null;
				frontBmp = null;
				bgBmp = null;
				System.gc();
			}

			return null;

		}
	}

	/**
	 * Scales so the longer side equals IMAGE_DIMENSION and the shorter side keeps the aspect
	 * ratio, rounded down; multiplying before dividing keeps precision. With D = IMAGE_DIMENSION,
	 * 4000x3000 becomes D by (D*3000)/4000, 3000x4000 becomes (D*3000)/4000 by D, and a square
	 * becomes D by D.
	 */
	public Bitmap scaleFrontImage(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w > h) {
			h = (HomeActivity.IMAGE_DIMENSION * h) / w;
			w = HomeActivity.IMAGE_DIMENSION;
		} else if (w < h) {
			w = (HomeActivity.IMAGE_DIMENSION * w) / h;
			h = HomeActivity.IMAGE_DIMENSION;
		} else {
			w = HomeActivity.IMAGE_DIMENSION;
			h = HomeActivity.IMAGE_DIMENSION;
		}
		Bitmap rez = Bitmap.createScaledBitmap(bmp, w, h, false);
		return rez;
	}

	@Override
	public void onPause() {
		System.gc();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Same flow as the back button: the activity closes now if no interstitial shows.
		if (!WAMS.getInstance().showInterstitial(this, getString(R.string.Back), this)) {
			finish();
		}
	}

	@Override
	public void onInterstitialClose(String actionID) {
		// Only an ad opened with the Back action closes the activity; the match ignores case.
		if (actionID.equalsIgnoreCase(getString(R.string.Back))) {
			finish();
		}
	}

	/**
	 * The app-start callbacks need no handling on this screen.
	 */
	@Override
	public void onAppStartReady(boolean status) {

	}

	@Override
	public void onAppStartLoaded(int index, ProviderManager providerManager) {

	}

	@Override
	public void onAppStartAllFailed() {

	}

	@Override
	public void onWAMSBannerReady(String actionID) {
		// Replaces whatever the banner holder shows with the new banner; a null banner leaves the
		// holder unchanged.
		View Banner = WAMS.getInstance().addBanner(this,
				getString(R.string.Banner));
		if (Banner != null) {
			BannerLayout.removeAllViews();
			BannerLayout.addView(Banner);
		}
	}
}
