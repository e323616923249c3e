/*
 * Shows one photo from the user's album on the server at full screen and lets the user delete it.
 * onCreate reads the position to show from the intent. A worker thread then fetches the photo list
 * and posts it to respHandler, which parses it and loads the chosen image. Deleting asks for
 * confirmation in a reusable dialog whose buttons share the screen's click listener. The removal
 * request runs on its own thread, and delPhotoHandler reports back, returning to
 * AddUserPhotoActivity on success.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.lanvavio.sh.webservice.endpoint.profile.RemoveUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserPhotosWS;

import java.util.LinkedHashMap;
import java.util.Map;

public class EditAlbumPhotoGalleryActivity extends ActivityBase {

	private final Context 		context = this;
	
	private RelativeLayout  backBtnBoxView;
	private RelativeLayout  delPicBoxView;
	private RelativeLayout  bannerBoxView;
	
	private ImageView 			backBtnView;
	private ImageView 			bigPicView;
	
	private TextView            pageTitleView;
	
	public Dialog progressDialog;
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Each raw photo record, keyed by its list index as a string ("0", "1", ...), in list order.
	 */
	private Map<String,String>  albumPhotos = new LinkedHashMap<String,String>();
	
	private String photoSet = null;
	/**
	 * Zero-based index of the photo to show, read from the "pos" string extra with 0 passed as the
	 * default.
	 */
	private int pos = 0;
	/**
	 * The record at pos, with fields separated by VALUE_SP. It stays null when pos falls outside
	 * the list, which makes removePhoto refuse to run.
	 */
	private String       currentPicJson = null;
	private Handler respHandler;
	private Handler delPhotoHandler;
	
	/**
	 * Serves both the screen's views and the delete dialog's buttons, which popupComfirmDialog
	 * binds to this same listener.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(final View v) {
        	
        	if(R.id.backBtn == v.getId() || R.id.backBtnBox == v.getId()) {
        		
        		back();    				
    	
    		} else if(R.id.delPicBox == v.getId()) {
        		
    			popupComfirmDialog();    				
    	
    		} else if(R.id.delCancel == v.getId()) {
        		
    			delComfirmDialogView.cancel();
    	
        	} else if(R.id.delConfirm == v.getId()) {
        		
        		delComfirmDialogView.cancel();
        		removePhoto();
        	} else if(R.id.bigPic == v.getId()) {
        		
        		// Tapping the image toggles the banner. INVISIBLE keeps the banner's layout space,
        		// so the image does not shift.
        		if(bannerBoxView.getVisibility() == View.VISIBLE){
        			
        			bannerBoxView.setVisibility(View.INVISIBLE);
        		}else{
        			bannerBoxView.setVisibility(View.VISIBLE);
        		}
        	}
        }
    }; 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_photo_edit_gallery);
		
		Intent intent = getIntent();
        if(intent != null){
		    pos = Utils.toIntValue(intent.getStringExtra("pos"),0);
        }
		
		bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		
		delPicBoxView = (RelativeLayout)findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);
		
		bigPicView = (ImageView)findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		
		// On success with a non-empty list, the list is parsed and the image is loaded. An empty
		// list leaves the screen blank with no message. A failure status or a parsing exception
		// shows a toast.
		respHandler = new MessageHandler() {            
            public void handleMessage(Message msg) {
    			try {
    				int status = msg.what;
    				Bundle b = msg.getData();
    				
    				if(status == LesConst.YES){
                    
                    	photoSet = b.getString(AppConst.RESULT_LIST);
                    	if(!Utils.isNullOrEmpty(photoSet)){
                    		parsePhotoInfo();
                    	} 
                    }else {
                    	Toast.makeText(EditAlbumPhotoGalleryActivity.this, 
                    		getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
    				
    			} catch (Exception e) {
    				
    				Toast.makeText(EditAlbumPhotoGalleryActivity.this, 
                			getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                		
    			}
            }
        };
		// Started after respHandler is assigned. delPhotoHandler is set further down in onCreate,
		// before any click can trigger a removal.
		new PullThread().start();
        
        delPhotoHandler = new MessageHandler() {            
            public void handleMessage(Message msg) {
    			
    			int result = msg.what;
                try {
                    if(result == LesConst.YES){
                    	Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
                    	
                    	final Intent intent = new Intent(EditAlbumPhotoGalleryActivity.this, AddUserPhotoActivity.class);
                    	startActivity(intent);
                    	finish();
                    }else{
                    	Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                    
                } catch (Exception e) {
    				
                	Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                    
    			} finally {
    				// Runs on every path, so the progress dialog from removePhoto always closes,
    				// even after finish().
    				progressDialog.cancel();
    			}
            }
        };
        
            
	}
	
	//Fetch user photo list
	private void pullData(Message ret, int timeStamp) {

		//get a list of data
		String jsonResult = null;
		try {
			ShowUserPhotosWS showUserPhotosWS = new ShowUserPhotosWS();			
			jsonResult = showUserPhotosWS.request(context, null, timeStamp, 
					LesConst.TOP_100);
			
			MsgWrapper.wrap(jsonResult, ret);
		} catch (Exception e) {
			
			e.printStackTrace();
		} 
	}
	
	class PullThread extends Thread{
        public void run(){ 
        	Message ret = new Message();
        	pullData(ret, 0);
        	respHandler.sendMessage(ret); 
        }
    }
	
	// parse photo details into photo area used for later usage
	private void parsePhotoInfo() {
		
		if(Utils.isNullOrEmpty(photoSet)) {
			return;
		}			
		// For example, with records A, B and C and pos 1, the map gets "0"→A, "1"→B and "2"→C. B
		// becomes current, and the title reads 2 / 3.
		String[] photoArray = photoSet.split(LesConst.OBJECT_SP);
		
		if(photoArray != null && photoArray.length > 0){
			for(int i = 0; i < photoArray.length; i++){
				String photoInfo = photoArray[i];
				albumPhotos.put("" + i, photoInfo);
				if(i == pos){
					currentPicJson = photoInfo;
				}
			}
		}
		
		// If pos is outside the list, no title or image is set.
		if(Utils.isNullOrEmpty(currentPicJson)) return;
		
		pageTitleView.setText((pos + 1) + " / " + photoArray.length);
		String picStr = currentPicJson;
		
		// 0.PHOTO_ID, 1.PHOTO_PATH
		String[] picExtraInfo = picStr.split(LesConst.VALUE_SP);
		String fullUrl = LesConst.WEBSITE_ROOT + picExtraInfo[1];
		
		loadGalleryImage(bigPicView, fullUrl);
		
	}
	
	private void popupComfirmDialog(){
  		LayoutInflater inflater = LayoutInflater.from(context);
  		View formView = inflater.inflate(R.layout.confirm_del, null);
  		// The dialog is created once and reused. Each call sets its title text and button
  		// listeners again.
  		if(delComfirmDialogView == null){
  			delComfirmDialogView = new CommonDialog(context, formView);
  		}
  		
  		TextView tipTextView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
  		tipTextView.setText(getResources().getString(R.string.remove_pic_confirm));
  		
  		TextView cancelActionView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
  		cancelActionView.setOnClickListener(activityListener);
  		
  		TextView conActionView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
  		conActionView.setOnClickListener(activityListener);
  		    		
  		delComfirmDialogView.show();
  	}
	
  	private void removePhoto(){
	 	 // Blocks deletion when no photo was matched to pos, or when the list has not arrived yet.
	 	 if(currentPicJson == null) {
	 		Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.DATA_INVALID), Toast.LENGTH_SHORT).show();
			return;
		}
	 	 
	 	 String currentPicInfo = currentPicJson;
	 	 String[] attrNodes = currentPicInfo.split(LesConst.VALUE_SP);
	 	 
	 	 // Field 0 of the record is the photo id that the removal request sends.
	 	 final String currentPicId = attrNodes[0];  
	 	 
	 	 new Thread() {
			public void run() {			 
				 String ret = new RemoveUserPhotoWS().request(context, currentPicId);
				 
				 Message msg = new Message();
				 MsgWrapper.wrap(ret, msg);
							
				 delPhotoHandler.sendMessage(msg);
			 }
	 	 }.start();
		 
		 progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_removing));
		 progressDialog.show();
	}	
}
