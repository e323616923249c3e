/*
 * Exercises the order screens against seeded orders. Each test signs in as the buyer or seller it
 * needs and opens a screen directly with an order_id extra or through a list row. Lists and orders
 * load on worker threads, so every check waits for the expected text. Changes such as cancelling,
 * delivering or removing an item go through the manage or cancel dialogs, which ShadowDialog
 * returns as the latest dialog. Some tests then sign in as the other party, or call the order
 * service, to check that the server kept the change or refused it.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.profile.BuyOrderActivity;
import com.lanvavio.sh.profile.BuyOrdersActivity;
import com.lanvavio.sh.profile.MyOrderActivity;
import com.lanvavio.sh.profile.MyOrdersActivity;
import com.lanvavio.sh.profile.MyWalletActivity;
import com.lanvavio.sh.profile.SellOrderActivity;
import com.lanvavio.sh.profile.SellOrdersActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrderWS;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first-version order screens: the buyer's and seller's order lists and orders, delivery and status changes, the wallet.
 * Seeded orders: 1, 3, 4 zhangsan bought from lisi (each changed by one test); 2, 5, 6, 7 lisi bought from wangwu (read only).
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestBase {

	private static <T extends Activity> T open(Class<T> type, String orderId) {
		// setup runs create through resume, so the screen starts loading its order as soon as it
		// is built.
		return Robolectric.buildActivity(type, new Intent().putExtra("order_id", orderId)).setup().get();
	}

	/** Clicks the row of the list whose tag is the order id, as a tap would. */
	private static void clickOrder(ListView list, String orderId) {
		texts(list);
		// Only rows the list has already created as children are searched, so an order far down a
		// long list is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows carry the order id as their tag; calling equals on the id also handles rows
			// with no tag.
			if (orderId.equals(row.getTag())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no order " + orderId);
	}

	/** Chooses manage on the order screen, then the option of the manage box. */
	private static void manage(Activity a, int option) {
		click(a, R.id.manageOrder);
		// The manage box is the newest dialog, and the option id, such as opt2 or opt3, picks the
		// action.
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	/** Fills the delivery box (first company of the picker, the number) and saves it. */
	private static void addDelivery(Activity a, String no) {
		manage(a, R.id.addDeliveryBtn);
		Dialog box = ShadowDialog.getLatestDialog();
		// The company picker opens a dialog of its own, so the latest dialog is now the picker
		// while box still points at the delivery box.
		box.findViewById(R.id.deliveryCompanyInpPicker).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(0).performClick();
		((EditText) box.findViewById(R.id.value0)).setText(no);
		box.findViewById(R.id.saveBtn).performClick();
	}

	@Test
	public void buyerSeesHisOpenAndOldOrdersAndAnOrdersItems() throws Exception {
		signIn("lisi", "ls123456");
		BuyOrdersActivity list = open(BuyOrdersActivity.class);
		// The open tab shows current orders only; one order that is already done must be missing
		// until the old-orders tab is chosen.
		waitFor(() -> texts(list.getListView()).contains("SH2405160007"));
		assertTrue(texts(list.getListView()).contains("SH2405150006"));
		assertFalse(texts(list.getListView()).contains("SH2405130005"));
		click(list, R.id.oldOrdersTab);
		// The tab switch reloads the list, so the test waits again before checking that it
		// flipped.
		waitFor(() -> texts(list.getListView()).contains("SH2405130005"));
		assertTrue(texts(list.getListView()).contains("SH2405120002"));
		assertFalse(texts(list.getListView()).contains("SH2405160007"));
		clickOrder(list.getListView(), "5");
		BuyOrderActivity order = open(BuyOrderActivity.class, started(list, BuyOrderActivity.class));
		waitFor(() -> texts(order.findViewById(R.id.orderItemListBox)).contains("《三体》全集"));
		assertEquals("订单状态：已完成", text(order, R.id.orderStatus));
		assertEquals("快递单号：SF1000000005", text(order, R.id.deliveryNo));
		// A completed order gives the buyer nothing to manage, so the button is hidden.
		assertEquals(View.GONE, order.findViewById(R.id.manageOrder).getVisibility());
	}

	@Test
	public void myOrdersOpensAnOrderWithItsItems() throws Exception {
		signIn("lisi", "ls123456");
		MyOrdersActivity list = open(MyOrdersActivity.class);
		waitFor(() -> texts(list.getListView()).contains("SH2405160007"));
		clickOrder(list.getListView(), "7");
		MyOrderActivity order = open(MyOrderActivity.class, started(list, MyOrderActivity.class));
		waitFor(() -> texts(order.findViewById(R.id.orderItemListBox)).contains("《三体》全集"));
		assertEquals("订单编号：SH2405160007", text(order, R.id.orderNo));
		assertEquals("备注：周末送货", text(order, R.id.orderNote));
	}

	@Test
	public void sellerOpensTheBuyersOrderFromHisSoldOrders() throws Exception {
		signIn("wangwu", "ww123456");
		SellOrdersActivity list = open(SellOrdersActivity.class);
		waitFor(() -> texts(list.getListView()).contains("SH2405160007"));
		clickOrder(list.getListView(), "7");
		SellOrderActivity order = open(SellOrderActivity.class, started(list, SellOrderActivity.class));
		waitFor(() -> texts(order.findViewById(R.id.orderItemListBox)).contains("《三体》全集"));
		assertEquals("订单状态：已付款", text(order, R.id.orderStatus));
		// For a paid order the seller gets the manage button, unlike the buyer of a completed one.
		assertEquals(View.VISIBLE, order.findViewById(R.id.manageOrder).getVisibility());
	}

	@Test
	public void sellerDeliversAndTheBuyerSeesTheChange() throws Exception {
		signIn("lisi", "ls123456");
		SellOrderActivity sell = open(SellOrderActivity.class, "1");
		waitFor(() -> text(sell, R.id.orderStatus).equals("订单状态：已付款"));
		assertTrue(texts(sell.findViewById(R.id.orderItemListBox)).contains("ThinkPad X1 Carbon 2021"));
		// opt2 on a paid order moves it to the shipping status the next wait expects.
		manage(sell, R.id.opt2);
		waitFor(() -> text(sell, R.id.orderStatus).equals("订单状态：发货"));
		// nanoTime gives each run a new tracking number, so the wait cannot match a number saved
		// by an earlier run.
		String no = "SF" + System.nanoTime();
		addDelivery(sell, no);
		waitFor(() -> text(sell, R.id.deliveryNo).equals("快递单号：" + no));
		// The company is the picker's first entry.
		assertEquals("快递公司：顺丰速运", text(sell, R.id.deliveryCompany));

		signIn("zhangsan", "zs123456");
		BuyOrderActivity buy = open(BuyOrderActivity.class, "1");
		// The buyer's screen shows the same order under the buyer's wording of the shipped status.
		waitFor(() -> text(buy, R.id.orderStatus).equals("订单状态：已发货"));
		assertEquals("快递公司：顺丰速运", text(buy, R.id.deliveryCompany));
		assertEquals("快递单号：" + no, text(buy, R.id.deliveryNo));
	}

	@Test
	public void aCancelledOrderCannotBeDelivered() throws Exception {
		signIn("zhangsan", "zs123456");
		BuyOrderActivity buy = open(BuyOrderActivity.class, "3");
		waitFor(() -> text(buy, R.id.orderStatus).equals("订单状态：已付款"));
		click(buy, R.id.cancelOrder);
		ShadowDialog.getLatestDialog().findViewById(R.id.delCancel).performClick();
		// Right after a cancel, the status field shows the bare status text without its label
		// prefix.
		waitFor(() -> text(buy, R.id.orderStatus).equals("已取消"));
		assertEquals(View.GONE, buy.findViewById(R.id.manageOrder).getVisibility());

		signIn("lisi", "ls123456");
		SellOrderActivity sell = open(SellOrderActivity.class, "3");
		waitFor(() -> text(sell, R.id.orderStatus).equals("订单状态：已取消"));
		// The toast count is cleared so the wait only sees the toast from this step.
		ShadowToast.reset();
		manage(sell, R.id.opt2);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("订单已取消，不能发货", lastToast());
		ShadowToast.reset();
		// Adding a delivery to a cancelled order is refused with the same message as shipping it.
		addDelivery(sell, "SF" + System.nanoTime());
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("订单已取消，不能发货", lastToast());
		assertEquals("订单状态：已取消", text(sell, R.id.orderStatus));
		assertEquals(View.GONE, sell.findViewById(R.id.deliveryNo).getVisibility());

		// The order is one string split on VALUE_SP: field 2, compared as text with
		// ORDER_CANCELED, is the status, and field 16 must be blank after trimming, so the refused
		// delivery stored nothing.
		String[] order = reply(new MyOrderWS().request(sell, "3", 0, 10)).getString("order").split(LesConst.VALUE_SP);
		assertEquals(LesConst.ORDER_CANCELED + "", order[2]);
		assertEquals("", order[16].trim());
	}

	@Test
	public void buyerRemovesAnItemAndTheTotalFollows() throws Exception {
		signIn("zhangsan", "zs123456");
		BuyOrderActivity buy = open(BuyOrderActivity.class, "4");
		ViewGroup items = buy.findViewById(R.id.orderItemListBox);
		waitFor(() -> texts(items).contains("羊毛大衣 M 码"));
		assertEquals("合计：￥3760.00", text(buy, R.id.totalAmount));
		// The row holding the coat is found by its text, and its own removeItem button is clicked.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (texts(items.getChildAt(i)).contains("羊毛大衣 M 码")) {
				items.getChildAt(i).findViewById(R.id.removeItem).performClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(() -> !texts(items).contains("羊毛大衣 M 码"));
		assertTrue(texts(items).contains("ThinkPad X1 Carbon 2021"));
		// The total drops from 3760.00 to 3500.00, so the removed coat accounted for 260.00.
		assertEquals("合计：￥3500.00", text(buy, R.id.totalAmount));
	}

	@Test
	public void walletListsTheSellersPaidIncome() throws Exception {
		signIn("wangwu", "ww123456");
		MyWalletActivity wallet = open(MyWalletActivity.class);
		waitFor(() -> texts(wallet.getListView()).contains("SH2405160007"));
		assertTrue(texts(wallet.getListView()).contains("SH2405130005"));
		assertFalse(texts(wallet.getListView()).contains("SH2405150006"));
		assertFalse(texts(wallet.getListView()).contains("SH2405120002"));
		BigDecimal sum = BigDecimal.ZERO;
		for (String t : texts(wallet.getListView())) {
			if (t.startsWith("合计：￥")) {
				// substring(4) drops the four-character total label; for example, "合计：￥3500.00"
				// adds 3500.00. BigDecimal keeps two decimals, so "3500.00" plus "120.50" prints
				// as "3620.50", the form the wallet shows.
				sum = sum.add(new BigDecimal(t.substring(4)));
			}
		}
		assertEquals(sum.toPlainString(), text(wallet, R.id.moneyVal));
	}

	@Test
	public void orderRulesRefuseWhatTheUserMayNotDo() throws Exception {
		// the buyer can't confirm receipt of an order not yet delivered
		signIn("lisi", "ls123456");
		BuyOrderActivity buy = open(BuyOrderActivity.class, "7");
		waitFor(() -> text(buy, R.id.orderStatus).equals("订单状态：已付款"));
		ShadowToast.reset();
		// opt3 asks to confirm receipt, which the server refuses while the order is only paid.
		manage(buy, R.id.opt3);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("订单已付款，不能确认收货", lastToast());
		assertEquals("订单状态：已付款", text(buy, R.id.orderStatus));
		// nor can anyone but buyer and seller see the order
		signIn("zhangsan", "zs123456");
		MyOrderActivity other = open(MyOrderActivity.class, "7");
		// A third user is told the order does not exist rather than being shown it.
		waitFor(() -> text(other, R.id.loadFailedText).equals("订单不存在"));
		assertEquals(View.VISIBLE, other.findViewById(R.id.loadFailedBox).getVisibility());
	}
}
