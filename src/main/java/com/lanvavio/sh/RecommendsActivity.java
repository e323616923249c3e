/*
 * Shows a home screen of recommended second-hand items: onCreate binds the views and starts
 * PullThread, which fetches the first page of results in the background, then platform ads. Each
 * network call wraps its reply into a Message that a Handler built in onCreate processes on the UI
 * thread, so views are only touched there. The first page builds a V2ProductListAdapter; scrolling
 * onto the footer requests the next page with loadMore, guarded by the shared itemCount, hasMore
 * and loading fields. Sponsor images rotate on a timer that parseResults starts and
 * onPause/onResume stop and restart.
 */
package com.lanvavio.sh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.V2ProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.SearchShWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.shop.SearchBizsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendsActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
    /**
     * Kept so the anonymous listeners, handlers and the inner image getter can reach this activity
     * as a Context.
     */
    private final Context context = this;
    
	private RelativeLayout searchBtnBoxView;
	private ImageView searchIconView;
	private RelativeLayout optsBtnBoxView;
	private ImageView highlightImageView;
	private ImageView refreshBtnView;
	private ImageView bannerAdView;
	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	private TextView joinAsSponsorView;
	private LinearLayout adResultsBoxView;
	private LinearLayout bottomAdResultsBoxView;
	private LinearLayout tabsBannerBoxView;
	private LinearLayout bannerTabProsView;
	private LinearLayout bannerTabBizsView;
	private FrameLayout bannerContainerBoxView;
	private ViewFlipper vf;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultListLoadingBoxView;
	
    private PopupWindow settingsWindow;
	private CommonDialog settingsDialogView;
	/**
	 * Handles the three options of settingsDialogView; each branch dismisses the dialog before
	 * starting the next screen. popupOpt1 means "open TabMainActivity on tab1" here, unlike in
	 * activityListener, where the same id shares the app.
	 */
	protected View.OnClickListener settingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.popupOpt0 == v.getId()) {
				settingsDialogView.dismiss();

				Intent intent = new Intent(RecommendsActivity.this, MyProductFavsActivity.class);
				
				startActivity(intent);
				
			} else if(R.id.popupOpt1 == v.getId()) {
				settingsDialogView.dismiss();

				Bundle data = new Bundle();
				data.putString("tab", "tab1");
				
				Intent intent = new Intent(RecommendsActivity.this, TabMainActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
				
			} else if(R.id.popupOpt2 == v.getId()) {
				settingsDialogView.dismiss();

				Intent intent = new Intent(RecommendsActivity.this, MyProductsActivity.class);
				
				startActivity(intent);
			}
		}
	};
	
    GestureDetector gDetector = null;
    float startX;
    float endX;

    private V2ProductListAdapter adapter;
    private View loadMoreView;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler pntarAdsHandler;
	private Handler promotionsHandler;
	private final Handler sponsorHandler = new Handler();
	private Runnable sponsorRunnable;
	
	public Dialog progressDialog;
	
	private String type = "0";
	private String typeName = "好物";
	private TextView postNewItemView;
	
	/**
	 * Total result count reported by the server for the first page; loadMore stops once the
	 * requested start offset reaches it.
	 */
	private int itemCount = 0; 
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_25 items; once
	 * false, loadMore never requests again.
	 */
	private boolean hasMore = true; 
	/**
	 * Set after loadMore is called and cleared in moreResultsHandler, so one idle scroll on the
	 * footer cannot start a second request while a page is in flight.
	 */
	private boolean loading = false; 
	/**
	 * Index of the last visible row as recorded by onScroll; compared with the footer's index to
	 * detect the end of the list.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount; 
	
	/**
	 * Single click handler shared by the page's views, the popup options and the list rows,
	 * dispatching on the view id; several branches read a product or user id, a link or a category
	 * from the clicked view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(RecommendsActivity.this, LoginOptionsActivity.class);
				
				startActivity(intent);
				
			} else if(R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(RecommendsActivity.this, LoginActivity.class);
				
				startActivity(intent);
				
			} else if(R.id.searchIcon == v.getId() || R.id.searchBtnBox == v.getId()) {
				Bundle data = new Bundle();
				data.putString("recommends", "1");
				
				Intent intent = new Intent(RecommendsActivity.this, SearchHintActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
				
			} else if(R.id.highlightImage == v.getId()) {
				// The tag is set by parseSponsorAds as index plus LesConst.OBJECT_SP plus link, so
				// element 1 after the split is the sponsor page link.
				String imgData = (String) v.getTag();
				
				if(Utils.isNullOrEmpty(imgData))
					return;
				
				String[] imgTags = imgData.split(LesConst.OBJECT_SP);
				
				Bundle data = new Bundle();
				data.putString("article_link", imgTags[1]);
				
				Intent intent = new Intent(RecommendsActivity.this, SponsorPageActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
				
			} else if(R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(RecommendsActivity.this, JoinAsSponsorActivity.class);
				
				startActivity(intent);
				
			} else if(R.id.bannerAd == v.getId()) {
		        // The ran parameter carries the current time in milliseconds, giving each click a
		        // distinct URL; the page opens in whatever app handles ACTION_VIEW.
		        Uri uri = Uri.parse(LesConst.WEBSITE_ROOT+"distribution/pageitems?sp="+AppConst.PNTAR_ADS_SP_ID+"&ran="+System.currentTimeMillis());
		        
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
				
			} else if(R.id.moreResultsBtn == v.getId()) {
				
				// Only type "0" leads anywhere; with the default type the search screen opens with
				// the recommends flag set.
				if("0".equals(type)) {	// 宝贝
					Bundle data = new Bundle();
					data.putString("recommends", "1");
					
					Intent intent = new Intent(RecommendsActivity.this, SearchActivity.class);
					intent.putExtras(data);
					
					startActivity(intent);
				
				} else if("0".equals(type)) {
					
				} 
				
			} else if(R.id.optsBtnBox == v.getId()) {
				// The popup is inflated and wired once, on the first tap, and reused on later
				// taps; its options route back into this same listener.
				if(settingsWindow == null) {
					
					/// 显示窗口
					LayoutInflater mLayoutInflater = LayoutInflater.from(context);
					View settingsView = mLayoutInflater.inflate(R.layout.home_popup_opts, null);
			        
					LinearLayout buyItem = (LinearLayout)settingsView.findViewById(R.id.popupOpt1);
					buyItem.setOnClickListener(activityListener);
			        

					LinearLayout addItem = (LinearLayout)settingsView.findViewById(R.id.popupOpt3);
					addItem.setOnClickListener(activityListener);
			        

					LinearLayout feedbackItem = (LinearLayout)settingsView.findViewById(R.id.popupOpt4);
					feedbackItem.setOnClickListener(activityListener);
					

					LinearLayout aboutItem = (LinearLayout)settingsView.findViewById(R.id.popupOpt5);
					aboutItem.setOnClickListener(activityListener);
					

					settingsWindow = new PopupWindow(settingsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// A background drawable combined with focusable and outside-touchable lets a
					// tap outside the popup dismiss it.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Opens below the options button, shifted 160 pixels to the left of its left edge.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
				
			} else if(R.id.popupOpt1 == v.getId()) {
				settingsWindow.dismiss();
				
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.sh_android);
				
		        shareTo(drawable);
				
			} else if(R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				
				// Adding a product needs a logged-in user; otherwise the login popup is shown.
				// proEditState is cleared first so the add screen starts empty.
				if(AppConst.userState.isLoggedIn()) {
		        	AppConst.proEditState.clear();
		        	
					Intent intent = new Intent(RecommendsActivity.this, AddProductActivity.class);
					
					startActivity(intent);
					
				} else {
					popupLoginWindow(null);
				}
				
			} else if(R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				
				Intent intent = new Intent(RecommendsActivity.this, FeedbackActivity.class);
				
				startActivity(intent);
			} else if(R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				
				Intent intent = new Intent(RecommendsActivity.this, AboutMembershipActivity.class);
				
				startActivity(intent);
				
			} else if(R.id.likeItem == v.getId()) {
				// The tag holds the product id. After likePro the like icon is hidden and the
				// liked icon in the same parent LinearLayout is shown; the likedItem branch below
				// does the reverse swap.
				if(AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					
					likePro(proId);
					
					v.setVisibility(View.GONE);
					
					ImageView likedItemView = (ImageView) ((LinearLayout)v.getParent()).findViewById(R.id.likedItem);
					
					likedItemView.setVisibility(View.VISIBLE);
					
				} else {
					popupLoginWindow(null);
				}
				
			} else if(R.id.likedItem == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					String proId = v.getTag().toString();
					
					likePro(proId);
					
					v.setVisibility(View.GONE);
					
					ImageView likeItemView = (ImageView) ((LinearLayout)v.getParent()).findViewById(R.id.likeItem);
					
					likeItemView.setVisibility(View.VISIBLE);
					
				} else {
					popupLoginWindow(null);
				}
				
			} else if(R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				// Both the social section and the row itself carry the product id as tag and open
				// the product screen.
				String proId = v.getTag().toString();

				Bundle data = new Bundle();
				data.putString("pro_id", proId);
				
				Intent intent = new Intent(RecommendsActivity.this, ProductActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
			
			} else if(R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
				String userId = v.getTag().toString();

				Bundle data = new Bundle();
				data.putString("user_id", userId);

				Intent intent = new Intent(RecommendsActivity.this, UserHomeActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
				
			} else if(R.id.postNewItem == v.getId()) {
	        	AppConst.proEditState.clear();
	        	
	        	Bundle data = new Bundle();
				data.putString("item_type", "sell");
				
				Intent intent = new Intent(RecommendsActivity.this, AddProductActivity.class);
				intent.putExtras(data);
				
				startActivity(intent);
				
			} else if(R.id.seeMoreBox == v.getId()) {
				// Tag format is category id, '#', category name; the current type is passed on as
				// item_type.
				String catData = (String) v.getTag();
				String[] catTags = catData.split("#");
				
				Bundle data = new Bundle();
				data.putString("cat_id", catTags[0]);
				data.putString("cat_name", catTags[1]);
				data.putString("item_type", type);
				                                   
				Intent intent = new Intent(RecommendsActivity.this, SearchActivity.class);

				intent.putExtras(data);
				startActivity(intent);
				
			} else if(R.id.refreshBtn == v.getId()) {
				// Refreshes by starting a new instance of this activity rather than reloading the
				// list in place.
				Intent intent = new Intent(RecommendsActivity.this, RecommendsActivity.class);
				
				startActivity(intent);
			} 
		}
	};

	/**
	 * Sends a fixed text with a download link as plain text through the system chooser; the same
	 * text goes into the subject, body, SMS body and a custom extra so different target apps pick
	 * it up. Any failure to start the chooser is only printed.
	 */
	private void shareTo(Drawable drawable) {
		String contenttitle = "掌上买卖闲置，就上二手集APP！"
				+"点击右边链接开始下载："+LesConst.WEBSITE_ROOT+"download/app/android/Secondhand.apk";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, contenttitle);
		intent.putExtra(Intent.EXTRA_TEXT, contenttitle);
		intent.putExtra("sms_body", contenttitle);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", contenttitle);
		intent.setType("text/plain");
		//创建分享的Dialog
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
 	}
	
	/**
	 * Handles taps on list rows that are not consumed by their own click listeners: product rows
	 * carry the product id in their tag, ad rows carry a link that opens with ACTION_VIEW.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(R.id.shItem == view.getId()) {
				String proId = (String) view.getTag();
				Bundle data = new Bundle();
				data.putString("pro_id", proId);
				
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(data);
				
				context.startActivity(intent);
			} else if(R.id.adItem == view.getId()) {
				String adLink = (String) view.getTag();
		        Uri uri = Uri.parse(adLink);
		        
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_recommends);
    	
    	// The window width is stored once in a shared static and reused while it is non-zero.
    	if(LesConst.windowWidth == 0)
    		LesConst.windowWidth = Utils.getWindowWidth(RecommendsActivity.this);
    	
    	searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
    	searchBtnBoxView.setOnClickListener(activityListener);
    	
    	optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
    	optsBtnBoxView.setOnClickListener(activityListener);
    	
    	highlightImageView = (ImageView) findViewById(R.id.highlightImage);
    	highlightImageView.setOnClickListener(activityListener);
    	
    	joinAsSponsorView = (TextView) findViewById(R.id.joinAsSponsor);
    	joinAsSponsorView.setOnClickListener(activityListener);
    	
 
    	tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
    	
    	tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
    	tabEmptyIconView.setOnClickListener(activityListener);
    	
    	tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
    	
    	postNewItemView = (TextView) findViewById(R.id.postNewItem);
    	postNewItemView.setOnClickListener(activityListener);
    	
    	tabsBannerBoxView = (LinearLayout) findViewById(R.id.tabsBannerBox);
    	
    	bannerTabProsView = (LinearLayout) findViewById(R.id.bannerTabPros);
    	// The first child of the products tab is styled as the selected tab, with an underline
    	// drawable and fake bold text.
    	TextView textView = (TextView) (bannerTabProsView.getChildAt(0));
    	textView.setBackgroundResource(R.drawable.border_bottom_selected);
    	textView.getPaint().setFakeBoldText(true);
    	bannerTabProsView.setOnClickListener(activityListener);
    	
    	bannerTabBizsView = (LinearLayout) findViewById(R.id.bannerTabBizs);
    	bannerTabBizsView.setOnClickListener(activityListener);
    	
    	bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
    	
    	vf = (ViewFlipper) findViewById(R.id.vf); 

    	searchIconView = (ImageView) findViewById(R.id.searchIcon);
    	searchIconView.setOnClickListener(activityListener);
    	
     	resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
    	
    	loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);

    	loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
 
    	refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	
    	bannerAdView = (ImageView) findViewById(R.id.bannerAd);
    	bannerAdView.setOnClickListener(activityListener);
    	
        // Detects horizontal flings for the ViewFlipper vf; onTouchEvent feeds it every touch
        // event the activity receives.
        gDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
        	public boolean onDown(MotionEvent e) {
        		return false;
        	}

        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        			float velocityY) {
        		// A fling ending to the left of its start (e1.x > e2.x) shows the next page with
        		// the push_right animations; one ending to the right shows the previous page; no
        		// horizontal movement returns false.
        		if (e1.getX() > e2.getX()) {
        			vf.setInAnimation(getApplicationContext(),
            				R.anim.push_right_in); 
        			vf.setOutAnimation(getApplicationContext(),
            				R.anim.push_right_out); 
        			vf.showNext();
        		} else if (e1.getX() < e2.getX()) {
        			vf.setInAnimation(getApplicationContext(),
            				R.anim.push_left_in); 
        			vf.setOutAnimation(getApplicationContext(),
            				R.anim.push_left_out); 
        			vf.showPrevious();
        		} else {
        			return false;
        		}

        		return true;
        	}

        	public void onLongPress(MotionEvent e) {
        	}

        	public boolean onScroll(MotionEvent e1, MotionEvent e2,
        			float distanceX, float distanceY) {
        		return false;
        	}

        	public void onShowPress(MotionEvent e) {
        	}

        	public boolean onSingleTapUp(MotionEvent e) {
        		return false;
        	}

        	public boolean onDoubleTap(MotionEvent e) {
        		return true;
        	}
        });
    	
    	topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
    	tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
    	
    	adResultsBoxView = (LinearLayout) findViewById(R.id.adResultsBox);

    	bottomAdResultsBoxView = (LinearLayout) findViewById(R.id.bottomAdResultsBox);
    	
    	resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    	
    	listViewView = getListView();								

    	///// 添加加载更多
    	loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		// The footer's loading image spins for the life of the footer; loadMore and
		// moreResultsHandler only toggle the footer's visibility.
		Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);  
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(rotateAnimation);  

		// The footer is added before any adapter is set, so it sits at index adapter.getCount();
		// onScrollStateChanged relies on this to detect that the footer is visible.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
    	
        // Receives the first page from PullThread. The spinner is hidden on every outcome; a
        // non-YES status shows the connection message and any exception while parsing shows the
        // data-unloaded message.
        respHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try{
    				resultListLoadingBoxView.setVisibility(View.GONE);
    				
        			int status = msg.what;
        			Bundle data = msg.getData();
        			if(status == LesConst.YES) {
        				parseResults(data);
        				
        			} else {
        	    		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
        	    		loadFailedBoxView.setVisibility(View.VISIBLE);
        			}

        		} catch(Exception e){
    	    		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
    	    		loadFailedBoxView.setVisibility(View.VISIBLE);
        		}
        	}
        };
        
        
        //// 更多数据加载
        moreResultsHandler = new MessageHandler() {
        	// Receives a later page from loadMore; the footer is hidden and loading cleared before
        	// parsing, so even a failed page lets the user trigger another load.
        	public void handleMessage(Message msg) {
        		try{
    				loadMoreView.setVisibility(View.GONE);
        			
    				loading = false;
        			int status = msg.what;
        			Bundle data = msg.getData();
        			if(status == LesConst.YES) {
        				String list = data.getString(AppConst.RESULT_LIST);
        				
        				if(Utils.isNullOrEmpty(list)) {
        				} else {
        					listMoreItems(list);
        					
            				adapter.notifyDataSetChanged();
            				
            				// Restores the scroll near where it was: visibleLastIndex -
            				// visibleItemCount + 1 is the first visible row, so +2 selects the row
            				// after it. For example last index 50 with 6 visible rows selects row
            				// 46.
            				listViewView.setSelection(visibleLastIndex-visibleItemCount+2);
        				}
        			} else {
    					Toast.makeText(RecommendsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}

  		  		} catch(Exception e){
					Toast.makeText(RecommendsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        		}
        	}
        };
        
        //// 平台广告加载
        pntarAdsHandler = new MessageHandler() {
        	// Platform ads arrive from loadPntarAds; failures only show a short toast and leave
        	// the page as it is.
        	public void handleMessage(Message msg) {
        		try{
        			int status = msg.what;
        			Bundle data = msg.getData();
        			if(status == LesConst.YES) {
        				parsePntarAds(data);
        			} else {
    					Toast.makeText(RecommendsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
        			}
        		} catch(Exception e){
					Toast.makeText(RecommendsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        		}
        	}
        };
        
        // Unlike the other handlers, this one ignores non-YES replies and exceptions without
        // telling the user.
        promotionsHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try{
        			int status = msg.what;
        			Bundle data = msg.getData();
        			if(status == LesConst.YES) {
        				parseAppPromotionss(data);
        			} 
        		} catch(Exception e){
        		}
        	}
        };
        
        // All network work runs off the UI thread; results come back only through the handlers
        // created above, which must exist before this thread starts.
        new PullThread().start();
    }
    
    /**
     * Fetches a page of up to 50 results beginning at the start offset and wraps the reply into
     * msg; if the request throws, msg is sent as created, without the wrap.
     */
    private void pullData(Message msg, int start) {
		try {
			int newCount = 50;
			
			String result = (new SearchShWS()).request(context, "1", null, 0, 0, null, null, null, null, null, null, start, newCount);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs on the calling thread, requesting two ads for the given match type, and always posts
     * the outcome to pntarAdsHandler unless the request throws.
     */
    protected void loadPntarAds(int sponsorMatchType) {
		try {
			String result = (new LoadPntarAdsWS()).request(context, sponsorMatchType, 2);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			
			pntarAdsHandler.sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same search as pullData but with a page size of 25.
     */
    private void pullProsData(Message msg, int start) {
		try {
			int newCount = 25;
			
			String result = (new SearchShWS()).request(context, "1", null, 0, 0, null, null, null, null, null, null, start, newCount);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fetches up to 50 shop results beginning at the start offset.
     */
    private void pullBizsData(Message msg, int start) {
		try {
			int newCount = 50;
			
			String result = (new SearchBizsWS()).request(context, null, start, newCount);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Order matters: the first page is posted before the ad request starts, so the list can appear
     * while ads are still loading; silentLogin runs last on this same background thread.
     */
    class PullThread extends Thread {
    	public void run() {
    		
        	Message msg = new Message();
    		
    		pullData(msg, 0);

    		respHandler.sendMessage(msg);
    		
    		loadPntarAds(1);
    		
    		silentLogin();
    	}
    }
    
    /**
     * Runs on the UI thread via respHandler. The count feeds loadMore's stop check; sponsor data,
     * when present, replaces the shared sponsor list and restarts the rotation timer.
     */
    private void parseResults(Bundle data) {
    	itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
    	
    	String adUrlsString = data.getString(AppConst.SPONSOR_ADS);
		if(! Utils.isNullOrEmpty(adUrlsString)) {
			AppConst.SPONSOR_ADS_URLS = adUrlsString;
	    	
	        sponsorHandler.removeCallbacksAndMessages(null);
	        // The runnable re-posts itself, so a random sponsor image is shown every 3000 ms from
	        // now on. Each call to parseResults with sponsor data replaces any earlier loop.
	        sponsorRunnable=new Runnable(){   
	            @Override 
	            public void run() { 
	            	parseSponsorAds(-1);
	                sponsorHandler.postDelayed(this, 3000);  
	            }
			}; 
			sponsorHandler.postDelayed(sponsorRunnable, 3000);
		}

		// An empty list shows the empty box with a prompt to post an item; a non-empty list is
		// shown and also cached.
		String list = data.getString(AppConst.RESULT_LIST);

        if(Utils.isNullOrEmpty(list)) {
        	tabBoxEmptyView.setVisibility(View.VISIBLE);
        	
    		tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
    		
            postNewItemView.setText(getResources().getString(R.string.post_sell_tip));
            
		} else {
			fillInitialResults(list);
			
            // The preferences key is the type followed by the date formatted to the hour, so a new
            // cache entry is written for each type and hour.
            String dateTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH");

    		context.getSharedPreferences("pro_recomm_results", Activity.MODE_PRIVATE)
    			.edit()
    			.putString(type+dateTime, list)
    			.commit();
		}
    }
 

    /**
     * Picks one sponsor entry and loads its image into the highlight view; -1 selects an entry at
     * random.
     */
    private void parseSponsorAds(int matchSeq) {
    	String[] adTags = AppConst.SPONSOR_ADS_URLS.split(LesConst.OBJECT_SP);
    	
    	// For example three entries give nextInt(3), an index from 0 to 2.
    	if(matchSeq == -1) {
    	    Random random = new Random();
    	    matchSeq = random.nextInt(adTags.length);
    	}
    	
    	// Within an entry, field 0 is the image URL and field 1 the link used when the image is
    	// tapped.
    	String[] adFields = adTags[matchSeq].split(LesConst.VALUE_SP);
    	
		/// 从远程下载广告图片
    	ImageView highlightImage = (ImageView) findViewById(R.id.highlightImage);
    	// The index is stored ahead of the link so the click handler can split the tag and take
    	// the link at position 1.
    	highlightImage.setTag(matchSeq+LesConst.OBJECT_SP+adFields[1]);
		loadImage(highlightImage, adFields[0]);
    }
    

    /**
     * The reply's "rl" field is a JSON array of ads; the adapter builds one view per ad.
     */
    private void parsePntarAds(Bundle data) {
    	String list = data.getString("rl");
		
		if(!Utils.isNullOrEmpty(list)) {
			
			try {
				JSONArray jsonArr = new JSONArray(list);
	 			
	 			AdsProductListAdapter adapter = new AdsProductListAdapter(context, jsonArr, null);
	 			adapter.addViews();
	 			List<View> views = adapter.getItems();
	 			
	 			// Only the first ad view is placed in the bottom ad box, even when several come
	 			// back.
	 			if(views != null && views.size() > 0) {
	 				View adView = views.get(0);
	 				bottomAdResultsBoxView.addView(adView);
	 				
	 			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    
    /**
     * Requests the top items with LesConst.TOP_5 and posts the wrapped reply to promotionsHandler.
     */
    protected void loadAppPromotions() {
		try {
			String result = (new ShowTopItemsWS()).request(context, null, null, LesConst.TOP_5);
			
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			
			promotionsHandler.sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Shows the top-items title and adds each product view built from the "rl" JSON array to the
     * ViewFlipper, one page per product; JSON errors are only printed.
     */
    private void parseAppPromotionss(Bundle data) {
		String list = data.getString("rl");
		
		if(!Utils.isNullOrEmpty(list)) {
			
			topItemsTitleView.setVisibility(View.VISIBLE);
			
			try {
				JSONArray jsonArr = new JSONArray(list);
	 			
	 			JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, jsonArr, false, true);
	 			adapter.addViews();
	 			List<View> views = adapter.getItems();
	 			
	 			if(views != null && views.size() > 0) 
	 				for(int i=0; i<views.size(); i++) {
	 					View productView = views.get(i);
	 					
	 					tabResultsBox4TopView.addView(productView);
	 				}
	 			
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Reloads by starting a fresh instance of this activity.
     */
    protected void reloadPage() {
		Intent intent = new Intent(this, RecommendsActivity.class);
		
		startActivity(intent);
    }
    
    /**
     * Stops the sponsor rotation while the activity is not visible, since the runnable touches
     * views and re-posts itself.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sponsorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts the rotation only once parseResults has created the runnable; on the first resume
     * it is still null and nothing is posted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(sponsorRunnable != null)
        	sponsorHandler.postDelayed(sponsorRunnable, 3000);
    }
    
    /**
     * Back on key down sets the shared exit flag, finishes this activity and consumes the event,
     * so the superclass never sees it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(event.getAction() == KeyEvent.ACTION_DOWN) {
             	AppConst.userState.setExit(true);
             	
             	finish();
            
            	return true;
        	}
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Every touch on the activity goes through the gesture detector, whose fling handling drives
     * the ViewFlipper.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gDetector.onTouchEvent(event);
    }
    
    // 刷新页面
    private void fillInitialResults(String list) {
    	// When a list already exists its rows are removed and the view refreshed before the new
    	// results are built.
    	if(adapter != null) {
			adapter.removeAllViews();
			
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
    	}
    	
		// A non-null list hides the empty icon and builds the list; null shows the no-results icon
		// and text instead.
		if(list != null) {
			tabEmptyIconView.setImageResource(R.drawable.refresh1);
			tabEmptyIconView.setVisibility(View.GONE);
			listResults(list);
    	} else {
    		tabEmptyIconView.setImageResource(R.drawable.no_results);
        	tabEmptyIconView.setVisibility(View.VISIBLE);
    		tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
        	tabEmptyView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The raw result string holds one item per LesConst.OBJECT_SP-separated segment; the adapter
     * builds its row views up front through addViews.
     */
    private void initAdapter(String list) {
    	String[] items = null;
    	
    	if(list != null)
    		items = list.split(LesConst.OBJECT_SP);
    	
    	adapter = new V2ProductListAdapter(context, rootActivityListener, items, false, false);
    	adapter.addViews();
    }
    
    /**
     * Hides any earlier failure box first. A non-empty list replaces the adapter with a new one
     * and scrolls back to the top.
     */
    private void listResults(String list) {
		loadFailedBoxView.setVisibility(View.GONE);
		
		if(Utils.isNullOrEmpty(list)) {
        	tabBoxEmptyView.setVisibility(View.VISIBLE);

        	tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
        	
            postNewItemView.setText(getResources().getString(R.string.post_sell_tip));
            
		} else {
			initAdapter(list);

			setListAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			
			listViewView.scrollTo(0,0);
		}
    }
    
    /**
     * Appends one page to the existing adapter, so initAdapter must have run before; a page
     * shorter than LesConst.TOP_25 items is treated as the last one.
     */
    private void listMoreItems(String list) {
		String[] items = list.split(LesConst.OBJECT_SP);
		
		adapter.addViews(items);

		adapter.notifyDataSetChanged();
		
		if(items.length < LesConst.TOP_25)
			hasMore = false;
    }
    
	/**
	 * Called continuously while scrolling; only records positions for onScrollStateChanged and
	 * moreResultsHandler.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   
		this.visibleItemCount = visibleItemCount;
		
		// For example firstVisibleItem 45 with 6 rows visible gives last index 50.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}   

	/**
	 * Nothing is loaded before the first page has created the adapter.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter == null)
			return;
		int itemsLastIndex = adapter.getCount() - 1; 
		// Equals adapter.getCount(), the footer's index. With 50 items the footer is at 50, so
		// scrolling until row 50 is the last visible row asks for the page starting at offset 50.
		int lastIndex = itemsLastIndex + 1;   

		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && ! loading) {
			loadMore(lastIndex);
			
			loading = true;
		}
	}   
	
    /**
     * Loads the next page starting at the given offset, which is the number of rows already
     * listed.
     */
    public void loadMore(final int start) {
    	// 要看数据裤几条
    	if(start >= itemCount || ! hasMore) {
			loading = false;

    		return;
    	}
    		
    	// The footer spinner stays visible until moreResultsHandler hides it.
    	loadMoreView.setVisibility(View.VISIBLE);

        // The request runs on a new thread per page; the result returns to the UI thread through
        // moreResultsHandler.
        new Thread(){
			public void run(){
	        	Message msg = new Message();
	        	
				pullData(msg, start);

				moreResultsHandler.sendMessage(msg);
			}
		}.start();
    }

    /**
     * Html.ImageGetter that fetches the image asynchronously; getDrawable always returns null at
     * once, and the downloaded image is passed to shareTo when the task finishes.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;
        
        public URLImageGetter(Context ctx, TextView textView) {
	        context = ctx;
	        this.textView = textView;
        }

        public Drawable getDrawable(String source) {
	        new ImageGetterAsyncTask().execute(source);

	        return null;
        }
        
        /**
         * Downloads on a background thread and hands a non-null result to shareTo on the UI
         * thread; a failed download results in no call.
         */
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
	        @Override
	        protected void onPostExecute(Drawable result) {
		        if(result != null) 
			        shareTo(result);
	        }
	        
	        @Override
	        protected Drawable doInBackground(String... params) {
		        String source = params[0];
		        return fetchDrawable(source);

	        }

	        /**
	         * Any failure while opening, decoding or wrapping returns null; the stream is closed
	         * in finally on both paths.
	         */
	        public Drawable fetchDrawable(String urlString) {
		        Drawable drawable = null;
		        Bitmap bitmap = null;
		        InputStream ins = null;
		        try{
		        	ins = new URL(urlString).openStream();
			        Drawable original = Drawable.createFromResourceStream(context.getResources(), null, ins, "", null);
			        bitmap = ImageUtil.drawableToBitmap(original);
			        maxZoom(bitmap);
			        
			        drawable = new BitmapDrawable(getResources(), bitmap);
		        }catch(Exception e){
			        return null;
		        }finally{
		        	if(ins != null) {
		        		try { ins.close(); } catch(Exception e) { }
		        	}
		        }
		        
		        // Bounds are sized to the screen width and three quarters of it, so the image is
		        // scaled down to fit both limits.
		        Rect bounds = getDefaultImageBounds(context);
		        int maxWidth = bounds.width();
		        int maxHeight = bounds.height();
		        int dwidth = drawable.getIntrinsicWidth();
		        int dheight = drawable.getIntrinsicHeight();
		        // Rate is the larger of the two overflow ratios. For example bounds 720 by 540 and
		        // an image 1440 by 540 give 2.0 and 1.0, so the image is shown at 720 by 270.
		        double rate = dwidth / (double)maxWidth > dheight / (double)maxHeight ?   dwidth / (double)maxWidth:dheight / (double)maxHeight;
		        // Clamping at 1.0 means a smaller image keeps its own size and is never enlarged.
		        if(rate < 1.0) rate=1.0;
		        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / rate),
		                (int) (drawable.getIntrinsicHeight() / rate));
		        return drawable;
	        }
        }

        /**
         * The given context must be an Activity because the width is read from its window
         * manager's display.
         */
        public Rect getDefaultImageBounds(Context context) {
	        Activity activity = (Activity) context;
	        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
	        int height = width * 3 / 4;
	        Rect rect = new Rect(0, 0, width, height);
	        return rect;
        }
	}
}
