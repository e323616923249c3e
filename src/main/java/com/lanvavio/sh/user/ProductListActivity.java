/*
 * Shows a paged, two-column list of one user's products. onCreate reads the user id and name from
 * the intent extras and wires up the views. It then starts a worker thread that calls the
 * user-items web service and posts the wrapped reply to respHandler, which parses it and builds
 * the adapter. When the list settles with its footer in view, loadMore fetches the next page from
 * an offset equal to the number of products already loaded, and moreResultsHandler appends that
 * page. The loading and hasMore flags keep only one page request in flight and stop paging at the
 * end.
 */
package com.lanvavio.sh.user;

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
import com.lanvavio.adapter.ColsProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserShsWS;

import org.json.JSONObject;

public class ProductListActivity extends   ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Holds this activity so anonymous listeners, handlers and worker threads can pass it to
	 * web-service calls and intents.
	 */
	private final Context context = this ;

	private String userName  = ""   ;

	private TextView profileBtnView  ;

	private TextView pageTitleView ;
	private TextView tabEmptyView  ;

	private ImageView tabEmptyIconView ;

 	private LinearLayout   dataLoadingBoxView ;
	private LinearLayout   loadFailedBoxView ;

	/**
	 * Offset sent to the web service: 0 for the first page, and set by loadMore to the count of
	 * products already held by the adapter.
	 */
	private int start = 0 ;

	/**
	 * Parsed from the "user_id" string extra, with 0L passed to Utils.toLongValue as the fallback.
	 */
	private long userId ;

	private long bizId ;

	private int resultCount  = 0 ;

	private TextView    resultListBoxHeaderView ;

	private CommonDialog sendMsgDialogView ;

 	private Handler respHandler     	; //for initialization
	private Handler moreResultsHandler  ;
	private Handler msgHandler   ;

	/**
	 * The membership and shop flags below are filled by parseResults from the first response, each
	 * converted with Utils.toIntValue.
	 */
	String  isBizMemberKey  ;
	int  isBizMember  = 0  ;
	int  isBizMembershipExpired  = 0  ;
	int  isShop  = 0  ;
	int  isShopExpired  = 0  ;

	private String bizLogo   ;
	private String bizPhone ;
	private String bizOpenTime   ;
	private String bizDesc   ;
	private String bizDeposit   ;

	private String bizName ;

	private String bizWeixin ;

	private TextView    shopNotVerifiedTagView ;

	private ImageView  refreshBtnView ;	

	private LinearLayout  tabBoxEmptyView ;

	/*************************Load More*****************************/

	// list view states
	private ColsProductListAdapter  adapter ;

 	private View loadMoreView  ;

	private TextView  loadFailedTextView ;

    private RelativeLayout backBtnBoxView    ;
    
	/**
	 * Total result count reported by the first response; loadMore makes no request once the next
	 * index reaches it.
	 */
	private int itemCount = 0 ;
	/**
	 * Cleared by listMoreItems when a page comes back shorter than LesConst.TOP_10, which stops
	 * all further paging.
	 */
	private boolean hasMore = true ;
	/**
	 * Set before a page request and cleared by moreResultsHandler or by loadMore when there is
	 * nothing to fetch, so scrolling cannot start two requests at once.
	 */
	private boolean loading = false ;
	private int visibleLastIndex = 0 ;
	private int visibleItemCount  ;

    /**
     * One dispatcher keyed on view id. It is also handed to the adapter in initAdapter, so taps
     * inside list rows arrive here as well.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if( R.id.backBtnBox == view.getId()) {
     			back() ;
        	} else if( R.id.refreshBtn == view.getId()) {
    			Bundle bundle = new Bundle();	
    			bundle.putString("user_id" , userId + "") ; 
    			bundle.putString("user_name" , userName ) ; 

    			// Refresh starts a new instance of this activity with the same extras instead of
    			// reloading in place; without finish() the current instance stays on the back
    			// stack.
    			Intent intent = new Intent(ProductListActivity.this , ProductListActivity.class ) ;	
    			intent.putExtras(bundle);
    			ProductListActivity.this.startActivity( intent ) ; 
        	} else if( R.id.cancelBtn == view.getId()) {
        		if( null != sendMsgDialogView) { sendMsgDialogView.dismiss(); }
        	} else if( R.id.finishBtn == view.getId()) {
        		sendMsg(); 
        	} else if( R.id.profileBtn == view.getId()) {
    			Bundle bundle = new Bundle();	
    			bundle.putString("user_id" , userId + "") ; 

    			Intent intent = new Intent(ProductListActivity.this , UserHomeActivity.class ) ;	

    			intent.putExtras(bundle);
    			ProductListActivity.this.startActivity( intent ) ; 
        	} else if( R.id.posterPhoto == view.getId()  || R.id.adderPhoto == view.getId()  
        			    || R.id.posterName == view.getId()  || R.id.adderPhoto0 == view.getId()  
        			       || R.id.posterName0 == view.getId() 
        			          || R.id.adderPhoto1 == view.getId()  
        			             || R.id.posterName1 == view.getId()  

                    ) {
        		// The tapped view's tag is read as the target user's id; this local shadows the
        		// userId field.
        		String userId = view.getTag().toString() ;

    			Bundle bundle = new Bundle();	
    			bundle.putString("user_id" , userId ) ; 
    			Intent intent = new Intent(ProductListActivity.this , UserHomeActivity.class ) ;	
    			intent.putExtras(bundle);
    			ProductListActivity.this.startActivity( intent ) ; 
        	} else if( R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() 
        			       || R.id.favsIcon1 == view.getId() ) {

 				// Only logged-in users can toggle a wish; everyone else gets the login popup, and
 				// the icon and count stay unchanged.
 				if(  AppConst.userState.isLoggedIn() ) {
					String  preTag = view.getTag().toString() ;
 		  			// The tag holds the current state followed by the product id, so "on42" yields
 		  			// state on and proId "42".
 		  			String proId   = preTag.replace("on", "").replace("off", "") ;  // get proId	
 		  			// change image to "on" and change text color
 					
		  			TextView helpedCountTextView = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount)   ;
		  			
		  			if( null == helpedCountTextView ) {
		  				helpedCountTextView =  (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount0);
		  			}
		  			
		  			if( null == helpedCountTextView ) {
		  				helpedCountTextView =  (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount1);
		  			}
		  			
		  			// Worked case: count text "5" with tag "on42" becomes 4, the icon turns
		  			// wish_off, the tag becomes "off42" and the text turns grey. The off case
		  			// reverses this.
		  			int helpedCount = Utils.toIntValue(helpedCountTextView.getText()) ;
		  			
		  			if( preTag.startsWith("on") ) {
		  				helpedCount = helpedCount - 1 ;  
		  				
		  				helpedCountTextView.setText( "" + helpedCount  ) ;	
		  				
		  				ImageView helpIconImgView = (ImageView)view ;
		  				helpIconImgView.setImageResource(R.drawable.wish_off)  ;
		  				helpIconImgView .setTag("off" + proId) ;

		  				helpedCountTextView.setTextColor(	context.getResources().getColor(R.color.middle_grey)   ) ; ;
		  			} else {
		  				helpedCount = helpedCount + 1 ;  
		  				
		  				helpedCountTextView.setText( "" +  helpedCount)  ;	
		  				
		  				ImageView  helpIconImgView = (ImageView)view  ;
		  				helpIconImgView.setImageResource(R.drawable.wish_on)  ;
		  				helpIconImgView .setTag("on" + proId) ;

				  		helpedCountTextView.setTextColor(	context.getResources().getColor(R.color.red_letter)   ) ;
		  				
		  			}
		  			
		  			// The server call runs after the icon and count have already been flipped on
		  			// screen.
		  			favPro(proId) ; 
					
		  			
		  	 	} else {
		  	 		// alert to ask users to log in first 
		  	 		popupLoginWindow(  null ) ; 
		  	 	}
		  		  
		  		 
        	} else if( R.id.colItem0 == view.getId()  || R.id.colItem1 == view.getId()   ) {
        		
        		try  {
            		// A column item's tag is its product id; any exception, such as a non-String
            		// tag, leaves the tap with no effect.
            		String proId = (String)view.getTag() ;
 
         			Bundle pb = new Bundle();	
        			pb.putString( "pro_id" , proId ) ; 
        			Intent  arIntent = new Intent( ProductListActivity.this.context ,   ProductActivity.class  ) ;	
  	  				
                	arIntent.putExtras(pb)   ;

                	ProductListActivity.this.context.startActivity( arIntent )  ;
        			
	         	} catch ( Exception e ) {
	         	}
        	}
        	
      }
    } ;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        	if( R.id.shItem == itemView.getId() ) {
        		// the tag is either a list holder or the product id itself
        		String proId = itemView.getTag() instanceof ProductItemListHolder
        				? ((ProductItemListHolder) itemView.getTag()).itemId : (String) itemView.getTag() ;

        		Bundle pb = new Bundle();
        		pb.putString( "pro_id" , proId ) ;
        		Intent  proIntent = new Intent( ProductListActivity.this.context ,   ProductActivity.class  ) ;
        		proIntent.putExtras(pb)   ;

        		ProductListActivity.this.context.startActivity( proIntent )  ;
        	} else if( R.id.adItem == itemView.getId() ) {
        		// ad items carry their link as tag
        		Uri uri = Uri.parse( (String) itemView.getTag() ) ;

        		Intent adIntent = new Intent() ;
        		adIntent.setAction("android.intent.action.VIEW") ;
        		adIntent.setData(uri) ;

        		ProductListActivity.this.context.startActivity( adIntent )  ;
        	}
        }
    } ;
    
	/**
	 * Sends the dialog's text as a private message. An empty input shows a toast and leaves the
	 * dialog open. Otherwise the request runs on a worker thread, its result goes to msgHandler,
	 * and the dialog is cancelled at once without waiting for the reply.
	 */
	public void sendMsg( ) {  
		EditText   inp = (EditText) sendMsgDialogView.findViewById(R.id.msgInp ) ;

		// The input's tag packs the message type and the recipient id, joined by
		// LesConst.OBJECT_SP; index 0 is the type and index 1 is the recipient.
		String [] postInfo = inp.getTag().toString().split( LesConst.OBJECT_SP  ) ;
		final String  msgType = postInfo[0]   ;
		final String  userId = postInfo[1] ;

		final String  answerInp = inp.getText().toString()  ;

		if( Utils.isNullOrEmpty(answerInp) ) {
			Toast.makeText(this , "请输入私信内容" , Toast.LENGTH_SHORT).show();
			return ;
		}

		try {
			Thread  add = new Thread(){ 
				public void run() {
   					String retStr = new SendMsgWS().request(context, null ,  msgType, userId  , answerInp  ) ;

					Message msg = new Message();
					MsgWrapper.wrap(retStr, msg);

					msgHandler.sendMessage(msg);
				}
 			} ;

			add.start();	
		} catch( Exception ee ) {
			ee.printStackTrace();
		}
 
		// Reached right after the thread starts, so the dialog closes before the server answers.
		sendMsgDialogView.cancel() ;

		return  ;
		 
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {  
 		super.onCreate(savedInstanceState);  

        setContentView(R.layout.activity_user_pro_list) ;

	    // Every extra is read as a String, so callers must put "user_id" as text, as the listeners
	    // in this class do.
	    Bundle bundle = getIntent().getExtras(); 
 		if (bundle != null) { 
  		    userId   = Utils.toLongValue(bundle.getString("user_id") , 0L ) ;
  		    userName   =  Utils.toStringValue(bundle.getString("user_name") ,"") ;
  		    
	    }	
 	     
	    backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox) ;
	    backBtnBoxView.setOnClickListener( activityListener )  ;	
   
  
        // pagetag  	   
	    pageTitleView =(TextView)findViewById(R.id.pageTitle)  ;
 
 	    profileBtnView = (TextView)findViewById(R.id.profileBtn)  ;
 	    profileBtnView.setOnClickListener(activityListener)  ;
  
 	    // data views 	    
 	    dataLoadingBoxView = (LinearLayout)  findViewById(R.id.dataLoadingBox)  ;
 	    loadFailedBoxView = (LinearLayout)  findViewById(R.id.loadFailedBox)  ;
 	    loadFailedTextView = (TextView)  findViewById(R.id.loadFailedText)  ;
 	    
 	    refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
 	    refreshBtnView.setOnClickListener(activityListener);  
 	    
  	    resultListBoxHeaderView = (TextView) findViewById(R.id.resultListBoxHeader);
 	    resultListBoxView =(LinearLayout) findViewById(R.id.resultListBox); 
 	   
 	    listViewView = getListView();

 	    // Adding listFooterView to listView before setting adapter 
 	    // to make footer view work in ListView
 	     loadMoreView = getLayoutInflater().inflate( R.layout.load_more ,  null) ;	
 	  
	    // The footer's spinner animation starts once here and runs while the footer is visible.
	    Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	 	loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
		
  	     
 	    listViewView.addFooterView(loadMoreView);  

 	   	listViewView.setOnScrollListener(this);

    	listViewView.setOnItemClickListener(   itemClickListener )  ;

	    tabEmptyIconView =(ImageView)findViewById(R.id.tabEmptyIcon)   ;
	    tabEmptyIconView.setOnClickListener(activityListener) ;

	    tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);	
	    tabEmptyView =(TextView)findViewById(R.id.tabEmpty)  ;
 
 	    shopNotVerifiedTagView =(TextView)findViewById(R.id.shopNotVerifiedTag)  ;
 
 	    // Handles the first page. It hides the loading box and parses the data on success. On
 	    // failure it checks, in order: a logged-in flag (opens LoginActivity with a tip), then 404
 	    // and 500 messages (toasts), then falls back to the connection-failure box. Any exception
 	    // shows the data-unloaded text instead.
 	    respHandler = new ListActivityBase.MessageHandler() {
 	    	@Override
	    	public void handleMessage(Message msg) { 
	    		try {
	    			dataLoadingBoxView.setVisibility(View.GONE);
	 
	     	 		int resultCode = msg.what ;  
	       	 		
	    	 		Bundle result = msg.getData();

	    	 		if (resultCode == LesConst.YES ) {
	    				parseResults(result) ;
	    			} else {
	                   if( !Utils.isNullOrEmpty( result.getString(LesConst.LOGGED_IN)) ) {
	                		  Bundle bundle = new Bundle();
	                		  bundle.putString( "tip"  ,  "请先登录你的帐户"  ) ;

	                		  Intent intent = new Intent(ProductListActivity.this , LoginActivity.class ) ;
	                		  intent.putExtras(bundle);
	                		  ProductListActivity.this.startActivity( intent ) ;
	                	} else if( !Utils.isNullOrEmpty(result.getString(LesConst.ERROR_404 ) )) {
	              		   Toast.makeText(ProductListActivity.this , result.getString(LesConst.ERROR_404 ) , Toast.LENGTH_SHORT).show();
	                	} else if( !Utils.isNullOrEmpty(result.getString(LesConst.ERROR_500) )) {
	              		   Toast.makeText(ProductListActivity.this ,  result.getString(LesConst.ERROR_500) , Toast.LENGTH_SHORT).show();
	                	} else { 
		                   loadFailedTextView.setText(   getResources().getString(R.string.CONN_NOT_AVAILABLE) );
		                   loadFailedBoxView.setVisibility(View.VISIBLE);
	                	}
	    			}
	     	 		                			
	    		} catch ( Exception  e )  {
	                loadFailedTextView.setText(   getResources().getString(R.string.DATA_UNLOADED) );
	                loadFailedBoxView.setVisibility(View.VISIBLE);
	    		}
	    	}
 	    } ;

		// Handles each extra page. It hides the footer and clears loading before anything else, so
		// a failed page still allows a later retry. An empty list string changes nothing.
		moreResultsHandler = new ListActivityBase.MessageHandler() {
			@Override
	    	public void handleMessage(Message msg) {
	      	    	try {
	      	    		loadMoreView.setVisibility(View.GONE);
	      	    		loading = false;
	     				 
	 		    		int result = msg.what ;  
			    		Bundle data = msg.getData();
	  		    		
	   					if( result == LesConst.YES )  {
	   						String list = data.getString(AppConst.RESULT_LIST);
	   						if( Utils.isNullOrEmpty(list)) { } else {
	   							listMoreItems(list);

	   							adapter.notifyDataSetChanged();

	    							// Keeps the view near where the user was. With
	    							// visibleLastIndex 21 and visibleItemCount 8, selection moves
	    							// to position 15.
	    							listViewView.setSelection(visibleLastIndex-visibleItemCount +2);  
	   						}

	   							
	    				} else {
	    			   		
	    					Toast.makeText(ProductListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) , Toast.LENGTH_SHORT).show();
	     
	    				}
	    	    	} catch ( Exception e) {
		    			Toast.makeText(ProductListActivity.this, getResources().getString(R.string.DATA_UNLOADED) , Toast.LENGTH_SHORT).show();
	    	    		
	  	    	    }
	    	}
		} ; 
		
  		// respHandler must already be assigned here because the thread posts to it; msgHandler is
  		// assigned afterwards and is only used by sendMsg.
  		PullThread pullThread = new PullThread();
		pullThread.start();

		msgHandler = new ListActivityBase.MessageHandler() {
			@Override
	    	public void handleMessage(Message msg) {
	      	    	try {
	   					if( msg.what == LesConst.YES )  {
	   						Toast.makeText(ProductListActivity.this, getResources().getString(R.string.MSG_POSTED) , Toast.LENGTH_SHORT).show();
	    				} else {
	    					Toast.makeText(ProductListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) , Toast.LENGTH_SHORT).show();
	    				}
	    	    	} catch ( Exception e) {
		    			Toast.makeText(ProductListActivity.this, getResources().getString(R.string.DATA_UNLOADED) , Toast.LENGTH_SHORT).show();
	  	    	    }
	    	}
		} ;
    }
	
	/**
	 * Fetches the first page off the UI thread and always posts a message to respHandler, even
	 * when the request throws.
	 */
	class PullThread extends Thread {
		public void run() { 
			Message msg = new Message()  ;

			pullData(msg)  ;

			respHandler.sendMessage(msg);
		}
	}
	

	
	/**
	 * A blocking network call, so it must run off the UI thread. If the request throws, msg is
	 * sent unwrapped and is handled according to its default what value.
	 */
	private void pullData(Message msg) {
 		// get the user's items
		String strResult = null ;
 		try {
 			strResult = new ShowUserShsWS().request(context,  userId  ,  start ,  pageSize )   ;
			MsgWrapper.wrap(strResult, msg);

 	    } catch ( Exception e ) {
 		   e.printStackTrace();
    	}		
 		 
	}
	
 	/**
 	 * Same request as pullData, but it uses the start offset set by loadMore just before the
 	 * thread began.
 	 */
 	private void loadMoreItems( Message msg) {
		// get  data
		String strResult = null ;
		try {
			strResult = new ShowUserShsWS().request(context,  userId   ,  start ,  pageSize )   ;
			MsgWrapper.wrap(strResult, msg);

		} catch ( Exception e )  {
			e.printStackTrace();
		}
	}

    /**
     * Reads the flags, then sets the title to the total count followed by "个" and the header's
     * text; a count of 12 yields "12个" plus that text. A "city" entry replaces the title, and a
     * missing list shows the failure box.
     */
    private void parseResults(Bundle data ) {

    	bizId = Utils.toLongValue(data.getString(AppConst.BIZ_ID )) ;
   	
		isBizMember = Utils.toIntValue( data.getString(AppConst.SH_MEMBERSHIP) ) ;
		isBizMemberKey = Utils.toStringValue(data.getString(AppConst.SH_MEMBERSHIP_KEY) ) ;
		
		isBizMembershipExpired = Utils.toIntValue(  data.getString(AppConst.SH_MEMBERSHIP_EXPIRE) ) ;
			
		isShop  = Utils.toIntValue(  data.getString(AppConst.SH_SHOP) ) ;
		isShopExpired = Utils.toIntValue(   data.getString(AppConst.SH_SHOP_EXPIRE) )  ;

   		// load results
		
  		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		pageTitleView.setText( itemCount + "个" + resultListBoxHeaderView.getText() )   ;

	    String result = data.getString(AppConst.RESULT_LIST);

	    
		// The "city" value is a JSON string; if it parses, its city_name replaces the count title,
		// otherwise the count title stays.
		String  cityName = Utils.toStringValue(data.get("city")  , "")   ;
		 
		if( !Utils.isNullOrEmpty(cityName)) {
		 	try {
		 		JSONObject cityObj = new JSONObject(cityName)  ;
		 		pageTitleView.setText("同城宝贝：" + cityObj.getString("city_name") )  ;
		 	} catch ( Exception e) {
		 		e.printStackTrace();	
		 	}
		 }
	 
	    // A missing list hides the refresh button, since it only relaunches the same query.
	    if( null == result ) {
            loadFailedTextView.setText("找不到相关宝贝。");
	    	
 	        refreshBtnView.setVisibility(View.GONE);
            loadFailedBoxView.setVisibility(View.VISIBLE); 
            
	    } else {
	    	fillInitialResults(result) ;
	    }
    }
    

    /* adapter */
    private void fillInitialResults(String result  ) { 
    	// Clears the previous adapter's rows before a new one replaces it.
    	if( null != adapter ) {
	    	adapter.removeAllViews();

	    	adapter.notifyDataSetChanged();
	    	
    	 	listViewView.invalidate();
    	}
    	
    	if(  null != result ) {
 			// setEmptyView views 
		  	tabEmptyIconView.setImageResource( 	R.drawable.refresh1 );
		  	tabEmptyIconView.setVisibility(View.GONE);

		  	listResults( result);

		} else {
		    // empty view
		    tabEmptyIconView.setImageResource(R.drawable.no_results);
 		    tabEmptyIconView.setVisibility(View.VISIBLE);

		    tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
		    tabEmptyView.setVisibility(View.VISIBLE);
		}
    }
 
    private void listResults(String result) { 
 
    	loadFailedBoxView.setVisibility(View.GONE);
  		 
 		// An empty but non-null list shows the empty tab rather than the failure box.
 		if( Utils.isNullOrEmpty(result)  ){ 
 			tabBoxEmptyView.setVisibility(View.VISIBLE);
 			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
  		} else {
 			initAdapter(  result) ;			
  			setListAdapter( adapter);

  			adapter.notifyDataSetChanged();

			// go back to top
 			listViewView.scrollTo(0 , 0);

 		}

 	}
    
    
    // products
    private void initAdapter(  String result) {
     	  
    	// Each element split on LesConst.OBJECT_SP is one product record that the adapter renders.
    	String [] arr = null ;

    	if(  result != null  ){ 
	        arr = result.split(LesConst.OBJECT_SP) ;
    	}
	    	
	    adapter =  new ColsProductListAdapter( this , 
	    		      R.layout.list_item_2cols_box  , arr, activityListener ) ;
  	}
    
 
    // append more items   	
	private void listMoreItems(String result) { 	
		// Builds a new array of the old records followed by the new ones. For example, 10 held
		// plus 6 fetched gives 16, with the new ones at indexes 10 to 15.
		String[] newlyLoadedArr = result.split( LesConst.OBJECT_SP );  		

        // append to product array 
		int currProLen = 0 ;
		String[] currProArr =   adapter.getProArr();

		if( currProArr == null ) { currProLen = 0 ;
		} else {   currProLen = currProArr.length ;  }  

		String[] updProArr = new String [ newlyLoadedArr.length + currProLen ]  ;
		for( int i = 0 ; i < currProLen ; i++  ) {
			updProArr[i] = currProArr[i] ;
		}

		for( int j = 0 ; j < newlyLoadedArr.length ; j ++  ) {
			updProArr[ currProLen +  j ] = newlyLoadedArr[j]  ;
		}

		adapter.setProArr( updProArr) ;
 		
		// A short page is taken as the last one; a full page leaves hasMore set, so one more
		// request may follow.
		if( newlyLoadedArr.length < LesConst.TOP_10 ) { // reaches end 
			hasMore = false ;
		} 
	}

	/*****************Load More****************************/

	// reset visible item count 
	public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount )
	{	
		this.visibleItemCount = visibleItemCount ;  // to calculate # of remained list items  
	
		// The footer counts as a list position: with the first visible position at 12 and 9
		// visible, this is 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1 ;  // last next + visible item (footer)
 	} 
	
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if( null == adapter ) { // nothing loaded yet
			return ;
		}

		// With 20 adapter rows at positions 0 to 19, the footer sits at position 20. A fetch
		// starts only when scrolling stops with position 20 as the last visible one and no request
		// is running.
		int itemsLastIndex = adapter.getCount() - 1; // last loaded
		int lastIndex = itemsLastIndex + 1;          // add footer  

		if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
		   			&&  visibleLastIndex == lastIndex   &&  !loading  ) {
			loading= true;
			loadMore(lastIndex  ) ; 
		}				
	}
 
	/**
	 * firstIndex is only compared with itemCount; when 20 of 20 are loaded, nothing is fetched and
	 * loading is cleared. The offset actually sent comes from the adapter's array length, not from
	 * firstIndex.
	 */
	public void loadMore(int firstIndex  ){
 		if( firstIndex >= (itemCount  ) || !hasMore  ) { 
			loading = false;
 		} else { 
			// make sure footer is visible here. otherwise item cannot be updated 
			loadMoreView.setVisibility( View.VISIBLE);

			// The next page starts after the products already loaded.
			String[] loadedArr = adapter.getProArr();
			start = ( null == loadedArr ) ? 0 : loadedArr.length ;

			Thread add = new Thread(){
				public void run() {
					// invoke  ws
					Message msg = new Message() ;
					 
					loadMoreItems(msg);

					moreResultsHandler.sendMessage(msg);
				}
			};
						
			add.start();
		}
	}
	
	private void popupSendMsgDialog(int pmtJobId , String enterpriseId, String preInput ) {
	}
   
}
