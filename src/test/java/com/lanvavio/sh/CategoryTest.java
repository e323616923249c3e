/*
 * Checks where the category, discovery and member-shop screens lead. Each test starts an activity
 * with Robolectric, waits for its server-filled content and clicks entries. Each navigation is
 * verified through the intent the screen started: first its target class, then its string extras,
 * which extras joins into one line such as "7 图书 10". The child and tapRow helpers find an entry
 * by a text it contains and throw AssertionError when none matches. Some screens are started here
 * with a hand-built intent carrying the extras a caller would give.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.user.ProductListActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category screens, the discovery page and the member shops, started with the extras their callers give. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends AppTestBase {

	/** The activity the screen started last, checked for its class. */
	private static String extras(Intent i, String... keys) {
		// Joins the named string extras with single spaces, in the order given. A missing extra
		// appends "null". Because the separator depends on the builder's length, an empty first
		// value adds no space before the next one.
		StringBuilder b = new StringBuilder();
		for (String k : keys) {
			b.append(b.length() > 0 ? " " : "").append(i.getStringExtra(k));
		}
		return b.toString();
	}

	/**
	 * Only direct children of the box are searched, and the first whose texts contain the string
	 * is returned.
	 */
	private static View child(ViewGroup box, String text) {
		for (int i = 0; i < box.getChildCount(); i++) {
			if (texts(box.getChildAt(i)).contains(text)) {
				return box.getChildAt(i);
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The category page as the home tab opens it, its categories listed. */
	private static CategoryNavActivity nav() throws Exception {
		// setup() runs the activity through its lifecycle up to resumed and visible. The wait for
		// 数码 makes sure the category list is filled before a test uses it.
		CategoryNavActivity nav = Robolectric.buildActivity(CategoryNavActivity.class).setup().get();
		waitFor(() -> texts(nav.findViewById(R.id.allCatList)).contains("数码"));
		return nav;
	}

	private static CategoryListActivity subCats(Intent intent, String last) throws Exception {
		CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
		// The adapter may still be null, so it is checked first. The caller names an entry that
		// must be present before the list counts as loaded.
		waitFor(() -> list.getListView().getAdapter() != null && texts(list.getListView()).contains(last));
		return list;
	}

	private static void tapRow(CategoryListActivity a, String text) {
		ListView list = a.getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows are built fresh from the adapter with no recycled view. Both the position and
			// the id passed to performItemClick are the index.
			View row = ad.getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	@Test
	public void categoryPageListsTopCategoriesWhoseNamesSearchThem() throws Exception {
		CategoryNavActivity nav = nav();
		ViewGroup cats = nav.findViewById(R.id.allCatList);
		assertTrue(texts(cats).contains("艺术品"));
		// 手机 later shows up as a sub-category of 数码, so its absence here shows that only top
		// categories are listed.
		assertFalse("top categories only", texts(cats).contains("手机"));

		child(cats, "图书").findViewById(R.id.catItemSearch).performClick();
		// A category's search icon starts the search with its id, its name and an l of 10.
		assertEquals("7 图书 10", extras(started(nav, SearchActivity.class), "cat_id", "cat_name", "l"));
	}

	@Test
	public void subCategoriesOfATappedCategorySearchOrOpenDeeper() throws Exception {
		CategoryNavActivity nav = nav();
		// Tapping the entry itself, rather than its search icon, opens the sub-category list.
		child((ViewGroup) nav.findViewById(R.id.allCatList), "数码").findViewById(R.id.catItemView).performClick();
		CategoryListActivity list = subCats(started(nav, CategoryListActivity.class), "电脑");
		assertEquals("数码", ((TextView) list.findViewById(R.id.pageTitle)).getText().toString());
		// Besides its sub-categories, the list holds an entry for the whole category, and tapping
		// that entry searches category 1 under its own name.
		assertTrue(texts(list.getListView()).contains("所有数码"));
		assertTrue(texts(list.getListView()).contains("手机"));

		tapRow(list, "手机");
		assertEquals("2 手机 10", extras(started(list, SearchActivity.class), "cat_id", "cat_name", "l"));
		tapRow(list, "所有数码");
		assertEquals("1 数码", extras(started(list, SearchActivity.class), "cat_id", "cat_name"));
	}

	@Test
	public void subCategoryListLoadsTheNextPageAtItsEnd() throws Exception {
		// The intent is built by hand with the extras a caller gives: category 9, named 艺术品.
		Intent art = new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class).putExtra("cat_id", "9").putExtra("cat_name", "艺术品");
		CategoryListActivity list = subCats(art, "拓片");
		assertFalse(texts(list.getListView()).contains("扇面"));

		// Reporting an idle scroll state directly is how the list is made to ask for its next
		// page.
		list.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> texts(list.getListView()).contains("唐卡"));
		assertTrue(texts(list.getListView()).contains("扇面"));
		// One adapter entry is left out of the count, so 23 rows are counted across both pages.
		assertEquals(23, list.getListView().getAdapter().getCount() - 1);

		tapRow(list, "书法");
		// Tapping 书法 opens another sub-category list for id 901 rather than a search.
		assertEquals("901 书法", extras(started(list, CategoryListActivity.class), "cat_id", "cat_name"));
	}

	@Test
	public void discoveryShowsTopItemsAndTheNewMessageCount() throws Exception {
		signIn("zhangsan", "zs123456");
		DiscoveryActivity d = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		TextView count = d.findViewById(R.id.newMsgCount);
		// The page counts as ready only when both the top items and the visible count have
		// appeared.
		waitFor(() -> texts(d.findViewById(R.id.resultsBox4Top)).contains("《三体》全集") && count.getVisibility() == View.VISIBLE);
		workersEnd(DiscoveryActivity.class);

		// The shown count is compared with a fresh reply from the same endpoint, unpacked by
		// MsgWrapper into a Message whose data holds it under mc.
		Message msg = new Message();
		MsgWrapper.wrap(new MyNewMsgCountWS().request(d), msg);
		assertEquals(msg.getData().getString("mc"), count.getText().toString());
		// When signed in, the message box opens the message list; the next test, signed out, gets
		// the login page instead.
		d.findViewById(R.id.msgBox).performClick();
		started(d, MyMsgsActivity.class);
	}

	@Test
	public void discoveryEntriesLeadWhereTheirTagsSay() throws Exception {
		// No one signs in here, which is why the message box below leads to LoginActivity.
		DiscoveryActivity d = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		d.findViewById(R.id.fruitItemsBox).performClick();
		assertEquals("8 水果", extras(started(d, SearchActivity.class), "cat_id", "cat_name"));
		d.findViewById(R.id.urgentItemsBox).performClick();
		assertEquals("1", extras(started(d, SearchActivity.class), "top"));
		d.findViewById(R.id.auctionBox).performClick();
		assertEquals("auction", extras(started(d, SearchActivity.class), "item_type"));
		d.findViewById(R.id.circleBox).performClick();
		started(d, CircleNavActivity.class);
		d.findViewById(R.id.communityBox).performClick();
		started(d, com.lanvavio.sh.community.SearchActivity.class);
		d.findViewById(R.id.msgBox).performClick();
		started(d, LoginActivity.class);
		d.findViewById(R.id.shoppingBox).performClick();
		// The shopping entry starts an ACTION_VIEW intent for a file under the website root rather
		// than an app screen, so it is checked by its action and data.
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith(LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk"));
	}

	@Test
	public void membersListMemberShopsThatOpenTheShop() throws Exception {
		MembersActivity m = Robolectric.buildActivity(MembersActivity.class).setup().get();
		ViewGroup box = m.findViewById(R.id.tabResultsBox);
		waitFor(() -> texts(box).contains("小李数码"));
		// The member list leaves out a shop whose owner is not a member.
		assertFalse("a shop whose owner is no member", texts(box).contains("旧书驿站"));

		child(box, "小李数码").performClick();
		assertEquals("2 小李数码", extras(started(m, ProductListActivity.class), "user_id", "user_name"));
	}

	@Test
	public void membersSearchFindsShopsByKeyword() throws Exception {
		// k seeds the search box and l is passed as 20; the results for 验机 must include 小李数码.
		Intent people = new Intent(RuntimeEnvironment.getApplication(), MembersActivity.class).putExtra("k", "验机").putExtra("l", "20");
		MembersActivity m = Robolectric.buildActivity(MembersActivity.class, people).setup().get();
		ViewGroup box = m.findViewById(R.id.tabResultsBox);
		waitFor(() -> texts(box).contains("小李数码"));
		assertEquals("验机", ((EditText) m.findViewById(R.id.searchInp)).getText().toString());

		((EditText) m.findViewById(R.id.searchInp)).setText("旧书");
		// Searching 旧书 ends with the empty view shown and 小李数码 gone.
		m.findViewById(R.id.memberSearchBtnBox).performClick();
		waitFor(() -> m.findViewById(R.id.tabBoxEmpty).getVisibility() == View.VISIBLE);
		assertFalse(texts(box).contains("小李数码"));
	}
}
