/*
 * Builds a discovery screen of tappable boxes and a flipping strip of top items. onCreate binds
 * each box to one shared click listener, which routes by view id to search, message, circle or
 * community screens, or hands two boxes to launchApp with a download URL. Two worker threads fetch
 * data away from the UI: MessageThread, started only when logged in, gets the unread message
 * count, and PromotionsThread gets the top five items. Each thread wraps the web result into a
 * Message and posts it to its own Handler, which updates the views. Both handlers are assigned
 * before either thread starts, since the threads send to them.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;

import java.util.List;

import org.json.JSONArray;

public class DiscoveryActivity extends ActivityBase {
	private final Context context = this;
	private Handler msgHandler;
	private Handler promotionsHandler;
	
	private ImageView backBtnView;
	private RelativeLayout searchBtnBoxView;
	private ViewFlipper resultsBox4TopView;
	
	private RelativeLayout msgBoxView;
	private TextView newMsgCountView;
	private RelativeLayout fruitItemsBoxView;
	private RelativeLayout urgentItemsBoxView;
	private RelativeLayout auctionBoxView;
	private RelativeLayout buyBoxView;
	private RelativeLayout freeBoxView;
	private RelativeLayout circleBoxView;
	private RelativeLayout communityBoxView;
	private RelativeLayout tourBoxView;
	private RelativeLayout shoppingBoxView;
	
	// Listener for activity
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				back();
				
			} else if (R.id.msgBox == v.getId()) {
				// Messages need a session; without one the login popup opens instead of
				// MyMsgsActivity.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(DiscoveryActivity.this, MyMsgsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
				
			} else if (R.id.fruitItemsBox == v.getId()) {
				// The tag packs id and name as "id#name", e.g. "12#Fruit" gives cat_id "12" and
				// cat_name "Fruit"; a tag with no "#" makes fruitArray[1] throw.
				String fruitValue = (String) v.getTag();
				String[] fruitArray = fruitValue.split("#");
				
				Bundle data = new Bundle();
				data.putString("cat_id", fruitArray[0]);
				data.putString("cat_name", fruitArray[1]);
				Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
				intent.putExtras(data);
				startActivity(intent);
				
			} else if (R.id.urgentItemsBox == v.getId()) {
				// The tag string goes to SearchActivity under "top" unchanged.
				String top = (String) v.getTag();
				
				Bundle data = new Bundle();
				data.putString("top", top);
				Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
				intent.putExtras(data);
				startActivity(intent);
				
			} else if (R.id.auctionBox == v.getId() || 
					R.id.buyBox == v.getId() || R.id.freeBox == v.getId()) {
				// The three boxes share one path; only their tag, passed as item_type, tells
				// SearchActivity which kind of item to list.
				String item_type = (String) v.getTag();
				
				Bundle data = new Bundle();
				data.putString("item_type", item_type);
				Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
				intent.putExtras(data);
				startActivity(intent);
				
			} else if (R.id.circleBox == v.getId()) {
				Intent intent = new Intent(DiscoveryActivity.this, CircleNavActivity.class);
				startActivity(intent);
				
			} else if (R.id.communityBox == v.getId()) {
				// Fully qualified because the imported SearchActivity is the product one; this
				// opens the community search screen instead.
				Intent intent = new Intent(DiscoveryActivity.this, com.lanvavio.sh.community.SearchActivity.class);
				startActivity(intent);
				
			} else if (R.id.shoppingBox == v.getId()) { // EXTERNAL APP
				// launchApp receives the target package name and a download URL; the current time
				// in milliseconds is appended as "ran", so each click builds a distinct URL.
				launchApp(context, "com.pntar", LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk?ran=" + System.currentTimeMillis());
				
			} else if (R.id.tourBox == v.getId()) { // EXTERNAL APP
				// Same pattern as the shopping box, with the tour package and its own download
				// file.
				launchApp(context, "com.pntartour", LesConst.WEBSITE_ROOT + "download/app/android/Tour.apk?ran=" + System.currentTimeMillis());
				
			} else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(DiscoveryActivity.this, SearchHintActivity.class);
				startActivity(intent);
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		
		msgBoxView = (RelativeLayout) findViewById(R.id.msgBox);
		msgBoxView.setOnClickListener(activityListener);
		newMsgCountView = (TextView) findViewById(R.id.newMsgCount);
		
		fruitItemsBoxView = (RelativeLayout) findViewById(R.id.fruitItemsBox);
		fruitItemsBoxView.setOnClickListener(activityListener);
		
		urgentItemsBoxView = (RelativeLayout) findViewById(R.id.urgentItemsBox);
		urgentItemsBoxView.setOnClickListener(activityListener);
		
		auctionBoxView = (RelativeLayout) findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener);
		
		buyBoxView = (RelativeLayout) findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		
		freeBoxView = (RelativeLayout) findViewById(R.id.freeBox);
		freeBoxView.setOnClickListener(activityListener);
		
		circleBoxView = (RelativeLayout) findViewById(R.id.circleBox);
		circleBoxView.setOnClickListener(activityListener);
		
		communityBoxView = (RelativeLayout) findViewById(R.id.communityBox);
		communityBoxView.setOnClickListener(activityListener);
		
		shoppingBoxView = (RelativeLayout) findViewById(R.id.shoppingBox);
		shoppingBoxView.setOnClickListener(activityListener);
		
		tourBoxView = (RelativeLayout) findViewById(R.id.tourBox);
		tourBoxView.setOnClickListener(activityListener);
		
		// Handles the unread count result: only a count above zero is written and made visible, so
		// zero or a failed call leaves the badge as laid out. Exceptions are swallowed.
		msgHandler = new TabMainActivity.MessageHandler() {
			@Override
			public void handleMessage (Message msg) {
				try {
					int so = msg.what;
					Bundle data = msg.getData();
					
					if (so == LesConst.YES) {
						String msgCount = data.getString("mc");
						if (Utils.toIntValue(msgCount) > 0) {
							newMsgCountView.setText(msgCount);
							newMsgCountView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {}
			}
		};
		
		// On success hands the bundle to parseAppPromotions; other results and any exception leave
		// the strip untouched.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage (Message msg) {
				try {
					int so = msg.what;
					Bundle data = msg.getData();
					
					if (so == LesConst.YES) {
						parseAppPromotions(data);
					}
				} catch (Exception e) {}
			}
		};
		
		// The handlers above must exist before these threads start, because each thread sends to
		// its handler as soon as its request finishes.
		if (AppConst.userState.isLoggedIn()) {
			new MessageThread().start();
		}
		new PromotionsThread().start();
		
	}
	
	/**
	 * Fills the caller's Message in place from the unread count request; on an exception
	 * MessageThread still sends the message, just without the wrapped result.
	 */
	private void pullMsgData (Message msg) {
		try {
			MsgWrapper.wrap(new MyNewMsgCountWS().request(context), msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on PromotionsThread: requests the top items with TOP_5 and no other filters, then posts
	 * the wrapped result. If the request or wrap throws, nothing is sent and the strip stays
	 * hidden.
	 */
	private void loadAppPromotions () {
		try {
			String rl = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(rl, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the JSON array text under "rl"; null or empty text returns without showing the
	 * flipper.
	 */
	private void parseAppPromotions (Bundle data) {
		String rl = data.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			// Made visible before parsing, so a malformed JSON array still leaves an empty strip
			// showing.
			resultsBox4TopView.setVisibility(View.VISIBLE);
			try {
				JSONArray arr = new JSONArray(rl);
				// The adapter builds the row views in addViews; getItems then returns those views
				// for the flipper.
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, arr, false, true);
				adapter.addViews();
		        List<View> items = adapter.getItems();
		        
		        if (items != null && items.size() > 0) {
		        	for (int i=0; i<items.size(); i++) {
		        		View v = items.get(i);
		        		resultsBox4TopView.addView(v);
		        	}
		        }
		        // Flipping starts even when no items were added.
		        resultsBox4TopView.startFlipping();
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Threads
	 */
	class MessageThread extends Thread {
		/**
		 * Runs the blocking request off the UI thread, then hands the filled Message to msgHandler
		 * for display.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}
	
	class PromotionsThread extends Thread {
		public void run() {
			// Looper.prepare gives this worker thread its own message queue. The looper is quit
			// before Looper.loop, so loop returns and the thread ends after the load finishes.
			Looper.prepare();
			
			loadAppPromotions();
			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
}
