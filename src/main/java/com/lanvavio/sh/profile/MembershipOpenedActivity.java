/*
 * Confirms an opened membership and saves the entry parameters to a web service in the background
 * while a loading dialog is shown. onCreate reads the intent extras, binds the buttons to one
 * click listener and builds the response handler before calling saveResults. The worker thread
 * posts the wrapped reply to that handler, which closes the dialog and, when the reply is not a
 * success, shows a warning that ends the activity. The buttons open either the main tab screen on
 * a chosen tab or the profile settings screen.
 */
package com.lanvavio.sh.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.webservice.endpoint.profile.SaveUserMetaWS;

public class MembershipOpenedActivity extends ActivityBase {

	// 上下文
	private final Context context = MembershipOpenedActivity.this;

	// 页面组件
	private ImageView closeBtnView;
	private Button manProfileBtnView;
	private Button exploreBtnView;
	private TextView goHomeBtnView;
	private TextView viewMeBtnView;

	/**
	 * Created and shown in saveResults and cancelled by the response handler once a reply arrives.
	 */
	public Dialog progressDialog;

	// 保存结果的响应处理
	private Handler respHandler;
	
	// 页面入口动作参数
	private String proCode;
	/**
	 * Like proCode, stays null when no intent is present, and all three are sent as they are to
	 * the save request.
	 */
	private String userName;
	private String userStory;

	// 主界面组件触发事件
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent = null;
            // Close and "view mine" both open the main screen on "tab4", while "go home" and
            // "explore" open it on "tab0".
            if (R.id.closeBtn == v.getId()) { // 关闭
                Bundle data = new Bundle();
                data.putString("tab", "tab4");
                intent = new Intent(MembershipOpenedActivity.this, TabMainActivity.class);
                intent.putExtras(data);
                MembershipOpenedActivity.this.startActivity(intent);
            } else if (R.id.manProfileBtn == v.getId()) { // 管理资料按钮
                intent = new Intent(MembershipOpenedActivity.this, ProfileSettingsActivity.class);
                MembershipOpenedActivity.this.startActivity(intent);
            } else if (R.id.goHomeBtn == v.getId() || R.id.exploreBtn == v.getId()) { // 继续浏览
                Bundle data = new Bundle();
                data.putString("tab", "tab0");
                intent = new Intent(MembershipOpenedActivity.this, TabMainActivity.class);
                intent.putExtras(data);
                MembershipOpenedActivity.this.startActivity(intent);
            } else if (R.id.viewMeBtn == v.getId()) { // 查看我的
                Bundle data = new Bundle();
                data.putString("tab", "tab4");
                intent = new Intent(MembershipOpenedActivity.this, TabMainActivity.class);
                intent.putExtras(data);
                MembershipOpenedActivity.this.startActivity(intent);
            }
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membership_opened);

		// 获取页面入口动作参数
		Intent intent = this.getIntent();
		// Without an intent the three parameters keep their null defaults, and the save still
		// runs.
		if (intent != null) {
			proCode = intent.getStringExtra("pro_code");
			userName = intent.getStringExtra("user_name");
			userStory = intent.getStringExtra("user_story");
		}
		
		// 初始化页面组件
		// 关闭按钮
		closeBtnView = (ImageView) this.findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);
		// 广告展示部分
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		// The close-ads button is bound to the inherited rootActivityListener, not to this
		// screen's listener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		// 管理资料按钮
		manProfileBtnView = (Button) this.findViewById(R.id.manProfileBtn);
		manProfileBtnView.setOnClickListener(activityListener);
		// 继续浏览按钮
		exploreBtnView = (Button) this.findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		// 回去逛逛按钮
		goHomeBtnView = (TextView) this.findViewById(R.id.goHomeBtn);
		goHomeBtnView.setOnClickListener(activityListener);
		// 查看我的按钮
		viewMeBtnView = (TextView) this.findViewById(R.id.viewMeBtn);
		viewMeBtnView.setOnClickListener(activityListener);

		// 接收消息
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Cancelling first closes the dialog on every reply, whether success or
					// failure.
					progressDialog.cancel();

					// Only a code other than LesConst.YES raises the warning; on success the user
					// stays on this screen and can use the buttons.
					if (msg.what != LesConst.YES) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context).setTitle("警告").setMessage(
								"数据没保存成功，请及时联系商城官方客服，微信号：exampleservice");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										// Confirming the warning closes this screen, so the user
										// cannot continue from a failed save.
										MembershipOpenedActivity.this.finish();
									}
								}).show();
					}
				} catch (Exception e) {
					// Any exception while handling the reply, including a dialog that was never
					// set, falls back to a short failure toast.
					Resources res = MembershipOpenedActivity.this.getResources();
					Toast toast = Toast.makeText(
							MembershipOpenedActivity.this, res
									.getString(R.string.ACTION_FAILED),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		// 更新数据
		saveResults();
	}
	
	private void saveResults() {
		// The web service call runs off the UI thread, so the screen stays responsive while it
		// waits.
		new Thread() {
			public void run() {
				String respStr = (new SaveUserMetaWS()).request(context,
						proCode, userName, userStory);
				Message message = new Message();
				// The reply string is turned into the message whose what code the handler compares
				// with LesConst.YES.
				MsgWrapper.wrap(respStr, message);
				respHandler.sendMessage(message);
			}
		}.start();
		// The dialog is shown after the thread starts and stays up until the handler cancels it.
		progressDialog = createLoadingDialog(context,
		getResources().getString(R.string.saving_membership));
		progressDialog.show();
		
	}
	
}
