/*
 * Fetches the review named by the "review_id" extra on a background thread and hands the wrapped
 * reply to respHandler. The handler runs on the main thread and fills the views from a
 * VALUE_SP-split record. A failed request shows a connection toast. A reply that cannot be read,
 * such as one missing the "review" entry or with too few fields, throws inside the handler and
 * shows a data-not-loaded toast instead.
 */
package com.lanvavio.sh.product;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowProductReviewWS;

/**
 * Shows one product review, the "review_id" extra: reviewer, time and text.
 */
public class ProductReviewActivity extends ActivityBase {
	private String reviewId;
	private Handler respHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_review);
		reviewId = getIntent().getStringExtra("review_id");
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						// id, text, rating, time, reviewer id, reviewer name, reviewer photo, ...
						String[] review = msg.getData().getString("review").split(LesConst.VALUE_SP);
						((TextView) findViewById(R.id.reviewText)).setText(Utils.decodeUTF8(review[1]));
						((TextView) findViewById(R.id.reviewTime)).setText(review[3]);
						((TextView) findViewById(R.id.reviewerName)).setText(Utils.decodeUTF8(review[5]));
						// Field 6 is a path relative to the site root; an empty value or "null"
						// loads no picture.
						if (!Utils.isNullOrEmpty(review[6])) {
							loadImage((ImageView) findViewById(R.id.reviewerPhoto), LesConst.WEBSITE_ROOT + review[6]);
						}
					} else {
						Toast.makeText(ProductReviewActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Catches the NullPointerException of a missing "review" key and out-of-range
					// field indexes.
					Toast.makeText(ProductReviewActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				MsgWrapper.wrap(new ShowProductReviewWS().request(ProductReviewActivity.this, reviewId), msg);
				respHandler.sendMessage(msg);
			}
		}.start();
	}
}
