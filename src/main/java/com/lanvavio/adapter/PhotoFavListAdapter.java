/*
 * Builds one row per photo url. The url goes as tag on the row, the photo and its remove control,
 * so the shared listener gets the url from whichever one is tapped.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lanvavio.sh.R;

/** Favourite photo rows, each tagged with its photo url. */
public class PhotoFavListAdapter extends RowViewsAdapter {
	private String[] favArr;

	public PhotoFavListAdapter(Context context, View.OnClickListener activityListener, String[] favArr, String userInfo) {
		super(context, activityListener);
		this.favArr = favArr;
	}

	public void addViews() {
		if (favArr == null || favArr.length <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < favArr.length; i++) {
			// Each entry is used as it stands, both to load the photo and as the tag. No
			// WEBSITE_ROOT prefix is added, unlike in the adapters that hold relative paths.
			String photoUrl = favArr[i];
			View favView = View.inflate(context, R.layout.photo_fav_item, null);
			favView.setTag(photoUrl);

			ImageView favPhoto = favView.findViewById(R.id.favPhoto);
			loadImage(favPhoto, photoUrl);
			favPhoto.setTag(photoUrl);
			favPhoto.setOnClickListener(activityListener);

			View removeFavItem = favView.findViewById(R.id.removeFavItem);
			removeFavItem.setTag(photoUrl);
			removeFavItem.setOnClickListener(activityListener);

			items.add(favView);
		}
	}
}
