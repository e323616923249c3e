/*
 * Shows and edits a shop's profile. On start it fetches the category list, then the shop record
 * for the biz_id extra, and fills the form from it. On save it posts the edited fields and opens
 * the shop account screen. Each network call runs on its own thread and hands a Message to a
 * Handler on the UI thread, and a loading or progress dialog stays up until that handler runs. The
 * shop fetch is started only from the category handler, so the two requests run in order. When a
 * pro_code extra is present, a membership purchase is also sent at once and reported through its
 * own handler.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.profile.BuyMembershipWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;
import com.lanvavio.sh.webservice.endpoint.shop.SaveBizInfoWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopSettingsActivity extends ActivityBase {

	private final Context context = ShopSettingsActivity.this;

	private ImageView backBtnView;
	private TextView saveBtnView;

	private TextView openMembershipView;

	private EditText bizNameView;
	private EditText bizDescView;
	private EditText catInpView;
	private EditText bizWeixinView;
	private EditText bizPhoneView;

	private ImageView refreshBtnView;
	
	private LinearLayout homeTabsWrapView;
	
	/**
	 * Parsed from the biz_id extra string with 0L as the default passed to Utils.toLongValue; a
	 * value of 0 makes onCreate show a parameter error and go back.
	 */
	private long bizId;

	private String from;

	/**
	 * Filled from is_biz and is_biz_expired in the shop record; readResults picks the membership
	 * label from this pair.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;
	
	private String membershipVal, membershipExpire;

	private Handler memberSaveHandler;

	private Handler respHandler;

	private Handler catsRespHandler;

	private Handler postHandler;

	public Dialog loadingDialog;

	public Dialog progressDialog;

	/**
	 * Replaced by the pro_code extra whenever an intent exists, so this default is kept only for a
	 * null intent; getStringExtra gives null when the extra is absent, and a null code skips the
	 * purchase.
	 */
	public String proCode = "ms1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_settings);

		Intent intent = getIntent();
		if (intent != null) {
			proCode = intent.getStringExtra("pro_code");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.bizId = Utils.toLongValue(bundle.getString("biz_id"), 0L);
				this.from = Utils.toStringValue(bundle.getString("from"), null);
			}
		}

		if (bizId == 0) {
			Toast.makeText(this, getResources().getString(R.string.param_error),
					Toast.LENGTH_SHORT).show();
			back();
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		openMembershipView = (TextView) findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) this
				.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this
				.findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		bizNameView = (EditText) findViewById(R.id.bizName);
		bizDescView = (EditText) findViewById(R.id.bizDesc);

		catInpView = (EditText) findViewById(R.id.catInp);
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);

		bizWeixinView = (EditText) findViewById(R.id.bizWeixin);
		bizPhoneView = (EditText) findViewById(R.id.bizPhone);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

		// A non-empty code starts a membership purchase. The refresh button starts this screen
		// with only biz_id, so a refreshed screen has a null code and does not buy again.
		if(!Utils.isNullOrEmpty(proCode))
			saveResults();
		
		// Closes the loading dialog before checking the outcome, since PullThread sends its
		// message even when the request throws.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();
					int action = msg.what;
					Bundle data = msg.getData();
					if (action == LesConst.YES)
						readResults(data);
					else {
						// A non-empty LOGGED_IN value on failure sends the user to the login
						// screen with a tip asking them to sign in.
						String isLoggedin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLoggedin)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(ShopSettingsActivity.this,
									LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Stores the category list only on success but starts the shop fetch in every case, so a
		// failed category request still loads the shop and leaves catInfoSet as it was.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int action = msg.what;
					if (action == LesConst.YES)
						catInfoSet = msg.getData().getString(
								LesConst.ALL_CATEGORIES);
				} catch (Exception e) {

				}
				// The shop is read after the categories, so that its saved category is found.
				(new PullThread()).start();
			}
		};
		
		// Reports the purchase started by saveResults; on failure a warning is shown whose button
		// closes this screen.
		memberSaveHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();
					int action = msg.what;
					if (action == LesConst.YES) {
						Toast.makeText(ShopSettingsActivity.this, "会员已开通", Toast.LENGTH_LONG).show();
					} else {
						new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage( "会员信息没保存成功，请及时联系客服微信：shop_support")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show();
					}
				} catch (Exception e) {
					Toast.makeText(ShopSettingsActivity.this, getResources().getString(R.string.ACTION_FAILED),
						Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Shown before the category thread starts and closed only by respHandler, so it covers
		// both chained requests.
		loadingDialog = createLoadingDialog(this,
				getResources().getString(R.string.loading));
		loadingDialog.show();

		(new PullCatsThread()).start();

		// On success opens ShopAccountActivity with the biz_id returned in the response rather
		// than the local field, then closes this screen.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.cancel();
					Bundle data = msg.getData();
					int action = msg.what;
					if (action == LesConst.YES) {
						String bizId = data.getString("biz_id");
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", bizId);

						Intent intent = new Intent(ShopSettingsActivity.this,
								ShopAccountActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);

						finish();
					} else {
						// Failures are checked in order: login required, then a server error text
						// shown as is, otherwise a generic connection message.
						String isLoggedin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLoggedin))
							popupLoginWindow(null);
						else {
							String error_500 = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error_500)) {
								Toast.makeText(ShopSettingsActivity.this,
										error_500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										ShopSettingsActivity.this,
										getResources().getString(
												R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(
							ShopSettingsActivity.this,
							getResources().getString(
									R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Fetches the shop record with MyBizWS; it is started only from catsRespHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Errors are only printed, leaving msg as created; the caller still sends it.
	 */
	private void pullData(Message msg) {
		try {
			String respData = (new MyBizWS()).request(context, bizId);
			MsgWrapper.wrap(respData, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Same pattern as pullData, but for the category list; a failure still lets catsRespHandler
	 * start the shop fetch.
	 */
	private void pullCatsData(Message msg) {
		try {
			String respData = (new ShowCategoryNavWS()).request(context);
			MsgWrapper.wrap(respData, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the form from the BIZ_INFO JSON. org.json's getString and getInt throw when a key is
	 * missing, so an absent field stops the fill there, leaves the later fields untouched and
	 * shows the load-failed toast.
	 */
	private void readResults(Bundle data) {
		String bizInfo = data.getString(AppConst.BIZ_INFO);
		if (bizInfo == null)
			return;

		JSONObject json;
		try {
			json = new JSONObject(bizInfo);
			String bizName = json.getString("name");
			bizNameView.setText(bizName == null ? "" : bizName);

			String bizSummary = json.getString("desc");
			bizDescView.setText(bizSummary == null ? "" : bizSummary);

			// The saved category id is turned into a display name through catInfoSet, which is why
			// the categories are fetched first; catName is read right after parsePickedCatData
			// runs.
			String catVal = json.getString("biz_cat");
			if (!Utils.isNullOrEmpty(catVal)) {
				parsePickedCatData(this.catInfoSet, catVal);
				catInpView.setText(catName);
			}

			String bizWeixin = json.getString("biz_weixin");
			bizWeixinView.setText(bizWeixin == null ? "" : bizWeixin);

			String bizPhone = json.getString("biz_phone");
			bizPhoneView.setText(bizPhone == null ? "" : bizPhone);

			isBizMember = json.getInt("is_biz");
			isBizMembershipExpired = json.getInt("is_biz_expired");

			membershipVal = json.getString("verify_type");
			membershipExpire = json.getString("expire_time");
			
			String noteEpr = "到期时间：" + this.membershipExpire;
			// is_biz 0, or 1 with is_biz_expired 1, keeps the button as a tappable offer. is_biz 1
			// with is_biz_expired 0 turns it into a non-clickable label, 到期时间： followed by
			// expire_time. Any other pair leaves the view as the layout set it.
			if (isBizMember == 0 || (isBizMember == 1 && isBizMembershipExpired == 1)) {
				openMembershipView.setVisibility(View.VISIBLE);
			} else if (isBizMember == 1 && isBizMembershipExpired == 0) {
				openMembershipView.setText(noteEpr);
				openMembershipView.setVisibility(View.VISIBLE);
				openMembershipView.setClickable(false);
			}
			
			
		} catch (Exception e) {
			Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each failed check shows a toast, focuses the field and returns before any request is made.
	 */
	private void save() {
		// All spaces are removed, not just trimmed, so "My Shop" is sent as "MyShop" and a name of
		// only spaces counts as empty; the description is handled the same way.
		String bizNameVal = bizNameView.getText().toString().trim()
				.replace(" ", "");
		if (Utils.isNullOrEmpty(bizNameVal)) {
			Toast.makeText(this, "请填写小店名称", Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}

		String bizSummaryVal = bizDescView.getText().toString().trim()
				.replace(" ", "");
		if (Utils.isNullOrEmpty(bizSummaryVal)) {
			Toast.makeText(this, "请填写小店简介", Toast.LENGTH_SHORT).show();
			bizDescView.requestFocus();
			return;
		}

		// The category is checked through catId, not through the field's text.
		if (this.catId == null) {
			Toast.makeText(this, "请选择经营范围", Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}

		// The phone is only trimmed, so inner spaces stay. The WeChat id below has its spaces
		// removed and may be empty.
		String bizPhoneVal = bizPhoneView.getText().toString().trim();
		if (Utils.isNullOrEmpty(bizPhoneVal)) {
			Toast.makeText(this, "请填写电话", Toast.LENGTH_SHORT).show();
			bizPhoneView.requestFocus();
			return;
		}

		String bizWeixinVal = bizWeixinView.getText().toString().trim()
				.replace(" ", "");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("biz_id", bizId + "");
		params.put("biz_name", bizNameVal);
		params.put("biz_desc", bizSummaryVal);
		params.put("biz_cat", this.catId + "");
		params.put("biz_weixin", bizWeixinVal);
		params.put("biz_phone", bizPhoneVal);
		params.put("biz_type", "shop");

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The Looper is quit before loop is called, so loop returns at once and the thread
				// ends after its one message.
				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();

		// Created after the thread starts, which is why postHandler checks the dialog for null
		// before closing it.
		progressDialog = createLoadingDialog(this, getResources().getString(
				R.string.saving));
		progressDialog.show();
	}

	private void pushData(Message msg, Map<String, String> params) {
		try {
			String respData = (new SaveBizInfoWS()).request(context, params);
			MsgWrapper.wrap(respData, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setCatsData() {
		// Overrides the base hook to show catName in the category field.
		catInpView.setText(catName);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.catInp == view.getId()) {
				// Picking is refused when no category list arrived, for example after the category
				// request failed.
				if (Utils.isNullOrEmpty(catInfoSet)) {
					Toast.makeText(ShopSettingsActivity.this, "没有可选择的分类",
							Toast.LENGTH_SHORT).show();
					return;
				}
				parseCatsData(catInfoSet, catId);
			} else if (R.id.saveBtn == view.getId()) {
				save();
			} else if (R.id.openMembership == view.getId()) {
				// The membership button runs the same save as the save button.
				save();
			}  else if (R.id.refreshBtn == view.getId()) {
				// Reloads by starting a new copy of this screen with only biz_id. This instance is
				// not finished, so it stays on the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId + "");
				Intent intent = new Intent(ShopSettingsActivity.this,
						ShopSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};


	/**
	 * Sends proCode to BuyMembershipWS on a worker thread. It shares the progressDialog field with
	 * save(), and memberSaveHandler closes the dialog.
	 */
	private void saveResults() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				BuyMembershipWS senderSavePubWS = new BuyMembershipWS();
				String respData = senderSavePubWS.request(context,
						proCode);
				Message msg = new Message();
				MsgWrapper.wrap(respData, msg);
				memberSaveHandler.sendMessage(msg);
			}
		};
		thread.start();

		progressDialog = createLoadingDialog(this, getResources().getString(
				R.string.saving));
		progressDialog.show();
	}

}
