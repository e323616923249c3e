/*
 * Checks the home tab, reached through openTab(0) and the home() helper. The helper waits until
 * the feed list has an adapter and shows a known first-page title. Tests then inspect header views
 * found through the list or the activity, and the class and extras of intents started on taps,
 * mostly via started(...). The paging test calls the activity's scroll-listener method with an
 * idle state instead of scrolling, and the history test signs in first because that list belongs
 * to a user.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab's jobs, on MainActivity as TabMainActivity starts it for tab0. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	/** The home tab with its first page of the feed listed. */
	private MainActivity home() throws Exception {
		// openTab returns the tab's activity as a general type, so it is cast to reach getListView
		// and onScrollStateChanged.
		MainActivity home = (MainActivity) openTab(0);
		// An adapter alone is not enough here; the test also waits for a known first-page title,
		// so later assertions see loaded rows.
		waitFor(() -> home.getListView().getAdapter() != null && texts(home.getListView()).contains("宜家实木书桌"));
		return home;
	}

	/** The class and the extras of the activity the screen started last. */
	@Test
	public void topItemsShowTheRareItemsHeader() throws Exception {
		MainActivity home = home();
		// The rare box is waited on by itself rather than assumed visible once the feed has rows.
		View rareBox = home.getListView().findViewById(R.id.rareBox);
		waitFor(() -> rareBox.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, home.getListView().findViewById(R.id.slidesBox).getVisibility());
		ViewGroup rares = home.getListView().findViewById(R.id.rareItemsBox);
		assertTrue(texts(rares).contains("九成新 iPhone 12 128G"));
		assertTrue(texts(rares).contains("ThinkPad X1 Carbon 2021"));
		// A feed-only title must not appear among the rare items, so the box is not just a copy of
		// the feed.
		assertFalse(texts(rares).contains("宜家实木书桌"));
		waitFor(() -> texts(home.getListView().findViewById(R.id.urgentItemsBox)).contains("《三体》全集"));

		home.getListView().findViewById(R.id.seeMoreRareItems).performClick();
		// The see-more link opens the search screen with the extra rare set to the string "1".
		assertEquals("1", started(home, SearchActivity.class).getStringExtra("rare"));
	}

	@Test
	public void historyTabListsTheBrowsedItems() throws Exception {
		signIn("zhangsan", "zs123456");
		MainActivity home = home();
		ListView list = home.getListView();
		// The tab switch is clicked on homeBrowseTabFloat inside the list. The feed-only title
		// disappearing marks that the history has replaced the feed.
		list.findViewById(R.id.homeBrowseTabFloat).performClick();
		waitFor(() -> !texts(list).contains("宜家实木书桌"));
		assertTrue(texts(list).contains("ThinkPad X1 Carbon 2021"));
		assertTrue(texts(list).contains("《三体》全集"));
		// An item this user has not browsed must stay out of the history list.
		assertFalse(texts(list).contains("求购 iPad Air 4 64G"));
	}

	@Test
	public void bchainAdIsShownAndOpensItsPage() throws Exception {
		MainActivity home = home();
		// The ad box belongs to the activity, not the list, and the test waits for its first child
		// before reading it.
		ViewGroup ads = home.findViewById(R.id.bchainAdResultsBox);
		waitFor(() -> ads.getChildCount() > 0);
		assertTrue(texts(ads).contains("区块链溯源：正品二手手机"));
		ads.getChildAt(0).performClick();
		// Only the URL's ending is checked, so the test does not depend on the server root.
		assertTrue(started(home, BrowseAdsActivity.class).getStringExtra("url").endsWith("/site/bchain/4.html"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		MainActivity home = home();
		ListView list = home.getListView();
		assertFalse(texts(list).contains("旧款 Kindle 阅读器"));
		// Calling the listener with SCROLL_STATE_IDLE triggers the next-page load directly.
		// Afterwards next-page titles sit beside first-page ones, showing that pages are appended,
		// not replaced.
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> texts(list).contains("旧款 Kindle 阅读器"));
		assertTrue(texts(list).contains("小米手环 6"));
		assertTrue(texts(list).contains("宜家实木书桌"));
	}

	@Test
	public void optionsPopupOpensAndItsOptionsLeadOn() throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.optsBtnBox).performClick();
		// The popup is taken from the application shadow as the latest one shown, and this same
		// reference is used again in the second round.
		PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.popupOpt4).performClick();
		// Choosing an option dismisses the popup as well as starting the feedback screen.
		assertFalse(popup.isShowing());
		started(home, FeedbackActivity.class);

		home.findViewById(R.id.optsBtnBox).performClick();
		// The reference from the first round is reused after reopening, so this step expects the
		// activity to show the same PopupWindow again.
		popup.getContentView().findViewById(R.id.popupOpt3).performClick();
		started(home, LoginActivity.class);
	}

	@Test
	public void tappingAProductOpensIt() throws Exception {
		MainActivity home = home();
		// Feed rows are tagged with their product id as a string, so the tag "8" finds product 8's
		// row.
		View row = home.getListView().findViewWithTag("8");
		row.performClick();
		assertEquals("8", started(home, ProductActivity.class).getStringExtra("pro_id"));
	}

	@Test
	public void searchAndCategoryTapsOpenTheirScreens() throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.searchInp).performClick();
		started(home, SearchHintActivity.class);

		home.getListView().findViewById(R.id.booksBoxIcon).performClick();
		Intent search = started(home, SearchActivity.class);
		// The books icon opens the search screen with category id "7" and its display name.
		assertEquals("7", search.getStringExtra("cat_id"));
		assertEquals("图书", search.getStringExtra("cat_name"));

		home.findViewById(R.id.catsBox).performClick();
		started(home, CategoryNavActivity.class);
	}
}
