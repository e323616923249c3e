/*
 * Shows one member's profile page and the first page of that member's items, using the "user_id"
 * extra from the launching intent. onCreate binds the views and assigns the response handlers,
 * then starts PullThread, which fetches the profile and then the item list in that order, wrapping
 * each reply into a Message with MsgWrapper.wrap. respHandler and userItemsHandler, assigned
 * before the thread starts, branch on whether msg.what equals LesConst.YES. The profile arrives as
 * one delimited string with fixed field positions; items arrive as OBJECT_SP-separated entries fed
 * to ColsProductListAdapter. Clicks on the page, its dialogs and the adapter's rows all go through
 * activityListener; follow, message and friend-removal requests each run on a fresh thread and
 * report back through their own handler.
 */
package com.lanvavio.sh.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.ColsProductListAdapter;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.FlagActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.FollowUserWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveFriendWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserShsWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserWS;
import com.lanvavio.util.SetmListeViewHeight;

import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in onCreate; both scroll callbacks have empty
 * bodies, so scrolling starts no request.
 */
public class UserHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	/**
	 * Activity reference captured at construction; background threads, dialogs and the adapter use
	 * it instead of the outer instance.
	 */
	private final Context context = this;
	private ColsProductListAdapter adapter;
	
	/**
	 * Stays null until displayUserInfo reads field 2; a photo click opens the gallery only when
	 * this is non-empty.
	 */
	String userPhoto=null;
	private String userName;
	private String userId;
	/**
	 * Read from profile field 11; when it is empty, the shop button shows the no_shop toast
	 * instead of opening UserShopActivity.
	 */
	private String bizOpenTime;
	/**
	 * Parsed from profile field 14 and stored.
	 */
	private int isShop;
	/**
	 * Profile field 12: the value 1 shows the verified tag, and the value 0 on the logged-in
	 * member's own page shows the unlock link.
	 */
	private int userNameVerified;
	private int fanCount;
	/**
	 * Filled from RESULT_COUNT in parseResults.
	 */
	private int itemCount = 0;
	/**
	 * Passed as the paging offset to both ShowUserWS and ShowUserShsWS.
	 */
	private int start; 
	/**
	 * Cleared by listMoreItems once an appended page holds fewer than LesConst.TOP_10 entries.
	 */
	private boolean hasMore = true;
	private View loadMoreView;
	/**
	 * Reset to false first in moreResultsHandler, so both a failed and a successful load-more
	 * release it.
	 */
	private boolean loading = false;
	/**
	 * Together with visibleItemCount, restores the scroll position after rows are appended: with
	 * visibleLastIndex 19 and visibleItemCount 8, setSelection(19 - 8 + 2) selects row 13.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private TextView pageTitleView;
	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView, tabBoxEmptyView;
	private TextView loadFailedTextView, tabEmptyView;
	private ImageView refreshBtnView, tabEmptyIconView;
	
	private ImageView userPhotoView;
	private ImageView genderIconView, viewShopBtnView;
	private TextView userNameView, userNameUnlockView, posterTraceView;
	private TextView verifiedTagView;
	private LinearLayout userVerifyTagBtnView;
	private TextView userDescView, addFriendBtnView;
	private TextView userLevelView;
	private TextView userCodeView;	
	private TextView locView, userSignUpTimeView;
	private TextView resultListBoxHeaderView;
	
	private RelativeLayout friendsWrapView;
	private TextView friendsView;
	private RelativeLayout fansWrapView;
	private TextView fansView;
	private RelativeLayout fansOfWrapView;
	private TextView fansOfView;
	private TextView sendMsgBtnView;
	private TextView followBtnView;
	private TextView viewAllItemsBtnView;

	private CommonDialog sendMsgDialogView;
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Binds every view and listener before PullThread starts, because the handlers it triggers
	 * touch these views. activityListener and itemClickListener are field initializers, so they
	 * are already non-null here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home);
		
		//Get Bundle from previous activity
		Bundle b = this.getIntent().getExtras();
		// Without extras userId stays null and is passed to the web services unchanged.
		if(b != null){
			userId = b.getString("user_id"); 
		}
		
		// Header
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		// Data Loading box
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);	
		
		// Buttons
		userPhotoView = (ImageView) findViewById(R.id.userPhoto);
		userPhotoView.setOnClickListener(activityListener);	
		sendMsgBtnView = (TextView) findViewById(R.id.sendMsgBtn);
		sendMsgBtnView.setOnClickListener(activityListener);	
		followBtnView = (TextView) findViewById(R.id.followBtn);
		followBtnView.setOnClickListener(activityListener);
		viewShopBtnView = (ImageView) findViewById(R.id.viewShopBtn);
		viewShopBtnView.setOnClickListener(activityListener);	
		
		// User profile --- top
		userNameView = (TextView) findViewById(R.id.userName);
		userNameUnlockView = (TextView) findViewById(R.id.userNameUnlock);
		userNameUnlockView.setOnClickListener(activityListener);
		posterTraceView = (TextView) findViewById(R.id.posterTag);
		genderIconView = (ImageView) findViewById(R.id.genderIcon);
		userVerifyTagBtnView = (LinearLayout) findViewById(R.id.userVerifyTagBtn);
		verifiedTagView = (TextView) findViewById(R.id.userVerifyTag);
		userDescView = (TextView) findViewById(R.id.userDesc);
		userLevelView = (TextView) findViewById(R.id.userLevel);
		userCodeView = (TextView) findViewById(R.id.userCode);
		addFriendBtnView = (TextView) findViewById(R.id.addFriendBtn);
		addFriendBtnView.setOnClickListener(activityListener);
		
		// User profile --- bottom
		locView = (TextView) findViewById(R.id.loc);
		userSignUpTimeView = (TextView) findViewById(R.id.userSignUpTime);
		
		// Friend number
		friendsWrapView = (RelativeLayout) findViewById(R.id.friendsWrap);
		friendsWrapView.setOnClickListener(activityListener);
		friendsView = (TextView) findViewById(R.id.friends);
		
		// Fan number
		fansWrapView = (RelativeLayout) findViewById(R.id.fansWrap);
		fansWrapView.setOnClickListener(activityListener);
		fansView = (TextView) findViewById(R.id.fans);
		
		// Fan of number
		fansOfWrapView = (RelativeLayout) findViewById(R.id.fansOfWrap);
		fansOfWrapView.setOnClickListener(activityListener);
		fansOfView = (TextView) findViewById(R.id.fansOf);
		
		// Data panel header
		resultListBoxHeaderView = (TextView) findViewById(R.id.resultListBoxHeader);	
		
		// Data panel
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		// Footer with a spinning loading image; it is added here, before listResults calls
		// setListAdapter, since older ListView versions accept footers only before an adapter is
		// set.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);	
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		// Empty tab
		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		
		// View all Items
		viewAllItemsBtnView = (TextView) findViewById(R.id.viewAllItemsBtn);
		viewAllItemsBtnView.setOnClickListener(activityListener);
		
		// Handle respond from web service
	    respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden on every outcome, so it never stays up after a
					// reply arrives.
					dataLoadingBoxView.setVisibility(View.GONE);
					int flag = msg.what;		
					Bundle b = msg.getData();
					// A YES reply with an empty user_info still counts as a failure and shows
					// DATA_UNLOADED.
					if(flag == LesConst.YES){
						String userInfo = b.getString("user_info");
						if(!Utils.isNullOrEmpty(userInfo)){
							displayUserInfo(userInfo);
						}else{
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);	
						}
					}else{
						// A 404 or 500 message is toasted and the method returns, leaving the
						// failure box hidden; only a reply with neither shows the
						// connection-failure box.
						String err404 = msg.getData().getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(err404)){
							Toast.makeText(UserHomeActivity.this, err404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String err500 = msg.getData().getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(err500)){
							Toast.makeText(UserHomeActivity.this, err500, Toast.LENGTH_SHORT).show();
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
		
	    // Handle user items
	    userItemsHandler = new MessageHandler() {
			// Runs for the first page of items; a YES reply goes to parseResults, and any other
			// reply or exception shows the empty-tab box with a matching message.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int flag = msg.what;		
					Bundle b = msg.getData();
					if(flag == LesConst.YES){
						parseResults(b);
					}else{
						tabEmptyView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						tabBoxEmptyView.setVisibility(View.VISIBLE);	
					}
				} catch (Exception e) {
					tabEmptyView.setText(getResources().getString(R.string.DATA_UNLOADED));
					tabBoxEmptyView.setVisibility(View.VISIBLE);
				}
			}
		};
		
	    // Load more
	    moreResultsHandler = new MessageHandler() {
			// Appends a further page of items; the footer is hidden and loading is cleared before
			// the flag is checked.
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);		
					loading = false;
					
					int flag = msg.what;	
					Bundle b = msg.getData();
					if(flag == LesConst.YES){
						String results = b.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(results)){
							listMoreItems(results);
							adapter.notifyDataSetChanged();
							// Moves the list back near the rows that were in view before the
							// append, so the new rows don't jump the list to the top.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}else{
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Pull data from background thread
		(new PullThread()).start();
		
		// Send message
		msgHandler = new MessageHandler() {
			// Only reports the outcome of sendMsg as a toast; the dialog has already been closed
			// by then.
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;	
					if(flag == LesConst.YES){
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Applies the follow state returned by FollowUserWS, so the button shows what the server
		// reports rather than a local toggle.
		followHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;	
					Bundle b = msg.getData();
					if(flag == LesConst.YES){
						// Only a "followed" value of 1 gives the grey follow_added style; any
						// other value gives the primary add_follow style.
						int followed = Utils.toIntValue(b.getString("followed"), 0);
						if(followed == 1){  // followed
							followBtnView.setText(getResources().getString(R.string.follow_added));
							followBtnView.setBackgroundResource(R.drawable.border_light_grey);
							followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
						}else{  // unfollow
							followBtnView.setText(getResources().getString(R.string.add_follow));
							followBtnView.setBackgroundResource(R.drawable.border_primary_btn);
							followBtnView.setTextColor(getResources().getColor(R.color.white));
						}
					}else{
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Clears the inherited friended flag only when RemoveFriendWS reports success.
		friendHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;	
					if(flag == LesConst.YES){
						friended = false;
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.FRIEND_REMOVED), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	// Thread for pulling data from server
	class PullThread extends Thread{

		/**
		 * Runs the two requests in sequence on one background thread, so the profile is requested
		 * before the items.
		 */
		public void run() {
			// Gives the thread a Looper; the requests themselves run directly in run(), not as
			// queued messages.
			Looper.prepare(); // attach current thread with a message queue and loop up
			Message m = new Message();
			// Transmit request and handle respond
			pullData(m);
			// The profile reply is sent before the item request starts, so the header can render
			// while the items are still loading.
			respHandler.sendMessage(m);
			loadUserItems();
			// Quit is requested before loop is entered, so loop returns at once and the thread
			// ends.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	// Pull user information
	private void pullData(Message m) {
		// On an exception only the stack trace is printed, and run() still sends m to respHandler
		// without MsgWrapper having filled it.
		try {
			String resp = new ShowUserWS().request(context, userId, start, LesConst.TOP_10);
			MsgWrapper.wrap(resp, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the first LesConst.TOP_20 items at offset start. If the call throws, no message is
	 * sent, and userItemsHandler does not run for this page.
	 */
	private void loadUserItems() {
		try {
			String resp = new ShowUserShsWS().request(context, Utils.toLongValue(userId), start, LesConst.TOP_20);
			// Handle respond
			Message m = new Message();
			MsgWrapper.wrap(resp, m);
			this.userItemsHandler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same request as loadUserItems, but it fills the caller's message and leaves sending it to
	 * the caller.
	 */
	private void loadMoreUserItems(Message m) {
		try {	
			String resp = new ShowUserShsWS().request(context, Utils.toLongValue(userId), start, LesConst.TOP_20);
			MsgWrapper.wrap(resp, m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Display user information 
	  * @param obj
	  */
	private void displayUserInfo(String obj) {
		// Split object
		String[] userInfo = obj.split(LesConst.VALUE_SP);
		// Positions used: 1 name, 2 photo path, 3 sign-up time, 4 gender, 5 description, 6
		// location, 9 item count, 11 business open time, 12 verified, 13 trace, 14 isShop, 15
		// followed. String.split drops trailing empty strings, so a reply whose last fields are
		// empty yields a shorter array and throws here, which lands in respHandler's catch.
		userName = Utils.decodeUTF8(userInfo[1]);
		userNameView.setText(userName);
		
		// Photo
		userPhoto = userInfo[2].trim();
		// The stored value is a relative path, so WEBSITE_ROOT is prefixed before loading.
		if(!Utils.isNullOrEmpty(userPhoto)) {
			loadImage(userPhotoView, LesConst.WEBSITE_ROOT + userPhoto);
		}
		
		// Signature
		String userDesc = Utils.decodeUTF8(userInfo[5]).trim();
		if(!Utils.isNullOrEmpty(userDesc)) {
			userDescView.setText(userDesc);
			userDescView.setVisibility(View.VISIBLE);
		}
		
		// Location
		String loc = Utils.decodeUTF8(userInfo[6]);
		locView.setText(loc);
		
		// Sign-up time
		String signUpTime = userInfo[3];
		userSignUpTimeView.setText(signUpTime);
		
		// Gender icon
		int gender = Utils.toIntValue(userInfo[4]);
		// LesConst.NO selects the male icon and LesConst.YES the female icon; any other value
		// leaves the icon hidden.
		if(gender == LesConst.NO){
			genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.male));
			genderIconView.setVisibility(View.VISIBLE);
		}else if(gender == LesConst.YES){
			genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.female));
			genderIconView.setVisibility(View.VISIBLE);
		}
		
		// Count of items
		String cnt = userInfo[9];
		// Prefixes the count to the header's existing text, for example "25" + "个" + the header
		// text. The "view all" button appears only when the count exceeds TOP_20, the page size
		// loadUserItems requests.
		resultListBoxHeaderView.setText(cnt + "个" + resultListBoxHeaderView.getText());
		if(LesConst.TOP_20 < Utils.toIntValue(cnt)){
			viewAllItemsBtnView.setVisibility(View.VISIBLE);
		}
		
		// Business open time
		this.bizOpenTime = Utils.decodeUTF8(userInfo[11]).trim(); 
		// Field 15 equal to 1 switches the follow button to its grey followed style; otherwise the
		// layout's initial style stays.
		this.isShop = Utils.toIntValue(userInfo[14]);
		int isFollowed = Utils.toIntValue(userInfo[15]);
		if(isFollowed == 1){  // followed
			followBtnView.setText(getResources().getString(R.string.follow_added));
			followBtnView.setBackgroundResource(R.drawable.border_light_grey);
			followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
		}
		
		// Verification
		this.userNameVerified = Utils.toIntValue(userInfo[12]);
		if(this.userNameVerified == 1){  // verified
			userVerifyTagBtnView.setVisibility(View.VISIBLE);
			verifiedTagView.setText(getResources().getString(R.string.member_verified));
		}
		
		// if it is the homepage of login member
		if(Utils.toLongValue(userId) == AppConst.userState.getUserId() && this.userNameVerified == 0){
			// Shown only when this page belongs to the logged-in member and field 12 is 0; the
			// link opens OpenMembershipActivity.
			userNameUnlockView.setVisibility(View.VISIBLE);
		}
		
		// Trace
		String poster_trace = userInfo[13].trim();	
		// Field 13 is trimmed and shown with a fixed suffix only when non-empty.
		if(!Utils.isNullOrEmpty(poster_trace)){
			posterTraceView.setVisibility(View.VISIBLE);
			posterTraceView.setText(poster_trace + "活跃过");
		}

	}
	
	/**
	 * Open flag page
	 */
	public void action3(){
		//Pass the parameters
		Bundle b = new Bundle();
		// The member id travels under the "item_id" key, with type MEMBER telling FlagActivity
		// which kind of object is flagged.
		b.putString("item_id", userId);
		b.putString("type", LesConst.MEMBER);
		Intent i = new Intent(UserHomeActivity.this, FlagActivity.class);
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Reads the dialog's input field (R.id.msgInp) and takes the message type from the first
	 * OBJECT_SP part of its tag, set by popupSendMsgDialog. Empty text toasts and returns with the
	 * dialog still open; otherwise the request runs on a new thread and the dialog closes right
	 * away.
	 */
	public void sendMsg(){
		TextView titleView = (TextView) sendMsgDialogView.findViewById(R.id.msgInp);
		
		final String msgType = titleView.getTag().toString().split(LesConst.OBJECT_SP)[0];
		final String answerInp = titleView.getText().toString();
		if(Utils.isNullOrEmpty(answerInp)){
			Toast.makeText(UserHomeActivity.this, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}else{
			try {
				new Thread() {
					public void run() {
						String resp = new SendMsgWS().request(context, null, msgType, UserHomeActivity.this.userId, answerInp);
						Message m = new Message();
						MsgWrapper.wrap(resp, m);
						msgHandler.sendMessage(m);
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// Closes the dialog without waiting for the request; msgHandler reports the result later.
		sendMsgDialogView.cancel();
	}
	
	/**
	 * Open message composer
	 */
	private void popupSendMsgDialog(int flag) {
		// A layout is inflated on every call but passed to CommonDialog only on the first, since
		// the dialog is created once and reused.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.msg_answer_box, null);
		
		if(sendMsgDialogView == null){
			sendMsgDialogView = new CommonDialog(context, view);
		}
		
		TextView titleView = (TextView) sendMsgDialogView.findViewById(R.id.pageTitle);

		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		// The tag carries "type" + OBJECT_SP + target id, and sendMsg reads its type part back as the
		// message type. Resetting it on every open lets the one reused dialog serve both a plain message
		// (USER_TO_USER) and a friend request (USER_TO_USER_FRIEND).
		commonInpView.setTag(flag + LesConst.OBJECT_SP + userId);
		// Builds the hint from the message_to template by replacing every "#" with "@" and every
		// "T" with the member's name, or with nothing before the profile has loaded.
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", this.userName == null ? "" : this.userName));
		
		Button cancelBtn = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(activityListener);
		
		TextView finishBtn = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		// The target id is kept on the finish button's tag; activityListener sends through
		// sendMsg.
		finishBtn.setTag(userId);
		finishBtn.setOnClickListener(activityListener);
		sendMsgDialogView.show();
	}
	
	
	/**
	 * Comfirm dialog for delete
	 */
	private void popupComfirmDialog() {
		// Lazily creates the reusable confirmation dialog; the title and both button listeners are
		// set again on each open.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_del, null);
		
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, view);
		}
		
		TextView titleView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		// delConfirm leads to removeFriend and delCancel only closes the dialog, both through
		// activityListener.
		titleView.setText(getResources().getString(R.string.remove_friend_confirm));
		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(activityListener);
		TextView confirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}
	
	/**
	 * Posts the removal on a new thread and closes the confirmation at once; friendHandler shows
	 * the result. Only the thread start is inside the try.
	 */
	public void removeFriend() {
		try {
			new Thread() {
				public void run() {
					String resp = new RemoveFriendWS().request(context, userId);
					Message m = new Message();
					MsgWrapper.wrap(resp, m);
					friendHandler.sendMessage(m);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		delComfirmDialogView.cancel();
	}
	
	/**
	  * Parse the initial results
	  */
	 private void parseResults(Bundle b) {
		// Statistics
		this.itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		
		// Parse results
		String results = b.getString(AppConst.RESULT_LIST);
		
		// An optional "city" entry holds JSON; when present, its city_name is put into the page
		// title, and malformed JSON only prints a stack trace.
		String location = Utils.toStringValue(b.get("city"), "");
		if(!Utils.isNullOrEmpty(location)){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(location);
				pageTitleView.setText("同城宝贝：" + jsonObject.getString("city_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A missing RESULT_LIST shows the empty-tab box; any other string, including an empty one,
		// goes on to fillInitialResults.
		if(results == null){
			tabBoxEmptyView.setVisibility(View.VISIBLE);	
		}else {
			fillInitialResults(results); 
		}
	 }
	 
	 /**
	  * Fill initial results into list view
	  * @param results
	  */
	 private void fillInitialResults(String results) {
		 // For a non-null list, the empty-state icon is hidden and listResults decides between the
		 // empty state and the adapter.
		 if(results != null){
			 tabEmptyIconView.setImageResource(R.drawable.refresh1);
			 tabEmptyIconView.setVisibility(View.GONE);
			 // List items
			 listResults(results);
		 }else{
			 tabEmptyIconView.setImageResource(R.drawable.no_results);
			 tabEmptyIconView.setVisibility(View.VISIBLE);
			 this.tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			 this.tabEmptyView.setVisibility(View.VISIBLE);
		 }
	 }
	
	 /**
	  * Hides the load-failure box. An empty string shows the "no items" state; otherwise the list
	  * gets a new adapter and is resized to fit its rows through SetmListeViewHeight.
	  */
	 private void listResults(String results) {
			loadFailedBoxView.setVisibility(View.GONE);
			// Check if there is result
			if(Utils.isNullOrEmpty(results)){
				// Empty
				tabBoxEmptyView.setVisibility(View.VISIBLE);
				tabEmptyIconView.setImageResource(R.drawable.no_results);
				tabEmptyIconView.setVisibility(View.VISIBLE);
				tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			} else {
				initAdapter(results);
			    setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				// Set list view height
				SetmListeViewHeight sl = new SetmListeViewHeight();
				sl.setHeight(listViewView);
				
				// Resets the list's scroll offset after the resize.
				listViewView.scrollTo(0, 0);
			}
	 }
	 
	 /**
	  * Replaces the adapter on each call; items is null only when results is null.
	  */
	 private void initAdapter(String results) {
		 // Array items
		 String[] items = null;
		 if(results != null){
			 // Each OBJECT_SP-separated entry becomes one element of the array the adapter renders
			 // from.
			 items = results.split(LesConst.OBJECT_SP); 
		 }
			
		// List item adapter
		adapter = new ColsProductListAdapter(context, R.layout.list_item_2cols_box, items, activityListener);
	 }
	
	 /**
		 * List more results
		 * @param results
		 */
		private void listMoreItems(String results) {
			// Builds a new array of old entries followed by new ones and hands it to the adapter.
			// For example, 20 existing and 7 new entries give a 27-slot array with the new entries
			// at 20 through 26.
			int i = 0;
			
			// Existed items
			String[] oldArr = this.adapter.getProArr();
			// A null array in the adapter counts as zero existing entries, so the first append
			// works.
			int oldCnt;
			if(oldArr == null){
				oldCnt = 0;
			}else{
				oldCnt = oldArr.length;
			}
			
			// New items
			String[] newArr = results.split(LesConst.OBJECT_SP);
			int newCnt = newArr.length;

			// Merge arrays
			String[] tmp = new String[oldCnt + newCnt];
			for(i=0; i<oldCnt; i++){
				tmp[i] = oldArr[i];
			}
			for(i=0; i<newCnt; i++){
				tmp[oldCnt + i] = newArr[i];
			}
			
			this.adapter.setProArr(tmp);
			
			// A page shorter than LesConst.TOP_10 is taken as the last one.
			if(newCnt < LesConst.TOP_10){
				hasMore = false;
			}
		}
		
		/**
		 * Sends the follow request on a new thread; the login check is done by the caller, and
		 * followHandler sets the button from the server's reply.
		 */
		public void followUser() {
			new Thread() {
				public void run() {
					String resp = new FollowUserWS().request(context, userId);
					Message m = new Message();
					MsgWrapper.wrap(resp, m);
					followHandler.sendMessage(m);
				}
			}.start();
		}
		
	//////////////////// Implement on scroll listener interface ////////////////////////////
    /**
     * Override on scroll
     */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Empty body; scroll state changes are ignored.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Load more
	 * @param count
	 */
	public void loadMore(int count) {
	}
    
	/**
	 * Click listener for the activity views
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		// One dispatcher keyed by view id, shared by the page header, both dialogs and the adapter
		// rows it is passed to. The first matching branch handles the click, and each unmatched id
		// falls through with no effect.
		public void onClick(View v) { 
			// Button back
			if(R.id.backBtn == v.getId()){
	    		back();
	    	}
			// Button send message
			else if(R.id.sendMsgBtn == v.getId()){
				// Messaging, following, adding a friend and favouriting need a logged-in member;
				// otherwise the inherited login window opens.
				if(AppConst.userState.isLoggedIn()){
					popupSendMsgDialog(LesConst.USER_TO_USER);
				}else{
					popupLoginWindow(null);
	    		}
			}else if(R.id.followBtn == v.getId()){
				if(AppConst.userState.isLoggedIn()){
	    			followUser();
	    		}else{
	    			popupLoginWindow(null);
	    		}
			}
					
			// Button add friend
			else if(R.id.addFriendBtn == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					popupSendMsgDialog(LesConst.USER_TO_USER_FRIEND);
				}else{
					popupLoginWindow(null);
	    		}
			}	
			
			// Button open membership
			else if(R.id.userNameUnlock == v.getId()){
		    	Intent intent = new Intent(UserHomeActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
			}
			
			// Button cancel
			else if(R.id.cancelBtn == v.getId()){
				if(sendMsgDialogView!=null) {
					sendMsgDialogView.dismiss();
				}	
			}
			
			// Button finish
			else if(R.id.finishBtn == v.getId()){
				sendMsg();
			}
			// Button comfirm cancel
			else if(R.id.delCancel == v.getId()){
				delComfirmDialogView.cancel();
			}
			
			// Button confirm delete
			else if(R.id.delConfirm == v.getId()){
				removeFriend();
			}
						
			// Refresh button
			else if(R.id.refreshBtn == v.getId()){	
				// Refresh starts a new UserHomeActivity for the same user_id instead of reloading
				// in place; this instance stays on the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(UserHomeActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			// Photo author/commenter
			else if(R.id.userPhoto == v.getId()){
				// Opens the gallery only after a photo path has arrived from the profile reply.
				if(!Utils.isNullOrEmpty(userPhoto)){
					Bundle bundle = new Bundle();
					bundle.putString("user_id", userId);
					Intent intent = new Intent(UserHomeActivity.this, UserPhotosGalleryActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
	    	
			// Button friend
			else if(R.id.friendsWrap == v.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				bundle.putString("user_name", userNameView.getText().toString());
				Intent intent = new Intent(UserHomeActivity.this, FriendListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			// Button fan
			else if(R.id.fansWrap == v.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(UserHomeActivity.this, FanListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// Button item-owner
			else if(R.id.fansOfWrap == v.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(UserHomeActivity.this, FanOfListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// View more items
			else if(R.id.viewAllItemsBtn == v.getId()){
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				bundle.putString("user_name", userNameView.getText().toString());
				Intent intent = new Intent(UserHomeActivity.this, ProductListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			// Button shop
			else if(R.id.viewShopBtn == v.getId()){
				// An empty business open time, including before the profile loads, counts as
				// having no shop.
				if(Utils.isNullOrEmpty(bizOpenTime)){
					Toast.makeText(UserHomeActivity.this, getResources().getString(R.string.no_shop), Toast.LENGTH_LONG).show();
					return;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				bundle.putString("user_name", userName);
				Intent intent = new Intent(UserHomeActivity.this, UserShopActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			// Entry to profile page
			else if(R.id.posterPhoto == v.getId()
		   	     || R.id.adderPhoto == v.getId() 
		   	     || R.id.posterName == v.getId()
		   	     || R.id.adderPhoto0 == v.getId() 
		   	     || R.id.posterName0 == v.getId()
		   	     || R.id.adderPhoto1 == v.getId() 
		   	     || R.id.posterName1 == v.getId()){
	    		// Jump to member home
				String userId = v.getTag().toString();
				
				// Pass parameters to activity
				Bundle bundle = new Bundle();
	    		// The local userId shadows the field; it holds the tapped poster's or adder's id
	    		// taken from the view tag, so this opens a different member's page.
	    		bundle.putString("user_id", userId);
	    		Intent intent = new Intent(UserHomeActivity.this, UserHomeActivity.class);
			    intent.putExtras(bundle);
			    startActivity(intent);
			}else if(R.id.favsIcon == v.getId() 
				  || R.id.favsIcon0 == v.getId() 
				  || R.id.favsIcon1 == v.getId() ){
				// The icon's tag holds "on" or "off" followed by the item id; both prefixes are
				// stripped to get the id.
				if(AppConst.userState.isLoggedIn()){
					 String idTag = v.getTag().toString();
					 String itemId = idTag.replace("on", "").replace("off", "");
					 
					 // The count view has a different id in each row layout, so favsCount,
					 // favsCount0 and favsCount1 are tried in turn within the icon's parent.
					 TextView favsCntView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount);
					 if(favsCntView == null){
						 favsCntView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount0);
					 }

					 if(favsCntView == null){
						 favsCntView = (TextView) ((LinearLayout)v.getParent()).findViewById(R.id.favsCount1);
					 }
					 
					 int old = Utils.toIntValue(favsCntView.getText());
					 // Updates the count and icon before the request: tag "on123" with count 5
					 // becomes count 4, the wish_off icon and tag "off123"; an "off" tag goes the
					 // other way.
					 if(idTag.startsWith("on")){
						 int neo = old - 1;
						 favsCntView.setText( neo + ""); //reduce favs count
						 ImageView favIcon = (ImageView) v;
						 favIcon.setImageResource(R.drawable.wish_off);
						 favIcon.setTag("off" + itemId);
						 
						 favsCntView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					 }else{
						 int neo = old + 1;
						 favsCntView.setText(neo + ""); //add favs count
						 ImageView favIcon = (ImageView) v;
						 favIcon.setImageResource(R.drawable.wish_on);
						 favIcon.setTag("on" + itemId);
						 
						 favsCntView.setTextColor(context.getResources().getColor(R.color.red_letter));
				     }
					 
					 // Sends the favourite request through the inherited favPro after the view has
					 // already been updated locally.
					 favPro(itemId);
				}else{
					popupLoginWindow(null);
	    		}
			}
			
			// Button item details
			else if(R.id.shItem == v.getId()
			     || R.id.colItem0 == v.getId()
			     || R.id.colItem1 == v.getId()){
				try{
					// Rows whose tag is not a String throw a ClassCastException, which the empty
					// catch swallows.
					String itemId = (String) v.getTag();
					
					// Pass parameters to activity
					Bundle b = new Bundle();
					b.putString("pro_id", itemId);
					Intent intent = new Intent(context, ProductActivity.class);
		            intent.putExtras(b);
		            context.startActivity(intent);
				}catch(Exception e){
					// Tag is not an item id string
				}
			}
		}
	};
	
	/** 
	 * Implement item on click listener
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Handles row clicks when the row view itself carries one of the item ids; ad rows open
		// their tag URL with ACTION_VIEW.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(R.id.shItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()){
				String itemId = null;
				Object object = view.getTag();
				
				// The tag is either a ColsProductItemListHolder, whose itemId is used, or the item
				// id string itself.
				boolean isInstanceOfFavHolder = object instanceof ColsProductItemListHolder;
				if(isInstanceOfFavHolder){
					ColsProductItemListHolder holder = (ColsProductItemListHolder) view.getTag();
					itemId = holder.itemId; 
				}else{
					itemId = (String) view.getTag(); 
				}
				
				// Pass parameters to class object
				Bundle b = new Bundle();
				b.putString("pro_id", itemId);
				Intent intent = new Intent(context, ProductActivity.class);
	            intent.putExtras(b);
	            context.startActivity(intent);
			} else if(R.id.adItem == view.getId()) {
				String adUrl = (String) view.getTag();
				Uri uri = Uri.parse(adUrl);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
		} 
	}; 
	
	  //////////////////// Handlers ////////////////////////////
		
	private Handler respHandler;
	/**
	 * All six handlers are assigned in onCreate; the profile and first-page handlers are assigned
	 * before PullThread starts, and the others are used only by click actions.
	 */
	private Handler userItemsHandler;
	private Handler moreResultsHandler;
	// Handler for sending messages
    private Handler msgHandler;
    private Handler followHandler;
    private Handler friendHandler;
	
}
