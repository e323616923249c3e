/*
 * Shows the signed-in user's favorited products as a paged grid, fetched from a web service on
 * background threads and delivered to main-thread handlers. onCreate wires the views, then a
 * worker calls pullData and posts the result to respHandler. Later pages go through pageRequest
 * and pagerHandler. Both handlers call listResults to fill the grid and parseResultsPager to lay
 * out the prev/next buttons, and the shared fields start, pageSize and resultCount drive the
 * paging. Deleting a favorite goes through a confirm dialog, then delItem's worker, then
 * delCommentHandler, which drops the matching row view.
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
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyProFavsWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveProFavWS;

public class MyProductFavsActivity extends ActivityBase {
	private final Context context = this;
	private LinearLayout dataResultListBoxView;
	private V7ProductListAdapter dataAdapter;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	/**
	 * Offset of the first item on the current page; the prev and next handlers keep it between 0
	 * and resultCount.
	 */
	private int start = 0;
	/**
	 * Total number of favorites reported by the first-page response; pageRequest and the pager
	 * layout compare start against it.
	 */
	private int resultCount = 0;
	int pageSize = LesConst.TOP_20;
	private ScrollView pageBodyView;

	private LinearLayout loadFailedBoxView;

	private LinearLayout dataLoadingBoxView;

	private ImageView refreshBtnView;
	private LinearLayout guideBoxView;
	private Button exploreBtnView;

	/**
	 * Static, so the measured width is cached once and reused by every instance to size the pager
	 * buttons.
	 */
	private static int windowWidth;
	private Handler respHandler;
	private Handler pagerHandler;
	private TextView loadFailedTextView;
	private ImageView backBtnView;
	private CommonDialog delComfirmDialogView;
	private Handler delCommentHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pro_favs);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		guideBoxView = (LinearLayout) findViewById(R.id.guideBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);

		// Without a login, the login screen opens with a prompt passed as the "tip" extra, and the
		// guide box replaces the spinner. Returning here skips every later view lookup, handler
		// and the data request, so those fields stay null.
		if (!AppConst.userState.isLoggedIn()) {
			Bundle bundle = new Bundle();
			bundle.putString("tip", "请先登录你的帐户");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

			dataLoadingBoxView.setVisibility(View.GONE);
			guideBoxView.setVisibility(View.VISIBLE);
			return;
		}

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

		// Handles the first-page result on the main thread. Failures are checked in order: a
		// non-empty LOGGED_IN value opens login, then ERROR_404 text, then ERROR_500 text, else
		// the connection-unavailable string. Any exception shows the data-unloaded text.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int doneCode = msg.what;
					Bundle bundle = msg.getData();

					if (doneCode == LesConst.YES) {
						// resultCount is set only here, from the first page, so later pages are
						// laid out against that total.
						resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
						String resultStr = bundle.getString(AppConst.RESULT_LIST);
						// An empty first page means the user has no favorites, so the guide box
						// with its explore button is shown instead of a list.
						if (Utils.isNullOrEmpty(resultStr))
							guideBoxView.setVisibility(View.VISIBLE);
						else
							listResults(resultStr);
						parseResultsPager(bundle);
					} else {
						String isLogined = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogined)) {
							Bundle extras = new Bundle();
							extras.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyProductFavsActivity.this, LoginActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								loadFailedTextView.setText(error404);
								loadFailedBoxView.setVisibility(View.VISIBLE);
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(error500)) {
									loadFailedTextView.setText(error500);
									loadFailedBoxView.setVisibility(View.VISIBLE);
								} else {
									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles later pages with the same failure order as respHandler. The difference is that
		// an empty page shows the load-failed box with a short empty-list text instead of the
		// guide box, and resultCount is left unchanged.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int doneCode = msg.what;
					Bundle bundle = msg.getData();

					if (doneCode == LesConst.YES) {
						String resultStr = msg.getData().getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultStr)) {
							loadFailedTextView.setText("哎哟，啥也没有呢~");
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else
							listResults(resultStr);

						parseResultsPager(bundle);
					} else {
						String isLogined = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogined)) {
							Bundle extras = new Bundle();
							extras.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyProductFavsActivity.this, LoginActivity.class);
							intent.putExtras(extras);
							startActivity(intent);
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								loadFailedTextView.setText(error404);
								loadFailedBoxView.setVisibility(View.VISIBLE);
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(error500)) {
									loadFailedTextView.setText(error500);
									loadFailedBoxView.setVisibility(View.VISIBLE);
								} else {
									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// The request runs off the main thread, and the result is handed back through respHandler.
		// The looper is quit before Looper.loop(), so the thread ends after the message is sent.
		class PullThread extends Thread {
			public void run() {
				Looper.prepare();
				Message m = new Message();
				pullData(m);
				respHandler.sendMessage(m);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}
		new PullThread().start();

		// Handles the removal result. On success it scans every row view in dataResultListBoxView
		// for a tag whose string equals the returned "item_id"; if several match, the last one
		// wins. A child with no tag throws, which lands in the catch and shows the data-unloaded
		// toast.
		delCommentHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						String itemId = msg.getData().getString("item_id");
						int totalChildCount = dataResultListBoxView.getChildCount();
						int index = -1;
						for (int i = 0; i < totalChildCount; i++) {
							View child = dataResultListBoxView.getChildAt(i);
							if (
								child.getTag().toString().equals(itemId)
								){
								index = i;
							}
						}
						if (index > -1)
							dataResultListBoxView.removeViewAt(index);
					} else
						Toast.makeText(MyProductFavsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(MyProductFavsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Fetches the page at start with pageSize items synchronously and copies the response into
	 * message via MsgWrapper, so callers must run it off the main thread. If either step throws,
	 * only the trace is printed, and the caller still sends the message as it stands.
	 */
	private void pullData(Message message) {
		try {
			String reSetting = new MyProFavsWS().request(context, start, pageSize);
			MsgWrapper.wrap(reSetting, message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks the pager layout from resultCount, pageSize and start. Example with pageSize 10:
	 * resultCount 15 and start 0 take the first branch, which hides prev and shows a full-width
	 * next labelled with the 5 remaining items. With resultCount 35 and start 10, the second
	 * branch shows both buttons at half width. At start 30, next is hidden because 30 + 10 >= 35,
	 * so prev gets the full width. At one page or fewer, the pager is hidden.
	 */
	private void parseResultsPager(Bundle bundle) {
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		if (pageSize < resultCount && resultCount < pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				// The label gives the count left after the first page, not pageSize.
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
			boolean shouldPrev = true;
			boolean shouldNext = true;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				shouldPrev = false;
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				shouldNext = false;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			if (shouldPrev && shouldNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (shouldPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (shouldNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new adapter on every call, so the grid shows only the rows from resultStr after it
	 * is split on OBJECT_SP. Any earlier page's adapter is replaced.
	 */
	private void listResults(String resultStr) {
		loadFailedBoxView.setVisibility(View.GONE);
		pageBodyView.setVisibility(View.VISIBLE);

		String[] rows = resultStr.split(LesConst.OBJECT_SP);

		dataAdapter = new V7ProductListAdapter(context, activityListener, rootActivityListener, rows, false);

		dataAdapter.addViews();
		dataAdapter.notifyDataSetChanged();
		dataResultListView.setAdapter(dataAdapter);
		dataResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemId;
				// Product cells may carry either a ProductItemListHolder or the bare id as their
				// tag; both yield the id passed as "pro_id".
				if (R.id.shItem == view.getId()) {
					if (view.getTag() instanceof ProductItemListHolder)
						itemId = ((ProductItemListHolder) view.getTag()).itemId;
					else
						itemId = (String) view.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", itemId);
					Intent intent = new Intent(context, ProductActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (R.id.adItem == view.getId()) {
					// Ad cells store a URI string in their tag, which is opened with any app that
					// handles ACTION_VIEW.
					Uri uri = Uri.parse((String) view.getTag());
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					context.startActivity(intent);
				}
			}
		});

		dataResultListBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the spinner, clears the current adapter's views and fetches the page at the current
	 * start on a worker whose result goes to pagerHandler. It needs listResults to have run at
	 * least once, because it calls dataAdapter.removeAllViews().
	 */
	public void pageRequest() {
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);

			dataAdapter.removeAllViews();

			new Thread() {
				public void run() {
					Looper.prepare();
					Message m = new Message();
					pullData(m);
					pagerHandler.sendMessage(m);
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle;
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.exploreBtn == v.getId()) {
				Intent intent = new Intent(MyProductFavsActivity.this, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.prevBtn == v.getId()) {
				// Steps back one page, clamped at 0. The visibility set here is provisional, since
				// parseResultsPager resets the pager when the new page arrives.
				start = Math.max(start - pageSize, 0);
				if (start == 0)
					prevBtnView.setVisibility(View.GONE);
				if (start + pageSize <= resultCount)
					nextBtnView.setVisibility(View.VISIBLE);
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Advances one page but never past resultCount. For example, resultCount 25,
				// pageSize 10 and start 20 give min(30, 25) = 25, which hides next.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount)
					nextBtnView.setVisibility(View.GONE);
				if (start >= pageSize)
					prevBtnView.setVisibility(View.VISIBLE);
				pageRequest();
			} else if (R.id.delBtn == v.getId()) {
				// Delete buttons carry the product id as their tag; the confirm dialog hands it on
				// to delItem.
				String proId = (String) v.getTag();
				popupComfirmDialog(proId);
			} else if (R.id.posterPhoto == v.getId() 
					|| R.id.adderPhoto == v.getId() 
					|| R.id.posterName == v.getId()) {
				// Poster photo, adder photo and poster name views all carry the user id as their
				// tag.
				String userId = v.getTag().toString();
				bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(MyProductFavsActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag encodes the state and id as "on" or "off" followed by the product
					// id. Example: tag "on42" yields id "42", decrements the shown count, swaps to
					// the plain icon and retags the view "off42". The view is updated before
					// favPro is called, so the toggle shows at once.
					String tag = v.getTag().toString();
					String proId = tag.replace("on", "").replace("off", "");
					LinearLayout proExtraBox = (LinearLayout) v.getParent();
					TextView favsCountView = (TextView) proExtraBox.findViewById(R.id.favsCount);
					int favsCount = Utils.toIntValue(favsCountView.getText());
					if (tag.startsWith("on")) {
						favsCountView.setText("" + (--favsCount));
						ImageView favsIcon = (ImageView) v;
						favsIcon.setImageResource(R.drawable.ilove);
						favsIcon.setTag("off" + proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCountView.setText("" + (++favsCount));
						ImageView favsIcon = (ImageView) v;
						favsIcon.setImageResource(R.drawable.ilove_on);
						favsIcon.setTag("on" + proId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a fresh instance of this screen instead of re-running the request
				// in this one.
				Intent intent = new Intent(MyProductFavsActivity.this, MyProductFavsActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * The dialog is built once, with the first inflated layout. Later calls inflate a layout that
	 * goes unused, but the cancel and confirm listeners are set again each time, so confirm acts
	 * on the latest proId.
	 */
	private void popupComfirmDialog(final String proId) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View confirmDlgView = factory.inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null)
			delComfirmDialogView = new CommonDialog(context, confirmDlgView);
		TextView delCancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});
		TextView delConfirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(proId);
			}
		});
		delComfirmDialogView.show();
	}

	/**
	 * Sends the removal request on a worker thread and posts the wrapped response to
	 * delCommentHandler, which removes the row. The dialog is also cancelled here after the thread
	 * starts.
	 */
	public void delItem(final String proId) {
		try {
			new Thread() {
				public void run() {
					String reSetting = new RemoveProFavWS().request(context, proId);
					Message message = new Message();
					MsgWrapper.wrap(reSetting, message);
					delCommentHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		delComfirmDialogView.cancel();
	}

}
