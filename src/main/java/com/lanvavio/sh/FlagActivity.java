/*
 * Sends a report against one item. The item id and type come from intent extras. The reason text
 * must be non-empty and at most 2000 characters, then passes through Utils.filterText and is
 * posted by FlagWS on a worker thread. postHandler confirms with DATA_POSTED and goes back on
 * success, or shows the text stored under LesConst.SUBMIT on failure.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.lanvavio.sh.webservice.endpoint.product.FlagWS;

/**
 * 提交举报
 */
public class FlagActivity extends ActivityBase {
	private final Context context = this;
	
	private String itemId;//被举报项ID
	private String type;//类型
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText flagDescView;//举报理由
	
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flag);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Both values go unchanged into the FlagWS request.
			itemId = Utils.toStringValue(intent.getStringExtra("item_id"), null);
			type = Utils.toStringValue(intent.getStringExtra("type"), null);
		}
		
		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		flagDescView = findViewById(R.id.flagDesc);
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(FlagActivity.this,
								getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
						// The user returns to the previous screen only after a successful post; on
						// failure they stay so the reason can be edited.
						back();
					} else {
						// On failure the toast shows whatever text the wrapped reply stored under
						// LesConst.SUBMIT.
						String displaySubmit = msg.getData().getString(LesConst.SUBMIT);
						Toast.makeText(FlagActivity.this, displaySubmit, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any exception while handling the reply ends in a DATA_UNLOADED toast instead
					// of escaping the handler.
					Toast.makeText(FlagActivity.this,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {//返回
				back();
			} else if (R.id.saveBtn == v.getId()) {//保存
				submitData();
			}
		}
	};
	
	private void submitData() {
		//提交
		String desc = flagDescView.getText().toString();
		// The empty check comes first, so a blank reason gets its own prompt and focus moves back
		// to the field.
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(FlagActivity.this, "请输入举报理由", Toast.LENGTH_SHORT).show();
			flagDescView.requestFocus();
			return ;
		}
		if (desc.length() > 2000) {
			Toast.makeText(FlagActivity.this, "举报理由最多2000 字符", Toast.LENGTH_SHORT).show();
			flagDescView.requestFocus();
			return ;
		}
		// The filter runs after validation, so the 2000-character limit counts the text as typed,
		// not the filtered result.
		final String detailTemp = Utils.filterText(desc, "");
		
		new Thread(){
			public void run(){
				// Looper.prepare gives this worker thread a message queue, and Looper.loop then
				// processes the messages already due in that queue and returns.
				Looper.prepare();
				
				String json = null;
				FlagWS ws = new FlagWS();
				// The blocking request runs here on the worker thread, and its result reaches the
				// UI only through postHandler.
				json = ws.request(context, itemId, type, detailTemp);
				
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				
				postHandler.sendMessage(msg);
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
}
