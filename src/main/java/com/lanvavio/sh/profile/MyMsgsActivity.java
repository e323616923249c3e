/*
 * Shows the signed-in user's messages one page at a time and lets them reply to, skip or befriend
 * each sender. Each network call runs on a worker thread, wraps the response into a Message with
 * MsgWrapper.wrap and posts it to a Handler, so views are only touched on the main thread. The
 * first load goes PullThread → pullData → respHandler, which calls readResults and then
 * parseResultsPager. The prev and next buttons change the shared offset start and go through
 * pageRequest → pagerHandler instead. A successful skip or friend add restarts the activity
 * through reloadCurrentPage.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.MsgListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.CategoryNavActivity;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.ace.xiatom.chat.MainActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.profile.AddFriendWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyMsgsWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.profile.SkipMsgWS;

import java.util.List;

public class MyMsgsActivity
	extends ActivityBase {
	/**
	 * Kept as a field so the worker threads and the anonymous listeners can pass it to the
	 * endpoints, the inflater and the adapter.
	 */
	private final Context context = this;
	/**
	 * Every handler reads msg.what, where LesConst.YES means success, and reads its error details
	 * from msg.getData().
	 */
	private Handler respHandler, pagerHandler, msgHandler, skipHandler, friendHandler;
	private LinearLayout dataLoadingBoxView, homeTabsWrapView, guideBoxView,
		resultsPagerBoxView, loadFailedBoxView, noResultsFoundBoxView, resultListBoxView;
	private TextView loadFailedTextView;
	private Button prevBtnView, nextBtnView, exploreBtnView;
	private ImageView backBtnView, refreshBtnView;
	private ScrollView resultsInfoBoxView;
	private MsgListAdapter adapter;
	private CommonDialog answerMsgDialogView;
	/**
	 * start is the offset of the first row on the current page and resultCount is the total from
	 * the last response. msgType and msgStatus stay LesConst.ALL in this class, so every request
	 * asks for all types and statuses.
	 */
	private int msgType = LesConst.ALL, msgStatus = LesConst.ALL,
		start = 0, resultCount = 0;
	/**
	 * Static and filled lazily by parseResultsPager, so the width is measured once and then shared
	 * by later instances.
	 */
	private static int windowWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msgs);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		guideBoxView = (LinearLayout) findViewById(R.id.guideBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		// When no user is logged in, the login screen is opened and the guide box is shown
		// instead. No handler is built and no fetch starts, so only the back and explore buttons
		// do anything.
		if (!AppConst.userState.isLoggedIn()) {
			Bundle b = new Bundle();
			b.putString("tip", "请先登录你的帐户");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtras(b);
			startActivity(intent);
			dataLoadingBoxView.setVisibility(View.GONE);
			guideBoxView.setVisibility(View.VISIBLE);
		} else {
			bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
			bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
			initBanner();
			shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
			shutAdsBtnView.setOnClickListener(rootActivityListener);
			loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
			loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
			refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
			refreshBtnView.setOnClickListener(activityListener);
			resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
			noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
			resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
			resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
			prevBtnView = (Button) findViewById(R.id.prevBtn);
			prevBtnView.setOnClickListener(activityListener);
			nextBtnView = (Button) findViewById(R.id.nextBtn);
			nextBtnView.setOnClickListener(activityListener);
			homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
			// Handles the first page load started by PullThread.
			respHandler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						// Hidden before the status is checked so the loading box disappears on
						// success, on failure and on an exception.
						dataLoadingBoxView.setVisibility(View.GONE);
						int status = msg.what;
						Bundle b = msg.getData();
						if (status == LesConst.YES) {
							readResults(b);
							parseResultsPager(b);
						} else { // load failed
							// Failures are checked in a fixed order: a non-empty LOGGED_IN entry
							// sends the user to login, then a 404 text is toasted, then a 500 text
							// is toasted. Only when none of them is present does the generic
							// connection error box appear.
							if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
								b = new Bundle();
								b.putString("tip", "请先登录你的帐户");
								Intent intent = new Intent(MyMsgsActivity.this, LoginActivity.class);
								intent.putExtras(b);
								startActivity(intent);
								return;
							}
							String err404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(err404)) {
								Toast.makeText(MyMsgsActivity.this, err404, Toast.LENGTH_SHORT).show();
								return;
							}
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(MyMsgsActivity.this, err500, Toast.LENGTH_SHORT).show();
								return;
							}
							loadFailedTextView.setText(
								getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						loadFailedTextView.setText(
							getResources().getString(R.string.DATA_UNLOADED));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
			};
			// Same as respHandler except that it shows the scroll box again, because pageRequest
			// hid it before fetching.
			pagerHandler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						dataLoadingBoxView.setVisibility(View.GONE);
						resultsInfoBoxView.setVisibility(View.VISIBLE);
						int status = msg.what;
						Bundle b = msg.getData();
						if (status == LesConst.YES) {
							readResults(b);
							parseResultsPager(b);
						} else { // load failed
							if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
								b = new Bundle();
								b.putString("tip", "请先登录你的帐户");
								Intent intent = new Intent(MyMsgsActivity.this, LoginActivity.class);
								intent.putExtras(b);
								startActivity(intent);
								return;
							}
							String err404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(err404)) {
								Toast.makeText(MyMsgsActivity.this, err404, Toast.LENGTH_SHORT).show();
								return;
							}
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(MyMsgsActivity.this, err500, Toast.LENGTH_SHORT).show();
								return;
							}
							loadFailedTextView.setText(
								getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						loadFailedTextView.setText(
							getResources().getString(R.string.DATA_UNLOADED));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
			};
			// Started only after respHandler exists, because the thread posts its result there.
			PullThread pullThread = new PullThread(); // 获取数据
			pullThread.start();
			// A reply's result is only toasted; the list is not reloaded.
			msgHandler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						int status = msg.what;
						Bundle b = msg.getData();
						if (status == LesConst.YES) {
							Toast.makeText(MyMsgsActivity.this,
								getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
						} else { // post failed
							if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
								b = new Bundle();
								b.putString("tip", "请先登录你的帐户");
								Intent intent = new Intent(MyMsgsActivity.this, LoginActivity.class);
								intent.putExtras(b);
								startActivity(intent);
								return;
							}
							String err404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(err404)) {
								Toast.makeText(MyMsgsActivity.this, err404, Toast.LENGTH_SHORT).show();
								return;
							}
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(MyMsgsActivity.this, err500, Toast.LENGTH_SHORT).show();
								return;
							}
							Toast.makeText(MyMsgsActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(MyMsgsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
			};
			skipHandler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						int status = msg.what;
						Bundle b = msg.getData();
						if (status == LesConst.YES) {
							// On success the activity is restarted so the skipped message drops
							// out of the list.
							reloadCurrentPage();
						} else { // skip failed
							if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
								b = new Bundle();
								b.putString("tip", "请先登录你的帐户");
								Intent intent = new Intent(MyMsgsActivity.this, LoginActivity.class);
								intent.putExtras(b);
								startActivity(intent);
								return;
							}
							String err404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(err404)) {
								Toast.makeText(MyMsgsActivity.this, err404, Toast.LENGTH_SHORT).show();
								return;
							}
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(MyMsgsActivity.this, err500, Toast.LENGTH_SHORT).show();
								return;
							}
							Toast.makeText(MyMsgsActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(MyMsgsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
			};
			friendHandler = new MessageHandler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						int status = msg.what;
						Bundle b = msg.getData();
						if (status == LesConst.YES) {
							Toast.makeText(MyMsgsActivity.this,
								getResources().getString(R.string.FRIEND_ADDED), Toast.LENGTH_SHORT).show();
							// Reloads after a successful add so the list reflects the new
							// friendship.
							reloadCurrentPage();
						} else { // add failed
							if (!Utils.isNullOrEmpty(b.getString(LesConst.LOGGED_IN))) {
								b = new Bundle();
								b.putString("tip", "请先登录你的帐户");
								Intent intent = new Intent(MyMsgsActivity.this, LoginActivity.class);
								intent.putExtras(b);
								startActivity(intent);
								return;
							}
							String err404 = b.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(err404)) {
								Toast.makeText(MyMsgsActivity.this, err404, Toast.LENGTH_SHORT).show();
								return;
							}
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(MyMsgsActivity.this, err500, Toast.LENGTH_SHORT).show();
								return;
							}
							Toast.makeText(MyMsgsActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(MyMsgsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
			};
		}
	}
	/**
	 * Shared by the fixed buttons and by the item views that MsgListAdapter builds with it. Clicks
	 * are dispatched by view id, and item data arrives as a tag string whose fields are joined
	 * with LesConst.OBJECT_SP.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
				Bundle b = new Bundle();
				String userId = (String) v.getTag();
				b.putString("user_id", userId);
				Intent intent = new Intent(MyMsgsActivity.this, UserHomeActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.msgItem == v.getId()) {
				Bundle b = new Bundle();
				String msgId = (String) v.getTag();
				b.putString("item_id", msgId);
				Intent intent = new Intent(MyMsgsActivity.this, MainActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.addFriend == v.getId()) {
				// Field 0 of the tag is sent as the message id and field 1 as the sender id.
				String[] tag = v.getTag().toString().split(LesConst.OBJECT_SP);
				addFriend(tag[0], tag[1]);
			} else if (R.id.answerMsg == v.getId()) {
				// Tag fields are 0 message id, 1 message type, 2 recipient id and 3 an encoded
				// name. The name is decoded only for USER_TO_USER messages, so for other types the
				// hint gets an empty name.
				String[] arr = v.getTag().toString().split(LesConst.OBJECT_SP);
				View view = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
				String replName = "";
				if (LesConst.USER_TO_USER == Utils.toIntValue(arr[1])) {
					replName = Utils.decodeUTF8(arr[3]);
				}
				commonInpView = (EditText) view.findViewById(R.id.msgInp);
				// The hint comes from the message_to string: "#" becomes "@" and every "T" is
				// replaced with the recipient name.
				commonInpView.setHint(
					getResources().getString(R.string.message_to)
						.replace("#", "@").replace("T", replName));
				Button cancelBtnView = (Button) view.findViewById(R.id.cancelBtn);
				cancelBtnView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						answerMsgDialogView.cancel();
					}
				});
				TextView finishBtnView = (TextView) view.findViewById(R.id.finishBtn);
				// The whole tag is copied to the finish button so the finishBtn branch below can
				// split out the id, type and recipient again. Because the button uses this same
				// listener, sending is handled here as well.
				finishBtnView.setTag(v.getTag().toString());
				finishBtnView.setOnClickListener(activityListener);
				answerMsgDialogView = new CommonDialog(context, view);
				answerMsgDialogView.show();
			} else if (R.id.finishBtn == v.getId()) {
				// Reads the text from the dialog that the answerMsg branch stored in
				// answerMsgDialogView, so that branch has to have run first.
				EditText inpView = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String msgAnswer = inpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(msgAnswer)) {
					Toast.makeText(MyMsgsActivity.this, "请输入回复内容", Toast.LENGTH_SHORT).show();
					return;
				}
				String[] arr = v.getTag().toString().split(LesConst.OBJECT_SP);
				answerMsgItem(arr[0], arr[1], arr[2], msgAnswer);
				// The dialog closes right after the send starts; the outcome arrives later as a
				// toast from msgHandler.
				answerMsgDialogView.cancel();
			} else if (R.id.skipMsg == v.getId()) {
				String[] arr = v.getTag().toString().split(LesConst.OBJECT_SP);
				skipMsgItem(arr[0], arr[1]);
			} else if (R.id.exploreBtn == v.getId()) {
				Intent intent = new Intent(MyMsgsActivity.this, CategoryNavActivity.class);
				startActivity(intent);
			} else if (R.id.prevBtn == v.getId()) {
				// Clamped at 0. With pageSize 10, start 10 becomes 0 and prev is hidden, while
				// start 5 also becomes 0.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				// Next reappears when a full page still fits after start. For example, 25 results
				// at new start 10 gives 20 <= 25.
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// This is capped at resultCount. With 25 results and pageSize 10, start goes 0,
				// 10 and then 20, at which point next is hidden.
				start = Math.min(start + pageSize, resultCount);
				if (start + pageSize >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
				Bundle b = new Bundle();
				String userId = v.getTag().toString();
				b.putString("user_id", userId);
				Intent intent = new Intent(MyMsgsActivity.this, UserHomeActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a fresh instance of this screen, which loads from offset 0; this instance
				// is not finished.
				Intent intent = new Intent(MyMsgsActivity.this, MyMsgsActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Runs on a worker thread and asks for pageSize rows from offset start. If the request or wrap
	 * throws, the exception is only printed and the caller still posts the Message, carrying
	 * whatever what and data it had at that point.
	 */
	private void pullData(Message msg) {
		try {
			MyMsgsWS endpoint = new MyMsgsWS();
			String resp = endpoint.request(context, msgType, msgStatus, start, pageSize);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A new instance starts with start = 0, so after a skip or friend add the user is back on the
	 * first page.
	 */
	private void reloadCurrentPage() {
		Intent intent = new Intent(this, MyMsgsActivity.class);
		startActivity(intent);
	}

	/**
	 * resultCount is read before the list is rendered, so parseResultsPager (called next by the
	 * handlers) sees the new total. An empty result string shows the guide box; otherwise the rows
	 * are listed and the no-results box is hidden.
	 */
	private void readResults(Bundle b) {
		resultCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();
		String results = b.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(results)) {
			guideBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(results);
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
	}
	/**
	 * The pager has three cases, traced here with pageSize 10. With 15 results, page one shows
	 * only next, labelled with the remaining 5 at full width, and page two shows only prev. With
	 * 25 results at start 10, both buttons show at half width each, and at start 20 only prev
	 * shows at full width. With 10 or fewer results the pager is hidden, because resultCount equal
	 * to pageSize fails both the first and the second test.
	 */
	private void parseResultsPager(Bundle b) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		boolean hasPrevBtn = false, hasNextBtn = false;
		if (pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				hasPrevBtn = false;
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
				hasPrevBtn = true;
			}
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				hasNextBtn = false;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
				hasNextBtn = true;
			}
			if (hasPrevBtn && hasNextBtn) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (hasPrevBtn) {
				prevBtnView.setWidth(windowWidth);
			} else if (hasNextBtn) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	private void listResults(String msgs) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		// Each piece produced by the split is passed to the adapter as one element of msgSet,
		// which builds one view per message.
		String[] msgSet = msgs.split(LesConst.OBJECT_SP);
		adapter = new MsgListAdapter(context, msgSet, activityListener);
		adapter.addViews();
		List<View> views = adapter.getItems();
		if (views != null && views.size() > 0) {
			for (int i = 0; i < views.size(); i++) {
				View v = views.get(i);
				// Views are inserted at index i, so the on-screen order matches the adapter's
				// list.
				resultListBoxView.addView(v, i);
			}
		}
		// Posted so the scroll to the top runs after the newly added rows have been laid out,
		// rather than against the old content height.
		resultsInfoBoxView.post(new Runnable() {
			public void run() {
				resultsInfoBoxView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Does nothing once start passes resultCount. Otherwise it hides the list and shows the
	 * loading box, and pagerHandler reverses that when the data arrives.
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultsInfoBoxView.setVisibility(View.GONE);
			resultListBoxView.removeAllViews();
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg); // 获取数据
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	/**
	 * Moves the network call off the main thread; skipMsg posts the result to skipHandler.
	 */
	public void skipMsgItem(final String msgId, final String msgType) {
		new Thread() {
			@Override
			public void run() {
				skipMsg(msgId, msgType);
			}
		}.start();
	}

	/**
	 * If the request throws, nothing is posted to friendHandler, so the user sees no toast for
	 * that failure.
	 */
	private void addFriend(final String msgId, final String fromId) {
		new Thread() {
			@Override
			public void run() {
				try {
					AddFriendWS endpoint = new AddFriendWS();
					String resp = endpoint.request(context, msgId, fromId);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					friendHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Blocks on the network call, so it is only called from the thread started in skipMsgItem.
	 */
	private void skipMsg(String msgId, String msgType) {
		try {
			SkipMsgWS endpoint = new SkipMsgWS();
			String resp = endpoint.request(context, msgId, msgType);
			Message msg = new Message();
			MsgWrapper.wrap(resp, msg);
			skipHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The reply is sent with the original message id and type plus the recipient id taken from the
	 * item's tag.
	 */
	public void answerMsgItem(final String msgId, final String msgType,
		final String toId, final String msgAnswer) {
		new Thread() {
			@Override
			public void run() {
				try {
					SendMsgWS endpoint = new SendMsgWS();
					String resp = endpoint.request(context, msgId, msgType, toId, msgAnswer);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Performs the initial load from offset 0 and reports to respHandler rather than pagerHandler,
	 * so the scroll box visibility is left as the layout set it.
	 */
	class PullThread
		extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg); // 获取数据
			respHandler.sendMessage(msg);
		}
	}
}
