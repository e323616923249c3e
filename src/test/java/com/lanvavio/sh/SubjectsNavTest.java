/*
 * Checks SubjectsNavActivity against the stub server's seeded data. The subject grid and the
 * circle grid fill up, and a tapped cell starts the screen its record names with the expected
 * extras. The header views open their fixed screens, and the ad box gets its entries. cells waits
 * for a grid's adapter and lays the grid out so every item has a child view, which tapCell then
 * clicks by position.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lanvavio.sh.circle.CircleActivity;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SubjectsNavActivity: the subject navigations and circles from the stub server, and where its taps lead. */
@RunWith(RobolectricTestRunner.class)
public class SubjectsNavTest extends AppTestBase {

	/** The grid's cell texts, once it holds a list, laid out tall enough to make every cell. */
	private static List<String> cells(GridView grid) throws InterruptedException {
		waitFor(() -> grid.getAdapter() != null);
		// GridView only makes children for rows that fit, so 20000 px of height makes room for
		// every row and lets getChildAt(position) in tapCell find each cell.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 20000);
		return texts(grid);
	}

	private static Intent tapCell(Activity a, GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Returns null when the tap started nothing, which the search-subject test relies on for
		// its third cell.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void subjectsAreShownAndASearchSubjectOpensTheSearch() throws Exception {
		SubjectsNavActivity a = Robolectric.buildActivity(SubjectsNavActivity.class).setup().get();
		GridView navs = a.findViewById(R.id.appNavsBox);
		assertEquals(List.of("手机电脑", "家居家具", "会员专区"), cells(navs));

		Intent search = tapCell(a, navs, 0);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("2,3", search.getStringExtra("cat_id"));
		assertEquals("手机电脑", search.getStringExtra("cat_name"));
		assertNull("only search subjects open a screen", tapCell(a, navs, 2));
	}

	@Test
	public void circlesAreShownAndACircleOpensIt() throws Exception {
		SubjectsNavActivity a = Robolectric.buildActivity(SubjectsNavActivity.class).setup().get();
		GridView circles = a.findViewById(R.id.appCirclesBox);
		List<String> names = cells(circles);
		assertTrue(names.contains("旧书圈"));

		// The circle is found by name rather than by a fixed position, so the order the server
		// sends does not matter.
		Intent circle = tapCell(a, circles, names.indexOf("数码圈"));
		assertEquals(CircleActivity.class.getName(), circle.getComponent().getClassName());
		assertEquals("2", circle.getStringExtra("circle_id"));
	}

	@Test
	public void headerTapsOpenTheirScreens() {
		SubjectsNavActivity a = Robolectric.buildActivity(SubjectsNavActivity.class).setup().get();
		int[] ids = {R.id.bannerAd1, R.id.searchBtnBox, R.id.viewMoreCats, R.id.viewMoreCircles};
		Class<?>[] screens = {AboutShopActivity.class, SearchHintActivity.class, CategoryNavActivity.class, CircleNavActivity.class};
		// ids and screens pair up by index; each getNextStartedActivity call takes the intent off
		// the queue, so every round checks only the click it just made.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void bchainAdIsShown() throws Exception {
		SubjectsNavActivity a = Robolectric.buildActivity(SubjectsNavActivity.class).setup().get();
		ViewGroup ads = a.findViewById(R.id.bchainAdResultsBox);
		// The ad entries arrive after setup, so the box is waited on until it has children.
		waitFor(() -> ads.getChildCount() > 0);
		assertTrue(texts(ads).contains("区块链溯源：正品二手手机"));
	}
}
