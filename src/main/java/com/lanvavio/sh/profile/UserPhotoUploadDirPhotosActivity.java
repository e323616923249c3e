/*
 * Shows a selectable grid of the image paths passed in the "data" extra, keeping only files that
 * still exist. The finish button copies each selected path into the static
 * AddUserPhotoActivity.userPhotos map. Depending on the profile extra, it then opens either
 * UploadPhotoActivity with add_photo set, which starts the batch upload there, or
 * AddUserPhotoActivity, and it closes this screen either way.
 */
package com.lanvavio.sh.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.util.UserPhotoChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserPhotoUploadDirPhotosActivity extends ActivityBase
{
	private ImageView backBtnView;
	private TextView finishBtnView;
	private int profile;	

	private GridView mGridView;
	private UserPhotoChildAdapter adapter;
	private List<String> list = new ArrayList<String>();  // 图片集合	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dir_photos);
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// Falls back to 0 when missing; a value of 1 sends the selection to
			// UploadPhotoActivity instead of AddUserPhotoActivity.
			profile = Utils.toIntValue(intent.getStringExtra("profile"), 0);			
		}	

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishBtnView = (TextView)findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);		

		mGridView = (GridView) findViewById(R.id.child_grid);		
		List<String> npList = getIntent().getStringArrayListExtra("data");		
		if (npList != null && npList.size() > 0) 
		{
			for (String filePath : npList)
			{
				// Paths whose file no longer exists are skipped, so grid positions refer to this
				// filtered list, not to the extra.
				File f = new File(filePath);				
				if (f.exists())
					list.add(filePath);
			}			
		}
		
		adapter = new UserPhotoChildAdapter(this, list, mGridView, profile);
		mGridView.setAdapter(adapter);
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (R.id.backBtn == view.getId())
			{
				UserPhotoUploadDirPhotosActivity.this.back();
			}
			else if (R.id.finishBtn == view.getId())
			{   
				// Positions in the adapter; each maps back to a path through getItem.
				List<Integer> selectedImgs = adapter.getSelectItems();  
				if (selectedImgs.size() > 0)
				{
					for (Integer index : selectedImgs)
					{
						String photoPath = adapter.getItem(index).toString();
						// The path is both key and value, so selecting a path already in the map
						// adds no second entry.
						AddUserPhotoActivity.userPhotos.put(photoPath, photoPath);
					}					
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("add_photo", LesConst.YES + "");
				// Only this branch attaches the add_photo bundle; AddUserPhotoActivity is started
				// without extras.
				if (profile == 1)
				{
		            Intent intent = new Intent(UserPhotoUploadDirPhotosActivity.this, UploadPhotoActivity.class);
		            intent.putExtras(bundle);
		            startActivity(intent);					
				}
				else
				{
	                Intent intent = new Intent(UserPhotoUploadDirPhotosActivity.this, AddUserPhotoActivity.class);
	                startActivity(intent);	                
				}
	            
				//关闭此Activity
				UserPhotoUploadDirPhotosActivity.this.finish();
			}
		}
	};	
	
	@Override  
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
}
