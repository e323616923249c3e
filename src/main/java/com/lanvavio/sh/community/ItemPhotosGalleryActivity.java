/*
 * Shows a product's photos full-screen, one per child of a ViewFlipper. onCreate reads the product
 * id and start index from the intent, then runs the photo web-service call on a background thread;
 * respHandler turns the JSON reply into one ImageView per photo and shows the child at the start
 * index. Fling gestures move the flipper and keep `pos` in step with it, and printCalculateInfo
 * then records the visible photo's URL and bitmap in currentPicUrl and currentPic. The options
 * popup shares, saves or favorites that recorded photo, and each background job reports back
 * through its own Handler as a toast.
 */
package com.lanvavio.sh.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemPhotosWS;
import com.lanvavio.sh.webservice.endpoint.product.FavPhotoWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemPhotosGalleryActivity extends ActivityBase {
	/**
	 * Directory that saveFile writes into, also quoted in the save-success toast; it is built
	 * once, when the class loads, from the external storage root.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/sh/download/sh/";
	private final Context context = this;
	private RelativeLayout bannerBoxView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout photoGalleryView;
	private ViewFlipper viewPagerView;
	private LinearLayout opPicOptsBoxView;
	private long proId;
	/**
	 * `start` is the index sent to the web service, the child shown first, and the value passed on
	 * by refresh. `pos` is the index currently shown and is changed only by flings.
	 */
	private int start = 0;
	private int pos = 0;
	private List<String> photoList = null;
	private PopupWindow settingsWindow;
	private String[] settingsOptItemList;
	private ListView settingsOptItemsView;
	/**
	 * Both fields are set only by printCalculateInfo. Share and favorite use the URL, and save
	 * uses the bitmap.
	 */
	private String currentPicUrl = null;
	private Bitmap currentPic = null;

	GestureDetector gDetector = null;

	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler addPhotoToFavHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_item_photo_gallery);

		// get param
		Intent intent = this.getIntent();
		if (intent != null) {
			// Extras arrive as strings and are converted with 0 given as the default.
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
			start = Utils.toIntValue(intent.getStringExtra("start"), 0);
			// `pos` begins equal to `start`, so the title matches the child selected by
			// setDisplayedChild(start).
			pos = start;
		}

		// init views
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		photoGalleryView = (LinearLayout) findViewById(R.id.photoGallery);
		viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);
		opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
		opPicOptsBoxView.setOnClickListener(activityListener);

		// Gesture detection
		gDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Flings are ignored before the photos load or when there is only one
						// photo, and false is returned.
						if (photoList != null && photoList.size() > 1) {
							// A finger moving right to left advances. `pos` wraps from the last
							// index to 0, just as showNext wraps; with 5 photos, pos 4 becomes 0.
							if (e1.getX() > e2.getX()) { // left
								viewPagerView
										.setInAnimation(getApplicationContext(),
												R.anim.push_right_in);
								viewPagerView
										.setOutAnimation(
												getApplicationContext(),
												R.anim.push_right_out);
								viewPagerView.showNext();
								if (photoList != null
										&& pos < photoList.size() - 1) {
									pos = pos + 1;
								} else {
									pos = 0;
								}
								// Called after `pos` changes, so the title and the recorded
								// current photo follow the new child.
								printCalculateInfo();
								return true;
							} else if (e1.getX() < e2.getX()) { // right
								viewPagerView
										.setInAnimation(getApplicationContext(),
												R.anim.push_left_in);
								viewPagerView
										.setOutAnimation(
												getApplicationContext(),
												R.anim.push_left_out);
								viewPagerView.showPrevious();
								if (pos > 0) {
									pos = pos - 1;
								} else {
									pos = photoList.size() - 1;
								}
								printCalculateInfo();
								return true;
							}
						}
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A single tap toggles the banner. INVISIBLE keeps its layout space, so
						// the photo does not shift.
						if (bannerBoxView.getVisibility() == View.VISIBLE) {
							bannerBoxView.setVisibility(View.INVISIBLE);
						} else {
							bannerBoxView.setVisibility(View.VISIBLE);
						}
						return false;
					}

					public boolean onDoubleTap(MotionEvent e) {
						if (viewPagerView.isFlipping()) {
							viewPagerView.stopFlipping();
						} else {
							viewPagerView.startFlipping();
						}
						return true;
					}
				});

		// init handlers
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first, whatever the outcome.
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode = msg.what;
					Bundle data = msg.getData();
					if (resultCode == LesConst.YES) {
						// The reply's "pro_photos" entry is the JSON array string that parsePhotos
						// expects.
						String photoLarge = data.getString("pro_photos");
						if (Utils.isNullOrEmpty(photoLarge)) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							parsePhotos(photoLarge);
							// The children must exist before this call, so it comes after
							// parsePhotos has added them.
							viewPagerView.setDisplayedChild(start);
							printCalculateInfo();
						}
					} else {
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Started only after respHandler is assigned, because the thread posts its result to it.
		PullThread pullThread = new PullThread();
		pullThread.start();

		downloadPhotoHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				int resultCode = msg.what;
				Bundle data = msg.getData();
				// The tip is read before the try so that the catch block can still show it. Every
				// branch shows the same toast.
				String tip = data.getString("res_msg");
				try {
					if (resultCode == LesConst.YES) {
						Toast.makeText(ItemPhotosGalleryActivity.this, tip,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								tip,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemPhotosGalleryActivity.this, tip,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addPhotoToFavHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resultCode = msg.what;
					if (resultCode == LesConst.YES) {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								getResources().getString(R.string.FAV_SUCCEED),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ItemPhotosGalleryActivity.this,
							getResources().getString(R.string.FAV_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.refreshBtn == view.getId()) { 
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId + "");
				bundle.putString("start", start + "");
				Intent intent = new Intent(ItemPhotosGalleryActivity.this, ItemPhotosGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent); 
			} else if (R.id.opPicOptsBox == view.getId()) {
				popupSettings();
			}
		}
	};

	// pull data from ws
	private void pullData(Message msg) {
		try {
			ShowItemPhotosWS ws = new ShowItemPhotosWS();
			String result = ws.request(context, proId, start,
					LesConst.TOP_100);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the network request off the UI thread and always posts msg, whether filled or not.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	// parse photos
	private void parsePhotos(String photoSrc) throws JSONException {
		// For each array element, the "url" value prefixed with WEBSITE_ROOT goes into photoList.
		// parsePhotoInfo builds one view per element in the same order, so list index i matches
		// flipper child i. An element without "url" throws JSONException before anything is added.
		if (Utils.isNullOrEmpty(photoSrc)) {
			Toast.makeText(this, getResources().getString(R.string.no_photos),
					Toast.LENGTH_SHORT).show();
		} else {
			photoList = new ArrayList<String>();
			JSONArray photoArr = new JSONArray(photoSrc);
			String[] photos = new String[photoArr.length()];
			for (int i = 0; i < photos.length; i++) {
				photos[i] = photoArr.getJSONObject(i).getString("url");
			}

			for (String s : photos) {
				String photo = LesConst.WEBSITE_ROOT + s;
				photoList.add(photo);
			}

			parsePhotoInfo(photos);
		}
	}

	private void parsePhotoInfo(String[] photos) {
		for (int i = 0; i < photos.length; i++) {
			String url = LesConst.WEBSITE_ROOT + photos[i];
			ImageView imageView = (ImageView) View.inflate(context,
					R.layout.photo_gallery_item, null);
			// The tag keeps the full URL so that printCalculateInfo can read it back for share and
			// favorite.
			imageView.setTag(url);
			viewPagerView.addView(imageView);

			// load image
			loadGalleryImage(imageView, url);
		}
	}

	private void printCalculateInfo() {
		try {
			// The count falls back to 1, so before the data loads the title reads "1 / 1".
			int count = (photoList == null) ? 1 : photoList.size();
			pageTitleView.setText((pos + 1) + " / " + count);

			// refresh current pic
			ImageView imageView = (ImageView) viewPagerView.getChildAt(pos);
			if (imageView != null) {
				// The drawing cache holds what the view shows right now; if its image has not
				// loaded yet, that state is what gets captured.
				imageView.buildDrawingCache();
				currentPicUrl = (String) imageView.getTag();
				currentPic = imageView.getDrawingCache();
			}
		} catch (Exception e) {
			Toast.makeText(this,
					getResources().getString(R.string.DATA_UNLOADED),
					Toast.LENGTH_SHORT).show();
		}
	}

	private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			// Positions follow the order of R.array.pic_settings_items: 0 shares, 1 saves, 2
			// favorites. Sharing returns at once; the download and shareTo happen in
			// ImageGetterAsyncTask.
			if (position == 0) {
				settingsWindow.dismiss();
				URLImageGetter p = new URLImageGetter(context);
				p.getDrawable(currentPicUrl);
			} else if (position == 1) {
				settingsWindow.dismiss();
				// The current view is captured again just before saving, so the saved bitmap is
				// the one on screen.
				printCalculateInfo();
				new Thread(saveFileRunnable).start();
			} else if (position == 2) {
				settingsWindow.dismiss();
				// favorite
				if (AppConst.userState.isLoggedIn()) {
					favPhoto();
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * The window, list and adapter are created on the first call only and reused afterwards. The
	 * fixed 240 px width and the -165 x offset place the popup left of the options box.
	 */
	private void popupSettings() {
		String[] settingsOptItemArray = getResources().getStringArray(
				R.array.pic_settings_items);
		View settingsLayout = LayoutInflater.from(context).inflate(R.layout.popup_opts, null);

		if (settingsWindow == null) {
			settingsOptItemsView = (ListView) settingsLayout
					.findViewById(R.id.popupOptItems);
			settingsOptItemsView.setOnItemClickListener(picOptClickListener);

			settingsOptItemList = settingsOptItemArray;
			SettingsOptItemsAdapter adapter = new SettingsOptItemsAdapter();
			settingsOptItemsView.setAdapter(adapter);

			// build the window
			settingsWindow = new PopupWindow(settingsLayout, 240,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that touches outside the popup can dismiss it.
			settingsWindow.setBackgroundDrawable(new BitmapDrawable());
			settingsWindow.setFocusable(true);
			settingsWindow.setOutsideTouchable(true);
		}

		// display the popup window in specified position
		settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		settingsWindow.update();
	}

	// fav photo
	private void favPhoto() {
		// currentPicUrl is read when the thread runs, and the wrapped result is posted to
		// addPhotoToFavHandler.
		new Thread() {
			public void run() {
				// request favorite
				FavPhotoWS favPhotoWS = new FavPhotoWS();
				String result = favPhotoWS.request(context, currentPicUrl);

				// feedback
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				addPhotoToFavHandler.sendMessage(msg);
			}
		}.start();
	}

	// save file
	private Runnable saveFileRunnable = new Runnable() {
		public void run() {
			try {
				// The name from PictureUtil.createImageFile is appended to ALBUM_PATH by saveFile.
				saveFile(currentPic, PictureUtil.createImageFile());

				Message msg = new Message();
				msg.what = LesConst.YES;
				Bundle data = msg.getData();
				data.putString("res_msg", "图片已保存到" + ALBUM_PATH);
				downloadPhotoHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = LesConst.NO;
				Bundle data = msg.getData();
				data.putString("res_msg",
						getResources().getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * The file stream is opened before compressing, so a failure leaves a file behind. The `saved`
	 * flag lets `finally` delete that partial or empty file, and close runs in every case. If
	 * mkdirs fails, opening the stream throws.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		boolean saved = false;
		try {
			// JPEG at quality 80, written through the buffered stream and flushed before the file
			// counts as saved.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			saved = true;
		} finally {
			bos.close();
			if (!saved) {
				myCaptureFile.delete();
			}
		}
	}

	protected class URLImageGetter implements Html.ImageGetter {
		TextView textView;
		Context context;

		public URLImageGetter(Context ctx) {
			context = ctx;
		}

		/**
		 * Always returns null. The drawable is produced asynchronously and passed to shareTo, not
		 * returned.
		 */
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			@Override
			protected void onPostExecute(Drawable result) {
				// A null result means the fetch failed, and nothing is shared.
				if (result != null) {
					shareTo(result);
				}
			}

			/**
			 * Decodes the stream at the URL, converts it to a bitmap, runs maxZoom on it and wraps
			 * it in a drawable; any exception returns null. The bounds are then scaled to fit a
			 * 4:3 box the width of the screen, never enlarged.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable;
				try {
					URL url = new URL(urlString);
					Bitmap bitmap = ImageUtil
							.drawableToBitmap(Drawable
									.createFromResourceStream(
											context.getResources(), null,
											url.openStream(), "", null));
					maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}

				Rect r = getDefaultImageBounds(context);
				int w = r.width();
				int h = r.height();
				double sw = ((double) drawable.getIntrinsicWidth()) / w;
				double sh = ((double) drawable.getIntrinsicHeight()) / h;

				// The larger ratio decides the scale. For a 1080 px screen the box is 1080x810, so
				// a 2160x1080 image gives sw 2.0 and sh 1.33, scale 2, and bounds of 1080x540.
				double scale = sw > sh ? sw : sh;
				if (scale < 1)
					scale = 1;

				drawable.setBounds(0, 0,
						(int) (drawable.getIntrinsicWidth() / scale),
						(int) (drawable.getIntrinsicHeight() / scale));
				return drawable;
			}
		}

		public Rect getDefaultImageBounds(Context c) {
			int w = ((Activity) c).getWindowManager().getDefaultDisplay()
					.getWidth();
			// Integer arithmetic: a width of 1080 gives 810. The cast requires the context to be
			// an Activity, which is true of the `context` passed here.
			int h = w * 3 / 4;
			return new Rect(0, 0, w, h);
		}
	}

	/**
	 * Encodes the image as PNG, where the quality argument 0 has no effect, writes it to a file
	 * from createImageFile, and attaches that file as EXTRA_STREAM to a chooser. Any failure is
	 * only printed, and nothing is shown to the user.
	 */
	private void shareTo(Drawable image) {
		String msgTitle = getResources().getString(R.string.app_name) + "图片分享 ";

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
		sendIntent.putExtra(Intent.EXTRA_TEXT, msgTitle);
		sendIntent.putExtra("sms_body", msgTitle);
		sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra("Kdescription", msgTitle);
		sendIntent.setType("image/*");

		// put the image into the intent.
		try {
			Bitmap bitmap = ImageUtil.drawableToBitmap(image);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] bitmapData = baos.toByteArray();

			File f = createImageFile();
			FileOutputStream fosshareimg = new FileOutputStream(f);
			fosshareimg.write(bitmapData);
			fosshareimg.close();
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

			startActivity(Intent.createChooser(sendIntent, "分享图片"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// adapter
	private final class SettingsOptItemsAdapter extends BaseAdapter {
		/**
		 * settingsOptItemList is assigned in popupSettings before this adapter is created, so it
		 * is never null here.
		 */
		public int getCount() {
			return settingsOptItemList.length;
		}

		public Object getItem(int position) {
			return settingsOptItemList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;

			// Rows are inflated once and reused afterwards, with their TextView cached in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.popup_opt_item, null);
				holder = new ViewHolder();

				holder.popupOptItem = (TextView) convertView
						.findViewById(R.id.popupOptItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.popupOptItem.setText(settingsOptItemList[position]);

			return convertView;
		}

		private final class ViewHolder {
			TextView popupOptItem;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the same popup, and the event is still passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupSettings();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the activity receives goes to the gesture detector, and its result is
		// returned unchanged.
		if (gDetector.onTouchEvent(event)) {
			return true;
		} else {
			return false;
		}
	}
}
