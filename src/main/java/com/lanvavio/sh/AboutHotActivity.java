/*
 * Info screen whose bottom bar opens the user's product list and whose back button calls the base
 * class's back(). Each clickable view is registered with one shared listener, which chooses the
 * action by comparing the clicked view's id.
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

public class AboutHotActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private LinearLayout botBarBoxView;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.botBarBox == v.getId()){
                // Starts MyProductsActivity without extras and leaves this screen on the back
                // stack beneath it.
                Intent it = new Intent(AboutHotActivity.this, MyProductsActivity.class);
                startActivity(it);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_hot);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // These banner containers are stored in fields inherited from the base class; this class
        // assigns them but never reads them.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
        botBarBoxView.setOnClickListener(activityListener);
    }

}
