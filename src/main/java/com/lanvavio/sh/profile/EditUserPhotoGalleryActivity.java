/*
 * Previews one locally chosen photo at full screen and lets the user drop it before upload. The
 * photos live in AddUserPhotoActivity.userPhotos, whose keys are file paths. This screen indexes
 * them by key iteration order and uses the intent's "pos" to pick one. Deleting removes the key at
 * that index from the shared map and reopens AddUserPhotoActivity, with no network call.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditUserPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;
	
	private RelativeLayout  backBtnBoxView;
	private RelativeLayout  delPicBoxView;
	private RelativeLayout  bannerBoxView;
	
	private ImageView 			backBtnView;
	private ImageView 			bigPicView;
	
	private TextView            pageTitleView;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Holds the same map object as AddUserPhotoActivity.userPhotos at construction, so a removal
	 * here is seen there while that field still refers to it.
	 */
	private Map<String,String>  userPhotos = AddUserPhotoActivity.userPhotos;
	
	private int pos = 0;
	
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
        		
        		// Walks the keys in the same order parsePhotoInfo used, so index pos names the
        		// photo on screen. The loop stops right after the removal, because continuing to
        		// iterate a keySet changed mid-loop fails for standard Java maps.
        		if(userPhotos.size() > 0) {// remove photo from the temp area
            		int i = 0;
    				for(String key: userPhotos.keySet()){
    					if(i == pos){
    						userPhotos.remove(key);
    					    break;
    					}
    					i++;
    				}
            	}
        		
        		// Returns to AddUserPhotoActivity even when the map is now empty.
        		Intent intent = new Intent(EditUserPhotoGalleryActivity.this, AddUserPhotoActivity.class);                  
            	startActivity(intent);
            	
            	finish();
        	} else if(R.id.bigPic == v.getId()) {
        		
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
		
		parsePhotoInfo();
	}
	
	// show the selected local photo, clamping the position to the last one
	private void parsePhotoInfo() {
		List<String> paths = new ArrayList<String>();
		
		for(String key: userPhotos.keySet()){
			paths.add(key);
		}
		
		// With no photos, nothing is shown and pos is left unchanged.
		if(paths.size() == 0)return;
		
		// An out-of-range position is clamped to the last photo. For example, pos 5 with three
		// paths becomes 2, and the title reads 3 / 3. The field itself changes, so a later delete
		// removes that same last photo.
		if((paths.size() - 1) < pos){
			pos = paths.size() - 1;
		}
		
		pageTitleView.setText((pos + 1) + " / " + userPhotos.size());
		String path = paths.get(pos);
		
		Bitmap localPic = Utils.decodeFile(path);
		maxZoom(localPic);
		center(bigPicView, localPic, true, true);
		bigPicView.setImageMatrix(matrix);
        bigPicView.setImageBitmap(localPic);	
	}
	
	private void popupComfirmDialog(){
  		LayoutInflater inflater = LayoutInflater.from(context);
  		View formView = inflater.inflate(R.layout.confirm_del, null);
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
}
