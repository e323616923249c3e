package com.lanvavio.sh.biz;

/**
 * Picture folders to pick the business logo from (the "biz_id" extra is passed on).
 */
public class LogoUploadDirsActivity extends com.lanvavio.sh.product.PhotoUploadDirsActivity {
	@Override
	protected Class<?> getDirPhotosActivity() {
		return LogoUploadDirPhotosActivity.class;
	}
}
