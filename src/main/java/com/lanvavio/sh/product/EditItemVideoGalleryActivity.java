/*
 * Plays the product's single video full-screen and lets the user remove it. onCreate wires the
 * views, then parseVideoInfo picks the source from the shared ProductEditState: a local video
 * takes priority over an online URL, and localOrOnline records which one was chosen. A loading
 * dialog stays up until the player reports it is prepared. Removing a local video only clears the
 * in-memory list, while removing an online one posts an empty video value for the product on a
 * worker thread and reports back through clearVideoHandler, which returns to AddProductActivity on
 * success.
 */
package com.lanvavio.sh.product;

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
import com.lanvavio.sh.webservice.endpoint.product.UpdateShVideoWS;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MyVideoBean;

import java.util.Timer;
import java.util.TimerTask;

public class EditItemVideoGalleryActivity extends ActivityBase {

	private final Context context = this;

	/**
	 * Shared edit state held on AppConst; this page reads the video from it and clears its video
	 * list, so the edit page it returns to sees the change.
	 */
	private ProductEditState itemEditState = AppConst.proEditState;

	public Dialog loadingDialog;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private RelativeLayout delVideoBoxView;
	private CommonDialog delComfirmDialogView;
	
	private RelativeLayout bannerBoxView;
	private VideoView bigVideoView;
	private TextView tipTextView;
	
	private int pos = 0;
	
	private Handler clearVideoHandler;
	
	/**
	 * Set by parseVideoInfo and read on delete confirmation to choose between clearing the state
	 * locally and calling the server.
	 */
	private int localOrOnline = 0;//0: local; 1: online
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit_gallery);
		
		Intent srcIntent = getIntent();
		if(srcIntent != null){
			// The "pos" extra arrives as a string; a missing or unparsable value falls back to 0.
			pos = Utils.toIntValue(srcIntent.getStringExtra("pos"), 0);
		}
		
		bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		tipTextView = (TextView)findViewById(R.id.tipText);
		
		delVideoBoxView = (RelativeLayout)findViewById(R.id.delVideoBox);
		delVideoBoxView.setOnClickListener(activityListener);
		
		bigVideoView = (VideoView)findViewById(R.id.bigVideo);
		bigVideoView.setOnClickListener(activityListener);
		
		// parseVideoInfo registers a prepared callback that cancels loadingDialog, and the dialog
		// is only created just below, so that callback relies on firing after this point.
		parseVideoInfo();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		// Receives the server reply to clearProVideo; LesConst.YES shows the removed toast and
		// closes back to the edit page, while any other code or an exception only shows a failure
		// toast and leaves the page open.
		clearVideoHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try{
					if(msg.what == LesConst.YES){
						Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.VIDEO_REMOVED), Toast.LENGTH_SHORT).show();
						goBackToEditPage();
					}
					else{
						Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(EditItemVideoGalleryActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}
	
	/**
	 * Chooses the playback source and fills the duration label; when there is neither a local
	 * video nor a non-empty URL, nothing plays, localOrOnline stays 0 and the label shows the time
	 * text for 0.
	 */
	private void parseVideoInfo(){
		
		MyVideoBean localVideo = itemEditState.getVideo();
		String onlineVideoUrl = itemEditState.getVideoUrl();//online video
		
		int duration = 0;
		if(localVideo != null)
		{
			localOrOnline = 0;
			String localVideoPath = localVideo.getPath();
			bigVideoView.setVideoPath(localVideoPath);
			bigVideoView.start();
			
			// For a local video the duration comes from the bean rather than from the player.
			duration = localVideo.getDuration();
			
		}else if(!Utils.isNullOrEmpty(onlineVideoUrl)){
			localOrOnline = 1;
			bigVideoView.setVideoURI(Uri.parse(onlineVideoUrl));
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
		// The tag keeps the duration as a string so that schedule can parse it and count it down.
		tipTextView.setTag("" + duration);
		
	}

	/**
	 * Counts the tip label down once per second from the value in its tag, stopping at 0: a tag of
	 * "3" becomes 2, 1 and 0 on the first three ticks and then stays 0. After the first tick the
	 * tag is stored back as an int, so Utils.toIntValue receives both a string and a number over
	 * time.
	 */
	private void schedule(){
		TimerTask task = new TimerTask() {  
            public void run() {  
            	TextView textView = (TextView)EditItemVideoGalleryActivity.this.findViewById(R.id.tipText);
            	int timeLeft = Utils.toIntValue(textView.getTag());
            	if(timeLeft > 0){
            		--timeLeft;
            	}
            	textView.setText(Utils.getTimeText(timeLeft));
            	textView.setTag(timeLeft);
            }  
        };  
	  
	    Timer timer = new Timer();  
	    timer.scheduleAtFixedRate(task, 0, 1000);  //execute per second
	}

	/**
	 * Starts AddProductActivity and finishes this page so that back does not return to it.
	 */
	private void goBackToEditPage(){
		Intent intent = new Intent(this, AddProductActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Sends an empty video value for the current product through UpdateShVideoWS on a new thread;
	 * the raw reply is turned into a Message by MsgWrapper and handed to clearVideoHandler.
	 */
	private void clearProVideo(){
		try{
			new Thread() { 
				public void run() { 
					Looper.prepare(); 

					UpdateShVideoWS request = new UpdateShVideoWS();
					String v;
					v = request.request(context, itemEditState.getProId(), "");
					
					Message msg = new Message();
					MsgWrapper.wrap(v, msg);
					
					clearVideoHandler.sendMessage(msg);
					
					Looper.myLooper().quit();
					Looper.loop();
				} 
			}.start();
		} catch(Exception e) { 
			e.printStackTrace();
		} 
	}
	
	/**
	 * Creates the confirmation dialog on first use and reuses it afterwards; each call sets the
	 * title text and reattaches the shared click listener to both buttons.
	 */
	private void popupComfirmDialog(){
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmView = inflater.inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, confirmView);
		}
		TextView itemView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		itemView.setText(getResources().getString(R.string.remove_video_confirm));
		
		itemView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		itemView.setOnClickListener(activityListener);
		
		itemView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		itemView.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
/**
 * One click handler serves both the page views and the confirmation dialog buttons, dispatching on
 * the view id.
 */
private View.OnClickListener activityListener = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    		
    		if(R.id.backBtnBox == v.getId()){
 
    			back();
    			
    		}else if(R.id.delVideoBox == v.getId()){
    			
    			popupComfirmDialog();
    			
    		}else if(R.id.delCancel == v.getId()){
    			
    			delComfirmDialogView.cancel();
    			
    		}else if(R.id.delConfirm == v.getId()){
    			
    			delComfirmDialogView.cancel();

    			// A local video exists only in the edit state, so clearing the list is enough and
    			// no server call is made.
    			if(localOrOnline == 0){//local
    				if(itemEditState.getVideos().size() > 0){
    					itemEditState.getVideos().clear();
    				}
    				
    				goBackToEditPage();
    				
    			}else{//online
    				clearProVideo();
    			}
    			
    		}else if(R.id.bigVideo == v.getId()){
    			// Tapping the video toggles the top banner between visible and invisible.
    			if(bannerBoxView.getVisibility() == View.VISIBLE){
    				bannerBoxView.setVisibility(View.INVISIBLE);
    			}else{
    				bannerBoxView.setVisibility(View.VISIBLE);
    			}
    		}
    	}
};
}
