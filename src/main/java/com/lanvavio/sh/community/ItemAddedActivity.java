/*
 * Runs the screen shown after an item is posted. It offers links to other screens, four switchable
 * tabs and four paid add-ons for the item: contact details, guarantee, top and hot. Tapping top,
 * hot or guarantee fetches a prepay id in the background and opens an option dialog. Picking an
 * option sets optType and opens the pay window. Alipay asks the server to sign the order, runs the
 * SDK, then polls the server every two seconds. WeChat Pay opens a web page and polls the same
 * way. Once a poll shows a matching payment, save() picks the server call from optType. Every
 * network call runs off the main thread and sends its result as a Message to a Handler built in
 * onCreate.
 */
package com.lanvavio.sh.community;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.AboutMemberActivity;
import com.lanvavio.sh.AboutShopActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.profile.MyCommunityItemsActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.HotShWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveContactInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveGuaranteeInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.TopShWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state links the steps of each purchase. optType and optId come from the option dialogs,
 * initialPayId from the prepay call, paymentId from the Alipay sign call, and phoneSave and
 * weixinSave from the contacts dialog. Each later step reads these fields and gets no arguments,
 * so a step fails or sends stale values if an earlier step has not run.
 */
public class ItemAddedActivity extends ActivityBase {

	/**
	 * Set as msg.what on the Message built after PayTask.pay returns; alipayHandler reacts to it
	 * by starting the server poll.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * alipayHandler handles this value only by showing msg.obj in a toast.
	 */
	private static final int SDK_CHECK_FLAG = 2;
	
	/**
	 * Alias for this, so anonymous listeners and handlers can pass the activity to dialogs and
	 * web-service calls.
	 */
	private final Context context = this;
	
	/**
	 * Each dialog is created on its first popup and reused after that; later popups only rebind
	 * its listeners and show it again.
	 */
	private CommonDialog hotItemComfirmDialogView;
	private CommonDialog topItemComfirmDialogView;
	private CommonDialog addGuaranteeDialogView;
	private CommonDialog addItemContactsDialogView;
	private CommonDialog addItemPromsDialogView;
	private CommonDialog contactsComfirmDialogView;

	/**
	 * Each tab is a label and its box; a click on one label highlights it in red and shows only
	 * that label's box.
	 */
	private LinearLayout tab1BoxView;
	private TextView tab1View;
	private LinearLayout tab2BoxView;
	private TextView tab2View;
	private LinearLayout tab3BoxView;
	private TextView tab3View;
	private LinearLayout tab4BoxView;
	private TextView tab4View;
	
	
	private TextView postBtnView;
	private Button addContactBtnView, guaranteeBtnView, topBtnView, hotBtnView, manItemsBtnView, viewItemBtnView, buyMemberBtnView, openShopBtnView;
	private ImageView closeBtnView;
	
	/**
	 * Filled from string extras in onCreate; each keeps its default of 0 or "" when the intent has
	 * no such extra.
	 */
	private long proId = 0;
	private int isAdderBizMember = 0;
	private int isAdderBizMembershipExpired = 0;
	/**
	 * isShop, isShopExpired and userNameVerified decide whether the contacts dialog offers a free
	 * save or a paid button.
	 */
	private int isShop = 0;
	private int isShopExpired = 0;
	private int userNameVerified = 0;
	/**
	 * Shown on the paid contact button and sent as "ta" in the Alipay order info when optType is
	 * null.
	 */
	private String addContactPrice = "";
	/**
	 * Shown by save() and cancelled by the result handlers when the server answers.
	 */
	public Dialog progressDialog;

	/**
	 * The Alipay and WeChat Pay polls each reschedule only while their counter is below 150. Each
	 * reschedule waits 2000 ms, so polling stops after about 150 × 2 s = 300 s of pending results.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * The counters are static, so every instance of this activity shares them; rescanAlipay and
	 * rescanWechatpay raise them by one per scheduled poll.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static int wechatpayRespCheckedTimes = 0;
	
	/**
	 * Gets the CheckoutPrepayWS result and stores its pay_id in initialPayId.
	 */
	private Handler prepayRespHandler;
	
	/**
	 * Built in onCreate; background threads post their results here with sendMessage.
	 */
	private Handler postHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	
	/**
	 * Runs only the poll requests of scanAlipay and scanWechatpay; each poll is one submitted
	 * task.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Stays null until a prepay response arrives; wechatpayClicked refuses to start while it is
	 * empty.
	 */
	private String initialPayId = null;
	
	/**
	 * paymentId comes from the Alipay sign response and is the key that scanAlipay polls with;
	 * subject is sent in every Alipay order.
	 */
	public String paymentId = "", subject = "二手集增值服务费";
	
	/**
	 * Trimmed copies of the contact fields with every space removed, e.g. " a b " becomes "ab";
	 * pushData sends them.
	 */
	String weixinSave = "", phoneSave = "";

	/**
	 * Set to 1 by guaranteeProHandler on success; after that the guarantee button ignores clicks.
	 */
	int guaranteePayed = 0;
	
	/**
	 * One listener serves the screen buttons and the options inside the dialogs, and picks the
	 * branch by view id. The dialog options work only because each popup method attaches this same
	 * listener to them.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick (View v) {
			if (R.id.closeBtn == v.getId()) {
  				Intent activity = new Intent(ItemAddedActivity.this, SearchActivity.class);
  				startActivity(activity);
			} else if (R.id.postBtn == v.getId()) {
  				AppConst.communityItemEditState.clear();
  				Bundle extras = new Bundle();
  				extras.putString("add_tip", "1");
				Intent activity = new Intent(ItemAddedActivity.this, AddItemActivity.class);
				activity.putExtras(extras);
				startActivity(activity);
			} else if (R.id.manItemsBtn == v.getId()) {
  				Intent activity = new Intent(ItemAddedActivity.this, MyCommunityItemsActivity.class);
  				startActivity(activity);
			} else if (R.id.goHomeBtn == v.getId()) {
				Bundle extras = new Bundle();
				extras.putString("tab", "tab0");
  				Intent activity = new Intent(ItemAddedActivity.this, TabMainActivity.class);
  				activity.putExtras(extras);
  				startActivity(activity);
			} else if (R.id.buyMemberBtn == v.getId()) {
				Intent activity = new Intent(ItemAddedActivity.this, AboutMemberActivity.class);
				startActivity(activity);
			} else if (R.id.openShopBtn == v.getId()) {
				Intent activity = new Intent(ItemAddedActivity.this, AboutShopActivity.class);
				startActivity(activity);
			} else if (R.id.viewItemBtn == v.getId()) {
				Bundle extras = new Bundle();
				extras.putString("pro_id", "" + proId);
				Intent activity = new Intent(ItemAddedActivity.this, ItemActivity.class);
				activity.putExtras(extras);
				startActivity(activity);
			} else if (R.id.topBtn == v.getId()) {
				// The prepay fetch starts before the dialog shows, so initialPayId has time to
				// arrive before the user can pick WeChat Pay.
				PullPrepayThread pullPrepayThread = new PullPrepayThread();
				pullPrepayThread.start();
				popupTopItemComfirmDialog("" + proId);
			} else if (R.id.hotBtn == v.getId()) {
				PullPrepayThread pullPrepayThread = new PullPrepayThread();
				pullPrepayThread.start();
				popupHotItemComfirmDialog("" + proId);
			} else if (R.id.addContactBtn == v.getId()) {
				// A null optType marks a contact purchase. save() then calls saveProContacts, the
				// WeChat link uses pay_type=addcontact, and the Alipay order carries the price as
				// "ta".
				optType = null;
				popupAddItemContactsDialog();
			} else if (R.id.guaranteeBtn == v.getId()) {
				// Guarantee was already bought on this screen, so no second prepay or dialog is
				// started.
				if (guaranteePayed == 1) {
					return;
				}
				PullPrepayThread pullPrepayThread = new PullPrepayThread();
				pullPrepayThread.start();
				popupGuaranteeDialog();
			} else if (R.id.payNow == v.getId()) {
				// Paid path: contacts must pass checkContacts before the pay window opens. The
				// free path below saves without any payment.
				if (checkContacts()) {
					popupPayWindow();
				}
			} else if (R.id.saveInfo == v.getId()) {
				if (checkContacts()) {
					save();
				}
			} else if (R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || R.id.opt3 == v.getId() || R.id.opt4 == v.getId()) {
				// optId comes back from the tag that popupTopItemComfirmDialog put on the close
				// wrapper, which is the item id. optType is the tapped option's tag, and save()
				// and alipay() compare its prefix with "hot", "top" and "guarantee".
				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();
				topItemComfirmDialogView.cancel();
				popupPayWindow();
			} else if (R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || R.id.hot_opt3 == v.getId() || R.id.hot_opt4 == v.getId()) {
				optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				optType = v.getTag().toString();
				hotItemComfirmDialogView.cancel();
				popupPayWindow();
			} else if (R.id.guarantee_opt1 == v.getId() || R.id.guarantee_opt2 == v.getId() || R.id.guarantee_opt3 == v.getId() || R.id.guarantee_opt4 == v.getId()) {
				optType = v.getTag().toString();
				addGuaranteeDialogView.cancel();
				popupPayWindow();
			} else if (R.id.tab1 == v.getId()) {
				tab1View.setBackgroundResource(R.drawable.border_bottom_red);
				tab1View.setTextColor(getResources().getColor(R.color.red));

				tab2View.setBackgroundResource(0);
				tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab3View.setBackgroundResource(0);
				tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab4View.setBackgroundResource(0);
				tab4View.setTextColor(getResources().getColor(R.color.dark_grey));
				
				tab1BoxView.setVisibility(View.VISIBLE);
				
				tab2BoxView.setVisibility(View.GONE);
				tab3BoxView.setVisibility(View.GONE);
				tab4BoxView.setVisibility(View.GONE);
			} else if (R.id.tab2 == v.getId()) {
				tab2View.setBackgroundResource(R.drawable.border_bottom_red);
				tab2View.setTextColor(getResources().getColor(R.color.red));
				
				tab1View.setBackgroundResource(0);
				tab1View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab3View.setBackgroundResource(0);
				tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab4View.setBackgroundResource(0);
				tab4View.setTextColor(getResources().getColor(R.color.dark_grey));
				
				tab2BoxView.setVisibility(View.VISIBLE);
				
				tab1BoxView.setVisibility(View.GONE);
				tab3BoxView.setVisibility(View.GONE);
				tab4BoxView.setVisibility(View.GONE);
			} else if (R.id.tab3 == v.getId()) {
				tab3View.setBackgroundResource(R.drawable.border_bottom_red);
				tab3View.setTextColor(getResources().getColor(R.color.red));
				
				tab2View.setBackgroundResource(0);
				tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab1View.setBackgroundResource(0);
				tab1View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab4View.setBackgroundResource(0);
				tab4View.setTextColor(getResources().getColor(R.color.dark_grey));
				
				tab3BoxView.setVisibility(View.VISIBLE);
				
				tab2BoxView.setVisibility(View.GONE);
				tab1BoxView.setVisibility(View.GONE);
				tab4BoxView.setVisibility(View.GONE);
			} else if (R.id.tab4 == v.getId()) {
				tab4View.setBackgroundResource(R.drawable.border_bottom_red);
				tab4View.setTextColor(getResources().getColor(R.color.red));
				
				tab2View.setBackgroundResource(0);
				tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab3View.setBackgroundResource(0);
				tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
				tab1View.setBackgroundResource(0);
				tab1View.setTextColor(getResources().getColor(R.color.dark_grey));
				
				tab4BoxView.setVisibility(View.VISIBLE);
				
				tab2BoxView.setVisibility(View.GONE);
				tab3BoxView.setVisibility(View.GONE);
				tab1BoxView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Reads both fields of the contacts dialog, so that dialog must have been created by
	 * popupAddItemContactsDialog first. Stores the cleaned values in phoneSave and weixinSave.
	 * Returns false with a toast only when both are empty, and true when at least one has text.
	 */
	private boolean checkContacts () {
        EditText weixinView = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);
        EditText phoneView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);

		phoneSave = phoneView.getText().toString().trim().replace(" ", "");
		weixinSave = weixinView.getText().toString().trim().replace(" ", "");
		
		if (Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
			Toast.makeText(this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();
			
			if (Utils.isNullOrEmpty(phoneSave)) {
				phoneView.requestFocus();
			} else {
				weixinView.requestFocus();				
			}
			
			return false;
		}

		return true;
	}
	

	/**
	 * Inflates a new layout on every call, but the view is used only when the dialog is first
	 * created. The later calls just rebind the close button and the four hot options to
	 * activityListener, then show the dialog.
	 */
	@Override
	protected void popupHotItemComfirmDialog (String proId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_hot_item_box, null);
		if (hotItemComfirmDialogView == null) {
			hotItemComfirmDialogView = new CommonDialog(context, view);
		}

		LinearLayout closeBtnView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		// The item id rides on the close wrapper's tag, and the hot option branch of
		// activityListener reads it back as optId.
		closeBtnView.setTag(proId);
		closeBtnView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick (View v) {
						hotItemComfirmDialogView.cancel();
					}
				}
        );
		
		LinearLayout opt1View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		opt1View.setOnClickListener(activityListener);
		
		LinearLayout opt2View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		opt2View.setOnClickListener(activityListener);
		
		LinearLayout opt3View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		opt3View.setOnClickListener(activityListener);
		
		LinearLayout opt4View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		opt4View.setOnClickListener(activityListener);
		
		hotItemComfirmDialogView.show();
	}

	
	/**
	 * Works like popupHotItemComfirmDialog with the top layout and ids; the item id is tagged on
	 * the top close wrapper for the top option branch.
	 */
	@Override
	protected void popupTopItemComfirmDialog (String proId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_top_item_box, null);
		if (topItemComfirmDialogView == null) {
			topItemComfirmDialogView = new CommonDialog(context, view);
		}

		LinearLayout closeBtnView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		closeBtnView.setTag(proId);
		closeBtnView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick (View v) {
						topItemComfirmDialogView.cancel();
					}
				}
        );
		
		LinearLayout opt1View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1View.setOnClickListener(activityListener);
		
		LinearLayout opt2View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2View.setOnClickListener(activityListener);
		
		LinearLayout opt3View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3View.setOnClickListener(activityListener);
		
		LinearLayout opt4View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4View.setOnClickListener(activityListener);
		
		topItemComfirmDialogView.show();
	}
	
	
	/**
	 * Same reuse pattern as the other option dialogs, but no item id is tagged, since
	 * pushGuaranteeData reads proId directly.
	 */
	private void popupGuaranteeDialog () {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_guarantee_box, null);
		if (addGuaranteeDialogView == null) {
			addGuaranteeDialogView = new CommonDialog(context, view);
		}
		
		LinearLayout closeBtnView = (LinearLayout)addGuaranteeDialogView.findViewById(R.id.closePopupItemWrapper);
		closeBtnView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick (View v) {
						addGuaranteeDialogView.cancel();
					}
				}
        );
		
		LinearLayout opt1View = (LinearLayout)addGuaranteeDialogView.findViewById(R.id.guarantee_opt1);
		opt1View.setOnClickListener(activityListener);

		LinearLayout opt2View = (LinearLayout)addGuaranteeDialogView.findViewById(R.id.guarantee_opt2);
		opt2View.setOnClickListener(activityListener);
		
		LinearLayout opt3View = (LinearLayout)addGuaranteeDialogView.findViewById(R.id.guarantee_opt3);
		opt3View.setOnClickListener(activityListener);
		
		LinearLayout opt4View = (LinearLayout)addGuaranteeDialogView.findViewById(R.id.guarantee_opt4);
		opt4View.setOnClickListener(activityListener);
		
		addGuaranteeDialogView.show();
	}
	
	
	/**
	 * Builds the contact purchase dialog and shows either a free save button or a paid button.
	 * When the phone field loses focus, a yes/no dialog asks about reusing the phone number as the
	 * WeChat id.
	 */
	private void popupAddItemContactsDialog () {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_pay_item_contacts_box, null);
		
		if (addItemContactsDialogView == null) {
			addItemContactsDialogView = new CommonDialog(context, view);
		}
		
		LinearLayout closeWrapper = (LinearLayout)addItemContactsDialogView.findViewById(R.id.closePopupItemTopWrapper);
		closeWrapper.setOnClickListener(
				new View.OnClickListener() {
					public void onClick (View v) {
						addItemContactsDialogView.cancel();
					}
				}
        );
		
        final EditText phoneView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);
        final EditText weixinView = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);
        phoneView.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
					        LayoutInflater inflater = LayoutInflater.from(context);
							View view = inflater.inflate(R.layout.confirm_del, null);

							if (contactsComfirmDialogView == null) {
								contactsComfirmDialogView = new CommonDialog(context, view);
							}

					        TextView titleView = (TextView)contactsComfirmDialogView.findViewById(R.id.pageTitle);
					        titleView.setText(getResources().getString(R.string.weixin_phone_confirm));
					        
							TextView delCancelView = (TextView)contactsComfirmDialogView.findViewById(R.id.delCancel);
							delCancelView.setText(R.string.action_no);
							delCancelView.setOnClickListener(
									new View.OnClickListener() {
										public void onClick (View v) {
											// "No" clears the WeChat field only when it holds the
											// same text as the phone, and leaves a different id
											// untouched.
											if (weixinView.getText().toString().trim().equals(phoneView.getText().toString().trim())) {
												weixinView.setText("");
											}
											contactsComfirmDialogView.cancel();
										}
									}
					        );
						    
							TextView delConfirmView = (TextView)contactsComfirmDialogView.findViewById(R.id.delConfirm);
							delConfirmView.setText(R.string.action_yes);
							delConfirmView.setOnClickListener(
									new View.OnClickListener() {
										public void onClick (View v) {
											// "Yes" copies the trimmed phone number into the
											// WeChat field.
											weixinView.setText(phoneView.getText().toString().trim());
											contactsComfirmDialogView.cancel();
										}
									}
					        );
					        
							contactsComfirmDialogView.show();
						}
					}
				}
		);

		TextView payNowView = (TextView)addItemContactsDialogView.findViewById(R.id.payNow);
		payNowView.setOnClickListener(activityListener);
		
		TextView saveInfoView = (TextView)addItemContactsDialogView.findViewById(R.id.saveInfo);
		saveInfoView.setOnClickListener(activityListener);
        
        // An active shop (isShop 1 and isShopExpired 0) or a verified user gets the free save
        // button. Everyone else gets the paid button, e.g. a price of "5" gives the confirm text
        // followed by "（ ￥5）".
        if ((isShop == 1 && isShopExpired == 0) || userNameVerified == 1) {
        	saveInfoView.setText(getResources().getString(R.string.member_free_notice));
        	saveInfoView.setVisibility(View.VISIBLE);
        } else {
        	payNowView.setText(getResources().getString(R.string.confirm_add) + "（ ￥" + addContactPrice + "）");
        	payNowView.setVisibility(View.VISIBLE);
        }
		
		addItemContactsDialogView.show();
	}
	
	
	/**
	 * Called after a confirmed payment or from the free save button. It starts one background
	 * request chosen by optType prefix, and a null or unknown prefix saves contacts. It then shows
	 * the progress dialog, which the matching handler cancels.
	 */
	private void save () {
		if (optType != null && optType.startsWith("hot")) {
			hotPro();
		} else if (optType != null && optType.startsWith("top")) {
			topPro();
		} else if (optType != null && optType.startsWith("guarantee")) {
			guaranteePro();
		} else {
			saveProContacts();
		}
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	
	/**
	 * Runs on the saveProContacts thread and sends pro_id, weixin and phone. If the request
	 * throws, the stack trace is printed and the caller still sends the Message to postHandler.
	 */
	private void pushData(Message msg) {
		Map<String , String> receiveMap = new HashMap<String , String>();
		receiveMap.put("pro_id", "" + proId);
		receiveMap.put("weixin", weixinSave);
		receiveMap.put("phone", phoneSave);
		try {
			SaveContactInfoWS ws = new SaveContactInfoWS();
			String rs = ws.request(context, receiveMap);
			MsgWrapper.wrap(rs, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Runs on the guaranteePro thread and sends pro_id with the chosen opt_type. The Message is
	 * still sent if the request throws.
	 */
	private void pushGuaranteeData(Message msg) {
		Map<String , String> receiveMap = new HashMap<String , String>();
		receiveMap.put("pro_id", "" + proId);
		receiveMap.put("opt_type", optType);
		try {
			SaveGuaranteeInfoWS ws = new SaveGuaranteeInfoWS();
			String rs = ws.request(context, receiveMap);
			MsgWrapper.wrap(rs, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Entry point for choosing Alipay; the work is done in alipay().
	 */
	@Override
	public void alipayClicked () {
		alipay();
	}
	
	
	/**
	 * Builds the WeChat Pay page link from the prepay id, opens it in WebPageActivity and starts
	 * polling at once. The poll does not wait for the page to close.
	 */
	@Override
	public void wechatpayClicked () {
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		String wechatPayLink = getResources().getString(R.string.wechat_pay_web_link) + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" +initialPayId;
		
		// Example: user 7, pay id p1, null optType and proId 42 give
		// "…?payer_id=7&pay_id=p1&pay_type=addcontact&item_id=42". Any other optType gives
		// "&pay_type=addvalue&pc=" plus optType.
		if (optType == null) {
			wechatPayLink += "&pay_type=addcontact&item_id=" + proId;
		} else {
			wechatPayLink += "&pay_type=addvalue&pc=" + optType;
		}
		
		Bundle autoBundle = new Bundle();
		autoBundle.putString("url", wechatPayLink);
		autoBundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent activity = new Intent(this, WebPageActivity.class);
		activity.putExtras(autoBundle);
		startActivity(activity);
		
		scanWechatpay();
	}
	
	
	/**
	 * Sends one poll for initialPayId on the executor and hands the result to
	 * wechatpayRespHandler. That handler decides whether to poll again.
	 */
	private void scanWechatpay() {
		final ItemAddedActivity me = this;
		
		payTaskExecutorService.submit(
				new Runnable() {
					public void run () {
						try {
							CheckoutWechatpaySynNoticeWS ws = new CheckoutWechatpaySynNoticeWS();
							String rs = ws.request(me, initialPayId);

							Message scanResult = new Message();
							MsgWrapper.wrap(rs, scanResult);
							wechatpayRespHandler.sendMessage(scanResult);
						} catch (Exception ex) {
							// The executor keeps this exception in the task's Future and no
							// Message is sent, so the poll chain stops here.
							throw new RuntimeException(ex);
						}
					}
				}
		);
	}
	
	
	/**
	 * The Handler is created on the calling thread, which is the handler's thread, so the next
	 * scan is queued there 2000 ms later. The counter rises now, at scheduling time, not when the
	 * scan runs.
	 */
	private void rescanWechatpay() {
		Handler alipayScanHandler = new Handler();
		alipayScanHandler.postDelayed(
				new Runnable() {
					public void run() {
						scanWechatpay();
					}
				}, 2000);//2秒后执行Runnable中的run方法
		wechatpayRespCheckedTimes += 1;
	}
	
	
	/**
	 * Same as scanWechatpay, but it polls the Alipay notice with paymentId from the sign response.
	 */
	private void scanAlipay() {
		final ItemAddedActivity me = this;
		
		payTaskExecutorService.submit(
				new Runnable() {
					public void run () {
						try {
							CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
							String rs = ws.request(me, paymentId);

							Message scanResult = new Message();
							MsgWrapper.wrap(rs, scanResult);
							alipayRespHandler.sendMessage(scanResult);
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}
		);
	}
	
	
	/**
	 * Same as rescanWechatpay, with alipayRespCheckedTimes as the counter.
	 */
	private void rescanAlipay() {
		Handler alipayScanHandler = new Handler();
		alipayScanHandler.postDelayed(
				new Runnable() {
					public void run() {
						scanAlipay();
					}
				}, 2000);//2秒后执行Runnable中的run方法
		alipayRespCheckedTimes += 1;
	}
	
	
	/**
	 * Checks contacts again only for a contact purchase, then builds the order and asks the server
	 * to sign it.
	 */
	private void alipay () {
		// True when optType is null or starts with none of "hot", "top" or "guarantee"; a top, hot
		// or guarantee purchase needs no contact fields.
		if ((optType == null || !optType.startsWith("hot")) && (optType == null || !optType.startsWith("top")) && (optType == null || !optType.startsWith("guarantee"))) {
	        EditText phoneView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);
	        EditText weixinView = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);
	        
			phoneSave = phoneView.getText().toString().trim().replace(" ", "");
			weixinSave = weixinView.getText().toString().trim().replace(" ", "");
			
			if (Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
				Toast.makeText(this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();
				
				if (Utils.isNullOrEmpty(phoneSave)) {
					phoneView.requestFocus();
				} else {
					weixinView.requestFocus();				
				}
				
				return;
			}
		}
		
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}
	
	
	/**
	 * An add-on order carries "pc" set to optType, and a contact order carries "ta" set to
	 * addContactPrice. Both also carry subject.
	 */
	private Map<String, String> getAlipayOrderInfo () {
		Map<String, String> map = new HashMap<String, String>();
		map.put("subject", subject);
		if (optType != null) {
			map.put("pc", optType);
		} else {
			map.put("ta", addContactPrice);
		}
		return map;
	}

	
    /**
     * 请求服务端对订单信息签名
     *
     */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		// The request blocks, so it runs on a new thread. Its result goes to alipaySignHandler,
		// which calls alipaySigned only on success.
		final ItemAddedActivity me = this;
		new Thread() {
			public void run() {
				CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
				String rs = ws.request(me, orderInfoMap);
				
				Message signResult = new Message();
				MsgWrapper.wrap(rs, signResult);
				alipaySignHandler.sendMessage(signResult);
			}
		}
		.start();
	}
	
	
	/**
	 * Needs both order_info and payment_id from the sign response, and shows a toast and stops if
	 * either is empty. paymentId is stored before that check, so the poll later uses the new id.
	 */
	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");		
		paymentId = bundle.getString("payment_id");
		
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();			
            return;
		}
		
		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. Its result
		// string is sent to alipayHandler but not parsed; the server poll decides whether the
		// payment went through.
		final Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(ItemAddedActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	

	/**
	 * Reads the item and user flags from the intent and binds every screen button. It then builds
	 * all handlers, so no background result can arrive before its handler exists.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_community_item_added);

		final ItemAddedActivity me = this;
		
		Intent intent = getIntent();
		if (intent != null) {
			// Extras arrive as strings; Utils converts them, giving 0 or "" when an extra is
			// absent.
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
			isAdderBizMember = Utils.toIntValue(intent.getStringExtra("isAdderBizMember"), 0);
			isAdderBizMembershipExpired = Utils.toIntValue(intent.getStringExtra("isAdderBizMembershipExpired"), 0);
			isShop = Utils.toIntValue(intent.getStringExtra("isShop"), 0);
			isShopExpired = Utils.toIntValue(intent.getStringExtra("isShopExpired"), 0);
			userNameVerified = Utils.toIntValue(intent.getStringExtra("userNameVerified"), 0);
			addContactPrice = Utils.toStringValue(intent.getStringExtra("addContactPrice"), "");
		}
		
		closeBtnView = (ImageView)findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		// The ad close button uses rootActivityListener, not this screen's activityListener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		postBtnView = (TextView)findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
		tab1BoxView = (LinearLayout)findViewById(R.id.tab1Box);
		tab1View = (TextView)findViewById(R.id.tab1);
		tab1View.setOnClickListener(activityListener);
		
		tab2BoxView = (LinearLayout)findViewById(R.id.tab2Box);
		tab2View = (TextView)findViewById(R.id.tab2);
		tab2View.setOnClickListener(activityListener);
		
		tab3BoxView = (LinearLayout)findViewById(R.id.tab3Box);
		tab3View = (TextView)findViewById(R.id.tab3);
		tab3View.setOnClickListener(activityListener);
		
		tab4BoxView = (LinearLayout)findViewById(R.id.tab4Box);
		tab4View = (TextView)findViewById(R.id.tab4);
		tab4View.setOnClickListener(activityListener);
		
		addContactBtnView = (Button)findViewById(R.id.addContactBtn);
		addContactBtnView.setOnClickListener(activityListener);

		guaranteeBtnView = (Button)findViewById(R.id.guaranteeBtn);
		guaranteeBtnView.setOnClickListener(activityListener);
		
		topBtnView = (Button)findViewById(R.id.topBtn);
		topBtnView.setOnClickListener(activityListener);
		
		hotBtnView = (Button)findViewById(R.id.hotBtn);
		hotBtnView.setOnClickListener(activityListener);
		
		manItemsBtnView = (Button)findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);

		buyMemberBtnView = (Button)findViewById(R.id.buyMemberBtn);
		buyMemberBtnView.setOnClickListener(activityListener);
		
		openShopBtnView = (Button)findViewById(R.id.openShopBtn);
		openShopBtnView.setOnClickListener(activityListener);
		
		viewItemBtnView = (Button)findViewById(R.id.viewItemBtn);
		viewItemBtnView.setOnClickListener(activityListener);

		// On success it stores pay_id for WeChat Pay. A server error reason is shown as a toast.
		// Any other failure or an exception shows a dialog whose OK button finishes the activity.
		prepayRespHandler = new MessageHandler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						initialPayId = bundle.getString("pay_id");
					} else {
						String errorReason = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorReason)) {
							Toast.makeText(ItemAddedActivity.this, errorReason, Toast.LENGTH_SHORT).show();
							
							return;
						} else {//失败
							new AlertDialog.Builder(context)
							.setTitle("警告")
							.setMessage("本次连接不可用，请重新加载")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
						}
					}
				} catch (Exception ex) {//异常 
					new AlertDialog.Builder(context)
					.setTitle("警告")
					.setMessage("本次数据加载失败，请重新加载")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
				}
			}

		};

		// Cancels the progress dialog first, then reports the hot result or a connection failure.
		hotProHandler = new MessageHandler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
					} else {//失败
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();								
					}
				} catch (Exception ex) {//异常 	
					Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();							
				}
			}
		};

		// Same as hotProHandler, but for the top request and its success text.
		topProHandler = new MessageHandler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
					} else {//失败
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();								
					}
				} catch (Exception ex) {//异常 	
					Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();							
				}
			}
		};

		// On success it relabels the guarantee button and sets guaranteePayed, which makes later
		// guarantee clicks return early.
		guaranteeProHandler = new MessageHandler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.cancel();
						}
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.guarantee_payed), Toast.LENGTH_SHORT).show();
						guaranteeBtnView.setText(getResources().getString(R.string.guarantee_payed));
						guaranteePayed = 1;
					} else {//失败
						Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();								
					}
				} catch (Exception ex) {//异常 	
					Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();							
				}
			}
		};
		
		// On success it closes the contacts dialog, marks the button as verified and makes it
		// unclickable. On failure a non-empty LOGGED_IN value opens the login popup, then a server
		// error reason is toasted, and otherwise a generic message is shown.
		postHandler = new MessageHandler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						addItemContactsDialogView.cancel();
			       		addContactBtnView.setText(getString(R.string.contacts_verified));
			       		addContactBtnView.setClickable(false);		        		
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							
							return;
						} else {
							String errorReason = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(errorReason)) {
								Toast.makeText(ItemAddedActivity.this, errorReason, Toast.LENGTH_SHORT).show();
								
								return;
							} else {//失败
								Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();								
							}
						}
					}
				} catch (Exception ex) {//异常 	
					Toast.makeText(ItemAddedActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();							
				}
			}
		};
		
		// SDK_PAY_FLAG starts the first server poll whatever result the SDK returned.
		alipayHandler = new MessageHandler () {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: {
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(me, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch (Exception ex) {}
			}
		};
		
		// Goes on to alipaySigned only when the server reports success; otherwise it shows a
		// signing failure toast.
		alipaySignHandler = new MessageHandler () {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle;
				try {
					int sts = msg.what;
					bundle = msg.getData();
					
					if(sts == LesConst.YES) {//正常返回
						alipaySigned(bundle);
					} else {
			            Toast.makeText(me, "签名失败！", Toast.LENGTH_SHORT).show();			
					}
				} catch (Exception ex) {}
			}
		};
		
		// Handles one Alipay poll result. An empty "payment" means not settled yet, so it polls
		// again while the counter is below 150. An error status or an exception does the same,
		// e.g. at count 149 one more poll is scheduled and the count becomes 150, after which
		// polling stops.
		alipayRespHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle;
				try {
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// The payment string is split on LesConst.VALUE_SP and fields 1 and 3
							// are compared. A difference shows a warning dialog that finishes the
							// activity, and a match calls save(). Fewer than four fields throws,
							// and the catch below treats that as a pending poll.
							String [] paymentValueArray = payment.split(LesConst.VALUE_SP);
							if (!paymentValueArray[1].equals(paymentValueArray[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
								.show();
								
								return;
							} else {
								save();
							}
						}
					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception ex) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Mirrors alipayRespHandler for WeChat Pay, with its own counter. A matching payment also
		// shows a success toast before save().
		wechatpayRespHandler = new MessageHandler() {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle;
				try {
					int sts = msg.what;
					bundle = msg.getData();
					//正常返回
					if(sts == LesConst.YES) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String [] paymentValueArray = payment.split(LesConst.VALUE_SP);
							if (!paymentValueArray[1].equals(paymentValueArray[3])) {
								new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
								.show();
								
								return;
							} else {
									Toast.makeText(me, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
									save();
							}
						}
					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch (Exception ex) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
				
			}

		};
	}


	/**
	 * pushData blocks on the network, so it runs on a new thread and its Message goes to
	 * postHandler.
	 */
	private void saveProContacts() {
		final ItemAddedActivity me = this;
		new Thread() {
			public void run() {
				Message registerMsg = new Message ();
				me.pushData(registerMsg);
				postHandler.sendMessage(registerMsg);
			}
		}
		.start();
	}

	
	/**
	 * Sends the item id and the chosen hot option; the result goes to hotProHandler.
	 */
	private void hotPro() {
		final ItemAddedActivity me = this;
		new Thread() {
			public void run() {
				HotShWS ws = new HotShWS();
				String rs = ws.request(me, "" + proId, optType);
				
				Message registerMsg = new Message ();
				MsgWrapper.wrap(rs, registerMsg);
				hotProHandler.sendMessage(registerMsg);
			}
		}
		.start();
	}

	
	/**
	 * Sends the item id and the chosen top option; the result goes to topProHandler.
	 */
	private void topPro() {
		final ItemAddedActivity me = this;
		new Thread() {
			public void run() {
				TopShWS ws = new TopShWS();
				String rs = ws.request(me, "" + proId, optType);
				
				Message registerMsg = new Message ();
				MsgWrapper.wrap(rs, registerMsg);
				topProHandler.sendMessage(registerMsg);
			}
		}
		.start();
	}
	

	/**
	 * Runs pushGuaranteeData on a new thread and sends its Message to guaranteeProHandler.
	 */
	private void guaranteePro() {
		final ItemAddedActivity me = this;
		new Thread() {
			public void run() {
				Message registerMsg = new Message ();
				me.pushGuaranteeData(registerMsg);
				guaranteeProHandler.sendMessage(registerMsg);
			}
		}
		.start();
	}
	
	
	/**
	 * Asks for a new prepay id with no parameters. If the request throws, the stack trace is
	 * printed and the Message keeps whatever MsgWrapper had filled.
	 */
	private void pullPrepayData(Message msg) {
		try {
			CheckoutPrepayWS ws = new CheckoutPrepayWS();
			String rs = ws.request(context, null);
			MsgWrapper.wrap(rs, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Each top, hot or guarantee click starts a new thread, and the latest response to reach
	 * prepayRespHandler sets initialPayId.
	 */
	class PullPrepayThread extends Thread {
		public void run() {
			Message msg = new Message ();
			pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}
}
