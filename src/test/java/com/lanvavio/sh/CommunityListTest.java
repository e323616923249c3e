/*
 * Checks the community list screens against the server's seeded posts: the search hint screen's
 * top keywords, searches by keyword or by category, the filter dialog that re-runs a category
 * search sorted by popularity, paging on scroll, opening a post, starting a new post from the
 * options popup, and a user's own and favourite posts. The three builders at the top turn extras
 * or a ready intent into a running SearchHintActivity or SearchActivity through AppTestBase
 * helpers. Tapping a control usually starts another screen, so tests take the started intent and
 * open it again to check what that screen lists. Server results are also read directly by wrapping
 * a web-service reply into a Message with MsgWrapper.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.community.AddItemActivity;
import com.lanvavio.sh.community.ItemActivity;
import com.lanvavio.sh.community.SearchActivity;
import com.lanvavio.sh.community.SearchHintActivity;
import com.lanvavio.sh.profile.MyCommunityItemFavsActivity;
import com.lanvavio.sh.profile.MyCommunityItemsActivity;
import com.lanvavio.sh.webservice.endpoint.community.RemoveItemWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.ShowProfileItemsWS;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The community lists: search with its top keywords, filters and paging, the user's own posts and favourite posts. */
@RunWith(RobolectricTestRunner.class)
public class CommunityListTest extends AppTestBase {

	private static SearchHintActivity hint() throws Exception {
		return hint(SearchHintActivity.class);
	}

	/**
	 * Extras come as name, value pairs, as in results("cat_id", "4", "cat_name", "家居").
	 */
	private static SearchActivity results(String... extras) throws Exception {
		return results(intent(extras));
	}

	/**
	 * Opens the list from a ready intent, which lets a test replay the intent that another screen
	 * started.
	 */
	private static SearchActivity results(Intent intent) throws Exception {
		return results(SearchActivity.class, intent);
	}

	@Test
	public void topSearchesListTheMostSearchedKeywordsAndSearchOnTap() throws Exception {
		// 收音机 must be absent before it is searched for, so this order of steps matters: the search
		// below is what puts it among the top keywords of a freshly opened hint screen.
		SearchHintActivity hint = hint();
		assertTrue(topSearches(hint).contains("家具"));
		assertFalse(topSearches(hint).contains("收音机"));
		results("k", "收音机");
		hint = hint();
		assertTrue(topSearches(hint).contains("收音机"));

		// The keyword's index in the grid serves as both the position and the id of the click,
		// with no view passed.
		int pos = topSearches(hint).indexOf("家具");
		((GridView) hint.findViewById(R.id.topSearchesBox)).performItemClick(null, pos, pos);
		Intent intent = started(hint, SearchActivity.class);
		assertEquals("家具", intent.getStringExtra("k"));
		// Opening the started intent shows that the tap searches for 家具, and not only that it
		// passes the word along.
		assertTrue(texts(results(intent).getListView()).contains("搬家清仓，家具便宜出"));
	}

	@Test
	public void typingAKeywordSearchesPostsOrPeople() throws Exception {
		List<String> shown = typedSearch(hint(), SearchActivity.class, "考研");
		assertTrue(shown.contains("求购考研数学教材"));
		assertFalse(shown.contains("搬家清仓，家具便宜出"));
		// A keyword that matches nothing shows the empty tip in the load-failed text view.
		SearchActivity none = results("k", "没有这样的帖子");
		assertEquals(none.getString(R.string.empty_tip), text(none, R.id.loadFailedText));
	}

	@Test
	public void filterDialogSortsTheCategorysPostsByPopularity() throws Exception {
		// Category 4 lists 小书架转让 before 搬家清仓，家具便宜出 in the default order and leaves out posts of
		// other categories.
		SearchActivity home = results("cat_id", "4", "cat_name", "家居");
		List<String> shown = texts(home.getListView());
		assertTrue(shown.indexOf("小书架转让") < shown.indexOf("搬家清仓，家具便宜出"));
		assertFalse(shown.contains("求购考研数学教材"));

		// Choosing popular sort and confirming starts a new SearchActivity that keeps cat_id and
		// adds sort=popular, and that order reverses the two posts.
		home.findViewById(R.id.filterBtn).performClick();
		dialog(R.id.sortPopular).performClick();
		dialog(R.id.confirmFilter).performClick();
		Intent intent = started(home, SearchActivity.class);
		assertEquals("popular", intent.getStringExtra("sort"));
		assertEquals("4", intent.getStringExtra("cat_id"));
		shown = texts(results(intent).getListView());
		assertTrue(shown.indexOf("搬家清仓，家具便宜出") < shown.indexOf("小书架转让"));
	}

	@Test
	public void theCommunityHomeListsAllPostsAndScrollingLoadsTheNextPage() throws Exception {
		// With an empty intent the screen lists posts of every category, and at first only the
		// first page, so the post 老式收音机换书 is still missing.
		SearchActivity home = results(new Intent());
		ListView list = home.getListView();
		assertTrue(texts(list).contains("求购考研数学教材"));
		assertFalse(texts(list).contains("老式收音机换书"));
		// Calling the scroll listener with SCROLL_STATE_IDLE loads the next page, which arrives
		// asynchronously. The first-page post is still listed afterwards, so the new page is added
		// to the old one instead of replacing it.
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> texts(list).contains("老式收音机换书"));
		assertTrue(texts(list).contains("求购考研数学教材"));
	}

	@Test
	public void tappingAResultOpensThePost() throws Exception {
		SearchActivity search = results("k", "考研");
		// The returned texts are not used; the call makes sure the rows exist before one is looked
		// up by its tag, which is the post id passed on as pro_id.
		texts(search.getListView());
		search.getListView().findViewWithTag("2").performClick();
		assertEquals("2", started(search, ItemActivity.class).getStringExtra("pro_id"));
	}

	@Test
	public void postingFromTheOptionsStartsAFreshCommunityPost() throws Exception {
		signIn("wangwu", "ww123456");
		// Drafts are left in both edit states so the test can show that only the community draft
		// is dropped.
		AppConst.communityItemEditState.setTitle("未写完的帖子");
		AppConst.proEditState.setTitle("未写完的商品");
		SearchActivity home = results(new Intent());
		home.findViewById(R.id.optsBtnBox).performClick();
		// The options button opens a popup window, and the third option in it starts a new post.
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOpt3).performClick();
		started(home, AddItemActivity.class);
		assertNull(AppConst.communityItemEditState.getTitle());
		assertEquals("未写完的商品", AppConst.proEditState.getTitle());
		// The product draft is left untouched by the screen, so the test clears it itself so that
		// later tests start without it.
		AppConst.proEditState.clear();
	}

	@Test
	public void myPostsListsTheUsersOwnAndRemovesOneOnConfirm() throws Exception {
		signIn("wangwu", "ww123456");
		MyCommunityItemsActivity mine = Robolectric.buildActivity(MyCommunityItemsActivity.class).setup().get();
		View box = mine.findViewById(R.id.resultListBox);
		// Rows carry the post id as their tag and fill in asynchronously, so the test waits for
		// row 28.
		waitFor(() -> box.findViewWithTag("28") != null);
		assertTrue(texts(box).contains("求购考研数学教材"));
		assertFalse(texts(box).contains("搬家清仓，家具便宜出"));

		confirmDelete(box.findViewWithTag("28").findViewById(R.id.delBtn));
		waitFor(() -> box.findViewWithTag("28") == null);
		assertEquals(mine.getString(R.string.REMOVED), lastToast());
		// The server's own list, read through ShowProfileItemsWS, confirms the removal took place
		// there and not only on screen.
		Message msg = new Message();
		MsgWrapper.wrap(new ShowProfileItemsWS().request(mine, 0, 20), msg);
		assertFalse(msg.getData().getString("rl").contains("闲置花盆一组"));

		// Under this sign-in, a request to remove item 1 is refused with LesConst.NO.
		MsgWrapper.wrap(new RemoveItemWS().request(mine, "1"), msg = new Message());
		assertEquals(LesConst.NO, msg.what);
	}

	@Test
	public void favouritePostsListForTheSignedInUserOnly() throws Exception {
		// Without a sign-in, the favourites screen starts LoginActivity instead of listing
		// anything.
		MyCommunityItemFavsActivity out = Robolectric.buildActivity(MyCommunityItemFavsActivity.class).setup().get();
		started(out, LoginActivity.class);

		signIn("zhangsan", "zs123456");
		MyCommunityItemFavsActivity favs = Robolectric.buildActivity(MyCommunityItemFavsActivity.class).setup().get();
		// Once dataLoadingBox is GONE the load has finished, so the rows can be read. The first
		// row's favourite icon then carries the tag on2.
		waitFor(() -> favs.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		List<String> shown = texts(favs.getListView());
		assertTrue(shown.contains("求购考研数学教材"));
		assertFalse(shown.contains("搬家清仓，家具便宜出"));
		assertEquals("on2", favs.getListView().findViewById(R.id.favsIcon0).getTag());
	}
}
