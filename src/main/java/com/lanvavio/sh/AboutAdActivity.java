/*
 * Info screen with a back button and a single banner image. Tapping the banner opens a web page
 * for a fixed ads id through an ACTION_VIEW intent, which Android routes to any app that handles
 * the URL.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;

public class AboutAdActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAd1View;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        // Both views share this one listener, which picks the action by the clicked view's id.
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.bannerAd1 == v.getId()){
                // Appending System.currentTimeMillis() as ran gives every tap a different query
                // string.
                Uri uri = Uri.parse(LesConst.WEBSITE_ROOT+"distribution/pageitems?sp="+AppConst.PNTAR_ADS_SP_ID+"&ran="+System.currentTimeMillis());
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(uri);
                startActivity(it);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_ad);
        
        getIntent();
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
        bannerAd1View.setOnClickListener(activityListener);
    }

}
