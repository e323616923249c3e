/*
 * Turns an array of delimited user records into a list of ready-built row views for a friend or
 * greeting list, instead of supplying rows through getView. Each record is split on
 * LesConst.VALUE_SP into positional fields. getViews inflates one row per record and fills the
 * name, photo, interest, profession, request text and a list of users who liked it. It wires every
 * clickable child to the single listener given at construction, and that listener tells clicks
 * apart by the tags set here: the bare user id, or the id joined to the UTF-8 encoded name with
 * LesConst.OBJECT_SP.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

/**
 * 扩展的一个图片异步加载文件适配器
 */
public class FriendUserListItemAdapter extends ImageLoader
{
	/**
	 * Shared click handler for the row, both action buttons, the like wrapper and each liker name.
	 * It learns which user was hit only from the tags set in getViews.
	 */
	private View.OnClickListener activityListener;
	/**
	 * One string per user, with fields read by position: 0 id, 1 name, 2 photo path, 3 interest, 4
	 * profession, 8 friend status, 9 greeting words, 10 time, 11 likes.
	 */
	private String[] resultArr;
	private Context context;
	/**
	 * Passed as both target width and height to loadZoomedImage, so the avatar is requested as a
	 * square.
	 */
	private final int PHOTO_WIDTH = 60;
	
	public FriendUserListItemAdapter(Context context, View.OnClickListener activityListener, String[] resultArr)
	{
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}
	
	@Override
	public int getCount()
	{
		// A null array counts as empty.
		if (resultArr != null) {
			return resultArr.length;
		}
		return 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return position;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		return null;
	}
	
	/**
	 * Builds every row up front and returns them in record order. It returns null, not an empty
	 * list, when the array is null or empty, so callers must check.
	 */
	public ArrayList<View> getViews()
	{
		ArrayList<View> items = null;
		if ((resultArr != null) && (resultArr.length > 0)) {
			items = new ArrayList<View>();
			
			for (int i = 0; i < resultArr.length; i++) {
				View rowView = View.inflate(context, com.lanvavio.sh.R.layout.friend_user_item_v2, null);
				
				ImageView photoView = (ImageView) rowView.findViewById(com.lanvavio.sh.R.id.userPhoto);
				TextView nameTextView = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.userName);
				TextView sayHiTitle = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.sayHiTitle);
				TextView interest = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.interest);
				TextView profession = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.profession);
				TextView addFriendBtn = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.addFriendBtn);
				TextView flirtBtn = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.flirtBtn);
				TextView sayHiWords = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.sayHiWords);
				TextView addTime = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.addTime);
				RelativeLayout likeUserBtnWrapper = (RelativeLayout) rowView.findViewById(com.lanvavio.sh.R.id.likeUserBtnWrapper);
				TextView likeBtn = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.likeBtn);
				// Default tag. It is switched to LesConst.YES below only when the signed-in user's
				// id is found among the likers.
				likeBtn.setTag(LesConst.NO);
				LinearLayout likesBox = (LinearLayout) rowView.findViewById(com.lanvavio.sh.R.id.likesBox);
				
				String resultStr = resultArr[i];
				String[] itemArr = resultStr.split(LesConst.VALUE_SP);
				String userId = itemArr[0];
				// The whole row carries the bare user id, so a row click gives the listener only
				// the id.
				rowView.setTag(userId);
				rowView.setOnClickListener(activityListener);
				
				String userName = Utils.decodeUTF8(itemArr[1]);
				String userPhoto = itemArr[2];
				String interestStr = Utils.decodeUTF8(itemArr[3]).trim();
				String professionStr = Utils.decodeUTF8(itemArr[4]).trim();
				
				// An unparsable status falls back to 0. Only LesConst.NO0 and LesConst.NO1 change
				// the row; any other value leaves both action buttons and the title as the layout
				// defines them.
				int friendStatus = Utils.toIntValue(itemArr[8], 0);
				
				if (friendStatus == LesConst.NO0) {
					addFriendBtn.setVisibility(View.VISIBLE);
					sayHiTitle.setText(com.lanvavio.sh.R.string.post_a_friend_req);
				} else if (friendStatus == LesConst.NO1) {
					flirtBtn.setVisibility(View.VISIBLE);
					sayHiTitle.setText(com.lanvavio.sh.R.string.post_a_hi);
				}
				
				String sayHiWordsStr = Utils.decodeUTF8(itemArr[9]).trim();
				// Greeting words and time stay in their layout visibility when they are blank
				// after decoding and trimming.
				if (!Utils.isNullOrEmpty(sayHiWordsStr)) {
					sayHiWords.setText(sayHiWordsStr);
					sayHiWords.setVisibility(View.VISIBLE);
				}
				
				String addTimeStr = Utils.decodeUTF8(itemArr[10]).trim();
				if (!Utils.isNullOrEmpty(addTimeStr)) {
					addTime.setText(addTimeStr);
					addTime.setVisibility(View.VISIBLE);
				}

				// Tag for the photo, the name and the two action buttons: the id, then OBJECT_SP,
				// then the name re-encoded as UTF-8, so a listener can split it back into id and
				// name.
				String userIdShowTag = userId + LesConst.OBJECT_SP + Utils.encodeUTF8(userName);
				
				{
					// The record holds a relative photo path, which is prefixed with
					// LesConst.WEBSITE_ROOT to form the URL.
					loadZoomedImage(photoView, LesConst.WEBSITE_ROOT + userPhoto, PHOTO_WIDTH, PHOTO_WIDTH);
				}
				photoView.setTag(userIdShowTag);
				
				nameTextView.setText(userName);
				nameTextView.setTag(userIdShowTag);
				
				// An empty interest or profession leaves the layout's own text in place.
				if (!"".equals(interestStr)) {
					interest.setText(interestStr);
				}
				
				if (!"".equals(professionStr)) {
					profession.setText(professionStr);
				}
				
				addFriendBtn.setOnClickListener(activityListener);
				addFriendBtn.setTag(userIdShowTag);
				
				flirtBtn.setOnClickListener(activityListener);
				flirtBtn.setTag(userIdShowTag);
				
				likeUserBtnWrapper.setOnClickListener(activityListener);
				likeUserBtnWrapper.setTag(userId);
				
				// The likes field holds likers separated by OBJECT_SP, each an id and an encoded
				// name separated by VALUE_SP. When it is blank, likesBox keeps its layout
				// visibility and the like button stays in the not-liked state.
				String likesStr = Utils.decodeUTF8(itemArr[11]).trim();
				
				boolean findLiked = false;
				if (!Utils.isNullOrEmpty(likesStr)) {
					likesBox.setVisibility(View.VISIBLE);
					
					LinearLayout likesListView = (LinearLayout) likesBox.findViewById(com.lanvavio.sh.R.id.likes);
					LayoutInflater inflater = LayoutInflater.from(context);
					
					String[] likeArr = likesStr.split(LesConst.OBJECT_SP);
					for (int j = 0; j < likeArr.length; j++) {
						String obStr = likeArr[j];
						String obArr[] = obStr.split(LesConst.VALUE_SP);
						String userId2 = obArr[0];
						String userName2 = Utils.decodeUTF8(obArr[1]);
						
						long id2 = Utils.toLongValue(userId2);
						// Each liker id is compared as a long with the logged-in id in
						// AppConst.userState. Any match flips the like button to its cancel state
						// after the loop.
						if (id2 == AppConst.userState.getUserId()) {
							findLiked = true;
						}
						
						TextView likeItem = (TextView) inflater.inflate(com.lanvavio.sh.R.layout.user_link_item, null);
						likeItem.setText(userName2);
						likeItem.setTag(userId2);
						likeItem.setOnClickListener(activityListener);
						
						likesListView.addView(likeItem);
						
						// A separator goes after every liker but the last, so 3 likers add 5
						// children: name, sep, name, sep, name.
						if (j != likeArr.length - 1) {
							TextView likeItemSep = (TextView) inflater.inflate(com.lanvavio.sh.R.layout.link_item_sep, null);
							likeItemSep.setTag(userId2);
							likesListView.addView(likeItemSep);
						}
					}
				}
				
				if (findLiked) {
					likeBtn.setText(com.lanvavio.sh.R.string.cancel);
					likeBtn.setTag(LesConst.YES);
				}
				
				items.add(rowView);
			}
		}
		
		return items;
	}
}
