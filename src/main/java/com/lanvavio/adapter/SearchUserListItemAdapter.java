/*
 * Turns each delimited user record into a friend_user_item row with a scaled photo, the user name,
 * and optional interest, profession and location. The row is tagged with the user id alone. The
 * photo and the name are tagged with the id plus the re-encoded name, so a tap handler can recover
 * both from the view. No click listeners are set here. SearchUserListAdapter calls getViews once
 * per batch and appends or inserts the result.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

public class SearchUserListItemAdapter extends ImageLoader {

	/**
	 * Passed to loadZoomedImage as both the width and the height, giving a square photo.
	 */
	private final int PHOTO_WIDTH = 60;
	private Context context;
	private String[] resultArr;

	public SearchUserListItemAdapter(Context context, String[] resultArr) {
		
		this.context = context;
		this.resultArr = resultArr;
	}

	@Override
	public int getCount() {
		return resultArr != null ? resultArr.length : 0;
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are never built here; getViews returns them all at once.
		return null;
	}

	public ArrayList<View> getViews() {
		ArrayList<View> items = null;
		if (resultArr != null && resultArr.length > 0) {

			items = new ArrayList<View>();
			for (int i = 0; i < resultArr.length; i++) {

				View itemView = View.inflate(context, R.layout.friend_user_item,
						null);

				final ImageView userPhotoView = (ImageView) itemView.findViewById(R.id.userPhoto);
				TextView userNameView = (TextView) itemView.findViewById(R.id.userName);

				TextView interestView = (TextView) itemView.findViewById(R.id.interest);

				TextView professionView = (TextView) itemView.findViewById(R.id.profession);
				
				TextView locView = (TextView) itemView.findViewById(R.id.loc);

				// Fields are positional from 0 to 5, so each record needs at least six fields
				// after splitting, or the batch fails with ArrayIndexOutOfBoundsException.
				String[] resultItem = resultArr[i].split(LesConst.VALUE_SP);
				
				String userIdStr = resultItem[0];
				itemView.setTag(userIdStr);
				
				String userName = Utils.decodeUTF8(resultItem[1]);
				// The photo path is used undecoded and is prefixed with WEBSITE_ROOT when loaded.
				String photoPath = resultItem[2];
				String interestStr = Utils.decodeUTF8(resultItem[3]).trim();
				String profession = Utils.decodeUTF8(resultItem[4]).trim();
				String loc =  Utils.decodeUTF8(resultItem[5]).trim();
				
				// The name is decoded for display and then encoded again for the tag, so the tag
				// value has the form id, OBJECT_SP, encoded name, and can be split back on
				// OBJECT_SP.
				String tagValue = userIdStr + LesConst.OBJECT_SP +Utils.encodeUTF8(userName);
				
				loadZoomedImage(userPhotoView, LesConst.WEBSITE_ROOT+photoPath, PHOTO_WIDTH, PHOTO_WIDTH);
				userPhotoView.setTag(tagValue);
				
				userNameView.setText(userName);
				userNameView.setTag(tagValue);
				
				// Blank fields leave the layout's own text in place instead of clearing it.
				if(!"".equals(interestStr)){
					interestView.setText(interestStr);
				}
				if(!"".equals(profession)){
					professionView.setText(profession);
				}
				if(!"".equals(loc)){
					locView.setText(loc);
				}				

				items.add(itemView);

			}

		}

		// Null when there were no records; otherwise one view per record in input order.
		return items;
	}

}
