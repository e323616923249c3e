package com.lanvavio.sh.profile;

/**
 * Picture folders to pick the user's photos from (the "profile" extra is passed on).
 */
public class UserPhotoUploadDirsActivity extends com.lanvavio.sh.product.PhotoUploadDirsActivity {
	@Override
	protected Class<?> getDirPhotosActivity() {
		return UserPhotoUploadDirPhotosActivity.class;
	}
}
