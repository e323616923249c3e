/*
 * Loads the user's browsed items from MyBrowsedItemsWS one page at a time, shows them in a grid
 * and draws a prev/next pager bar under it. onCreate binds the views, builds three handlers and
 * starts a PullThread. That worker calls pullData with the current start and pageSize and posts
 * the wrapped reply to respHandler; later page changes go through pageRequest to pagerHandler
 * instead. Both handlers fill the grid with listResults and redraw the pager with
 * parseResultsPager, which reads the shared fields start, resultCount and pageSize. Deletion runs
 * from popupComfirmDialog to delItem on a worker thread, and then to delCommentHandler.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.V7ProductListAdapter;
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
import com.lanvavio.sh.webservice.endpoint.profile.MyBrowsedItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveProFavWS;

/** 我的浏览记录 */
public class MyBrowseHistoryActivity extends ActivityBase {
	/**
	 * The activity itself, kept so the anonymous listeners, the worker threads and the adapter can
	 * use it as their context.
	 */
	private final Context context = this;

	private ImageView backBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private ScrollView pageBodyView;
	private LinearLayout dataResultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;

	private CommonDialog delComfirmDialogView;

	/**
	 * respHandler takes the first load, pagerHandler takes each page change, and delCommentHandler
	 * takes the reply to a delete.
	 */
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler delCommentHandler;

	private V7ProductListAdapter dataAdapter;

	/**
	 * Offset of the first item on the current page. Only the prev/next clicks change it, and
	 * pullData sends it with each request.
	 */
	private int start = 0;
	/**
	 * Total item count from the first load. It stays 0 until a successful reply with RESULT_COUNT
	 * arrives, and pagerHandler never updates it.
	 */
	private int resultCount = 0;
	int pageSize = LesConst.TOP_20;
	/**
	 * Static, so it is shared by all instances. It is filled on the first pager parse and used as
	 * the full width for one pager button, or halved when both show.
	 */
	private static int windowWidth;// 当前分辨率宽度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_browse_history);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		pageBodyView = (ScrollView) findViewById(R.id.pageBody);
		dataResultListBoxView = (LinearLayout) findViewById(R.id.dataResultListBox);
		dataResultListView = (GridView) findViewById(R.id.resultList);

		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int statusCode = msg.what;
					Bundle msgDatas = msg.getData();

					// The count is stored before parseResultsPager runs, because the pager layout
					// depends on it. An empty list shows the data_empty text in the failure box,
					// hides the refresh button and the list, and still lays out the pager.
					if (statusCode == LesConst.YES) {
						resultCount = Utils.toIntValue(msgDatas
								.getString(AppConst.RESULT_COUNT));
						String resultList = msgDatas
								.getString(AppConst.RESULT_LIST);

						if (Utils.isNullOrEmpty(resultList)) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.data_empty));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							dataResultListBoxView.setVisibility(View.GONE);
						} else {
							listResults(resultList);
						}

						parseResultsPager(msgDatas);
					} else {
						// 判断是否未登录，提醒前往登录
						String isLoggedIn = msgDatas
								.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN value means the server wants a login. This opens
						// LoginActivity with a "tip" extra and returns before any error text is
						// shown.
						if (!Utils.isNullOrEmpty(isLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(
									MyBrowseHistoryActivity.this,
									LoginActivity.class);
							intent.putExtras(bundle);
							MyBrowseHistoryActivity.this.startActivity(intent);
							return;
						}

						// The error texts are checked in a fixed order: 404, then 500, then the
						// generic CONN_NOT_AVAILABLE. The first non-empty one is shown.
						String error404Text = msgDatas
								.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404Text)) {
							loadFailedTextView.setText(error404Text);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}

						String errorText = msgDatas
								.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorText)) {
							loadFailedTextView.setText(errorText);
							loadFailedBoxView.setVisibility(View.VISIBLE);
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

		// Works like respHandler but leaves resultCount alone, so the pager keeps using the total
		// from the first load.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int statusCode = msg.what;
					Bundle msgDatas = msg.getData();

					if (statusCode == LesConst.YES) {
						String resultList = msg.getData().getString(
								AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultList)) {
							loadFailedTextView.setText(getResources()
									.getString(R.string.data_empty));
							loadFailedBoxView.setVisibility(View.VISIBLE);
							dataResultListBoxView.setVisibility(View.GONE);
						} else {
							listResults(resultList);
						}

						parseResultsPager(msgDatas);
					} else {
						String isLoggedIn = msgDatas
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLoggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(
									MyBrowseHistoryActivity.this,
									LoginActivity.class);
							intent.putExtras(bundle);
							MyBrowseHistoryActivity.this.startActivity(intent);
							return;
						}

						String errorText404 = msgDatas
								.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(errorText404)) {
							loadFailedTextView.setText(errorText404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						String error500Text = msgDatas
								.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500Text)) {
							loadFailedTextView.setText(error500Text);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		/** 直接请求数据 */
		Thread pullThread = new PullThread();
		// The request runs on its own thread. Its reply reaches the view code only through
		// respHandler.
		pullThread.start();

		delCommentHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int statusCode = msg.what;
					if (statusCode == LesConst.YES) {
						Bundle msgDatas = msg.getData();
						String deletedItemId = msgDatas.getString("item_id");

						// Does a linear search over the direct children of dataResultListBoxView,
						// comparing each child's tag string with the returned "item_id". If
						// several match, the last one wins; -1 means no match and nothing is
						// removed. A child with no tag throws, and the catch below shows a
						// DATA_UNLOADED toast.
						int deletingIndex = -1;
						int listCount = dataResultListBoxView.getChildCount();
						for (int i = 0; i < listCount; i++) {
							View aListLine = dataResultListBoxView
									.getChildAt(i);
							String tagInfo = aListLine.getTag().toString();
							if (tagInfo.equals(deletedItemId)) {
								deletingIndex = i;
							}
						}

						if (deletingIndex > -1) {
							dataResultListBoxView
									.removeViewAt(deletingIndex);
						}
					} else {
						// Any status other than YES only shows a toast; the list stays as it is.
						Toast.makeText(
								MyBrowseHistoryActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							MyBrowseHistoryActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/** 从网络拉取数据 */
	private void pullData(Message msg) {
		// Blocking call made on the caller's worker thread. MsgWrapper.wrap fills msg from the
		// response string. If the request throws, msg is sent as a fresh Message with what 0 and
		// no data.
		try {
			String result = new MyBrowsedItemsWS().request(context,
					start, pageSize);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 解析分页信息 */
	private void parseResultsPager(Bundle msgDatas) {
		// The window width is read once, the first time this runs, and then reused.
		if (windowWidth == 0)
			windowWidth = Utils.getWindowWidth(MyBrowseHistoryActivity.this);
		// Exactly two pages. Example with pageSize 20 and 35 results: at start 0 only a full-width
		// "下15条" shows; on the second page only "上20条" shows.
		if (pageSize < resultCount && resultCount < (pageSize * 2)) {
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
		} else if (resultCount >= (pageSize * 2)) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			int prevShowed = 1, nextShowed = 1; // 默认显示
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				prevShowed = 0;
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				nextShowed = 0;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if (prevShowed != 0 && nextShowed != 0) {
				prevBtnView.setWidth((int) (windowWidth / 2));
				nextBtnView.setWidth((int) (windowWidth / 2));
			} else {
				if (prevShowed != 0)
					prevBtnView.setWidth(windowWidth);
				if (nextShowed != 0)
					nextBtnView.setWidth(windowWidth);
			}
		} else {
			// When resultCount is no greater than pageSize, everything fits on one page and the
			// bar is hidden.
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/** 展示结果列表 */
	private void listResults(String resultData) {
		// Hides any earlier failure box and shows the scroll body before the list is rebuilt.
		loadFailedBoxView.setVisibility(View.GONE);
		pageBodyView.setVisibility(View.VISIBLE);

		/** 解析列表 */
		String[] resultList = resultData
				.split(LesConst.OBJECT_SP);
		// Each call builds a new adapter over the item strings split on OBJECT_SP, replacing the
		// previous one. Its views are added before it is attached to the grid.
		dataAdapter = new V7ProductListAdapter(
				context, activityListener,
				rootActivityListener, resultList, false);
		dataAdapter.addViews();
		dataAdapter.notifyDataSetChanged();

		dataResultListView.setAdapter(dataAdapter);
		dataResultListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A product cell's tag is either a ProductItemListHolder or the plain id
						// string. Either way the id opens ProductActivity as "pro_id".
						if (R.id.shItem == view.getId()) {
							String item_id = view.getTag() instanceof ProductItemListHolder ? 
											((ProductItemListHolder) view.getTag()).itemId
											: (String) view.getTag();
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", item_id);
							Intent intent = new Intent(context,
									ProductActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else if (R.id.adItem == view.getId()) {
							// An ad cell's tag holds a URI string, which is opened with
							// ACTION_VIEW.
							Uri uri = Uri.parse((String) view.getTag());
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(uri);
							context.startActivity(intent);
						}
					}
				});
		dataResultListBoxView.setVisibility(View.VISIBLE);
	}

	/** 点击分页条的请求数据触发 */
	public void pageRequest() {
		// The next button clamps start to resultCount, so this guard only stops offsets past the
		// total. dataAdapter must already exist, which is true once a non-empty list has been
		// shown.
		if (start > resultCount)
			return;
		
		dataLoadingBoxView.setVisibility(View.VISIBLE);
		dataAdapter.removeAllViews();

		Thread refreshThread = new Thread() {
			public void run() {
				// Prepares a looper, sends the reply, then quits the looper, so loop() returns at
				// once and the thread ends.
				Looper.prepare();
				Message msg = new Message();
				pullData(msg);
				pagerHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		refreshThread.start();
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.prevBtn == view.getId()) {
				// Steps start back by pageSize, with 0 as the floor; for example 20 becomes 0 and
				// prev is hidden. These visibility changes are provisional: parseResultsPager sets
				// them again when the reply arrives.
				start = Math.max(start - pageSize, 0);
				if (start == 0)
					prevBtnView.setVisibility(View.GONE);
				if ((start + pageSize) <= resultCount)
					nextBtnView.setVisibility(View.VISIBLE);
				pageRequest();
			} else if (R.id.nextBtn == view.getId()) {
				// Steps start forward, capped at resultCount. Example with pageSize 20 and 35
				// results: from 0 it moves to 20, next stays visible and prev appears. From 20 it
				// moves to min(40, 35) = 35, which hides next.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount)
					nextBtnView.setVisibility(View.GONE);
				if (start >= pageSize)
					prevBtnView.setVisibility(View.VISIBLE);
				pageRequest();
			} else if (R.id.delBtn == view.getId()) {
				// The delete button's tag carries the item id that the confirmation dialog will
				// send.
				String itemId = (String) view.getTag();
				popupComfirmDialog(itemId);
			} else if (R.id.posterPhoto == view.getId()
					|| R.id.adderPhoto == view.getId()
					|| R.id.posterName == view.getId()) {
				// The avatar and name views carry the user id in their tag, which is passed to
				// UserHomeActivity as "user_id".
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(MyBrowseHistoryActivity.this,
						UserHomeActivity.class);
				intent.putExtras(bundle);
				MyBrowseHistoryActivity.this.startActivity(intent);
			} else if (R.id.favsIcon == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id. Stripping both markers
					// leaves the id, and the prefix gives the current favourite state.
					String signFavWithId = view.getTag().toString();
					String proId = signFavWithId.replace("on", "").replace(
							"off", "");
					// The icon's parent must be a LinearLayout that holds the favsCount text. The
					// count, icon and tag are flipped before favPro is called, so the screen
					// changes without waiting for any result.
					LinearLayout shItemView = (LinearLayout) view
							.getParent();
					TextView favsView = (TextView) shItemView
							.findViewById(R.id.favsCount);
					int favsCount = Utils.toIntValue(favsView.getText());

					/**
					 * 如果已添加到收藏，则更新界面，取消收藏，否则添加收藏
					 */
					if (signFavWithId.startsWith("on")) {
						favsView.setText((--favsCount) + "");
						((ImageView) view)
								.setImageResource(R.drawable.ilove);
						((ImageView) view).setTag("off" + proId);
						favsView.setTextColor(context.getResources()
								.getColor(R.color.middle_grey));
					} else {
						favsView.setText((++favsCount) + "");
						((ImageView) view)
								.setImageResource(R.drawable.ilove_on);
						((ImageView) view).setTag("on" + proId);
						favsView.setTextColor(context.getResources()
								.getColor(R.color.red_letter));
					}
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == view.getId()) {
				// Refresh opens a fresh instance of this activity rather than requesting data
				// again in this one.
				Intent refreshIntent = new Intent(
						MyBrowseHistoryActivity.this,
						MyBrowseHistoryActivity.class);
				MyBrowseHistoryActivity.this.startActivity(refreshIntent);
			}
		}
	};

	private void popupComfirmDialog(final String itemId) {
		LayoutInflater layout = LayoutInflater.from(context);
		View contactView = layout.inflate(R.layout.confirm_del, null);
		// The dialog is built once and reused. Both click listeners are set again on every call,
		// so confirming always uses the itemId from the latest tap.
		if (delComfirmDialogView == null)
			delComfirmDialogView = new CommonDialog(context,
					contactView);
		TextView cancelDelView = (TextView) delComfirmDialogView
				.findViewById(R.id.delCancel);
		cancelDelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});
		TextView confirmDelView = (TextView) delComfirmDialogView
				.findViewById(R.id.delConfirm);
		confirmDelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(itemId);
			}
		});

		delComfirmDialogView.show();
	}

	/** 执行删除操作 */
	public void delItem(final String itemId) {
		// Sends itemId to RemoveProFavWS on a new thread and passes the wrapped status to
		// delCommentHandler, which removes the matching row.
		try {
			Thread t = new Thread() {
				public void run() {
					String statusJson = new RemoveProFavWS().request(
							context, itemId);
					Message msg = new Message();
					MsgWrapper.wrap(statusJson, msg);
					delCommentHandler.sendMessage(msg);
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		delComfirmDialogView.cancel();
	}

	/** 直接拉数据 */
	class PullThread extends Thread {
		/**
		 * Same looper pattern as pageRequest, but the reply goes to respHandler so the first load
		 * also sets resultCount.
		 */
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
