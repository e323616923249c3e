/*
 * Fetches the user card for the "user_id" extra on a background thread and posts the wrapped reply
 * to respHandler on the main thread, which sets the decoded name and loads the photo. One shared
 * listener serves back, photo and name: back returns, and the other two both open UserHomeActivity
 * for the same id. A failed request shows a connection toast. A reply missing "user_info" or its
 * fields throws and shows a data-not-loaded toast.
 */
package com.lanvavio.sh.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserThumbWS;

/**
 * A friend's card (photo and name) for the "user_id" extra; tapping it opens the friend's home.
 */
public class FriendThumbActivity extends ActivityBase {
	private String userId;
	private Handler respHandler;

	/**
	 * Any view other than the back button opens the home page, so any new view given this listener
	 * does the same.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else {
				Intent intent = new Intent(FriendThumbActivity.this, UserHomeActivity.class);
				intent.putExtra("user_id", userId);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_thumb);
		userId = getIntent().getStringExtra("user_id");
		findViewById(R.id.backBtn).setOnClickListener(activityListener);
		final ImageView userPhotoView = findViewById(R.id.userPhoto);
		userPhotoView.setOnClickListener(activityListener);
		final TextView userNameView = findViewById(R.id.userName);
		userNameView.setOnClickListener(activityListener);
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						// id, name, photo, ... as on the user's home page
						String[] userInfo = msg.getData().getString("user_info").split(LesConst.VALUE_SP);
						userNameView.setText(Utils.decodeUTF8(userInfo[1]));
						// Field 2 is trimmed before the check, so a blank path loads nothing; the
						// path is relative to the site root.
						if (!Utils.isNullOrEmpty(userInfo[2].trim())) {
							loadImage(userPhotoView, LesConst.WEBSITE_ROOT + userInfo[2].trim());
						}
					} else {
						Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendThumbActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				// The call blocks, so it runs off the main thread. The handler gets the message
				// even when the request failed.
				MsgWrapper.wrap(new ShowUserThumbWS().request(FriendThumbActivity.this, userId, 0, LesConst.DEFAULT_LIST_SIZE), msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}
}
