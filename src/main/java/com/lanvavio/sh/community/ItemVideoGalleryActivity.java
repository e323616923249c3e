/*
 * Plays one video from the URI in the "video_url" extra, keeps a loading dialog up until the
 * player is prepared, then counts the remaining play time down on screen and lets the user remove
 * the video from the shared item edit state. The countdown works in three steps: parseVideoInfo's
 * prepared callback stores the whole seconds as the tip text view's tag and calls schedule(); a
 * Timer then sends a message every second; and timeHandler decrements that tag and rewrites the
 * text. The tag is the only counter, and onDestroy cancels the timer so no ticks arrive after the
 * screen is gone.
 */
package com.lanvavio.sh.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.state.CommunityItemEditState;

import java.util.Timer;
import java.util.TimerTask;

public class ItemVideoGalleryActivity extends ActivityBase {
	private final Context context = this;

	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private TextView tipTextView;
	private RelativeLayout delVideoBoxView;
	private VideoView bigVideoView;

	/**
	 * Shared edit state held in AppConst; confirming removal clears its video list in place
	 * instead of passing a result back.
	 */
	private CommunityItemEditState communityItemEditState = AppConst.communityItemEditState;

	private CommonDialog delComfirmDialogView;

	private String videoUrl = "";

	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_gallery);

		Intent intent = getIntent();
		if (intent != null) {
			videoUrl = intent.getStringExtra("video_url");
		}

		this.bannerBoxView = (RelativeLayout) this.findViewById(R.id.bannerBox);

		this.backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		this.backBtnBoxView.setOnClickListener(this.activityListener);

		this.pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		this.tipTextView = (TextView) this.findViewById(R.id.tipText);

		this.delVideoBoxView = (RelativeLayout) this.findViewById(R.id.delVideoBox);
		this.delVideoBoxView.setOnClickListener(this.activityListener);

		this.bigVideoView = (VideoView) this.findViewById(R.id.bigVideo);
		this.bigVideoView.setOnClickListener(this.activityListener);

		this.parseVideoInfo();

		// loading dialog box
		this.loadingDialog = this.createLoadingDialog(this.context,
				getResources().getString(R.string.DATA_LOADING));
		this.loadingDialog.show();

		// counts the remaining seconds down once per tick
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The remaining seconds live in the view's tag, so each tick reads, decrements and
				// writes it back; at 0 it stays 0, e.g. tag 2 shows getTimeText(1000), then 0
				// twice.
				int lastSeconds = Utils.toIntValue(tipTextView.getTag());
				if (lastSeconds > 0) {
					lastSeconds -= 1;
				}
				String text = Utils.getTimeText(lastSeconds * 1000);
				tipTextView.setText(text);
				tipTextView.setTag(lastSeconds);
			}
		};
	}

	private void parseVideoInfo() {
		this.bigVideoView.setVideoURI(Uri.parse(this.videoUrl));
		this.bigVideoView.start();

		// onPrepared cancels the loading dialog and seeds the countdown; it is the only place
		// schedule() is called.
		this.bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.cancel();

				int duration = bigVideoView.getDuration();

				String time = Utils.getTimeText(duration);
				tipTextView.setText(time);

				// Integer division drops the milliseconds, e.g. 65432 ms is stored as "65".
				tipTextView.setTag("" + (duration / 1000));
				tipTextView.setVisibility(View.VISIBLE);

				schedule();
			}
		});
	}

	Handler timeHandler;
	Timer timer = null;

	/**
	 * Starts a one-second fixed-rate ticker whose first tick fires immediately, so a 65 s video
	 * shows 64 right after preparing.
	 */
	private void schedule() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				timeHandler.sendMessage(message);
			}
		};

		// Cancelling any earlier timer keeps a single ticker, so the counter never drops by two
		// per second.
		if (null != timer) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) { // back
				ItemVideoGalleryActivity.this.back();
			} else if (R.id.delVideoBox == v.getId()) { // remove video confirm
				ItemVideoGalleryActivity.this.popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) { // remove video cancel
				ItemVideoGalleryActivity.this.delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) { // remove video confirm
				// Confirm closes the dialog, empties the shared video list and returns to
				// AddItemActivity, finishing this screen so back does not return to the deleted
				// video.
				ItemVideoGalleryActivity.this.delComfirmDialogView.cancel();

				// remove videos
				if (communityItemEditState.getVideos().size() > 0) {
					communityItemEditState.getVideos().clear();
				}

				// back to add item
				Intent intent = new Intent(ItemVideoGalleryActivity.this, AddItemActivity.class);
				startActivity(intent);
				ItemVideoGalleryActivity.this.finish();
			} else if (R.id.bigVideo == v.getId()) {
				ItemVideoGalleryActivity.this.back();
			}
		}
	};

	private void popupComfirmDialog() {
		View view = LayoutInflater.from(this.context).inflate(R.layout.confirm_del, null);
		// The dialog is created on the first call and reused; its title and both button listeners
		// are set again on every show.
		if (null == this.delComfirmDialogView) {
			this.delComfirmDialogView = new CommonDialog(this.context, view);
		}

		TextView pageTitle = (TextView) this.delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(getResources().getString(R.string.remove_video_confirm));

		TextView delCancel = (TextView) this.delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(this.activityListener);

		TextView delConfirm = (TextView) this.delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(this.activityListener);

		this.delComfirmDialogView.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the ticker so no messages reach timeHandler after the activity is destroyed.
		if (null != this.timer) {
			this.timer.cancel();
		}
	}
}
