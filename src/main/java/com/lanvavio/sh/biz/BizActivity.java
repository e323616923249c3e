/*
 * Shows one business's profile and its product list, both fetched by the biz_id passed in the
 * launching Intent, and lets the user follow the business, message its owner, copy its WeChat ID,
 * dial its phone, like products and page through the list. Network calls run on plain worker
 * threads, which fill a Message and post it to one of four handlers. respHandler takes the first
 * load and pagerHandler takes page changes; both feed readResults and then parseResultsPager.
 * followHandler and msgHandler only restyle the follow button or show a toast. The fields start
 * and resultCount are shared between the click listener, the pager logic and pullData, and they
 * decide which slice of products is requested.
 */
package com.lanvavio.sh.biz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.biz.FollowBizWS;
import com.lanvavio.sh.webservice.endpoint.biz.ShowBizWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizActivity extends ActivityBase{
	
	/**
	 * Kept as a field so that anonymous listeners and threads can reach the Activity as a Context
	 * without qualifying this.
	 */
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private TextView profileBtnView;
	private LinearLayout dataLoadingBoxView;
	private ImageView userPhotoView;
	private TextView userSignUpTimeView;
	private TextView userNameView;
	private TextView userDescView;
	private TextView categoryView;
	private TextView itemTagView;
	private ScrollView resultListWrapperView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private RelativeLayout userInfoWrapView;
	private LinearLayout userThumbBoxView;
	private RelativeLayout depositWrapView;
	private TextView depositView;
	private LinearLayout resultsEmptyBoxView;
	private TextView resultListBoxHeaderView;
	private TextView sendMsgBtnView;
	private TextView followMeView;
	private CommonDialog sendMsgDialogView;
	private JsonColsProductListAdapter adapter;
	private TextView bizNotVerifiedTagView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	
	// contact btns
	private ImageView weixinBtnView;
	private ImageView phoneBtnView;
	
	/**
	 * Comes from the adder_id key. It is used both as the message receiver and as the user_id for
	 * the profile screen.
	 */
	private long bizAdderId;
	private String bizType;
	private String bizId;
	private String bizName;
	private String bizLogo;
	private String bizCategory;
	private String bizDesc;
	private String bizWeixin;
	private String bizPhone;
	private String bizDeposit;
	private String bizOpenTime;
	
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler followHandler;
	private Handler msgHandler;
	
	/**
	 * Offset of the first product on the current page. It is sent to ShowBizWS and moved by
	 * pageSize on the prev and next clicks.
	 */
	private int start = 0;
	/**
	 * Total product count taken from the response bundle. It bounds paging and picks the pager
	 * layout.
	 */
	private int resultCount = 0;
	/**
	 * Static, so it is measured once by the first parseResultsPager call and then shared by every
	 * instance of this activity.
	 */
	private static int windowWidth;
	
	/**
	 * Both flags stay 0 until readResults sets them from the JSON. With the default 0 for the
	 * membership flag, the contact buttons and the full item list are allowed.
	 */
	int bizStatus = 0;
	int isBizMembershipExpired = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz);
        
        // Without extras, bizId stays null and is still passed to the web services as is.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
        	this.bizId = bundle.getString("biz_id");
        }
        
        backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
        
        pageTitleView = (TextView)findViewById(R.id.pageTitle);
        profileBtnView = (TextView)findViewById(R.id.profileBtn);
        profileBtnView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
        
        // Ad
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        // user info
        userPhotoView = (ImageView)findViewById(R.id.userPhoto);
        userSignUpTimeView = (TextView)findViewById(R.id.userSignUpTime);
        userNameView = (TextView)findViewById(R.id.userName);
        userDescView = (TextView)findViewById(R.id.userDesc);
        categoryView = (TextView)findViewById(R.id.category);
        itemTagView = (TextView)findViewById(R.id.itemTag);
        sendMsgBtnView = (TextView)findViewById(R.id.sendMsgBtn);
        sendMsgBtnView.setOnClickListener(activityListener);
        followMeView = (TextView)findViewById(R.id.followMe);
        followMeView.setOnClickListener(activityListener);
        
        // result list
        resultListWrapperView = (ScrollView)findViewById(R.id.resultListWrapper);
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        userThumbBoxView = (LinearLayout)findViewById(R.id.userThumbBox);
        userInfoWrapView = (RelativeLayout)findViewById(R.id.userInfoWrap);
        
        depositWrapView = (RelativeLayout)findViewById(R.id.depositWrap);
        depositView = (TextView)findViewById(R.id.deposit);
        
        resultListBoxHeaderView = (TextView)findViewById(R.id.resultListBoxHeader);
        resultsEmptyBoxView = (LinearLayout)findViewById(R.id.resultsEmptyBox);
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        bizNotVerifiedTagView = (TextView)findViewById(R.id.bizNotVerifiedTag);
        
        // pager
        resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button)findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button)findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);
        
        // contact btns onClick
        weixinBtnView = (ImageView)findViewById(R.id.weixinBtn);
        weixinBtnView.setOnClickListener(activityListener);
        phoneBtnView = (ImageView)findViewById(R.id.phoneBtn);
        phoneBtnView.setOnClickListener(activityListener);
        
        // Handles the first load. It differs from pagerHandler only in also revealing the list
        // wrapper and its header.
        respHandler = new MessageHandler(){
    		
			public void handleMessage(Message msg) {
				
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);
					resultListBoxHeaderView.setVisibility(View.VISIBLE);
					int ifSuccess = msg.what;
	        		Bundle bundle = msg.getData();
	        		
	        		// On failure the checks run in priority order: a login flag opens
	        		// LoginActivity with a tip asking the user to log in first, then a 404 message
	        		// is toasted, then a 500 message, and otherwise the connection-unavailable box
	        		// is shown.
	        		if(ifSuccess == LesConst.YES){
	        			readResults(bundle);
	        			parseResultsPager(bundle);
	        		} else {
	        			String loggedIn = bundle.getString(LesConst.LOGGED_IN);
	        			if( ! Utils.isNullOrEmpty(loggedIn)) {
	        				Bundle loginBundle = new Bundle();
	        				loginBundle.putString("tip", "请先登录你的帐户");
	        				Intent intent = new Intent(BizActivity.this, LoginActivity.class);
	        				intent.putExtras(loginBundle);
	        				BizActivity.this.startActivity(intent);
	        			} else {
	        				String error = bundle.getString(LesConst.ERROR_404);
		        			if( ! Utils.isNullOrEmpty(error)){
	        					Toast.makeText(BizActivity.this, error, Toast.LENGTH_SHORT).show();
		        			} else {
		        				error = bundle.getString(LesConst.ERROR_500);
			        			if( ! Utils.isNullOrEmpty(error)){
		        					Toast.makeText(BizActivity.this, error, Toast.LENGTH_SHORT).show();
			        			} else {
				        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						        	loadFailedBoxView.setVisibility(View.VISIBLE);
			        			}
		        			}
	        			}
	        		}
				
				} catch(Exception e) {
					// Any exception while rendering, including from readResults or
					// parseResultsPager, ends in the data-unloaded box instead of crashing the
					// handler.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
		        	loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
        };
        
        // Handles page changes started by pageRequest, which has already shown the loading box and
        // cleared the list.
        pagerHandler = new MessageHandler(){
    		
			public void handleMessage(Message msg) {
				
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int ifSuccess = msg.what;
	        		Bundle bundle = msg.getData();
	        		
	        		if(ifSuccess == LesConst.YES){
	        			readResults(bundle);
	        			parseResultsPager(bundle);
	        		} else {
	        			String loggedIn = bundle.getString(LesConst.LOGGED_IN);
	        			if( ! Utils.isNullOrEmpty(loggedIn)) {
	        				Bundle loginBundle = new Bundle();
	        				loginBundle.putString("tip", "请先登录你的帐户");
	        				Intent intent = new Intent(BizActivity.this, LoginActivity.class);
	        				intent.putExtras(loginBundle);
	        				BizActivity.this.startActivity(intent);
	        			} else {
	        				String error = bundle.getString(LesConst.ERROR_404);
		        			if( ! Utils.isNullOrEmpty(error)){
	        					Toast.makeText(BizActivity.this, error, Toast.LENGTH_SHORT).show();
		        			} else {
		        				error = bundle.getString(LesConst.ERROR_500);
			        			if( ! Utils.isNullOrEmpty(error)){
		        					Toast.makeText(BizActivity.this, error, Toast.LENGTH_SHORT).show();
			        			} else {
				        			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						        	loadFailedBoxView.setVisibility(View.VISIBLE);
			        			}
		        			}
	        			}
	        		}
				
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
		        	loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
        };
        
        // respHandler must be assigned before this start, because PullThread posts to it.
        // msgHandler and followHandler are assigned after the start, and only click paths use
        // them.
        PullThread getThread = new PullThread();
        getThread.start();
        
        // Only msg.what matters here. YES gives the posted toast, anything else the connection
        // toast, and no bundle data is read.
        msgHandler = new MessageHandler(){
    		
			public void handleMessage(Message msg) {
				
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(BizActivity.this, 
			        			getResources().getString(R.string.MSG_POSTED), 
			        			Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BizActivity.this, 
			        			getResources().getString(R.string.CONN_NOT_AVAILABLE), 
			        			Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(BizActivity.this, 
		        			getResources().getString(R.string.DATA_UNLOADED), 
		        			Toast.LENGTH_SHORT).show();
				}
			}
        };
        
        // Restyles the follow button from the server's reply, so the button shows the state the
        // server reports after the request.
        followHandler = new MessageHandler(){
    		
			public void handleMessage(Message msg) {
				
				try {
					int ifSuccess = msg.what;
	        		Bundle bundle = msg.getData();
	        		
	        		if (ifSuccess == LesConst.YES) {
	        			// A missing or non-numeric followed value falls back to 0, which gives the
	        			// not-yet-followed style.
	        			long followed = Utils.toIntValue(bundle.getString("followed"), 0);
	        			if (followed == 1) {
	        				followMeView.setText(getResources().getString(R.string.follow_added));
		        			followMeView.setBackgroundResource(R.drawable.border_light_grey);
		        			followMeView.setTextColor(getResources().getColor(R.color.dark_grey));
	        			} else {
	        				followMeView.setText(getResources().getString(R.string.add_follow));
		        			followMeView.setBackgroundResource(R.drawable.border_primary_btn);
		        			followMeView.setTextColor(getResources().getColor(R.color.white));
	        			}
					} else {
						Toast.makeText(BizActivity.this, 
				        			getResources().getString(R.string.CONN_NOT_AVAILABLE), 
				        			Toast.LENGTH_SHORT).show();
					}
					
				} catch(Exception e) {
					Toast.makeText(BizActivity.this, 
		        			getResources().getString(R.string.DATA_UNLOADED), 
		        			Toast.LENGTH_SHORT).show();
				}
				
			}
        };
	}
	
	/**
	 * Runs the first fetch off the main thread with the current start offset, which is 0 at
	 * creation, and hands the filled Message to respHandler.
	 */
	class PullThread extends Thread {
		
		public void run() {
			
			Message msg = new Message();
			BizActivity.this.pullData(msg);
			BizActivity.this.respHandler.sendMessage(msg); // 发送结果
		}
	}
	
	/**
	 * Shared by the first load and by paging. It reads bizId and start at call time, and
	 * MsgWrapper turns the response string into the Message's what code and bundle. If the request
	 * throws, the Message is left as created and is still sent by the caller.
	 */
	private void pullData(Message msg) {
		
		try {
			
			ShowBizWS getWS = new ShowBizWS();
			
			// 获取结果
			String resp = getWS.request(BizActivity.this.context, bizId, start);
			
			MsgWrapper.wrap(resp, msg);
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the profile from the biz_info JSON and then rebuilds the product list. A missing or
	 * empty biz_info leaves the screen untouched.
	 */
	private void readResults(Bundle bundle) {
		
		String bizInfo = bundle.getString("biz_info");
		
		if (Utils.isNullOrEmpty(bizInfo)) {
			return;
		}
		
		try {
			// getString, getLong and getInt throw when a key is missing. The empty catch then
			// stops filling at that point, so later views keep their previous state.
			JSONObject bizJsonObj = new JSONObject(bizInfo);
		
			bizType = bizJsonObj.getString("biz_type");
			bizAdderId = bizJsonObj.getLong("adder_id");
			bizStatus = bizJsonObj.getInt("status");
			isBizMembershipExpired = bizJsonObj.getInt("is_biz_expired");
			
			bizName =  bizJsonObj.getString("name");
			userNameView.setText(bizName);
			
			bizLogo =  bizJsonObj.getString("photo_normal");
			loadImage(userPhotoView, bizLogo);
			
			bizDesc =  bizJsonObj.getString("desc");
			userDescView.setText(bizDesc);
			
			bizOpenTime = bizJsonObj.getString("open_time");
			userSignUpTimeView.setText(bizOpenTime);
			
			bizCategory =  bizJsonObj.getString("biz_cat_name");
			categoryView.setText(bizCategory);
			
			// A followed value of 1 gives the grey already-followed style. Any other value gives
			// the primary follow-button style, the same mapping followHandler uses.
			long followed = bizJsonObj.getInt("followed");
			if (followed == 1) {
				followMeView.setText(context.getResources().getString(R.string.follow_added));
    			followMeView.setBackgroundResource(R.drawable.border_light_grey);
    			followMeView.setTextColor(context.getResources().getColor(R.color.dark_grey));
			} else {
				followMeView.setText(context.getResources().getString(R.string.add_follow));
    			followMeView.setBackgroundResource(R.drawable.border_primary_btn);
    			followMeView.setTextColor(context.getResources().getColor(R.color.white));
			}
			
			// optString yields an empty string when the key is absent, so the button stays in its
			// layout state unless a value exists and the membership is not expired.
			bizWeixin =  bizJsonObj.optString("biz_weixin");
			if(! Utils.isNullOrEmpty(bizWeixin) && isBizMembershipExpired == 0){
				weixinBtnView.setVisibility(View.VISIBLE);
			}
			
			bizPhone =  bizJsonObj.optString("biz_phone");
			if(! Utils.isNullOrEmpty(bizPhone) && isBizMembershipExpired == 0){
				phoneBtnView.setVisibility(View.VISIBLE);
			}
			
			// The deposit row is shown whenever a value is present, regardless of membership, with
			// a yuan suffix, for example 500 displays as 500元.
			bizDeposit =  bizJsonObj.optString("biz_deposit_val");
			if(! Utils.isNullOrEmpty(bizDeposit)){
				depositWrapView.setVisibility(View.VISIBLE);
				depositView.setText(bizDeposit + "元");
			}
			
			// list results
			resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
			resultListBoxHeaderView.setText(resultCount + "个" + getResources().getString(R.string.item_list));
	        
	        resultListBoxView.removeAllViews();
	        String results = bundle.getString(AppConst.RESULT_LIST);
	        // An absent result list shows the empty box. An empty JSON array is handled the same
	        // way inside listResults.
	        if(results != null) {
	        	listResults(results);
	        } else {
	        	resultsEmptyBoxView.setVisibility(View.VISIBLE);
	        }
	        
	        // not verified marker
	        if (isBizMembershipExpired == 1) {
	        	if (resultCount > 0) {
	        		bizNotVerifiedTagView.setVisibility(View.VISIBLE);
	        	}
			}
	        
	        // item tag
	        if (bizStatus == 1 && ! Utils.isNullOrEmpty(bizOpenTime)) {
	        	if (isBizMembershipExpired == 0) {
	        		itemTagView.setVisibility(View.VISIBLE);
				}
	        }
		
		} catch (Exception e) {}
	}
	
	/**
	 * Picks the pager layout from resultCount against pageSize and the current start, then sizes
	 * the visible buttons to the full or half window width.
	 */
	private void parseResultsPager(Bundle bundle) {
    	
        Boolean hasPrev = false;
    	Boolean hasNext = false;
    	
    	// Measured lazily here rather than in onCreate. Since the field is static, later instances
    	// reuse the first measurement.
    	if (windowWidth == 0) {
    		windowWidth = Utils.getWindowWidth(this);
    	}
    	
    	// Between one and two pages: with pageSize 10 and resultCount 15, the first page shows
    	// only a next button labelled 下5条 for the remaining 5. Any later page shows only a
    	// previous button labelled 上10条.
    	if (pageSize < resultCount && resultCount < pageSize * 2 ) {
    		
    		resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
			
		} else if (resultCount >= pageSize * 2) {
    		
	    	// Two or more full pages: with pageSize 10 and resultCount 25, start 10 shows both
	    	// buttons at half width, while start 20 hides next because 20 + 10 >= 25.
	    	resultsPagerBoxView.setVisibility(View.VISIBLE);
	    	
	        if (start == 0) {
	    		
	    		prevBtnView.setVisibility(View.GONE);
	    		hasPrev = false;
	    	} else {
	    		prevBtnView.setVisibility(View.VISIBLE);
	    		prevBtnView.setText("上" + pageSize + "条");
	    		hasPrev = true;
	    	}
	        
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				hasNext = false;
			} else {
				
	    		nextBtnView.setVisibility(View.VISIBLE);
	    		nextBtnView.setText("下" + pageSize + "条");
	    		hasNext = true;
			}
			
			if (hasPrev && hasNext) {
				prevBtnView.setWidth(windowWidth/2);
	    		nextBtnView.setWidth(windowWidth/2);
			} else if (hasPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (hasNext) {
				nextBtnView.setWidth(windowWidth);
			} 
    	} else {
    		// Reached when resultCount is at most pageSize, including 0. An exact count of
    		// pageSize therefore shows no pager.
    		resultsPagerBoxView.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * One listener serves the header, contact buttons, pager, message dialog and every product
	 * cell built by JsonColsProductListAdapter, dispatching on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
    	
		@Override
		public void onClick(View v) {
			
			if (R.id.backBtnBox == v.getId()) {
				
				back();
				
			} else if(R.id.prevBtn == v.getId()){
				
				// Clamped at 0. For example, start 5 with pageSize 10 becomes 0, and the previous
				// button is then hidden before the request is sent.
				start = start - pageSize < 0 ? 0 : start - pageSize;
				
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				// Button visibility is set here as immediate feedback. parseResultsPager resets it
				// when the new page arrives.
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
				
			} 
			else if(R.id.nextBtn == v.getId()){
				
				// Clamped at resultCount, so for example start 20, pageSize 10 and resultCount 25
				// gives 25. This keeps the start <= resultCount check in pageRequest true.
				start = start + pageSize > resultCount ? resultCount : start + pageSize;
				
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
				
			} 
			else if(R.id.refreshBtn == v.getId()){
				
				// Opens a new BizActivity for the same biz_id rather than refetching in place, so
				// the whole screen is rebuilt from onCreate.
				Bundle bundle = new Bundle();
		    	bundle.putString("biz_id", ""+bizId);
				Intent intent = new Intent(BizActivity.this, BizActivity.class);
				intent.putExtras(bundle);
				BizActivity.this.startActivity(intent);
				
			}
			else if(R.id.followMe == v.getId()){
				
				if (AppConst.userState.isLoggedIn()) {
		    		
					followBiz();
		    	} else {
		    		popupLoginWindow(null);
		    	}
				
			}
			else if(R.id.sendMsgBtn == v.getId()){
				
				int msgType = LesConst.USER_TO_USER;
				// A tag value of 3 switches to the friend message type. A missing or non-numeric
				// tag falls back to 0, which gives a plain user-to-user message.
				long deletable = Utils.toIntValue(v.getTag(), 0);
				if (deletable == 3) {
					msgType = LesConst.USER_TO_USER_FRIEND;
				}
				
				if (AppConst.userState.isLoggedIn()) {
		    		
		    		// The receiver is the business adder, with the shop-owner label 掌柜 as the
		    		// display name.
		    		popupSendMsgDialog(msgType, "" + bizAdderId, "掌柜");
		    	} else {
		    		popupLoginWindow(null);
		    	}
			}
			else if(R.id.cancelBtn == v.getId()){
				
				if (sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			}
			else if(R.id.finishBtn == v.getId()){
				
				sendMsg();
				
			}
			else if(R.id.profileBtn == v.getId()){
				
				Bundle bundle = new Bundle();
		    	bundle.putString("user_id", "" + bizAdderId);
				Intent intent = new Intent(BizActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				BizActivity.this.startActivity(intent);
			}
			else if(R.id.weixinBtn == v.getId()){
				
				// Copies the WeChat ID to the clipboard through copyText and reports success or
				// failure with a long toast.
				if (bizWeixin != null) {
					if (copyText(bizWeixin)) {
						Toast.makeText(BizActivity.this, 
			        			getResources().getString(R.string.text_copy_done),
				    			Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(BizActivity.this, 
			        			getResources().getString(R.string.text_copy_not_done),
				    			Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(BizActivity.this, 
		        			getResources().getString(R.string.empty_weixin),
			    			Toast.LENGTH_LONG).show();
				}
			} 
			else if(R.id.phoneBtn == v.getId()){
				
				if (bizPhone != null) {
					Intent dIntent = new Intent(Intent.ACTION_DIAL); 
					dIntent.setData(Uri.parse("tel:"+bizPhone)); 
					startActivity(dIntent);
				} else {
					Toast.makeText(BizActivity.this, 
		        			getResources().getString(R.string.empty_phone),
			    			Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.posterPhoto == v.getId() 
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()
					){
				
				// Poster and adder views carry the user id as their tag, so a null tag throws
				// here.
				String adderId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
		    	bundle.putString("user_id", adderId);
				Intent intent = new Intent(BizActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				BizActivity.this.startActivity(intent);
			} 
			// 点赞
			else if(R.id.favsIcon == v.getId() 
					|| R.id.favsIcon0 == v.getId()
					|| R.id.favsIcon1 == v.getId()
					){
				
				if (AppConst.userState.isLoggedIn()) {
					
					// The tag encodes the liked state and the product id, for example on1234 or
					// off5. Stripping both prefixes leaves only the id.
					String cacheInfo = v.getTag().toString(); // e.g. on1234 / off5
					String proId = cacheInfo.replace("on", "").replace("off", "");
					
					LinearLayout likeBox = (LinearLayout) (v.getParent());
					
					TextView favsCountView = (TextView) likeBox.findViewById(R.id.favsCount);
					if (favsCountView == null) {
						favsCountView = (TextView) likeBox.findViewById(R.id.favsCount0);
					}
					if (favsCountView == null) {
						favsCountView = (TextView) likeBox.findViewById(R.id.favsCount1);
					}
					// The count view may carry any of three ids depending on which cell layout the
					// icon sits in, so each is tried in turn within the icon's parent.
					long favsCount = Utils.toIntValue(favsCountView.getText());
					
					// The count and icon are toggled locally before favPro is called. For example,
					// on1234 with a count of 7 becomes off1234 with a count of 6.
					if (cacheInfo.startsWith("on")) {
						
						favsCountView.setText("" + (favsCount - 1));
						((ImageView)v).setImageResource(R.drawable.wish_off);
						((ImageView)v).setTag("off" + proId);
						
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {

						favsCountView.setText("" + (favsCount + 1));
						((ImageView)v).setImageResource(R.drawable.wish_on);
						((ImageView)v).setTag("on" + proId);
						
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					
					favPro(proId);
					
				} else {
					popupLoginWindow(null);
				}
				
			} 
			// 查看商品经历
			if(R.id.shItem == v.getId() 
					|| R.id.colItem0 == v.getId()
					|| R.id.colItem1 == v.getId()) {
				
				// This block begins a separate if, not part of the else-if chain above, so it is
				// tested on every click. Cells carry the product id as a String tag.
				String proId = (String)v.getTag();
				Bundle bundle = new Bundle();
		    	bundle.putString("pro_id", proId);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			// 广告
			else if(R.id.adItem == v.getId()) {
				
				// Ad cells carry a link string as their tag, which is opened with a generic
				// ACTION_VIEW intent.
				Uri uri = Uri.parse((String)v.getTag());  
		        Intent intent = new Intent();  
		        intent.setAction(Intent.ACTION_VIEW);  
		        intent.setData(uri);  
		        context.startActivity(intent); 
			}
		}
    };
    
    /**
     * The tag may be a ProductItemListHolder, whose itemId is used, or a plain product id String.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		
            if(R.id.shItem == v.getId()) { // 查看商品经历

            	String proId = null;
				
				Object tag = v.getTag();
				if (tag instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder)tag;
					proId = holder.itemId;
				} else {
					proId = (String)v.getTag();
				}
				
				Bundle bundle = new Bundle();
		    	bundle.putString("pro_id", proId);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
				
            } else if(R.id.adItem == v.getId()) { // 广告
            	
            	Uri uri = Uri.parse((String)v.getTag());  
		        Intent intent = new Intent();  
		        intent.setAction(Intent.ACTION_VIEW);  
		        intent.setData(uri);  
		        context.startActivity(intent); 
			}
        }
    };
    
    /**
     * Builds the two-column product cells through the adapter and inserts them into resultListBox
     * in order, hiding the failure box first.
     */
    private void listResults(String items) {
    	
    	resultListBoxHeaderView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
    	
        try {
			
        	JSONArray itemsJsonArray = new JSONArray(items);
			
			// An empty array shows the empty box and adds no cells.
			if(itemsJsonArray.length() == 0) {
				
				resultsEmptyBoxView.setVisibility(View.VISIBLE);
			
			} else {
				
				resultListBoxView.setVisibility(View.VISIBLE);
				
		     	adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, itemsJsonArray, activityListener);
		     	adapter.addViews();
				
				List<View> itemViews = adapter.getItems();
				if (itemViews != null && itemViews.size() > 0) {
					for (int i = 0; i < itemViews.size(); i++) {
						View view = itemViews.get(i);
						
						// For an expired membership, cells from the sixth onward (index 5 and up)
						// are kept as INVISIBLE, so they hold their space but show nothing.
						if (isBizMembershipExpired == 1 && 5 <= i) {
							view.setVisibility(View.INVISIBLE);
						}
						
						resultListBoxView.addView(view, i);
					}
	        	}
				
				// Posted so the scroll to the top runs after the new cells are laid out.
				// Otherwise, the previous page's scroll position would remain.
				resultListWrapperView.post(new Runnable() {
		            public void run() {
		            	resultListWrapperView.scrollTo(0, 0);
		            }
		        });
				
			}
        } catch (Exception e) {}
    }
    
	/**
	 * Shows the loading box, clears the current cells and refetches with the updated start,
	 * delivering the result to pagerHandler. Nothing is requested once start passes resultCount.
	 */
	public void pageRequest() {
    	
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
	        
			resultListBoxView.removeAllViews();
			
			Thread t = new Thread() {
				
				public void run() {
	
					Message msg = new Message();
					
					BizActivity.this.pullData(msg);
					
					BizActivity.this.pagerHandler.sendMessage(msg); // 发送结果
				}
			};
			
			t.start();
		}
    }
	
	/**
	 * Sends the follow request for bizId on a worker thread. The server's followed value in the
	 * reply then drives followHandler.
	 */
	public void followBiz() {
    	
    	Thread t = new Thread() {
			
			public void run() {
				
				FollowBizWS reqWS = new FollowBizWS();
				String resp = reqWS.request(BizActivity.this.context, bizId);
				
				Message msg = new Message();
				
				MsgWrapper.wrap(resp, msg);
				
				BizActivity.this.followHandler.sendMessage(msg); // 发送结果
			}
		};
		
		t.start();
    }
	
	/**
	 * Opens the message dialog and records who should receive the message, so that sendMsg can
	 * read it back later.
	 */
	private void popupSendMsgDialog(int msgType, String receiverId, String receiver) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View answerView = (View)inflater.inflate(R.layout.msg_answer_box, null);
		
		// The dialog is built once and reused. Later calls only reset its input, tags and
		// listeners.
		if (sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, answerView);
		}
		
		commonInpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		// The input's tag holds the message type and receiver id joined by OBJECT_SP, which
		// sendMsg splits back apart.
		commonInpView.setTag(""+msgType + LesConst.OBJECT_SP + receiverId);
		commonInpView.setHint(getResources().getString(R.string.msg_hint));
		
		Button cancelBtn = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(activityListener);
		
		TextView finishBtn = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtn.setTag(receiverId);
		finishBtn.setOnClickListener(activityListener);
		
		sendMsgDialogView.show();
	}
	
	/**
	 * Reads the receiver from the input's tag and the text from the input, then posts the message
	 * on a worker thread. msgHandler reports the outcome.
	 */
	public void sendMsg() {
		
		EditText inpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		String receiverArr = inpView.getTag().toString();
		// arr[0] is the message type and arr[1] the receiver id, in the order popupSendMsgDialog
		// wrote them.
		String[] arr = receiverArr.split(LesConst.OBJECT_SP);
		
		final String msgType = arr[0];
		final String userId =  arr[1];
		
		String text = inpView.getText().toString();
		
		// Empty text shows a toast asking for message content and returns early, leaving the
		// dialog open for input.
		if ( Utils.isNullOrEmpty(text) ) {
			Toast.makeText(BizActivity.this, 
        			"请输入私信内容", 
        			Toast.LENGTH_SHORT).show();
			return;
		}
		final String answerInp = text;
		
		try {
			
			// The type, receiver and text are copied into final locals so the worker thread can
			// use them after this method returns.
			Thread t = new Thread() {
				
				public void run() {
					
					SendMsgWS reqWS = new SendMsgWS();
					String resp = reqWS.request(BizActivity.this.context, null, msgType, userId, answerInp);
					
					Message msg = new Message();
					
	        		MsgWrapper.wrap(resp, msg);
					
	        		BizActivity.this.msgHandler.sendMessage(msg); // 发送结果
				}
			};
			
			t.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The dialog closes as soon as the thread starts, without waiting for the server's answer.
		sendMsgDialogView.cancel();
	}
}
