/*
 * Shows a grid of photo files whose paths come in the "data" string-list extra, keeping only paths
 * that still exist on disk. When the user taps finish, the adapter's selected positions are turned
 * into paths and appended to the shared edit state's photo list, and the screen hands control back
 * to AddItemActivity.
 */
package com.lanvavio.sh.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.R;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.util.CommunityChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoUploadDirPhotosActivity extends ActivityBase {
	private GridView mGridView;
	private CommunityChildAdapter adapter;

	private ImageView backBtnView;
	private TextView finishBtnView;

	/**
	 * Paths of existing files, in extra order; the adapter indexes into this list.
	 */
	private List<String> list = new ArrayList<String>();

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				back();
			} else if (R.id.finishBtn == v.getId()) { // finish
				// communityItemEditState
				CommunityItemEditState communityItemEditState = AppConst.communityItemEditState;

				// item photo
				List<Integer> selectedList = adapter.getSelectItems();
				if (selectedList.size() > 0) {
					// Appends to the existing list, so photos chosen earlier stay in the shared
					// state.
					List<String> proPhotos = communityItemEditState.getProPhotos();
					for (Integer seqNum : selectedList) {
						String filePath = adapter.getItem(seqNum).toString();
						proPhotos.add(filePath);
					}
				}

				// back to AddItemActivity
				Intent intent = new Intent(PhotoUploadDirPhotosActivity.this, AddItemActivity.class);
				startActivity(intent);
				PhotoUploadDirPhotosActivity.this.finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_upload_dir_photos);

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(this.activityListener);

		this.finishBtnView = (TextView) this.findViewById(R.id.finishBtn);
		this.finishBtnView.setOnClickListener(this.activityListener);

		// photo grid
		mGridView = (GridView) this.findViewById(R.id.child_grid);

		// files filter
		List<String> tmpList = getIntent().getStringArrayListExtra("data");
		// A missing or empty extra leaves the list empty and the grid shows no photos.
		if (null != tmpList && tmpList.size() > 0) {
			for (String filePathStr : tmpList) {
				File file = new File(filePathStr);
				// Files deleted since the paths were collected are dropped here, so the grid and
				// any selection never refer to them.
				if (file.exists()) {
					this.list.add(filePathStr);
				}
			}
		}

		// The adapter is handed the grid itself as well as the filtered paths.
		adapter = new CommunityChildAdapter(PhotoUploadDirPhotosActivity.this, list, mGridView);
		mGridView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
