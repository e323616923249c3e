/*
 * Shows the photo paths passed in the "data" extra as a selectable grid and uploads one of them as
 * a business logo. onCreate keeps only the paths whose files exist. Finish stores the first
 * selected path in currentPhotoPath and starts a thread, which runs PhotoUploadTask with that path
 * and bizId. The task posts the file and, on a "0" reply, opens BizAccountActivity for the
 * business and closes this screen; any other reply shows a failure toast and closes the upload
 * dialog.
 */
package com.lanvavio.sh.biz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.util.ShopLogoChildAdapter;
import com.lanvavio.util.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择并上传商户Logo
 */
public class LogoUploadDirPhotosActivity extends ActivityBase {
    private List<String> list = new ArrayList<String>();
    private GridView mGridView;
    private ShopLogoChildAdapter adapter;
    private ImageView backBtnView;
    private TextView finishBtnView;
    /**
     * Parsed from the "biz_id" extra with a fallback of 0, then sent with the upload and passed on
     * to the business page.
     */
    private long bizId;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Holds the single path to upload; once set, later Finish taps keep it, because the loop below
     * only fills it while it is null.
     */
    private String currentPhotoPath;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uphoto_upload_dir_photos);
         
        Bundle valBundle = getIntent().getExtras();
		if(valBundle != null) {
			bizId = Utils.toLongValue(valBundle.getString("biz_id"), 0);
		}
		
		//返回
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
      //完成选择
        finishBtnView = (TextView) findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);
        
        mGridView = (GridView) findViewById(R.id.child_grid);
        List<String> data = getIntent().getStringArrayListExtra("data");
        // Paths to files that no longer exist are dropped, so grid positions count only existing
        // files.
        if(data != null && data.size() > 0) {
        	for(String item : data) {
        		File file = new File(item);
        		if(file.exists())
        			list.add(item);
        	}
        }
        
        
        adapter = new ShopLogoChildAdapter(this, list, mGridView);
        mGridView.setAdapter(adapter);
    }
    
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			
			if(R.id.backBtn == vid) {
				back();
			} else if(R.id.finishBtn == vid) {
				//取第一张选中的照片
				List<Integer> tmpList = adapter.getSelectItems();
	            // Example: selected positions [3, 5] set currentPhotoPath to item 3 on the first
	            // pass, and the second pass breaks. With nothing selected, no upload starts.
	            if (tmpList.size() > 0) {
	                for (Integer index : tmpList) {
	                	if (currentPhotoPath == null) {
	                		currentPhotoPath = adapter.getItem(index).toString();
	                	} else {
	                		break;
	                	}
	                }
	                
	                //开一个线程上传照片
	                uploadPhotosRunnable();
	                
	            }
			}
		} 
	};
	
	
	
	//上传一张照片
	private void uploadPhotosRunnable() {
		// The progress dialog is shown after the thread starts; only PhotoUploadTask's failure
		// branch dismisses it.
		try {
			//开一个子线程后在更新UI
			new Thread() {
				public void run() {
					
					// Gives this thread a looper, which is quit before Looper.loop(), so loop()
					// returns and the thread ends.
					Looper.prepare();
					
					uploadPhotos();
					
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//显示上传进度框
		mProgressDialog = ProgressDialog.show(LogoUploadDirPhotosActivity.this, null, 
				getResources().getString(R.string.PIC_UPLOADING));
	}
	
	//开始上传
	private void uploadPhotos() {
		try {
			PhotoUploadTask uploadTask = new PhotoUploadTask();
			
			List<String> myPhotoPaths = new ArrayList<String>();
			myPhotoPaths.add(currentPhotoPath);
			
			
			// The list always holds exactly one path here, so case 1 runs. Each case adds a
			// trailing "0" that doInBackground skips, and a count above nine falls to default and
			// uploads nothing.
			int countNum = myPhotoPaths.size();
			
			switch (countNum) {
				case 1:
					uploadTask.execute(myPhotoPaths.get(0), "0");
					break;
				case 2:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), "0");
					break;
				case 3:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), "0");
					break;
				case 4:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), "0");
					break;
				case 5:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), 
							myPhotoPaths.get(4), "0");
					break;
				case 6:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), 
							myPhotoPaths.get(4), myPhotoPaths.get(5), "0");
					break;
				case 7:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), 
							myPhotoPaths.get(4), myPhotoPaths.get(5), 
							myPhotoPaths.get(6), "0");
					break;
				case 8:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), 
							myPhotoPaths.get(4), myPhotoPaths.get(5), 
							myPhotoPaths.get(6), myPhotoPaths.get(7), "0");
					break;
				case 9:
					uploadTask.execute(myPhotoPaths.get(0), myPhotoPaths.get(1), 
							myPhotoPaths.get(2), myPhotoPaths.get(3), 
							myPhotoPaths.get(4), myPhotoPaths.get(5), 
							myPhotoPaths.get(6), myPhotoPaths.get(7),
							myPhotoPaths.get(8), "0");
					break;
				default:
					break;
			}
			
			
		} catch (final Exception e) {
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LogoUploadDirPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * 上传照到服务器
	 *
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		
		private List<String> resultSet = new ArrayList<String>();

		@Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected String doInBackground(String... photo_paths) {
	    	String result = "";
	    	
	    	List<File> files = new ArrayList<File>();
			
			// 最后一个参数不是照片路径
			for(int i = 0; i < photo_paths.length -1; i ++) {
				String photo_path = photo_paths[i];
				
				File file = new File(photo_path);
				if(file.isFile())
					files.add(file);
			}
			
			// The post carries biz_id plus whatever addLoggedUser adds for the signed-in user.
			Map<String, String> params = new HashMap<String, String>();
			params.put("biz_id", "" + bizId);
			addLoggedUser(params);
			
			MessageHelper msgHelper = new MessageHelper(LogoUploadDirPhotosActivity.this);
	        result = msgHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/v2uplbizlogo", files, params, resultSet);
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        // Only the reply "0" counts as success; any other reply, including the empty default,
	        // shows the failure toast.
	        if("0".equals(result)) {
	        	Bundle valBundle = new Bundle();
				valBundle.putString("biz_id", "" + bizId); //跳至商户页面
				Intent bizIntent = new Intent(LogoUploadDirPhotosActivity.this, BizAccountActivity.class);
				bizIntent.putExtras(valBundle);
				startActivity(bizIntent);
				LogoUploadDirPhotosActivity.this.finish();
	        	
			} else {
				Toast.makeText(LogoUploadDirPhotosActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
	    }
	}
}
