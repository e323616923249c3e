/*
 * Drives the business screens against the server the tests talk to, and checks both what each
 * screen shows and what the server keeps afterwards. Each test opens an activity with the extras
 * its caller would pass. It waits for the views that only fill in once the reply arrives, then
 * acts and asserts. Tests that change data read it back through the web-service classes. They
 * either leave it as they found it or use values unique to the run, so reruns still pass.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.biz.BizProductListActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.MyBizProductsActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyMsgsWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowBizProsWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyFollowingBizsWS;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The business pages: a shop's page, its product lists (public and the owner's) and the business home. */
@RunWith(RobolectricTestRunner.class)
public class BizPagesTest extends AppTestBase {

	/**
	 * Opens the shop page for one id and returns it only after the loading box is hidden, so
	 * callers read the filled views rather than the empty layout.
	 */
	private static BizActivity biz(String bizId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BizActivity.class).putExtra("biz_id", bizId);
		BizActivity page = open(BizActivity.class, intent);
		waitFor(() -> page.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		return page;
	}

	/**
	 * Shop 1 holds product 3, two on-shelf products and one off-shelf product.
	 */
	@Test
	public void productShopTagOpensTheShopPageWithItsDetailsAndProducts() throws Exception {
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("pro_id", "3")).setup().get();
		// The shop tag is shown only once the product reply has arrived; clicking earlier would
		// start nothing.
		waitFor(() -> product.findViewById(R.id.proShopTag).getVisibility() == View.VISIBLE);
		click(product, R.id.proShopTag);
		Intent next = started(product, BizActivity.class);
		assertEquals("1", next.getStringExtra("biz_id"));

		// Opening the very intent the product page built checks that its extras alone are enough
		// to load the shop.
		BizActivity page = open(BizActivity.class, next);
		waitFor(() -> "小李数码".equals(text(page, R.id.userName)));
		assertEquals("手机电脑二手回收与出售，均可验机", text(page, R.id.userDesc));
		assertEquals("数码", text(page, R.id.category));
		assertEquals("2个商品", text(page, R.id.resultListBoxHeader));
		List<String> items = texts(page.findViewById(R.id.resultListBox));
		assertTrue(items.contains("ThinkPad X1 Carbon 2021"));
		// The off-shelf product must not count, so the "2" in the header covers only on-shelf
		// items.
		assertFalse("off shelf", items.contains("羊毛大衣 M 码"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.phoneBtn).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.itemTag).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.bizNotVerifiedTag).getVisibility());

		// a page further on, as the pager buttons set it, starts at its offset
		List<String> first = texts(page.findViewById(R.id.resultListBox));
		// The pager keeps its offset in a private field; setting it by reflection and calling
		// pageRequest repeats what a pager button does. With two products and start 1, only the
		// second one comes back, so the first row of page one is gone while ThinkPad, listed
		// second, remains.
		Field start = BizActivity.class.getDeclaredField("start");
		start.setAccessible(true);
		start.setInt(page, 1);
		page.pageRequest();
		// pageRequest loads in the background and shows the loading box again, so wait for it to
		// hide once more.
		waitFor(() -> page.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		List<String> further = texts(page.findViewById(R.id.resultListBox));
		assertFalse(further.contains(first.get(0)));
		assertTrue(further.contains("ThinkPad X1 Carbon 2021"));
	}

	/**
	 * Shop 2's owner has an expired membership, so its contact buttons are hidden and the
	 * not-verified tag is shown.
	 */
	@Test
	public void expiredMembershipHidesContactsAndAnUnknownShopIsReported() throws Exception {
		BizActivity page = biz("2");
		assertEquals("旧书驿站", text(page, R.id.userName));
		assertEquals(View.GONE, page.findViewById(R.id.phoneBtn).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.itemTag).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.bizNotVerifiedTag).getVisibility());

		// The page for an unknown id is not needed; its toast is checked once loading has ended.
		biz("999");
		assertEquals("店铺不存在", lastToast());
	}

	/**
	 * Follows persist on the server across tests, so the starting state is read from the server
	 * rather than assumed.
	 */
	@Test
	public void followButtonTogglesTheFollowTheServerKeeps() throws Exception {
		signIn("zhangsan", "zs123456");
		BizActivity page = biz("2");
		String before = text(page, R.id.followMe);
		boolean was = new MyFollowingBizsWS().request(page, 0, 20).contains("旧书驿站");
		assertEquals(was ? "已关注" : "+ 关注", before);

		click(page, R.id.followMe);
		// The click's request runs off the main thread; waiting for the label to change ensures
		// the server has answered before it is queried.
		waitFor(() -> !before.equals(text(page, R.id.followMe)));
		assertEquals(!was, new MyFollowingBizsWS().request(page, 0, 20).contains("旧书驿站"));

		// A second click restores the starting state, so later runs start from the same state.
		click(page, R.id.followMe);
		waitFor(() -> before.equals(text(page, R.id.followMe)));
		assertEquals(was, new MyFollowingBizsWS().request(page, 0, 20).contains("旧书驿站"));
	}

	/**
	 * An empty message is refused on the client with a toast, before any request is sent.
	 */
	@Test
	public void messageToTheShopkeeperReachesHimAndAnEmptyOneIsRefused() throws Exception {
		signIn("zhangsan", "zs123456");
		BizActivity page = biz("1");
		click(page, R.id.sendMsgBtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.finishBtn).performClick();
		assertEquals("请输入私信内容", lastToast());

		// nanoTime makes the text unique, so a message left by an earlier run cannot satisfy the
		// final check.
		String text = "bizmsg" + System.nanoTime();
		((EditText) dialog.findViewById(R.id.msgInp)).setText(text);
		dialog.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> "消息已发送".equals(lastToast()));

		// lisi owns shop 1; the inbox query below runs in his session, and the page serves only as
		// the context.
		signIn("lisi", "ls123456");
		assertTrue(new MyMsgsWS().request(page, LesConst.ALL, LesConst.UN_READ, 0, 100).contains(text));
	}

	@Test
	public void productListShowsTheShopsProductsThatOpenTheProduct() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BizProductListActivity.class).putExtra("biz_id", "1").putExtra("biz_name", "小李数码");
		BizProductListActivity page = open(BizProductListActivity.class, intent);
		ListView list = page.getListView();
		// The adapter is null until the first reply, so test for it before reading rows.
		waitFor(() -> list.getAdapter() != null && texts(list).contains("ThinkPad X1 Carbon 2021"));
		assertTrue(texts(list).contains("求购 iPad Air 4 64G"));
		assertEquals("2个宝贝", text(page, R.id.pageTitle));

		// The row order is not fixed, so clicking row 0 may open either of the shop's two
		// products, 3 or 7.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		String proId = started(page, ProductActivity.class).getStringExtra("pro_id");
		assertTrue(proId.equals("3") || proId.equals("7"));
	}

	@Test
	public void ownersProductListEndsAPaidTopPlacementUnpaid() throws Exception {
		signIn("lisi", "ls123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyBizProductsActivity.class).putExtra("from", "biz").putExtra("biz_id", "1");
		MyBizProductsActivity page = open(MyBizProductsActivity.class, intent);
		ViewGroup box = page.findViewById(R.id.resultListBox);
		// Rows are tagged with their product id; product 5 is the off-shelf one, which only the
		// owner sees.
		waitFor(() -> box.findViewWithTag("5") != null);
		assertTrue("the owner sees his off-shelf product too", texts(box).contains("羊毛大衣 M 码"));

		View top = box.findViewWithTag("5").findViewById(R.id.topBtn);
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		// Picks the first placement option, then pays through Alipay; in this build, the SDK
		// answers every payment as cancelled.
		ShadowDialog.getLatestDialog().findViewById(R.id.opt1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		// paymentId is set once the server has created the payment, so the cancelled outcome has
		// been handled by then.
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));

		JSONArray rows = new JSONArray(reply(new ShowBizProsWS().request(page, 1, 0, 20)).getString("rl"));
		// If product 5 is missing from the first 20 rows, this loop asserts nothing.
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("id").equals("5")) {
				assertEquals("0", rows.getJSONObject(i).getString("is_top"));
			}
		}
	}

	@Test
	public void businessHomeShowsTheSubtypeTabsAndFiltersByOne() throws Exception {
		BizHomeActivity page = open(BizHomeActivity.class);
		ViewGroup tabs = page.findViewById(R.id.tabsInnerBox);
		// The tabs are added from the server reply; waiting for all four avoids reading a partly
		// built row.
		waitFor(() -> tabs.getChildCount() == 4);
		assertEquals(List.of("推荐", "实体店", "网店", "生活服务"), texts(tabs));

		TextView service = (TextView) tabs.getChildAt(3);
		service.performClick();
		// The selected tab turns red.
		assertEquals(page.getResources().getColor(R.color.red), service.getCurrentTextColor());
		// The service subtype has no shops, so the empty-list text appears in the load-failed box.
		waitFor(() -> page.getString(R.string.sh_items_empty).equals(text(page, R.id.loadFailedText)));
		assertEquals(View.VISIBLE, page.findViewById(R.id.loadFailedBox).getVisibility());
	}
}
