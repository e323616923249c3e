package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.buy.FillOrderActivity;
import com.lanvavio.sh.buy.OrderSubmittedActivity;
import com.lanvavio.sh.buy.SetOrderAddressActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.CalculateCartWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.SaveOrderWS;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying: the order form, its delivery address and its payment, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BuyOrderFlowTest extends AppTestBase {

	/** The order form, once the server's prepared order is shown. */
	private static FillOrderActivity form(Intent intent) throws Exception {
		FillOrderActivity form = Robolectric.buildActivity(FillOrderActivity.class, intent).setup().get();
		waitFor(() -> !text(form, R.id.totalText).isEmpty());
		return form;
	}

	private static FillOrderActivity form(String proId) throws Exception {
		return form(new Intent().putExtra("pro_id", proId));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The pay panel that the form shows once its order is saved. */
	private static View payPanel(FillOrderActivity form) throws Exception {
		form.findViewById(R.id.submitOrderBtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper) != null);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Lets the form poll the server a few times (about 6 s of its clock). */
	private static void pollAWhile() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	private static Message call(String reply) {
		Message msg = new Message();
		MsgWrapper.wrap(reply, msg);
		return msg;
	}

	@Test
	public void buyButtonsOrderIsPricedByTheServerAndStaysUnpaidThroughAlipayUntilConfirmed() throws Exception {
		signIn("lisi", "ls123456");
		ProductActivity page = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", "4")).setup().get();
		waitFor(() -> page.findViewById(R.id.scrollBox).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.buyBox).performClick();
		FillOrderActivity form = form(started(page, FillOrderActivity.class));
		assertEquals("《三体》全集", text(form, R.id.itemName));
		assertEquals("￥45.00", text(form, R.id.priceText));
		assertEquals("￥45.00", text(form, R.id.totalText));
		assertEquals("1", text(form, R.id.quantity));
		assertTrue(text(form, R.id.addressInp).startsWith("李四 13800000002 "));

		payPanel(form).findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !form.paymentId.isEmpty());
		pollAWhile();
		assertNull(call(new CheckoutAlipaySynNoticeWS().request(form, form.paymentId)).getData().getString("payment"));
		assertNull(shadowOf(form).peekNextStartedActivity());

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
		assertTrue(web.getStringExtra("url").contains("?item_id=3&pay_type=order&payer_id=3&pay_id=" + form.initialPayId + "&quantity=1"));
		pollAWhile();
		assertNull(call(new CheckoutWechatpaySynNoticeWS().request(form, form.initialPayId)).getData().getString("payment"));
		assertNull(shadowOf(form).peekNextStartedActivity());

		server.markPaid(form.initialPayId);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertNull(started(form, OrderSubmittedActivity.class).getStringExtra("new_status"));
	}

	@Test
	public void pickedAddressIsSavedWithTheOrderLeftUnpaid() throws Exception {
		signIn("lisi", "ls123456");
		FillOrderActivity form = form("4");
		form.findViewById(R.id.pickDeliveryAddr).performClick();
		waitFor(() -> inDialog("地址：广东广州天河路 8 号") != null);
		((View) inDialog("地址：广东广州天河路 8 号").getParent().getParent()).findViewById(R.id.deliveryAddrChk).performClick();
		waitFor(() -> !form.loadingDialog.isShowing());

		payPanel(form).findViewById(R.id.closeBtn).performClick();
		Intent next = started(form, OrderSubmittedActivity.class);
		assertEquals("0", next.getStringExtra("new_status"));
		OrderSubmittedActivity done = Robolectric.buildActivity(OrderSubmittedActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, done.findViewById(R.id.notPayTip).getVisibility());

		// The next order form starts from the address of the buyer's latest order.
		assertTrue(text(form("4"), R.id.addressInp).endsWith(" 广东广州天河路 8 号"));
	}

	@Test
	public void newAddressIsSavedAndTheOrderFormOpensWithIt() throws Exception {
		signIn("zhangsan", "zs123456");
		SetOrderAddressActivity page = Robolectric.buildActivity(SetOrderAddressActivity.class, new Intent().putExtra("pro_id", "4")).setup().get();
		String name = "收件人" + System.nanoTime();
		waitFor(() -> {
			page.findViewById(R.id.bizProvInp).performClick();
			return inDialog("浙江") != null;
		});
		pick("浙江");
		page.findViewById(R.id.bizCityInp).performClick();
		pick("杭州");
		page.findViewById(R.id.bizCountyInp).performClick();
		pick("西湖区");
		((EditText) page.findViewById(R.id.receiverNameInp)).setText(name);
		((EditText) page.findViewById(R.id.receiverPhoneInp)).setText("13912345678");
		((EditText) page.findViewById(R.id.deliveryAddrDetail)).setText("文三路 9 号");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent next = started(page, FillOrderActivity.class);
		assertEquals("4", next.getStringExtra("pro_id"));
		assertTrue(page.isFinishing());

		assertEquals(name + " 13912345678 浙江杭州西湖区文三路 9 号", text(form(next), R.id.addressInp));
	}

	@Test
	public void serverPricesAndRefusesOrdersByItsRules() throws Exception {
		signIn("wangwu", "ww123456");
		FillOrderActivity form = form("3");
		Message cart = call(new CalculateCartWS().request(form, Map.of("pro_id", "3", "quantity", "3", "price_plus", "0")));
		assertEquals("10500.00", cart.getData().getString("t_a"));

		Message other = call(new SaveOrderWS().request(form, Map.of("pro_id", "3", "quantity", "1", "price_plus", "0", "delivery_address_id", "1")));
		assertEquals("请填写收货地址", other.getData().getString("e500"));
		Message tooMany = call(new SaveOrderWS().request(form, Map.of("pro_id", "3", "quantity", "2", "price_plus", "0", "delivery_address_id", "4")));
		assertEquals("库存不足", tooMany.getData().getString("e500"));

		((EditText) form.findViewById(R.id.quantity)).setText("0");
		form.findViewById(R.id.submitOrderBtn).performClick();
		assertEquals("商品数量无效", lastToast());

		FillOrderActivity offShelf = Robolectric.buildActivity(FillOrderActivity.class, new Intent().putExtra("pro_id", "5")).setup().get();
		waitFor(() -> "宝贝不存在或已下架".equals(lastToast()));
		assertEquals("", text(offShelf, R.id.totalText));
	}
}
