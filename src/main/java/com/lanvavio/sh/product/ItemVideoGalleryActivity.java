/*
 * Plays one product video from a URL passed in the intent, shows its remaining time, and lets the
 * user remove the video from the shared product edit state. onCreate binds the views, starts
 * playback and shows a loading dialog. Once the player is prepared, the total seconds go into the
 * tip text's tag, and a Timer posts one message per second to timeHandler, which counts that tag
 * down on the UI thread. Confirming deletion clears the edit state's video list and returns to
 * AddProductActivity, and onDestroy stops the timer.
 */
package com.lanvavio.sh.product;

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
import com.lanvavio.state.ProductEditState;

import java.util.Timer;
import java.util.TimerTask;

public class ItemVideoGalleryActivity extends ActivityBase {
	private final Context context = this;
	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView,delVideoBoxView;
	private TextView pageTitleView,tipTextView;
	/**
	 * Same object as AppConst.proEditState, so the delete below changes that shared state rather
	 * than a local copy.
	 */
	private ProductEditState communityItemEditState = AppConst.proEditState; 
	private VideoView bigVideoView;
	private String videoUrl = "";
	/**
	 * Assigned only in schedule, so it stays null if the video never prepares; that is why
	 * onDestroy checks it.
	 */
	Timer timer = null;
	private CommonDialog delComfirmDialogView;
	Handler timeHandler;
    public Dialog loadingDialog;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtnBox == view.getId()) {
				back();
			}else if(R.id.delVideoBox == view.getId()){
				popupComfirmDialog();
			}else if(R.id.delCancel == view.getId()){
				delComfirmDialogView.cancel();
			}else if(R.id.delConfirm == view.getId()){
				delComfirmDialogView.cancel();
				if (communityItemEditState.getVideos().size()>0) {
					communityItemEditState.getVideos().clear();
				}
				
				Intent intent = new Intent(ItemVideoGalleryActivity.this, AddProductActivity.class);
				startActivity(intent);
				finish();
			}else if(R.id.bigVideo == view.getId()){
				back();
			}
		}
	};
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_gallery);
		
		Intent intent = getIntent();
		if(intent != null) {
			this.videoUrl = intent.getStringExtra("video_url");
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
		
		// Stays on screen until the prepared callback in parseVideoInfo cancels it.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		// Counts the remaining seconds kept in the tip text's tag down on every tick
		timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) { 
            	// The tag holds a String after onPrepared and an Integer after each tick, so it is
            	// read through Utils.toIntValue.
            	int showSeconds = Utils.toIntValue(tipTextView.getTag());
            	// The count stops at zero, so later ticks keep showing the text for 0 ms instead
            	// of going negative.
            	if(showSeconds>0) {
            		showSeconds--;
            	}
            
            	// Example: a 65 s video starts with tag 65. The first tick, which fires at once,
            	// shows the time for 64000 ms and stores 64.
            	String timeText = Utils.getTimeText(showSeconds*1000);
            	tipTextView.setText(timeText);
            	tipTextView.setTag(showSeconds);
            }

		};
		
	}
	
	private void parseVideoInfo() {
		bigVideoView.setVideoURI(Uri.parse(videoUrl));
		// Playback is requested right away, and the listener below reacts once the player can
		// report a duration.
		bigVideoView.start();
		bigVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.cancel();
				// The duration is in milliseconds, and the tag keeps whole seconds, so 65300 ms
				// becomes 65 and the fraction is dropped.
				int gtime = bigVideoView.getDuration();
				
				String timeText = Utils.getTimeText(gtime);
				tipTextView.setText(timeText);
				tipTextView.setTag("" + gtime/1000);
				tipTextView.setVisibility(View.VISIBLE);
				
				// The countdown starts only after the duration is known.
				schedule();
			}});
	}
	
	private void schedule() {
		TimerTask controlsTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts a message and
				// leaves view changes to timeHandler, which was created on the UI thread.
				Message message = new Message();
	    		timeHandler.sendMessage(message);
	         }
		};
		 
		timer = new Timer();
		// A delay of 0 makes the first decrement happen right after prepare, then once every 1000
		// ms at a fixed rate.
		timer.scheduleAtFixedRate(controlsTask, 0, 1000);
	}
	
	private void popupComfirmDialog() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this.context);
		View view = mLayoutInflater.inflate(R.layout.confirm_del, null);		
		// The dialog is built once, around the first inflated view; later calls reuse it and only
		// rebind the two buttons to activityListener.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(this.context, view);   
		}

		TextView titleText = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		titleText.setText(getResources().getString(R.string.remove_video_confirm));
		
		TextView btnCancel = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		btnCancel.setOnClickListener(activityListener);
		
		TextView btnConfirm = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		btnConfirm.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	};
	

	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Cancelling stops the TimerTask from posting further messages once the screen is
			// destroyed.
			timer.cancel();
		}
		
	};
}
