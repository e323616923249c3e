/*
 * Shows a paged list of circles from SearchCirclesWS, filtered by the circle id, keyword and item
 * list taken from the intent extras. onCreate starts PullThread for the first page and, for
 * logged-in users, PullProfileThread to learn whether the user's name is verified. Each thread
 * wraps its web-service response into a Message for a matching handler on the UI thread. The
 * first-page handler builds the adapter and stores the total match count as the tag of
 * resultListBoxView. Scrolling to the footer calls loadMore, which reads that tag and the hasMore
 * and loading flags, fetches the next page, and appends it through moreCirclesHandler. Tapping a
 * circle either opens a nested list, opens the circle itself, or blocks unverified users with a
 * membership dialog.
 */
package com.lanvavio.sh.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.CircleItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.circle.SearchCirclesWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyV3ProfileWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleListActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	private final Context context = this;  
	
	private LinearLayout dataLoadingBoxView;	
	private LinearLayout searchBtnBoxView;
	private LinearLayout resultListBoxView;	
	private LinearLayout resultsEmptyBoxView;	
	private LinearLayout loadFailedBoxView;	
	private ImageView backBtnView;
	private EditText searchInpView;
    private ListView listViewView;    
	private ImageView refreshBtnView;  
	private TextView pageTitleView;
	private TextView addTuiView;	
	private TextView browseAllView;
	private TextView loadFailedTextView;	
	private View loadMoreView;	
	
	/**
	 * Receives the first page from PullThread; it is assigned before that thread starts.
	 */
	private Handler respHandler;
	/**
	 * Receives the profile from PullProfileThread and sets userNameVerified.
	 */
	private Handler profileRespHandler;
	/**
	 * Receives later pages from loadMore; it is only needed once scrolling reaches the footer.
	 */
	private Handler moreCirclesHandler;
    
    private String keyword;
    private long circleId;
    private String circleName;
    private String itemList;
    
    private CircleItemAdapter adapter = null;
    
    /**
     * Adapter position of the last visible row, written by onScroll and compared against the
     * footer position in onScrollStateChanged.
     */
    private int visibleLastIndex = 0; 
    private int visibleItemCount;    
    /**
     * Cleared by listCircles when a page comes back shorter than the page size, which stops
     * further loadMore requests.
     */
    private boolean hasMore = true;
    /**
     * Set while a next-page request is in flight so repeated idle scroll events do not start
     * duplicate requests.
     */
    private boolean loading = false;
    /**
     * Stays 0 until the profile says otherwise, so users who are not logged in are treated as
     * unverified.
     */
    private int userNameVerified = 0;
    
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {                    	           	
        	if (R.id.backBtn == v.getId()) {
        	    back();
        	}else if(R.id.searchBtnBox == v.getId()){        		
        	    // An empty keyword does nothing; otherwise a new instance of this activity opens
        	    // with only the "key" extra, so it searches by keyword alone.
        	    keyword = searchInpView.getText().toString();                
        	    
        		if(!Utils.isNullOrEmpty(keyword)){                	    
            	    Bundle bundle = new Bundle();
                    bundle.putString("key", keyword);
                    Intent intent = new Intent(CircleListActivity.this, CircleListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
            	}
        	}else if(R.id.addTui == v.getId()){
        		// Adding a product requires a session; otherwise the login popup is shown instead.
        		if(AppConst.userState.isLoggedIn()){
        		    Intent intent = new Intent(CircleListActivity.this, AddProductActivity.class);
                    startActivity(intent);
        		}else{
        			popupLoginWindow(null);
        		}        		        	        		
        	}else if(R.id.refreshBtn == v.getId()){
        		// Refresh reopens this activity carrying only the current keyword, so the circle
        		// id and item list filters are not passed along.
        		Bundle bundle = new Bundle();
        		
        		keyword = searchInpView.getText().toString();                
        	    
        		if(!Utils.isNullOrEmpty(keyword)){                	    
        	        bundle.putString("key", keyword);
            	}

                Intent intent = new Intent(CircleListActivity.this, CircleListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
        	}else if(R.id.browseAll == v.getId()){
        		Bundle bundle = new Bundle();
         	    // circleId is sent as text and is 0 when the activity was opened without a circle
         	    // id.
         	    bundle.putString("circle_id", "" + circleId);
         	    
                Intent intent = new Intent(CircleListActivity.this, CircleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
        	}
        }
    };
    
    private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int index, long id) {
        	// Rows without a tag, such as the load-more footer, are ignored.
        	if(view.getTag() == null){
        		return;
        	}
        	String circleTag = view.getTag().toString();
        	// The tag is read as "id,hasSubsList,name"; for example "5,0,Books" gives id 5, flag 0
        	// and name Books.
        	String[] tagList = circleTag.split(",");
            String chosenCircleId = tagList[0];
            long chosenCircleHasSubsList = Utils.toLongValue(tagList[1], 0L);
            String chosenCircleName = tagList[2];
            
            // Unverified users may not open circle 1 or any circle whose flag is 1; they get the
            // membership dialog instead.
            if(userNameVerified == 0 && (Utils.toLongValue(chosenCircleId) == 1 || chosenCircleHasSubsList == 1)){
            	popupJoinCircleComfirmDialog();
            	return;
            }        	
            
            // A flag of 0 opens another level of this list scoped to the chosen circle; in the
            // example above, circle_id "5" with title Books. Any other flag opens the circle
            // screen.
            if(chosenCircleHasSubsList == 0){
        		Bundle bundle = new Bundle();
        		bundle.putString("circle_id", "" + chosenCircleId);
        		bundle.putString("circle_name", chosenCircleName);
        		
    	        Intent intent = new Intent(CircleListActivity.this, CircleListActivity.class);
    	        intent.putExtras(bundle);
    	        startActivity(intent);
        	}else{
        		Bundle bundle = new Bundle();
                bundle.putString("circle_id", chosenCircleId);
                
                Intent intent = new Intent(CircleListActivity.this, CircleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
        	}     
        }
    };   
    
    CommonDialog joinCircleComfirmDialogView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_list);
        
        Intent intent = getIntent();
        if (intent != null){
            // Missing extras fall back to circle 0 and an empty name; keyword and itemList may
            // stay null, and pullData passes them on as they are.
            circleId = Utils.toLongValue(intent.getStringExtra("circle_id"), 0L);
            circleName = Utils.toStringValue(intent.getStringExtra("circle_name"), "");
            keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
            itemList = Utils.toStringValue(intent.getStringExtra("item_list"), null);
        }    
        
        backBtnView = (ImageView)this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        searchBtnBoxView = (LinearLayout)this.findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        
        searchInpView = (EditText)this.findViewById(R.id.searchInp);
        if(keyword != null){
        	searchInpView.setText(keyword);
        }
        
        pageTitleView = (TextView)this.findViewById(R.id.pageTitle);
        // An item list switches the title to the pick-a-circle prompt; otherwise the circle name
        // is used, which may be empty.
        if(!Utils.isNullOrEmpty(itemList)){
        	pageTitleView.setText(getResources().getString(R.string.pick_a_circle_to_join));
        }else{
        	pageTitleView.setText(circleName);
        }
        
        addTuiView = (TextView)this.findViewById(R.id.addTui);
        addTuiView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.resultListLoadingBox);        
        loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
        
        refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        browseAllView = (TextView)this.findViewById(R.id.browseAll);
        if(!Utils.isNullOrEmpty(circleName)){
        	// The circle name is appended to the label text from the layout, followed by "..".
        	browseAllView.setText(browseAllView.getText() + circleName + "..");
        }        
        browseAllView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout)this.findViewById(R.id.resultListBox); 
        listViewView = getListView();
        listViewView.setSelector(R.drawable.transparent_bg);
        listViewView.setOnItemClickListener(circleItemClickListener);
        
        // The footer takes the adapter position just after the last circle, which is why
        // onScrollStateChanged counts one extra item.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
                	        
        resultsEmptyBoxView = (LinearLayout)this.findViewById(R.id.resultsEmptyBox);
        
        profileRespHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try{                
	                int status = msg.what;
		            Bundle bundle = msg.getData();
		            if (status == LesConst.YES) {
		            	readProfileResults(bundle);
		            }else{               		
		            	String loggedIn = bundle.getString(LesConst.LOGGED_IN);
		            	if(!Utils.isNullOrEmpty(loggedIn)){
		            		Bundle bd = new Bundle();
		            		// A fixed tip string is passed to LoginActivity under the "tip" key.
		            		bd.putString("tip", "请先登录你的帐户");
		            	    	  
		                	Intent intent = new Intent(CircleListActivity.this, LoginActivity.class);
		                	intent.putExtras(bd);
		                    startActivity(intent);
		                    
		                    return;
		            	}
		            }
                }catch(Exception e){}
        	}
        };
        
        respHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try{
                	// The loading box is hidden first so it disappears on success, on failure and
                	// when an exception is caught.
                	dataLoadingBoxView.setVisibility(View.GONE);                
	                int status = msg.what;
		            Bundle bundle = msg.getData();
		            if (status == LesConst.YES) {
		            	int totalMatched = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);                               
	                    // The total is stored as an Integer tag and read back by loadMore to
	                    // decide whether more pages exist.
	                    resultListBoxView.setTag(totalMatched);
	                    
	                    String resultListStr = bundle.getString(AppConst.RESULT_LIST); 	                    
	                    if(Utils.isNullOrEmpty(resultListStr)){
	                    	resultsEmptyBoxView.setVisibility(View.VISIBLE);
	                    }	                    
	                    // With an empty list, initAdapter returns early, so the adapter stays null
	                    // and scrolling never triggers loadMore.
	                    initAdapter(resultListStr);  	                    
	                    setListAdapter(adapter);
	                    if(adapter != null){
	                    	adapter.notifyDataSetChanged();
	                    }
		            }else{                		
		            	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
		                loadFailedBoxView.setVisibility(View.VISIBLE);
		            }
                }catch(Exception e){
                	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                	loadFailedBoxView.setVisibility(View.VISIBLE);
                }
        	}
        };   
        
        // The profile request is only made with a session; without one the verification flag keeps
        // its default.
        if(AppConst.userState.isLoggedIn()){
            new PullProfileThread().start();
        }        
        
        new PullThread().start();
        
        moreCirclesHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try{
                	loadMoreView.setVisibility(View.GONE);
                	// The flag is cleared before parsing so a failed page does not block later
                	// load attempts.
                	loading = false;
                    
                    int status = msg.what;
    	            Bundle bundle = msg.getData();
    	            if (status == LesConst.YES) {
    	        	    String resultListStr = bundle.getString(AppConst.RESULT_LIST);  	        	    
    	        	    if(!Utils.isNullOrEmpty(resultListStr)){
    	        	    	listCircles(resultListStr);
    		        	    adapter.notifyDataSetChanged();
    		        	    // Moves the list to one row below the previous first visible row; for
    		        	    // example, last index 20 with 8 visible rows gives 20 - 8 + 2 = 14,
    		        	    // just past the first visible row 13.
    		        	    listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
    	        	    }                    
    	            }
                }catch(Exception e){
                	Toast.makeText(CircleListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
        	}
        };        
    }
    
    private void pullProfileData(Message msg){    	
    	try{            		
            // If the request throws, the message goes to the handler as it was created.
            MsgWrapper.wrap(new MyV3ProfileWS().request(context), msg);
		}catch(Exception e){
			e.printStackTrace();
	    }
    }
    
    private void pullData(Message msg, int start){		
		try{			
			// The offset is passed as start and the page size is fixed at DEFAULT_LIST_SIZE; the
			// first page uses 0.
			String responseStr = new SearchCirclesWS().request(context, null, this.itemList, 
				circleId, keyword, null, start, LesConst.DEFAULT_LIST_SIZE);
			
            MsgWrapper.wrap(responseStr, msg);
		}catch(Exception e){
			e.printStackTrace();
	    }
	}  
    
    private void readProfileResults(Bundle bundle){    	
    	String resultStr = bundle.getString(AppConst.USER_INFO);
    	if (resultStr == null) {	      	          
            return;   	            
        }  
    	
    	try{
            JSONObject obj = new JSONObject(resultStr);             			
			// A missing or non-integer field throws and is swallowed, which keeps the previous
			// value.
			this.userNameVerified = obj.getInt("userNameVerified");            	            
        }catch(Exception e) {        	 
        }
    }
    
    private void popupJoinCircleComfirmDialog(){
    	LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContentView = inflater.inflate(R.layout.confirm_dialog_cc, null);
    	
    	// The dialog is built once and reused on later taps.
    	if(joinCircleComfirmDialogView == null){
    		joinCircleComfirmDialogView = new CommonDialog(context, dialogContentView);
    	}
    	
    	TextView dialogTipText = (TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText);
		dialogTipText.setText(getResources().getString(R.string.members_only_notice));
		
		TextView dialogCancelAct = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		dialogCancelAct.setText(getResources().getString(R.string.forget_it));
		dialogCancelAct.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
        	   joinCircleComfirmDialogView.cancel();
        	   
        	   // Both choices close this activity, so declining leaves the list as well.
        	   finish();
           }
        }); 
		
		TextView dialogConfirmAct = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		dialogConfirmAct.setText(getResources().getString(R.string.join_us_now));
		dialogConfirmAct.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
        	   joinCircleComfirmDialogView.cancel();
        	   
        	   Intent intent = new Intent(CircleListActivity.this, OpenMembershipActivity.class);
        	   startActivity(intent);
        	   
        	   finish();
           }
        }); 
		
		joinCircleComfirmDialogView.show();
    }
    
    private void initAdapter(String resultListStr){  	
    	// Empty results leave the adapter unchanged, which is null when this is the first load.
    	if(Utils.isNullOrEmpty(resultListStr)){
    		return;
    	}
    	
    	 try {
    		 JSONArray listData = new JSONArray(resultListStr);
    		 adapter = new CircleItemAdapter(context, listData);
    		 // addViews with no argument builds rows from the list given to the constructor; later
    		 // pages go through addViews(listData) in listCircles.
    		 adapter.addViews();    		
         }catch(Exception e) {       	
         }     	   
    }
    
    private void listCircles(String resultListStr){    	
    	if(Utils.isNullOrEmpty(resultListStr)){
    		return;
    	}
    	
    	 try {  
    		 JSONArray listData = new JSONArray(resultListStr);
    		 adapter.addViews(listData); 
    		 
    		 // A short page means the server has run out; for example, 7 items when the page size
    		 // is 10 ends paging.
    		 if(listData.length() < LesConst.DEFAULT_LIST_SIZE){
    			 hasMore = false;
    		 }
         }catch(Exception e) {       	
         }     	   
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			               int visibleItemCount, int totalItemCount) {  
		// The row count is saved for the selection arithmetic in moreCirclesHandler.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {  
		// no adapter yet when the first load failed or returned no results
		if(adapter == null){
			return;
		}
		
		// One is added for the footer; with 20 circles the footer sits at position 20, so the
		// last-visible check matches when the footer is on screen.
		int totalItemCount = adapter.getCount() + 1; 
		
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
        	&& visibleLastIndex == totalItemCount - 1 && !loading){
			// The next page starts at the adapter's current count, which is 20 in the example
			// above.
			loadMore(totalItemCount - 1);
		    loading = true;
        }
	}
	
	public void loadMore(final int start){
    	// The total comes from the tag that respHandler set on the first page.
    	int totalMatched = Utils.toIntValue(resultListBoxView.getTag());
        // Both the server total and the short-page flag must allow another page; otherwise only
        // the loading flag is reset.
        if (start < totalMatched && hasMore){  
        	loadMoreView.setVisibility(View.VISIBLE);
        	
        	new Thread() {
 	          public void run() {
 	          	Message msg = new Message(); 
 	          	pullData(msg, start);
 	          	moreCirclesHandler.sendMessage(msg); 
 	          }
 	    	}.start(); 
        }else{
        	loading = false;
        }
    }	
	
	/**
	 * Profile request for the verification flag; started only for logged-in users.
	 */
	class PullProfileThread extends Thread {  
	    public void run() {
		    Message msg = new Message();     	            		
            pullProfileData(msg);    	                           	            		 
            profileRespHandler.sendMessage(msg);    		 	   
	    }
	}    
    
    /**
     * First-page request at offset 0; its result goes to respHandler.
     */
    class PullThread extends Thread {  
	    public void run() {
		    Message msg = new Message();     	            		
		    pullData(msg, 0);    	                           	            		 
	        respHandler.sendMessage(msg);    		 	   
	    }
	}
}
