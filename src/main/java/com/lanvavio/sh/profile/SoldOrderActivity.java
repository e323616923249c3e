/*
 * Shows one sold order to its seller and lets the seller cancel it, change its status, record
 * delivery details, and page through or remove its items. onCreate binds the views, builds one
 * handler per server call and starts PullThread. PullThread's MyOrderWS reply is parsed by
 * respHandler into the order header, the receiver address and the first page of items. Each action
 * method shows loadingDialog, calls its endpoint on a new thread and posts the MsgWrapper-wrapped
 * reply to its own handler. That handler closes the dialog and either updates the views or reports
 * a login, server or connection problem. Paging state (start, pageSize, orderItemCount) and the
 * delivery fields are shared by the click listeners, the parsers and the handlers.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonOrderItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.CancelOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderItemsWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoldOrderActivity extends ActivityBase {

	/**
	 * Activity reference kept for the anonymous listeners, threads and handlers below, which need
	 * a Context for inflating layouts, building dialogs, showing toasts and calling the web
	 * services.
	 */
	private final Context context = this;

	/**
	 * Order key read from the order_id extra in onCreate through Utils.toStringValue with a null
	 * default; every endpoint call and the refresh intent send it.
	 */
	private String orderId;
	private long bizId;
	/**
	 * Numeric status parsed in parseOrderInfo. It decides which manage options appear and is
	 * handed to the item adapter, so it must be set before parseOrderItems runs; respHandler
	 * ensures this by parsing the header first.
	 */
	private int orderStatus;
	
	/**
	 * Offset of the item page last requested. moreItems adds pageSize before its request,
	 * moreItemsHandler subtracts it again on failure, and each removed item lowers it by one so
	 * the next offset matches the shorter list.
	 */
	private int start = 0;

	private JsonOrderItemAdapter adapter;
	/**
	 * Total number of items reported by the server, replaced on every parsed page and lowered by
	 * one per removal; parseOrderItems compares it with start + pageSize to decide whether the
	 * more button shows.
	 */
	private int orderItemCount = 0;

	/**
	 * Page length sent with both the order request and the item request; start moves by this
	 * amount for each further page.
	 */
	private int pageSize = LesConst.TOP_10;

	/**
	 * Raw delivery_no string from the order, which parseOrderInfo decodes into a one-entry JSON
	 * object mapping a company to its tracking number.
	 */
	private String deliveryInfo = "";
	/**
	 * Current delivery company and tracking number. parseOrderInfo fills them from the order, the
	 * save button overwrites them before the update is sent, and addOrderDeliveryHandler shows
	 * them after success.
	 */
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";
	/**
	 * Label of the status option the seller tapped, stored before manageOrder runs so
	 * manageOrderHandler can show it once the server accepts the change.
	 */
	private String newStatusText = "";

	/**
	 * Company chosen from the picker list; when not empty it takes precedence over
	 * orderDeliveryCompany on save.
	 */
	private String orderDeliveryCompanyPicked = "";

	private RelativeLayout backBtnBoxVIew;

	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	private LinearLayout orderItemListBoxView;
	private Button moreOrderItemsView;

	private TextView orderNoView;
	private TextView cancelOrderView;
	private TextView manageOrderView;
	private TextView orderDeliveryCompanyView;
	private TextView orderDeliveryNoView;
	private TextView copyBtnView;
	private TextView groupBuyNoView;
	private TextView orderStatusView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private TextView orderNoteView;

	private TextView payWayView;

	/**
	 * Each dialog is created on first use and then reused, so later opens only reset texts and
	 * listeners on the views of the existing dialog.
	 */
	private CommonDialog cancelOrderDialogView;
	private CommonDialog removeItemDialogView;
	private CommonDialog manageOrderDialogView;
	private CommonDialog manageOrderDeliveryDialogView;
	private CommonDialog deliveryCompaniesBoxDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog copyDoneDialogView;

	private EditText deliveryCompanyInpView;

	/**
	 * One handler per server call; each receives the reply of its background thread, closes
	 * loadingDialog and updates the screen.
	 */
	private Handler respHandler;
	private Handler cancelOrderHandler;
	private Handler moreItemsHandler;
	private Handler removeOrderItemHandler;
	private Handler manageOrderHandler;
	private Handler addOrderDeliveryHandler;

	/**
	 * Replaced by each action before its request starts; every handler cancels whichever instance
	 * is current at that moment.
	 */
	public Dialog loadingDialog;

	/**
	 * Handles the delivery company picker. The input field and its icon open the company list;
	 * tapping a list row copies its tag into the edit dialog's input and closes the list.
	 */
	private OnClickListener deliveryActivityListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.deliveryCompanyInp == v.getId()
					|| R.id.deliveryCompanyInpPicker == v.getId()) {
				String[] deliveryCompanies = getResources().getStringArray(
						R.array.delivery_companies);
				popupDeliveryCompaniesDialog(deliveryCompanies);
			} else if (R.id.optItem == v.getId()) {
				// The row's tag holds the company name, set in popupDeliveryCompaniesDialog.
				orderDeliveryCompanyPicked = (String) v.getTag();

				// The input is looked up in the delivery edit dialog, not in the list dialog,
				// because the picked name belongs in the delivery form.
				deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView
						.findViewById(R.id.deliveryCompanyInp);
				deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);

				deliveryCompaniesBoxDialogView.cancel();
			}
		}
	};

	/**
	 * Main click dispatcher, switching on the view id. Order actions first check the login state
	 * and show the login window instead when the user is signed out.
	 */
	private OnClickListener activityListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.cancelOrder == v.getId()) {
				// 取消订单
				if (AppConst.userState.isLoggedIn()) {
					LayoutInflater factory = LayoutInflater.from(context);
					// A fresh layout is inflated on each tap but is only used when the dialog is
					// first created; after that, the existing dialog's views are reused.
					View confirmRcvView = factory.inflate(R.layout.confirm_del,
							null);

					if (cancelOrderDialogView == null) {
						cancelOrderDialogView = new CommonDialog(context,
								confirmRcvView);
					}
					TextView confirmMessageView = (TextView) cancelOrderDialogView
							.findViewById(R.id.pageTitle);
					confirmMessageView.setText("你确认要取消这个订单吗？");

					TextView confirmBtnView = (TextView) cancelOrderDialogView
							.findViewById(R.id.delConfirm);
					confirmBtnView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							cancelOrderDialogView.dismiss();
							// Dismissed first so the confirmation is gone before cancelOrder shows
							// its own loading dialog.
							cancelOrder();
						}
					});
					TextView cancelBtnView = (TextView) cancelOrderDialogView
							.findViewById(R.id.delCancel);
					cancelBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelOrderDialogView.dismiss();
						}
					});

					cancelOrderDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.manageOrder == v.getId()) {
				// 管理订单
				if (AppConst.userState.isLoggedIn()) {
					LayoutInflater manageOrderFactory = LayoutInflater
							.from(context);
					View manageOrderView = manageOrderFactory.inflate(
							R.layout.popup_manage_order_box, null);

					if (manageOrderDialogView == null) {
						manageOrderDialogView = new CommonDialog(context,
								manageOrderView);
					}

					// manage order
					OnClickListener manageOrderListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
							// Each status option carries the new status code as its tag. Its
							// second child must be a TextView, whose text becomes newStatusText
							// for the status line shown after success.
							String newStatus = (String) v.getTag();

							LinearLayout opItemsLayout = (LinearLayout) v;
							TextView statusTextView = (TextView) opItemsLayout
									.getChildAt(1);
							newStatusText = statusTextView.getText().toString();

							manageOrder(newStatus);
						}
					};

					OnClickListener manageOrderDeliveryListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();

							LayoutInflater editFactory = LayoutInflater
									.from(context);
							View editView = editFactory.inflate(
									R.layout.popup_edit_delivery_info_box, null);

							if (null == manageOrderDeliveryDialogView) {
								manageOrderDeliveryDialogView = new CommonDialog(
										context, editView);
							}

							// Prefilled with the stored company and tracking number so an edit
							// starts from the current values.
							final EditText deliveryCompanyInpView = (EditText) editView
									.findViewById(R.id.deliveryCompanyInp);
							if (!Utils.isNullOrEmpty(orderDeliveryCompany)) {
								deliveryCompanyInpView
										.setText(orderDeliveryCompany);
							}
							deliveryCompanyInpView
									.setOnClickListener(deliveryActivityListener);
							ImageView deliveryCompanyInpPickerView = (ImageView) editView
									.findViewById(R.id.deliveryCompanyInpPicker);
							deliveryCompanyInpPickerView
									.setOnClickListener(deliveryActivityListener);

							final EditText value0View = (EditText) editView
									.findViewById(R.id.value0);
							value0View.setText(orderDeliveryNo);

							// 关闭弹出框
							TextView closePopupView = (TextView) editView
									.findViewById(R.id.closePopup);
							closePopupView
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											manageOrderDeliveryDialogView
													.dismiss();
										}
									});

							// 更新收货信息
							TextView saveBtnView = (TextView) editView
									.findViewById(R.id.saveBtn);
							saveBtnView
									.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											String newOrderDeliveryNo = value0View
													.getText().toString()
													.trim();
											// A tracking number is required, and a company must
											// exist either from the order or from the picker.
											// Either failure shows a toast and sends nothing.
											if (Utils
													.isNullOrEmpty(newOrderDeliveryNo)) {
												Toast.makeText(context,
														"请填写运单号",
														Toast.LENGTH_SHORT)
														.show();
												return;
											}

											if (Utils
													.isNullOrEmpty(orderDeliveryCompany)
													&& Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
												Toast.makeText(context,
														"请选择快递公司",
														Toast.LENGTH_SHORT)
														.show();
												// Focus moves to the company field so the seller
												// sees which value is missing.
												deliveryCompanyInpView
														.requestFocus();
												return;
											}

											// The fields are updated before the request, so the
											// values shown after success are the ones just saved.
											orderDeliveryNo = newOrderDeliveryNo;
											if (!Utils
													.isNullOrEmpty(orderDeliveryCompanyPicked)) {
												orderDeliveryCompany = orderDeliveryCompanyPicked;
											}

											try {
												// 保存
												JSONObject deliveryInfo = new JSONObject();
												// Built as a one-entry object keyed by company; for
												// example, company X with number 123 gives
												// {"X":"123"}. parseOrderInfo reads this back by
												// taking the first key.
												deliveryInfo.put(
														orderDeliveryCompany,
														orderDeliveryNo);
												// The JSON text goes through Utils.encodeUTF8 here
												// and parseOrderInfo undoes it with
												// Utils.decodeUTF8, so the two calls must stay
												// paired.
												udpOrder(Utils
														.encodeUTF8(deliveryInfo
																.toString()));

											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});

							manageOrderDeliveryDialogView.show();
						}
					};

					// Options one and two and the delivery button are hidden for unpaid orders;
					// option three is always hidden and option four always stays available.
					LinearLayout opt1View = (LinearLayout) manageOrderDialogView
							.findViewById(R.id.opt1);
					opt1View.setOnClickListener(manageOrderListener);
					if (orderStatus == LesConst.ORDER_UNPAY) {
						opt1View.setVisibility(View.GONE);
					}
					LinearLayout opt2View = (LinearLayout) manageOrderDialogView
							.findViewById(R.id.opt2);
					opt2View.setOnClickListener(manageOrderListener);
					if (orderStatus == LesConst.ORDER_UNPAY) {
						opt2View.setVisibility(View.GONE);
					}
					Button addDeliveryBtnView = (Button) manageOrderDialogView
							.findViewById(R.id.addDeliveryBtn);
					addDeliveryBtnView
							.setOnClickListener(manageOrderDeliveryListener);
					addDeliveryBtnView.setVisibility(View.VISIBLE);
					if (orderStatus == LesConst.ORDER_UNPAY) {
						addDeliveryBtnView.setVisibility(View.GONE);
					}
					LinearLayout opt3View = (LinearLayout) manageOrderDialogView
							.findViewById(R.id.opt3);
					opt3View.setVisibility(View.GONE);
					opt3View.setOnClickListener(manageOrderListener);
					LinearLayout opt4View = (LinearLayout) manageOrderDialogView
							.findViewById(R.id.opt4);
					opt4View.setOnClickListener(manageOrderListener);

					// close popup bottom
					LinearLayout closePopupBtnView = (LinearLayout) manageOrderDialogView
							.findViewById(R.id.closePopupInnerWrapper);
					closePopupBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
						}
					});

					manageOrderDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.moreOrderItems == v.getId()) {
				// 获取更多订单商品明细
				if (AppConst.userState.isLoggedIn()) {
					moreItems();
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.removeItem == v.getId()) {
				// 删除订单中的商品
				if (AppConst.userState.isLoggedIn()) {
					// The remove button's tag holds the item id; it is captured as final for the
					// confirm listener.
					final String itemId = v.getTag().toString();

					LayoutInflater factory = LayoutInflater.from(context);
					View confirmRcvView = factory.inflate(R.layout.confirm_del,
							null);

					if (removeItemDialogView == null) {
						removeItemDialogView = new CommonDialog(context,
								confirmRcvView);
					}
					TextView confirmMessageView = (TextView) removeItemDialogView
							.findViewById(R.id.pageTitle);
					confirmMessageView.setText("你确认要删除这个子订单吗？");

					TextView confirmBtnView = (TextView) removeItemDialogView
							.findViewById(R.id.delConfirm);
					// Set again on every open so that the confirm button removes the item just
					// tapped; a listener from an earlier open would carry an older itemId.
					confirmBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeItemDialogView.dismiss();
							removeOrderItem(itemId);
						}
					});

					TextView cancelBtnView = (TextView) removeItemDialogView
							.findViewById(R.id.delCancel);
					cancelBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeItemDialogView.dismiss();
						}
					});

					removeItemDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.listOrderItemItem == v.getId()) {

				// The row tag packs the product id and the product name joined by
				// LesConst.OBJECT_SP. Index 0 is the id and index 1 the name; both are passed to
				// ProductActivity.
				String itemTagTxt = v.getTag().toString();
				String[] itemTag = itemTagTxt.split(LesConst.OBJECT_SP);

				Bundle bundle = new Bundle();
				bundle.putString("pro_id", itemTag[0]);
				bundle.putString("pro_name", itemTag[1]);
				Intent intent = new Intent(SoldOrderActivity.this,
						ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.copyBtn == v.getId()) {
				// The tag was set in parseOrderInfo to the tracking number. copyText reports
				// whether copying succeeded, which chooses between the done dialog and a failure
				// toast.
				String deliveryNo = (String) v.getTag();
				boolean succ = copyText(deliveryNo);
				if (succ) {
					popupTextCopyDoneDialog();
				} else {
					Toast.makeText(SoldOrderActivity.this,
							getResources().getString(R.string.text_copy_not_done),
							Toast.LENGTH_LONG).show();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Reloads by opening a new instance of this activity for the same order_id; this
				// instance is not finished here.
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);

				Intent intent = new Intent(SoldOrderActivity.this,
						SoldOrderActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sell_order);

		Intent intent = getIntent();
		if (intent != null) {
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"),
					null);
		}

		backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(activityListener);

		// The banner views are fields of the base activity, and their close button uses its
		// rootActivityListener.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);

		orderItemListBoxView = (LinearLayout) findViewById(R.id.orderItemListBox);

		orderNoView = (TextView) findViewById(R.id.orderNo);
		cancelOrderView = (TextView) findViewById(R.id.cancelOrder);
		cancelOrderView.setOnClickListener(activityListener);
		manageOrderView = (TextView) findViewById(R.id.manageOrder);
		manageOrderView.setOnClickListener(activityListener);
		// Hidden until the order loads, because the manage options depend on the orderStatus that
		// comes back in the response.
		manageOrderView.setVisibility(View.GONE);

		orderDeliveryCompanyView = (TextView) findViewById(R.id.deliveryCompany);
		orderDeliveryNoView = (TextView) findViewById(R.id.deliveryNo);
		copyBtnView = (TextView) findViewById(R.id.copyBtn);

		groupBuyNoView = (TextView) findViewById(R.id.groupBuyNo);
		orderStatusView = (TextView) findViewById(R.id.orderStatus);
		orderTimeView = (TextView) findViewById(R.id.orderTime);
		totalAmountView = (TextView) findViewById(R.id.totalAmount);

		receiverNameView = (TextView) findViewById(R.id.receiverName);
		receiverPhoneView = (TextView) findViewById(R.id.receiverPhone);
		deliveryAddrView = (TextView) findViewById(R.id.deliveryAddr);
		deliveryAddrDetailView = (TextView) findViewById(R.id.deliveryAddrDetail);

		orderNoteView = (TextView) findViewById(R.id.orderNote);

		payWayView = (TextView) findViewById(R.id.payWay);

		moreOrderItemsView = (Button) findViewById(R.id.moreOrderItems);
		moreOrderItemsView.setOnClickListener(activityListener);

		// Handles the first load. On success the header is parsed before the items, because
		// parseOrderItems passes orderStatus to the adapter. On failure the checks run in order:
		// login required, 404, 500, then a connection message. Only that last case leaves the
		// refresh button visible.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {

					// loadingDialog is assigned after PullThread has started, further below; this
					// step relies on it being set by the time the reply is handled.
					loadingDialog.cancel();
					int resId = msg.what;
					Bundle bundle = msg.getData();
					if (resId == LesConst.YES) {

						scrollBoxView.setVisibility(View.VISIBLE);

						parseOrderInfo(bundle);
						manageOrderView.setVisibility(View.VISIBLE);

						// 收货信息
						parseDeliveryInfo(bundle);

						// 订单明细
						parseOrderItems(bundle);
					} else {

						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							loadFailedTextView.setText(err404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							loadFailedTextView.setText(err500);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					// Any exception while parsing or updating falls back to a data-not-loaded
					// message, with the refresh button hidden.
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};

		// cancel order
		cancelOrderHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int resId = msg.what;
					Bundle bundle = msg.getData();
					// On success, the cancel and manage buttons are hidden and the status text is
					// replaced outright rather than appended, then the cancellation notice opens.
					if (resId == LesConst.YES) {
						cancelOrderView.setVisibility(View.GONE);
						manageOrderView.setVisibility(View.GONE);
						orderStatusView.setText(getResources().getString(
								R.string.state_cancelled));

						popupCancelComfirmDialog();
					} else {

						// Same error order as the other action handlers: login required first,
						// then the server's 500 message, then a generic connection message.
						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(SoldOrderActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(
								SoldOrderActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(SoldOrderActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// more order items
		moreItemsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int resId = msg.what;
					Bundle bundle = msg.getData();
					if (resId == LesConst.YES) {

						// Appends the next page; parseOrderItems also refreshes orderItemCount and
						// the more button.
						parseOrderItems(bundle);

					} else {

						// moreItems advanced the offset before the call; undoing it here means the
						// next tap asks for the same page again.
						start -= pageSize;
						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(SoldOrderActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(
								SoldOrderActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(SoldOrderActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// remove item
		removeOrderItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int resId = msg.what;
					Bundle bundle = msg.getData();
					if (resId == LesConst.YES) {

						// Rebuilds the total from resource strings rather than from the current
						// view text, so the label is not repeated. The red span runs from the
						// currency sign to the end; for example, label plus sign plus 12.50 colors
						// the sign and 12.50.
						String rmbSign = getResources().getString(
								R.string.money_rmb);

						// item id
						String itemId = bundle.getString("item_id");

						// total amount
						String totalAmount = rmbSign
								+ bundle.getString("total_amount");
						String totalAmountText = getResources().getString(
								R.string.amount_lbl)
								+ totalAmount;
						int rmbStartIndex = totalAmountText.indexOf(rmbSign);
						SpannableStringBuilder styledTotalAmount = new SpannableStringBuilder(
								totalAmountText);
						styledTotalAmount.setSpan(new ForegroundColorSpan(
								Color.RED), rmbStartIndex,
								totalAmountText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						totalAmountView.setText(styledTotalAmount);

						// delete item view
						int childCount = orderItemListBoxView.getChildCount();
						// Finds the list row whose tag equals the returned item_id. If none
						// matches, the list and the counters stay unchanged.
						int itemIndex = -1;
						for (int i = 0; i < childCount; i++) {
							Object childTag = orderItemListBoxView
									.getChildAt(i).getTag();
							if (itemId.equals(childTag)) {
								itemIndex = i;
								break;
							}
						}
						if (itemIndex >= 0) {
							orderItemListBoxView.removeViewAt(itemIndex);
							// Removing a row shortens the server list by one, so the offset and
							// the total drop by one too. For example, start 10 becomes 9, and with
							// pageSize 10 the next page then begins at 19.
							start--;
							orderItemCount--;
						}

						return;
					} else {

						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(SoldOrderActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(
								SoldOrderActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(SoldOrderActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// manage order
		manageOrderHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int resId = msg.what;
					Bundle bundle = msg.getData();
					if (resId == LesConst.YES) {
						// Shows the status label plus the option text saved in newStatusText;
						// orderStatus itself is left unchanged here.
						orderStatusView.setText(getResources().getString(
								R.string.order_status_lbl)
								+ newStatusText);
					} else {

						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(SoldOrderActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(
								SoldOrderActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(SoldOrderActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// manage order delivery
		addOrderDeliveryHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int resId = msg.what;
					Bundle bundle = msg.getData();
					if (resId == LesConst.YES) {
						// Closes the edit form and shows the saved company and number from the
						// fields the save button set.
						manageOrderDeliveryDialogView.cancel();
						orderDeliveryCompanyView.setText(getResources()
								.getString(R.string.deliver_company_lbl)
								+ orderDeliveryCompany);
						orderDeliveryCompanyView.setVisibility(View.VISIBLE);
						orderDeliveryNoView.setText(getResources().getString(
								R.string.delivery_no_lbl)
								+ orderDeliveryNo);
						orderDeliveryNoView.setVisibility(View.VISIBLE);
					} else {

						String loggedInTxt = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedInTxt)) {
							popupLoginWindow(null);
							return;
						}

						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(SoldOrderActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(
								SoldOrderActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					// Unlike the other handlers, an exception here reports that posting the data
					// failed.
					Toast.makeText(
							SoldOrderActivity.this,
							getResources().getString(
									R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// load order details
		new PullThread().start();

		// The loading dialog is created after the load thread starts; respHandler cancels it when
		// the reply arrives.
		loadingDialog = createLoadingDialog(context, getResources().getString(
				R.string.DATA_LOADING));
		loadingDialog.show();
	}

	/**
	 * Runs on PullThread. It fetches the order with the current start and pageSize and lets
	 * MsgWrapper.wrap fill msg for respHandler; an exception is only printed, and msg is then sent
	 * as it is.
	 */
	private void pullData(Message msg) {
		try {

			MyOrderWS ws = new MyOrderWS();
			String resultTxt = ws.request(context, orderId, start, pageSize);
			MsgWrapper.wrap(resultTxt, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as pullData but against the item endpoint; moreItems uses it to fetch the page at the
	 * already advanced start.
	 */
	private void pullOrderItems(Message msg) {
		try {

			MyOrderItemsWS ws = new MyOrderItemsWS();
			String resultTxt = ws.request(context, orderId, start, pageSize);
			MsgWrapper.wrap(resultTxt, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析订单基本信息
	 * 
	 * @param bundle
	 */
	private void parseOrderInfo(Bundle bundle) {
		// The order JSON arrives as a string under the order key. Each view gets its value
		// appended to the label text it already holds, so this is meant to run once per activity
		// instance.
		String orderOutline = bundle.getString("order");

		try {
			JSONObject orderJO = new JSONObject(orderOutline);

			orderNoView.setText(orderNoView.getText()
					+ orderJO.getString("order_no"));

			// orderDeliveryCompanyView

			deliveryInfo = orderJO.getString("delivery_no");
			// delivery_no holds encoded JSON that maps one company to its tracking number. Only
			// the first key is read, and an empty value leaves the delivery views as they are.
			if (!Utils.isNullOrEmpty(deliveryInfo)) {
				try {
					JSONObject deliveryInfoJO = new JSONObject(
							Utils.decodeUTF8(deliveryInfo));
					Iterator<String> iter = deliveryInfoJO.keys();
					if (iter.hasNext()) {

						orderDeliveryCompany = iter.next();
						orderDeliveryCompanyView.setText(getResources()
								.getString(R.string.deliver_company_lbl)
								+ orderDeliveryCompany);
						orderDeliveryCompanyView.setVisibility(View.VISIBLE);

						orderDeliveryNo = deliveryInfoJO
								.getString(orderDeliveryCompany);
						orderDeliveryNoView.setText(getResources().getString(
								R.string.delivery_no_lbl)
								+ orderDeliveryNo);
						orderDeliveryNoView.setVisibility(View.VISIBLE);
						copyBtnView.setTag(orderDeliveryNo);
						copyBtnView.setVisibility(View.VISIBLE);
						copyBtnView.setOnClickListener(activityListener);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// orderStatusView

			orderStatus = Utils.toIntValue(orderJO.getString("status"));
			// The status view's tag keeps the numeric status as text next to the displayed status
			// text.
			String orderStateText = orderJO.getString("status_text");
			orderStatusView.setText(orderStatusView.getText() + orderStateText);
			orderStatusView.setTag("" + orderStatus);

			Utils.toLongValue(orderJO.getString("adder_id"));
			bizId = Utils.toLongValue(orderJO.getString("biz_id"));
			if (!Utils.isNullOrEmpty("")) {
				groupBuyNoView.setText("" + groupBuyNoView.getText());
				groupBuyNoView.setVisibility(View.VISIBLE);
			}

			orderTimeView.setText(orderTimeView.getText()
					+ orderJO.getString("add_time"));

			// The span covers the currency sign and the amount, located by indexOf on the sign;
			// the label text before it keeps its own color.
			String rmbSign = "￥";
			String totalAmount = rmbSign + orderJO.getString("total_amount");
			String totalAmountText = totalAmountView.getText() + totalAmount;
			int rmbStartIndex = totalAmountText.indexOf(rmbSign);
			SpannableStringBuilder styledTotalAmount = new SpannableStringBuilder(
					totalAmountText);
			styledTotalAmount.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.price)), rmbStartIndex,
					totalAmountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			totalAmountView.setText(styledTotalAmount);

			payWayView.setText(payWayView.getText()
					+ orderJO.getString("pay_way_text"));
			// The pay way code is kept as the tag while its readable text is shown.
			payWayView.setTag(orderJO.getString("pay_way"));

			orderNoteView.setText(orderNoteView.getText()
					+ orderJO.getString("note"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析订单收货信息
	 * 
	 * @param bundle
	 */
	private void parseDeliveryInfo(Bundle bundle) {
		// A missing del_addr key skips the whole address block.
		String delAddrTxt = bundle.getString("del_addr");
		if (delAddrTxt == null) {
			return;
		}

		try {
			JSONObject deliveryInfo = new JSONObject(delAddrTxt);

			receiverNameView.setText(receiverNameView.getText()
					+ deliveryInfo.getString("consignee"));
			receiverPhoneView.setText(receiverPhoneView.getText()
					+ deliveryInfo.getString("phone"));

			String province = deliveryInfo.getString("prov_name");
			String provinceCity = deliveryInfo.getString("city_name");
			String cityCountry = deliveryInfo.getString("district_name");
			StringBuffer province2CityCountry = new StringBuffer();
			province2CityCountry.append(province);
			// The city is skipped when it equals the province. For example, province A, city A,
			// district B gives AB, while city C gives ACB.
			if (!provinceCity.equals(province)) {
				province2CityCountry.append(provinceCity);
			}
			province2CityCountry.append(cityCountry);
			deliveryAddrView.setText(deliveryAddrView.getText()
					+ province2CityCountry.toString());

			deliveryAddrDetailView.setText(deliveryAddrDetailView.getText()
					+ deliveryInfo.getString("address"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析订单商品明细
	 * 
	 * @param bundle
	 */
	private void parseOrderItems(Bundle bundle) {
		// The total is re-read from every page, so each load picks up the server's current count.
		orderItemCount = Utils.toIntValue(bundle.getString("order_item_count"));

		if (orderItemCount > 0) {
			orderItemListBoxView.setVisibility(View.VISIBLE);
		}

		// The more button shows while the current page does not reach the total. With start 0,
		// pageSize 10 and 25 items it shows; at start 20 the sum 30 passes 25 and it hides.
		if ((start + pageSize) < orderItemCount) {
			moreOrderItemsView.setVisibility(View.VISIBLE);
		} else {
			moreOrderItemsView.setVisibility(View.GONE);
		}

		String orderItemsTxt = bundle.getString("order_items");
		if (!Utils.isNullOrEmpty(orderItemsTxt)) {

			try {
				JSONArray itemsJA = new JSONArray(orderItemsTxt);

				// A new adapter is built for each page, and only its views are kept.
				adapter = new JsonOrderItemAdapter(context, activityListener,
						itemsJA, orderStatus, true);
				adapter.addViews();
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View itemView = items.get(i);
						// Rows are appended, so the rows of each later page are placed below
						// the rows already in the list.
						orderItemListBoxView.addView(itemView);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取消订单
	 */
	public void cancelOrder() {
		// Shows a saving dialog, then calls CancelOrderWS off the main thread and posts the
		// wrapped reply to cancelOrderHandler.
		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {
				CancelOrderWS ws = new CancelOrderWS();
				String resultTxt = ws.request(context, orderId);

				Message msg = new Message();
				MsgWrapper.wrap(resultTxt, msg);
				cancelOrderHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * 获取更多订单商品明细
	 */
	public void moreItems() {
		// Compares the current offset with the total, then advances start before the request so
		// pullOrderItems asks for the next page; moreItemsHandler undoes this step on failure.
		if (start <= orderItemCount) {
			loadingDialog = createLoadingDialog(context,
					getResources().getString(R.string.DATA_LOADING));
			loadingDialog.show();
			start = start + pageSize;

			new Thread() {

				@Override
				public void run() {
					Message msg = new Message();
					pullOrderItems(msg);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * 删除订单中的商品
	 */
	public void removeOrderItem(final String itemId) {
		// Sends the item id to RemoveMyOrderItemWS. The handler reads item_id and total_amount
		// from the reply to update the list and the total.
		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {
				RemoveMyOrderItemWS ws = new RemoveMyOrderItemWS();
				String resultTxt = ws.request(context, itemId);

				Message msg = new Message();
				MsgWrapper.wrap(resultTxt, msg);
				removeOrderItemHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * 管理订单
	 */
	public void manageOrder(final String newStatus) {
		// Sends the status code from the tapped option; the text to show is already stored in
		// newStatusText.
		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {
				UpdateOrderWS ws = new UpdateOrderWS();
				String resultTxt = ws.request(context, orderId, newStatus);

				Message msg = new Message();
				MsgWrapper.wrap(resultTxt, msg);
				manageOrderHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * 管理配送信息
	 */
	public void udpOrder(final String delAddrTxt) {
		// Receives the encoded company-to-number JSON built by the save button and sends it with
		// orderId to AddOrderDeliveryInfoWS.
		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();

		new Thread() {

			@Override
			public void run() {
				AddOrderDeliveryInfoWS ws = new AddOrderDeliveryInfoWS();
				String resultTxt = ws.request(context, orderId, delAddrTxt);

				Message msg = new Message();
				MsgWrapper.wrap(resultTxt, msg);
				addOrderDeliveryHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * 弹出选择快递公司视图
	 * 
	 * @param rowsData
	 */
	private void popupDeliveryCompaniesDialog(String[] rowsData) {
		// Rebuilds the list rows on every open. Each company gets an inflated row with the company
		// as both tag and text, and clicks go to deliveryActivityListener.
		LayoutInflater deliveryCompaniesBoxFactory = LayoutInflater
				.from(context);
		View deliveryCompaniesBoxView = deliveryCompaniesBoxFactory.inflate(
				R.layout.rows_popup_box, null);
		if (deliveryCompaniesBoxDialogView == null) {
			deliveryCompaniesBoxDialogView = new CommonDialog(context,
					deliveryCompaniesBoxView);
		}

		TextView popupTitleView = (TextView) deliveryCompaniesBoxDialogView
				.findViewById(R.id.popupTitle);
		popupTitleView.setText("选择快递公司");

		// 关闭弹出框
		LinearLayout closePopupBtnView = (LinearLayout) deliveryCompaniesBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closePopupBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deliveryCompaniesBoxDialogView.cancel();
			}
		});

		// 数据
		if (null != rowsData && rowsData.length > 0) {
			LinearLayout rowsBoxView = (LinearLayout) deliveryCompaniesBoxDialogView
					.findViewById(R.id.rowsBox);
			// Cleared first because the dialog is reused, and rows would otherwise pile up on each
			// open.
			rowsBoxView.removeAllViews();

			for (int i = 0; i < rowsData.length; i++) {
				String rowName = rowsData[i];

				LinearLayout rowItemView = (LinearLayout) deliveryCompaniesBoxFactory
						.inflate(R.layout.opts_item, null);

				rowItemView.setOnClickListener(deliveryActivityListener);
				rowItemView.setTag(rowName);

				TextView rowItemTxtView = (TextView) rowItemView
						.findViewById(R.id.optTxt);
				rowItemTxtView.setText(rowName);

				// Inserted at index i, so the rows keep the order of the string array.
				rowsBoxView.addView(rowItemView, i);
			}
		}

		deliveryCompaniesBoxDialogView.show();
	}

	/**
	 * 取消订单确认对话框
	 */
	private void popupCancelComfirmDialog() {
		// Notice shown after a successful cancel: one button closes it, and the other opens the
		// payment policy page in WebPageActivity.
		LayoutInflater factory = LayoutInflater.from(context);
		View confirmRcvView = factory.inflate(R.layout.confirm_del, null);

		if (cancelComfirmDialogView == null) {
			cancelComfirmDialogView = new CommonDialog(context, confirmRcvView);
		}
		TextView confirmMessageView = (TextView) cancelComfirmDialogView
				.findViewById(R.id.pageTitle);
		confirmMessageView.setText(getResources().getString(
				R.string.cancel_order_notice));

		TextView cancelBtnView = (TextView) cancelComfirmDialogView
				.findViewById(R.id.delCancel);
		cancelBtnView.setText(getResources().getString(R.string.iknow));
		cancelBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		});

		TextView confirmBtnView = (TextView) cancelComfirmDialogView
				.findViewById(R.id.delConfirm);
		confirmBtnView.setText(getResources().getString(
				R.string.payment_policy));
		confirmBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();

				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(
						R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(
						R.string.payment_policy));
				Intent intent = new Intent(SoldOrderActivity.this,
						WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		cancelComfirmDialogView.show();
	}

	/**
	 * 弹出文本复制完成提示对话框
	 */
	private void popupTextCopyDoneDialog() {
		// Shows a one-button notice that the tracking number was copied.
		LayoutInflater dial2SellerDialogFactory = LayoutInflater
				.from(context);
		View dial2SellerDialogLayoutView = dial2SellerDialogFactory.inflate(
				R.layout.confirm_dialog, null);
		if (null == copyDoneDialogView) {
			copyDoneDialogView = new CommonDialog(context,
					dial2SellerDialogLayoutView);
		}

		TextView tipTextView = (TextView) copyDoneDialogView
				.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.text_copy_done));

		TextView confirmDialogBtnView = (TextView) copyDoneDialogView
				.findViewById(R.id.confirmDialogBtn);
		confirmDialogBtnView.setText(getResources().getString(R.string.iknow));
		confirmDialogBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyDoneDialogView.cancel();
			}
		});

		copyDoneDialogView.show();
	}

	/**
	 * Loads the order off the main thread and hands the filled message to respHandler; started
	 * once from onCreate.
	 */
	class PullThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

}
