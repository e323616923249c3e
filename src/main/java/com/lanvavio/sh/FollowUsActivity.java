/*
 * Shows contact actions in which each button carries its own value in its view tag. The dial
 * button starts an ACTION_CALL intent for that number. Both copy buttons put their tag text on the
 * clipboard and confirm with a toast.
 */
package com.lanvavio.sh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;

/**
 * 关注我们
 */
public class FollowUsActivity extends ActivityBase {
	private ImageView backBtnView;
	
	private TextView dialPhoneBtnView;
	
	private TextView copyWxBtnView;
	private TextView copyGzhBtnView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_us);
		
		getIntent();
		
		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dialPhoneBtnView = findViewById(R.id.dialPhoneBtn);
		dialPhoneBtnView.setOnClickListener(activityListener);
		copyWxBtnView = findViewById(R.id.copyWxBtn);
		copyWxBtnView.setOnClickListener(activityListener);
		copyGzhBtnView = findViewById(R.id.copyGzhBtn);
		copyGzhBtnView.setOnClickListener(activityListener);
		
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {//返回
				back();
			} else if (R.id.dialPhoneBtn == v.getId()) {//拨打电话
				TextView phoneView = (TextView) v;
				// The number is read from the tapped view's tag, so changing it means changing the
				// tag and not this code.
				String phone = (String) phoneView.getTag();
				
				// ACTION_CALL places the call directly instead of opening the dialer, and Android
				// allows that only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + phone);
				intent.setData(data);
				startActivity(intent);
			} else if (R.id.copyWxBtn == v.getId() || R.id.copyGzhBtn == v.getId()) {//复制
				TextView copyBtnView = (TextView) v;
				String copyTarget = (String) copyBtnView.getTag();
				
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// "Label" is only the clip's description; the copied text is copyTarget.
				cmb.setPrimaryClip(ClipData.newPlainText("Label", copyTarget));
				
				Toast.makeText(FollowUsActivity.this, "信息已复制", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
