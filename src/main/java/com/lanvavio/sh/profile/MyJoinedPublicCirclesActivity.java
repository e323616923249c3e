/*
 * Shows the public circles the user has joined as a grid of icons. onCreate wires the click
 * listeners, creates appCirclesHandler and then starts PullThread. PullThread calls
 * loadAppCircles, which requests the list from the web service, wraps the reply into a Message and
 * sends it to the handler. The handler passes a successful reply to parseAppCircles, which either
 * fills the grid or shows the empty-result box. Tapping a grid cell opens the circle screen for
 * that circle's id.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AppNavAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.AboutShopActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.circle.CircleActivity;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyJoinedPublicCirclesWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJoinedPublicCirclesActivity extends ActivityBase {

	/**
	 * Kept as a field so loadAppCircles can pass the activity to the web service from the
	 * background thread.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private GridView appCirclesBoxView;
	private LinearLayout profileResultBoxView;
	private Button joinNowView;
	
	private RelativeLayout searchBtnBoxView;
	
	private Handler appCirclesHandler;
	private AppNavAdapter appCircleAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_joined_public_circles);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(clickListener);
		
		bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(clickListener);
		
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(clickListener);
		
		appCirclesBoxView = (GridView) findViewById(R.id.appCirclesBox);
		profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
		joinNowView = (Button) findViewById(R.id.joinNow);
		joinNowView.setOnClickListener(clickListener);
		
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(clickListener);
		
		// The handler only acts when msg.what equals LesConst.YES. Any other code, and any
		// exception thrown while parsing, is ignored, so after a failed load neither the grid nor
		// the empty box becomes visible.
		appCirclesHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) parseAppCircles(data);
				} catch (Exception e) {
				}
			}
		};
		
		// The thread is started only after appCirclesHandler has been assigned, because
		// loadAppCircles sends its message through that field.
		new PullThread().start();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
			else if (R.id.bannerAd1 == v.getId()) {
				Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, AboutShopActivity.class);
				startActivity(intent);
			}
			else if (R.id.joinNow == v.getId()) {
				Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, CircleNavActivity.class);
				startActivity(intent);
			}
			else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
	
	class PullThread extends Thread {
		public void run() {
			loadAppCircles();
		}
	}
	
	/**
	 * A null or empty "rl" string, or an empty JSON array, shows profileResultBoxView instead of
	 * the grid. Malformed JSON, or an item that lacks one of the four keys, throws JSONException.
	 * That aborts the whole list: the trace is printed and nothing is made visible.
	 */
	private void parseAppCircles(Bundle data) {
		String resultList = data.getString("rl");
		if (! Utils.isNullOrEmpty(resultList)) {
			try {
				JSONArray rl = new JSONArray(resultList);
				
				if (rl.length() == 0) {
					profileResultBoxView.setVisibility(View.VISIBLE);
					return;
				}
				
				// Declared final so the item click listener below can read the same list by grid
				// position.
				final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
				for (int i=0; i < rl.length(); i++) {
					JSONObject item = (JSONObject) rl.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", item.get("id"));
					map.put("title", item.get("name"));
					map.put("image", item.get("circle_icon"));
					map.put("code", item.get("code"));
					listitem.add(map);
				}

				appCircleAdapter = new AppNavAdapter(this, listitem);
				appCirclesBoxView.setAdapter(appCircleAdapter);
				
				appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// The id is turned into a string by concatenation, and any '#' becomes ','
						// before it is passed on. For example, an id of "12#34" is sent as
						// "12,34".
						String circleId = "" + listitem.get(position).get("id");
						Bundle bundle = new Bundle();
						bundle.putString("circle_id", circleId.replace("#", ","));
						Intent intent = new Intent(MyJoinedPublicCirclesActivity.this, CircleActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				
				appCirclesBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			profileResultBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadAppCircles() {
		try {
			// Requests the joined circles starting at offset 0, with LesConst.TOP_100 as the page
			// size. No further pages are ever requested here.
			String result = new MyJoinedPublicCirclesWS().request(context, null, 0, LesConst.TOP_100);
			Message msg = new Message();
			// If the request or wrapping throws, no message is sent, so the handler never runs and
			// the screen is left unchanged.
			MsgWrapper.wrap(result, msg);
			appCirclesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
