/*
 * Promotion info screen in which the top bar and the hot bar both lead to the same product list,
 * and the back button calls the base class's back(). One shared listener dispatches by view id.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.sh.profile.MyProductsActivity;

public class AboutPromotionActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private LinearLayout topBarBoxView;
    private LinearLayout hotBarBoxView;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.topBarBox == v.getId() || R.id.hotBarBox == v.getId()){
                Intent it = new Intent(AboutPromotionActivity.this, MyProductsActivity.class);
                startActivity(it);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_promotion);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // Banner containers are assigned to fields inherited from the base class and are not read
        // in this class.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        topBarBoxView = (LinearLayout) findViewById(R.id.topBarBox);
        topBarBoxView.setOnClickListener(activityListener);
        
        hotBarBoxView = (LinearLayout) findViewById(R.id.hotBarBox);
        hotBarBoxView.setOnClickListener(activityListener);
    }

}
