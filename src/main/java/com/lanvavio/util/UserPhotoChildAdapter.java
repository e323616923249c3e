package com.lanvavio.util;

import android.content.Context;
import android.widget.GridView;

import com.lanvavio.sh.profile.AddUserPhotoActivity;

import java.util.List;

/**
 * Photo picker grid for the user's photos: one pick for the profile photo (profile 1), else up to
 * AddUserPhotoActivity.MAX_PHOTO_COUNT photos in all.
 */
public class UserPhotoChildAdapter extends ChildAdapter {
	private int profile;

	public UserPhotoChildAdapter(Context context, List<String> list, GridView mGridView, int profile) {
		super(context, list, mGridView);
		this.profile = profile;
	}

	@Override
	protected int getMaxCount() {
		if (profile == 1) {
			return AddUserPhotoActivity.MAX_PROFILE_PHOTO_COUNT;
		}
		return AddUserPhotoActivity.MAX_PHOTO_COUNT - AddUserPhotoActivity.userPhotos.size();
	}
}
