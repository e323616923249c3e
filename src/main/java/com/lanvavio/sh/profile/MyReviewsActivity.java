/*
 * Shows the signed-in user's review history one page at a time, with previous and next buttons and
 * a delete action on each review. At creation, PullThread calls pullData on a worker thread to
 * fetch the page that begins at start, wraps the response into a Message and sends it to
 * respHandler. Page changes go through pageRequest to pagerHandler, and deletions go through
 * removeReview to removeHandler, which then reloads the current page through respHandler. Each
 * handler either fills the list with displayReviews and redraws the pager with parseResultsPager
 * from start and resultCount, or shows a login redirect or an error text. One click listener
 * serves every button, and reviewIdToDel carries the chosen review from its delete icon to the
 * dialog's confirm button.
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
import com.lanvavio.adapter.UserReviewsAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductReviewActivity;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveReplyWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserReviewsWS;

import java.util.ArrayList;

/**
 *  用户评价历史列表界面
 */
public class MyReviewsActivity extends ActivityBase {
	/**
	 * The activity itself, used as the Context for web service calls, the adapter and the dialog.
	 */
	private final Context context = this;
	/**
	 * Offset of the first review on the current page; the prev and next buttons change it, and
	 * pullData sends it as the request offset.
	 */
	private int start = 0;
	/**
	 * Total number of reviews; only respHandler sets it, so paging through pagerHandler keeps the
	 * value from the last full load.
	 */
	private int resultCount = 0;
	/**
	 * Static, so once measured it is shared by later instances; 0 means not yet measured.
	 */
	private static int windowWidth = 0;
	/**
	 * Set when a delete icon is clicked and cleared on cancel; the removeReview thread reads it
	 * after the dialog closes.
	 */
	private String reviewIdToDel = null;

	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout resultsPagerBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout resultListBoxView;
	private Button prevBtnView;
	private Button nextBtnView;

	private Handler respHandler;
	private Handler pagerHandler;
	private Handler removeHandler;
	
	private CommonDialog delComfirmDialogView;


	/**
	 * Dispatches on view id; the item and delete views carry their review id in the view tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();        // 返回上一界面
			}
			else if(R.id.userReviewItem == v.getId()){
				// The tag may hold two values joined by OBJECT_SP; only the first part is passed
				// on as review_id.
				String reviewId = (String) v.getTag();
				if(reviewId.indexOf(LesConst.OBJECT_SP) != -1){
					String[] tmp = reviewId.split(LesConst.OBJECT_SP);
					reviewId = tmp[0];
					String proId = tmp[1];
				}
				Bundle bun = new Bundle();
				bun.putString("review_id", reviewId);
				bun.putString("ref", "pro");
				MyReviewsActivity.this.startActivity(new Intent(MyReviewsActivity.this, ProductReviewActivity.class).putExtras(bun));
			}
			else if(R.id.removeReviewItem == v.getId()){
				reviewIdToDel = (String) v.getTag();
				popupComfirmDialog();
			}
			else if(R.id.delCancel == v.getId()){
				delComfirmDialogView.cancel();
				reviewIdToDel = null;
			}
			else if(R.id.delConfirm == v.getId()){
				// reviewIdToDel is left set here because the worker thread in removeReview reads
				// it after this handler returns.
				delComfirmDialogView.cancel();
				removeReview(reviewIdToDel);
			}
			else if(R.id.prevBtn == v.getId()){
				// Example with pageSize 10: start 20 becomes 10 and prev stays visible; start 5
				// clamps to 0 and prev is hidden.
				start = Math.max((start - pageSize), 0);
				if(start == 0){
					prevBtnView.setVisibility(View.GONE);
				}
				if(start + pageSize <= resultCount){
					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			}
			else if(R.id.nextBtn == v.getId()){
				// Example with pageSize 10 and resultCount 25: start 10 becomes 20, which is below
				// 25, so next stays visible, and prev is shown because 20 >= 10.
				start = Math.min((start + pageSize), resultCount);
				if(start >= resultCount){
					nextBtnView.setVisibility(View.GONE);
				}
				if(start >= pageSize){
					prevBtnView.setVisibility(View.VISIBLE);
				}				
				pageRequest();
			}
			else if(R.id.refreshBtn == v.getId()){
				// Refresh launches a new instance of this activity, which loads again from offset
				// 0 instead of resetting this one.
				MyReviewsActivity.this.startActivity(new Intent(MyReviewsActivity.this, MyReviewsActivity.class));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_reviews);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		/* 主处理器*/
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode = msg.what;
					Bundle bun = msg.getData();
					if(resultCode == LesConst.YES){
						resultCount = Utils.toIntValue(bun.getString(AppConst.RESULT_COUNT));
						String reviewInfo = msg.getData().getString("review_info");
						if(Utils.isNullOrEmpty(reviewInfo)){
							loadFailedTextView.setText("没有评价或找不到更多评价");
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							resultListBoxView.setVisibility(View.GONE);
						}
						else{
							displayReviews(reviewInfo);
						}
						parseResultsPager(bun);
					}
					else{
						// A non-empty LOGGED_IN value in a failed response opens the login screen
						// with a prompt and skips the error display.
						if(!Utils.isNullOrEmpty(bun.getString(LesConst.LOGGED_IN))){
							Bundle bun2 = new Bundle();
							bun2.putString("tip", "请先登录你的帐户");
							MyReviewsActivity.this.startActivity(new Intent(MyReviewsActivity.this, LoginActivity.class).putExtras(bun2));
							return;
						}
						String ss;
						// Error text is chosen in order: the 404 message, then the 500 message,
						// then the generic connection-unavailable string.
						if(!Utils.isNullOrEmpty((ss = bun.getString(LesConst.ERROR_404)))){
							loadFailedTextView.setText(ss);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else if(!Utils.isNullOrEmpty(ss = bun.getString(LesConst.ERROR_500))){
							loadFailedTextView.setText(ss);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else{
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				}
				catch(Exception e){
					// Any exception while reading the response falls back to the data-not-loaded
					// text.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		/* 分页处理器*/
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					resultsInfoBoxView.setVisibility(View.VISIBLE);
					int resultCode = msg.what;
					Bundle bun = msg.getData();
					if(resultCode == LesConst.YES){
						String reviewInfo = bun.getString("review_info");
						if(Utils.isNullOrEmpty(reviewInfo)){
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else{
							displayReviews(reviewInfo);
						}
						parseResultsPager(bun);
					}
					else{
						if(!Utils.isNullOrEmpty(bun.getString(LesConst.LOGGED_IN))){
							Bundle bun2 = new Bundle();
							bun2.putString("tip", "请先登录你的帐户");
							MyReviewsActivity.this.startActivity(new Intent(MyReviewsActivity.this, LoginActivity.class).putExtras(bun2));
							return;
						}
						String ss;
						if(!Utils.isNullOrEmpty((ss = bun.getString(LesConst.ERROR_404)))){
							loadFailedTextView.setText(ss);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else if(!Utils.isNullOrEmpty(ss = bun.getString(LesConst.ERROR_500))){
							loadFailedTextView.setText(ss);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						else{
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				}
				catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		/* 删除反馈处理器*/
		removeHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					int resultCode = msg.what;
					Bundle bun = msg.getData();
					if(resultCode == LesConst.YES){
						Toast.makeText(MyReviewsActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						reloadCurrentPage();
					}
					else{
						if(!Utils.isNullOrEmpty(bun.getString(LesConst.LOGGED_IN))){
							Bundle bun2 = new Bundle();
							bun2.putString("tip", "请先登录你的帐户");
							MyReviewsActivity.this.startActivity(new Intent(MyReviewsActivity.this, LoginActivity.class).putExtras(bun2));
							return;
						}
						String ss;
						if(!Utils.isNullOrEmpty((ss = bun.getString(LesConst.ERROR_404)))){
							Toast.makeText(MyReviewsActivity.this, ss, Toast.LENGTH_SHORT).show();
						}
						else if(!Utils.isNullOrEmpty((ss = bun.getString(LesConst.ERROR_500)))){
							Toast.makeText(MyReviewsActivity.this, ss, Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(MyReviewsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(Exception e){
					Toast.makeText(MyReviewsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		new PullThread().start();
	}

	/**
	 * 从服务端获取单页数据
	 * 
	 * @param msg
	 */
	private void pullData(Message msg){
		// If the request or wrapping throws, the exception is only printed; the caller still sends
		// the Message as it was created, so the handlers receive a Message that holds no response
		// data.
		try {
			String response = (new ShowUserReviewsWS()).request(context, start, LesConst.COMMON_PAGE_SIZE);
			MsgWrapper.wrap(response, msg);
		}
		catch (Exception e) {
			try {
				e.printStackTrace();
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 解析分页信息并绘制到界面上
	 */
	private void parseResultsPager(Bundle bun){
		// 获取窗口宽度
		if(windowWidth == 0){
			// Measured once; the pager buttons are sized to the full width or to half of it.
			windowWidth = Utils.getWindowWidth(this);
		}
	
		/* 仅显示下N条下拉按钮的情况*/
		if((pageSize < resultCount && resultCount < (pageSize * 2))){
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if(start == 0){
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount-pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			}
			else{
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		}
	
		/* 需要显示下N条和上N条按钮的情况*/
		else if(resultCount >= (pageSize * 2)){
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean isPrevShow = false;
			boolean isNextShow = false;
	
			if(start == 0){
				prevBtnView.setVisibility(View.GONE);
			}
			else{
				isPrevShow = true;
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if(start + pageSize >= resultCount){
				nextBtnView.setVisibility(View.GONE);
			}
			else{
				isNextShow = true;
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			if(isPrevShow && isNextShow){
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			}
			else if(isPrevShow){
				prevBtnView.setWidth(windowWidth);
			}
			else if(isNextShow){
				nextBtnView.setWidth(windowWidth);
			}
		}
		else{
			// Reached when resultCount is at most pageSize, so everything fits on one page and no
			// pager is shown.
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示评价列表
	 * 
	 * @param reviewInfo
	 */
	private void displayReviews(String reviewInfo) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		// The old views are removed first so that pages don't pile up in the list.
		resultListBoxView.removeAllViews();
		// Splitting gives one string per review; the adapter builds their views and is given
		// activityListener, so the item and delete clicks reach the shared listener.
		String[] singleInfo = reviewInfo.split(LesConst.OBJECT_SP);    // 拆解出包含评论的数组
		if(singleInfo == null) return;
		UserReviewsAdapter adpt = new UserReviewsAdapter(context, activityListener, singleInfo, true);
		ArrayList<View> resultViews = adpt.getViews();
		if(resultViews != null && resultViews.size() > 0){
			for(int i = 0; i < resultViews.size(); i++){
				View singleView = resultViews.get(i);
				resultListBoxView.addView(singleView, i);
			}
		}
		// Posted so the scroll runs after the new children are laid out; scrolling at once would
		// act on the old content.
		resultsInfoBoxView.post(new Runnable(){
			@Override
			public void run() {
				resultsInfoBoxView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * 重新加载当前页面
	 */
	private void reloadCurrentPage(){
		// Fetches again at the current start on a worker thread and sends the result to
		// respHandler, the same path as the first load.
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 根据start请求页面
	 */
	public void pageRequest(){
		// No request is made once start is past the total; otherwise the list is hidden behind the
		// loading box until pagerHandler shows it again.
		if(start > resultCount) return;

		dataLoadingBoxView.setVisibility(View.VISIBLE);
		resultsInfoBoxView.setVisibility(View.GONE);
		resultListBoxView.removeAllViews();

		// The network call runs on a worker thread because Android rejects network access on the
		// main thread; the Handler returns the result to the UI thread.
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg);
				pagerHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 弹出删除确认对话框
	 */
	private void popupComfirmDialog(){
		// A layout is inflated on each call but used only when the dialog is first built; later
		// calls reuse the dialog and set its title and listeners again.
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.confirm_del, null);
	
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(context, view);
		}
		TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText("你真的要删除这个评论吗？");
		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);
		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(activityListener);
		delComfirmDialogView.show();
	}

	/**
	 * Sends the delete request for the chosen review on a worker thread; if it throws, the error
	 * is only printed, no message reaches removeHandler and the user sees no toast.
	 */
	private void removeReview(final String id){
		new Thread(){
			@Override
			public void run() {
				try{
					String response = (new RemoveReplyWS()).request(context, reviewIdToDel);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					removeHandler.sendMessage(msg);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Started once from onCreate for the first load, which delivers its result to respHandler.
	 */
	class PullThread extends Thread{
		@Override
		public void run(){
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

}
