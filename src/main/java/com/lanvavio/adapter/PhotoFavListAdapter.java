package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

/** Favourite photo rows, each tagged with its photo url. */
public class PhotoFavListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private String[] favArr;
	private List<View> items;

	public PhotoFavListAdapter(Context context, View.OnClickListener activityListener, String[] favArr, String userInfo) {
		this.context = context;
		this.activityListener = activityListener;
		this.favArr = favArr;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		if (favArr == null || favArr.length <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		for (int i = 0; i < favArr.length; i++) {
			String photoUrl = favArr[i];
			View favView = View.inflate(context, R.layout.photo_fav_item, null);
			favView.setTag(photoUrl);

			ImageView favPhoto = (ImageView) favView.findViewById(R.id.favPhoto);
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
