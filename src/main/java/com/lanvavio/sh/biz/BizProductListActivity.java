/*
 * Shows a business's product list, loaded one page at a time from a web service, and opens
 * products, user pages, ad links and a private-message send from it. onCreate reads the business
 * id and name from the intent, binds the views, builds three handlers and starts PullThread.
 * PullThread fetches the first page off the UI thread and posts it to respHandler, which runs
 * parseResults, then fillInitialResults, listResults and initAdapter to build the adapter. When
 * the list comes to rest with the footer as the last visible row, loadMore fetches the next page
 * on a worker thread, and moreResultsHandler appends it. The fields start, loading, hasMore,
 * itemCount and visibleLastIndex are shared between the scroll callbacks and these loaders.
 */
package com.lanvavio.sh.biz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.V5ProductListAdapter;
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
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowBizProsWS;

import org.json.JSONObject;

public class BizProductListActivity extends ListActivityBase 
								  implements AbsListView.OnScrollListener
{
	
	/* ======================
	 * members to be set
	 * ====================== */
	// activity context
	private final Context context = this;
	/**
	 * Empty by default; the refresh button passes this value on as the "biz_name" extra.
	 */
	private String bizName = "";
	/**
	 * bizId starts as the "biz_id" extra (0 if absent) and is then overwritten by the BIZ_ID value
	 * in the first-page response.
	 */
	private long bizId; private String bizLogo; private String bizDesc;
	private String bizOpenTime;
	private String bizPhone; private String bizWeixin;
	private String bizDeposit;
	/**
	 * Offset of the last page that loaded successfully. The first request uses 0, and
	 * loadMoreItems moves it forward by pageSize only after a YES reply; for example, a page size
	 * of 10 gives 0, then 10, then 20.
	 */
	private int start = 0;
	private int resultCount = 0;
	/**
	 * These membership and shop flags are filled by parseResults from the first-page response.
	 */
	int isBizMember = 0;
	String isBizMemberKey = null;
	int isBizMembershipExpired = 0;
	int isShop = 0;
	int isShopExpired = 0;
	
	
	/* ======================
	 * attached view members only
	 * ====================== */
	// common views
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;

	// data loading info box
	private LinearLayout dataLoadingBoxView;
	
	// only one tab for header of page that tells profile view results
	private TextView shopNotVerifiedTagView;
	
	// profile view results
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private TextView resultListBoxHeaderView;
	private TextView tabEmptyView; private ImageView tabEmptyIconView;
	private LinearLayout tabBoxEmptyView;
	private TextView profileBtnView;
	
	// bottom view
	private View loadMoreView;
	
	// send message dialog popup
	private CommonDialog sendMsgDialogView;

    
    /* ======================
	 * work handlers
	 * ====================== */
    private Handler respHandler;
    private Handler moreResultsHandler;
    
    private Handler msgHandler;

    
	/* ======================
	 * list view 
	 * ====================== */
    private V5ProductListAdapter productAdapter;
	/**
	 * Last visible row count reported by onScroll; moreResultsHandler uses it to restore the
	 * scroll position after appending.
	 */
	private int visibleItemCount;
    // data
	private int itemCount = 0;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_10, which stops
	 * further loads.
	 */
	private boolean hasMore = true;
	// action
	private boolean loading = false;
	/**
	 * Index of the last visible row, footer included, as computed in onScroll.
	 */
	private int visibleLastIndex = 0;

	
	/* ======================
	 * pull data
	 * ====================== */
	class PullThread extends Thread 
	{
		@Override
		public void run() {
			// The message is built and filled on this worker thread and then handed to
			// respHandler, so the network call stays off the UI thread.
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}
	/**
	 * If the request throws, the exception is only printed, and the caller still sends the message
	 * with whatever wrap had set.
	 */
	private void pullData(Message message) {
		try {
			MsgWrapper.wrap(
					new ShowBizProsWS().request(this.context, bizId, start, pageSize), 
					message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/* ======================
	 * load more items
	 * ====================== */
	private void loadMoreItems(Message message) {
		try {
			// Requests the page after the current offset; start is kept unchanged on failure, so
			// the next attempt retries the same offset.
			int nextStart = start + pageSize;
			MsgWrapper.wrap(
					new ShowBizProsWS().request(this.context, bizId, nextStart, pageSize), 
					message);
			if (message.what == LesConst.YES) {
				start = nextStart;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	
	/* ======================
	 * activity listener
	 * ====================== */
    private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			// One listener, dispatched by view id, serves the header, the refresh icon, the
			// message dialog buttons and the views passed to the adapter.
			if(R.id.backBtnBox
					== view.getId()) {
				back();
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh opens a new instance of this activity with the same biz_id and biz_name
				// extras, so its onCreate loads the data again.
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId+"");
				bundle.putString("biz_name", bizName);
				Intent intent = new Intent(
						BizProductListActivity.this, 
						BizProductListActivity.class);
				intent.putExtras(bundle);
				BizProductListActivity.this.startActivity(intent);
			} else if (R.id.cancelBtn == view.getId()) {
				if (sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == view.getId()) {
				sendMsg();
			} else if (R.id.profileBtn == view.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(
						BizProductListActivity.this, 
						UserHomeActivity.class);
				intent.putExtras(bundle);
				BizProductListActivity.this.startActivity(intent);
			} else if(R.id.posterPhoto == view.getId() 
					|| R.id.adderPhoto == view.getId() 
					|| R.id.posterName == view.getId()) {
				// The poster photo, adder photo and poster name views carry the user id as their
				// tag.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(
						BizProductListActivity.this, 
						UserHomeActivity.class);
				intent.putExtras(bundle);
				BizProductListActivity.this.startActivity(intent);
			} else if (R.id.favsIcon == view.getId()) {
				if (AppConst.userState.isLoggedIn()) { 
					// The tag is "on" or "off" followed by the id. For example, clicking "on123"
					// gives tagId "123", lowers the count by one, greys the text and retags the
					// view "off123"; the view is updated before favPro is called.
					String tag = view.getTag().toString();
					String tagId = tag.replace("on", "").replace("off", "");
					LinearLayout parent = (LinearLayout)view.getParent();
					TextView favsCountView = (TextView)parent.findViewById(R.id.favsCount);
					int favsCount = Utils.toIntValue(favsCountView.getText());
					if(!tag.startsWith("on")){// the click added to favourites
						favsCountView.setText((++favsCount)+"");
						((ImageView)view).setImageResource(R.drawable.ilove_on);
						((ImageView)view).setTag("on"+tagId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					} else { 		// the click deleted from favourites
						favsCountView.setText((--favsCount)+"");
						((ImageView)view).setImageResource(R.drawable.ilove);
						((ImageView)view).setTag("off"+tagId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}
					// update favourite
					favPro(tagId);
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};
	
	/**
	 * send the private message typed in the dialog
	 */
	public void sendMsg() {
		// The input's tag holds the message type and reference id joined by LesConst.OBJECT_SP,
		// which become items[0] and items[1].
		EditText msgInpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
		String tag = msgInpView.getTag().toString();
		String[] items = tag.split(LesConst.OBJECT_SP);
		final String msgType = items[0];
		final String refId = items[1];
		final String answerInp = msgInpView.getText().toString();
		// Empty input shows a toast and returns without closing the dialog.
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(BizProductListActivity.this, 
					"请输入私信内容", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			// The send runs on a worker thread, and msgHandler shows its result toast on the
			// handler's thread.
			new Thread() {
			    @Override
			    public void run() {
					String respMsg = new SendMsgWS().request(context, null, msgType, refId, answerInp);
					Message message = new Message();
					MsgWrapper.wrap(respMsg, message);
					msgHandler.sendMessage(message);
			    }
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is cancelled at once, without waiting for the send to finish.
		sendMsgDialogView.cancel();
	}
	
	
	/* ======================
	 * item listener
	 * ====================== */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// A product row's tag is either a ProductItemListHolder or the item id as a plain
			// string; both give the pro_id extra.
			if (R.id.shItem == view.getId())  {
				String itemId;
				if (view.getTag() instanceof ProductItemListHolder) {
					itemId = ((ProductItemListHolder) view.getTag()).itemId; 
				} else { // string
					itemId = (String)view.getTag(); 
				}
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", itemId);
				Intent intent = new Intent(
						BizProductListActivity.this.context, 
						ProductActivity.class);
				intent.putExtras(bundle);
				BizProductListActivity.this.context.startActivity(intent);
			} else if (R.id.adItem == view.getId()) {
				// An ad row's tag holds a URL, which is opened with an ACTION_VIEW intent.
				String url = (String)view.getTag();
				Uri uri = Uri.parse(url);  
				Intent intent = new Intent();  
				intent.setAction("android.intent.action.VIEW");  
				intent.setData(uri);  
				BizProductListActivity.this.context.startActivity(intent);  
			}
		}
	};
	
	
	/* ======================
	 * activity life cycle
	 * ====================== */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pro_list);

        // get params from bundle
		Bundle extras = getIntent().getExtras();
		// With no extras, bizId stays 0 and bizName stays "".
		if (extras != null) {
			bizId = Utils.toLongValue(extras.getString("biz_id"), 0L);
			bizName = Utils.toStringValue(extras.getString("biz_name"), "");
		}
        
		// set common page header
		backBtnBoxView=(RelativeLayout)this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView=(TextView)this.findViewById(R.id.pageTitle);
		profileBtnView=(TextView)this.findViewById(R.id.profileBtn);
		profileBtnView.setOnClickListener(activityListener);
        
	    // set common result list variables
		dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxHeaderView = (TextView)this.findViewById(R.id.resultListBoxHeader);
		resultListBoxView = (LinearLayout)this.findViewById(R.id.resultListBox);
        listViewView = this.getListView();
    	// The footer is inflated once, with its loading animation already running, and added
    	// before listResults calls setListAdapter; older ListView versions require footers to be
    	// added before the adapter is set.
    	loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
    	View loadingImg = (View)loadMoreView.findViewById(R.id.loadingImg);
	    loadingImg.startAnimation(anim);
    	listViewView.addFooterView(loadMoreView);
    	listViewView.setOnScrollListener(this);
    	listViewView.setOnItemClickListener(itemClickListener);
    	// only in this page
		tabEmptyIconView=(ImageView)this.findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView=(LinearLayout)this.findViewById(R.id.tabBoxEmpty);
		tabEmptyView=(TextView)this.findViewById(R.id.tabEmpty);

		// header of page that tells profile view results
		shopNotVerifiedTagView=(TextView)this.findViewById(R.id.shopNotVerifiedTag);
		
		
        /* ======================
         * data handler
         */
        respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);  // hide data loading box
					int yesNo = msg.what;
					Bundle msgBundle = msg.getData();
					if(yesNo==LesConst.YES) {
						parseResults(msgBundle);
					} else {
						// see if it was due to invalid login state
						String loggedIn = msgBundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(BizProductListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							BizProductListActivity.this.startActivity(intent);
							return;
						}
						String error404Msg = msgBundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404Msg)) { 
							Toast.makeText(BizProductListActivity.this, 
									error404Msg, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500Msg = msgBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500Msg)) { 
							Toast.makeText(BizProductListActivity.this, 
									error500Msg, Toast.LENGTH_SHORT).show();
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
        
        
        moreResultsHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
					// The footer is hidden and loading is cleared first, so a later scroll can
					// trigger the next page even if this one failed.
					loadMoreView.setVisibility(View.GONE);
					loading=false;
    				int respYesNo = msg.what;
    				Bundle data = msg.getData();
		            if (respYesNo == LesConst.YES) {
	    				String _resultList = data.getString(AppConst.RESULT_LIST);
    					if(!Utils.isNullOrEmpty(_resultList)) {
    						listMoreItems(_resultList);
    						productAdapter.notifyDataSetChanged();
			            	// Keeps the view near where the user was; for example,
			            	// visibleLastIndex 10 and visibleItemCount 8 give setSelection(4).
			            	listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
    					}
		            } else {
		    			Toast.makeText(BizProductListActivity.this, 
		    					getResources().getString(R.string.CONN_NOT_AVAILABLE), 
		    					Toast.LENGTH_SHORT)
		    					.show();
		            }
				} catch (Exception e) {
        	  	    Toast.makeText(BizProductListActivity.this, 
        	  	    		getResources().getString(R.string.DATA_UNLOADED), 
        	  	    		Toast.LENGTH_SHORT)
        	  	    		.show();
				}
    		}
    		
    	};
        
        // pull data
        new PullThread().start();

		// send message handler
        msgHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
	    			int yesNo = msg.what;
	    			if(yesNo==LesConst.YES) {
	    				Toast.makeText(BizProductListActivity.this, 
	    						getResources().getString(R.string.MSG_POSTED), 
	    						Toast.LENGTH_SHORT).show();
	    			} else {
	    				Toast.makeText(BizProductListActivity.this, 
	    						getResources().getString(R.string.CONN_NOT_AVAILABLE), 
	    						Toast.LENGTH_SHORT)
	    						.show();
	    			}
    			} catch (Exception e) {
    	  	    	Toast.makeText(BizProductListActivity.this, 
    	  	    			getResources().getString(R.string.DATA_UNLOADED), 
    	  	    			Toast.LENGTH_SHORT).show();
    			}
    		}
    		
    	};
        
    }
	
	private void parseResults(Bundle msgBundle) {
		// Copies the business id and the membership and shop flags from the response into the
		// fields.
		bizId = Utils.toLongValue(msgBundle.getString(AppConst.BIZ_ID)); 
		isBizMember = Utils.toIntValue(msgBundle.getString(AppConst.SH_MEMBERSHIP)); 
		isBizMemberKey = Utils.toStringValue(msgBundle.getString(AppConst.SH_MEMBERSHIP_KEY)); 
		isBizMembershipExpired = Utils.toIntValue(msgBundle.getString(AppConst.SH_MEMBERSHIP_EXPIRE)); 
		isShop = Utils.toIntValue(msgBundle.getString(AppConst.SH_SHOP)); 
		isShopExpired = Utils.toIntValue(msgBundle.getString(AppConst.SH_SHOP_EXPIRE)); 
		// items
		itemCount = Utils.toIntValue(msgBundle.getString(AppConst.RESULT_COUNT)); 
    	// set page title
    	pageTitleView.setText(itemCount+"个"+resultListBoxHeaderView.getText());
		// list items
		String resultList = msgBundle.getString(AppConst.RESULT_LIST);
		// city info, if any
		String _parsedArea = Utils.toStringValue(msgBundle.get("city"), "");
		if(!Utils.isNullOrEmpty(_parsedArea)) {
    		try {
				JSONObject cityObj = new JSONObject(_parsedArea);
				pageTitleView.setText("同城宝贝："+cityObj.getString("city_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	// list items 
	    if (resultList == null) {
	    	loadFailedTextView.setText("找不到相关宝贝。");
	    	refreshBtnView.setVisibility(View.GONE);
	    	loadFailedBoxView.setVisibility(View.VISIBLE);
	    } else {
	    	fillInitialResults(resultList);
	    }
	}
	
	   
	private void fillInitialResults(String _resultList) {
		// Clears any earlier adapter rows before the list is filled again.
		if(productAdapter!=null) {
			productAdapter.removeAllViews();
	    	productAdapter.notifyDataSetChanged();
			listViewView.invalidate();
	    }
	    // fill in resultlist
        if(_resultList!=null) {
		    	tabEmptyIconView.setImageResource(R.drawable.refresh1);
		    	tabEmptyIconView.setVisibility(View.GONE);
		    	listResults(_resultList);
	    } else {
		    	tabEmptyIconView.setImageResource(R.drawable.no_results);
		    	tabEmptyIconView.setVisibility(View.VISIBLE);
			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			tabEmptyView.setVisibility(View.VISIBLE);
	    }
	}
	
	private void listResults(String _resultList) {
    	loadFailedBoxView.setVisibility(View.GONE); 
    	// list results
    	if (Utils.isNullOrEmpty(_resultList)) {
    		tabBoxEmptyView.setVisibility(View.VISIBLE);
    		tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
		} else {
	    	initAdapter(_resultList);
	    	setListAdapter(productAdapter);
			productAdapter.notifyDataSetChanged();
	        listViewView.scrollTo(0, 0);
		}
	}	

	

	private void initAdapter(String _resultList)
	{
		// A null input leaves list null; otherwise the string is split into entries on
		// LesConst.OBJECT_SP.
		String[] list = null;
		if (_resultList != null) {
			list = _resultList.split(LesConst.OBJECT_SP);
		}
		productAdapter = new V5ProductListAdapter(
				this.context, 
				activityListener, 
				rootActivityListener, 
				list, 
				false); // no footprints
		productAdapter.addViews();
	}
	
	private void listMoreItems(String _resultList) {
		// Adds the new page's entries to the current adapter, then clears hasMore if the page had
		// fewer than LesConst.TOP_10 entries.
		String[] list = _resultList.split(LesConst.OBJECT_SP);
		productAdapter.addViews(list);
		productAdapter.notifyDataSetChanged();
		if(list.length<LesConst.TOP_10) {
			hasMore=false;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, a first visible row of 5 with 6 rows visible gives 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (productAdapter == null) {
			return;
		}
		// With 20 adapter items, lastIndex is 20, the footer's position, so a load starts only
		// when scrolling stops with the footer as the last visible row and no load is running.
		int itemsLastIndex = productAdapter.getCount() - 1;    // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;    // 加上底部的loadMoreView项  
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex 
				&& !loading
				) {
			loading = true;
			loadMore(lastIndex);
		}
	}

	public void loadMore(int lastIndex) {
		// lastIndex equals the number of loaded items. For example, 20 loaded with itemCount 35
		// fetches another page, while 35 loaded hides the footer and clears loading.
		if(lastIndex<itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message message = new Message();
					loadMoreItems(message);
					moreResultsHandler.sendMessage(message);
				}
			}.start();
		} else {
			loadMoreView.setVisibility(View.GONE);
			loading=false;
		}
	}
	
	// private method
	private void popupSendMsgDialog(int msgType, String refId, String msgBox) {
	}
	
}
