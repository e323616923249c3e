/*
 * Exercises the search hint screen, with its top searches and flipping promoted items, and the
 * results screen, with caller filters, the filter dialog, paging and opening a product. The two
 * helpers forward to AppTestBase overloads that open the screen and wait for its first list. Tests
 * read the shown rows as text through texts and check whether rows are present or in what order,
 * rather than comparing exact lists. The top-search test depends on the server counting searches,
 * because a search made during the test changes what a newly opened hint screen lists.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search screens: top searches and promoted items on SearchHintActivity, results, filters and paging on SearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	/** The search hint screen, as the home tab's search box opens it, with its top searches listed. */
	private static SearchHintActivity hint() throws Exception {
		return hint(SearchHintActivity.class);
	}

	/** The results screen for the string extras, with its first page listed. */
	private static SearchActivity results(String... extras) throws Exception {
		// The strings come as name, value pairs, as the callers show; for example results("k",
		// "书桌") searches that keyword, and no arguments lists everything.
		return results(SearchActivity.class, intent(extras));
	}

	@Test
	public void topSearchesListTheMostSearchedKeywords() throws Exception {
		SearchHintActivity hint = hint();
		// The most-searched keyword comes first, and a keyword nobody searched is absent until the
		// search below is made.
		assertEquals("iPhone", topSearches(hint).get(0));
		assertTrue(topSearches(hint).contains("三体"));
		assertFalse(topSearches(hint).contains("落地灯"));

		results("k", "落地灯");
		// The new search shows up only on a newly opened hint screen.
		assertTrue(topSearches(hint()).contains("落地灯"));
	}

	@Test
	public void typingAKeywordSearchesProductsOrPeople() throws Exception {
		// Matching is by product name: the desk is listed and the shelf is not.
		List<String> shown = typedSearch(hint(), SearchActivity.class, "书桌");
		assertTrue(shown.contains("宜家实木书桌"));
		assertFalse(shown.contains("五层书架"));
		SearchActivity none = results("k", "没有这样的宝贝");
		// An empty result shows the empty_tip text in the load-failed area, not an empty list.
		assertEquals(none.getString(R.string.empty_tip), text(none, R.id.loadFailedText));
	}

	@Test
	public void tappingATopSearchSearchesIt() throws Exception {
		SearchHintActivity hint = hint();
		GridView grid = hint.findViewById(R.id.topSearchesBox);
		// The position is looked up by text, so the test does not depend on the ranking order; it
		// is passed as both position and id.
		int pos = topSearches(hint).indexOf("三体");
		grid.performItemClick(null, pos, pos);
		Intent intent = started(hint, SearchActivity.class);
		assertEquals("三体", intent.getStringExtra("k"));
		// The started intent is opened as a results screen, so the keyword it carries is actually
		// searched.
		assertTrue(texts(results(SearchActivity.class, intent).getListView()).contains("《三体》全集"));
	}

	@Test
	public void promotedItemsFlipOnTheHintScreen() throws Exception {
		SearchHintActivity hint = hint();
		ViewGroup flipper = hint.findViewById(R.id.resultsBox4Top);
		// The flipper fills after the screen opens; only promoted products appear in it.
		waitFor(() -> flipper.getChildCount() > 0);
		assertTrue(texts(flipper).contains("《三体》全集"));
		assertFalse(texts(flipper).contains("宜家实木书桌"));
	}

	@Test
	public void callersFiltersNarrowTheResults() throws Exception {
		// cat_id takes a comma-separated list of categories, and cat_name becomes the page title.
		SearchActivity books = results("cat_id", "7,2", "cat_name", "图书和手机");
		assertEquals("图书和手机", text(books, R.id.pageTitle));
		List<String> shown = texts(books.getListView());
		assertTrue(shown.contains("《三体》全集"));
		assertTrue(shown.contains("小米手环 6"));
		assertFalse(shown.contains("宜家实木书桌"));

		// rare set to "1" lists only rare items and uses the rare_ones string as the title.
		SearchActivity rares = results("rare", "1");
		assertEquals(books.getString(R.string.rare_ones), text(rares, R.id.pageTitle));
		shown = texts(rares.getListView());
		assertTrue(shown.contains("ThinkPad X1 Carbon 2021"));
		assertFalse(shown.contains("宜家实木书桌"));
	}

	@Test
	public void filterDialogSortsAndLimitsThePrice() throws Exception {
		SearchActivity phones = results("cat_id", "1", "cat_name", "数码");
		// The filter dialog's choices do not change this screen; confirming starts a new
		// SearchActivity with sort and price extras, here price_desc and the price2 range,
		// 100-500.
		phones.findViewById(R.id.filterBtn).performClick();
		dialog(R.id.sortPriceDesc).performClick();
		dialog(R.id.price2).performClick();
		dialog(R.id.confirmFilter).performClick();
		Intent intent = started(phones, SearchActivity.class);
		assertEquals("price_desc", intent.getStringExtra("sort"));
		assertEquals("100-500", intent.getStringExtra("price"));

		List<String> shown = texts(results(SearchActivity.class, intent).getListView());
		// Descending price puts the display ahead of the earphones; the wristband falls outside
		// the price range.
		assertTrue(shown.indexOf("24 寸显示器") < shown.indexOf("蓝牙耳机"));
		assertTrue(shown.contains("蓝牙耳机"));
		assertFalse(shown.contains("小米手环 6"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		SearchActivity all = results();
		ListView list = all.getListView();
		// The list's header of promoted items is filled before scrolling, which shows that the
		// first page has finished loading.
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.resultsBox4Top)).getChildCount() > 0);
		assertFalse(texts(list).contains("旧款 Kindle 阅读器"));
		// The scroll listener is called directly with SCROLL_STATE_IDLE to stand in for reaching
		// the end; the next page is appended while the first page's rows stay.
		all.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> texts(list).contains("旧款 Kindle 阅读器"));
		assertTrue(texts(list).contains("宜家实木书桌"));
	}

	@Test
	public void tappingAResultOpensTheProduct() throws Exception {
		SearchActivity search = results("k", "书桌");
		// texts is called only so the rows are in place before the lookup by tag; its result is
		// not used.
		texts(search.getListView());
		// Each row's tag is its product id, which the click passes on as pro_id.
		search.getListView().findViewWithTag("2").performClick();
		assertEquals("2", started(search, ProductActivity.class).getStringExtra("pro_id"));
	}
}
