package com.lanvavio.sh.community;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.state.ProductEditState;

/**
 * The phone's videos to pick a community item's video from.
 */
public class VideoUploadDirsActivity extends com.lanvavio.sh.product.VideoUploadDirsActivity {
	@Override
	protected ProductEditState getEditState() {
		return AppConst.communityItemEditState;
	}

	@Override
	protected Class<?> getAddActivity() {
		return AddItemActivity.class;
	}
}
