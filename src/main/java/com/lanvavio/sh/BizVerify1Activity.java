/*
 * First step of a verification flow, where the user supplies a profile photo. onCreate wires the
 * buttons to one shared click listener and starts PullThread, which fetches the profile through
 * ShowUserWS and hands the wrapped result to respHandler. The handler shows the current photo and
 * stops the flow when the verification state is pending or passed. Otherwise it sets next if a
 * real photo is already on file. A gallery pick or camera capture lands in onActivityResult, which
 * fills mContent and the preview; the next-step click then writes mContent to a new file and
 * uploads it with FileUploadTask, or, with no new bytes, moves on only if next is set.
 */
package com.lanvavio.sh;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BizVerify1Activity extends ActivityBase {

	private final Context context = this;
	private ImageView backBtnView;
	private TextView nextStepBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout highlightBoxView;
	private TextView highlightTextView;
	private Button viewbizBtnView;
	private ImageView userPhotoView;
	private Button userPhotoPicker1View;
	private Button userPhotoPicker2View;
	private LinearLayout homeTabsWrapView;
	private Handler respHandler;
	public ProgressDialog progressDialog;
	/**
	 * Raw bytes of the photo chosen or captured on this screen; null until onActivityResult reads
	 * one, and a non-null value makes the next-step click upload instead of skipping ahead.
	 */
	private byte[] mContent;

	/**
	 * Set true when the profile already holds a non-placeholder photo, or after a pick or capture
	 * returns RESULT_OK and its photo loads. It is consulted only when mContent is null.
	 */
	private boolean next = false;
	/**
	 * Width and height passed to loadZoomedImage and ImageUtil.zoomBitmap, so both the fetched
	 * profile photo and the local preview are sized to 150 by 150.
	 */
	private int PHOTO_WIDTH = 150;
	private int PHOTO_HEIGHT = 150;
	private Bitmap myBitmap;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int PICK_PHOTO_REQUEST = 0;
	private static final int TAKE_PHOTO_REQUEST = 1;
	/**
	 * Absolute path set by createImageFile; the upload and the cancelled-capture cleanup both read
	 * it.
	 */
	private String currentPhotoPath;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.userPhotoPicker1 == view.getId()) {
				pickAPhoto();
			} else if (R.id.userPhotoPicker2 == view.getId()) {
				takePhoto();
			} else if (R.id.nextStepBtn == view.getId()) {

				// New bytes take priority: they are uploaded even when next is already true from
				// an existing profile photo.
				if (mContent != null) {

					try {
						// Called for its side effect of pointing currentPhotoPath at a fresh
						// timestamped name; the returned File is not used.
						createImageFile();

						OutputStream output = new BufferedOutputStream(
								new FileOutputStream(currentPhotoPath));
						try {
							output.write(mContent);
						} finally {
							output.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					File f = new File(currentPhotoPath);
					if (!f.exists()) {
						Toast.makeText(BizVerify1Activity.this, "请选择照片.",
								Toast.LENGTH_SHORT).show();
						return;
					}
					uploadPhoto();
				} else {
					// Without new bytes, next alone decides whether the user may continue to step
					// two without uploading again.
					if (next == false) {
						Toast.makeText(BizVerify1Activity.this, "请上传照片",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(BizVerify1Activity.this,
								BizVerify2Activity.class);
						startActivity(intent);
						finish();
					}
				}

			} else if (R.id.refreshBtn == view.getId()) {
				// Opens a fresh instance of this screen, which reruns onCreate and the profile
				// fetch.
				Intent intent = new Intent(BizVerify1Activity.this,
						BizVerify1Activity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_verify_1);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		nextStepBtnView = (TextView) findViewById(R.id.nextStepBtn);
		nextStepBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		highlightBoxView = (RelativeLayout) findViewById(R.id.highlightBox);
		highlightTextView = (TextView) findViewById(R.id.highlightText);

		viewbizBtnView = (Button) findViewById(R.id.viewbizBtn);
		viewbizBtnView.setOnClickListener(activityListener);

		userPhotoView = (ImageView) findViewById(R.id.userPhoto);
		userPhotoPicker1View = (Button) findViewById(R.id.userPhotoPicker1);
		userPhotoPicker1View.setOnClickListener(activityListener);

		userPhotoPicker2View = (Button) findViewById(R.id.userPhotoPicker2);
		userPhotoPicker2View.setOnClickListener(activityListener);

		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

		// msg.what carries the decision, and the data bundle holds the user record as one string
		// of fields joined by LesConst.VALUE_SP. Any exception, such as a record with fewer than
		// 18 fields, ends in the DATA_UNLOADED message.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resDecision = msg.what;
					Bundle resData = msg.getData();

					if (resDecision == LesConst.YES) {
						nextStepBtnView.setVisibility(View.VISIBLE);
						scrollBoxView.setVisibility(View.VISIBLE);

						String user = resData.getString("user");
						if (!Utils.isNullOrEmpty(user)) {
							String[] params = user.split(LesConst.VALUE_SP);
							// Field 3 is a site-relative photo path, made absolute by prefixing
							// WEBSITE_ROOT.
							String userPhotoSrc = params[3];
							String userPhotoUrl = LesConst.WEBSITE_ROOT + userPhotoSrc;
							displayUserPhoto(userPhotoUrl);
							
							// Field 17 holds the verification state; a non-numeric value becomes
							// -1 and so falls through to the photo check.
							String verifyState = Utils.decodeUTF8(params[17]).trim();
							int validState = Utils.toIntValue(verifyState, -1);
							// States 0 and 1 both hide the next button and both pickers and return
							// early, so next stays false and the photo cannot be changed.
							if(validState == 0){
								nextStepBtnView.setVisibility(View.GONE);
								highlightTextView.setText("用户认证中，请稍候...");
								highlightBoxView.setVisibility(View.VISIBLE);
								userPhotoPicker1View.setVisibility(View.GONE);
								userPhotoPicker2View.setVisibility(View.GONE);
								return;
							}else if(validState == 1){
								nextStepBtnView.setVisibility(View.GONE);
								highlightTextView.setText("用户认证已通过");
								highlightBoxView.setVisibility(View.VISIBLE);
								userPhotoPicker1View.setVisibility(View.GONE);
								userPhotoPicker2View.setVisibility(View.GONE);
								return;
							}
							//用户如果上传了照片，则设置高亮，提示他直接进行下一步.
							if(userPhotoSrc.indexOf("image/blank_user_small.gif") == -1){
								next = true;
								highlightTextView.setText("照片已上传，可以直接进入下一步");
								highlightBoxView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						// A non-empty LOGGED_IN value in the failure bundle opens LoginActivity
						// with a tip extra instead of showing the failure box.
						String loggedIn = resData
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle data = new Bundle();
							data.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(BizVerify1Activity.this,
									LoginActivity.class);
							i.putExtras(data);
							startActivity(i);
							return;
						}

						loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// Started only after respHandler is assigned, since PullThread sends to it.
		new PullThread().start();
	}

	// pulls the profile data and passes it to respHandler
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			// If the request throws, pullData only logs it and msg is sent unwrapped, with its
			// default what of 0 and an empty data bundle.
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg) {

		try {
			// Runs on PullThread; MsgWrapper turns the raw reply into msg.what and the message's
			// data bundle.
			String result = new ShowUserWS().request(context, 0,
					LesConst.TOP_10);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void displayUserPhoto(String profilePhotoSrc) {
		loadZoomedImage(userPhotoView, profilePhotoSrc, PHOTO_WIDTH,
				PHOTO_HEIGHT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		ContentResolver resolver = getContentResolver();
		if (requestCode == PICK_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The chosen URI is read through the ContentResolver, and the whole stream is
				// buffered into mContent before decoding.
				Uri imgURI = intent.getData();
				try {
					mContent = readStream(resolver.openInputStream(Uri
							.parse(imgURI.toString())));
					// The full-size bytes stay in mContent for upload; only the decoded bitmap is
					// shrunk for the preview.
					myBitmap = getPicFromBytes(mContent, null);
					myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH,
							PHOTO_HEIGHT);
					userPhotoView.setImageBitmap(myBitmap);
					// next is set only after the preview succeeds; any failure before it shows a
					// load-failed toast instead.
					next = true;
				} catch (Exception e) {
					Toast.makeText(BizVerify1Activity.this, "照片加载失败.",
							Toast.LENGTH_SHORT).show();
				}
			} 
		}else if(requestCode == TAKE_PHOTO_REQUEST){
			if(resultCode == RESULT_OK){
				try{
					// With no output URI given, the camera returns a small thumbnail under the
					// "data" extra; it is re-encoded as JPEG at quality 100 so mContent has bytes
					// to upload.
					myBitmap = (Bitmap) intent.getExtras().get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
					mContent = baos.toByteArray();
					myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH,
							PHOTO_HEIGHT);
					userPhotoView.setImageBitmap(myBitmap);
					next = true;
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				// On a cancelled or failed capture, PictureUtil is asked to delete the file at
				// currentPhotoPath.
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}
		
	}
	
	/**
	 * Decodes the whole array with or without options; returns null for null bytes, and
	 * BitmapFactory itself returns null for bytes it cannot decode.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory
						.decodeByteArray(bytes, 0, bytes.length, opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closing the input even if a
	 * read throws; an empty stream gives an empty array.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = inStream.read(buffer)) != -1) {

				outputStream.write(buffer, 0, len);

			}
		} finally {
			inStream.close();
		}
		byte[] data = outputStream.toByteArray();

		outputStream.close();

		return data;

	}

	/**
	 * Any app that handles GET_CONTENT for openable images can answer, and its result returns
	 * under PICK_PHOTO_REQUEST.
	 */
	private void pickAPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICK_PHOTO_REQUEST);
	}
	
	private void takePhoto(){
		
		Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(photoPickerIntent, TAKE_PHOTO_REQUEST);
	
	}
	
	/**
	 * Only builds the path and stores it in currentPhotoPath; the caller's FileOutputStream
	 * creates the file. Names have one-second resolution, so two calls in the same second give the
	 * same path.
	 */
	@Override
	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp + ".jpg";
		File image = new File(PictureUtil.getAlbumDir(),
				imageFileName);
		currentPhotoPath = image.getAbsolutePath();

		return image;
	}

	private void uploadPhoto() {

		try {
			// Only the first argument, the file path, is read by doInBackground.
			new FileUploadTask().execute(currentPhotoPath, "0");
		} catch (Exception e) {
			Toast.makeText(this,
					getResources().getString(R.string.ACTION_FAILED),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the photo file on a worker thread, with progressDialog shown from before the post
	 * until the reply arrives.
	 */
	private class FileUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... path) {
			String filePath = path[0];
			File file = new File(filePath);
			String result = null;
			String apiUrl = LesConst.WEB_SERVICE_ROOT + "/ws/upd_user_photo";
			MessageHelper helper = new MessageHelper(BizVerify1Activity.this);
			// The reply string goes unchanged to onPostExecute.
			result = helper.sendPost(apiUrl, file);

			return result;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BizVerify1Activity.this,
					null, getResources().getString(R.string.DATA_POSTING));
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Only a reply of exactly "0" counts as success; any other reply, including null, just
			// dismisses the dialog and leaves the user here.
			if ("0".equals(result)) {
				Toast.makeText(BizVerify1Activity.this, "照片更新成功.",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(BizVerify1Activity.this,
						BizVerify2Activity.class);
				startActivity(intent);
			}
		}
	}
}
