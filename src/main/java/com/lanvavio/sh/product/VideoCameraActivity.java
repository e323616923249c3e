/*
 * Hands off to the camera app's video capture. On a returned content address, it reads that
 * video's file path and duration from the media store. The edit state's video list is replaced
 * with this one video before the add screen opens; subclasses pick the state and the screen. The
 * screen finishes in every case, so a cancelled recording just returns.
 */
package com.lanvavio.sh.product;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MyVideoBean;

/**
 * Records a video with the camera app; it becomes the listing's only video and the add screen
 * opens again.
 */
public class VideoCameraActivity extends ActivityBase {

	protected ProductEditState getEditState() {
		return AppConst.proEditState;
	}

	protected Class<?> getAddActivity() {
		return AddProductActivity.class;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first creation starts the camera, so recreating the screen does not launch it
		// twice.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancel, or a reply without a data address, skips straight to finish.
		if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
			Cursor cursor = getContentResolver().query(intent.getData(),
					new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					getEditState().getVideos().clear();
					getEditState().getVideos().add(new MyVideoBean(cursor.getString(0), cursor.getInt(1)));
					startActivity(new Intent(this, getAddActivity()));
				}
				cursor.close();
			}
		}
		finish();
	}
}
