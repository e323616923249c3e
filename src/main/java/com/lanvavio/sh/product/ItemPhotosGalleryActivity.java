/*
 * Shows a product's photos one at a time in a swipeable ViewFlipper and lets the user share, save
 * or favorite the photo on screen. onCreate reads the product id and start index, sets up gestures
 * and three handlers, then starts PullThread, whose pullData result reaches respHandler, which
 * builds one ImageView per photo URL through parsePhotos and parsePhotoInfo. Swipes and menu
 * choices go through pos and printCalculateInfo, which snapshots the visible photo into
 * currentPicUrl and currentPic. Share, download and favorite read that snapshot on background
 * threads and report back through their handlers.
 */
package com.lanvavio.sh.product;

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
import com.lanvavio.sh.webservice.endpoint.product.FavPhotoWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowProductPhotosWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品图片
 */
public class ItemPhotosGalleryActivity extends ActivityBase {

	/**
	 * 下载目录
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/sh/download/sh/";
	/**
	 * Alias for the activity, passed to the web service calls, the inflaters and URLImageGetter.
	 */
	private final Context context = this;
	/**
	 * Comes from the "pro_id" string extra with 0 passed as the fallback, and is resent unchanged
	 * on refresh.
	 */
	private long proId;
	/**
	 * Index of the photo shown first; it is also sent to the service as the offset and passed on
	 * again by the refresh button.
	 */
	private int start = 0;
	/**
	 * Zero-based index of the photo on screen, used by printCalculateInfo both as the title number
	 * and as the flipper child index.
	 */
	private int pos = 0;
	
	private RelativeLayout bannerBoxView;
	private ViewFlipper viewPagerView;

	private ImageView backBtnView;
	private TextView pageTitleView;
	private ImageView refreshBtnView;
	private LinearLayout opPicOptsBoxView;
	private LinearLayout photoGalleryView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	//弹出窗口
	private PopupWindow settingsWindow;
	private ListView settingsOptItemsView;
	private String[] settingsOptItemList;

	/**
	 * Absolute photo URLs in response order, or null until a non-empty response is parsed; onFling
	 * and printCalculateInfo treat null as no photos.
	 */
	private List<String> photoList = null;
	/**
	 * The URL and bitmap of the last photo printCalculateInfo captured; sharing and favoriting use
	 * the URL, downloading uses the bitmap.
	 */
	private String currentPicUrl = null;
	private Bitmap currentPic = null;
	
	GestureDetector gDetector = null; //手势

	/**
	 * Each handler receives the Message that a worker thread built and turns its what code into UI
	 * changes or a toast.
	 */
	private Handler respHandler;
	private Handler downloadPhotoHandler;
	private Handler addPhotoToFavHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_photo_gallery);

		Intent intent = getIntent();
		if (intent != null) {
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
			start = Utils.toIntValue(intent.getStringExtra("start"), 0);
			// pos starts equal to start, so the first title after loading reads start + 1.
			pos = start;
		}

		//加载组件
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

		// 实现图片的手势处理
		this.gDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
					// 滑屏处理事件
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						//不超过一张图片不处理
						if(photoList == null || photoList.size() <= 1) {
							// With zero or one photo, flings are not consumed, so nothing moves
							// and pos stays put.
							return false;
						}

						// A fling that ends left of where it began moves forward; pos wraps from
						// the last index to 0 as the flipper does, e.g. with 3 photos and pos 2,
						// showNext brings back child 0 and pos becomes 0.
						if (e1.getX() > e2.getX()) {
							viewPagerView.setInAnimation(getApplicationContext(),R.anim.push_right_in);
							viewPagerView.setOutAnimation(getApplicationContext(),R.anim.push_right_out);
							viewPagerView.showNext();
							
							if(photoList != null && pos < photoList.size() - 1) {
								pos ++;
							}
							else {
								pos = 0;
							}
							
							printCalculateInfo();
						} else if (e1.getX() < e2.getX()) {
							viewPagerView.setInAnimation(getApplicationContext(),R.anim.push_left_in);
							viewPagerView.setOutAnimation(getApplicationContext(),R.anim.push_left_out);
							viewPagerView.showPrevious();
							
							// Moving back from the first photo wraps to the last, e.g. with 4
							// photos pos goes from 0 to 3.
							if(pos > 0) {
								pos --;
							}
							else {
								pos = photoList.size() - 1;
							}
							
							printCalculateInfo();
						} else {
							// A fling with no horizontal travel is not consumed and changes
							// nothing.
							return false;
						}
						
						return true;
					}

					// 屏幕上的单击事件
					public boolean onSingleTapUp(MotionEvent e) {
						// A tap only toggles the title banner; returning false leaves the event
						// unconsumed.
						if(bannerBoxView.getVisibility() == View.VISIBLE) {
							bannerBoxView.setVisibility(View.INVISIBLE);
						}
						else {
							bannerBoxView.setVisibility(View.VISIBLE);
						}
						
						return false;
					}

					// 此处仅处理在屏幕上的双击事件
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles the flipper's automatic slideshow on and off.
						if(viewPagerView.isFlipping()) {
							viewPagerView.stopFlipping();
						}
						else {
							viewPagerView.startFlipping();
						}
						
						return true;
					}

					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					public void onLongPress(MotionEvent e) {
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onShowPress(MotionEvent e) {
					}
				});

		//data handler
		respHandler = new MessageHandler() {
			// Hides the loading box first, then either builds the gallery or shows the failure box
			// with a reason; any exception while building also ends in the DATA_UNLOADED failure
			// box.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int responseCode = msg.what;
					Bundle data = msg.getData();

					// A YES code with an empty "pro_photos" string counts as no data rather than
					// as a connection problem.
					if(responseCode == LesConst.YES) {
						String photosResponse = data.getString("pro_photos");

						if(Utils.isNullOrEmpty(photosResponse)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else {
							parsePhotos(photosResponse);
							// The jump to start must follow parsing, because the flipper has no
							// children until parsePhotoInfo adds them.
							viewPagerView.setDisplayedChild(start);
							printCalculateInfo();
						}
					}
					else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Started only after respHandler is assigned, since the thread posts its result to that
		// field.
		new PullThread().start();

		//handler of download photo
		downloadPhotoHandler = new MessageHandler() {
			// Success shows the res_msg text from the save thread; any other code shows the
			// generic connection message instead.
			public void handleMessage(Message msg) {

				int responseCode = msg.what;
				Bundle data = msg.getData();
				String respMsg = data.getString("res_msg");

				try {
					// respMsg is read before the try so the catch branch can still show it.
					if (responseCode == LesConst.YES) {
						Toast.makeText(ItemPhotosGalleryActivity.this, respMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(ItemPhotosGalleryActivity.this, ItemPhotosGalleryActivity.this.getResources().
								getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ItemPhotosGalleryActivity.this, respMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};

		//handler of add photo to fav
		addPhotoToFavHandler = new MessageHandler() {
			// Only the what code is checked: YES shows FAV_SUCCEED, anything else
			// CONN_NOT_AVAILABLE, and an exception FAV_FAILED.
			public void handleMessage(Message msg) {
				try {
					int responseCode = msg.what;

					if (responseCode == LesConst.YES) {
						Toast.makeText(
								ItemPhotosGalleryActivity.this,
								ItemPhotosGalleryActivity.this.getResources()
										.getString(R.string.FAV_SUCCEED),
								Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(ItemPhotosGalleryActivity.this,
								ItemPhotosGalleryActivity.this.getResources()
										.getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(
							ItemPhotosGalleryActivity.this,
							ItemPhotosGalleryActivity.this.getResources()
									.getString(R.string.FAV_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 从网络中获取数据
	 *
	 * @param message
	 */
	private void pullData(Message message) {

		// Runs on PullThread and asks for at most LesConst.TOP_100 photos beginning at start; on
		// any exception the trace is printed and the message is left as created, so respHandler
		// still gets it.
		try {
			ShowProductPhotosWS ws = new ShowProductPhotosWS();
			String photosStr = ws.request(context, proId, start, LesConst.TOP_100);
			MsgWrapper.wrap(photosStr, message);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析图片
	 *
	 * @param photosStr
	 */
	private void parsePhotos(String photosStr) {

		// An empty response only shows a toast and leaves photoList and the flipper untouched.
		if(Utils.isNullOrEmpty(photosStr)) {
			Toast.makeText(this, getResources().getString(R.string.no_photos), Toast.LENGTH_SHORT).show();
		}
		else {
			photoList = new ArrayList<String>();
			// String.split treats LesConst.OBJECT_SP as a regular expression; each resulting piece
			// is a path relative to LesConst.WEBSITE_ROOT, so pieces "a.jpg" and "b.jpg" become
			// WEBSITE_ROOT + "a.jpg" and WEBSITE_ROOT + "b.jpg".
			String[] photoParagraphs = photosStr.split(LesConst.OBJECT_SP);

			for(String photoStr : photoParagraphs) {
				photoList.add(LesConst.WEBSITE_ROOT + photoStr);
			}

			// The same pieces in the same order become flipper children, so child i shows
			// photoList entry i, which pos relies on.
			parsePhotoInfo(photoParagraphs);
		}
	}

	/**
	 * 对真实的图片进行解析和异步加载
	 * 
	 * @param photoParagraphs
	 */
	private void parsePhotoInfo(String[] photoParagraphs) {
		String photoInfo = null;
		String link = null;

		for (int i = 0; i < photoParagraphs.length; i++) {
			photoInfo = photoParagraphs[i];

			if (photoInfo != null) {
				link = LesConst.WEBSITE_ROOT + photoInfo;
				ImageView imageView = (ImageView) View.inflate(context, R.layout.photo_gallery_item, null);
				// The tag keeps the absolute URL so printCalculateInfo can recover it from the
				// view.
				imageView.setTag(link);
				viewPagerView.addView(imageView);
				loadGalleryImage(imageView, link);
			}
		}
	}
	
	/**
	 * Sets the title to "pos+1 / size", e.g. pos 2 of 5 photos reads "3 / 5", then captures the
	 * URL and drawing-cache bitmap of child pos for the menu actions.
	 */
	private void printCalculateInfo() {
		try {
			// Without a list the size shows as 1 so the title still has a total.
			int size = photoList == null ? 1 : photoList.size();
			pageTitleView.setText((pos+1) + " / " + size);

			// getChildAt returns null for an index outside the children, in which case the
			// previous snapshot is kept.
			ImageView picture = (ImageView) viewPagerView.getChildAt(pos);
			if(picture != null) {
				picture.buildDrawingCache();
				//保存当前图片的信息
				currentPicUrl = (String) picture.getTag();
				currentPic = picture.getDrawingCache();
			}
		}
		catch(Exception e) {
			Toast.makeText(ItemPhotosGalleryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 弹出屏幕底部的属性窗口
	 */
	private void popupSettings() {
		// The option labels come from the pic_settings_items array, whose order must match the
		// indices handled in picOptClickListener.
		final String[] optList = getResources().getStringArray(R.array.pic_settings_items);
		View popupDlg = LayoutInflater.from(context).inflate(R.layout.popup_opts, null);

		//避免反复初始化
		if (settingsWindow == null) {
			// Only the first call builds the list and window; later calls reuse them and the
			// freshly inflated popupDlg goes unused.
			settingsOptItemsView = (ListView) popupDlg.findViewById(R.id.popupOptItems);
			settingsOptItemsView.setOnItemClickListener(picOptClickListener);
			settingsOptItemList = optList;
			settingsOptItemsView.setAdapter(new SettingsOptItemsAdapter());

			//创建窗口对象，初始化窗口的长宽以及窗口内容项目
			settingsWindow = new PopupWindow(popupDlg, 240, ViewGroup.LayoutParams.WRAP_CONTENT);

			//设置窗口背景
			settingsWindow.setBackgroundDrawable(new BitmapDrawable());

			// 设置PopuWindow能否获取到焦点,非全屏情况下可以设置为true，全屏情况下需要设置为false
			settingsWindow.setFocusable(true);
			// Together with the background drawable set above, this lets a touch outside the
			// window dismiss it.
			settingsWindow.setOutsideTouchable(true);
		}

		// Drops the window below the options button, shifted 165 pixels to the left and not moved
		// vertically.
		settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
		settingsWindow.update();
	}

	/**
	 * 选中设置项
	 */
	private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {

		// The pos parameter here is the clicked row and hides the pos field; 0 shares, 1 saves and
		// 2 favorites, matching the order of pic_settings_items.
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			if (pos == 0) { //分享
				settingsWindow.dismiss();
				URLImageGetter imageGetter = new URLImageGetter(context);
				// getDrawable returns null at once; the image is fetched in the background and
				// sharing starts from onPostExecute.
				imageGetter.getDrawable(currentPicUrl);
			}
			else if (pos == 1) { //下载
				settingsWindow.dismiss();
				// Refreshes the snapshot first so the saved bitmap is the one now on screen.
				printCalculateInfo();
				new Thread(saveFileRunnable).start();
			}
			else if (pos == 2) { //收藏
				settingsWindow.dismiss();
				// Favorites need a logged-in user; otherwise the login popup is shown with a null
				// argument.
				if (AppConst.userState.isLoggedIn()) {
					favPhoto();
				}
				else {
					//提示并登录
					popupLoginWindow(null);
				}
			}
		}
	};

	/**
	 * 下载图片线程
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Writes the current snapshot under a name from PictureUtil.createImageFile, which
				// saveFile appends to ALBUM_PATH.
				saveFile(currentPic, PictureUtil.createImageFile());
				Message msg = new Message();
				msg.what = LesConst.YES;
				// On success the toast text names the save directory; any exception sends NO with
				// the DOWNLOAD_FAILED text.
				msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
				downloadPhotoHandler.sendMessage(msg);
			}
			catch (Exception e) {
				Message msg = new Message();
				msg.what = LesConst.NO;
				msg.getData().putString(
						"res_msg",
						ItemPhotosGalleryActivity.this.getResources()
								.getString(R.string.DOWNLOAD_FAILED));
				downloadPhotoHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 收藏
	 */
	private void favPhoto() {

		new Thread() {
			public void run() {
				FavPhotoWS ws = new FavPhotoWS();
				// The service gets currentPicUrl as it stands when the thread runs, and the
				// wrapped reply goes to addPhotoToFavHandler.
				String defMsg = ws.request(context, currentPicUrl);
				Message msg = new Message();
				MsgWrapper.wrap(defMsg, msg);
				addPhotoToFavHandler.sendMessage(msg);
			}
		}.start();
	}

	public void saveFile(Bitmap bm, String fileName) throws IOException {

		// Missing parent directories are created before the file is opened.
		File dirFile = new File(ALBUM_PATH);

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// saved stays false if compress or flush throws, so the finally block deletes the partial
		// file after closing it; the exception still reaches the caller.
		boolean saved = false;
		try {
			// JPEG at quality 80 out of 100.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);

			bos.flush();
			saved = true;
		}
		finally {
			bos.close();
			if (!saved) {
				myCaptureFile.delete();
			}
		}
	}

	/**
	 * 分享到其他应用程序
	 *
	 * @param drawable 图片
	 */
	private void shareTo(Drawable drawable) {
		// The same app-name subject goes into the text, the sms_body and the Kdescription extras.
		String subject = getResources().getString(R.string.app_name) + "图片分享 ";
		String msgBody = subject;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
		sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
		sendIntent.putExtra("sms_body", msgBody);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra("Kdescription", subject);

		sendIntent.setType("image/*");

		try {
			Bitmap b = ImageUtil.drawableToBitmap(drawable);

			// ByteArrayOutputStream plays the role of buffer here
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// converting bitmap to PNG bytes
			b.compress(Bitmap.CompressFormat.PNG, 0, stream);
			// For PNG the quality argument is ignored, so the bytes are lossless.
			byte[] byteArray = stream.toByteArray();

			// write the bytes to an image file to attach to the share intent
			File file = createImageFile();
			FileOutputStream fileOut = new FileOutputStream(file);
			fileOut.write(byteArray);
			fileOut.close();
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			// Any failure while converting, writing or launching only prints a trace, and no
			// chooser appears.
			startActivity(Intent.createChooser(sendIntent, "分享图片"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用来处理手机上自带的设置键,不是界面上的设置
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//唤醒手机自带的设置键时，弹出设置窗口
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the same popup as the options button, and the event still goes on
			// to the superclass.
			popupSettings();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity goes to the gesture detector, whose result decides
		// if it was consumed.
		return gDetector.onTouchEvent(event);
	}
	
	/**
	 * 请求Activity事件处理
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if (R.id.backBtn == v.getId()) { //返回
				back();
			}
			else if (R.id.refreshBtn == v.getId()) { //刷新
				// Refresh starts a fresh instance with the same pro_id and start, which runs
				// onCreate and the fetch again.
				Bundle extra = new Bundle();
				extra.putString("pro_id", "" + proId);
				extra.putString("start", "" + start);
				Intent intent = new Intent(ItemPhotosGalleryActivity.this, ItemPhotosGalleryActivity.class);
				intent.putExtras(extra);
				ItemPhotosGalleryActivity.this.startActivity(intent);
			}
			else if (R.id.opPicOptsBox == v.getId()) { //弹出窗口
				popupSettings();
			}
		}
	};
	
	/**
	 * 从网络中获取数据
	 */
	class PullThread extends Thread {
		
		/**
		 * Fetches on this thread and always posts the message, filled or not, to respHandler.
		 */
		public void run() {
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}
	
	/**
	 * Used only to fetch the current photo for sharing, not to render HTML.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		TextView textView;
		Context context;

		public URLImageGetter(Context ctx) {
			context = ctx;
		}

		public Drawable getDrawable(String url) {
			new ImageGetterAsyncTask().execute(url);
			return null;
		}

		/**
		 * Bounds are the display width by three quarters of it, e.g. a 1080-pixel-wide screen
		 * gives 1080 x 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int _w = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int _h = _w * 3 / 4;
			return new Rect(0, 0, _w, _h);
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				String source = params[0];
				return fetchDrawable(source);
			}

			/**
			 * Downloads and decodes the URL, converts it to a bitmap, runs maxZoom and wraps it
			 * again; any exception returns null so onPostExecute skips sharing.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				InputStream is = null;
				try {
					URL url = new URL(urlString);
					is = url.openStream();
					drawable = Drawable.createFromResourceStream(
							context.getResources(), null, is, "", null);

					Bitmap image = ImageUtil.drawableToBitmap(drawable);// 得到bitmap

					maxZoom(image);
					drawable = new BitmapDrawable(getResources(), image);
				}
				catch (Exception e) {
					return null;
				}
				finally {
					// The stream is closed on both success and failure, and a close error is
					// ignored.
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException ignored) {
						}
					}
				}
				// 限定大小
				Rect rect = getDefaultImageBounds(context);
				int _maxW = rect.width();
				int _maxH = rect.height();
				double _w = drawable.getIntrinsicWidth();
				double _h = drawable.getIntrinsicHeight();
				// Each ratio says how many times the image exceeds the bounds in that dimension.
				double _autoWidthHeight = _w / _maxW;// 如果自动在屏幕展示的高和宽都应该以比例大一些，才能在屏幕中都展示好
				double _heightWidth = _h / _maxH;
				// The larger ratio wins so both sides fit, e.g. 2160 x 1080 in 1080 x 810 gives
				// ratios 2 and 1.33, scale 2 and bounds 1080 x 540.
				double _inScale = (_autoWidthHeight > _heightWidth) ? _autoWidthHeight
						: _heightWidth;// 合适的比例
				// Images already inside the bounds are never enlarged; 500 x 300 keeps scale 1 and
				// its own size.
				if (_inScale < 1) {
					_inScale = 1;
				}
				drawable.setBounds(0, 0, (int) (_w / _inScale),
						(int) (_h / _inScale));
				return drawable;
			}
		}
	}
	
	/**
	 * 设置项的适配器
	 * 
	 * @category setting popup adapter
	 */
	private final class SettingsOptItemsAdapter extends BaseAdapter {
		
		/**
		 * Backed by settingsOptItemList, which popupSettings assigns before setting the adapter.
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a ViewHolder in their tag; recycled rows reuse it, so findViewById runs
			// once per row view.
			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(context);
				convertView = li.inflate(R.layout.popup_opt_item, null);
				ViewHolder vh = new ViewHolder();
				vh.popupOptItem = (TextView) convertView.findViewById(R.id.popupOptItem);
				// The text is set for new rows here and for recycled rows below.
				vh.popupOptItem.setText(settingsOptItemList[position]);
				convertView.setTag(vh);
			}
			else {
				((ViewHolder) convertView.getTag()).popupOptItem.setText(settingsOptItemList[position]);
			}
			
			return convertView;
		}

		/**
		 * Holds the row's text view so recycled rows skip the lookup.
		 */
		private final class ViewHolder {
			TextView popupOptItem;
		}
		
	}	 

}
