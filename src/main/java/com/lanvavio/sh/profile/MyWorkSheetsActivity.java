/*
 * Shows the signed-in user's work sheets one page at a time and offers paid "top" and "hot"
 * promotion choices per item. Each fetch runs pullData on a worker thread and sends the filled
 * Message to a main-thread Handler: respHandler for the first load, pagerHandler for prev/next
 * pages. The handlers either render rows and pager buttons through readResults and
 * parseResultsPager, or route to login or error display. The offset start and the server total
 * resultCount are shared by the click listener, the pager layout and the request. The two
 * promotion dialogs store the item id and chosen option before popupPayWindow is called.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonWorkSheetListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.v3profile.MyWorkSheetsWS;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class MyWorkSheetsActivity extends ActivityBase {

	/**
	 * Alias for this activity, used as the Context for inflation, dialogs, the list adapter and
	 * the web-service request.
	 */
	private final Context context  = this;
	
	private ExecutorService payTaskExecutorService  = Executors.newFixedThreadPool(10);
	
	private static final int SDK_PAY_FLAG   = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Static, so it is measured once, on the first parseResultsPager with value 0, and then reused
	 * by every later instance in the process.
	 */
	private static int windowWidth                   = 0;
	
	private static int alipayRespCheckedTimes  = 0;
	private static int wechatpayRespCheckedTimes  = 0;
	private static final int maxPayRespCheckTimes  = 150;

	private ImageView backBtnView;
	private ImageView refreshBtnView;
	
	private Button prevBtnView;
	private Button nextBtnView;
	private Button postFirstBtnView;
	 
	private TextView potBtnView;
	private TextView loadFailedTextView;
	
	private ScrollView resultListWrapperView;
	
	private LinearLayout homeTabsWrapView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultsPagerBoxView;
	private LinearLayout loadFailedBoxView;
	
	private JsonWorkSheetListAdapter adapter;
	
	private CommonDialog   hotItemComfirmDialogView;
	private CommonDialog   topItemComfirmDialogView;
	private Handler         respHandler;
	private Handler         pagerHandler;
	
	/**
	 * Passed with itemSubtype as filters to the work-sheet request in pullData; both start as
	 * null.
	 */
	private String                  itemType = null;
	private String               itemSubtype = null;
	
	/**
	 * Offset of the first row of the current page, sent with pageSize on each request; the
	 * prev/next handlers move it before calling pageRequest.
	 */
	private int                        start    = 0;
	/**
	 * Total row count reported by the server, refreshed by readResults on each successful
	 * response; it bounds paging.
	 */
	private int                 resultCount     = 0;
	
	private String              initialPayId = null;

	public           Dialog   loadingDialog;
	
	public    String  paymentId = "";//订单号
    public    String  subject   = "二手集增值服务";//订单标题
    public    String  totalAmount    = null;//几块
	
	@Override
    public void popupTopItemComfirmDialog(String itemId)
    {
		// A layout is inflated on every call, but it is only used when the dialog is first built;
		// later calls reuse that first dialog and its views.
		View layoutBox = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
    	
    	if(topItemComfirmDialogView == null)
		{
    		topItemComfirmDialogView = new CommonDialog(context, layoutBox);
		}
		
		LinearLayout closeBoxView   = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		// The close wrapper's tag carries the item id from this popup to the option click, where
		// it is read back into optId.
		closeBoxView.setTag(itemId);
		closeBoxView.setOnClickListener(activityListener);
		
		// Each option's own tag, presumably set in the layout, is read as optType when it is
		// clicked.
		LinearLayout opt1BtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt2BtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt3BtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt4BtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4BtnView.setOnClickListener(activityListener);
		
		topItemComfirmDialogView.show();
    }
	
	@Override
    public void popupHotItemComfirmDialog(String itemId)
    {
		// Same flow as the top-item dialog, with the hot layout and its own view ids.
		View layoutBox = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
    	
    	if(hotItemComfirmDialogView == null)
		{
    		hotItemComfirmDialogView = new CommonDialog(context, layoutBox);
		}
		
		LinearLayout closeBoxView   = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		closeBoxView.setTag(itemId);
		closeBoxView.setOnClickListener(activityListener);
		
		LinearLayout opt1BtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		opt1BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt2BtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		opt2BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt3BtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		opt3BtnView.setOnClickListener(activityListener);
		
		LinearLayout opt4BtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		opt4BtnView.setOnClickListener(activityListener);
		
		hotItemComfirmDialogView.show();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_work_sheet_list);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView    = (LinearLayout)findViewById(R.id.dataLoadingBox);
		
		bannerContainerBoxView    = (FrameLayout)findViewById(R.id.bannerContainerBox);
		
		bannerContainerView       = (RelativeLayout)findViewById(R.id.bannerContainer);
		
		shutAdsBtnView            = (ImageView)findViewById(R.id.shutAdsBtn);
		// The close-ads button uses the inherited rootActivityListener, not this class's
		// activityListener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		potBtnView = (TextView)findViewById(R.id.potBtn);
		potBtnView.setOnClickListener(activityListener);
		
		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		
		postFirstBtnView = (Button)findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		
		resultListWrapperView   = (ScrollView)findViewById(R.id.resultListWrapper);
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView   = (LinearLayout)findViewById(R.id.resultListBox);
		
		resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
		
		prevBtnView = (Button)findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		
		nextBtnView = (Button)findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);
		
		// Handles the first load. Any non-YES reply is resolved in a fixed order: a login request,
		// then a 404 text, then a 500 text, then a generic connection message. Only the first
		// matching case acts.
		respHandler  = new MessageHandler(){

			public void handleMessage(Message message) {
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);
					
				    int       state = message.what;
					Bundle   bundle = message.getData();
					
					if (state == LesConst.YES)
					{
						readResults(bundle);
						parseResultsPager(bundle);
					}
					else
					{
						// Any non-empty LOGGED_IN value means the session is missing; login opens
						// with a "tip" extra, and nothing else on this screen changes.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						
						if(!Utils.isNullOrEmpty(loggedIn))
						{
							Bundle formData = new Bundle();
					        formData.putString("tip", "请先登录你的帐户");
			            	
			            	Intent intent = new Intent(MyWorkSheetsActivity.this, LoginActivity.class);
			    			intent.putExtras(formData);
			    			
			            	startActivity(intent);
			            	
							return;
						}
						
						String error404 = bundle.getString(LesConst.ERROR_404);
						
						if(!Utils.isNullOrEmpty(error404))
						{
							Toast.makeText(MyWorkSheetsActivity.this, error404, Toast.LENGTH_SHORT).show();
							
							return;
						}
						
						String error500 = bundle.getString(LesConst.ERROR_500);
						
						if(!Utils.isNullOrEmpty(error500))
						{
							Toast.makeText(MyWorkSheetsActivity.this, error500, Toast.LENGTH_SHORT).show();
							
							return;
						}
						
						// Reached only when the bundle carries none of the three markers, for
						// example when the request threw before the message was filled.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					    
					    return;
					}
				}
				catch(Exception e)
				{
					// Any exception while rendering, such as a failing view lookup, ends here and
					// shows the data-not-loaded text instead.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Same branching as respHandler, but it also re-enables the pager buttons that pageRequest
		// disabled. It leaves the scroll wrapper's visibility alone because the first load already
		// made it visible.
		pagerHandler  = new MessageHandler(){

			public void handleMessage(Message message) {
				try
				{
					dataLoadingBoxView.setVisibility(View.GONE);
					
					// Re-enabled before any branch so the buttons also work again after a failed
					// page load.
					prevBtnView.setEnabled(true);
					nextBtnView.setEnabled(true);
					
				    int       state = message.what;
					Bundle   bundle = message.getData();
					
					if (state == LesConst.YES)
					{
						readResults(bundle);
						parseResultsPager(bundle);
					}
					else
					{
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						
						if(!Utils.isNullOrEmpty(loggedIn))
						{
							Bundle formData = new Bundle();
					        formData.putString("tip", "请先登录你的帐户");
			            	
			            	Intent intent = new Intent(MyWorkSheetsActivity.this, LoginActivity.class);
			    			intent.putExtras(formData);
			    			
			            	startActivity(intent);
			            	
							return;
						}
						
						String error404 = bundle.getString(LesConst.ERROR_404);
						
						if(!Utils.isNullOrEmpty(error404))
						{
							Toast.makeText(MyWorkSheetsActivity.this, error404, Toast.LENGTH_SHORT).show();
							
							return;
						}
						
						String error500 = bundle.getString(LesConst.ERROR_500);
						
						if(!Utils.isNullOrEmpty(error500))
						{
							Toast.makeText(MyWorkSheetsActivity.this, error500, Toast.LENGTH_SHORT).show();
							
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					    
					    return;
					}
				}
				catch(Exception e)
				{
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// The first fetch runs with start 0 and the initial null filters.
		new PullThread().start();
	}

	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// One listener serves the header, pager, dialog options and the list rows that the
			// adapter creates, so the branches are chosen by view id.
			if(R.id.backBtn == v.getId())
			{
				back();
			}
			else if(R.id.prevBtn == v.getId())
			{
				// Clamped at 0. With pageSize 10: start 10 becomes 0, which hides prev.
				MyWorkSheetsActivity.this.start    = Math.max((MyWorkSheetsActivity.this.start - MyWorkSheetsActivity.this.pageSize), 0);
				
				if(MyWorkSheetsActivity.this.start == 0)
				{
					MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.GONE);
				}
				
				// With pageSize 10 and resultCount 25, going back from start 20 to 10 gives 20 <=
				// 25, so next reappears.
				if((MyWorkSheetsActivity.this.start + MyWorkSheetsActivity.this.pageSize) <= MyWorkSheetsActivity.this.resultCount)
				{
					MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
			}
			else if(R.id.nextBtn == v.getId())
			{
				// Clamped to resultCount, never past it. With pageSize 10 and resultCount 25: 0 →
				// 10 → 20, and next is hidden on the last page.
				MyWorkSheetsActivity.this.start    =	Math.min((MyWorkSheetsActivity.this.start + MyWorkSheetsActivity.this.pageSize), MyWorkSheetsActivity.this.resultCount);
				
				// For example, start 20 with pageSize 10 and resultCount 25 gives 30 >= 25, so
				// this is the last page.
				if((MyWorkSheetsActivity.this.start + MyWorkSheetsActivity.this.pageSize) >= MyWorkSheetsActivity.this.resultCount)
				{
					MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.GONE);
				}
				
				// Prev becomes visible once start has advanced by at least one full page.
				if(MyWorkSheetsActivity.this.start >= MyWorkSheetsActivity.this.pageSize)
				{
					MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
			}
			else if(R.id.potBtn       == v.getId() || R.id.postFirstBtn    == v.getId())
			{
				Intent intent = new Intent(MyWorkSheetsActivity.this, AddWorkSheetActivity.class);
		    	
            	startActivity(intent);
			}
			else if(R.id.refreshBtn       == v.getId())
			{
				// Refresh launches a new instance of this activity rather than re-fetching in
				// place; this instance is not finished here.
				Intent intent = new Intent(MyWorkSheetsActivity.this, MyWorkSheetsActivity.class);
		    	
            	startActivity(intent);
			}
			else if(R.id.closePopupItemHotWrapper == v.getId())
			{
				MyWorkSheetsActivity.this.hotItemComfirmDialogView.cancel();
			}
			else if(R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || 
					R.id.hot_opt3 == v.getId() || R.id.hot_opt4 == v.getId())
			{
				// Both values must be stored before the dialog is cancelled and popupPayWindow is
				// called. The id comes from the close-wrapper tag set in
				// popupHotItemComfirmDialog.
				MyWorkSheetsActivity.this.optId         = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				MyWorkSheetsActivity.this.optType       = v.getTag().toString();
				
				MyWorkSheetsActivity.this.hotItemComfirmDialogView.cancel();
				
				popupPayWindow();
			}
			else if(R.id.closePopupItemTopWrapper == v.getId())
			{
				MyWorkSheetsActivity.this.topItemComfirmDialogView.cancel();
			}
			else if(R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || 
					R.id.opt3 == v.getId() || R.id.opt4 == v.getId())
			{
				// Same as the hot branch, with the id read from the top dialog's close wrapper.
				MyWorkSheetsActivity.this.optId         = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				MyWorkSheetsActivity.this.optType       = v.getTag().toString();
				
				MyWorkSheetsActivity.this.topItemComfirmDialogView.cancel();
				
				popupPayWindow();
			}
			else if(R.id.worksheet == v.getId())
			{
				// The adapter's row views carry the item id as their tag, which is forwarded to
				// the detail screen as "item_id".
				String itemId = (String) v.getTag();
				
				Bundle formData = new Bundle();
				formData.putString("item_id", itemId);
            	
            	Intent intent = new Intent(MyWorkSheetsActivity.this, MyWorkSheetActivity.class);
    			intent.putExtras(formData);
            	
            	startActivity(intent);
			}
		}
	};

	/**
	 * Runs the first fetch off the main thread. Because quitSafely comes before loop, loop handles
	 * any messages already due and then returns, so the thread ends.
	 */
	class PullThread extends Thread
	{
		public void run()
		{
			Looper.prepare();
			
			Message message = new Message();
			pullData(message);
	        
			// Delivery through respHandler makes all view changes run on the main thread.
			respHandler.sendMessage(message);//将消息报文传递给UI主线程
			
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	
	//拉取服务器端数据
    private void pullData(Message message)
    {
        try
        {
        	// 将前端页面所能读懂的变量及值放入到报文message中
			MsgWrapper.wrap(new MyWorkSheetsWS().request(context, this.itemType, this.itemSubtype, this.start, pageSize), message);
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
    }
    
    private void readResults(Bundle bundle)
    {
    	// The total is read before the list is cleared. Because a missing list string still
    	// updates resultCount, the pager logic then sees the new total.
    	resultCount         =  Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
    	
    	resultListBoxView.removeAllViews();
    	
        String    resultList = bundle.getString(AppConst.RESULT_LIST);
			        
        // A null or empty string shows the no-results box here; listResults handles a list that
        // parses to "[]" itself.
        if(Utils.isNullOrEmpty(resultList))
        {
        	noResultsFoundBoxView.setVisibility(View.VISIBLE);
        }
        else
        {
        	listResults(resultList);
        }
    }
    
    private void parseResultsPager(Bundle bundle)
    {
    	if(windowWidth == 0)
    	{
    		windowWidth = Utils.getWindowWidth(MyWorkSheetsActivity.this);
    	}
    	
    	// This case covers exactly two pages. With pageSize 10 and resultCount 15, page one shows
    	// only next, labelled "下5条", at full width. Page two shows only prev, labelled "上10条", at
    	// full width.
    	if(MyWorkSheetsActivity.this.pageSize < MyWorkSheetsActivity.this.resultCount && MyWorkSheetsActivity.this.resultCount < (MyWorkSheetsActivity.this.pageSize*2))
    	{
        	MyWorkSheetsActivity.this.resultsPagerBoxView.setVisibility(View.VISIBLE);

        	if(start == 0)
			{
				MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.GONE);
				
				MyWorkSheetsActivity.this.nextBtnView.setText("下" + (MyWorkSheetsActivity.this.resultCount - MyWorkSheetsActivity.this.pageSize) + "条");
				MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.VISIBLE);
				
				MyWorkSheetsActivity.this.nextBtnView.setWidth(windowWidth);
			}
			else
			{
				MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.VISIBLE);
				MyWorkSheetsActivity.this.prevBtnView.setWidth(windowWidth);
				MyWorkSheetsActivity.this.prevBtnView.setText("上" +  MyWorkSheetsActivity.this.pageSize + "条");
				
				MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.GONE);
			}
    	}
    	else if(MyWorkSheetsActivity.this.resultCount >= (MyWorkSheetsActivity.this.pageSize*2))
        {
			MyWorkSheetsActivity.this.resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			boolean    showPrevBtn = true;
			boolean    showNextBtn = true;

			if(start == 0)
			{
				MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.GONE);
				
				showPrevBtn = false;
			}
			else
			{
				MyWorkSheetsActivity.this.prevBtnView.setVisibility(View.VISIBLE);
				MyWorkSheetsActivity.this.prevBtnView.setText("上" + MyWorkSheetsActivity.this.pageSize + "条");
			}
			
			if((MyWorkSheetsActivity.this.start + MyWorkSheetsActivity.this.pageSize) >= MyWorkSheetsActivity.this.resultCount)
			{
				MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.GONE);
				
				showNextBtn = false;
			}
			else
			{
				MyWorkSheetsActivity.this.nextBtnView.setVisibility(View.VISIBLE);
				MyWorkSheetsActivity.this.nextBtnView.setText("下" + MyWorkSheetsActivity.this.pageSize + "条");
			}
			
			if(showPrevBtn && showNextBtn)
			{
				// When both buttons show, each takes half of the measured window width; a lone
				// button takes the full width.
				MyWorkSheetsActivity.this.prevBtnView.setWidth(windowWidth/2);
				MyWorkSheetsActivity.this.nextBtnView.setWidth(windowWidth/2);
			}
			else
			{
				if(showPrevBtn)
				{
					MyWorkSheetsActivity.this.prevBtnView.setWidth(windowWidth);
				}
				else if(showNextBtn)
				{
					MyWorkSheetsActivity.this.nextBtnView.setWidth(windowWidth);
				}
			}
        }
        else
        {
        	// Reached when resultCount <= pageSize, including exactly one full page, so no pager
        	// is shown.
        	MyWorkSheetsActivity.this.resultsPagerBoxView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Resets the boxes to the list state, parses the JSON array, and has the adapter build one
     * view per entry. The adapter is wired to activityListener so that row clicks come back here.
     * The views are then added in array order.
     */
    private void listResults(String resultList)
    {
    	resultListBoxView.setVisibility(View.VISIBLE);
    	loadFailedBoxView.setVisibility(View.GONE);
    	noResultsFoundBoxView.setVisibility(View.GONE);
    	
		try
		{
    		JSONArray     jsonList = new JSONArray(resultList);
    			
    		// A valid but empty array falls back to the no-results box, matching the null-string
    		// case in readResults.
    		if(jsonList.length() == 0)
    		{
    			noResultsFoundBoxView.setVisibility(View.VISIBLE);
    			
    			return;
    		}
			
			adapter = new JsonWorkSheetListAdapter(context, activityListener, jsonList, true);
        	
        	adapter.addViews();
        	
        	List<View> views = adapter.getItems();
        	
        	if(views != null && views.size() > 0)
			{
				for(int i = 0; i < views.size(); i++)
				{
					View imageTextView  = views.get(i);
					
					resultListBoxView.addView(imageTextView, i);
				}
			}
        	
        	// Posted so the scroll reset runs after the newly added rows are laid out; an
        	// immediate scroll would apply to the old content.
        	resultListWrapperView.post(new Runnable() {
				@Override
				public void run()
				{
					resultListWrapperView.scrollTo(0, 0);
				}
			});
    	
		}
		catch (Exception e)
		{
		}
    }
    
	/**
	 * Starts a page fetch for the current start. The prev/next clamps keep start at or below
	 * resultCount, so the guard normally passes. The buttons stay disabled until pagerHandler
	 * receives the reply, so a second click cannot start an overlapping request.
	 */
	public void pageRequest()
	{
		if(this.start <= this.resultCount)
		{
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			
			prevBtnView.setEnabled(false);
			nextBtnView.setEnabled(false);
			
			// The old rows are removed at once so only the loading box shows while the new page is
			// fetched.
			resultListBoxView.removeAllViews();
			
			new Thread()
			{
			    public void run()
			    {
			        Looper.prepare();
			        
			        Message message = new Message();
			        pullData(message);
			        
			        // Page replies go to pagerHandler, not respHandler, because only that handler
			        // re-enables the pager buttons.
			        pagerHandler.sendMessage(message);// 将消息报文传递给UI主线程
			        
			        Looper.myLooper().quitSafely();
			        Looper.loop();
			    }
			}.start();
		}
	}
}
