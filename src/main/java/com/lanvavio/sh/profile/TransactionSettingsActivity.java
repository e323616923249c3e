/*
 * A settings menu screen whose three rows open the deposit, contact and pay-account settings
 * screens, plus a back button. The banner containers, the shut-ads button and rootActivityListener
 * are fields and members inherited from ActivityBase. Both banner containers must be found before
 * initBanner is called.
 */
package com.lanvavio.sh.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.R;

public class TransactionSettingsActivity extends ActivityBase{
	
	private RelativeLayout payAccountInfoWrapView;
	private RelativeLayout contactInfoWrapView;
	private RelativeLayout guaranteeInfoWrapView;
	private ImageView backBtnView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_settings);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // Both containers are assigned before the initBanner call that follows.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        initBanner();
        
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        payAccountInfoWrapView = (RelativeLayout) findViewById(R.id.payAccountInfoWrap);
        payAccountInfoWrapView.setOnClickListener(activityListener);
        
        contactInfoWrapView = (RelativeLayout) findViewById(R.id.contactInfoWrap);
        contactInfoWrapView.setOnClickListener(activityListener);
        
        guaranteeInfoWrapView = (RelativeLayout) findViewById(R.id.guaranteeInfoWrap);
        guaranteeInfoWrapView.setOnClickListener(activityListener);
	}
	
	/**
	 * Dispatches by view id; ids that match no branch are ignored.
	 */
	View.OnClickListener activityListener = new View.OnClickListener(){
		public void onClick(View v){
			if(R.id.backBtn==v.getId()){
				back();
			}else if(R.id.guaranteeInfoWrap==v.getId()){
				Bundle extras = new Bundle();
				// The deposit screen receives a "back" extra holding LesConst.YES as a string.
				extras.putString("back", LesConst.YES+"");
				Intent intent = new Intent(TransactionSettingsActivity.this, DepositSettingsActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}else if(R.id.contactInfoWrap==v.getId()){
				Intent intent = new Intent(TransactionSettingsActivity.this, ProfileContactsSettingsActivity.class);
				startActivity(intent);
			}else if(R.id.payAccountInfoWrap==v.getId()){
				Intent intent = new Intent(TransactionSettingsActivity.this, PayAccountSettingsActivity.class);
				startActivity(intent);
			}
		}
    };
}
