package com.lanvavio.sh.community;

/**
 * Picture folders to pick a community item's photos from.
 */
public class PhotoUploadDirsActivity extends com.lanvavio.sh.product.PhotoUploadDirsActivity {
	@Override
	protected Class<?> getDirPhotosActivity() {
		return PhotoUploadDirPhotosActivity.class;
	}
}
