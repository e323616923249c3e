/*
 * Shop info screen with a back button, a bottom bar that opens ShopAccountActivity, and a rights
 * button that shows a web page inside the app through WebPageActivity. One listener handles every
 * registered view and chooses the action by the clicked view's id.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.sh.shop.ShopAccountActivity;

public class AboutShopActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private LinearLayout botBarBoxView;
    
    private TextView shopRightsBtnView;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.botBarBox == v.getId()){
                // add_tip is put as the string "1", so reading it on the other side as a boolean
                // or int would not find it.
                Bundle bd = new Bundle();
                bd.putString("add_tip", "1");
                Intent it = new Intent(AboutShopActivity.this, ShopAccountActivity.class);
                it.putExtras(bd);
                startActivity(it);
            } else if (R.id.shopRightsBtn == v.getId()){
                // The link and the header both come from string resources and travel as the url
                // and title extras.
                Bundle bd = new Bundle();
                bd.putString("url", getResources().getString(R.string.shop_rights_web_link));
                bd.putString("title", getResources().getString(R.string.shop_rights_header));
                Intent it = new Intent(AboutShopActivity.this, WebPageActivity.class);
                it.putExtras(bd);
                startActivity(it);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_shop);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // These banner containers fill fields inherited from the base class; nothing here reads
        // them.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
        botBarBoxView.setOnClickListener(activityListener);
        
        shopRightsBtnView = (TextView) findViewById(R.id.shopRightsBtn);
        shopRightsBtnView.setOnClickListener(activityListener);
    }

}
