package com.lanvavio.sh.product;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's videos; the one tapped becomes the listing's only video and the add screen
 * opens again.
 */
public class VideoUploadDirsActivity extends ActivityBase {
	private final List<String> paths = new ArrayList<String>();
	private final List<Integer> durations = new ArrayList<Integer>();

	protected ProductEditState getEditState() {
		return AppConst.proEditState;
	}

	protected Class<?> getAddActivity() {
		return AddProductActivity.class;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dirs);
		((TextView) findViewById(R.id.pageTitle)).setText("视频");
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			return;
		}
		List<String> rows = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null,
				MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
				durations.add(cursor.getInt(1));
				rows.add(new File(cursor.getString(0)).getName() + "  " + Utils.getTimeText(cursor.getInt(1)));
			}
			cursor.close();
		}
		ListView dirListView = (ListView) findViewById(R.id.dirList);
		dirListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<MyVideoBean> videos = getEditState().getVideos();
				videos.clear();
				videos.add(new MyVideoBean(paths.get(position), durations.get(position)));
				startActivity(new Intent(VideoUploadDirsActivity.this, getAddActivity()));
				finish();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			recreate();
		}
	}
}
