/*
 * Shows one product photo full-screen with a "position / total" title and lets the user remove it.
 * The "picTag" extra decides the mode: a value starting with "http" carries a URL and an index for
 * a photo already uploaded, and any other value is just an index into the local photo list. Local
 * photos are decoded and fitted with the inherited zoom and centre helpers, while remote ones are
 * loaded by URL. Removing a local photo edits ProductEditState directly, whereas removing an
 * uploaded one calls RemoveShPhotoWS on a worker thread and lets postHandler update the uploaded
 * list and return to AddProductActivity.
 */
package com.lanvavio.sh.product;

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
import com.lanvavio.sh.webservice.endpoint.product.RemoveShPhotoWS;
import com.lanvavio.state.ProductEditState;

public class EditProductPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;

	private ProductEditState proEditState = AppConst.proEditState;

	public ProgressDialog progressDialog;
	
	private String proId = null;
	private String picTag = null;
	/**
	 * picUrl stays null for local photos, and that null is what selects local handling both in
	 * parsePhotoInfo and on delete confirmation.
	 */
	private String picUrl = null;
	
	private RelativeLayout backBtnBoxView;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private RelativeLayout delPicBoxView;
	private CommonDialog delComfirmDialogView;
	
	private RelativeLayout bannerBoxView;
	private ImageView bigPicView;
	
	private int pos = 0;
	
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit_gallery);

		Intent srcIntent = getIntent();
		if(srcIntent != null){
			proId = srcIntent.getStringExtra("proId");
			picTag = srcIntent.getStringExtra("picTag");
			// A remote tag of the form URL,2 gives picUrl the part before the comma and pos 2,
			// while a tag of "3" gives pos 3 and leaves picUrl null.
			if(picTag.startsWith("http")){
				String[] tmpInfo = picTag.split(",");
				picUrl = tmpInfo[0];
				pos = Utils.toIntValue(tmpInfo[1]);
			}else{
				pos = Utils.toIntValue(picTag, 0);
			}
			
		}
		
		bannerBoxView = (RelativeLayout)findViewById(R.id.bannerBox);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		// The total counts both local and uploaded photos and pos is zero-based, so with 2 local
		// photos, 1 uploaded photo and pos 0 the title reads "1 / 3".
		int elementNum = (proEditState.getTotalPhotos().size() + proEditState.getProPhotosUploaded().size());
		pageTitleView.setText((pos+1) + " / " + (elementNum));
		
		delPicBoxView = (RelativeLayout)findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);
		
		bigPicView = (ImageView)findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		
		parsePhotoInfo();
		
		// Handles the RemoveShPhotoWS reply and dismisses the progress dialog first. On
		// LesConst.YES the entry at pos is dropped from the uploaded list and the edit page is
		// started; otherwise a non-empty LOGGED_IN value in the message data means the session is
		// invalid, and a login popup is shown instead of the failure toast.
		postHandler = new MessageHandler() {
        	
        	@Override
			public void handleMessage(Message msg) {
        		try{
        			progressDialog.dismiss();
        			int result = msg.what;
        			Bundle data = msg.getData();
        			
    				if(result == LesConst.YES){
    					proEditState.getProPhotosUploaded().remove(pos);
    					
    					Intent intent = new Intent(EditProductPhotoGalleryActivity.this, AddProductActivity.class);
    					startActivity(intent);
    					
    				}else{
    					
    					if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
    						popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
    						return;
    					}
    					
    					Toast.makeText(EditProductPhotoGalleryActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
    				}
        			
        		}catch(Exception e){
        			Toast.makeText(EditProductPhotoGalleryActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
        		}
			}
        };
	}
	
	/**
	 * For a local photo, the path at index pos in getTotalPhotos is decoded, and maxZoom and
	 * center compute the inherited matrix from that bitmap before setImageMatrix applies it.
	 */
	private void parsePhotoInfo(){
		if(picUrl == null){
			Bitmap bitmap = Utils.decodeFile((String) proEditState.getTotalPhotos().get(pos));
            maxZoom(bitmap);
            
            center(bigPicView, bitmap, true, true);
            bigPicView.setImageMatrix(matrix);
            bigPicView.setImageBitmap(bitmap);
		}else{
			loadGalleryImage(bigPicView,picUrl);
		}
	}
	
/**
 * Creates the confirmation dialog on first use and reuses it afterwards, only resetting the title
 * and reattaching the shared click listener.
 */
private void popupComfirmDialog(){
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmView = inflater.inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, confirmView);
		}
		TextView itemView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		itemView.setText(getResources().getString(R.string.remove_pic_confirm));
		
		itemView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		itemView.setOnClickListener(activityListener);
		
		itemView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		itemView.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}

/**
 * Posts the removal of photo pos for proId on a new thread and hands the Message built by
 * MsgWrapper to postHandler. The progress dialog is shown after the thread starts, and postHandler
 * dismisses it through the progressDialog field that is assigned here.
 */
private void removeProPhoto(){
		
		try{
            new Thread() { 
                    public void run() { 
                            Looper.prepare(); 

                            RemoveShPhotoWS request = new RemoveShPhotoWS();
                            
                    		String proPostResult = request.request(context, proId, pos);
                    		
                    		
                    		Message msg = new Message();
                    		MsgWrapper.wrap(proPostResult, msg);
                    		
                            postHandler.sendMessage(msg);
                            
                            Looper.myLooper().quit();
                            Looper.loop(); 
                    }//end run() 
            }.start();
		} catch(Exception e) { 
				e.printStackTrace();
		}//end try-catch
		
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.DATA_POSTING));
	
}//end removeProPhoto()
	
	private View.OnClickListener activityListener = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    		
    		// Both the arrow image and its surrounding box act as back.
    		if(R.id.backBtn == v.getId() || R.id.backBtnBox == v.getId()){
    			back();

    		}else if(R.id.delPicBox == v.getId()){
    			
    			popupComfirmDialog();
    			
    		}else if(R.id.delCancel == v.getId()){
    			
    			delComfirmDialogView.cancel();
    			
    		}else if(R.id.delConfirm == v.getId()){
    			
    			delComfirmDialogView.cancel();
    			
    			// For a local photo, the entry is removed from getProPhotos only when pos lies
    			// inside that list; the edit page is then started without finishing this one.
    			if(picUrl == null){
        			if(proEditState.getProPhotos().size() > 0 && pos < proEditState.getProPhotos().size()){
        				proEditState.getProPhotos().remove(pos);
        			}
        			
        			Intent intent = new Intent(EditProductPhotoGalleryActivity.this, AddProductActivity.class);
    				startActivity(intent);
    				
    			}else{
    				removeProPhoto();
    		
    			}
        		
    		}else if(R.id.bigPic == v.getId()){
    			// Tapping the photo toggles the top banner between visible and invisible.
    			if(bannerBoxView.getVisibility() == View.VISIBLE){
    				bannerBoxView.setVisibility(View.INVISIBLE);
    			}else{
    				bannerBoxView.setVisibility(View.VISIBLE);
    			}
    		}
    	}
};

}
