package com.lanvavio.sh.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.UserReviewsAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductReviewActivity;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserReviewsWS;

import java.util.ArrayList;

/**
 * User reviews activity
 */
public class ReviewListActivity extends ActivityBase
{

	// request handler
	private Handler respHandler;

	// request handler
	private Handler moreReviewsHandler;

	// current activity
	private final Context context = this;

	// for user reviews
	private long userId;

	// for user name
	private String userName;

	// back button
	private ImageView backBtnView;

	// page title
	private TextView pageTitleView;

	// refresh btn
	private ImageView refreshBtnView;

	// data loading box view
	private LinearLayout dataLoadingBoxView;

	// activity loading failed box view
	private LinearLayout loadFailedBoxView;

	// activity loading failed text
	private TextView loadFailedTextView;

	// review list wrapper view
	private ScrollView reviewListWrapperView;

	// review list box view
	private LinearLayout reviewListBoxView;

	// more reviews btn
	private Button moreReviewsBtnView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The activity reads its extras, finds its views, builds both handlers and starts the
		// first page load.
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.activity_user_review_list);

		// get params passed
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// An absent or unparsable user_id falls back to 0, and without extras userId stays 0
			// and userName null.
			userId = Utils.toLongValue(extras.getString("user_id"), 0);
			userName = extras.getString("user_name");
		}

		// prepare ui component
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// page title
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// A null userName is concatenated as the text "null".
		pageTitleView.setText(userName + "的评价");

		// prepare ui component
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);

		// prepare ui component
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		// refresh btn
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// get ui component
		reviewListWrapperView = (ScrollView) findViewById(R.id.reviewListWrapper);
		reviewListBoxView = (LinearLayout) findViewById(R.id.reviewListBox);

		// pull more reviews
		moreReviewsBtnView = (Button) findViewById(R.id.moreReviewsBtn);
		moreReviewsBtnView.setOnClickListener(activityListener);

		// init request handler
		respHandler = new MessageHandler()
		{
			// respHandler is assigned before PullThread starts below, because run() posts straight
			// to it.
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// hide data loading view
					dataLoadingBoxView.setVisibility(LinearLayout.GONE);

					// Only LesConst.YES counts as success. On failure the 404 text wins over the
					// 500 text, and the connection message is the fallback.
					if (msg.what == LesConst.YES)
					{
						// review info found
						String reviewInfo = msg.getData().getString("review_info");
						// An empty first page also hides the refresh button, so the failed box
						// shows only the text.
						if (Utils.isNullOrEmpty(reviewInfo))
						{
							// empty result
							loadFailedTextView.setText("没有评价或找不到更多评价");
							loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);

							// hide refresh btn view
							refreshBtnView.setVisibility(ImageView.GONE);
						} else
						{
							// prepare to show reviews
							displayReviews(reviewInfo);
						}

					} else
					{
						// error found 404/500
						String error404 = msg.getData().getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404))
						{
							// set load failed text
							loadFailedTextView.setText(error404);
							loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
							// Returning here skips the 500 and connection fallbacks.
							return;
						}

						// 500
						String error500 = msg.getData().getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500))
						{
							// set load failed text
							loadFailedTextView.setText(error500);
							loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
							return;
						}

						// connection failure
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
					}

				} catch (Exception e)
				{
					// Any exception while rendering shows the generic failure text; the loading
					// box is already hidden by then.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
				}
			}
		};

		// pull data
		new ReviewListActivity.PullThread().start();

		// init request handler
		moreReviewsHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// the more button accepts a new tap once this page is handled
				moreReviewsBtnView.setEnabled(true);
				try
				{
					// A failed page only toasts, leaving the list and the more button as they are.
					if (msg.what == LesConst.YES)
					{
						// review info found
						String reviewInfo = msg.getData().getString("review_info");
						// The button tag holds the offset of the last page shown, and a null tag
						// reads as 0. It advances only when a non-empty page arrives, so a failed
						// fetch can be retried at the same offset. With a page size of 10: tag 0,
						// a request at offset 10, then tag 10.
						if (!Utils.isNullOrEmpty(reviewInfo))
						{
							// get current pos
							int pos = Utils.toIntValue(moreReviewsBtnView.getTag(), 0) + LesConst.COMMON_PAGE_SIZE;
							// update pos
							moreReviewsBtnView.setTag(pos);

							// prepare to show reviews
							displayReviews(reviewInfo);
						} else
						{
							// empty found
							moreReviewsBtnView.setVisibility(Button.GONE);
						}

					} else
					{
						Toast.makeText(ReviewListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e)
				{
					Toast.makeText(ReviewListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * pull data
	 * 
	 * @param message
	 */
	private void pullData(Message message)
	{
		try
		{
			// request data
			MsgWrapper.wrap(new ShowUserReviewsWS().request(context, userId, 0, LesConst.COMMON_PAGE_SIZE), message);
		} catch (Exception e)
		{
			// On exception the message goes out unfilled, and the handler judges it by its what
			// value.
			e.printStackTrace();
		}
	}

	/**
	 * indicator activity listener
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtn == v.getId())
			{
				back();
			} else if (R.id.moreReviewsBtn == v.getId())
			{
				pullReviews();
			} else if (R.id.userReviewItem == v.getId())
			{
				// get tag
				String tag = (String) v.getTag();
				// params passed
				Bundle window = new Bundle();
				// The clicked item's tag is passed on as the review id.
				window.putString("review_id", tag);
				window.putString("ref", "pro");

				// view review page
				Intent reviewWindow = new Intent(ReviewListActivity.this, ProductReviewActivity.class);
				reviewWindow.putExtras(window);
				startActivity(reviewWindow);
			} else if (R.id.refreshBtn == v.getId())
			{
				// refresh user review list activity
				Bundle window = new Bundle();
				// Refresh starts a new instance with the same extras. userId is passed as a
				// decimal string so toLongValue can read it back.
				window.putString("user_id", "" + userId);
				window.putString("user_name", "" + userName);
				Intent reviewsWindow = new Intent(ReviewListActivity.this, ReviewListActivity.class);
				reviewsWindow.putExtras(window);
				startActivity(reviewsWindow);
			}

		}
	};

	/**
	 * Background thread for pulling data
	 */
	class PullThread extends Thread
	{
		@Override
		public void run()
		{
			// send message to handler
			Message message = new Message();
			// pull data
			pullData(message);
			// send message to handler
			respHandler.sendMessage(message);
		}
	}

	/**
	 * display reviews
	 * 
	 * @param reviewsInfo
	 */
	private void displayReviews(String reviewsInfo)
	{
		// show review list view
		reviewListWrapperView.setVisibility(ScrollView.VISIBLE);
		// hide info message box
		loadFailedBoxView.setVisibility(LinearLayout.GONE);

		// reviews splitted
		String[] reviews = reviewsInfo.split(LesConst.OBJECT_SP);
		if (reviews == null)
		{
			return;
		}

		// prepare
		UserReviewsAdapter reviewsAdapter = new UserReviewsAdapter(context, activityListener, reviews, false);

		// display
		ArrayList<View> reviewViews = reviewsAdapter.getViews();
		if (reviewViews != null && reviewViews.size() > 0)
		{
			// Inserting from the current child count appends each page below the rows already
			// shown.
			int pos = reviewListBoxView.getChildCount();
			for (int s = 0; s < reviewViews.size(); s++)
			{
				reviewListBoxView.addView(reviewViews.get(s), pos + s);
			}
		}
	}

	/**
	 * pull more reviews
	 */
	private void pullReviews()
	{
		// get current pos
		final int pos = Utils.toIntValue(moreReviewsBtnView.getTag(), 0);

		// one page request at a time
		moreReviewsBtnView.setEnabled(false);

		// start new thread
		try
		{
			// This requests the page after the tag offset; the tag itself moves only in
			// moreReviewsHandler.
			new Thread()
			{
				@Override
				public void run()
				{
					// request data
					String dataUrl = new ShowUserReviewsWS().request(context, userId, pos + LesConst.COMMON_PAGE_SIZE,
							LesConst.COMMON_PAGE_SIZE);

					// message
					Message message = new Message();
					MsgWrapper.wrap(dataUrl, message);
					// send to handler
					moreReviewsHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e)
		{
			moreReviewsBtnView.setEnabled(true);
			e.printStackTrace();
		}
	}

}
