package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feedback screen, the ad slot list and posting an ad with its Alipay step. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAdsTest extends AppTestBase {

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void feedbackIsStoredAndTheScreenCloses() throws Exception {
		FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(page, R.id.feedbackMail, "fb@mail.invalid");
		type(page, R.id.feedbackDesc, "  搜索太慢 " + System.nanoTime() + "  ");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> page.getString(R.string.DATA_POSTED).equals(lastToast()));
		assertTrue(page.isFinishing());
	}

	@Test
	public void blankOrTooLongFeedbackIsRefusedOnTheDevice() throws Exception {
		FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(page, R.id.feedbackDesc, "   ");
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写反馈内容", lastToast());
		type(page, R.id.feedbackDesc, "长".repeat(2001));
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("反馈内容最多2000 字符", lastToast());
		assertFalse(page.isFinishing());
	}

	@Test
	public void adListTabsShowOneBoxAtATime() throws Exception {
		BuyAdsListActivity page = Robolectric.buildActivity(BuyAdsListActivity.class).setup().get();
		View box1 = page.findViewById(R.id.tab1AdsBox), box2 = page.findViewById(R.id.tab2AdsBox);
		TextView tab1 = (TextView) page.findViewById(R.id.tab1), tab2 = (TextView) page.findViewById(R.id.tab2);
		assertEquals(View.VISIBLE, box1.getVisibility());
		assertEquals(View.GONE, box2.getVisibility());
		tab2.performClick();
		assertEquals(View.GONE, box1.getVisibility());
		assertEquals(View.VISIBLE, box2.getVisibility());
		assertEquals(page.getColor(R.color.red), tab2.getCurrentTextColor());
		assertEquals(page.getColor(R.color.common_dark_black), tab1.getCurrentTextColor());
		tab1.performClick();
		assertEquals(View.VISIBLE, box1.getVisibility());
		assertEquals(View.GONE, box2.getVisibility());

		Intent detail = new Intent().putExtra("type", "detail");
		BuyAdsListActivity opened = Robolectric.buildActivity(BuyAdsListActivity.class, detail).setup().get();
		assertEquals(View.GONE, opened.findViewById(R.id.tab1AdsBox).getVisibility());
		assertEquals(View.VISIBLE, opened.findViewById(R.id.tab2AdsBox).getVisibility());
	}

	@Test
	public void adIsPostedOnlyOnceItsPaymentIsConfirmed() throws Exception {
		signIn("wangwu", "ww123456");
		PostAdActivity page = Robolectric.buildActivity(PostAdActivity.class, new Intent().putExtra("pc", "ad1")).setup().get();
		type(page, R.id.feedbackTitle, "王五旧货 " + System.nanoTime());
		type(page, R.id.feedbackPhone, "13900000003");
		type(page, R.id.feedbackWeixin, "wangwu_wx");
		type(page, R.id.feedbackDesc, "收售二手家电");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));

		Message notice = new Message();
		MsgWrapper.wrap(new CheckoutAlipaySynNoticeWS().request(page, page.paymentId), notice);
		assertNull(notice.getData().getString("payment"));
		assertFalse(page.getString(R.string.DATA_POSTED).equals(lastToast()));

		server.markPaid(page.paymentId);
		waitFor(() -> page.getString(R.string.DATA_POSTED).equals(lastToast()));
		started(page, TabMainActivity.class);
	}

	@Test
	public void adFormStopsAtTheFirstMissingOrTooLongField() throws Exception {
		PostAdActivity noSlot = Robolectric.buildActivity(PostAdActivity.class).setup().get();
		noSlot.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择广告位", lastToast());

		PostAdActivity page = Robolectric.buildActivity(PostAdActivity.class, new Intent().putExtra("pc", "ad1")).setup().get();
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("请输入广告主名称", lastToast());
		type(page, R.id.feedbackTitle, "店");
		type(page, R.id.feedbackPhone, "1");
		type(page, R.id.feedbackWeixin, "w");
		type(page, R.id.feedbackDesc, "广".repeat(201));
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("广告描述最多200 字符", lastToast());
		assertTrue(Utils.isNullOrEmpty(page.paymentId));
	}
}
