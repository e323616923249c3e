/*
 * Lets the user pick photos from file paths passed in the intent and adds the picked ones to the
 * shared product edit state. onCreate keeps only the paths whose files exist and shows them in a
 * grid through ChildAdapter, which tracks the selection. The finish button copies each selected
 * path into the edit state's photo list, then opens AddProductActivity and closes this screen.
 */
package com.lanvavio.sh.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.R;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.ChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {

	private ImageView backBtnView;	
	private TextView finishBtnView;
	private GridView mGridView;
	/**
	 * Backing list for the adapter; it holds only paths whose files existed when the screen was
	 * created.
	 */
	private List<String> list = new ArrayList<String>(); 
	private ChildAdapter adapter;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {				
				back();
			}else if(R.id.finishBtn == view.getId()){
				ProductEditState localItemState = AppConst.proEditState;
				// Selected positions are turned back into paths with getItem and appended after
				// any photos already in the list, in the order getSelectItems returns them.
				List<Integer> checkIds =  adapter.getSelectItems();
				if(checkIds.size()>0) {
					List<String> photoLst = localItemState.getProPhotos();
					for(Integer index : checkIds) {
						String photoPath = adapter.getItem(index).toString();
						photoLst.add(photoPath);
					}
				}
				// The editor is reopened even when nothing was selected, leaving the photo list
				// unchanged.
				Intent intent = new Intent(PhotoUploadDirPhotosActivity.this, AddProductActivity.class);
				startActivity(intent);	
				finish();
			
			}
		}
		
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);
		
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		mGridView = (GridView) this.findViewById(R.id.child_grid);
		
		Intent intent = getIntent();
		List<String> photoList = intent.getStringArrayListExtra("data");
		// A null or empty extra leaves the grid empty instead of failing.
		if (photoList != null && photoList.size()>0) {
			for(String filePath : photoList) {
				File photoFile = new File(filePath);
				// Paths whose files no longer exist are skipped.
				if(photoFile.exists()) {
					list.add(filePath);
				}
			}
			
		}
		adapter = new ChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);

	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
}
