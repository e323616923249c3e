/*
 * Plays the video attached to the community item being edited and lets the user remove it.
 * parseVideoInfo takes a local video from the shared edit state if there is one, otherwise a
 * remote URL, records which in localOrOnline, and shows the length in the tip text; the loading
 * dialog closes once playback is prepared. Removing a local video clears the state's video list
 * and returns to AddItemActivity. Removing a remote video sends an update with an empty value on a
 * worker thread, whose reply reaches clearVideoHandler.
 */
package com.lanvavio.sh.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.community.UpdateItemVideoWS;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.util.MyVideoBean;

import java.util.Timer;
import java.util.TimerTask;

public class EditItemVideoGalleryActivity extends ActivityBase {

	private final Context context = this;
	/**
	 * Shared edit state from AppConst, read here for the video and cleared on a local delete so
	 * AddItemActivity sees the change.
	 */
	private CommunityItemEditState itemEditState = AppConst.communityItemEditState;
	private int pos = 0;
	private RelativeLayout backBtnBoxView;
	private RelativeLayout bannerBoxView;
	private TextView pageTitleView;
	private TextView tipTextView;
	private RelativeLayout delVideoBoxView;
	private VideoView bigVideoView;
	private Handler clearVideoHandler;
	private CommonDialog delComfirmDialogView;
	/** 0->local 1->remote */
	private int localOrOnline = 0;
	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit_gallery);
		Intent intent = this.getIntent();
		if (intent != null) {
			String id = intent.getStringExtra("pos");
			pos = Utils.toIntValue(id, 0);
		}

		bannerBoxView = (RelativeLayout) this.findViewById(R.id.bannerBox);

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		tipTextView = (TextView) this.findViewById(R.id.tipText);

		delVideoBoxView = (RelativeLayout) this.findViewById(R.id.delVideoBox);
		delVideoBoxView.setOnClickListener(activityListener);

		bigVideoView = (VideoView) this.findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		parseVideoInfo();

		// Shown after parseVideoInfo has registered the prepared listener that cancels it.
		loadingDialog = createLoadingDialog(context, this.getResources()
				.getString(R.string.DATA_LOADING));
		loadingDialog.show();

		// Handles the reply from clearProVideo: LesConst.YES shows VIDEO_REMOVED and returns to
		// the edit page; any other result or an exception shows DATA_POSTING_FAILED and stays
		// here.
		clearVideoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					if (result == LesConst.YES) {
						Toast.makeText(
								EditItemVideoGalleryActivity.this,
								EditItemVideoGalleryActivity.this.getResources()
										.getString(R.string.VIDEO_REMOVED),
								Toast.LENGTH_SHORT).show();
						goBackToEditPage();
					} else {
						Toast.makeText(
								EditItemVideoGalleryActivity.this,
								EditItemVideoGalleryActivity.this
										.getResources().getString(
												R.string.DATA_POSTING_FAILED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							EditItemVideoGalleryActivity.this,
							EditItemVideoGalleryActivity.this
									.getResources().getString(
											R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * Starts AddItemActivity and finishes this screen so it does not stay on the back stack.
	 */
	private void goBackToEditPage() {
		Intent intent = new Intent(this, AddItemActivity.class);
		this.startActivity(intent);
		finish();
	}

	/**
	 * Remove Item Video
	 */
	private void clearProVideo() {
		// Worker thread sends the item id with an empty string as the new video value, wraps the
		// response via MsgWrapper and sends it to clearVideoHandler; quit comes before loop, so
		// loop returns at once and the thread ends.
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					UpdateItemVideoWS updateItemVideoWS = new UpdateItemVideoWS();
					String response = updateItemVideoWS.request(context,
							itemEditState.getProId(), "");
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					clearVideoHandler.sendMessage(msg);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseVideoInfo() {
		MyVideoBean videoBean = itemEditState.getVideo();
		String videoUrl = itemEditState.getVideoUrl();
		int duration = 0;
		// A local video takes priority over a remote URL; if neither is set the view gets no
		// source, localOrOnline stays 0 and duration stays 0.
		if (videoBean != null) {
			this.localOrOnline = 0;
			String videoPath = videoBean.getPath();
			bigVideoView.setVideoPath(videoPath);
			bigVideoView.start();
			// The local length comes from the bean; the remote length is read from the view just
			// after start.
			duration = videoBean.getDuration();
		} else if (!Utils.isNullOrEmpty(videoUrl)) {
			this.localOrOnline = 1;
			bigVideoView.setVideoURI(Uri.parse(videoUrl));
			bigVideoView.start();
			duration = bigVideoView.getDuration();
		}
		bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.cancel();
			}
		});
		tipTextView.setText(Utils.getTimeText(duration));
		// The duration is also stored as the view's tag so schedule can count down from it.
		tipTextView.setTag(duration + "");
	}

	/**
	 * Counts the tip text down once per second from the tag value, stopping at 0, e.g. a tag of 3
	 * shows 2, 1, 0, 0; after the first tick the tag holds an int instead of the original string,
	 * and each tick reads it back through Utils.toIntValue.
	 */
	private void schedule() {
		TimerTask task = new TimerTask() {
			public void run() {
				TextView textView = (TextView) EditItemVideoGalleryActivity.this
						.findViewById(R.id.tipText);
				Object object = textView.getTag();
				int duration = Utils.toIntValue(object);
				if (duration > 0) {
					duration = duration - 1;
				}
				textView.setText(Utils.getTimeText(duration));
				textView.setTag(duration);
			}
		};
		Timer timer = new Timer();
		long delay = 0;
		long intevalPeriod = 1 * 1000;
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}

	/**
	 * Same reusable confirmation dialog as for photos, titled with remove_video_confirm; the title
	 * and button listeners are set again on each call.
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
				R.string.remove_video_confirm));

		TextView delCancel = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);

		TextView delConfirm = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/**
	 * Dispatches by view id: going back, opening the confirm dialog, cancelling it, confirming the
	 * delete, or toggling the banner when the video is tapped.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				EditItemVideoGalleryActivity.this.back();
			} else if (R.id.delVideoBox == v.getId()) {
				popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();

				// A value of 0 means the video lives only in the edit state, so clearing the list
				// is enough; 1 means it is on the server and needs clearProVideo.
				if (localOrOnline == 0) {
					if (itemEditState.getVideos().size() > 0)
						itemEditState.getVideos().clear();
					goBackToEditPage();
				} else {
					clearProVideo();
				}

			} else if (R.id.bigVideo == v.getId()) {
				if (bannerBoxView.getVisibility() == View.VISIBLE) {
					bannerBoxView.setVisibility(View.INVISIBLE);
				} else {
					bannerBoxView.setVisibility(View.VISIBLE);
				}

			}
		}
	};
}
