/*
 * Shows a screen with a back button and two entries for other apps. Each entry calls launchApp
 * with a package name and an APK download URL under LesConst.WEBSITE_ROOT.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;

public class MoreAppsActivity extends ActivityBase {
	private final Context context = this;

	private ImageView backBtnView;

	private RelativeLayout pntarWrapView;

	private RelativeLayout tourismWrapView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.pntarWrap == v.getId()) {
				// The current time is appended as the ran parameter, so each click produces a
				// distinct download URL.
				launchApp(context, "com.pntar", LesConst.WEBSITE_ROOT
						+ "download/app/android/Pntar.apk?ran="
						+ System.currentTimeMillis());
			} else if (R.id.tourismWrap == v.getId()) {
				launchApp(context, "com.pntartour", LesConst.WEBSITE_ROOT
						+ "download/app/android/Tour.apk?ran="
						+ System.currentTimeMillis());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_apps);

		// 返回键
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		// Pntar 应用
		pntarWrapView = (RelativeLayout) findViewById(R.id.pntarWrap);
		pntarWrapView.setOnClickListener(activityListener);
		// 旅游应用
		tourismWrapView = (RelativeLayout) findViewById(R.id.tourismWrap);
		tourismWrapView.setOnClickListener(activityListener);
	}
}
