/*
 * Robolectric tests that drive the bought and sold order screens against the test server,
 * switching between a buyer and a seller account with signIn, then checking each result on screen
 * and through the web services. Helpers find a list row by its tag once the reply fills the list,
 * open one order's page, tap a row button and confirm its dialog, or fill a row's delivery dialog.
 * Both accounts see the same server-side orders, so some tests act on a row opened under one
 * account after signing in as the other. They then read the server's held status to show that a
 * refused action changed nothing.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvavio.sh.profile.BoughtOrderActivity;
import com.lanvavio.sh.profile.BoughtOrdersActivity;
import com.lanvavio.sh.profile.SoldOrderActivity;
import com.lanvavio.sh.profile.SoldOrdersActivity;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The second-version order screens: bought and sold order lists, one order, delivery and status changes. */
@RunWith(RobolectricTestRunner.class)
public class V2OrdersTest extends AppTestBase {

	/** The order's page, once the order is shown. */
	private static <T extends Activity> T order(Class<T> cls, String orderId) throws InterruptedException {
		// The id goes in as the order_id extra, and shown returns the page once the order is
		// displayed, so callers can read its views at once.
		return shown(open(cls, "order_id", orderId));
	}

	/** The list's row of the order, once the server's reply has filled the list. */
	private static View row(Activity page, String orderId) throws InterruptedException {
		ListView list = page.findViewById(android.R.id.list);
		// A one-element array carries the match out, since the polled lambda cannot assign a local
		// variable.
		View[] found = new View[1];
		waitFor(() -> {
			// The adapter is null until the reply arrives, so the null check makes an early poll
			// return false instead of failing. Rows are built through getView and matched by their
			// tag against the order id.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				if (orderId.equals(v.getTag())) {
					found[0] = v;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps the row's button and confirms in the dialog it shows. */
	private static void confirm(View order, int button) {
		order.findViewById(button).performClick();
		// The confirm button is looked up in the dialog that the row's button opened, so the two
		// clicks must come in this order.
		dialog(R.id.actConfirm).performClick();
	}

	/** Fills the row's delivery box (first company of the picker, the number) and saves it. */
	private static void addDelivery(View order, String no) {
		order.findViewById(R.id.addDeliveryBtn).performClick();
		Dialog delivery = ShadowDialog.getLatestDialog();
		delivery.findViewById(R.id.deliveryCompanyInpPicker).performClick();
		((LinearLayout) dialog(R.id.rowsBox)).getChildAt(0).performClick();
		((EditText) delivery.findViewById(R.id.value0)).setText(no);
		delivery.findViewById(R.id.saveBtn).performClick();
	}

	/** The order's status as the server holds it, read through the app's MyOrderWS. */
	private static String heldStatus(String orderId) throws Exception {
		// The reply holds the order as a JSON string under "order", so it is parsed again before
		// its status is read.
		return new JSONObject(reply(new MyOrderWS().request(app(), orderId, 0, 10)).getString("order")).getString("status");
	}

	private static Bundle update(String orderId, String status) {
		// The raw reply is returned so a test can read the server's error text under "e500" when
		// the change is refused.
		return reply(new UpdateOrderWS().request(app(), orderId, status));
	}

	@Test
	public void buyerSeesHisOrdersAndOneOrderWithItsItems() throws Exception {
		signIn("zhangsan", "zs123456");
		BoughtOrdersActivity list = open(BoughtOrdersActivity.class);
		View order = row(list, "11");
		assertEquals("V2O0011", text(order, R.id.orderNo));
		assertEquals("已接单", text(order, R.id.orderStatus));
		assertEquals("合计：￥3760.00", text(order, R.id.totalAmount));
		assertTrue(texts(order).containsAll(List.of("ThinkPad X1 Carbon 2021", "羊毛大衣 M 码", "×1", "小计：￥260.00")));
		// With this status the row hides its pay button; payingFromTheBoughtListEndsUnpaid shows
		// it on an unpaid order.
		assertEquals(View.GONE, order.findViewById(R.id.orderPayBtn).getVisibility());

		ListView lv = list.findViewById(android.R.id.list);
		// A tap on the row must start the order page, with the row's id as order_id.
		lv.performItemClick(order, 0, 0);
		Intent next = started(list, BoughtOrderActivity.class);
		assertEquals("11", next.getStringExtra("order_id"));

		// The detail page is opened from the very intent the list started, so the extra arrives as
		// the list set it.
		BoughtOrderActivity page = shown(open(BoughtOrderActivity.class, next));
		assertEquals("订单编号：V2O0011", text(page, R.id.orderNo));
		assertEquals("订单状态：已接单", text(page, R.id.orderStatus));
		assertEquals("快递公司：顺丰速运", text(page, R.id.deliveryCompany));
		assertEquals("快递单号：SF1011", text(page, R.id.deliveryNo));
		assertEquals("备注：请尽快发货", text(page, R.id.orderNote));
		assertEquals("收货地址：北京北京市朝阳区", text(page, R.id.deliveryAddr));
		assertEquals(2, ((LinearLayout) page.findViewById(R.id.orderItemListBox)).getChildCount());
		// The seller's view of the same order shows the same delivery address.
		signIn("lisi", "ls123456");
		assertEquals("收货地址：北京北京市朝阳区", text(order(SoldOrderActivity.class, "11"), R.id.deliveryAddr));
	}

	@Test
	public void sellerAddsDeliveryInfoAndDeliversAndTheBuyerSeesIt() throws Exception {
		// A unique delivery number, so the later assertions cannot pass on a number saved by an
		// earlier run.
		String no = "SF" + System.nanoTime();
		signIn("lisi", "ls123456");
		SoldOrdersActivity sold = open(SoldOrdersActivity.class);
		View order = row(sold, "12");
		addDelivery(order, no);
		// Delivering waits for the save toast so that the number is stored before the status
		// changes.
		waitFor(() -> "已保存".equals(lastToast()));

		confirm(order, R.id.orderDeliveredBtn);
		// The row updates in place after the reply, so the same view is polled.
		waitFor(() -> "已发货".equals(text(order, R.id.orderStatus)));
		assertEquals(View.GONE, order.findViewById(R.id.orderDeliveredBtn).getVisibility());

		// The seller's detail page and then the buyer's page both show the new number, which
		// proves it reached the server.
		SoldOrderActivity detail = order(SoldOrderActivity.class, "12");
		assertTrue(detail.findViewById(R.id.manageOrder).isShown());
		assertEquals("快递单号：" + no, text(detail, R.id.deliveryNo));

		signIn("zhangsan", "zs123456");
		BoughtOrderActivity page = order(BoughtOrderActivity.class, "12");
		assertEquals("订单状态：已发货", text(page, R.id.orderStatus));
		assertEquals("快递公司：顺丰速运", text(page, R.id.deliveryCompany));
		assertEquals("快递单号：" + no, text(page, R.id.deliveryNo));
	}

	@Test
	public void aCancelledOrderCannotBeDelivered() throws Exception {
		signIn("lisi", "ls123456");
		// This list is opened before the buyer cancels, so the row still offers delivery; the
		// later taps check that the server refuses it.
		SoldOrdersActivity stale = open(SoldOrdersActivity.class);
		View order = row(stale, "13");
		assertEquals(View.VISIBLE, order.findViewById(R.id.orderDeliveredBtn).getVisibility());

		signIn("zhangsan", "zs123456");
		BoughtOrderActivity page = order(BoughtOrderActivity.class, "13");
		click(page, R.id.cancelOrder);
		dialog(R.id.delCancel).performClick();
		waitFor(() -> page.findViewById(R.id.cancelOrder).getVisibility() == View.GONE);
		assertEquals("已取消", text(page, R.id.orderStatus));

		signIn("lisi", "ls123456");
		// Back as the seller, the buttons of the stale row are tapped, and each refusal is
		// reported by a toast.
		confirm(order, R.id.orderDeliveredBtn);
		waitFor(() -> "订单已取消，不能发货".equals(lastToast()));
		// Clears the toasts so that the next wait cannot pass on the toast already shown.
		ShadowToast.reset();
		addDelivery(order, "SF" + System.nanoTime());
		waitFor(() -> "订单已取消，不能发货".equals(lastToast()));
		// The status is read straight from the server to show that neither refused action changed
		// the order.
		assertEquals("5", heldStatus("13"));

		// A freshly loaded list shows the cancellation and hides both seller actions.
		View fresh = row(open(SoldOrdersActivity.class), "13");
		assertEquals("已取消", text(fresh, R.id.orderStatus));
		assertEquals(View.GONE, fresh.findViewById(R.id.orderDeliveredBtn).getVisibility());
		assertEquals(View.GONE, fresh.findViewById(R.id.addDeliveryBtn).getVisibility());
	}

	@Test
	public void payingFromTheBoughtListEndsUnpaid() throws Exception {
		signIn("zhangsan", "zs123456");
		BoughtOrdersActivity list = open(BoughtOrdersActivity.class);
		View order = row(list, "14");
		assertEquals("待付款", text(order, R.id.orderStatus));
		order.findViewById(R.id.orderPayBtn).performClick();
		dialog(R.id.alipayWrapper).performClick();
		// Choosing Alipay makes the list request a payment; the id being set shows that the
		// request came back.
		waitFor(() -> !list.paymentId.isEmpty());

		// A second attempt with WeChat hands the order to a web page, whose url names the order id
		// and pay type.
		order.findViewById(R.id.orderPayBtn).performClick();
		dialog(R.id.wechatWrapper).performClick();
		assertTrue(started(list, WebPageActivity.class).getStringExtra("url").contains("order_id=14&pay_type=order"));
		// Nothing here confirms a payment, so both the row and the server still hold the order as
		// unpaid.
		assertEquals("待付款", text(order, R.id.orderStatus));
		assertEquals(View.VISIBLE, order.findViewById(R.id.orderPayBtn).getVisibility());
		assertEquals("0", heldStatus("14"));
	}

	@Test
	public void buyerConfirmsReceiptOfADeliveredOrderThenCannotCancelIt() throws Exception {
		signIn("zhangsan", "zs123456");
		BoughtOrdersActivity list = open(BoughtOrdersActivity.class);
		View order = row(list, "15");
		assertEquals("已发货", text(order, R.id.orderStatus));
		confirm(order, R.id.orderReceivedBtn);
		// Confirming receipt updates the row's status once the reply arrives, and hides the
		// button.
		waitFor(() -> "已完成".equals(text(order, R.id.orderStatus)));
		assertEquals(View.GONE, order.findViewById(R.id.orderReceivedBtn).getVisibility());
		assertEquals("4", heldStatus("15"));

		// Cancelling the completed order is refused with a toast, and its held status stays as it
		// was.
		confirm(order, R.id.cancelOrderBtn);
		waitFor(() -> "订单已完成，不能取消".equals(lastToast()));
		assertEquals("4", heldStatus("15"));
	}

	@Test
	public void statusChangesFollowWhoMayMakeThemAndNoneMarksPaid() throws Exception {
		signIn("zhangsan", "zs123456");
		// Asked of the server directly, the buyer cannot confirm receipt of order 11 in its
		// current state.
		assertEquals("订单已接单，不能确认收货", update("11", "4").getString("e500"));
		signIn("lisi", "ls123456");
		// The seller cannot set order 14 to "1", and the next two lines show that neither order's
		// status moved.
		assertEquals("不能进行此操作", update("14", "1").getString("e500"));
		assertEquals("0", heldStatus("14"));
		assertEquals("2", heldStatus("11"));

		// A third account is no party to order 11, so its page shows the failure box with the
		// not-found text.
		signIn("wangwu", "ww123456");
		BoughtOrderActivity page = open(BoughtOrderActivity.class, "order_id", "11");
		waitFor(() -> page.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
		assertEquals("订单不存在", text(page, R.id.loadFailedText));
	}
}
