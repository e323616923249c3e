/*
 * Shows the logged-in user's favorited community items in a two-column list, fetched in pages from
 * MyItemFavsWS on background threads. Each fetch returns to the UI thread through its own Handler:
 * respHandler for the first load, pagerHandler for prev/next page swaps and moreResultsHandler for
 * rows appended on scroll. delItemHandler answers favorite toggles and delete confirmations, which
 * go through FavItemWS. The fields start, resultCount and pageSize are shared by the pager
 * buttons, the scroll loader and parseResultsPager. resultCount is only set by the first response,
 * so the pager and scroll loading depend on respHandler having run.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.JsonColsCommunityItemListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.community.SearchActivity;
import com.lanvavio.sh.community.ItemActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.community.FavItemWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.MyItemFavsWS;

import org.json.JSONArray;

public class MyCommunityItemFavsActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Used for the web service calls, the adapter and the dialog.
	 */
	private final Context context = this;
	
	private Button exploreBtnView;
	private LinearLayout guideBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	private RelativeLayout pageBodyView;
	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	
	private JsonColsCommunityItemListAdapter dataAdapter;
	
	/**
	 * Offset of the first item in the block currently shown. The pager buttons move it by pageSize
	 * and every fetch passes it to pullData.
	 */
	private int start = 0;
	/**
	 * Total count from the first response's RESULT_COUNT. It stays 0 until respHandler runs, so
	 * loadMore returns at once before that.
	 */
	private int resultCount = 0;
	private View loadMoreView;	
    /**
     * Cleared by listMoreItems when a batch comes back short. Nothing in this class sets it back
     * to true.
     */
    private boolean hasMore = true;
    /**
     * Blocks new scroll loads while one is in flight. It is set in onScrollStateChanged and
     * cleared by loadMore's early exits or by moreResultsHandler.
     */
    private boolean loading = false;
    /**
     * List position of the last visible row, footer included, as recorded by onScroll.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
	
	int pageSize = LesConst.TOP_500;
	
	/**
	 * Created on first use by popupComfirmDialog and reused after that.
	 */
	private CommonDialog delComfirmDialogView;
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler pagerHandler;
	private Handler delItemHandler;
	
	private ImageView backBtnView;
	/**
	 * Static, so it is measured once by the first parseResultsPager call and shared by all
	 * instances.
	 */
	private static int windowWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_community_item_favs);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		guideBoxView = (LinearLayout) findViewById(R.id.guideBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		
    	// Without a login, this opens LoginActivity with a tip and shows the guide box. It returns
    	// before the other views are looked up and before any handler is built.
    	if(!AppConst.userState.isLoggedIn()){
	    	Bundle bundle = new Bundle();
			bundle.putString("tip", "请先登录你的帐户");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			dataLoadingBoxView.setVisibility(View.GONE);
			guideBoxView.setVisibility(View.VISIBLE);
			
			return;
    	}
    	
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
		pageBodyView = (RelativeLayout) findViewById(R.id.pageBody);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		
		//for load more view
		loadMoreView =getLayoutInflater().inflate(R.layout.load_more, null);  
        Animation loadingImgAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation); 
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingImgAnim); 
        
        // The footer is added before listResults calls setListAdapter; older Android versions only
        // accept footers before an adapter is set.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);		
		prevBtnView = (Button) findViewById(R.id.prevBtn);		
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		
		// On success it reads the total and the first list. An empty list shows the guide box, and
		// parseResultsPager runs either way. On failure the bundle keys are checked in order: a
		// login redirect, then 404 text, then 500 text, then a generic connection message. Any
		// exception shows DATA_UNLOADED.
		respHandler = new MessageHandler() {
			
            public void handleMessage(Message msg) {
            	
            	try {
            		dataLoadingBoxView.setVisibility(View.GONE);
            		
            		int resultCode = msg.what;
                    if(resultCode ==LesConst.YES){
	            		
                		Bundle bundle = msg.getData();
                		// Sets the total that the pager layout and loadMore bounds depend on.
                		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
                		
                		String resultListJson = bundle.getString(AppConst.RESULT_LIST);
                		if(Utils.isNullOrEmpty(resultListJson)){
                			//no favs items
                			guideBoxView.setVisibility(View.VISIBLE);
                		}else{
		            		//data loaded here
		            		listResults(resultListJson);	
                		}
		            		
	           			//results pager                		
	           			parseResultsPager(bundle);
	            	
                    }else{
                    	// A non-empty LOGGED_IN entry means the session is gone, so the user is
                    	// sent to log in instead of seeing an error box.
                    	String msgStr = msg.getData().getString(LesConst.LOGGED_IN);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		Bundle bun = new Bundle();
                    		bun.putString("tip", "请先登录你的帐户");
                    		Intent intent = new Intent(MyCommunityItemFavsActivity.this, LoginActivity.class);
                        	intent.putExtras(bun);
                    		startActivity(intent);
                    		
                    		return;
                    	}
                    	
                    	msgStr = msg.getData().getString(LesConst.ERROR_404);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		loadFailedTextView.setText(msgStr);
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                    		
                    		return;
                    	}
                    	
                    	msgStr = msg.getData().getString(LesConst.ERROR_500);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		loadFailedTextView.setText(msgStr);
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                    		
                    		return;
                    	}

                    	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
            			loadFailedBoxView.setVisibility(View.VISIBLE);
                		
                	}
                
            	} catch (Exception e) {
                	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(View.VISIBLE);
            	} 
            	
            }
            
        };
        
        
        //load more handler    
        moreResultsHandler = new MessageHandler() {
			
            public void handleMessage(Message msg) {
            	
            	try {
            		// loading is cleared before the result is checked, so a failed load does not
            		// block later scroll loads.
            		loadMoreView.setVisibility(View.GONE);
            		loading = false;
            		
            		int resultCode = msg.what;
            		if(resultCode ==LesConst.YES){
            			
	            		Bundle bundle = msg.getData();	            		
	            		String resultListJson = bundle.getString(AppConst.RESULT_LIST);
	            			            		
	            		if(!Utils.isNullOrEmpty(resultListJson)){
		            		//list results
		            		listMoreItems(resultListJson);	
		            		// listMoreItems has just swapped the adapter's array, so the list must
		            		// be told to redraw.
		            		dataAdapter.notifyDataSetChanged();
		            		// Moves the list one row below the old first visible row. For example,
		            		// with visibleLastIndex 15 and visibleItemCount 6 the first visible
		            		// row was 10, so the selection becomes 11.
		            		listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
	            		}
	            	}else{
                		Toast.makeText(MyCommunityItemFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	            	}
                
            	} catch (Exception e) {
            		Toast.makeText(MyCommunityItemFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	} 
            	
            }
            
        };
        
        
        //results pager direction handler
        pagerHandler = new MessageHandler() {
			
            // Works like respHandler, but it neither updates resultCount nor redraws the pager,
            // because the pager buttons already set their own visibility. An empty page shows the
            // load-failed box with a short message instead of the guide box.
            public void handleMessage(Message msg) {
            	
            	try {
            		dataLoadingBoxView.setVisibility(View.GONE);
            		
            		int resultCode = msg.what;
            		if(resultCode ==LesConst.YES){
	            		
                		String resultListJson = msg.getData().getString(AppConst.RESULT_LIST);
                		if(Utils.isNullOrEmpty(resultListJson)){
                			//no item
                			loadFailedTextView.setText("哎哟，啥也没有呢~");
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                		}else{
                		
		            		//data loaded here
		            		listResults(resultListJson);	
		            		
                		}	
	            		
                	}else{
                    	Bundle bundle = msg.getData();
                    	String msgStr = bundle.getString(LesConst.LOGGED_IN);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		Bundle bun = new Bundle();
                    		bun.putString("tip", "请先登录你的帐户");
                    		Intent intent = new Intent(MyCommunityItemFavsActivity.this, LoginActivity.class);
                        	intent.putExtras(bun);
                    		startActivity(intent);
                    		
                    		return;
                    	}
                    	
                    	msgStr = bundle.getString(LesConst.ERROR_404);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		loadFailedTextView.setText(msgStr);
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                    		
                    		return;
                    	}
                    	
                    	msgStr = bundle.getString(LesConst.ERROR_500);
                    	if(!Utils.isNullOrEmpty(msgStr)){
                    		loadFailedTextView.setText(msgStr);
                			loadFailedBoxView.setVisibility(View.VISIBLE);
                    		
                    		return;
                    	}

                    	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
            			loadFailedBoxView.setVisibility(View.VISIBLE);
                		
            		}
                
            	} catch (Exception e) {
                	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(View.VISIBLE);
            	} 
            	
            }
            
        };
        
        
    	
    	//get json data here
		new PullThread().start();
		
		
		//del fav handler
		delItemHandler = new MessageHandler() {
			
            public void handleMessage(Message msg) {
            	
            	try {
            		
            		int resultCode = msg.what;
                    if(resultCode !=LesConst.YES){
                		Toast.makeText(MyCommunityItemFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                	}
                
            	} catch (Exception e) {
            		Toast.makeText(MyCommunityItemFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	} 
            	
            }

        };

    	
	}
	

	/**
	 * pull one page of favorite items
	 */
	private void pullData(Message msg, int startPar){
		
		String resp = null;
		try {
			// Asks for pageSize items from offset startPar. MsgWrapper.wrap fills msg's code and
			// data from the response.
			resp = new MyItemFavsWS().request(context, startPar, pageSize);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			// The exception is only printed, and the caller still sends msg as it stands.
			e.printStackTrace();
		}
		
	}
			
	
	/**
	 * Chooses the pager layout from resultCount, pageSize and start. It shows a prev button, a
	 * next button or both, and splits windowWidth between them.
	 */
	private void parseResultsPager(Bundle bundle) {
		
		if(windowWidth ==0){
			windowWidth = Utils.getWindowWidth(MyCommunityItemFavsActivity.this);
		}
		
		// With pageSize 500 and resultCount 700, this branch runs. At start 0 only next shows,
		// labelled with the remaining 200. Counts up to and including 500 fall to the no-pager
		// branch. A count of exactly 1000 falls to the full-page branch.
		if((pageSize < resultCount) && (resultCount < pageSize * 2)){
			//half page
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			if(start == 0){
				//first page only next button clickable
				prevBtnView.setVisibility(View.GONE);
				
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			}else{
				//last page only prev button clickable
				//next button hiding
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				
				nextBtnView.setVisibility(View.GONE);
			}
			
		}else if(resultCount < pageSize * 2){
			//no pager needed
			resultsPagerBoxView.setVisibility(View.GONE);
		}else{
			
			//full page
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			boolean btnShowing0 = false;
			boolean btnShowing1 = false;
			
			if(start == 0){
				//first page, prev button hiding
				prevBtnView.setVisibility(View.GONE);
				
			}else{
				//prev button showing
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
				
				btnShowing0 = true;
			}
			
			// Next is hidden once the current block reaches resultCount.
			if(start + pageSize >= resultCount){
				//next button hiding
				nextBtnView.setVisibility(View.GONE);
			}else{
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
				
				btnShowing1 = true;
			}
			
			// Two visible buttons share the width equally; a single one takes all of it.
			if(btnShowing0 && btnShowing1){
				prevBtnView.setWidth(windowWidth/2);
				nextBtnView.setWidth(windowWidth/2);
			}else if(btnShowing0){
				prevBtnView.setWidth(windowWidth);
			}else if(btnShowing1){
				nextBtnView.setWidth(windowWidth);
			}
			
		}
		
	}
	
	
	/**
	 * Replaces the whole list with a new adapter built from this page's JSON array.
	 * activityListener is handed to the adapter, and its branches cover the row view ids such as
	 * colItem0 and favsIcon0.
	 */
	private void listResults(String resultListJson) {
		
		loadFailedBoxView.setVisibility(View.GONE);
		pageBodyView.setVisibility(View.VISIBLE);
		
		try {			
            final JSONArray pArr = new JSONArray(resultListJson);
            
            dataAdapter = new JsonColsCommunityItemListAdapter(context, R.layout.list_item_2cols_box, pArr, activityListener);
            
        } catch (Exception e) {
        }

        dataAdapter.notifyDataSetChanged();
        setListAdapter(dataAdapter);
        
	}
	
	
	/**
	 * Replaces the shown block with the one at start. It clears the adapter's views, shows the
	 * loading box and fetches on a new thread, and the result goes to pagerHandler.
	 */
	public void pageRequest(){
		
    	// Stops when start is past the total. The next button caps start at resultCount, so start
    	// equal to resultCount still sends a request.
    	if(start > resultCount) return;	
	    
    	//show loading view
    	dataLoadingBoxView.setVisibility(View.VISIBLE);
    	
    	dataAdapter.removeAllViews();
    	
		new Thread() {
			public void run() {
				Looper.prepare();
				Message msg = new Message();
				pullData(msg, start);
				pagerHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}

		}.start();
		
    }
	
	
	private View.OnClickListener activityListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()){ 
				//back button
				back();
				
			}else if(R.id.exploreBtn == v.getId()){
				
				//go to community home
				Intent intent = new Intent(MyCommunityItemFavsActivity.this, SearchActivity.class);
	    		startActivity(intent);
				
			}else if(R.id.prevBtn == v.getId()){
				
				// For example, start 500 becomes 0 and prev hides. A value below zero is clamped
				// to 0.
				start = Math.max((start - pageSize), 0);
				if(start == 0){
					prevBtnView.setVisibility(View.GONE);
				}
				// Shows next again whenever a full block fits after the new start.
				if(start + pageSize <= resultCount){
					nextBtnView.setVisibility(View.VISIBLE);
				}
							
				//page up
				pageRequest();
				
			}else if(R.id.nextBtn == v.getId()){
				
				// For example, with start 0 and resultCount 700, start becomes 500. Since 500 +
				// 500 >= 700, next hides, and since 500 >= 500, prev shows.
				start = Math.min((start + pageSize), resultCount);
				if(start + pageSize >= resultCount){
					nextBtnView.setVisibility(View.GONE);
				}
				if(start >= pageSize){
					prevBtnView.setVisibility(View.VISIBLE);
				}
				
				//page down
				pageRequest();
				
			}else if(R.id.delBtn == v.getId()){
				
				// The delete button's tag holds the item id that the dialog will pass to delItem.
				String proId = (String) v.getTag();
				popupComfirmDialog(proId);
				
			}else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() || 
					R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || 
					R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()){
				/*
				 * go to user home page
				 */		
				String userId = v.getTag().toString();
				// The tapped photo or name carries the user id in its tag.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				
				Intent intent = new Intent(MyCommunityItemFavsActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
	    		startActivity(intent);
					    
			}else if(R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()){
				/*
				 * toggle the favorite icon and send the favorite request
				 */
				if(!AppConst.userState.isLoggedIn()){
					popupLoginWindow(null);
				}else{
						
					// The tag is "on" or "off" followed by the item id. For example, "on42" gives
					// id 42, the icon switches to wish_off and the tag becomes "off42". Both
					// directions send the same FavItemWS request.
					String tag = v.getTag().toString();
					String itemId = tag.replace("on", "").replace("off", "");
					if(tag.startsWith("on")){
						//toggle off
						((ImageView) v).setImageResource(R.drawable.wish_off);
						((ImageView) v).setTag("off" + itemId);
						
					}else{
						//toggle on
						((ImageView) v).setImageResource(R.drawable.wish_on);
						((ImageView) v).setTag("on" + itemId);
						
					}
					delItem(itemId);
				}
			
			}else if(R.id.colItem0 == v.getId() ||  R.id.colItem1 == v.getId()){
				/*
				 * go to item page
				 */
				try{
				
					// The column view's tag holds the item id passed on as pro_id.
					String itemId = (String) v.getTag();
					
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					
					Intent intent = new Intent(context, ItemActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
		    		
				}catch(Exception e){}
				
			}else if(R.id.refreshBtn == v.getId()){
				//refresh	
				Intent intent = new Intent(MyCommunityItemFavsActivity.this, MyCommunityItemFavsActivity.class);
				startActivity(intent);
	
			}
			
    	
		}
	
	};
	
	
	/**
	 * Asks for confirmation before calling delItem with proId.
	 */
	private void popupComfirmDialog(final String proId){
	
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmView = inflater.inflate(R.layout.confirm_del,null);
		
		if(delComfirmDialogView ==null){
			delComfirmDialogView = new CommonDialog(context, confirmView);	
		}
		
		//cancel btn
		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		// Both listeners are set on every call, so the reused dialog's confirm button acts on this
		// call's proId and not on the first one's.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
		    @Override
		    public void onClick(View v) { 
		    	delComfirmDialogView.cancel();
		    	
		    }  
		});
		//confirm btn
		TextView confirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
		    @Override
		    public void onClick(View v) { 
		    	delComfirmDialogView.cancel();
		    	
		    	delItem(proId);
		    }		    
		});
		
		delComfirmDialogView.show();
		
		return;
		
	}
	
	
	
	
	/**
	 * send the favorite request for the item
	 */
	public void delItem(final String proId){
        	
		try {
			
			// The request runs on a new thread and its wrapped result goes to delItemHandler. The
			// surrounding try only covers creating and starting the thread; anything thrown inside
			// run happens on that thread.
			new Thread() {
	            public void run() { 
	            	
	            	String resp = new FavItemWS().request(context, proId);
	            	
	            	Message msg = new Message();
	            	MsgWrapper.wrap(resp, msg);
	            	
					delItemHandler.sendMessage(msg);
					
	            }
	        }.start();
	        
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}
	
	
	
	/**
	 * The first load, with start still 0. Its result goes to respHandler, which sets resultCount.
	 */
	class PullThread extends Thread {
		
		public void run() { 
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, start);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
		
	}
	
        
    /**
     * ListView滚动状态改变调用
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
       
        // Scrolling before the first list arrives does nothing.
        if (dataAdapter == null) {
            return;
        }
    	int len = dataAdapter.getCount() - 1;
    	// Equals getCount(). With no header, adapter rows take positions 0 to getCount() - 1 and
    	// the footer sits at getCount(), so a load fires once the footer is the last visible view.
    	// For example, 10 rows put the footer at position 10.
    	int lastItemIdx = len + 2 - 1;
    	
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (visibleLastIndex == lastItemIdx)
                && !loading) {
            //滚动到底端，加载更多
            //each row holds two items
            int idx = start + lastItemIdx * 2;
        	// This runs before loadMore, so the false loadMore sets when nothing is left stands.
        	// While a page loads, further scroll loads stay blocked until moreResultsHandler
        	// clears the flag.
        	loading = true;
        	
        	// With start 0 and 10 rows, idx is 0 + 10 * 2 = 20, the offset just past the 20 items
        	// shown.
        	this.loadMore(idx);
        }
        
    }
	
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
        // Stores the last visible position and the visible count for onScrollStateChanged and
        // moreResultsHandler.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
        
	}
	
	
	/**
	 * 加载更多
	 * @param startPar
	 */
	public void loadMore(final int startPar) {

    	// Nothing is left past the total, so the loading flag set by the caller is released. For
    	// example, with resultCount 20 and startPar 20 no request is sent.
    	if(startPar >= resultCount){
    	    loading = false;
    	    return;
    	}
		
	    if(hasMore){

			//show loading view
	    	loadMoreView.setVisibility(View.VISIBLE);

	    	// Fetches pageSize items from startPar on a new thread. The result goes to
	    	// moreResultsHandler, which clears loading.
	    	new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, startPar);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
			
		}else{
		    loading = false;
	    }
	    
	}
	
	
	/**
	 * append more items to the list
	 * @param resultListJson
	 */
	private void listMoreItems(String resultListJson){
		
		try {			
            final JSONArray pArr = new JSONArray(resultListJson);
            // Builds a new array from the current rows followed by the new ones. An adapter with
            // no array counts as empty.
            final JSONArray dataArr = dataAdapter.getProArr();
            
            int dataLen = 0;
            if(dataArr !=null){
            	dataLen = dataArr.length();
            }
            final JSONArray pArrNew = new JSONArray();
            for(int i= 0; i< dataLen; i++){
            	pArrNew.put(dataArr.get(i));
            }
            for(int i= 0; i< pArr.length(); i++){
            	pArrNew.put(pArr.get(i));
            }
            
            dataAdapter.setProArr(pArrNew);
            
            
            // A batch shorter than TOP_20 is taken as the last one, and later calls to loadMore
            // stop there.
            if(pArr.length() < LesConst.TOP_20){
            	hasMore = false;
            }
            
        } catch (Exception e) {
        }
		
	}
	
	
}
