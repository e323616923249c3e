/*
 * Tests ProductActivity against the stub server's seeded products; ids such as "1", "9" and "12"
 * name seeded records whose texts the tests expect. Each test opens the page the way the app's
 * lists do, with a pro_id extra, and waits until the record is shown. After an action on the page,
 * field reads the record again by calling ShowShWS directly. This checks what the server kept, not
 * just what the screen shows. Dialog views are reached through dialog, and started activities
 * through started.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.buy.FillOrderActivity;
import com.lanvavio.sh.product.ItemVideoGalleryActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.ProductPhotoGalleryActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowShCommentsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowShWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShCommentWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShWS;
import com.lanvavio.util.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The product page's jobs against the stub server, each on a page opened as the app's lists open it. */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest extends AppTestBase {

	/** The page of the product, once its record is shown. */
	private static ProductActivity open(String proId) throws Exception {
		// The page is started with only a pro_id extra, and shown waits until the record is
		// displayed before the page is returned.
		return shown(open(ProductActivity.class, "pro_id", proId));
	}

	/** The field of the product record that the app's ShowShWS reads now. */
	private static String field(ProductActivity page, long proId, int index) {
		Message msg = new Message();
		// The page is passed as the request's context. The reply is unpacked to a Bundle and
		// pro_info is split on VALUE_SP. The tests read the favourite flag at index 10, likes at
		// 8, contacts at 29 and 30, review counts at 68 and following at 84.
		MsgWrapper.wrap(new ShowShWS().request(page, proId, LesConst.TOP_30), msg);
		return msg.getData().getString("pro_info").split(LesConst.VALUE_SP)[index];
	}

	@Test
	public void showsTheProductItsPhotosAndComments() throws Exception {
		ProductActivity page = open("1");
		assertEquals("九成新 iPhone 12 128G", text(page, R.id.proTitle));
		assertEquals("¥2300.00", text(page, R.id.proPrices));
		assertEquals("张三", text(page, R.id.posterName));
		assertEquals("手机", text(page, R.id.proCatTitle));
		assertEquals("北京市", text(page, R.id.proLoc));
		// The seeded product has two photos, and each gets its own child view in the box of large
		// photos.
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.proBigPhotosBox)).getChildCount());
		assertTrue(texts(page.findViewById(R.id.commentListBox)).contains("还能便宜点吗？"));
		// The description is loaded into the WebView through loadDataWithBaseURL. The shadow keeps
		// the last data it was given, which is checked here.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.proText)).getLastLoadDataWithBaseURL().data.contains("自用一年，无磕碰"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.buyBox).getVisibility());
	}

	@Test
	public void moreCommentsLoadsTheNextPage() throws Exception {
		signIn("lisi", "ls123456");
		String mark = "第" + System.nanoTime() + "条";
		// The loop runs from 0 to TOP_15 inclusive, so it posts TOP_15 + 1 comments, one more than
		// a TOP_15-sized page. Loading more therefore has a second page to bring in.
		for (int i = 0; i <= LesConst.TOP_15; i++) {
			new SubmitShCommentWS().request(null, "2", mark + i);
		}
		assertMoreRepliesLoad(open("2"), mark);
	}

	@Test
	public void postedCommentIsShownAndKept() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("9");
		String comment = "还在吗" + System.nanoTime();
		postReply(page, comment);
		// Reads the comments straight from ShowShCommentsWS, so this checks that the server kept
		// the comment, not only that the page shows it.
		assertTrue(Utils.decodeUTF8(new ShowShCommentsWS().request(page, "9", 0, LesConst.TOP_15)).contains(comment));
	}

	@Test
	public void ownCommentCanBeRemoved() throws Exception {
		signIn("wangwu", "ww123456");
		String comment = "删掉我" + System.nanoTime();
		// The comment is posted before the page opens, so it is in the list the page loads.
		new SubmitShCommentWS().request(null, "9", comment);
		ProductActivity page = open("9");
		removeFirstReply(page, comment);
		assertFalse(Utils.decodeUTF8(new ShowShCommentsWS().request(page, "9", 0, LesConst.TOP_15)).contains(comment));
	}

	@Test
	public void favouriteTogglesAndIsKept() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("10");
		page.findViewById(R.id.favItemBox).performClick();
		waitFor(() -> text(page, R.id.favText).equals(page.getString(R.string.faved)));
		// After the first tap the server holds "1" at index 10. The second tap sets it back to
		// "0".
		assertEquals("1", field(page, 10, 10));
		page.findViewById(R.id.favItemBox).performClick();
		waitFor(() -> text(page, R.id.favText).equals(page.getString(R.string.fav)));
		assertEquals("0", field(page, 10, 10));
	}

	@Test
	public void likeCountsAndIsKept() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("11");
		page.findViewById(R.id.likesBox).performClick();
		waitFor(() -> text(page, R.id.proLikesCount).equals("1"));
		// Only the count after the first tap is read back from the server. The second tap is
		// checked on screen only.
		assertEquals("1", field(page, 11, 8));
		page.findViewById(R.id.likesBox).performClick();
		waitFor(() -> text(page, R.id.proLikesCount).equals("0"));
	}

	@Test
	public void followingThePosterIsKept() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("3");
		// Given a way to reopen the page, so the follow state can be checked on a freshly loaded
		// page.
		followThenUnfollow(page, () -> open("3"));
		assertEquals("0", field(page, 3, 84));
	}

	@Test
	public void flaggingTheProductIsPosted() throws Exception {
		signIn("wangwu", "ww123456");
		flag(open("3"));
	}

	@Test
	public void reviewTypeIsCountedAndKept() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("13");
		page.findViewById(R.id.writeReviewBox).performClick();
		// The review dialog's button label pairs a type with its count. A tap raises the count by
		// one, and a second tap lowers it again.
		TextView good = (TextView) dialog(R.id.titleGood);
		assertEquals("很好・0", good.getText().toString());
		good.performClick();
		waitFor(() -> good.getText().toString().equals("很好・1"));
		// Index 68 holds the stored review counts for this product after the first tap.
		assertEquals("1_1", field(page, 13, 68));
		good.performClick();
		waitFor(() -> good.getText().toString().equals("很好・0"));
	}

	@Test
	public void relativeItemsAreListedAndOpen() throws Exception {
		ProductActivity page = open("9");
		ViewGroup rel = page.findViewById(R.id.resultListBox);
		// Related items fill in after the page is shown. The list leaves out the two titles
		// checked below.
		waitFor(() -> rel.getChildCount() > 0);
		assertTrue(texts(rel).contains("机械键盘 青轴"));
		assertFalse(texts(rel).contains("旧款 Kindle 阅读器"));
		assertFalse(texts(rel).contains("九成新 iPhone 12 128G"));
		View first = rel.getChildAt(0).findViewById(R.id.colItem0);
		first.performClick();
		// Each related cell is tagged with its product id, and tapping it opens ProductActivity
		// with that id.
		assertEquals(first.getTag(), started(page, ProductActivity.class).getStringExtra("pro_id"));
	}

	@Test
	public void promotionsAndAdAreShown() throws Exception {
		ProductActivity page = open("1");
		waitFor(() -> texts(page.findViewById(R.id.resultsBox4Top)).contains("《三体》全集"));
		waitFor(() -> texts(page.findViewById(R.id.middleAdResultsBox)).contains("开通会员，发布自动置顶"));
	}

	@Test
	public void buyOpensTheOrderForm() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("10");
		// The order form gets every value as a string extra, with the price already formatted with
		// its currency sign.
		page.findViewById(R.id.buyBox).performClick();
		Intent next = started(page, FillOrderActivity.class);
		assertEquals("10", next.getStringExtra("pro_id"));
		assertEquals("1", next.getStringExtra("inventory"));
		assertEquals("1", next.getStringExtra("quantity"));
		assertEquals("¥90.00", next.getStringExtra("price"));
	}

	@Test
	public void photoAndVideoOpenTheirGalleries() throws Exception {
		ProductActivity page = open("3");
		((ViewGroup) page.findViewById(R.id.proBigPhotosBox)).getChildAt(0).findViewById(R.id.itemPhoto).performClick();
		Intent next = started(page, ProductPhotoGalleryActivity.class);
		assertEquals("3", next.getStringExtra("pro_id"));
		// The gallery starts at the tapped photo's position, here the first one, "0".
		assertEquals("0", next.getStringExtra("start"));
		page.findViewById(R.id.videoItemBox).performClick();
		assertEquals(LesConst.WEBSITE_ROOT + "upload/v/3.mp4", started(page, ItemVideoGalleryActivity.class).getStringExtra("video_url"));
	}

	@Test
	public void tappedDetailPictureOpensFullScreen() throws Exception {
		ProductActivity page = open("1");
		// The page registers a JavaScript bridge named imagelistener on the description WebView.
		// The test calls openImage directly, as the page's script would.
		Object bridge = shadowOf((WebView) page.findViewById(R.id.proText)).getJavascriptInterface("imagelistener");
		((JavascriptInterface) bridge).openImage("http://127.0.0.1/site/upload/p/1a.jpg");
		assertEquals("http://127.0.0.1/site/upload/p/1a.jpg", started(page, PhotoActivity.class).getStringExtra("photo_url"));
	}

	@Test
	public void posterMarkupIsShownWithoutItsScript() throws Exception {
		newUser();
		// A fresh user posts a description that mixes markup with a script. reply unpacks the raw
		// SubmitShWS reply, and DATA_INSERTED gives the new id.
		String id = reply(new SubmitShWS().request(app(), null, null, null, "3", "台灯", "<p>成色<b>很新</b></p><script>document.title = '台灯';</script>", "",
				"{\"p\":\"20.00\",\"pu\":\"元\"}", "", "", "", "1", "4", "5", "", "", "", "", "", "", "", "", "", "sell", 0, "", "", "", "", "")).getString(LesConst.DATA_INSERTED);
		// The shown HTML keeps the formatting tags and drops the script element.
		String html = shadowOf((WebView) open(id).findViewById(R.id.proText)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<b>很新</b>"));
		assertFalse(html.contains("<script"));
	}

	@Test
	public void paidContactsEndUnpaidAndAreNotSaved() throws Exception {
		signIn("zhangsan", "zs123456");
		ProductActivity page = open("12");
		// For this user, product 12 opens the paid-contact dialog straight away, and its pay
		// button shows the price.
		TextView payNow = (TextView) dialog(R.id.payNow);
		assertEquals("确认支付（￥2.00）", payNow.getText().toString());
		((EditText) dialog(R.id.phone)).setText("13900000012");
		payNow.performClick();
		dialog(R.id.alipayWrapper).performClick();
		waitFor(() -> !page.paymentId.isEmpty());
		Message msg = new Message();
		// A notice sent for the Alipay payment before it is confirmed returns no payment.
		MsgWrapper.wrap(new CheckoutAlipaySynNoticeWS().request(page, page.paymentId), msg);
		assertEquals(null, msg.getData().getString("payment"));

		payNow.performClick();
		dialog(R.id.wechatWrapper).performClick();
		// The WeChat option opens a web page whose URL carries pay_type=addcontact. The contacts
		// are still unsaved: field 30 is empty and the phone view stays hidden.
		assertTrue(started(page, WebPageActivity.class).getStringExtra("url").contains("pay_type=addcontact"));
		assertEquals("", field(page, 12, 30));
		assertEquals(View.GONE, page.findViewById(R.id.proPhone).getVisibility());
	}

	@Test
	public void shopOwnerAddsContactsFree() throws Exception {
		signIn("lisi", "ls123456");
		ProductActivity page = open("7");
		((EditText) dialog(R.id.weixin)).setText("lisi_wx");
		// For a shop owner the contact dialog saves at no cost. The WeChat id shows on the page
		// and is stored at index 29.
		dialog(R.id.saveInfo).performClick();
		waitFor(() -> page.findViewById(R.id.proWeixin).getVisibility() == View.VISIBLE);
		assertEquals("lisi_wx", field(page, 7, 29));
	}

	@Test
	public void shareEndsInTheStandInsAnswers() throws Exception {
		signIn("wangwu", "ww123456");
		ProductActivity page = open("1");
		page.findViewById(R.id.shareBtn).performClick();
		dialog(R.id.qqBtn).performClick();
		// QQ sharing ends with the share-failed toast. WeChat reports that it is not installed.
		// Weibo closes the share dialog.
		waitFor(() -> "分享失败".equals(lastToast()));
		page.findViewById(R.id.shareBtn).performClick();
		dialog(R.id.weixinBtn).performClick();
		assertEquals(page.getString(R.string.weixin_not_installed), lastToast());
		dialog(R.id.weiboBtn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
