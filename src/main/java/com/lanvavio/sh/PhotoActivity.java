package com.lanvavio.sh;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvavio.activity.base.ActivityBase;

/**
 * Shows the picture at the "photo_url" extra full screen; a tap on it goes back.
 */
public class PhotoActivity extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		ImageView bigPicView = findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		String photoUrl = getIntent().getStringExtra("photo_url");
		if (photoUrl != null) {
			loadGalleryImage(bigPicView, photoUrl);
		}
	}
}
