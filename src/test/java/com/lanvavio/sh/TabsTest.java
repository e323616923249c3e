/*
 * Checks each launcher tab screen against the stub server's seeded data. The home feed lists
 * products and reloads for another category. The shop tab lists shops and follows one. The profile
 * tab asks to log in, then shows the signed-in user. A load with no server running shows the
 * failure box. Tabs are opened by index through openTab.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanvavio.sh.webservice.endpoint.v2profile.MyFollowingBizsWS;

import stubserver.StubServer;

/** The launcher's five tabs, each started from the intent TabMainActivity gives its tab. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestBase {

	@Test
	public void homeFeedListsSeededProductsAndTabChangeReloads() throws Exception {
		MainActivity home = (MainActivity) openTab(0);
		ListView list = home.getListView();
		// The adapter may be set before the seeded products arrive, so the wait also asks for a
		// known title.
		waitFor(() -> list.getAdapter() != null && texts(list).contains("宜家实木书桌"));
		assertTrue(texts(list).contains("求购 iPad Air 4 64G"));
		assertFalse("an off-shelf product is not listed", texts(list).contains("羊毛大衣 M 码"));

		list.findViewWithTag("cat7").performClick();
		// The reload is awaited by an old product disappearing rather than new ones appearing, so
		// the checks below see only the new category.
		waitFor(() -> !texts(list).contains("宜家实木书桌"));
		assertTrue(texts(list).contains("《三体》全集"));
		assertTrue(texts(list).contains("民国线装《唐诗三百首》"));
		assertFalse(texts(list).contains("求购 iPad Air 4 64G"));
	}

	@Test
	public void shopTabListsSeededShopsAndFollowsOne() throws Exception {
		signIn("wangwu", "ww123456");
		ShopHomeActivity shops = (ShopHomeActivity) openTab(1);
		ListView list = shops.getListView();
		waitFor(() -> list.getAdapter() != null && texts(list).contains("小李数码"));
		assertTrue(texts(list).contains("旧书驿站"));
		// Before the click the shop is not followed, so the wait after the click cannot pass on
		// old server state.
		assertFalse(new MyFollowingBizsWS().request(shops, 0, 20).contains("小李数码"));

		View follow = list.findViewWithTag("off1");
		follow.performClick();
		waitFor(() -> new MyFollowingBizsWS().request(shops, 0, 20).contains("小李数码"));
		// The follow view's tag moves from off1 to on1 once the follow is done.
		assertEquals("on1", follow.getTag());
	}

	@Test
	public void profileTabAsksToLogInThenShowsTheProfile() throws Exception {
		Activity signedOut = openTab(4);
		View loginBox = signedOut.findViewById(R.id.loginSignUpBox);
		assertEquals(View.VISIBLE, loginBox.getVisibility());
		loginBox.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		signIn("zhangsan", "zs123456");
		Activity profile = openTab(4);
		waitFor(() -> profile.findViewById(R.id.loginSignUpBox).getVisibility() == View.GONE);
		assertTrue(texts(profile.getWindow().getDecorView()).toString().contains("张三"));
	}

	@Test
	public void failedLoadShowsTheLoadFailedBox() throws Exception {
		signIn("zhangsan", "zs123456");
		int port = server.port();
		server.stop();
		try {
			Activity profile = openTab(4);
			waitFor(() -> profile.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
			assertEquals(profile.getString(R.string.CONN_NOT_AVAILABLE), ((TextView) profile.findViewById(R.id.loadFailedText)).getText().toString());
		} finally {
			// The server is restarted on its old port inside finally, so later tests find one
			// there even when an assertion above fails.
			server = StubServer.start(port);
		}
	}
}
