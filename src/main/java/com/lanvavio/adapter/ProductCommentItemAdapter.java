/*
 * Builds every comment row at once. getViews splits each VALUE_SP record and passes its fields to
 * commentView, which inflates and wires the row. CommunityCommentItemAdapter overrides getCount
 * and getViews for JSON input but shares commentView. The row is tagged with the comment id, the
 * photo and name carry the poster's id, and a delete control is shown only on the signed-in user's
 * own comments.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

/** Comment rows from VALUE_SP records: id, user id, user name, photo url, text, time. */
public class ProductCommentItemAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private String[] commentArr;

	public ProductCommentItemAdapter(Context context, View.OnClickListener activityListener, String[] commentArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.commentArr = commentArr;
	}

	@Override
	public int getCount() {
		return commentArr != null ? commentArr.length : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public ArrayList<View> getViews() {
		// Stays null when there is no record, so a caller gets null rather than an empty list.
		ArrayList<View> items = null;
		if (commentArr != null && commentArr.length > 0) {
			items = new ArrayList<View>();
			for (int i = 0; i < commentArr.length; i++) {
				try {
					// Fields 2 and 4 are decoded and the others are used raw. A record with fewer
					// than six fields throws and is skipped.
					String[] vals = commentArr[i].split(LesConst.VALUE_SP);
					items.add(commentView(vals[0], vals[1], Utils.decodeUTF8(vals[2]), vals[3],
							Utils.decodeUTF8(vals[4]), vals[5]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	/**
	 * Protected so that subclasses can feed rows from another input. userId must be non-null,
	 * because equals is called on it.
	 */
	protected View commentView(String commentId, String userId, String userName, String photoUrl,
			String text, String time) {
		View rowView = View.inflate(context, R.layout.comment_item, null);
		rowView.setTag(commentId);

		ImageView posterPhoto = rowView.findViewById(R.id.posterPhoto);
		loadImage(posterPhoto, photoUrl);
		posterPhoto.setTag(userId);
		posterPhoto.setOnClickListener(activityListener);

		TextView posterName = rowView.findViewById(R.id.posterName);
		posterName.setText(userName);
		posterName.setTag(userId);
		posterName.setOnClickListener(activityListener);

		((TextView) rowView.findViewById(R.id.msgText)).setText(text);
		((TextView) rowView.findViewById(R.id.postTime)).setText(time);

		// The signed-in id is turned into text before the comparison, so id 42 matches the string
		// "42". The delete control is tagged with the comment id, not the user id.
		if (userId.equals("" + AppConst.userState.getUserId())) {
			TextView delComment = rowView.findViewById(R.id.delComment);
			delComment.setTag(commentId);
			delComment.setOnClickListener(activityListener);
			delComment.setVisibility(View.VISIBLE);
		}
		return rowView;
	}
}
