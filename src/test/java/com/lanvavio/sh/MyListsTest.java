/*
 * Tests the signed-in user's own lists: the feed menu, favourite products and photos, own reviews,
 * and paid placement of own products. Data is created through the app's web-service classes and
 * read back with reply(...), so most tests check both the screen and the server. Products made
 * with create are recorded in posted and removed in @After while their poster is still signed in.
 * List fields in the replies join records with OBJECT_SP and fields with VALUE_SP, which is how
 * the tests match ids.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.ProductReviewActivity;
import com.lanvavio.sh.profile.MyFeedTabsActivity;
import com.lanvavio.sh.profile.MyPhotoFavsActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.MyReviewsActivity;
import com.lanvavio.sh.webservice.endpoint.WriteAReviewWS;
import com.lanvavio.sh.webservice.endpoint.product.FavPhotoWS;
import com.lanvavio.sh.webservice.endpoint.product.FavShWS;
import com.lanvavio.sh.webservice.endpoint.product.RemoveShWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyPhotoFavsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyProFavsWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveReplyWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowProfileProsWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserReviewsWS;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's own lists: the menu, favourite products and photos, own reviews, own products' paid placement. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends AppTestBase {
	/**
	 * Ids of products created during the current test, removed by removePosted after it.
	 */
	private final List<String> posted = new ArrayList<String>();

	/** Takes the test's products off the server again (their poster is still signed in). */
	@After
	public void removePosted() {
		for (String id : posted) {
			// Removal runs as whoever is signed in at the end, which in the tests that post is the
			// poster.
			new RemoveShWS().request(app(), id);
		}
	}

	/** A product of the signed-in user, posted through the app's SubmitShWS; its id. */
	private String create(String title) {
		// Posts a sell listing in category "3" with price 66.00 given as JSON. DATA_INSERTED in
		// the reply is the new id, recorded at once so @After removes it even if the test fails
		// later.
		String id = reply(new SubmitShWS().request(app(), null, null, null, "3", title, "测试描述", "", "{\"p\":\"66.00\",\"pu\":\"元\"}", "", "", "",
				"1", "4", "5", "", "", "", "", "", "", "", "", "", "sell", 0, "", "", "", "", "")).getString(LesConst.DATA_INSERTED);
		posted.add(id);
		return id;
	}

	/** The grid's rows as its adapter gives them. */
	private static List<View> rows(GridView grid) {
		List<View> out = new ArrayList<View>();
		// Rows come from the adapter's getView with no view to reuse, so each is a new view with
		// its holder tag set; a null adapter gives an empty list.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			out.add(grid.getAdapter().getView(i, null, grid));
		}
		return out;
	}

	private static String listed(String ws, String tag) {
		String l = reply(ws).getString(tag);
		// A missing field reads as an empty string, so callers can call contains on the result.
		return l == null ? "" : l;
	}

	@Test
	public void feedMenuOpensEachOwnList() {
		MyFeedTabsActivity menu = open(MyFeedTabsActivity.class);
		// Each entry is checked with started right after its click, so a wrong screen is caught at
		// the entry that opened it.
		click(menu, R.id.myShsWrap);
		started(menu, MyProductsActivity.class);
		click(menu, R.id.myProFavsWrap);
		started(menu, MyProductFavsActivity.class);
		click(menu, R.id.myReviewsWrap);
		started(menu, MyReviewsActivity.class);
		click(menu, R.id.myPhotoFavsWrap);
		started(menu, MyPhotoFavsActivity.class);
	}

	@Test
	public void productFavsListTheFavouriteAndItsHeartTakesItOff() throws Exception {
		signIn("zhangsan", "zs123456");
		String title = "收藏测试 " + System.nanoTime();
		String proId = create(title);
		// The product is favourited on the server before the page opens, so the list must contain
		// it.
		assertEquals("1", reply(new FavShWS().request(app(), proId)).getString("faved"));

		MyProductFavsActivity page = open(MyProductFavsActivity.class);
		GridView grid = page.findViewById(R.id.resultList);
		waitFor(() -> grid.getAdapter() != null);
		View row = null;
		// Rows are matched by the itemId in their ProductItemListHolder tag; if none matches, row
		// stays null and the assertion fails.
		for (View r : rows(grid)) {
			row = proId.equals(((ProductItemListHolder) r.getTag()).itemId) ? r : row;
		}
		assertNotNull(row);
		assertTrue(texts(row).contains(title));
		// The favourites box shows 1, the single favourite just added.
		assertEquals("1", texts(row.findViewById(R.id.favsBox)).get(0));

		grid.performItemClick(row, 0, 0);
		assertEquals(proId, started(page, ProductActivity.class).getStringExtra("pro_id"));

		row.findViewById(R.id.favsIcon).performClick();
		// The row's count drops to 0 at once, and the server list is then polled until the product
		// is gone.
		assertEquals("0", text(row, R.id.favsCount));
		// Matching the id followed by VALUE_SP keeps id 12 from matching a record for id 123.
		waitFor(() -> !listed(new MyProFavsWS().request(app(), 0, 100), AppConst.RESULT_LIST).contains(proId + LesConst.VALUE_SP));
	}

	@Test
	public void productFavsAskForALoginFirst() {
		MyProductFavsActivity page = open(MyProductFavsActivity.class);
		// Without a sign-in the page starts LoginActivity with a tip extra and shows its guide
		// box.
		assertEquals("请先登录你的帐户", started(page, LoginActivity.class).getStringExtra("tip"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.guideBox).getVisibility());
	}

	@Test
	public void photoFavsListThePhotoOpenItAndRemoveIt() throws Exception {
		signIn("zhangsan", "zs123456");
		String url = LesConst.WEBSITE_ROOT + "upload/fav" + System.nanoTime() + ".png";
		// Favouriting returns the stored photo URL, which the page also uses as the row's tag.
		assertEquals(url, reply(new FavPhotoWS().request(app(), url)).getString("photo_url"));

		MyPhotoFavsActivity page = open(MyPhotoFavsActivity.class);
		LinearLayout list = page.findViewById(R.id.resultListBox);
		waitFor(() -> list.findViewWithTag(url) != null);
		View row = list.findViewWithTag(url);

		row.findViewById(R.id.favPhoto).performClick();
		Intent photo = started(page, PhotoActivity.class);
		assertEquals(url, photo.getStringExtra("photo_url"));
		PhotoActivity big = open(PhotoActivity.class, photo);
		click(big, R.id.bigPic);
		// Tapping the enlarged picture finishes PhotoActivity.
		assertTrue(big.isFinishing());

		row.findViewById(R.id.removeFavItem).performClick();
		// Removal asks for confirmation, and delConfirm is pressed on the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(() -> list.findViewWithTag(url) == null);
		assertFalse(listed(new MyPhotoFavsWS().request(app(), 0, 100), AppConst.RESULT_LIST).contains(url));
	}

	@Test
	public void reviewsListOwnReviewOpenItAndRemoveIt() throws Exception {
		signIn("wangwu", "ww123456");
		String text = "书架很好用 " + System.nanoTime();
		// Writes a review of product 22 with "4" and ref "pro"; the inserted id becomes the row's
		// tag.
		String reviewId = reply(new WriteAReviewWS().request(app(), 22, "4", text, "pro")).getString(LesConst.DATA_INSERTED);

		MyReviewsActivity page = open(MyReviewsActivity.class);
		LinearLayout list = page.findViewById(R.id.resultListBox);
		waitFor(() -> list.findViewWithTag(reviewId) != null);
		View row = list.findViewWithTag(reviewId);
		assertTrue(texts(row).contains(text));
		// The row also names the reviewed product.
		assertTrue(texts(row).contains("五层书架"));

		row.performClick();
		Intent open = started(page, ProductReviewActivity.class);
		// Both extras are joined so one assertion checks the id and the ref.
		assertEquals(reviewId + " pro", open.getStringExtra("review_id") + " " + open.getStringExtra("ref"));

		row.findViewById(R.id.removeReviewItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(() -> "已删除".equals(lastToast()));
		waitFor(() -> list.findViewWithTag(reviewId) == null);
		assertFalse(listed(new ShowUserReviewsWS().request(app(), 0, 100), "review_info").contains(text));
	}

	@Test
	public void anotherUsersReviewIsNotRemoved() {
		signIn("zhangsan", "zs123456");
		// Review 2 belongs to another user, so the reply carries so = NO and the error text under
		// ERROR_500.
		Bundle b = reply(new RemoveReplyWS().request(app(), "2"));
		assertEquals(LesConst.NO, b.getInt("so"));
		assertEquals("只能删除自己的评价", b.getString(LesConst.ERROR_500));

		signIn("wangwu", "ww123456");
		// Prefixing OBJECT_SP lets the first record match the same OBJECT_SP + id + VALUE_SP
		// pattern as the rest, showing review 2 still exists for its owner.
		String mine = LesConst.OBJECT_SP + listed(new ShowUserReviewsWS().request(app(), 0, 100), "review_info");
		assertTrue(mine.contains(LesConst.OBJECT_SP + "2" + LesConst.VALUE_SP));
	}

	@Test
	public void myProductTopPlacementEndsUnpaid() throws Exception {
		signIn("zhangsan", "zs123456");
		String proId = create("置顶未付 " + System.nanoTime());
		MyProductsActivity page = open(MyProductsActivity.class);
		LinearLayout list = page.findViewById(R.id.resultListBox);
		waitFor(() -> list.findViewWithTag(proId) != null);

		// The top action opens an options dialog; opt1 opens a payment dialog, and picking a
		// payment option sets page.paymentId once the server answers.
		list.findViewWithTag(proId).findViewById(R.id.topBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.opt1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));

		for (String r : listed(new ShowProfileProsWS().request(app(), 0, 100), AppConst.RESULT_LIST).split(LesConst.OBJECT_SP)) {
			if (r.startsWith(proId + LesConst.VALUE_SP)) {
				// Field 15 of the product's record must still read "0" after a payment was started
				// but never completed.
				assertEquals("0", r.split(LesConst.VALUE_SP)[15]);
				return;
			}
		}
		// Reached only if no record starts with the product id, so a missing product fails instead
		// of passing silently.
		throw new AssertionError("not listed: " + proId);
	}
}
