/*
 * A menu screen: the back button returns, and each of four rows opens its own profile list screen
 * (products, product favourites, reviews, photo favourites). One shared click listener routes the
 * taps by view id.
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

public class MyFeedTabsActivity extends ActivityBase {
  
  private ImageView backBtnView;
  private RelativeLayout myShsWrapView;
  private RelativeLayout myProFavsWrapView;
  private RelativeLayout myReviewsWrapView;
  private RelativeLayout myPhotoFavsWrapView;
  private LinearLayout homeTabsWrapView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile_feed_tabs);
    
    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);
    myShsWrapView = (RelativeLayout) findViewById(R.id.myShsWrap);
    myShsWrapView.setOnClickListener(activityListener);
    myProFavsWrapView = (RelativeLayout) findViewById(R.id.myProFavsWrap);
    myProFavsWrapView.setOnClickListener(activityListener);
    myReviewsWrapView = (RelativeLayout) findViewById(R.id.myReviewsWrap);
    myReviewsWrapView.setOnClickListener(activityListener);
    myPhotoFavsWrapView = (RelativeLayout) findViewById(R.id.myPhotoFavsWrap);
    myPhotoFavsWrapView.setOnClickListener(activityListener);
    
    homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
  }
  
  /**
   * Each row starts its activity without finishing this one, so going back from a list returns
   * here. Taps on any other registered view do nothing.
   */
  View.OnClickListener activityListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (R.id.backBtn == v.getId()) {
        MyFeedTabsActivity.this.back();
      } else if (R.id.myShsWrap == v.getId()) {
        Intent intent = new Intent(MyFeedTabsActivity.this, MyProductsActivity.class);
        startActivity(intent);
      } else if (R.id.myProFavsWrap == v.getId()) {
        Intent intent = new Intent(MyFeedTabsActivity.this, MyProductFavsActivity.class);
        startActivity(intent);
      } else if (R.id.myReviewsWrap == v.getId()) {
        Intent intent = new Intent(MyFeedTabsActivity.this, MyReviewsActivity.class);
        startActivity(intent);
      } else if (R.id.myPhotoFavsWrap == v.getId()) {
        Intent intent = new Intent(MyFeedTabsActivity.this, MyPhotoFavsActivity.class);
        startActivity(intent);
      }
    }
  };
}
