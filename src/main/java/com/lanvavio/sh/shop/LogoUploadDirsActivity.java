package com.lanvavio.sh.shop;

/**
 * Picture folders to pick the shop logo from (the "biz_id" extra is passed on).
 */
public class LogoUploadDirsActivity extends com.lanvavio.sh.product.PhotoUploadDirsActivity {
	@Override
	protected Class<?> getDirPhotosActivity() {
		return LogoUploadDirPhotosActivity.class;
	}
}
