package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lanvavio.sh.product.SearchActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older home screens, each started directly: what each shows from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OlderHomesTest extends AppTestBase {

	/**
	 * Runs the replies that the worker threads post, without moving the clock on: the older screens' product
	 * lists, run 1.5 s after the feed, fail on the current feed's format (see the README), and this test is about what
	 * they show before that.
	 */
	private static void settle(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@Test
	public void main3ListsTheAppNavsAndOpensASearchNav() throws Exception {
		Main3Activity home = open(Main3Activity.class);
		GridView navs = home.findViewById(R.id.appNavsBox);
		settle(() -> navs.getAdapter() != null);
		assertTrue(navs.isShown());
		assertEquals(3, navs.getAdapter().getCount());
		assertEquals("手机电脑", texts(navs.getAdapter().getView(0, null, navs)).get(0));
		navs.performItemClick(null, 0, 0);
		Intent search = started(home, SearchActivity.class);
		assertEquals("2,3", search.getStringExtra("cat_id"));
		assertEquals("手机电脑", search.getStringExtra("cat_name"));
		navs.performItemClick(null, 2, 2);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void mainNoScrollShowsThePromotionsAndAnAd() throws Exception {
		MainNoScrollActivity home = open(MainNoScrollActivity.class);
		ViewGroup top = home.findViewById(R.id.tabResultsBox4Top), ads = home.findViewById(R.id.middleAdResultsBox);
		settle(() -> top.getChildCount() > 0 && ads.getChildCount() > 0);
		assertTrue(texts(top).contains("《三体》全集"));
		assertTrue(texts(ads).contains("旧书驿站：满百包邮") && ads.isShown());
	}

	@Test
	public void recommendsShowsAnAd() throws Exception {
		RecommendsActivity recs = open(RecommendsActivity.class);
		ViewGroup ads = recs.findViewById(R.id.bottomAdResultsBox);
		waitFor(() -> ads.getChildCount() > 0);
		assertTrue(texts(ads).contains("旧书驿站：满百包邮"));
	}
}
