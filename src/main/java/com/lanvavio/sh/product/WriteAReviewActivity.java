/*
 * Collects a star rating and review text for one product and posts them through WriteAReviewWS on
 * a background thread. onCreate reads the product id, name and review type from the launching
 * intent, wires the stars and the back and finish buttons to one shared click listener, and builds
 * reviewHandler. A tapped star stores its score in the tag of reviewRatingView, where submitReview
 * later reads it. On success the handler opens ProductActivity with the new review's id.
 */
package com.lanvavio.sh.product;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.WriteAReviewWS;

public class WriteAReviewActivity extends ActivityBase {
	private final Context context = this;
	
	/**
	 * Parsed from the "pro_id" string extra with 0 as the fallback given to Utils.toLongValue; it
	 * is sent with the review and handed back to ProductActivity.
	 */
	private long proId = 0;
	private String proName = null;
	private String reviewType = null;

	private ImageView backBtnView;
	private TextView finishBtnView;

	private TextView reviewRatingView;
	private LinearLayout reviewRatingBoxView;

	private TextView ratingTipView;

	private EditText reviewInpView;

	public ProgressDialog progressDialog;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.finishBtn == v.getId()) {
				submitReview();
			} else if (R.id.reviewRatingGreyBtn1 == v.getId()
					|| R.id.reviewRatingGreyBtn2 == v.getId()
					|| R.id.reviewRatingGreyBtn3 == v.getId()
					|| R.id.reviewRatingGreyBtn4 == v.getId()
					|| R.id.reviewRatingGreyBtn5 == v.getId()) {
				// Each star's tag carries its score, so tapping the star tagged 3 writes "3" into
				// reviewRatingView's tag, the only place the chosen rating is kept.
				int newScore = Utils.toIntValue(v.getTag().toString());
				reviewRatingView.setTag("" + newScore);

				String rTip = reviewTip(newScore); 
				if (Utils.isNullOrEmpty(rTip)) {
					ratingTipView.setText(R.string.rating_hint);
				} else {
					ratingTipView.setText(rTip);
				}

				int childCount = reviewRatingBoxView.getChildCount();
				// Children are recoloured by position: with newScore 3, tagged children at indexes
				// 0, 1 and 2 turn yellow and the rest grey, so the stars must sit in score order
				// from the first child.
				for (int i = 0; i < childCount; i++) {
					View view = reviewRatingBoxView.getChildAt(i);
					if (Utils.toIntValue(view.getTag()) > 0) {
						if (i < newScore) {
							((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.stars_yel));
						} else {
							((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.stars_grey));
						}
					}
				}
			}
		}
	};

	private Handler reviewHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_write_a_review);

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			proId = Utils.toLongValue(activityIntent.getStringExtra("pro_id"), 0);
			proName = Utils.toStringValue(activityIntent.getStringExtra("pro_name"), null);
			reviewType = Utils.toStringValue(activityIntent.getStringExtra("review_type"), null);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		reviewRatingView = (TextView) findViewById(R.id.reviewRating);

		reviewRatingBoxView = (LinearLayout) findViewById(R.id.reviewRatingBox);
		// Only children whose tag converts to a positive number count as stars and get the click
		// listener; other children in the box get none.
		int childCount = reviewRatingBoxView.getChildCount();
		for(int i = 0; i < childCount; i++) {
			View view = reviewRatingBoxView.getChildAt(i);
			if (Utils.toIntValue(view.getTag()) > 0) {
				view.setOnClickListener(activityListener);
			}
		}

		ratingTipView = (TextView) findViewById(R.id.ratingTip);

		reviewInpView = (EditText) findViewById(R.id.reviewInp);

		// Receives the wrapped reply sent from the thread in submitReview; msg.what says whether
		// the call succeeded, and the data bundle holds the inserted id or the login state.
		reviewHandler = new MessageHandler() {
			@Override  
			public void handleMessage(Message msg) {
				try {
					// Dismissed before anything else so the dialog closes on every outcome,
					// including the failure toast in the catch.
					progressDialog.dismiss();
					
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						String insertedIdPrefixed = bundle.getString(LesConst.DATA_INSERTED);
						if (Utils.isNullOrEmpty(insertedIdPrefixed)) {
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
							Bundle returnBundle = new Bundle();
							returnBundle.putString("pro_id", "" + proId);
							returnBundle.putString("pro_name", proName);
							returnBundle.putString(LesConst.DATA_INSERTED, insertedIdPrefixed);
							Intent writeReviewOkIntent = new Intent(WriteAReviewActivity.this, ProductActivity.class);
							writeReviewOkIntent.putExtras(returnBundle);
							WriteAReviewActivity.this.startActivity(writeReviewOkIntent);
						}
					} else {
						// On failure, a non-empty LOGGED_IN value opens the login popup with the
						// session-invalid notice; an empty one gets the generic failure toast.
						String usrName = bundle.getString(LesConst.LOGGED_IN);
						if (Utils.isNullOrEmpty(usrName)) {
							Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
						} else {
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
						}
					}
				} catch (Exception e) {
					Toast.makeText(WriteAReviewActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void submitReview() {
		String reviewRating = reviewRatingView.getTag().toString();
		// A rating tag that converts to 0 stops the post with a prompt to choose a score.
		if (Utils.toIntValue(reviewRating) == 0) {
			Toast.makeText(this, "请选择评分", Toast.LENGTH_SHORT).show();
			return;
		}

		String reviewText = reviewInpView.getText().toString();
		// Text shorter than 10 characters, empty text included, is rejected before any network
		// work starts.
		if (Utils.isNullOrEmpty(reviewText) || reviewText.length() < 10) {
			Toast.makeText(this, "评论不能少于10个字符", Toast.LENGTH_SHORT).show();
			return;
		}

		// Assigned before the thread starts, so the dialog exists by the time reviewHandler
		// dismisses it.
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.DATA_POSTING));
		try {
			new Thread() {
				public void run() {
					// The request runs off the UI thread; MsgWrapper.wrap fills msg from the raw
					// reply, and reviewHandler takes over from there.
					String rawData = new WriteAReviewWS().request(context, proId, reviewRating, reviewText, reviewType);
					Message msg = new Message();
					MsgWrapper.wrap(rawData, msg);
					reviewHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {  
			e.printStackTrace();
        }
	}

}
