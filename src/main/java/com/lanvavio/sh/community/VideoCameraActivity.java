package com.lanvavio.sh.community;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.state.ProductEditState;

/**
 * A video recorded with the camera app for a community item.
 */
public class VideoCameraActivity extends com.lanvavio.sh.product.VideoCameraActivity {
	@Override
	protected ProductEditState getEditState() {
		return AppConst.communityItemEditState;
	}

	@Override
	protected Class<?> getAddActivity() {
		return AddItemActivity.class;
	}
}
