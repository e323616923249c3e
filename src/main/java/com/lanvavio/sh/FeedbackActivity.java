/*
 * Collects an optional mail address and a required feedback text, checks the text, and posts both
 * to the feedback service on a background thread. The result comes back as a Message to
 * postHandler, which shows a toast and closes the screen on success, or shows the server's error
 * text otherwise.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.FeedbackWS;

public class FeedbackActivity extends ActivityBase {
	private final Context context = this;
	private Handler postHandler;
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText feedbackMailView;
	private EditText feedbackDescView;
	
	// Listener for activity
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				back();
			} else if (R.id.saveBtn == v.getId()) {
				submitData();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		feedbackMailView = (EditText) findViewById(R.id.feedbackMail);
		feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);
		
		// A what of LesConst.YES means posted; any other value reads the error text stored under
		// LesConst.SUBMIT. If reading or showing that fails, a generic DATA_UNLOADED toast
		// appears.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage (Message msg) {
				try {
					int so = msg.what;
					
					if (so == LesConst.YES) {
						Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
						back();
					} else {
						String errMsg = msg.getData().getString(LesConst.SUBMIT);
						Toast.makeText(FeedbackActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/*
	 * Submit data
	 */
	private void submitData () {
		// The mail address is sent as typed: untrimmed, unvalidated and possibly empty.
		final String email = feedbackMailView.getText().toString();
		final String desc = feedbackDescView.getText().toString().trim();
		
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		}
		
		// Length is counted on the trimmed text: 2000 characters pass, 2001 are refused.
		if (desc.length() > 2000) {
			Toast.makeText(this, "反馈内容最多2000 字符", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		}
		
		// The filtered text, not desc, is what the service receives.
		final String detailTemp = Utils.filterText(desc, "");
		
		Toast.makeText(this, getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();
		
		// The request blocks, so it runs on its own thread and postHandler carries the result back
		// for the toasts. Each tap that passes the checks starts a new thread.
		Thread thr = new Thread() {
			@Override
			public void run() {
				String rl = new FeedbackWS().request(context, email, detailTemp);
				
				Message msg = new Message();
				MsgWrapper.wrap(rl, msg);
				postHandler.sendMessage(msg);
			}
		};
		thr.start();
	}
	
}
