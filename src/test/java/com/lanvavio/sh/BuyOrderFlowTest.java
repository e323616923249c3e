/*
 * Drives the buy flow from start to finish under Robolectric. A test opens the order form and lets
 * it fetch the server's prepared order, then submits it to reach the pay panel, where it picks
 * Alipay, WeChat or closing the panel. Payment is checked in two steps: the form polls while the
 * server still reports the payment unpaid and no next page may start, then the payment is marked
 * paid on the shared server and the test waits for the submitted-order page. The helpers form,
 * payPanel and pollAWhile must run in that order, because the pay panel appears only after the
 * form is priced. The last test calls the cart and save endpoints directly to check the server's
 * own price and refusal rules.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.lanvavio.sh.buy.FillOrderActivity;
import com.lanvavio.sh.buy.OrderSubmittedActivity;
import com.lanvavio.sh.buy.SetOrderAddressActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.v2buy.CalculateCartWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.SaveOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderWS;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying: the order form, its delivery address and its payment, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BuyOrderFlowTest extends AppTestBase {

	/** The order form, once the server's prepared order is shown. */
	private static FillOrderActivity form(Intent intent) throws Exception {
		FillOrderActivity form = open(FillOrderActivity.class, intent);
		// A non-empty total is the sign that the prepared order has arrived. The off-shelf case
		// opens the form directly because its total stays empty and this wait would not be met.
		waitFor(() -> !text(form, R.id.totalText).isEmpty());
		return form;
	}

	private static FillOrderActivity form(String proId) throws Exception {
		// Opens the form for a bare product id. The buy-button path passes the product page's
		// started intent instead.
		return form(new Intent().putExtra("pro_id", proId));
	}

	/** The pay panel that the form shows once its order is saved. */
	private static View payPanel(FillOrderActivity form) throws Exception {
		click(form, R.id.submitOrderBtn);
		// The latest dialog may be another dialog the form shows, so the wait also requires the
		// Alipay option to be in it before the panel counts as shown.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper) != null);
		// The decor view is returned so callers can find any of the panel's controls, such as the
		// WeChat option or its close button.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Lets the form poll the server a few times (about 6 s of its clock). */
	private static void pollAWhile() throws Exception {
		// Each round sleeps 20 ms of real time so background replies can arrive, then advances the
		// main looper 200 ms. Thirty rounds of 200 ms give the 6 s of looper time.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	@Test
	public void buyButtonsOrderIsPricedByTheServerAndStaysUnpaidThroughAlipayUntilConfirmed() throws Exception {
		signIn("lisi", "ls123456");
		ProductActivity page = open(ProductActivity.class, new Intent().putExtra("pro_id", "4"));
		waitFor(() -> page.findViewById(R.id.scrollBox).getVisibility() == View.VISIBLE);
		// The buy box is clicked only after the product page has loaded, which is when its scroll
		// box becomes visible.
		click(page, R.id.buyBox);
		// The form is opened from the intent the product page started, so it gets whatever extras
		// the buy button put there.
		FillOrderActivity form = form(started(page, FillOrderActivity.class));
		assertEquals("《三体》全集", text(form, R.id.itemName));
		// One item at 45.00 gives a total equal to the price.
		assertEquals("￥45.00", text(form, R.id.priceText));
		assertEquals("￥45.00", text(form, R.id.totalText));
		assertEquals("1", text(form, R.id.quantity));
		assertTrue(text(form, R.id.addressInp).startsWith("李四 13800000002 "));

		// Choosing Alipay creates a payment whose id the form stores; the wait below ends once
		// that id is set.
		payPanel(form).findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !form.paymentId.isEmpty());
		// After about 6 s of polling against an unpaid payment, no next page may have started.
		pollAWhile();
		assertNull(shadowOf(form).peekNextStartedActivity());

		// Marking the payment paid on the shared server is what the form's polling picks up. The
		// submitted page then gets a positive numeric order id and no new_status extra.
		server.markPaid(form.paymentId);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent next = started(form, OrderSubmittedActivity.class);
		assertTrue(Long.parseLong(next.getStringExtra("order_id")) > 0);
		assertNull(next.getStringExtra("new_status"));
	}

	@Test
	public void wechatPayPollsThePreparedPaymentWhichStaysUnpaidUntilConfirmed() throws Exception {
		signIn("wangwu", "ww123456");
		FillOrderActivity form = form("3");
		assertEquals("￥3500.00", text(form, R.id.totalText));
		payPanel(form).findViewById(R.id.wechatWrapper).performClick();
		Intent web = started(form, WebPageActivity.class);
		// The payment page URL carries the item, the payer, the form's initial pay id and the
		// quantity. This same initial id is the one later marked paid.
		assertTrue(web.getStringExtra("url").contains("?item_id=3&pay_type=order&payer_id=3&pay_id=" + form.initialPayId + "&quantity=1"));
		pollAWhile();
		assertNull(shadowOf(form).peekNextStartedActivity());

		server.markPaid(form.initialPayId);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertNull(started(form, OrderSubmittedActivity.class).getStringExtra("new_status"));
	}

	@Test
	public void pickedAddressIsSavedWithTheOrderLeftUnpaid() throws Exception {
		signIn("lisi", "ls123456");
		FillOrderActivity form = form("4");
		click(form, R.id.pickDeliveryAddr);
		// The address dialog fills in asynchronously. The matching text view sits two levels below
		// the row that holds the row's check box, so the click goes through its grandparent.
		waitFor(() -> inDialog("地址：广东广州天河路 8 号") != null);
		((View) inDialog("地址：广东广州天河路 8 号").getParent().getParent()).findViewById(R.id.deliveryAddrChk).performClick();
		// Waiting for the loading dialog to close lets the address choice finish before the order
		// is submitted.
		waitFor(() -> !form.loadingDialog.isShowing());

		// Closing the pay panel without paying still starts the submitted page, this time with
		// new_status "0".
		payPanel(form).findViewById(R.id.closeBtn).performClick();
		Intent next = started(form, OrderSubmittedActivity.class);
		assertEquals("0", next.getStringExtra("new_status"));
		OrderSubmittedActivity done = open(OrderSubmittedActivity.class, next);
		assertEquals(View.VISIBLE, done.findViewById(R.id.notPayTip).getVisibility());
		// The page posts the unpaid status, which leaves the order unpaid.
		waitFor(() -> "基本信息已提交".equals(lastToast()));
		// Reads the stored order through the order endpoint itself, so the unpaid status is
		// checked on the server, not on the page.
		assertEquals("0", new JSONObject(reply(new MyOrderWS().request(done, next.getStringExtra("order_id"), 0, 10)).getString("order")).getString("status"));

		// The next order form starts from the address of the buyer's latest order.
		assertTrue(text(form("4"), R.id.addressInp).endsWith(" 广东广州天河路 8 号"));
	}

	@Test
	public void newAddressIsSavedAndTheOrderFormOpensWithIt() throws Exception {
		signIn("zhangsan", "zs123456");
		SetOrderAddressActivity page = open(SetOrderAddressActivity.class, new Intent().putExtra("pro_id", "4"));
		// nanoTime makes the receiver name differ on every run, so the final assertion can't match
		// an address saved earlier.
		String name = "收件人" + System.nanoTime();
		// The click is repeated inside the wait because the province list may not be loaded on the
		// first click. The loop ends once the dialog offers 浙江.
		waitFor(() -> {
			click(page, R.id.bizProvInp);
			return inDialog("浙江") != null;
		});
		pick("浙江");
		click(page, R.id.bizCityInp);
		pick("杭州");
		click(page, R.id.bizCountyInp);
		pick("西湖区");
		type(page, R.id.receiverNameInp, name);
		type(page, R.id.receiverPhoneInp, "13912345678");
		type(page, R.id.deliveryAddrDetail, "文三路 9 号");
		click(page, R.id.saveBtn);
		// Saving starts the next page only after the server replies, hence the wait.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent next = started(page, FillOrderActivity.class);
		assertEquals("4", next.getStringExtra("pro_id"));
		assertTrue(page.isFinishing());

		// The form shows name and phone, then province, city, county and detail joined with no
		// spaces between them.
		assertEquals(name + " 13912345678 浙江杭州西湖区文三路 9 号", text(form(next), R.id.addressInp));
	}

	@Test
	public void serverPricesAndRefusesOrdersByItsRules() throws Exception {
		signIn("wangwu", "ww123456");
		FillOrderActivity form = form("3");
		// A quantity of three at 3500.00 gives a cart total of 3 × 3500.00 = 10500.00.
		Bundle cart = reply(new CalculateCartWS().request(form, Map.of("pro_id", "3", "quantity", "3", "price_plus", "0")));
		assertEquals("10500.00", cart.getString("t_a"));

		// Address id 1 is refused for this buyer with the fill-in-address error. With address 4
		// but a quantity of 2, the refusal is for stock instead.
		Bundle other = reply(new SaveOrderWS().request(form, Map.of("pro_id", "3", "quantity", "1", "price_plus", "0", "delivery_address_id", "1")));
		assertEquals("请填写收货地址", other.getString("e500"));
		Bundle tooMany = reply(new SaveOrderWS().request(form, Map.of("pro_id", "3", "quantity", "2", "price_plus", "0", "delivery_address_id", "4")));
		assertEquals("库存不足", tooMany.getString("e500"));

		type(form, R.id.quantity, "0");
		// The toast is read with no wait after the click, so the zero quantity is expected to be
		// refused by the form itself.
		click(form, R.id.submitOrderBtn);
		assertEquals("商品数量无效", lastToast());

		// Product 5 is opened without form() because its total never fills in.
		FillOrderActivity offShelf = open(FillOrderActivity.class, new Intent().putExtra("pro_id", "5"));
		waitFor(() -> "宝贝不存在或已下架".equals(lastToast()));
		assertEquals("", text(offShelf, R.id.totalText));
	}
}
