package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The search screens: top searches and promoted items on SearchHintActivity, results, filters and paging on SearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	/** The search hint screen, as the home tab's search box opens it, with its top searches listed. */
	private static SearchHintActivity hint() throws Exception {
		SearchHintActivity hint = Robolectric.buildActivity(SearchHintActivity.class).setup().get();
		GridView grid = (GridView) hint.findViewById(R.id.topSearchesBox);
		waitFor(() -> grid.getAdapter() != null);
		return hint;
	}

	/** The keywords of the top searches grid's cells. */
	private static List<String> topSearches(SearchHintActivity hint) {
		GridView grid = (GridView) hint.findViewById(R.id.topSearchesBox);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
		}
		return out;
	}

	/** The results screen for the intent, with its first page listed. */
	private static SearchActivity results(Intent intent) throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		waitFor(() -> search.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		return search;
	}

	private static Intent search(String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	@Test
	public void topSearchesListTheMostSearchedKeywords() throws Exception {
		SearchHintActivity hint = hint();
		assertEquals("iPhone", topSearches(hint).get(0));
		assertTrue(topSearches(hint).contains("三体"));
		assertFalse(topSearches(hint).contains("落地灯"));

		results(search("k", "落地灯"));
		assertTrue(topSearches(hint()).contains("落地灯"));
	}

	@Test
	public void typingAKeywordSearchesProductsOrPeople() throws Exception {
		SearchHintActivity hint = hint();
		((EditText) hint.findViewById(R.id.searchInp)).setText(" 书桌 ");
		hint.findViewById(R.id.searchBtnBox).performClick();
		Intent intent = started(hint, SearchActivity.class);
		assertEquals("书桌", intent.getStringExtra("k"));
		List<String> shown = texts(results(intent).getListView());
		assertTrue(shown.contains("宜家实木书桌"));
		assertFalse(shown.contains("五层书架"));

		hint.findViewById(R.id.tabPeople).performClick();
		hint.findViewById(R.id.searchBtnBox).performClick();
		assertEquals("书桌", started(hint, MembersActivity.class).getStringExtra("k"));

		SearchActivity none = results(search("k", "没有这样的宝贝"));
		assertEquals(hint.getString(R.string.empty_tip), ((TextView) none.findViewById(R.id.loadFailedText)).getText().toString());
	}

	@Test
	public void tappingATopSearchSearchesIt() throws Exception {
		SearchHintActivity hint = hint();
		GridView grid = (GridView) hint.findViewById(R.id.topSearchesBox);
		int pos = topSearches(hint).indexOf("三体");
		grid.performItemClick(null, pos, pos);
		Intent intent = started(hint, SearchActivity.class);
		assertEquals("三体", intent.getStringExtra("k"));
		assertTrue(texts(results(intent).getListView()).contains("《三体》全集"));
	}

	@Test
	public void promotedItemsFlipOnTheHintScreen() throws Exception {
		SearchHintActivity hint = hint();
		ViewGroup flipper = (ViewGroup) hint.findViewById(R.id.resultsBox4Top);
		waitFor(() -> flipper.getChildCount() > 0);
		assertTrue(texts(flipper).contains("《三体》全集"));
		assertFalse(texts(flipper).contains("宜家实木书桌"));
	}

	@Test
	public void callersFiltersNarrowTheResults() throws Exception {
		SearchActivity books = results(search("cat_id", "7,2", "cat_name", "图书和手机"));
		assertEquals("图书和手机", ((TextView) books.findViewById(R.id.pageTitle)).getText().toString());
		List<String> shown = texts(books.getListView());
		assertTrue(shown.contains("《三体》全集"));
		assertTrue(shown.contains("小米手环 6"));
		assertFalse(shown.contains("宜家实木书桌"));

		SearchActivity rares = results(search("rare", "1"));
		assertEquals(books.getString(R.string.rare_ones), ((TextView) rares.findViewById(R.id.pageTitle)).getText().toString());
		shown = texts(rares.getListView());
		assertTrue(shown.contains("ThinkPad X1 Carbon 2021"));
		assertFalse(shown.contains("宜家实木书桌"));
	}

	@Test
	public void filterDialogSortsAndLimitsThePrice() throws Exception {
		SearchActivity phones = results(search("cat_id", "1", "cat_name", "数码"));
		phones.findViewById(R.id.filterBtn).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.sortByBox).getRootView();
		dialog.findViewById(R.id.sortPriceDesc).performClick();
		dialog.findViewById(R.id.price2).performClick();
		dialog.findViewById(R.id.confirmFilter).performClick();
		Intent intent = started(phones, SearchActivity.class);
		assertEquals("price_desc", intent.getStringExtra("sort"));
		assertEquals("100-500", intent.getStringExtra("price"));

		List<String> shown = texts(results(intent).getListView());
		assertTrue(shown.indexOf("24 寸显示器") < shown.indexOf("蓝牙耳机"));
		assertTrue(shown.contains("蓝牙耳机"));
		assertFalse(shown.contains("小米手环 6"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		SearchActivity all = results(search());
		ListView list = all.getListView();
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.resultsBox4Top)).getChildCount() > 0);
		assertFalse(texts(list).contains("旧款 Kindle 阅读器"));
		all.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> texts(list).contains("旧款 Kindle 阅读器"));
		assertTrue(texts(list).contains("宜家实木书桌"));
	}

	@Test
	public void tappingAResultOpensTheProduct() throws Exception {
		SearchActivity search = results(search("k", "书桌"));
		texts(search.getListView());
		search.getListView().findViewWithTag("2").performClick();
		assertEquals("2", started(search, ProductActivity.class).getStringExtra("pro_id"));
	}
}
