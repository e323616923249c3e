/*
 * Lets the user email a product to recipients they type in, with the title and body filled in from
 * the launching intent. The submit button runs send, which checks that recipients and a title are
 * present. It then posts the form to the server on a worker thread and shows a loading dialog.
 * mailHandler receives the reply, closes the dialog, and either returns to the previous screen on
 * success or shows a failure toast.
 */
package com.lanvavio.sh;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.ShareProductByEmailWS;

import java.util.HashMap;
import java.util.Map;

public class ShareProductByEmailActivity extends ActivityBase
{

	private final Context context = this;
	/**
	 * Created and shown by send, dismissed by mailHandler for every outcome.
	 */
	public Dialog loadingDialog;
	private String productId;
	private String title;
	private String text;
	private RelativeLayout backBtnBoxView;
	private TextView submitView;

	private EditText emailToView;
	private EditText ccView;
	private EditText titleView;
	private EditText detailView;

	private Handler mailHandler;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_email);

		Intent paramIntent = getIntent();
		if (paramIntent != null)
		{
			// productId and title stay null when their extras are missing; text falls back to an
			// empty string.
			this.productId = paramIntent.getStringExtra("product_id");
			this.title = paramIntent.getStringExtra("title");
			this.text = Utils.toStringValue(paramIntent.getStringExtra("text"), "");
		}
		this.backBtnBoxView = ((RelativeLayout) findViewById(R.id.backBtnBox));
		this.backBtnBoxView.setOnClickListener(this.activityListener);
		this.submitView = ((TextView) findViewById(R.id.submit));
		this.submitView.setOnClickListener(this.activityListener);

		this.emailToView = ((EditText) findViewById(R.id.inp1));
		this.ccView = ((EditText) findViewById(R.id.inp2));
		this.titleView = ((EditText) findViewById(R.id.inp3));
		// Pre-fills the editable title and body; send reads what the user leaves in them.
		this.titleView.setText(this.title);
		this.detailView = ((EditText) findViewById(R.id.inp4));
		this.detailView.setText(this.text);

		// Runs on the reply to the send request. On YES it toasts success and goes back. Any other
		// code, or an exception, shows send_failed.
		this.mailHandler = new MessageHandler()
		{
			public void handleMessage(android.os.Message paramAnonymousMessage)
			{
				try
				{
					ShareProductByEmailActivity.this.loadingDialog.dismiss();
					if (paramAnonymousMessage.what == LesConst.YES)
					{
						Toast.makeText(ShareProductByEmailActivity.this, ShareProductByEmailActivity.this.getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

						ShareProductByEmailActivity.this.back();
						return;

					}
					Toast.makeText(ShareProductByEmailActivity.this, ShareProductByEmailActivity.this.getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
				} catch (Exception localException)
				{
					Toast.makeText(ShareProductByEmailActivity.this, ShareProductByEmailActivity.this.getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
				}

			}
		};

	}

	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View paramAnonymousView)
		{
			if (R.id.backBtnBox == paramAnonymousView.getId())
			{
				ShareProductByEmailActivity.this.back();
			} else if (R.id.submit == paramAnonymousView.getId())
			{
				ShareProductByEmailActivity.this.send();
			}

		}
	};

	/**
	 * Only recipients and title are required; CC and body may be empty and are sent as they are.
	 */
	private void send()
	{
		final String emailTos = this.emailToView.getText().toString();
		final String ccs = this.ccView.getText().toString();
		// This local title shadows the field, so the request carries the edited text, not the
		// intent extra.
		final String title = this.titleView.getText().toString();
		final String detail = this.detailView.getText().toString();
		if (Utils.isNullOrEmpty(emailTos))
		{
			Toast.makeText(this, "请填写收件人", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.isNullOrEmpty(title))
		{
			Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread()
		{
			public void run()
			{
				try
				{
					Map<String, String> localMap = new HashMap<String, String>();
					// Sent even when null, which happens if the launching intent had no product_id
					// extra.
					localMap.put("product_id", ShareProductByEmailActivity.this.productId);
					localMap.put("title", title);
					localMap.put("detail", detail);
					localMap.put("email_tos", emailTos);
					localMap.put("ccs", ccs);
					// Tags the request as coming from the Android app.
					localMap.put("app", AppConst.T_ANDROID);

					String str = new ShareProductByEmailWS().request(ShareProductByEmailActivity.this.context, localMap);

					Message msg = new Message(); 
					MsgWrapper.wrap(str, msg);
					ShareProductByEmailActivity.this.mailHandler.sendMessage(msg);
				} catch (Exception localException)
				{
					localException.printStackTrace();
					// Any value other than YES makes the handler close the dialog and show the failure notice.
					ShareProductByEmailActivity.this.mailHandler.sendEmptyMessage(LesConst.NO);
				}

			}
		}.start();

		// The dialog is created after the thread starts, on the main thread.
		this.loadingDialog = createLoadingDialog(this.context, getResources().getString(R.string.SENDING));
		this.loadingDialog.show();
	}

}
