/*
 * Drives the feedback form, the two-tab ad slot list and the ad posting form through Robolectric,
 * against the shared server. Each refused attempt is checked by its toast text and by the screen
 * staying open. Posting an ad is split at paymentId. Submitting the form first yields a payment
 * id. The success toast appears and TabMainActivity starts only after the server marks that
 * payment paid.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvavio.assistant.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feedback screen, the ad slot list and posting an ad with its Alipay step. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAdsTest extends AppTestBase {

	@Test
	public void feedbackIsStoredAndTheScreenCloses() throws Exception {
		FeedbackActivity page = open(FeedbackActivity.class);
		type(page, R.id.feedbackMail, "fb@mail.invalid");
		// The System.nanoTime value makes each run's text distinct, and the padding spaces show
		// that such text is still accepted.
		type(page, R.id.feedbackDesc, "  搜索太慢 " + System.nanoTime() + "  ");
		click(page, R.id.saveBtn);
		// The success toast arrives only after the round trip to the server, so the finishing
		// check waits for it.
		waitFor(() -> page.getString(R.string.DATA_POSTED).equals(lastToast()));
		assertTrue(page.isFinishing());
	}

	@Test
	public void blankOrTooLongFeedbackIsRefusedOnTheDevice() throws Exception {
		FeedbackActivity page = open(FeedbackActivity.class);
		type(page, R.id.feedbackDesc, "   ");
		click(page, R.id.saveBtn);
		assertEquals("请填写反馈内容", lastToast());
		// 2001 characters is one past the 2000 limit that the refusal toast names.
		type(page, R.id.feedbackDesc, "长".repeat(2001));
		click(page, R.id.saveBtn);
		assertEquals("反馈内容最多2000 字符", lastToast());
		// Neither refused attempt closes the screen.
		assertFalse(page.isFinishing());
	}

	@Test
	public void adListTabsShowOneBoxAtATime() throws Exception {
		BuyAdsListActivity page = open(BuyAdsListActivity.class);
		View box1 = page.findViewById(R.id.tab1AdsBox), box2 = page.findViewById(R.id.tab2AdsBox);
		TextView tab1 = page.findViewById(R.id.tab1), tab2 = page.findViewById(R.id.tab2);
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

		// A type extra of detail opens the list on the second tab instead of the first.
		Intent detail = new Intent().putExtra("type", "detail");
		BuyAdsListActivity opened = open(BuyAdsListActivity.class, detail);
		assertEquals(View.GONE, opened.findViewById(R.id.tab1AdsBox).getVisibility());
		assertEquals(View.VISIBLE, opened.findViewById(R.id.tab2AdsBox).getVisibility());
	}

	@Test
	public void adIsPostedOnlyOnceItsPaymentIsConfirmed() throws Exception {
		signIn("wangwu", "ww123456");
		// The pc extra selects the ad slot. Without it the form is refused before any other check,
		// as the last test shows.
		PostAdActivity page = open(PostAdActivity.class, new Intent().putExtra("pc", "ad1"));
		type(page, R.id.feedbackTitle, "王五旧货 " + System.nanoTime());
		type(page, R.id.feedbackPhone, "13900000003");
		type(page, R.id.feedbackWeixin, "wangwu_wx");
		type(page, R.id.feedbackDesc, "收售二手家电");
		click(page, R.id.saveBtn);
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));

		// A payment id has been issued but not paid yet, so the success toast must not have been
		// shown.
		assertFalse(page.getString(R.string.DATA_POSTED).equals(lastToast()));

		// Marking the payment paid on the server is what lets the posting complete.
		server.markPaid(page.paymentId);
		waitFor(() -> page.getString(R.string.DATA_POSTED).equals(lastToast()));
		started(page, TabMainActivity.class);
	}

	@Test
	public void adFormStopsAtTheFirstMissingOrTooLongField() throws Exception {
		PostAdActivity noSlot = open(PostAdActivity.class);
		click(noSlot, R.id.saveBtn);
		assertEquals("请选择广告位", lastToast());

		PostAdActivity page = open(PostAdActivity.class, new Intent().putExtra("pc", "ad1"));
		click(page, R.id.saveBtn);
		// The name field is the first one checked after the slot.
		assertEquals("请输入广告主名称", lastToast());
		type(page, R.id.feedbackTitle, "店");
		type(page, R.id.feedbackPhone, "1");
		type(page, R.id.feedbackWeixin, "w");
		// The one-character fields all pass, so the 201-character description, one over the 200
		// limit, is the first failing check.
		type(page, R.id.feedbackDesc, "广".repeat(201));
		click(page, R.id.saveBtn);
		assertEquals("广告描述最多200 字符", lastToast());
		// No refused attempt reaches the payment step.
		assertTrue(Utils.isNullOrEmpty(page.paymentId));
	}
}
