/*
 * Starts the shop, post, channels and profile tabs through openTab and checks what each one lists
 * and which screen a tap starts. The local started helper reduces a started intent to the class
 * name, a space and one extra, so a single string assertion checks both the target and its
 * argument; a missing extra reads "null". Filtering tests wait for the list to change after each
 * tab or search tap, because every reload runs on a worker thread.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.PostGuidanceActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.AddUserPhotoActivity;
import com.lanvavio.sh.profile.BoughtOrdersActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.ProfileHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shop, post, channels and profile tabs, each started from the intent TabMainActivity gives its tab. */
@RunWith(RobolectricTestRunner.class)
public class OtherTabsTest extends AppTestBase {

	/** The started activity's class name and its extra under key. */
	private static String started(Activity a, String key) {
		// This takes the intent off the queue; if nothing was started, next is null and the
		// following line fails on it.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getComponent().getClassName() + " " + next.getStringExtra(key);
	}

	/**
	 * Returns the first direct child whose texts include the given one, or null, so the same
	 * helper serves as a wait condition and as a click target.
	 */
	private static View withText(ViewGroup box, String text) {
		for (int i = 0; i < box.getChildCount(); i++) {
			if (texts(box.getChildAt(i)).contains(text)) {
				return box.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void shopTabFiltersByCategoryTabMemberTabAndSearch() throws Exception {
		ShopHomeActivity shops = (ShopHomeActivity) openTab(1);
		ListView list = shops.getListView();
		ViewGroup tabs = shops.findViewById(R.id.tabsInnerBox);
		// The category tabs load apart from the list, so both must be present before a tab is
		// tapped.
		waitFor(() -> texts(list).contains("小李数码") && withText(tabs, "图书") != null);

		withText(tabs, "图书").performClick();
		waitFor(() -> !texts(list).contains("小李数码"));
		assertTrue(texts(list).contains("旧书驿站"));

		shops.findViewById(R.id.memberTab).performClick();
		waitFor(() -> texts(list).contains("小李数码"));
		// The member tab keeps only shops whose owner is a member.
		assertFalse("only a member's shop", texts(list).contains("旧书驿站"));

		shops.findViewById(R.id.recommendTab).performClick();
		waitFor(() -> texts(list).contains("旧书驿站") && texts(list).contains("小李数码"));
		((EditText) shops.findViewById(R.id.searchInp)).setText("旧书");
		// The search runs from the icon tap, not from typing, so the text is set first.
		shops.findViewById(R.id.commonSearchIconBox).performClick();
		waitFor(() -> texts(list).contains("旧书驿站") && !texts(list).contains("小李数码"));
	}

	@Test
	public void shopTabShowsFollowedShopsThatOpenTheShop() throws Exception {
		signIn("zhangsan", "zs123456");
		ShopHomeActivity shops = (ShopHomeActivity) openTab(1);
		// The followed-shops box sits in the list's header views, so it is found through the list.
		ViewGroup followed = shops.getListView().findViewById(R.id.topItemsListBox);
		waitFor(() -> followed.getChildCount() > 0);
		assertTrue(texts(followed).contains("小李数码"));
		assertFalse(texts(followed).contains("旧书驿站"));
		followed.getChildAt(0).performClick();
		assertEquals(BizActivity.class.getName() + " 1", started(shops, "biz_id"));
	}

	@Test
	public void shopTabShowsTheBchainAd() throws Exception {
		ViewGroup ads = openTab(1).findViewById(R.id.bchainAdResultsBox);
		waitFor(() -> ads.getChildCount() > 0);
		assertTrue(texts(ads).contains("区块链溯源：正品二手手机"));
	}

	@Test
	public void postTabFlipsTopItemsThatOpenTheProduct() throws Exception {
		Activity post = openTab(2);
		ViewGroup top = post.findViewById(R.id.resultsBox4Top);
		waitFor(() -> top.getChildCount() > 0);
		assertTrue(texts(top).contains("《三体》全集"));
		top.getChildAt(0).performClick();
		assertEquals(ProductActivity.class.getName() + " 4", started(post, "pro_id"));
	}

	@Test
	public void postTabBoxesAskToLogInOrStartPostingThatType() throws Exception {
		// Signed out, a tap on any posting box leads to login with the tip as its extra.
		PostGuidanceActivity signedOut = (PostGuidanceActivity) openTab(2);
		signedOut.findViewById(R.id.sellBox).performClick();
		assertEquals(LoginActivity.class.getName() + " 请先登录你的帐户", started(signedOut, "tip"));

		signIn("lisi", "ls123456");
		Activity post = openTab(2);
		post.findViewById(R.id.auctionBox).performClick();
		assertEquals(AddProductActivity.class.getName() + " 1", started(post, "add_tip"));
		// The auction box sets the shared proEditState item type before starting the add screen.
		assertEquals("auction", AppConst.proEditState.getItemType());
	}

	@Test
	public void channelsTabListsAuctionsAndATabTapListsItsType() throws Exception {
		ChannelsActivity channels = (ChannelsActivity) openTab(3);
		ListView list = channels.getListView();
		waitFor(() -> texts(list).contains("民国线装《唐诗三百首》"));
		// By default the channel list shows auctions only; the buy box switches it to wanted
		// items.
		assertFalse(texts(list).contains("求购 iPad Air 4 64G"));

		channels.findViewById(R.id.buyBox).performClick();
		waitFor(() -> texts(list).contains("求购 iPad Air 4 64G"));
		assertFalse(texts(list).contains("民国线装《唐诗三百首》"));
	}

	@Test
	public void channelsTabShowsTopItemsAndItsRowsOpenTheProduct() throws Exception {
		ChannelsActivity channels = (ChannelsActivity) openTab(3);
		ListView list = channels.getListView();
		ViewGroup top = list.findViewById(R.id.resultsBox4Top);
		waitFor(() -> top.getChildCount() > 0 && texts(list).contains("民国线装《唐诗三百首》"));
		assertTrue(texts(top).contains("《三体》全集"));
		// colItem0 is the first item of the first row and opens product 6.
		list.findViewById(R.id.colItem0).performClick();
		assertEquals(ProductActivity.class.getName() + " 6", started(channels, "pro_id"));
	}

	@Test
	public void profileTabUploadsThePendingUserPhoto() throws Exception {
		signIn("wangwu", "ww123456");
		// The photo is queued in the static pending map; the profile started with add_photo "1"
		// uploads it and removes it, so an empty map means the upload is done.
		AddUserPhotoActivity.userPhotos.put(photo("DCIM/Camera", "P" + System.nanoTime() + ".png"), "");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// The intent comes from the tab4 spec, so the profile starts as the tab would, with
		// add_photo added.
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tab4")).getContentAsIntent().putExtra("add_photo", "1");
		ProfileHomeActivity profile = Robolectric.buildActivity(ProfileHomeActivity.class, intent).setup().get();
		waitFor(() -> AddUserPhotoActivity.userPhotos.isEmpty());
		// After the upload the profile restarts itself without the add_photo extra.
		assertEquals(ProfileHomeActivity.class.getName() + " null", started(profile, "add_photo"));
		workersEnd(ProfileHomeActivity.class);
	}

	@Test
	public void profileTabOpensItsSubScreens() throws Exception {
		signIn("zhangsan", "zs123456");
		Activity profile = openTab(4);
		profile.findViewById(R.id.unpayBuyOrdersBox).performClick();
		// The unpaid box filters bought orders with type 0, while my products opens with no
		// filter.
		assertEquals(BoughtOrdersActivity.class.getName() + " 0", started(profile, "filter_type"));
		profile.findViewById(R.id.myShsBox).performClick();
		assertEquals(MyProductsActivity.class.getName() + " null", started(profile, "filter_type"));
	}
}
