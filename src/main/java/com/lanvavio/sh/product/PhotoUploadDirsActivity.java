/*
 * Queries the media store for all picture paths, newest first, and groups them by parent folder in
 * dirs. dirPaths keeps the same key order, so a row position maps back to its folder. Subclasses
 * change the target screen, title, rows or tap action through the protected methods, which
 * onCreate reaches only after read-storage permission is granted. Without it, the screen asks for
 * permission and recreates itself once granted, running onCreate again.
 */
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
import com.lanvavio.sh.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the phone's picture folders; a folder opens its pictures for picking, with this screen's
 * extras passed on. VideoUploadDirsActivity lists the videos the same way (title, rows, tap).
 */
public class PhotoUploadDirsActivity extends ActivityBase {
	/**
	 * A LinkedHashMap keeps folders in first-seen order, so the newest-first query puts the folder
	 * of the most recent picture first.
	 */
	private final Map<String, ArrayList<String>> dirs = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Built once dirs is filled; its index i is row i.
	 */
	private List<String> dirPaths;

	/** The screen that shows one folder's pictures. */
	protected Class<?> getDirPhotosActivity() {
		return PhotoUploadDirPhotosActivity.class;
	}

	protected String getPageTitle() {
		return "相册";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dirs);
		((TextView) findViewById(R.id.pageTitle)).setText(getPageTitle());
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			// Stops before reading media; rows come only after recreate in
			// onRequestPermissionsResult.
			return;
		}
		ListView dirListView = findViewById(R.id.dirList);
		dirListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, readRows()));
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRow(position);
			}
		});
	}

	/** Reads the phone's media: one text per row. */
	protected List<String> readRows() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				String dir = new File(path).getParent();
				if (!dirs.containsKey(dir)) {
					dirs.put(dir, new ArrayList<String>());
				}
				dirs.get(dir).add(path);
			}
			cursor.close();
		}
		dirPaths = new ArrayList<String>(dirs.keySet());
		List<String> rows = new ArrayList<String>();
		for (String dir : dirPaths) {
			// Each row is the folder's last path part and its picture count, for example "Camera
			// (12)".
			rows.add(new File(dir).getName() + " (" + dirs.get(dir).size() + ")");
		}
		return rows;
	}

	/** Acts on the tapped row. */
	protected void openRow(int position) {
		Intent intent = new Intent(this, getDirPhotosActivity());
		// Copies all of this screen's extras, which is how ids given to subclasses reach the photo
		// screen.
		intent.putExtras(getIntent());
		// The folder's paths go along under "data" in newest-first order.
		intent.putStringArrayListExtra("data", dirs.get(dirPaths.get(position)));
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// A denial leaves the screen showing only its title and back button.
			recreate();
		}
	}
}
