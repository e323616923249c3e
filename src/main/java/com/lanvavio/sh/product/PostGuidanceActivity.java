/*
 * Guidance screen for starting a new listing. It routes the user to one of four listing types, a
 * business or shop account, or two help pages, and shows a rotating strip of top items. Each
 * posting or account action first checks AppConst.userState and sends a logged-out user to
 * LoginActivity with a tip message. The listing type comes from the tapped view's tag and is
 * written into the shared product edit state before AddProductActivity opens. Top items are
 * fetched on a PromotionsThread, packed into a Message and delivered to promotionsHandler, which
 * fills and starts the ViewFlipper.
 */
package com.lanvavio.sh.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.biz.BizAccountActivity;
import com.lanvavio.sh.shop.ShopAccountActivity;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.state.ProductEditState;

import java.util.List;

import org.json.JSONArray;

public class PostGuidanceActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * Same object as AppConst.proEditState; setItemType writes the chosen type into this shared
	 * state before AddProductActivity starts.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	private ImageView backBtnView;
	private LinearLayout sellBoxView,auctionBoxView,freeBoxView,buyBoxView;
	private TextView postTipBtnView,paymentPolicyBtnView;
	private ViewFlipper resultsBox4TopView;
	private Handler promotionsHandler;
	
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			}else if(R.id.sellBox == view.getId()
					|| R.id.auctionBox == view.getId()
					 || R.id.freeBox == view.getId()
					  || R.id.buyBox == view.getId()
					){
				// The login check returns early, so nothing is written to the edit state while the
				// user is logged out.
				if(!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}
				
				// All four boxes share this branch, so the String tag on the tapped box is the
				// only thing that decides the listing type.
				String catType = (String) view.getTag();
				proEditState.setItemType(catType);
				Bundle bundle = new Bundle();
				// AddProductActivity receives the add_tip extra as the string "1".
				bundle.putString("add_tip", "1");
				Intent intent = new Intent(PostGuidanceActivity.this, AddProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}else if(R.id.bizCardBox == view.getId()){
				if(!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}
				
				Intent intent = new Intent(PostGuidanceActivity.this, BizAccountActivity.class);
				startActivity(intent);
				
			}else if(R.id.shopBox == view.getId()){
				if(!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}
				
				Intent intent = new Intent(PostGuidanceActivity.this, ShopAccountActivity.class);
				startActivity(intent);
				
			}else if(R.id.postTipBtn == view.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("url",getResources().getString(R.string.post_tip_web_link));
				bundle.putString("title", getResources().getString(R.string.item_edit_tip));
				Intent intent = new Intent(PostGuidanceActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.paymentPolicyBtn == view.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("url",getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));
				Intent intent = new Intent(PostGuidanceActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_guidance);
	
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		
		sellBoxView = (LinearLayout) this.findViewById(R.id.sellBox);
		sellBoxView.setOnClickListener(activityListener);
		
		auctionBoxView = (LinearLayout) this.findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener);
		
		freeBoxView = (LinearLayout) this.findViewById(R.id.freeBox);
		freeBoxView.setOnClickListener(activityListener);
		
		buyBoxView = (LinearLayout) this.findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		
		postTipBtnView = (TextView) this.findViewById(R.id.postTipBtn);
		postTipBtnView.setOnClickListener(activityListener);
		
		paymentPolicyBtnView = (TextView) this.findViewById(R.id.paymentPolicyBtn);
		paymentPolicyBtnView.setOnClickListener(activityListener);
		
		resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);
		

		// The fetch runs on its own thread so the network request does not block onCreate.
		PromotionsThread nct = new PromotionsThread();
		nct.start();
		
		// Only a reply whose what equals LesConst.YES is parsed. Other results, and any exception
		// thrown here, are swallowed and leave the flipper unchanged.
		promotionsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int op = msg.what;					
					Bundle bundle = msg.getData();
					if (op == LesConst.YES) {
						parseAppPromotions(bundle);
					} 
				} catch (Exception err) {

				} 
			}
		};
	}
	
	// Loads the top items off the UI thread
	class PromotionsThread extends Thread{
		public void run(){
			// The request runs between prepare and loop, so it executes on this thread with a
			// Looper attached. The looper is quit before loop, so loop returns and the thread ends.
			Looper.prepare();
				loadAppPromotions();
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Requests LesConst.TOP_5 top items, and MsgWrapper.wrap puts the reply into the message whose
	 * what and "rl" data the handler reads. A failed request is only printed, so no message is
	 * sent.
	 */
	private void loadAppPromotions() {
		try {
			ShowTopItemsWS showTopItemsWS = new ShowTopItemsWS();
			String rspValue = showTopItemsWS.request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(rspValue, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseAppPromotions(Bundle bundle){	
		// "rl" carries the item JSON array as text; a null or empty value leaves the flipper
		// untouched.
		final String replyStr = bundle.getString("rl");

		if (!Utils.isNullOrEmpty(replyStr)) {
			resultsBox4TopView.setVisibility(View.VISIBLE);
			try {
	        	JSONArray infoRL = new JSONArray(replyStr);
	        	// The adapter builds the item views from the parsed array through addViews,
	        	// receives rootActivityListener for taps, and hands the views over through
	        	// getItems.
	        	JsonRowProductListAdapter builder = new JsonRowProductListAdapter(context, rootActivityListener, infoRL, false, true);

	        	builder.addViews();
	        	List<View> views = builder.getItems();
	        	if (views != null && views.size()>0) {
	        		for(int i=0; i<views.size(); i++) {
	        			View view = views.get(i);
	        			resultsBox4TopView.addView(view);
	        		}
	        	}
	        	// Flipping starts even if no views were added, while a JSON parse error skips it
	        	// and is only printed.
	        	resultsBox4TopView.startFlipping();
	        } catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	
	
	

}
