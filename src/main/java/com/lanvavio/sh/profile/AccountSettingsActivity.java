/*
 * Shows the account settings menu and routes each row tap to the matching screen through one
 * shared click listener. The payment account, deposit, story, profile info, password, photo and
 * logout rows check AppConst.userState first and open the login popup when no user is logged in;
 * help and more apps open either way. Logout goes through a confirmation dialog that is built once
 * and reused, and only its confirm button calls logout(). onCreate finds every row, attaches the
 * listener, sets up the banner and shows the logout row for a logged-in user.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.HelpActivity;
import com.lanvavio.sh.MoreAppsActivity;
import com.lanvavio.sh.R;

public class AccountSettingsActivity extends ActivityBase {
	/**
	 * Used to inflate the dialog layout and to build the CommonDialog.
	 */
	private final Context context = this;
	
	private RelativeLayout editInfoWrapView;
	private RelativeLayout editStoryWrapView;
	private RelativeLayout guaranteeBoxView;
	private RelativeLayout payAccountBoxView;

	private ImageView backBtnView;
	private RelativeLayout helpWrapView;
	private RelativeLayout chgPassWrapView;
	private RelativeLayout updatePhotoWrapView;

	private RelativeLayout moreAppsWrapView;
	private RelativeLayout logoutWrapView;

	/**
	 * Created on the first logout request and kept for later ones; null until then.
	 */
	private CommonDialog logoutComfirmDialogView;
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Branches are matched by view id; a tap on a view whose id is not listed here does
			// nothing.
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.payAccountBox == view.getId()) {
				// Each protected row repeats this check at tap time, so a login or logout after
				// onCreate is reflected on the next tap.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AccountSettingsActivity.this, PayAccountSettingsActivity.class);
					AccountSettingsActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.guaranteeBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AccountSettingsActivity.this, DepositSettingsActivity.class);
					AccountSettingsActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.editStoryWrap == view.getId()) {
	        	if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AccountSettingsActivity.this, EditAboutMeActivity.class);
					AccountSettingsActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.editInfoWrap == view.getId()) {
	        	if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AccountSettingsActivity.this, ProfileSettingsActivity.class);
					AccountSettingsActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.chgPassWrap == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(AccountSettingsActivity.this, PassActivity.class);
					AccountSettingsActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.updatePhotoWrap == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					// Passes LesConst.YES, as a string, under the "profile" extra to the
					// upload-directory screen.
					bundle.putString("profile", "" + LesConst.YES);
					Intent profilePhotoDirsIntent = new Intent(AccountSettingsActivity.this, UserPhotoUploadDirsActivity.class);
					profilePhotoDirsIntent.putExtras(bundle);
					AccountSettingsActivity.this.startActivity(profilePhotoDirsIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.helpWrap == view.getId()) {
	        	Intent intent = new Intent(AccountSettingsActivity.this, HelpActivity.class);
	        	AccountSettingsActivity.this.startActivity(intent);
			} else if (R.id.moreAppsWrap == view.getId()) {
	        	Intent intent = new Intent(AccountSettingsActivity.this, MoreAppsActivity.class);
	        	AccountSettingsActivity.this.startActivity(intent);
			} else if (R.id.logoutWrap == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					popupLogoutComfirmDialog();
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	private void popupLogoutComfirmDialog() {
		int layoutId = R.layout.confirm_dialog_cc;

		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh view is inflated on every call, but only the first one is handed to the dialog,
		// when the dialog is created.
		View dialogView = inflater.inflate(layoutId, null);

		if (logoutComfirmDialogView == null) {
			logoutComfirmDialogView = new CommonDialog(context, dialogView);
		}

		// Text and listeners are set again on every show, so each call replaces the earlier click
		// handlers on the same dialog views.
		TextView tipTextView = (TextView) logoutComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.logout_notice));

		TextView actCancelView = (TextView) logoutComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				logoutComfirmDialogView.cancel();
			}
		});
		TextView actConfirmView = (TextView) logoutComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				// The dialog is cancelled before logout() runs, so it is already closed whatever
				// logout() does next.
				logoutComfirmDialogView.cancel();
				logout();
			}
		});

    	logoutComfirmDialogView.show();
	}

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_account);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// The banner containers and the close button are inherited fields; the close button uses
		// rootActivityListener rather than this screen's listener.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		initBanner();
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		payAccountBoxView = (RelativeLayout) findViewById(R.id.payAccountBox);
		payAccountBoxView.setOnClickListener(activityListener);
		guaranteeBoxView = (RelativeLayout) findViewById(R.id.guaranteeBox);
		guaranteeBoxView.setOnClickListener(activityListener);

		editStoryWrapView = (RelativeLayout) findViewById(R.id.editStoryWrap);
		editStoryWrapView.setOnClickListener(activityListener);

		editInfoWrapView = (RelativeLayout) findViewById(R.id.editInfoWrap);
		editInfoWrapView.setOnClickListener(activityListener);

		updatePhotoWrapView = (RelativeLayout) findViewById(R.id.updatePhotoWrap);
    	updatePhotoWrapView.setOnClickListener(activityListener);

		chgPassWrapView = (RelativeLayout) findViewById(R.id.chgPassWrap);
		chgPassWrapView.setOnClickListener(activityListener);

		helpWrapView = (RelativeLayout) findViewById(R.id.helpWrap);
		helpWrapView.setOnClickListener(activityListener);

		moreAppsWrapView = (RelativeLayout) findViewById(R.id.moreAppsWrap);
		moreAppsWrapView.setOnClickListener(activityListener);

		logoutWrapView = (RelativeLayout) findViewById(R.id.logoutWrap);
		logoutWrapView.setOnClickListener(activityListener);

		// The logout row is made visible only here, for a logged-in user; otherwise it keeps
		// whatever visibility the layout gives it.
		if (AppConst.userState.isLoggedIn()) {
			logoutWrapView.setVisibility(View.VISIBLE);
		}
	}
}
