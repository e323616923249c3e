/*
 * Checks the circle screens against the server: the top-circle list with its paging and search,
 * the member-only gate on that list, sub-circle lists, joining a free circle, and a paid join that
 * is never paid. List rows are read by building each adapter view afresh and taking its circleName
 * text. The paid-join test advances the main looper clock in large steps until the page's static
 * poll counter reaches its cap, then keeps advancing to show the counter stays there. It finally
 * asks the payment and joined-circle endpoints directly that nothing was paid or joined.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.circle.CircleActivity;
import com.lanvavio.sh.circle.CircleListActivity;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.profile.MyJoinedPublicCirclesActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyJoinedPublicCirclesWS;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CircleTest extends AppTestBase {

	private static int rows(ListView list) {
		// Counts adapter entries less one, since these lists hold one more entry than they have
		// circles. A list whose adapter isn't set yet counts as 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
	}

	private static String rowName(ListView list, int i) {
		// Builds row i anew from the adapter, with no recycled view, and reads its name text.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.circleName)).getText().toString();
	}

	@Test
	public void navListsTopCirclesAndPagesOn() throws Exception {
		signIn("zhangsan", "zs123456");
		CircleNavActivity nav = open(CircleNavActivity.class);
		ListView list = nav.getListView();
		// The first page fills to DEFAULT_LIST_SIZE rows; row 1 is 数码圈, with 2 members.
		waitFor(() -> rows(list) == LesConst.DEFAULT_LIST_SIZE);
		assertEquals("数码圈", rowName(list, 1));
		assertEquals("2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.membersCount)).getText().toString());
		// loadMore adds one row, so index DEFAULT_LIST_SIZE, the last one, holds the first circle
		// of the second page.
		nav.loadMore(LesConst.DEFAULT_LIST_SIZE);
		waitFor(() -> rows(list) == 21);
		assertEquals("兴趣圈23", rowName(list, LesConst.DEFAULT_LIST_SIZE));

		// A key extra turns the same page into a search, which here matches one circle.
		CircleNavActivity search = open(CircleNavActivity.class, "key", "旧书");
		waitFor(() -> rows(search.getListView()) == 1);
		assertEquals("旧书圈", rowName(search.getListView(), 0));
	}

	@Test
	public void navShowsTheCirclesToMembersAndTheNoticeToOthers() throws Exception {
		signIn("zhangsan", "zs123456");
		CircleNavActivity nav = open(CircleNavActivity.class);
		// For zhangsan the page shows the membership notice and keeps the list hidden.
		waitFor(() -> nav.findViewById(R.id.membershipNoticeBox).isShown());
		assertFalse(nav.getListView().isShown());
		nav.findViewById(R.id.membershipBtn).performClick();
		started(nav, OpenMembershipActivity.class);

		// For lisi the list is shown and the notice hidden.
		signIn("lisi", "ls123456");
		CircleNavActivity member = open(CircleNavActivity.class);
		waitFor(() -> rows(member.getListView()) == LesConst.DEFAULT_LIST_SIZE);
		assertTrue(member.getListView().isShown());
		assertFalse(member.findViewById(R.id.membershipNoticeBox).isShown());
	}

	@Test
	public void circleListShowsSubCirclesThatOpenTheCircle() throws Exception {
		signIn("zhangsan", "zs123456");
		CircleListActivity subs = open(CircleListActivity.class, "circle_id", "2", "circle_name", "数码圈");
		ListView list = subs.getListView();
		waitFor(() -> rows(list) == 2);
		assertEquals("手机圈", rowName(list, 0));
		assertEquals("相机圈", rowName(list, 1));

		// Tapping the first sub-circle opens CircleActivity for circle 4, not circle 2.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(subs).getNextStartedActivity();
		assertEquals(CircleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4", next.getStringExtra("circle_id"));
	}

	@Test
	public void freeCircleIsJoinedAndShowsJoined() throws Exception {
		signIn("zhangsan", "zs123456");
		CircleActivity circle = open(CircleActivity.class, "circle_id", "6");
		waitFor(() -> "兴趣圈6".contentEquals(((TextView) circle.findViewById(R.id.circleName)).getText()));
		circle.findViewById(R.id.joinCircle).performClick();
		waitFor(() -> circle.getString(R.string.JOINED).equals(lastToast()));
		// After the JOINED toast, one second of looper time passes before the page restarts itself
		// with the same circle id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent reload = shadowOf(circle).getNextStartedActivity();
		assertEquals("6", reload.getStringExtra("circle_id"));

		// The reload intent is built into a fresh activity, which now shows the joined tag and the
		// circle's list.
		CircleActivity joined = Robolectric.buildActivity(CircleActivity.class, reload).setup().get();
		waitFor(() -> joined.findViewById(R.id.joinedTag).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, joined.findViewById(R.id.resultListBox).getVisibility());
	}

	@Test
	public void paidJoinEndsUnpaidAndPollingStops() throws Exception {
		signIn("zhangsan", "zs123456");
		CircleActivity circle = open(CircleActivity.class, "circle_id", "3");
		TextView joinNow = circle.findViewById(R.id.joinNow);
		waitFor(() -> joinNow.getText().toString().contains("9.9"));
		// Circle 3 costs 9.9, so the page offers a pay button and keeps the list hidden.
		assertEquals("立即加入（支付￥9.9）", joinNow.getText().toString());
		assertTrue(joinNow.isShown());
		assertFalse(circle.getListView().isShown());
		joinNow.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();

		// The page keeps its poll count in a static field, read by reflection with getInt(null).
		Field checks = CircleActivity.class.getDeclaredField("alipayRespCheckedTimes");
		checks.setAccessible(true);
		// Each round sleeps 3 ms of real time for replies and advances the looper 2001 ms. At most
		// 4000 rounds run while waiting for the count to reach 150.
		for (int i = 0; i < 4000 && checks.getInt(null) < 150; i++) {
			Thread.sleep(3);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		}
		// A further 20 rounds of 3 s each, 60 s of looper time, show that the counter does not
		// pass 150.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals("polling stops at the cap", 150, checks.getInt(null));

		Message paid = new Message();
		// The server's notice endpoint is asked about the page's payment id; an empty or absent
		// payment field means nothing was paid.
		MsgWrapper.wrap(new CheckoutAlipaySynNoticeWS().request(circle, circle.paymentId), paid);
		assertFalse(circle.paymentId.isEmpty());
		assertTrue("unpaid", paid.getData().getString("payment") == null || paid.getData().getString("payment").isEmpty());
		Message mine = new Message();
		// The joined list, fetched with 0 and 100, must not contain 旧书圈.
		MsgWrapper.wrap(new MyJoinedPublicCirclesWS().request(circle, null, 0, 100), mine);
		assertFalse("not joined", mine.getData().getString("rl").contains("旧书圈"));
	}

	@Test
	public void joinedCirclesListedAndOpenTheCircle() throws Exception {
		signIn("zhangsan", "zs123456");
		MyJoinedPublicCirclesActivity mine = open(MyJoinedPublicCirclesActivity.class);
		GridView grid = mine.findViewById(R.id.appCirclesBox);
		waitFor(() -> grid.getAdapter() != null);
		// Joined circles are shown in a grid; the first, 数码圈, opens circle 2.
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("数码圈", ((TextView) first.findViewById(R.id.itemTitle)).getText().toString());
		assertEquals("手机圈", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.itemTitle)).getText().toString());

		grid.performItemClick(first, 0, 0);
		Intent next = shadowOf(mine).getNextStartedActivity();
		assertEquals(CircleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("circle_id"));
	}
}
