/*
 * Membership info screen with three actions: back, a bottom bar that opens OpenMembershipActivity,
 * and a link that shows the member rights page in the app's web page screen. A single listener
 * dispatches every click by view id.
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
import com.lanvavio.sh.profile.OpenMembershipActivity;

public class AboutMemberActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private LinearLayout botBarBoxView;
    
    private TextView memberRightsLinkView;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.botBarBox == v.getId()){
                // Opens OpenMembershipActivity with no extras; this screen stays on the back
                // stack.
                Intent it = new Intent(AboutMemberActivity.this, OpenMembershipActivity.class);
                startActivity(it);
            } else if (R.id.memberRightsLink == v.getId()){
                // The web screen gets its content as two string extras, url and title, both read
                // from string resources at click time.
                Bundle bd = new Bundle();
                bd.putString("url", getResources().getString(R.string.member_rights_web_link));
                bd.putString("title", getResources().getString(R.string.user_verified_notice));
                Intent it = new Intent(AboutMemberActivity.this, WebPageActivity.class);
                it.putExtras(bd);
                startActivity(it);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_member);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // The banner containers go into fields inherited from the base class and are not read
        // here.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        memberRightsLinkView = (TextView) findViewById(R.id.memberRightsLink);
        memberRightsLinkView.setOnClickListener(activityListener);
        
        botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
        botBarBoxView.setOnClickListener(activityListener);
    }

}
