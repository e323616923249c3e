/*
 * Shows one photo of the community item being edited, full screen, and lets the user delete it.
 * onCreate reads which photo to show from the intent and draws either a local file from the shared
 * edit state or a remote image by URL. It wires one click listener to every control. Deleting a
 * local photo edits the shared state directly and reopens AddItemActivity; deleting a remote photo
 * runs RemoveItemPhotoWS on a worker thread, whose reply reaches postHandler, which updates the
 * state and navigates or reports the failure.
 */
package com.lanvavio.sh.community;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.community.RemoveItemPhotoWS;
import com.lanvavio.state.CommunityItemEditState;

public class EditItemPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;
	/**
	 * Shared edit state held in AppConst, so removals made here are seen by AddItemActivity when
	 * it is started again.
	 */
	private CommunityItemEditState proEditState = AppConst.communityItemEditState;
	private String proId = null;
	private String picTag = null;
	private String picUrl = null;
	/**
	 * Zero-based index of the shown photo; it sets the page title and is the index removed on
	 * delete.
	 */
	private int pos = 0;
	private ImageView backBtnView;
	private RelativeLayout backBtnBoxView;
	private RelativeLayout bannerBoxView;
	private TextView pageTitleView;
	private RelativeLayout delPicBoxView;
	private ImageView bigPicView;
	public ProgressDialog progressDialog;
	private Handler postHandler;
	private CommonDialog delComfirmDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit_gallery);
		Intent intent = this.getIntent();
		if (intent != null) {
			proId = intent.getStringExtra("proId");
			picTag = intent.getStringExtra("picTag");
			// A tag starting with http has the form url,index, so a tag such as url,2 gives
			// picUrl=url and pos=2; any other tag is only the index and leaves picUrl null, which
			// later marks the photo as local.
			if (picTag.startsWith("http")) {
				String[] ida = picTag.split(",");
				picUrl = ida[0];
				pos = Utils.toIntValue(ida[1]);
			} else {
				pos = Utils.toIntValue(picTag, 0);
			}
		}

		bannerBoxView = (RelativeLayout) this.findViewById(R.id.bannerBox);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		// Title shows position over the sum of local and uploaded photos, e.g. pos 1 with 3 local
		// and 2 uploaded shows 2 / 5.
		pageTitleView.setText((pos + 1)
				+ " / "
				+ (proEditState.getTotalPhotos().size() + proEditState
						.getProPhotosUploaded().size()));

		delPicBoxView = (RelativeLayout) this.findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);

		bigPicView = (ImageView) this.findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		parsePhotoInfo();

		// Handles the reply from removeProPhoto: msg.what equal to LesConst.YES removes entry pos
		// from the uploaded list and reopens AddItemActivity; otherwise a non-empty LOGGED_IN
		// value in the bundle asks the user to log in again, and any other failure or an exception
		// shows POST_FAILED.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.dismiss();
					int result = msg.what;
					Bundle bundle = msg.getData();
					if (result == LesConst.YES) {
						proEditState.getProPhotosUploaded().remove(pos);
						Intent intent = new Intent(
								EditItemPhotoGalleryActivity.this,
								AddItemActivity.class);
						EditItemPhotoGalleryActivity.this.startActivity(intent);
					} else {
						String loginInfo = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginInfo)) {
							EditItemPhotoGalleryActivity.this
									.popupLoginWindow(EditItemPhotoGalleryActivity.this
											.getResources().getString(
													R.string.SESSION_INVALID));
						} else {
							Toast.makeText(
									EditItemPhotoGalleryActivity.this,
									EditItemPhotoGalleryActivity.this
											.getResources()
											.getString(R.string.POST_FAILED),
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					Toast.makeText(
							EditItemPhotoGalleryActivity.this,
							EditItemPhotoGalleryActivity.this.getResources()
									.getString(R.string.POST_FAILED),
							Toast.LENGTH_SHORT).show();
				}

			}
		};

	}

	private void parsePhotoInfo() {
		if (picUrl == null) {
			// Local case: pos indexes the total photo list, whose entry is a file path decoded to
			// a bitmap, then scaled and centred with the matrix helpers from ActivityBase before
			// display.
			String photo = (String) proEditState.getTotalPhotos().get(pos);
			Bitmap bitmap = Utils.decodeFile(photo);
			maxZoom(bitmap);
			center(bigPicView, bitmap, true, true);
			bigPicView.setImageMatrix(matrix);
			bigPicView.setImageBitmap(bitmap);
		} else {
			// Remote case: the image is fetched from picUrl by the inherited gallery loader.
			loadGalleryImage(bigPicView, picUrl);
		}
	}

	/**
	 * Builds the delete confirmation dialog once and reuses it; the title and listeners are set
	 * again on each call, and both buttons report to activityListener.
	 */
	private void popupComfirmDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, layout);
		}
		TextView pageTitle = (TextView) delComfirmDialogView
				.findViewById(R.id.pageTitle);
		pageTitle.setText(this.getResources().getString(
				R.string.remove_pic_confirm));

		TextView delCancel = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * One listener serves the back controls, the delete box, the dialog buttons and the big image,
	 * told apart by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId() || R.id.backBtnBox == v.getId()) {
				EditItemPhotoGalleryActivity.this.back();
			} else if (R.id.delPicBox == v.getId()) {
				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// A local photo is removed only when pos lies inside the proPhotos list;
				// AddItemActivity is started either way.
				if (picUrl == null) {
					if (proEditState.getProPhotos().size() > 0
							&& pos < proEditState.getProPhotos().size()) {
						proEditState.getProPhotos().remove(pos);
					}
					Intent intent = new Intent(
							EditItemPhotoGalleryActivity.this,
							AddItemActivity.class);
					EditItemPhotoGalleryActivity.this.startActivity(intent);
				} else {
					removeProPhoto();
				}

			} else if (R.id.bigPic == v.getId()) {
				// Tapping the image toggles the banner between visible and invisible.
				if (bannerBoxView.getVisibility() == View.VISIBLE) {
					bannerBoxView.setVisibility(View.INVISIBLE);
				} else {
					bannerBoxView.setVisibility(View.VISIBLE);
				}

			}
		}
	};

	/**
	 * Remove Item Photo
	 */
	private void removeProPhoto() {

		try {
			// Worker thread calls the web service with the item id and pos, wraps the raw response
			// into a Message via MsgWrapper and sends it to postHandler; quit is called before
			// loop, so loop returns at once and the thread ends.
			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					RemoveItemPhotoWS removeItemPhotoWS = new RemoveItemPhotoWS();
					String response = removeItemPhotoWS.request(context, proId,
							pos);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					postHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The progress dialog is shown after the thread starts and is dismissed in postHandler.
		progressDialog = ProgressDialog.show(this, null, this.getResources()
				.getString(R.string.DATA_POSTING));

	}
}
