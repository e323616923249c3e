/*
 * Shows the signed-in user's saved photo favourites one page at a time. Each page is fetched from
 * a web service on a background thread, and the result is passed back as a Message to a Handler
 * that updates the views. Three handlers split the work: one for the first load, one for page
 * changes and one for removals. The fields start and resultCount are shared by the click listener,
 * the fetch and the pager layout. A favourite's photo URL travels as the tag of its item views,
 * which is how clicks and removals find it.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.PhotoFavListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.PhotoActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.MyPhotoFavsWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemovePhotoFavWS;

import java.util.List;

public class MyPhotoFavsActivity extends ActivityBase {
	
	/**
	 * Held so the service calls, the adapter and the dialog can reach the activity, including from
	 * background threads.
	 */
	private final Context context = this;
	
	/**
	 * Static, so it is shared by every instance; 0 means it has not been measured yet, and
	 * parseResultsPager fills it on first use.
	 */
	private static int windowWidth;
	
	private ScrollView scrollBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;

	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	
	private CommonDialog delComfirmDialogView;
	
	private TextView pageTitleView;
	private TextView loadFailedTextView;

	private ImageView refreshBtnView;
	private ImageView backBtnView;

	private Button prevBtnView;
	private Button nextBtnView;
	
	/**
	 * Offset of the first item on the current page; pullData sends it to the service, and the prev
	 * and next clicks move it.
	 */
	private int start = 0;
	private int resultCount = 0;
	/**
	 * Tag of the item picked for removal, kept between the click that opens the dialog and the
	 * confirm click.
	 */
	private String favToDel = null;
	
	/**
	 * Set only by the first-load handler and passed to each new adapter.
	 */
	private String userInfo = null;
	private PhotoFavListAdapter adapter = null;

	private Handler respHandler;
	private Handler pagerHandler;
	private Handler favHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_photo_favs);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(activityListener);
		
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		
		// Handles the first load: it hides the loading box, reads the total count and user info,
		// and then lists the items or shows the empty message. Any exception while doing this
		// shows the data-unloaded message.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int statCode = msg.what;
					Bundle data = msg.getData();
					
					if (statCode == LesConst.YES) {
						resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT), 0);
						userInfo = data.getString("user");
						String favs = data.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(favs)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
						} else {
							// initialize the favs
							listResults(favs);
						}
						
						// Runs even when the list is empty, so a count of 0 hides the pager.
						parseResultsPager(data);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		(new PullThread()).start();
		
		// Handles page changes. A session flag is checked first and opens the login window; then a
		// 404 message and then a 500 message are checked, and each returns after one toast.
		// Otherwise a generic connection message is shown.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int statCode = msg.what;
					Bundle data = msg.getData();
					
					if (statCode == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						String loginState = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loginState)) {
							popupLoginWindow("会话已过期，请重新登录");
							return;
						}
						
						String errorMsg = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errorMsg)) {
							Toast.makeText(MyPhotoFavsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)) {
							Toast.makeText(MyPhotoFavsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles a removal result: it removes list children whose tag string equals the returned
		// photo_url, then shows the empty message if no children remain.
		favHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					
					int statCode = msg.what;
					Bundle data = msg.getData();
					
					if (statCode == LesConst.YES) {
						
						String photoUrl = data.getString("photo_url");
						if(Utils.isNullOrEmpty(photoUrl)) {
							Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_EMPTY), Toast.LENGTH_SHORT).show();
						}
						
						int childCount = resultListBoxView.getChildCount();
						for(int i = 0; i < childCount; i++) {

							View element = resultListBoxView.getChildAt(i);
							if(element != null) {
								if(element.getTag() != null && element.getTag().toString().equals(photoUrl)) {
									resultListBoxView.removeViewAt(i);
								}
							}
						}
						
						if(resultListBoxView.getChildCount() == 0) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
						}
					} else {
						Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyPhotoFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Keeps the network call off the UI thread and hands the filled Message to respHandler, so
	 * view changes happen on the handler's thread.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests DEFAULT_LIST_SIZE items from offset start, and MsgWrapper copies the reply into
	 * msg. If this throws, the caller still sends msg as it was created.
	 */
	private void pullData(Message msg) {
		try {
			MyPhotoFavsWS ws = new MyPhotoFavsWS();
			String jsonStr = ws.request(context, start, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(jsonStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the previous page before listing the new one; a null list shows an inline
	 * no-more-favourites message instead.
	 */
	private void readResults(Bundle data) {
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		
		resultListBoxView.removeAllViews();
		
		String favs = data.getString(AppConst.RESULT_LIST);
		if (favs != null) {
			listResults(favs);
		} else {
			loadFailedTextView.setText("没有收藏或找不到更多收藏");
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Chooses pager buttons from resultCount and pageSize. With pageSize 10, resultCount 15 and
	 * start 0, only next is shown, labelled with 15 - 10 = 5 items. At start 10, only prev is
	 * shown. A resultCount of pageSize or less hides the pager box.
	 */
	private void parseResultsPager(Bundle data) {
		
		if (windowWidth == 0) windowWidth = Utils.getWindowWidth(this);
		
		boolean prevExist = false;
		boolean nextExist = false;
		
		if (pageSize < resultCount && resultCount < 2 * pageSize) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				prevExist = false;
				
				int numNext = resultCount - pageSize;
				nextBtnView.setText("下" + numNext + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
		
			} else {
				
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				
				prevExist = true;
				
				nextBtnView.setVisibility(View.GONE);
			}
			
		} else if (resultCount >= 2 * pageSize) {
			// For two or more pages' worth, each button is decided on its own. With pageSize 10,
			// resultCount 25 and start 10, prev shows, and 10 + 10 = 20 < 25, so next shows too.
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
				prevExist = true;
			}
			
			// When the current page reaches resultCount there is no further page.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
				nextExist = true;
			}
			
			// When both buttons show, they split windowWidth; a lone button gets the full width.
			if (prevExist && nextExist) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else
				if (prevExist) {
					prevBtnView.setWidth(windowWidth);
				} else
					if (nextExist) {
						nextBtnView.setWidth(windowWidth);
					}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Splits the list string on PAIR_SP. The adapter builds the item views, which are inserted in
	 * order, and the scroll reset is posted so it runs after the new children are laid out.
	 */
	private void listResults(String favs) {
		
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		String[] favArray = favs.split(LesConst.PAIR_SP);
		
		adapter = new PhotoFavListAdapter(context, activityListener, favArray, userInfo);
		adapter.addViews();
		List<View> favItemViews = adapter.getItems();
		if (favItemViews != null && favItemViews.size() > 0) {
			for (int i=0;i < favItemViews.size(); i++) {
				View favItemView = favItemViews.get(i);
				resultListBoxView.addView(favItemView, i);
			}
		}
		
		scrollBoxView.post(new Runnable() {
			public void run() {
				scrollBoxView.scrollTo(0, 0);
			}
		});
	}
	
	/**
	 * Only fetches while start is within resultCount. The list is cleared and the loading box
	 * shown before the thread starts, and the result goes to pagerHandler, which also hides the
	 * loading box.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			
			resultListBoxView.removeAllViews();
			
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Runs the removal call on a new thread and sends the wrapped reply to favHandler, which
	 * removes the matching item views.
	 */
	public void delFav(String photoFav) {
		try {
			final String fav = photoFav;
			new Thread() {
				public void run() {
					RemovePhotoFavWS ws = new RemovePhotoFavWS();
					String jsonStr = ws.request(context, fav);
					Message msg = new Message();
					MsgWrapper.wrap(jsonStr, msg);
					favHandler.sendMessage(msg);
				}
			}.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is built once and reused. Its cancel and confirm views are rebound to
	 * activityListener on each call, which routes them to the dialog branches.
	 */
	private void popupComfirmDialog() {
		View dialogView = 
				LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
		
		TextView title = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		title.setText(getResources().getString(R.string.remove_fav_confirm));
		
		TextView cancelBtn = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(activityListener);
		
		TextView confirmBtn = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
	/**
	 * One listener serves every clickable view, dispatching by view id; item views carry their
	 * photo URL as the tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.favPhoto == v.getId()) {
				// The tapped image's tag is the URL passed to PhotoActivity under "photo_url".
				String origUrl = v.getTag().toString();
				Bundle data = new Bundle();
				data.putString("photo_url", origUrl);
				Intent intent = new Intent(MyPhotoFavsActivity.this, PhotoActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			} else if (R.id.removeFavItem == v.getId()) {
				// Removal needs a logged-in user; favToDel is stored before the dialog opens, so
				// the confirm branch knows which item to remove.
				if(AppConst.userState.isLoggedIn()) {
					favToDel = v.getTag().toString();
					popupComfirmDialog();
				} else {
					popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
				}
			} else if(R.id.delCancel == v.getId()) {
				delComfirmDialogView.cancel();
			} else if(R.id.delConfirm == v.getId()) {
				// The dialog closes before the removal request starts.
				delComfirmDialogView.cancel();
				delFav(favToDel);
			} else if (R.id.prevBtn == v.getId()) {
				// Clamped at 0: with start 5 and pageSize 10, start becomes 0 and prev is hidden.
				// These visibility changes are provisional, because parseResultsPager recomputes
				// them once the page arrives.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
				
			} else if (R.id.nextBtn == v.getId()) {
				// Clamped at resultCount. For example, start 10 with pageSize 10 and resultCount
				// 25 gives 20, the last page, which hides the next button.
				start = Math.min(start + pageSize, resultCount);
				if (start + pageSize >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				// Prev becomes visible once start is at least one page in.
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
				
			} else if (R.id.refreshBtn == v.getId()) {
				// Opens a fresh instance of this activity, whose onCreate loads again from start
				// 0.
				Intent intent = new Intent(MyPhotoFavsActivity.this, MyPhotoFavsActivity.class);
				startActivity(intent);
			}
		}
	};
}
