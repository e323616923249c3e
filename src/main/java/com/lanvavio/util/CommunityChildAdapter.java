package com.lanvavio.util;

import android.content.Context;
import android.widget.GridView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.state.CommunityItemEditState;

import java.util.List;

/**
 * Photo picker grid for a community item; picks stop once the item would hold MAX_PHOTO_COUNT photos.
 */
public class CommunityChildAdapter extends ChildAdapter {

	public CommunityChildAdapter(Context context, List<String> list, GridView mGridView) {
		super(context, list, mGridView);
	}

	@Override
	protected int getMaxCount() {
		return CommunityItemEditState.MAX_PHOTO_COUNT - AppConst.communityItemEditState.getPhotoCount()
				- AppConst.communityItemEditState.getProPhotosUploaded().size();
	}
}
