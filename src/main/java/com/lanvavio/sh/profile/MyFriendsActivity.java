/*
 * Shows the user's friend list one page at a time and lets the user open a friend's home page,
 * send a private message or remove a friend. onCreate binds the views, builds four handlers and
 * starts PullThread. Each network call runs on its own thread, wraps the response into a Message
 * and posts it to a handler, and only the handlers update views. The fields start and resultCount
 * hold the paging state: start is the offset sent to MyFriendsWS and is moved by the prev and next
 * buttons, and resultCount is refreshed from each page response. One click listener serves the
 * activity buttons, the list rows and both dialogs, and it picks its branch by view id.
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
import com.lanvavio.adapter.JsonFriendListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyFriendsWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveFriendWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.util.List;

import org.json.JSONArray;

public class MyFriendsActivity extends ActivityBase {

	/**
	 * Static, so one measured width is shared by every instance; parseResultsPager measures it
	 * only while it is still 0.
	 */
	private static int windowWidth;

	private final Context context = this;

	private ImageView backBtnView;

	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;

	/**
	 * Offset of the first record on the current page, sent to MyFriendsWS together with pageSize;
	 * reloadCurrentPage resets it to 0.
	 */
	private int start = 0;
	/**
	 * Total record count from the last successful response; the pager layout and the prev and next
	 * clamps compare start against it.
	 */
	private int resultCount = 0;
	private JsonFriendListAdapter adapter;

	/**
	 * Set from the remove button's tag when the confirm dialog opens and read when delConfirm is
	 * clicked, which links the two separate clicks.
	 */
	private String friendId = null;
	private CommonDialog delComfirmDialogView, answerMsgDialogView;

	private Handler pagerHandler;
	private Handler respHandler;
	private Handler msgHandler;
	private Handler friendHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_friends);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) this
				.findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) this.findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);

		resultsPagerBoxView = (LinearLayout) this
				.findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) this.findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) this.findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		// Handles the first load and reloads. On failure the bundle is checked in a fixed order. A
		// login flag sends the user to LoginActivity with a tip extra. Otherwise a 404 text is
		// toasted, then a 500 text. Only when none of these is present does the failure box show
		// the connection message. Any exception while rendering shows the data-unloaded message
		// instead.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int status = msg.what;
					final Bundle bundle = msg.getData();

					if (status == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);

					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(MyFriendsActivity.this, LoginActivity.class);
							i.putExtras(tipBundle);
							MyFriendsActivity.this.startActivity(i);
							return;
						}

						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFriendsActivity.this, error404, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFriendsActivity.this, error500, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Same handling as respHandler, but pageRequest feeds it after the prev or next button
		// changes the page.
		pagerHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int status = msg.what;
					final Bundle bundle = msg.getData();

					if (status == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);

					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(MyFriendsActivity.this, LoginActivity.class);
							i.putExtras(tipBundle);
							MyFriendsActivity.this.startActivity(i);
							return;
						}

						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFriendsActivity.this, error404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFriendsActivity.this, error500, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Started before msgHandler and friendHandler are built; the load thread posts only to
		// respHandler, which already exists at this point.
		new PullThread().start();

		// Reports the result of a private message. Unlike the list handlers, it only shows toasts
		// and never touches the failure box.
		msgHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle bundle = msg.getData();

					if (status == LesConst.YES) {
						Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();

					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(MyFriendsActivity.this, LoginActivity.class);
							i.putExtras(tipBundle);
							MyFriendsActivity.this.startActivity(i);
							return;
						}

						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFriendsActivity.this, error404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFriendsActivity.this, error500, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		/*
		 * 好友Handler
		 */
		friendHandler = new MessageHandler() {

			// On success it toasts and reloads the list from offset 0, so the removed friend drops
			// out. Errors follow the same order as the other handlers: login, then 404, then 500.
			@Override
			public void handleMessage(Message msg) {
				try {

					int status = msg.what;
					final Bundle bundle = msg.getData();

					if (status == LesConst.YES) {
						Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.FRIEND_REMOVED), Toast.LENGTH_SHORT).show();
						reloadCurrentPage();

					} else {
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							Bundle tipBundle = new Bundle();
							tipBundle.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(MyFriendsActivity.this, LoginActivity.class);
							i.putExtras(tipBundle);
							MyFriendsActivity.this.startActivity(i);
							return;
						}

						String error404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(MyFriendsActivity.this, error404, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyFriendsActivity.this, error500, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(MyFriendsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs the initial fetch off the UI thread and posts the filled Message to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/*
	 * 向接口转发请求
	 */
	private void pullData(Message msg) {
		// Fills msg from MyFriendsWS for the current start and pageSize. If the request or
		// wrapping throws, the trace is printed and the caller still sends msg as it stands.
		try {
			MyFriendsWS ws = new MyFriendsWS();
			String response = ws.request(context, start, pageSize);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches from offset 0 rather than from the current start and hands the Message to
	 * respHandler, so after a removal the list returns to the first page.
	 */
	private void reloadCurrentPage() {
		start = 0;
		/*
		 * 查询操作通过线程实现异步方式
		 */
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sets resultCount first so that parseResultsPager, which runs right after, sees the new
	 * total; the old rows are cleared before the new ones are added.
	 */
	private void readResults(Bundle bundle) {

		/* 获取数据总量 */
		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));

		// 清空结果集VIEW
		resultListBoxView.removeAllViews();

		String resultListString = bundle.getString(AppConst.RESULT_LIST);

		// A missing list key counts as no friends: the failure box shows that text and the refresh
		// button is hidden.
		if (resultListString != null) {
			listResults(resultListString);

		} else {
			loadFailedTextView.setText("没有好友或找不到更多好友");
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks one of three pager layouts from pageSize and resultCount. With pageSize 10 and
	 * resultCount 15 it uses the two-page layout: page one shows only a full-width next button
	 * labelled with the 5 remaining records, and page two shows only a prev button. resultCount 25
	 * gives the general layout, and resultCount 10 or less hides the pager.
	 */
	private void parseResultsPager(Bundle bundle) {

		// Measured here rather than in onCreate, and kept in the static field for later pages and
		// instances.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}

		/*
		 * 如果每页显示记录数小于总结果数，但总结果数小于每页显示记录数的2倍，
		 * 则分页样式视为模式2
		 */
		if (pageSize < resultCount && resultCount < pageSize * 2) {

			resultsPagerBoxView.setVisibility(View.VISIBLE);

			// This layout has only two pages, so start is either 0 or past the first page, and
			// exactly one button is shown at full width.
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				String pageSlot = "下" + (resultCount - pageSize) + "条";
				nextBtnView.setText(pageSlot);
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);

			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				String pageSlot = "上" + pageSize + "条";
				prevBtnView.setText(pageSlot);
				nextBtnView.setVisibility(View.GONE);
			}
		}

		/*
		 * 分页样式（模式1）
		 */
		else if (resultCount >= pageSize * 2) {

			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean prevBtnVisible, nextBtnVisible;
			if (start == 0) {
				prevBtnVisible = false;
				prevBtnView.setVisibility(View.GONE);

			} else {
				prevBtnVisible = true;
				prevBtnView.setVisibility(View.VISIBLE);
				String pageSlot = "上" + pageSize + "条";
				prevBtnView.setText(pageSlot);
			}

			// Next stays visible while another page lies beyond the current one. For example,
			// pageSize 10 and resultCount 25 gives start 0, 10, 20.
			if (start + pageSize >= resultCount) {
				nextBtnVisible = false;
				nextBtnView.setVisibility(View.GONE);

			} else {
				nextBtnVisible = true;
				nextBtnView.setVisibility(View.VISIBLE);
				String pageSlot = "下" + pageSize + "条";
				nextBtnView.setText(pageSlot);
			}

			// With pageSize 10, resultCount 25 and start 10, both buttons show at half width each.
			// At start 20 only prev shows, at full width.
			if (prevBtnVisible && nextBtnVisible) {
				/*
				 * 左右各占用宽度的50%
				 */
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);

			} else if (prevBtnVisible && !nextBtnVisible) {
				/*
				 * 当可见时，prevBtnView的width设置为与屏幕窗宽等宽
				 */
				prevBtnView.setWidth(windowWidth);

			} else if (!prevBtnVisible && nextBtnVisible) {
				/*
				 * 当可见时，nextBtnView的width设置为与屏幕窗宽等宽
				 */
				nextBtnView.setWidth(windowWidth);
			}

		}
		/*
		 * 如果每页显示记录数大于等于总结果数，则隐藏分页样式
		 */
		else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the list box and hides the failure box before parsing, so even an empty string clears
	 * an earlier failure message.
	 */
	private void listResults(String resultSetString) {

		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		if (Utils.isNullOrEmpty(resultSetString))
			return;

		try {

			JSONArray resultSetArr = new JSONArray(resultSetString);

			// The adapter receives activityListener; onClick has branches for row ids such as
			// removeFriend, answerMsg, userPhoto and userName, and reads their tags.
			adapter = new JsonFriendListAdapter(context, activityListener,
					resultSetArr);
			adapter.addViews();

			List<View> views = adapter.getItems();

			if (views != null && views.size() > 0) {

				// Each row is inserted at index i, so the rows keep the order of the JSON array.
				for (int i = 0; i < views.size(); i++) {
					View view = views.get(i);
					resultListBoxView.addView(view, i);
				}
			}

			/*
			 * 初始化自动滚动到顶部
			 */
			resultsInfoBoxView.post(new Runnable() {
				@Override
				public void run() {
					// Posted instead of called directly, so the scroll runs after the new rows are
					// laid out and each page starts at the top.
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Called after a prev or next click has already moved start. It shows the loading box and
	 * clears the rows at once, then fetches on a worker thread and posts to pagerHandler. The
	 * guard skips the request once start has passed resultCount.
	 */
	public void pageRequest() {

		if (start <= resultCount) {

			dataLoadingBoxView.setVisibility(View.VISIBLE);

			resultListBoxView.removeAllViews();

			/*
			 * 查询操作通过线程实现异步方式
			 */
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.removeFriend == v.getId()) {

				// The row tag holds the friend id. It is kept in friendId because the confirm
				// button arrives as a separate click.
				friendId = v.getTag().toString();
				popupComfirmDialog();

			} else if (R.id.delCancel == v.getId()) {

				delComfirmDialogView.cancel();

			} else if (R.id.delConfirm == v.getId()) {

				removeFriend(friendId);

			} else if (R.id.answerMsg == v.getId()) {

				// The tag is split on LesConst.OBJECT_SP. The first part is the recipient id,
				// which is stored on the send button's tag. The second is a UTF-8-encoded user
				// name, used only in the hint.
				String value = v.getTag().toString();
				String tags[] = value.split(LesConst.OBJECT_SP);

				LayoutInflater inp = LayoutInflater.from(context);
				View view = inp.inflate(R.layout.msg_answer_box, null);

				String userName = Utils.decodeUTF8(tags[1]);

				commonInpView = (EditText) view.findViewById(R.id.msgInp);
				String hint = getResources().getString(R.string.message_to);
				// String.replace swaps every "#" for "@" and every "T" for the decoded name in the
				// message_to text.
				hint = hint.replace("#", "@");
				hint = hint.replace("T", userName);
				commonInpView.setHint(hint);

				Button cancelBtnView = (Button) view.findViewById(R.id.cancelBtn);
				cancelBtnView.setOnClickListener(activityListener);

				Button finishBtnView = (Button) view.findViewById(R.id.finishBtn);
				finishBtnView.setTag(tags[0]);
				finishBtnView.setOnClickListener(activityListener);

				// Each answer click builds a new dialog, so answerMsgDialogView refers to the
				// latest one, which cancelBtn and finishBtn act on.
				answerMsgDialogView = new CommonDialog(context, view);
				answerMsgDialogView.show();

			} else if (R.id.cancelBtn == v.getId()) {

				answerMsgDialogView.cancel();

			} else if (R.id.finishBtn == v.getId()) {

				String toId = v.getTag().toString();
				// Reads the text from the current dialog. An empty message toasts a prompt and
				// leaves the dialog open. Otherwise the post starts in the background and the
				// dialog closes without waiting for the reply.
				EditText msgInpView = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String msgAnswer = msgInpView.getText().toString();

				if (Utils.isNullOrEmpty(msgAnswer)) {
					Toast.makeText(MyFriendsActivity.this, "请输入私信内容", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				answerMsgPoster("" + LesConst.USER_TO_USER, toId, msgAnswer);
				answerMsgDialogView.cancel();

			} else if (R.id.prevBtn == v.getId()) {

				// With pageSize 10 and start 10, start moves to 0 and prev is hidden; max keeps
				// start from going negative. These visibility changes last only until pagerHandler
				// lays out the pager again from the response.
				start = Math.max(start - pageSize, 0);

				if (start == 0)
					prevBtnView.setVisibility(View.GONE);

				int nextIndex = start + pageSize;
				if (nextIndex <= resultCount)
					nextBtnView.setVisibility(View.VISIBLE);

				pageRequest();

			} else if (R.id.nextBtn == v.getId()) {

				// With pageSize 10, resultCount 25 and start 10, start moves to 20. min caps start
				// at resultCount, so pageRequest's check start <= resultCount still passes.
				start = Math.min(start + pageSize, resultCount);

				if (start >= resultCount)
					nextBtnView.setVisibility(View.GONE);

				if (start >= pageSize)
					prevBtnView.setVisibility(View.VISIBLE);

				pageRequest();

			} else if (R.id.userPhoto == v.getId()
					|| R.id.userName == v.getId()) {

				// The photo or name tag carries the user id, which is passed to UserHomeActivity
				// as user_id.
				String userId = v.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);

				Intent intent = new Intent(MyFriendsActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);

				MyFriendsActivity.this.startActivity(intent);

			} else if (R.id.refreshBtn == v.getId()) {

				// Refresh launches this activity again through an Intent rather than calling
				// pullData.
				Intent intent = new Intent(MyFriendsActivity.this, MyFriendsActivity.class);
				MyFriendsActivity.this.startActivity(intent);
			}
		}
	};

	/*
	 * 删除好友确认框
	 */
	private void popupComfirmDialog() {
		// The dialog is created once, from the first inflated layout, and then reused. Each call
		// sets the title and the cancel and confirm listeners again before showing it.
		LayoutInflater inp = LayoutInflater.from(context);
		View view = inp.inflate(R.layout.confirm_del, null);

		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}

		TextView tipTextView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);

		String title = getResources().getString(R.string.remove_friend_confirm);
		tipTextView.setText(title);

		TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(activityListener);

		TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(activityListener);

		delComfirmDialogView.show();
	}

	/*
	 * 删除好友方法
	 */
	private void removeFriend(final String friendId) {
		// Removal runs on a worker thread and reports through friendHandler. The confirm dialog
		// closes at once, before the response arrives.
		new Thread() {
			public void run() {
				try {
					RemoveFriendWS ws = new RemoveFriendWS();
					String response = ws.request(context, friendId);

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);

					friendHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		delComfirmDialogView.cancel();
	}

	public void answerMsgPoster(final String msgType, final String toId,
			final String content) {

		// Sends null as the second argument, followed by the given type, recipient id and text;
		// msgHandler shows the outcome as a toast.
		new Thread() {
			public void run() {
				try {
					SendMsgWS ws = new SendMsgWS();
					String response = ws.request(context, null, msgType, toId, content);

					Message msg = new Message();
					MsgWrapper.wrap(response, msg);

					msgHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
