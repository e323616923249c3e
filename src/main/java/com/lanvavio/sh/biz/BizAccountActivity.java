/*
 * Shows the shop account screen for one shop and lets its owner move to the editors for it.
 * onCreate picks one of two background fetches, depending on whether a biz_id extra came in, and
 * shows a loading dialog. Each fetch thread fills a Message and sends it to its own Handler. With
 * no id, PreAddBizWS is called and preAddBizRespHandler only stores the returned biz_id. With an
 * id, MyBizWS is called and respHandler hands the data to readResults, which fills the panels and
 * picks the bottom buttons. Click handling switches between four tab panels and launches editor
 * screens that carry bizId, the state that the threads, handlers and listeners all share.
 */
package com.lanvavio.sh.biz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.profile.MyBizProductsActivity;
import com.lanvavio.sh.webservice.endpoint.biz.PreAddBizWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;

import org.json.JSONObject;

public class BizAccountActivity extends ActivityBase {

	/**
	 * The activity itself, used as the Context for the web service calls, the loading dialog and
	 * layout inflation.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView viewBizBtnView; // 浏览店铺

	private RelativeLayout logoBoxView;
	private RelativeLayout bizInfoBoxView; // 店铺资料面板
	private RelativeLayout payInfoBoxView; // 收款账号面板
	private RelativeLayout depositInfoBoxView; // 保证金面板
	private TextView logoTabView;
	private TextView baseInfoTabView; // 基本资料
	private TextView accountInfoTabView; // 收款信息
	private TextView depositInfoTabView; // 保证金
	/**
	 * isBiz, isBizExpired, bizExpireTime and bizStatus stay at their defaults until readResults
	 * copies them from the JSON keys is_biz, is_biz_expired, expire_time and status.
	 */
	private int isBiz = 0;
	private int isBizExpired = 0;
	private String bizExpireTime = "";
	private int bizStatus = 0;

	/**
	 * Created and shown at the end of onCreate, and cancelled by whichever response handler
	 * receives the fetch result.
	 */
	public Dialog loadingDialog;
	private ImageView refreshBtnView; //刷新

	/**
	 * Zero means no shop id is known yet. It is set from the biz_id extra in onCreate, or later
	 * from the pre-add response, and is read by most of the launches in the click listener.
	 */
	private long bizId;

	// logo
	private ImageView bizLogoView;
	private FrameLayout logoInpView; // logo上传
	private ImageView picPickerView; // logo上传
	private TextView picPickerTipView; // logo上传
	private TextView editBizInfoView; // 编辑店铺基本信息

	private TextView bizNameView;
	private TextView bizDescView;
	private TextView bizCatView;
	private TextView bizWeixinView; // 微信号
	private TextView bizPhoneView; // 手机号
	
	private TextView alipayOptView; // 支付宝
	private TextView bankOptView; // 银行
	private TextView othersOptView; // 其他
	private TextView accountNoView;
	private TextView accountNameView;
	private TextView editPayInfoView; // 编辑开户行信息
	/**
	 * Numeric account type parsed from biz_pa_type, compared with the tags of the three option
	 * views to choose which one is highlighted.
	 */
	private int payAccountType;
	/**
	 * Both dialogs are built the first time their popup method runs and are reused on later calls.
	 */
	private CommonDialog payComfirmDialogView;
	private CommonDialog verifyComfirmDialogView;
	
	private TextView depositInfoView;
	private TextView editDepositInfoView; // 编辑保证金账户信息
	
	private LinearLayout botBarBoxView;
	private TextView openMembershipView; // 开通店铺按钮
	private TextView openMembershipNoteView; // 开通店铺提示
	private LinearLayout moreActionsBoxView;
	private TextView manItemsBtnView; // 管理商品按钮
	private TextView createItemBtnView; // 发布商品按钮
	
	private Handler preAddBizRespHandler;
	private Handler respHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_account);

		Intent intent = this.getIntent();
		if (intent != null) {
			// The id arrives as a string extra. Every launch in this file, the refresh included,
			// sends it as "" + bizId, so the value survives the round trip into a new instance.
			bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
		}

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(activityListener);
		
		this.viewBizBtnView = (TextView) this.findViewById(R.id.viewBizBtn);
		this.viewBizBtnView.setOnClickListener(activityListener);

		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		this.shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		this.shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);

		// logo
		this.logoBoxView = (RelativeLayout) this.findViewById(R.id.logoBox);
		this.logoTabView = (TextView) this.findViewById(R.id.logoTab);
		this.logoTabView.setOnClickListener(this.activityListener);
		
		this.bizInfoBoxView = (RelativeLayout) this.findViewById(R.id.bizInfoBox);
		this.baseInfoTabView = (TextView) this.findViewById(R.id.baseInfoTab);
		this.baseInfoTabView.setOnClickListener(this.activityListener);

		this.payInfoBoxView = (RelativeLayout) this.findViewById(R.id.payInfoBox);
		this.accountInfoTabView = (TextView) this.findViewById(R.id.accountInfoTab);
		this.accountInfoTabView.setOnClickListener(this.activityListener);

		this.depositInfoBoxView = (RelativeLayout) this.findViewById(R.id.depositInfoBox);
		this.depositInfoTabView = (TextView) this.findViewById(R.id.depositInfoTab);
		this.depositInfoTabView.setOnClickListener(this.activityListener);

		// logo上传
		this.bizLogoView = (ImageView) this.findViewById(R.id.bizLogo);
		this.logoInpView = (FrameLayout) this.findViewById(R.id.logoInp);
		this.logoInpView.setOnClickListener(this.activityListener);
		this.picPickerView = (ImageView) this.findViewById(R.id.picPicker);
		this.picPickerView.setOnClickListener(this.activityListener);
		this.picPickerTipView = (TextView) this.findViewById(R.id.picPickerTip);
		this.picPickerTipView.setOnClickListener(this.activityListener);
		
		// 基本资料
		this.editBizInfoView = (TextView) this.findViewById(R.id.editBizInfo);
		this.editBizInfoView.setOnClickListener(this.activityListener);
		
		this.bizNameView = (TextView) this.findViewById(R.id.bizName);
		this.bizDescView = (TextView) this.findViewById(R.id.bizDesc);
		this.bizCatView = (TextView) this.findViewById(R.id.bizCat);
		this.bizWeixinView = (TextView) this.findViewById(R.id.bizWeixin);
		this.bizPhoneView = (TextView) this.findViewById(R.id.bizPhone);
		
		// 编辑开户行信息
		this.editPayInfoView = (TextView) this.findViewById(R.id.editPayInfo);
		this.editPayInfoView.setOnClickListener(this.activityListener);
		
		this.alipayOptView = (TextView) this.findViewById(R.id.alipayOpt);
		this.bankOptView = (TextView) this.findViewById(R.id.bankOpt);
		this.othersOptView = (TextView) this.findViewById(R.id.othersOpt);

		this.accountNoView = (TextView) this.findViewById(R.id.accountNo);
		this.accountNameView = (TextView) this.findViewById(R.id.accountName);
		
		// 保证金账户编辑
		this.editDepositInfoView = (TextView) this.findViewById(R.id.editDepositInfo);
		this.editDepositInfoView.setOnClickListener(this.activityListener);

		this.depositInfoView = (TextView) this.findViewById(R.id.depositInfo);

		// 开通店铺
		this.botBarBoxView = (LinearLayout) this.findViewById(R.id.botBarBox);
		this.openMembershipView = (TextView) this.findViewById(R.id.openMembership);
		this.openMembershipView.setOnClickListener(this.activityListener);
		this.openMembershipNoteView = (TextView) this.findViewById(R.id.openMembershipNote);
		this.moreActionsBoxView = (LinearLayout) this.findViewById(R.id.moreActionsBox);
		this.manItemsBtnView = (TextView) this.findViewById(R.id.manItemsBtn);
		this.manItemsBtnView.setOnClickListener(this.activityListener);
		this.createItemBtnView = (TextView) this.findViewById(R.id.createItemBtn);
		this.createItemBtnView.setOnClickListener(this.activityListener);
		
		// Receives the Message built by PullPreAddBizThread. On LesConst.YES it only records the
		// biz_id from the data, with 0 as the default, and does not call readResults, so the
		// panels keep their layout state. Otherwise it shows the ERROR_500 text as a toast when
		// that text is non-empty.
		this.preAddBizRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Cancelling before the code branches closes the dialog on both the success
					// path and the error path. The null and isShowing checks keep this from
					// failing when the dialog is absent or already closed.
					if(loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();

					int responseCode = msg.what;
	
					Bundle bData = msg.getData();
					
					if (responseCode == LesConst.YES) {
						bizId = Utils.toLongValue(bData.getString("biz_id"), 0L);
					} else {
						String errorInfo = bData.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorInfo)) {
							Toast.makeText(BizAccountActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Receives the Message built by PullThread. On LesConst.YES the data bundle goes to
		// readResults. On any other code, a non-empty LOGGED_IN entry opens LoginActivity with a
		// tip asking the user to log in first.
		this.respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();

					int responseCode = msg.what;
	
					Bundle bData = msg.getData();
					
					if (responseCode == LesConst.YES) {
						readResults(bData);
					} else {
						String loggedIn = bData.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent launchIntent = new Intent(BizAccountActivity.this, LoginActivity.class);
							launchIntent.putExtras(bundle);
							startActivity(launchIntent);
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// A zero id, from a missing or unparsable extra, selects the pre-add path. Any other id
		// loads that shop's details.
		if (this.bizId == 0) {
			new PullPreAddBizThread().start();
		} else { // 已有店铺
			new PullThread().start();
		}
		this.loadingDialog = this.createLoadingDialog(this.context, this.getResources().getString(R.string.loading));
		this.loadingDialog.show();
	}

	/**
	 * Runs the network call off the main thread, then always sends the Message. If the call
	 * throws, the message goes out with whatever MsgWrapper.wrap had set, or with what left at 0
	 * if it never ran.
	 */
	class PullPreAddBizThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullPreAddBizData(msg);
			preAddBizRespHandler.sendMessage(msg);
		}
	}

	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	// -- 从新建入口进入
	private void pullPreAddBizData(Message msg) {
		// MsgWrapper.wrap is the only step that fills msg. If the request or wrapping throws, the
		// stack trace is printed and the caller still sends the message.
		try {
			PreAddBizWS webService = new PreAddBizWS();
			String responseStr = webService.request(this.context);
			MsgWrapper.wrap(responseStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// -- 从修改自己的店铺进入,需要带biz_id
	private void pullData(Message msg) {
		try {
			MyBizWS webService = new MyBizWS();
			// The shop is chosen by the bizId taken from the intent, so this path only runs when
			// that id was non-zero.
			String responseStr = webService.request(this.context, this.bizId);
			MsgWrapper.wrap(responseStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the clicked view's id. Exactly one branch runs per click, and unmatched ids do
	 * nothing.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.shopRightsBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.shop_rights_web_link));
				bundle.putString("title", getResources().getString(R.string.shop_rights_header));
				Intent launchIntent = new Intent(BizAccountActivity.this, WebPageActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.viewBizBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, BizActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.logoTab == v.getId()) {
				// Each tab branch gives its own tab a red bottom border and red text, clears the
				// other three tabs (a resource id of 0 removes the background), shows its own box
				// and hides the other three boxes. Adding a tab means updating every branch.
				logoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				logoTabView.setTextColor(getResources().getColor(R.color.red));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				logoBoxView.setVisibility(View.VISIBLE);
				bizInfoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			} else if (R.id.baseInfoTab == v.getId()) {
				baseInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.red));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				bizInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			} else if (R.id.accountInfoTab == v.getId()) {
				accountInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.red));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				payInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				bizInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			} else if (R.id.depositInfoTab == v.getId()) {
				depositInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.red));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				bizInfoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
			} else if (R.id.openMembership == v.getId()) {
				// The open-shop button shows the verification dialog, whose confirm button leads
				// to OpenBizPayActivity without closing this screen.
				popupVerifyComfirmDialog();
			} else if (R.id.logoInp == v.getId() || R.id.picPicker == v.getId() || 
					R.id.picPickerTip == v.getId()) {
				// The same guard opens each editor branch. A bizId of 0 means neither the extra
				// nor the pre-add response supplied an id, so the branch shows param_error, calls
				// back() and launches nothing.
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				// Editor screens receive "from" set to "biz" together with the id as a string.
				bundle.putString("from", "biz");
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, LogoUploadDirsActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.editBizInfo == v.getId()) {
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("from", "biz");
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, BizSettingsActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.editPayInfo == v.getId()) {
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, BizPayAccountSettingsActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.editDepositInfo == v.getId()) {
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("from", "biz");
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, BizDepositSettingsActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.manItemsBtn== v.getId()) {
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("from", "biz");
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, MyBizProductsActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.createItemBtn == v.getId()) {
				if (0 == bizId) {
					Toast.makeText(BizAccountActivity.this, BizAccountActivity.this.getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
					back();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("from", "biz");
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, AddProductActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a new instance of this screen with the current biz_id and closes this one.
				Intent launchIntent = new Intent(BizAccountActivity.this, BizAccountActivity.class);
				// The id is put as a string so the new instance's getStringExtra reads it.
				// finish() closes this instance, leaving one copy, and the new one runs the fetch
				// again. With bizId 0 that fetch is the pre-add call again.
				launchIntent.putExtra("biz_id", "" + bizId);
				startActivity(launchIntent);
				finish();
			}
		}
	};

	private void readResults(Bundle bundle) {
		// Returns early when the bundle has no BIZ_INFO string, so the panels stay as the layout
		// defines them.
		String bizInfo = bundle.getString(AppConst.BIZ_INFO);
		if (bizInfo == null)
			return;
		try {
			// 显示面板
			logoBoxView.setVisibility(View.VISIBLE);
			payInfoBoxView.setVisibility(View.VISIBLE);
			depositInfoBoxView.setVisibility(View.VISIBLE);
			botBarBoxView.setVisibility(View.VISIBLE);
			openMembershipNoteView.setVisibility(View.VISIBLE);
			
			JSONObject bizRst = new JSONObject(bizInfo);

			// JSONObject.getString throws for a missing key, which jumps to the catch. Every view
			// after the failing key then keeps its previous text, so the order of reads here
			// decides what still gets filled.
			String bizName = bizRst.getString("name");
			bizNameView.setText(bizName == null ? "" : bizName);

			// logo
			String picUrl = bizRst.getString("photo_normal");
			// The view-shop button only appears when the shop has a logo URL.
			if (!Utils.isNullOrEmpty(picUrl)) {
				loadImage(bizLogoView, picUrl);
				viewBizBtnView.setVisibility(View.VISIBLE);
			}
			
			String bizDesc = bizRst.getString("desc");
			bizDescView.setText(bizDesc == null ? "" : bizDesc);

			String bizCat = bizRst.getString("biz_cat_name");
			bizCatView.setText(bizCat == null ? "" : bizCat);
			
			// 以下判断用户是否开通了开放会员资格
			isBiz = bizRst.getInt("is_biz");
			isBizExpired = bizRst.getInt("is_biz_expired");
			bizExpireTime = bizRst.getString("expire_time");
			
			bizStatus = bizRst.getInt("status");
			// A status of 1 switches the view-shop button to the view_biz_page label. Other values
			// keep the label from the layout.
			if (bizStatus == 1) {
				viewBizBtnView.setText(getResources().getString(R.string.view_biz_page));
			}

			String bizWeixin = bizRst.getString("biz_weixin");
			bizWeixinView.setText(bizWeixin == null ? "" : bizWeixin);

			String bizPhone = bizRst.getString("biz_phone");
			bizPhoneView.setText(bizPhone == null ? "" : bizPhone);

			// 付款账号信息
			String payAccountTypeStr = bizRst.getString("biz_pa_type");
			// The tags on the three options come from the layout. For example, biz_pa_type "2"
			// gives payAccountType 2, and whichever option's tag parses to 2 turns mred while the
			// others keep their layout colour. An empty type leaves all three unchanged.
			if (!Utils.isNullOrEmpty(payAccountTypeStr)) {
				payAccountType = Utils.toIntValue(payAccountTypeStr);
				if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType) 
					alipayOptView.setTextColor(getResources().getColor(R.color.mred));
				if (Utils.toIntValue(bankOptView.getTag()) == payAccountType) 
					bankOptView.setTextColor(getResources().getColor(R.color.mred));
				if (Utils.toIntValue(othersOptView.getTag()) == payAccountType) 
					othersOptView.setTextColor(getResources().getColor(R.color.mred));
			}
			
			String accountNo = bizRst.getString("biz_pa_no");
			accountNoView.setText(accountNo == null ? "" : accountNo);

			String accountName = bizRst.getString("biz_pa_name");
			accountNameView.setText(accountName == null ? "" : accountName);

			// 店铺开通状态
			if (isBiz == 0 || (isBiz == 1 && isBizExpired == 1)) {
				openMembershipView.setVisibility(View.VISIBLE);
			} else if (isBiz == 1 && isBizExpired == 0) {
				String expiredTipStr = "有效期至：" + bizExpireTime;
				openMembershipNoteView.setText(expiredTipStr);
				moreActionsBoxView.setVisibility(View.VISIBLE);
			}

			// 保证金金额
			String deposit = bizRst.getString("biz_deposit_val");
			// The deposit string gets the yuan suffix, so "500" is shown as "500元".
			depositInfoView.setText(deposit != null ? deposit + "元" : "");
		} catch (Exception e) {
		}
	}

	/**
	 * A new layout is inflated on every call, but only the first call's layout is used, because
	 * the dialog is built once. The texts and both click listeners are set again each time,
	 * replacing the earlier listeners. Confirm opens OpenBizPayActivity with the id and closes
	 * this screen.
	 */
	private void popupPayComfirmDialog() {
		View layout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

		if (this.payComfirmDialogView == null) {
			this.payComfirmDialogView = new CommonDialog(context, layout);
		}

		// 对话框消息
		TextView tipText = (TextView) payComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(this.getResources().getString(R.string.open_shop_tip));

		// 对话框cancel按钮
		TextView actCancelView = (TextView) payComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(this.getResources().getString(R.string.try_later));
		
		actCancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payComfirmDialogView.cancel();
			}
		});

		TextView actConfirmView = (TextView) payComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(this.getResources().getString(R.string.continue_apply));
		
		actConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payComfirmDialogView.cancel();
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, OpenBizPayActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
				finish();
			}
		});
		payComfirmDialogView.show();
	}

	// 认证账号
	private void popupVerifyComfirmDialog() {
		// Works like popupPayComfirmDialog but keeps the layout's button labels and shows the
		// verify_notice text. Its confirm button opens OpenBizPayActivity without calling
		// finish(), so back navigation returns to this screen.
		View layout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

		if (this.verifyComfirmDialogView == null) {
			this.verifyComfirmDialogView = new CommonDialog(context, layout);
		}

		// 对话框消息
		TextView tipText = (TextView) verifyComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(this.getResources().getString(R.string.verify_notice));

		// 对话框cancel按钮
		TextView actCancelView = (TextView) verifyComfirmDialogView.findViewById(R.id.actCancel);
		
		actCancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyComfirmDialogView.cancel();
			}
		});

		TextView actConfirmView = (TextView) verifyComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyComfirmDialogView.cancel();
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent launchIntent = new Intent(BizAccountActivity.this, OpenBizPayActivity.class);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
			}
		});
		verifyComfirmDialogView.show();
	}
}
