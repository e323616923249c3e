/*
 * Menu screen for the user's social lists: tapping the friends, fans or fansOf row opens that
 * list's own activity, and the back icon calls back().
 */
package com.lanvavio.sh.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.sh.R;

/**
 *  用户社交主界面，包含好友、粉丝和我的关注列表
 */
public class MySocialNetworkActivity extends ActivityBase{
	private ImageView backBtnView;
	private RelativeLayout friendsWrapView;
	private RelativeLayout fansWrapView;
	private RelativeLayout fansOfWrapView;
	private LinearLayout homeTabsWrapView;

	/**
	 * One listener dispatches by view id; each row starts its activity without finishing this one,
	 * so pressing back from a list returns here.
	 */
	View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			}
			else if(R.id.friendsWrap == v.getId()){
				MySocialNetworkActivity.this.startActivity(new Intent(MySocialNetworkActivity.this, MyFriendsActivity.class));
			}
			else if(R.id.fansWrap == v.getId()){
				MySocialNetworkActivity.this.startActivity(new Intent(MySocialNetworkActivity.this, MyFansActivity.class));
			}
			else if(R.id.fansOfWrap == v.getId()){
				MySocialNetworkActivity.this.startActivity(new Intent(MySocialNetworkActivity.this, MyFansOfActivity.class));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_social_network);

		// Every clickable row is bound to the same activityListener, so a new row needs both a
		// listener binding here and a branch in onClick.
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		friendsWrapView = (RelativeLayout) findViewById(R.id.friendsWrap);
		friendsWrapView.setOnClickListener(activityListener);
		fansWrapView = (RelativeLayout) findViewById(R.id.fansWrap);
		fansWrapView.setOnClickListener(activityListener);
		fansOfWrapView = (RelativeLayout) findViewById(R.id.fansOfWrap);
		fansOfWrapView.setOnClickListener(activityListener);
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
	}

}
