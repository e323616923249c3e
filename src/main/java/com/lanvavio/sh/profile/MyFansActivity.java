/*
 * Shows the signed-in user's fans one page at a time, and lets the user remove a fan, reply to a
 * fan privately or open a fan's home page. Each server call runs on its own thread. It fills a
 * Message through MsgWrapper.wrap and sends it to one of four handlers, which update the views or
 * show a toast. The fields start and resultCount hold the paging state: the click listener changes
 * start, pullData reads it, and readResults resets resultCount from every response. When the
 * server reports the user is not logged in, every handler sends the user to LoginActivity with a
 * tip.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.FanListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyFansWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveFanWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.util.List;

import org.json.JSONArray;

/**
 * The layout is activity_my_fans, and every clickable view, including the views built by
 * FanListAdapter, shares activityListener.
 */
public class MyFansActivity extends ActivityBase {
	
	/**
	 * Holds this activity so that the anonymous threads and listeners can pass a Context to the
	 * web service classes and the dialogs.
	 */
	private final Context context = this;
	/**
	 * Static, so the first measured window width is cached for every later instance of the
	 * activity.
	 */
	private static int windowWidth ;

    private Handler respHandler;
    private Handler pagerHandler;
    private Handler msgHandler;
    private Handler fanHandler;
    
    private CommonDialog answerMsgDialogView;
    private CommonDialog delComfirmDialogView;
    
    private ImageView backBtnView;
    private ImageView refreshBtnView;
    private Button prevBtnView;
    private Button nextBtnView;
    private LinearLayout resultListBoxView;
    private LinearLayout loadFailedBoxView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout resultsPagerBoxView;
    
    private ScrollView resultsInfoBoxView;
    private TextView loadFailedTextView;
	
    /**
     * Rebuilt on each successful load, so it only ever holds the views of the latest page.
     */
    private FanListAdapter adapter;

	/**
	 * Offset of the first fan on the current page, in steps of pageSize: 0, pageSize, 2 * pageSize
	 * and so on.
	 */
	private int start = 0;
	/**
	 * Total number of fans reported by the last response; the paging checks compare against it.
	 */
	private int resultCount = 0;
	/**
	 * Carries the fan id from the removeFan click to the later delConfirm click, because the
	 * confirm dialog has no tag of its own.
	 */
	private String fanId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fans);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);

		resultsInfoBoxView = (ScrollView) this.findViewById(R.id.scrollBox);

		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) this.findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) this.findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button) this.findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

		// Handles the first load and reloads. respHandler has to be assigned before PullThread
		// starts at the end of this setup, because run() sends to it.
		respHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					MyFansActivity.this.dataLoadingBoxView.setVisibility(View.GONE);
					
					int prevActivityId = msg.what;
					Bundle bundle = msg.getData();
					
					// A result other than YES is checked in this order: login required, 404 text,
					// 500 text, and then a generic connection message in the failure box. Only the
					// last case leaves the failure box showing.
					if (prevActivityId != LesConst.YES) {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyFansActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							MyFansActivity.this.startActivity(intent);
							return; // 直接返回，不Pop出提示
						}
						
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFansActivity.this, error404, Toast.LENGTH_SHORT).show();
							return; // 直接返回，不Pop出提示
						}
						
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFansActivity.this, error500, Toast.LENGTH_SHORT).show();
							return; // 直接返回，不Pop出提示
						}
						
						String pageTip = MyFansActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE);
						MyFansActivity.this.loadFailedTextView.setText(pageTip);
						MyFansActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
						
						return;
					}
					
					// 读取查询结果
					readResults(bundle);
					
					// 查询结果分页
					parseResultsPager(bundle);
					
				} catch (Exception e) {
					String pageTip = MyFansActivity.this.getResources().getString(R.string.DATA_UNLOADED);
					MyFansActivity.this.loadFailedTextView.setText(pageTip);
					MyFansActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};
		
		// Its body is the same as respHandler's; it is kept separate so that page turns started by
		// pageRequest report through their own handler.
		pagerHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					MyFansActivity.this.dataLoadingBoxView.setVisibility(View.GONE);
					
					int prevActivityId = msg.what;
					Bundle bundle = msg.getData();
					
					if (prevActivityId != LesConst.YES) {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyFansActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							MyFansActivity.this.startActivity(intent);
							return; // 直接返回，不Pop出提示
						}
						
						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFansActivity.this, error404, Toast.LENGTH_SHORT).show();
							return; // 直接返回，不Pop出提示
						}
						
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFansActivity.this, error500, Toast.LENGTH_SHORT).show();
							return; // 直接返回，不Pop出提示
						}
						
						String pageTip = MyFansActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE);
						MyFansActivity.this.loadFailedTextView.setText(pageTip);
						MyFansActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
						
						return;
					}
					
					// 读取查询结果
					readResults(bundle);
					
					// 查询结果分页
					parseResultsPager(bundle);
					
				} catch (Exception e) {
					String pageTip = MyFansActivity.this.getResources().getString(R.string.DATA_UNLOADED);
					MyFansActivity.this.loadFailedTextView.setText(pageTip);
					MyFansActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}

		};
		
		// 请求服务器端数据
		new PullThread().start();

		// Reports the result of sending a reply. It only shows toasts and never touches the list.
		msgHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					
					int prevActivityId = msg.what;
					Bundle bundle = msg.getData();
					
					if (prevActivityId == LesConst.YES) {
						Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
						return;
					}
					
					String loggedIn = bundle.getString(LesConst.LOGGED_IN);
					if (!Utils.isNullOrEmpty(loggedIn)) {
						bundle = new Bundle();
						bundle.putString("tip", "请先登录你的帐户");
						Intent intent = new Intent(MyFansActivity.this, LoginActivity.class);
						intent.putExtras(bundle);
						MyFansActivity.this.startActivity(intent);
						return; // 直接返回，不Pop出提示
					}
					
					String error404 = bundle.getString(LesConst.ERROR_404);
					if (!Utils.isNullOrEmpty(error404)) {
						Toast.makeText(MyFansActivity.this, error404, Toast.LENGTH_SHORT).show();
						return; // 直接返回，不Pop出提示
					}
					
					String error500 = bundle.getString(LesConst.ERROR_500);
					if (!Utils.isNullOrEmpty(error500)) {
						Toast.makeText(MyFansActivity.this, error500, Toast.LENGTH_SHORT).show();
						return; // 直接返回，不Pop出提示
					}
					
					Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					
				} catch (Exception e) {
					Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		// Reports the result of removing a fan. On success the list is fetched again so that the
		// removed fan disappears.
		fanHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					
					int prevActivityId = msg.what;
					Bundle bundle = msg.getData();
					
					if (prevActivityId == LesConst.YES) {
						Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.FAN_REMOVED), Toast.LENGTH_SHORT).show();
						reloadCurrentPage(); // 重新加载当前页面数据
						return;
					}
					
					String loggedIn = bundle.getString(LesConst.LOGGED_IN);
					if (!Utils.isNullOrEmpty(loggedIn)) {
						bundle = new Bundle();
						bundle.putString("tip", "请先登录你的帐户");
						Intent intent = new Intent(MyFansActivity.this, LoginActivity.class);
						intent.putExtras(bundle);
						MyFansActivity.this.startActivity(intent);
						return; // 直接返回，不Pop出提示
					}
					
					String error404 = bundle.getString(LesConst.ERROR_404);
					if (!Utils.isNullOrEmpty(error404)) {
						Toast.makeText(MyFansActivity.this, error404, Toast.LENGTH_SHORT).show();
						return; // 直接返回，不Pop出提示
					}
					
					String error500 = bundle.getString(LesConst.ERROR_500);
					if (!Utils.isNullOrEmpty(error500)) {
						Toast.makeText(MyFansActivity.this, error500, Toast.LENGTH_SHORT).show();
						return; // 直接返回，不Pop出提示
					}
					
					Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					
				} catch (Exception e) {
					Toast.makeText(MyFansActivity.this, MyFansActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
	
	/**
	 * Runs one fetch off the main thread and always sends the message to respHandler. If pullData
	 * caught an exception, the message is sent as created, with nothing filled in.
	 */
	class PullThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}

	}
	
	/**
	 * Asks MyFansWS for one page starting at start, with pageSize rows, and copies the response's
	 * status and data into message. Exceptions are only printed, which leaves message unfilled.
	 */
	private void pullData(Message message) {
		try {
			MyFansWS requestMaker = new MyFansWS();
			String xmlSource = requestMaker.request(context, start, pageSize);
			
			MsgWrapper.wrap(xmlSource, message);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重新加载当前数据
	 * */
	private void reloadCurrentPage() {
		// Resetting start means the reload always shows the first page, whatever page was showing
		// before.
		start = 0;
		
		// 新开线程装载请求上传数据
		new Thread() {
			public void run() {
				Message message = new Message();
				// 连接并获取服务器端的响应数据
				pullData(message);
				
				respHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Parses the total count with Utils.toIntValue before drawing the pager, because
	 * parseResultsPager reads resultCount.
	 */
	private void readResults(Bundle bundle) {
		String itemCountStr = bundle.getString(AppConst.RESULT_COUNT);
		resultCount = Utils.toIntValue(itemCountStr);
		
		// Old rows are cleared even when the new response has no list, so an empty result never
		// shows stale fans.
		resultListBoxView.removeAllViews(); // 先清空原有内容
		
		String jsonData = bundle.getString(AppConst.RESULT_LIST);
		// A missing RESULT_LIST is treated as no fans: the empty tip and the no_results icon are
		// shown in the failure box.
		if (jsonData != null) {
			listResults(jsonData);
			refreshBtnView.setImageResource(R.drawable.refresh1);
			loadFailedBoxView.setVisibility(View.GONE);
		} else {
			String empty_tip = this.getResources().getString(R.string.empty_tip);
			loadFailedTextView.setText(empty_tip);
			
			refreshBtnView.setImageResource(R.drawable.no_results);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示搜索结果分页条
	 * 
	 * @param bundle
	 * */
	private void parseResultsPager(Bundle bundle) {
		// These flags are only set in the multi-page branch, where they decide the button widths.
		boolean hasPrev = false;
		boolean hasNext = false;
		// Utils.getWindowWidth runs once; later calls reuse the cached width.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// Covers more than one page but fewer than two. For example, with pageSize 10 and
		// resultCount 15, the first page shows only a full-width "下5条" button and the second page
		// shows only "上10条". With resultCount 10 or less, neither branch matches and the pager is
		// hidden.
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
		} else if (resultCount >= pageSize * 2) { // 超过两页的情况
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
			} else {
				hasPrev = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			// In the multi-page case, next is hidden once the current page reaches resultCount. The
			// button widths below depend on the flags set here.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
			} else {
				hasNext = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			
			// With pageSize 10, resultCount 25 and start 10, both buttons show and each takes half
			// the width. At start 20, only prev shows, at full width.
			if (hasPrev && hasNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (hasPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (hasNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 渲染信息列表
	 * 
	 * @param jsonData
	 * */
	private void listResults(String jsonData) {
		// The list box is made visible and the failure box hidden before parsing, so a parse error
		// leaves an empty list rather than the failure message.
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		try {
			JSONArray jsonArray = new JSONArray(jsonData);
			
			// The boolean passed as true is handed straight to FanListAdapter.
			adapter = new FanListAdapter(context, activityListener, jsonArray, true);
			
			//添加所有view到container中
			adapter.addViews();
			
			List<View> views = adapter.getItems();
			if (views != null && views.size() > 0) {
				for (int i = 0, length = views.size(); i < length; i++) {
					View view = views.get(i);
					// Inserting at index i keeps the rows in the order the adapter returned them.
					resultListBoxView.addView(view, i);
				}
			}

			// Posted so that the scroll to the top runs after the new rows are laid out. An
			// immediate scrollTo could be overridden by the layout pass.
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 执行翻页请求
	 * 
	 * */
	public void pageRequest() {
		// Guard allows start equal to resultCount.
		if (start <= resultCount) {
			// The loading box and the cleared list show until pagerHandler hides the loading box.
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews(); // 先清空原有内容
			
			// 新开线程装载请求上传数据
			new Thread() {
				public void run() {
					Message message = new Message();
					// 连接并获取服务器端的响应数据
					pullData(message);
					
					pagerHandler.sendMessage(message);
				}
			}.start();
		}
	}
	
	private void popupComfirmDialog() {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		
		// The dialog is created once and reused. Its title and button listeners are set again on
		// every call.
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
		
		TextView pageTitleSpan = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleSpan.setText(this.getResources().getString(R.string.remove_fan_confirm));
		
		TextView cancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(activityListener);
		TextView confirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
	/**
	 * 指定移除谁的粉丝
	 * @param fanId 粉丝的Id
	 * */
	private void removeFan(final String fanId) {
		// The request runs on a worker thread, and the dialog is closed straight away without
		// waiting for the reply. The result arrives later through fanHandler. If the request
		// throws, no message is sent and no toast appears.
		new Thread() {
			public void run() {
				try {
					RemoveFanWS requestMaker = new RemoveFanWS();
					String xmlSource = requestMaker.request(context, fanId);
					
					Message msg = new Message();
					MsgWrapper.wrap(xmlSource, msg);
					fanHandler.sendMessage(msg);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		delComfirmDialogView.cancel();
	}
	
	/**
	 * 执行回复指定会话
	 * 
	 * @param msgType
	 * @param toId
	 * @param msgAnswer
	 * */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
		// Sends with a null second argument and the given type, recipient and text. The result is
		// reported through msgHandler, and nothing is sent to it if the request throws.
		new Thread() {
			public void run() {
				try {
					SendMsgWS requestMaker = new SendMsgWS();
					String xmlSource = requestMaker.request(context, null, msgType, toId, msgAnswer);
					
					Message msg = new Message();
					MsgWrapper.wrap(xmlSource, msg);
					msgHandler.sendMessage(msg);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are routed by view id, so ids from the dialogs and from the adapter's row
			// views all arrive here.
			if (R.id.backBtn == v.getId()) { // 返回
				MyFansActivity.this.back();
			} else if (R.id.removeFan == v.getId()) {
				// The row's tag holds the fan id; it is kept in the fanId field until the user
				// confirms.
				String fanId = v.getTag().toString();
				MyFansActivity.this.fanId = fanId;
				
				MyFansActivity.this.popupComfirmDialog();
			} else if (R.id.delCancel == v.getId()) {
				MyFansActivity.this.delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				MyFansActivity.this.removeFan(MyFansActivity.this.fanId);
			} else if (R.id.answerMsg == v.getId()) { // 回复私信
				String tag = v.getTag().toString();
				// The tag holds the recipient id and a UTF-8-encoded sender name, separated by
				// LesConst.OBJECT_SP. A tag with fewer than two parts makes items[1] throw.
				String[] items = tag.split( LesConst.OBJECT_SP );
				
				View dialogView = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
				
				// The decoded name replaces every "T" in the message_to text, and "#" becomes "@",
				// to form the input hint.
				String fromUser = Utils.decodeUTF8( items[1] );
				commonInpView = (EditText) dialogView.findViewById(R.id.msgInp);
				commonInpView.setHint(MyFansActivity.this.getResources().getString(R.string.message_to).replace("#", "@").replace("T", fromUser));
				
				Button cancelBtn = (Button) dialogView.findViewById(R.id.cancelBtn);
	            cancelBtn.setOnClickListener(activityListener);
				TextView finishBtn = (TextView) dialogView.findViewById(R.id.finishBtn);
				// The recipient id rides on the finish button's tag until finishBtn is clicked.
				finishBtn.setTag( items[0] );
				finishBtn.setOnClickListener(activityListener);

		    	answerMsgDialogView = new CommonDialog(MyFansActivity.this.context, dialogView);
		    	answerMsgDialogView.show();
			} else if (R.id.cancelBtn == v.getId()) {
				if (MyFansActivity.this.answerMsgDialogView != null) {
					MyFansActivity.this.answerMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == v.getId()) { // 回复私信完成
				// The message type is sent as a string.
				String msgType = "" + LesConst.USER_TO_USER;
				String toId = v.getTag().toString();
				EditText inpView = (EditText) MyFansActivity.this.answerMsgDialogView.findViewById(R.id.msgInp);
				String msgAnswer = inpView.getText().toString();
				
				MyFansActivity.this.answerMsgPoster(msgType, toId, msgAnswer);
				
				// 关闭回复窗口
				MyFansActivity.this.answerMsgDialogView.cancel();
			} else if (R.id.prevBtn == v.getId()) { // 上一页
				// Math.max keeps start from going below zero. For example, with pageSize 10, start
				// goes from 20 to 10, or from 5 to 0.
				start = Math.max(start - pageSize, 0);
				
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				// The buttons are changed here for instant feedback. parseResultsPager sets them
				// again once the new page arrives.
				if ((start + pageSize) <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) { // 下一页
				// Clamps start to resultCount so it never runs past the total. With pageSize 10
				// and resultCount 25, start goes 0, 10, then 20, where next is hidden.
				start = Math.min(start + pageSize, resultCount);
				
				if (start + pageSize >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				// Prev is shown as soon as start has moved past the first page.
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				
				pageRequest();
			} else if ( ( R.id.userPhoto == v.getId() ) || ( R.id.userName == v.getId() ) ) {
				// 进入个人首页
				String tag = v.getTag().toString();
				
				// The clicked photo or name carries the user id in its tag; it is passed as
				// "user_id".
				Bundle bundle = new Bundle();
				bundle.putString("user_id", tag);
				
				Intent intent = new Intent(MyFansActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				MyFansActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// 重新刷新当前页即可
				Intent intent = new Intent(MyFansActivity.this, MyFansActivity.class);
				// Refreshing starts a fresh instance of this activity, which fetches again from
				// start 0.
				MyFansActivity.this.startActivity(intent);
			}
		}
		
	};
	
}
