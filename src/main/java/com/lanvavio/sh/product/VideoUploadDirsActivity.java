/*
 * Replaces the folder rows with one row per video, newest first. Paths and durations are kept in
 * two lists parallel to the rows, so openRow can rebuild the chosen video. Unlike the picture
 * screen, a tap changes the edit state directly instead of opening another list.
 */
package com.lanvavio.sh.product;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's videos; the one tapped becomes the listing's only video and the add screen
 * opens again. The screen is PhotoUploadDirsActivity's, with other rows.
 */
public class VideoUploadDirsActivity extends PhotoUploadDirsActivity {
	/**
	 * Index i of paths and durations belongs to row i; both lists grow only in readRows.
	 */
	private final List<String> paths = new ArrayList<String>();
	private final List<Integer> durations = new ArrayList<Integer>();

	protected ProductEditState getEditState() {
		return AppConst.proEditState;
	}

	protected Class<?> getAddActivity() {
		return AddProductActivity.class;
	}

	@Override
	protected String getPageTitle() {
		return "视频";
	}

	@Override
	protected List<String> readRows() {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null,
				MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
				durations.add(cursor.getInt(1));
				// The row text is the file name and its length, so 65,000 ms shows "01:05".
				rows.add(new File(cursor.getString(0)).getName() + "  " + Utils.getTimeText(cursor.getInt(1)));
			}
			cursor.close();
		}
		return rows;
	}

	@Override
	protected void openRow(int position) {
		List<MyVideoBean> videos = getEditState().getVideos();
		videos.clear();
		videos.add(new MyVideoBean(paths.get(position), durations.get(position)));
		startActivity(new Intent(this, getAddActivity()));
		// Finishing removes this list, so going back from the add screen skips it.
		finish();
	}
}
