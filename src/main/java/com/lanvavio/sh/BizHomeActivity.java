/*
 * Shows a paged list of businesses from a web service, with subtype tabs built from a second
 * service and an optional keyword search, and routes taps on list rows, tabs and item controls to
 * other screens. Each request runs on a worker thread that fills a Message and posts it to a
 * Handler created in onCreate, so the list and tabs are only changed when that handler runs. The
 * current bizType, bizSubtype and keyword pick what every request returns. itemCount, hasMore,
 * loading and pageRequestGen control paging: scrolling onto the footer requests the next page, and
 * replies meant for a list that has since been replaced are dropped. Fetched lists are saved in
 * the "tabs_results" preferences under a key that includes the current minute, and a tab tap
 * reuses that copy if one exists for the same minute.
 */
package com.lanvavio.sh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonBizListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.BizHomeWS;
import com.lanvavio.sh.webservice.endpoint.BizSubtypesWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, so it can track the last visible row and ask for the
 * next page when scrolling stops on the footer.
 */
public class BizHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	private final Context context = this;
	
	private RelativeLayout backBtnBoxView;
	private LinearLayout commonSearchIconBoxView;
	private EditText searchInpView;
	
	private ImageView bannerAdView;
	
	private LinearLayout tabsInnerBoxView;
	private TextView recommendTabView;
	
	private LinearLayout memberNoticeBoxView;
	
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	
	private LinearLayout bchainAdResultsBoxView;
	
	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	
	private Handler respHandler; 
	private Handler promotionsHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler bizSubtypesRespHandler;
	
	public Dialog progressDialog;
	
	private View loadMoreView;
	
	private ViewGroup container;
	
	/**
	 * Fixed business type, sent with every list request and used as the first part of every cache
	 * key.
	 */
	private String bizType = "biz";
	/**
	 * Empty until a tab is tapped, then the tapped tab's tag. It is sent with each request and is
	 * part of the cache key.
	 */
	private String bizSubtype = "";
	private int isMember = 0;
	/**
	 * Total result count the server reports for the current list. loadMore stops once the next
	 * offset reaches it.
	 */
	private int itemCount = 0;
	
	/**
	 * Cleared when a page arrives with fewer than TOP_25 rows, and set back to true whenever a new
	 * list is requested.
	 */
	private boolean hasMore = true;
	/**
	 * Set when the scroll listener triggers a next-page request and cleared by its handler, so a
	 * second idle stop on the footer does not send a duplicate request.
	 */
	private boolean loading = false;
	/**
	 * Incremented each time the list is replaced. Each page request records the value it started
	 * with, so a reply for an older list can be recognized.
	 */
	private int pageRequestGen = 0;
	private int visibleLastIndex = 0;   // the last item of the window
    private int visibleItemCount;   // number of items within the window
	
    /**
     * Trimmed search text. It stays empty unless the search icon was tapped with text, and once
     * set it is used in every later request and cache key.
     */
    private String keyword = "";
    
	private PopupWindow settingsWindow;
	private CommonDialog settingsDialogView;
	
	private TextView skipView;
	private ImageView splashHolder;
	
	public boolean canJump = false;
	
	private JsonBizListAdapter adapter;
	static final private String SKIP_TEXT = "点击跳过 %d";

	float	startX, endX;
	
	/**
	 * Starts a text-only share chooser. The same message is placed in the subject, text, sms_body
	 * and Kdescription extras, so a target reading any one of them gets it. Failures to start the
	 * chooser are only printed.
	 */
	private void shareTo(Drawable drawable){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String shTxt = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载："+LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shTxt); 
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shTxt);
	    shareIntent.putExtra("sms_body", shTxt);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra("Kdescription", shTxt);
		shareIntent.setType("text/plain");
		
		try {
			startActivity(Intent.createChooser(shareIntent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_biz_home);
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		commonSearchIconBoxView = (LinearLayout) findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);		
		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
				
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		
		
		// resultListBoxView and listViewView come from the base class and are filled here, before
		// any results arrive.
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		// 添加句尾加载更多
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		// 动画添加
		Animation animation1 = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation); // 启动动画
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation1);
		// The footer is added here, before listResults sets any adapter. With the footer, it takes
		// the list position just after the last data row, which is what onScrollStateChanged
		// checks for.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		
		topItemsTitleView= (TextView) findViewById(R.id.topItemsTitle);

		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
		
		// Handles the first list fetch. It always dismisses any loading dialog. Only a YES status
		// fills the list; any other status is ignored without a message.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (progressDialog!=null) progressDialog.cancel();
					int status = msg.what;
					Bundle bundle = msg.getData();
				
					if (status==LesConst.YES)  {
						// refresh the list view
						readInitialResults(bundle);
					} 
				} catch (Exception e) { 
					Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Turns each subtype object into a tab appended to the tab row, with the subtype key as
		// the tab's tag. Clicks go to activityListener.
		bizSubtypesRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status==LesConst.YES)  {
						String foundedList = bundle.getString(AppConst.RESULT_LIST);
						// A missing or empty list leaves the tab row as laid out.
						if (Utils.isNullOrEmpty(foundedList)) return;
						
						JSONArray jsonArray = new JSONArray(foundedList);
						String tagName = null;
						String tagKey = null;
						if (jsonArray.length() > 0) {
							for (int i=0; i<jsonArray.length(); i++) {
								JSONObject jo;
								try {
									jo = (JSONObject)jsonArray.get(i);
									
									tagName = Utils.toStringValue(jo.getString("name"), null);
									tagKey = Utils.toStringValue(jo.getString("key"), null);
									// getString throws for a missing field, so that entry is
									// skipped through the per-item catch and the loop goes on to
									// the next object.
									if (tagName==null || tagKey==null) continue;
									
									TextView tabView = (TextView) LayoutInflater.from(context).inflate(R.layout.home_tab_item, null);
									tabView.setText(tagName);
									tabView.setTag(tagKey);
									tabView.setOnClickListener(activityListener);
									tabsInnerBoxView.addView(tabView);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} 
				} catch (Exception exp) {
				}
			}
		};
		
		// Handles a list fetched after a search or a tab tap. A failed status and a thrown
		// exception both show the same not-loaded toast.
		tabRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (progressDialog!=null) progressDialog.cancel();
					int status = msg.what;
					Bundle bundle = msg.getData();

					if (status==LesConst.YES)  {
						readTabResults(bundle);
					} else {
						Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer spinner is hidden before the generation check, so a stale reply
					// still stops the spinner.
					loadMoreView.setVisibility(View.GONE);  //完成主界面更新,拿掉loading
					// A page requested for a list that has since been replaced is dropped.
					if (msg.getData().getInt("page_gen") != pageRequestGen) return;
					// Only a current-generation reply clears loading. List replacements reset the
					// flag themselves in loadTabResults or the cached-tab branch.
					loading = false;
			
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status==LesConst.YES)  {
						String foundedList = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(foundedList)) return;
						
						// listMoreItems also clears hasMore on a short page, which stops further
						// requests.
						listMoreItems(foundedList);
						adapter.notifyDataSetChanged();
						
						// Scrolls back near where the user was. For example, with visibleLastIndex
						// 25 and 6 rows visible, the first visible row was 20, so the selection
						// moves to row 21.
						listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项  2 为2个项目
					} else {
						Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Both threads are started only after respHandler and bizSubtypesRespHandler exist, since
		// the threads post to them.
		PullThread thread = new PullThread();
		thread.start();  
		
		PullBizSubtypesThread bizSubtypesThread = new PullBizSubtypesThread();
		bizSubtypesThread.start();  
		
		// These three handlers are used only by loadPntarAds, loadBchainAds and loadAppPromotions,
		// which must not run before onCreate reaches this point.
		pntarAdsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status==LesConst.YES)  {
						parsePntarAds(bundle);
					} else {
						Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		bchainAdsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status==LesConst.YES)  {
						parseBchainAds(bundle);
					} else {
						Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(BizHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		promotionsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status==LesConst.YES)  {
						parseAppPromotionss(bundle);
					}
				} catch (Exception e){ 
				}
			}
		};
		
	}
	
	/**
	 * Runs on the calling thread and blocks for the request. It asks for up to TOP_25 rows
	 * starting at offset start, for the current keyword, bizType and bizSubtype. If the request
	 * throws, msg is left unfilled and the handler sees whatever status an empty Message carries.
	 */
	private void pullData(Message msg, final int start){
		try {
			String response = new BizHomeWS().request(context, 0, null, keyword, bizType, bizSubtype, start, LesConst.TOP_25);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void pullBizSubtypesData(Message msg){
		try {
			String response = new BizSubtypesWS().request(context);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches up to TOP_5 top items on the calling thread and posts the wrapped reply to
	 * promotionsHandler. A thrown exception posts nothing.
	 */
	protected void loadAppPromotions(){
		try {
			String response = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			Message msg=new Message();
			MsgWrapper.wrap(response, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests two ads for catid and posts the reply to pntarAdsHandler. Like the other load
	 * methods, it blocks the thread it runs on.
	 */
	protected void loadPntarAds(int catid){
		try {
			String response = new LoadPntarAdsWS().request(context, catid, 2);
			Message msg=new Message();
			MsgWrapper.wrap(response, msg);
			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests three ads and posts the reply to bchainAdsHandler.
	 */
	protected void loadBchainAds(){
		try {
			String response = new LoadBchainAdsWS().request(context, 3);
			Message msg=new Message();
			MsgWrapper.wrap(response, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same first-page fetch as PullThread, but its reply goes to tabRespHandler, which reports
	 * failures with a toast.
	 */
	class PullTabThread extends Thread {
		public void run() {
			Message msg=new Message();
			pullData(msg, 0);
			
			tabRespHandler.sendMessage(msg);//消息传递，改变主界面数据动作
		}
	}
	
	class PullThread extends Thread {
		public void run() {
			Message msg=new Message();
			pullData(msg, 0);
			
			respHandler.sendMessage(msg);//消息传递，改变主界面数据动作
		}
	}
	
	class PullBizSubtypesThread extends Thread {
		public void run() {
			Message msg=new Message();
			pullBizSubtypesData(msg);
			
			bizSubtypesRespHandler.sendMessage(msg);//消息传递，改变主界面数据动作
		}
	}
	
	/**
	 * Starts a fresh first-page fetch for the current keyword and subtype. Paging flags are reset
	 * first so the new list can page again. The loading dialog is shown after the thread starts,
	 * and tabRespHandler cancels it.
	 */
	private void loadTabResults(){
		hasMore = true;
		loading = false;
 
		PullTabThread thread = new PullTabThread();
		thread.start();  
	
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}
	
	/**
	 * Reads the ad list under the "rl" key and builds its views with AdsProductListAdapter. A
	 * missing or empty string returns at once.
	 */
	private void parsePntarAds(Bundle bundle){
		String response = bundle.getString("rl");
		if (Utils.isNullOrEmpty(response)) return;
		
		try {
			JSONArray ja = new JSONArray(response);
			
			AdsProductListAdapter listAdapter = new AdsProductListAdapter(context, ja, null);

			listAdapter.addViews();
			
			List<View> viewList = listAdapter.getItems();
	
			if (null == viewList) return;
			if (viewList != null 
					&& viewList.size() > 0) {
				if (viewList.size() > 0) {
					View v = viewList.get(0);
				}
			} 

		} catch(JSONException e){
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds the ad views from the "rl" list, but only the first view is added to
	 * bchainAdResultsBoxView, even when more come back.
	 */
	private void parseBchainAds(Bundle bundle){
		String response = bundle.getString("rl");
		if (Utils.isNullOrEmpty(response)) return;
		
		try {
			JSONArray ja = new JSONArray(response);
			
			BchainAdsProductListAdapter listAdapter = new BchainAdsProductListAdapter(context, ja);

			listAdapter.addViews();
			
			List<View> viewList = listAdapter.getItems();
	
			if (null == viewList) return;
			if (viewList != null 
					&& viewList.size() > 0) {
				if (viewList.size() > 0) {
					View v = viewList.get(0);
					bchainAdResultsBoxView.addView(v);
				}
			} 
		} catch(JSONException e){
			e.printStackTrace();
		} 
	}
	
	/**
	 * Adds every promotion view to the ViewFlipper, starts it cycling, and saves the raw reply in
	 * the cache under the list key plus "-top".
	 */
	private void parseAppPromotionss(Bundle bundle){
		String response = bundle.getString("rl");
		if (Utils.isNullOrEmpty(response)) return;
		
		try {
			JSONArray ja = new JSONArray(response);
			JsonRowProductListAdapter listAdapter = new JsonRowProductListAdapter(context, rootActivityListener, ja, false, true);

			listAdapter.addViews();
			
			List<View> viewList = listAdapter.getItems();
	
			if (null == viewList) return;
			if (viewList != null 
					&& viewList.size() > 0) {
				for (int i=0; i<viewList.size(); i++) {
					View v = viewList.get(i);
					tabResultsBox4TopView.addView(v);
				}
			} 

			tabResultsBox4TopView.startFlipping();
			
			// The minute stamp in the key means a saved copy only matches lookups made within the
			// same minute.
			String saveDatetime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			
			/**save feed list into sharedpreferences **/
			SharedPreferences sp = getSharedPreferences("tabs_results", 0);
			sp.edit().putString(bizType + bizSubtype+ keyword +saveDatetime + "-top", response).commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens TabMainActivity with tab set to "tab0".
	 */
	protected void reloadPage(){
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab0");
		Intent intent = new Intent();
		intent.setClass(BizHomeActivity.this, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);					
	}
	
	/**
	 * RESULT_COUNT becomes the total that bounds paging. The list is then rebuilt and saved to the
	 * cache.
	 */
	private void readInitialResults(Bundle bundle){
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}
	
	private void readTabResults(Bundle bundle){
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
				
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}
	
	/**
	 * Replaces the whole list. The generation is bumped first so any page still in flight for the
	 * old list is discarded. A null list shows the empty-results box. When isTab0 is true, the
	 * list is saved under bizType+bizSubtype+keyword plus the current "yyyy-MM-dd HH:mm" minute.
	 */
	private void fillListResults(String resultList, boolean isTab0){
		pageRequestGen++;
		// Old rows are removed from the existing adapter before the new list is built, so the
		// screen never shows old and new rows together.
		if (null != adapter) {
			// clear the listitems on screen
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
				
		if (resultList != null){
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(resultList);
		} else {
			refreshBtnView.setImageResource(R.drawable.no_results);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.sh_items_empty));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		
		// save reponse to sharedpreferences
		if (isTab0){
			String saveDatetime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences sp = getSharedPreferences("tabs_results", 0);
			sp.edit().putString(bizType + bizSubtype+ keyword + saveDatetime, resultList).commit();
		}
	}
	
	/**
	 * Same steps as readTabResults: it stores the total and refills the list with saving enabled.
	 */
	private void displayTabResults(Bundle bundle){
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		fillListResults(bundle.getString(AppConst.RESULT_LIST), true);
	}
	
	/**
	 * The failure box is hidden before initAdapter, because initAdapter shows it again when the
	 * array is empty. Reversing the order would hide the empty-results notice.
	 */
	private void listResults(String jstr){
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		initAdapter(jstr);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listViewView.scrollTo(0, 0);
	}
	
	/**
	 * A null string or an empty array still produces an adapter over that array, but first shows
	 * the empty-results box. Parse errors are swallowed, and adapter then keeps its previous
	 * value.
	 */
	private void initAdapter(String jstr){
		try {
			JSONArray ja = null;
			if(jstr!=null){
				ja = new JSONArray(jstr);
			}
			
			if(ja==null||ja.length()==0){
				refreshBtnView.setImageResource(R.drawable.no_results);
				refreshBtnView.setVisibility(View.VISIBLE);
				loadFailedTextView.setText(getResources().getString(R.string.sh_items_empty));
				loadFailedBoxView.setVisibility(View.VISIBLE);
			}
			
			adapter = new JsonBizListAdapter(context, activityListener, ja, false);
			adapter.addViews();
		} catch(Exception e){
		}
	}
	
	/**
	 * Appends a page to the current adapter. A page shorter than TOP_25 means the server has no
	 * more, so hasMore is cleared. For example, 12 rows on a 25-row page ends paging.
	 */
	private void listMoreItems(String resultStr){
		try {
			JSONArray ja = new JSONArray(resultStr);
			adapter.addViews(ja);
			adapter.notifyDataSetChanged();
			if(ja.length()<LesConst.TOP_25){
				hasMore = false;
			}
		} catch(Exception e){
		}
	}
	
	/**
	 * listview 流加载,滑动到最后一行的时候加载
	 * 
	 * 滚动事件中触发
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.visibleItemCount = visibleItemCount;
	    // Position of the last visible row, counting the footer. For example, first visible 20
	    // with 6 visible gives 25.
	    visibleLastIndex = firstVisibleItem + visibleItemCount - 1 ;
	
	}

	/**
	 * 当滚动事件状态改变时调用
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) return;
		// With 25 data rows, the data indices run 0 to 24 and the footer sits at 25. An idle stop
		// with row 25 visible asks for the page at offset 25.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
	    int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView后
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			
			loadMore(lastIndex);
			loading = true;
		}
	}

	/**
	 * 加载更多 加载下一页
	 */
	public void loadMore(final int start) {
		// Fetches only while the offset is below the server total and no short page has arrived.
		// For example, start 25 with itemCount 60 fetches, while start 60 returns without a
		// request.
		if(!(start<itemCount&&hasMore)){
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		// The generation is captured on the main thread before the worker starts, so the reply is
		// tagged with the list it was requested for.
		final int requestGen = pageRequestGen;
		new Thread() {
			public void run() {
				
				Message msg=new Message();
				
				pullData(msg, start);
				msg.getData().putInt("page_gen", requestGen);
				
				moreResultsHandler.sendMessage(msg);//消息传递，改变主界面数据动作
			}
		}.start();
	} 

	/**
	 * xml 文本 图片
	 * 
	 */
	protected class URLImageGetter implements Html.ImageGetter {

		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		/**
		 * Returns null at once and loads the image in the background, so the drawable is never
		 * part of the returned text.
		 */
		public Drawable getDrawable(String arg0) {
			new ImageGetterAsyncTask().execute(arg0);
			return null;
		}

		/**
		 * Bounds are the full screen width with a height of three quarters of it. For example, a
		 * 1080-pixel-wide screen gives 1080 by 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth() ;
			int pos = width * 3/4;
			return new Rect(0, 0, width, pos);// 设置图片的大小
		}

		public class ImageGetterAsyncTask extends
				AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null){
					// A loaded image ends in shareTo, which opens the share chooser. A failed
					// fetch does nothing.
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(final String... params) {
				return fetchDrawable(params[0]);
			}

			public Drawable fetchDrawable(final String urlString) {
				Drawable drawable = null;
				Bitmap bitmap = null;
				InputStream in = null;
				try {
					URL url = new URL(urlString);
					in = url.openStream();
					
					// Any failure while opening or decoding the stream returns null, and finally
					// still closes the stream.
					Drawable xRD = Drawable.createFromResourceStream(
							context.getResources(), null, in, "", null);
					bitmap = ImageUtil.drawableToBitmap(xRD);
					maxZoom(bitmap);
					
					drawable = new BitmapDrawable(BizHomeActivity.this.getResources(), bitmap);
				} catch (Exception e) {
					return null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ignored) {
						}
					}
				}
				
				Rect rect = getDefaultImageBounds(context);
				int rWidth = rect.width();
				int rHeight = rect.height();
				//计算出图片适配尺寸
				double xs=0;
				
				// The larger of the two ratios decides the scale so the image fits both limits.
				// For example, 2160 by 1000 against 1080 by 810 gives ratios 2 and about 1.23, so
				// scale 2 and bounds 1080 by 500.
				double xs1 = drawable.getIntrinsicWidth() /(rWidth * 1.0);
				double xs2 = drawable.getIntrinsicHeight() /(rHeight * 1.0);
				xs = xs1  > xs2 ? xs1 : xs2;
				// A scale below 1 is raised to 1, so small images keep their size and are never
				// enlarged.
				if(xs <1){
					xs = 1;
				}
				
				drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()  / xs), (int)(drawable.getIntrinsicHeight() / xs));
				
				return drawable;
			}
		}

	}
	
	/**
	 * Each option dismisses settingsDialogView before navigating, so the dialog must have been
	 * created before any of these ids can be clicked.
	 */
	protected View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (R.id.popupOpt0 == v.getId()) {
				settingsDialogView.dismiss();
				
				Intent intent = new Intent(BizHomeActivity.this, MyProductFavsActivity.class);
				
				startActivity(intent);
			} else if ( R.id.popupOpt1 == v.getId() ) {
				settingsDialogView.dismiss();
				
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab1");
				
				Intent intent = new Intent(BizHomeActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if ( R.id.popupOpt2 == v.getId() ) {
				settingsDialogView.dismiss();
				
				Intent intent = new Intent(BizHomeActivity.this, MyProductsActivity.class);
				
				startActivity(intent);
			} 
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			 
			Object itemObj = view.getTag();
			
			// The row's tag is cast straight to String and passed as biz_id. A row with any other
			// tag type would throw ClassCastException.
			String bizId = (String)view.getTag();
			
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", bizId);
			
			Intent intent = new Intent(context, BizActivity.class);
			intent.putExtras(bundle);
			
			context.startActivity(intent);
		}
	};
	
	
	/**
	 * Dispatches every click by view id, across list rows, tabs, popup options and navigation
	 * boxes.
	 */
	private android.view.View.OnClickListener activityListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, LoginOptionsActivity.class);
				startActivity(intent);
			} else if (R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == v.getId()
						|| R.id.searchInp == v.getId()
						|| R.id.searchBox == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, SearchHintActivity.class);
				startActivity(intent);	
			} else if (R.id.commonSearchIconBox == v.getId()) {
				// The trimmed text becomes the keyword for all later requests. Empty text only
				// focuses the field and sends nothing.
				keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
					return;
				}
				loadTabResults();
			} else if (R.id.shopBox == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, ShopHomeActivity.class);
				startActivity(intent);
			} else if (R.id.highlightImage == v.getId()) {
				String tag = (String)v.getTag();
				if (Utils.isNullOrEmpty(tag)) return;
				// The tag must hold at least two parts split by OBJECT_SP, because the second part
				// is used as the article link.
				String[] sp = tag.split(LesConst.OBJECT_SP);
				
				Bundle params = new Bundle();
				params.putString("article_link", sp[1]);
				
				Intent intent = new Intent(BizHomeActivity.this, SponsorPageActivity.class);
				intent.putExtras(params);
				
				startActivity(intent);
			} else if (R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, JoinAsSponsorActivity.class);
				startActivity(intent);
			} else if (R.id.bannerAd == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, AboutShopActivity.class);
				startActivity(intent);
			} else if (R.id.memberNoticeBox == v.getId()) {
				String itemId = (String)v.getTag();
				
				Bundle params = new Bundle();
				params.putString("add_tip", "" + LesConst.YES);
				
				Intent intent = new Intent(BizHomeActivity.this, OpenMembershipActivity.class);
				intent.putExtras(params);
				
				startActivity(intent);
			} else if (R.id.goHotItem == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, AboutHotActivity.class);
				startActivity(intent);
			} else if (R.id.seeMoreHotItems == v.getId()
					|| R.id.seeMoreRecommendItems == v.getId()
					|| R.id.seeMoreBrandItems == v.getId()
					|| R.id.seeMoreNearbyItems == v.getId()) {
				String catid = (String)v.getTag();
				
				Bundle params = new Bundle();
				params.putString("type", catid);
				
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(params);
				
				startActivity(intent);
			} else if (R.id.popupOpt1 == v.getId()){
				// Shares the app logo drawable through shareTo after closing the popup.
				settingsWindow.dismiss();
				Resources res = getResources();
				Drawable drawable = res.getDrawable(R.drawable.sh_logo_200);
				shareTo(drawable);				
			} else if ( R.id.popupOpt3 == v.getId() ) {
				settingsWindow.dismiss();
				
				// Adding a product needs a logged-in user. The edit state is cleared first so the
				// form starts empty.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					
					Intent intent = new Intent(BizHomeActivity.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if ( R.id.popupOpt4 == v.getId() ) {
				settingsWindow.dismiss();
				Intent intent = new Intent(BizHomeActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}  else if ( R.id.popupOpt5 == v.getId() ) {
				settingsWindow.dismiss();
				Intent intent = new Intent(BizHomeActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.likeItem == v.getId()){
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro( itemId );
					v.setVisibility(View.GONE);
					// The like and liked icons share a parent row. A tap hides the tapped icon and
					// shows its sibling, after likePro is called with the tag's id.
					LinearLayout ll = (LinearLayout)v.getParent();
					ImageView iv = (ImageView) ll.findViewById(R.id.likedItem);
					iv.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likedItem == v.getId()){
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro( itemId );
					v.setVisibility(View.GONE);
					LinearLayout ll = (LinearLayout)v.getParent();
					ImageView iv = (ImageView) ll.findViewById(R.id.likeItem);
					iv.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			}  else if (R.id.socialSection == v.getId()
							|| R.id.listItem == v.getId() ) {
				String pro_id = v.getTag().toString();
				
				Bundle params = new Bundle();
				params.putString("pro_id", pro_id);
				
				Intent intent = new Intent(BizHomeActivity.this, ProductActivity.class);
				intent.putExtras(params);
				
				startActivity(intent);
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId() ) {
				String user_id = v.getTag().toString();
				
				Bundle params = new Bundle();
				params.putString("user_id", user_id);

				Intent intent = new Intent(BizHomeActivity.this, UserHomeActivity.class);
				intent.putExtras(params);
				startActivity(intent);
			} else if (R.id.navBox11Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "66");
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.navBox12Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("recommends", "1");
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.navBox13Box == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, MembersActivity.class);
				startActivity(intent);
			} else if (R.id.navBox21Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("item_type", "buy");
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.navBox22Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "3");
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.navBox23Box == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, CategoryNavActivity.class);
				startActivity(intent);
			} else if (R.id.searchBox == v.getId()) {
				Intent intent = new Intent(BizHomeActivity.this, SearchHintActivity.class);
				startActivity(intent);	
			} else if (R.id.seeMoreBox == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("biz_subtype", bizSubtype);
				Intent intent = new Intent(BizHomeActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String val = v.getTag().toString();
					// The tag is "on" or "off" followed by the product id. replace removes every
					// occurrence, so the id itself must not contain those letters.
					String proId = val.replace("on", "").replace("off", "");
					
					LinearLayout panelBox = (LinearLayout) v.getParent();
					TextView favsCountView = (TextView) panelBox.findViewById(R.id.favsCount);
					int favsCount = Utils.toIntValue((favsCountView).getText());
					
					// For example, tag "on42" with count 7 becomes "off42" with count 6 and the
					// plain heart. "off42" with count 7 becomes "on42" with count 8 and the red
					// heart.
					if (val.startsWith("on")) {
						favsCount -= 1;
						favsCountView.setText(favsCount + "");
						((ImageView)v).setImageResource(R.drawable.ilove);
						((ImageView)v).setTag("off" + proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCount += 1;
						favsCountView.setText(favsCount + "");
						((ImageView)v).setImageResource(R.drawable.ilove_on);
						((ImageView)v).setTag("on" + proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro( proId );
				}else {
					popupLoginWindow(null);
				}
			} else if (R.id.shItem == v.getId()) {
				String proId = null;
				// Row tags can be a ProductItemListHolder or a bare String id, so both are
				// accepted.
				if (v.getTag() instanceof ProductItemListHolder){
					proId = ((ProductItemListHolder) v.getTag()).itemId;
				} else {
					proId = (String)v.getTag();
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(bundle);
				
				context.startActivity(intent);
			} else if (R.id.adItem == v.getId()){
				// The tag is used as a URL and opened with ACTION_VIEW by whatever app handles it.
				String url = (String)v.getTag();
 
			    Uri uri = Uri.parse(url); 
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);  
			    intent.setData(uri);  
			    context.startActivity(intent);
			} else if (R.id.recommendTab == v.getId()
					|| R.id.homeBrowseTab == v.getId()) {
				// The tapped tab's tag becomes the subtype for the new list and for the cache key.
				bizSubtype = Utils.toStringValue(v.getTag());
				TextView tabView = (TextView)v;
				tabView.setTextColor(getResources().getColor(R.color.red));
				tabView.getPaint().setFakeBoldText(true);
				
				LinearLayout tabsBox = (LinearLayout) v.getParent();
				int tabCount = tabsBox.getChildCount();
				
				// Every child of the tab row is cast to TextView and its tag compared with the
				// subtype, so each tab needs a non-null String tag.
				for (int i=0; i<tabCount; i++) {
					TextView tv = (TextView) tabsBox.getChildAt(i);
					String tv_tag = (String) tv.getTag();
					if (!tv_tag.equals(bizSubtype)) {
						tv.setTextColor(getResources().getColor(R.color.dark_grey));
						tv.getPaint().setFakeBoldText(false);
					}
				}
				
				String targetTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
							
				SharedPreferences sp = getSharedPreferences("tabs_results", 0);
				// The lookup key matches the one fillListResults saved, including the current
				// minute. A list fetched in an earlier minute is therefore fetched again.
				String foundedContent = sp.getString(bizType+bizSubtype+keyword+targetTime, "");
				
				if (Utils.isNullOrEmpty(foundedContent)) {
					loadTabResults();
				} else {
					// Cached content is passed with isTab0 false so it is not saved again.
					// The cached list carries no total, so paging runs until a short page arrives.
					hasMore = true;
					loading = false;
					itemCount = Integer.MAX_VALUE;
					fillListResults(foundedContent, false);
				}
			}
		}
	};
	
}
