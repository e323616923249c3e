/*
 * Robolectric tests for the screens built on a WebView: the titled web page, the ad page, a single
 * game and the games list. The page each screen loads from its intent is read back through
 * ShadowWebView. Links are played by calling the WebViewClient the screen installed, whose return
 * value tells whether the screen handled the link itself. Links that stay load in the same view
 * with the site root as Referer. Other schemes leave through an ACTION_VIEW intent, and on the
 * games list each link starts a game screen instead.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvavio.app.constant.LesConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web page, ad page and game screens: the page each loads and where a link in it leads. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppTestBase {

	private static ShadowWebView web(android.app.Activity a, int id) {
		// The shadow records what the view loaded and with which headers.
		return shadowOf((WebView) a.findViewById(id));
	}

	/** A link as the page's WebView hands it to the client the screen set. */
	private static boolean follow(android.app.Activity a, int id, String url) {
		WebView view = a.findViewById(id);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// True means the client handled the link itself instead of leaving the load to the
		// WebView.
		return client.shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void webPageShowsTheTitledPageAndFollowsItsLinksWithReferer() throws Exception {
		String url = LesConst.WEBSITE_ROOT + "terms.html";
		WebPageActivity page = open(WebPageActivity.class, "title", "服务条款", "url", url);
		assertEquals("服务条款", text(page, R.id.pageTitle));
		assertEquals(url, web(page, R.id.pagePreview).getLastLoadedUrl());

		String link = LesConst.WEBSITE_ROOT + "privacy.html";
		// A link on the site is loaded by the page's own view, with the site root as Referer, and
		// starts no activity.
		assertTrue(follow(page, R.id.pagePreview, link));
		assertEquals(link, web(page, R.id.pagePreview).getLastLoadedUrl());
		assertEquals(LesConst.WEBSITE_ROOT, web(page, R.id.pagePreview).getLastAdditionalHttpHeaders().get("Referer"));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void webPageHandsOtherSchemesAndPayLinksToOtherApps() throws Exception {
		String url = LesConst.WEBSITE_ROOT + "wechat_pay.html?pay_id=" + System.nanoTime();
		WebPageActivity page = open(WebPageActivity.class, "url", url);

		// A non-http scheme is handed to other apps as an ACTION_VIEW intent, with the link as its
		// data.
		follow(page, R.id.pagePreview, "weixin://dl/business");
		Intent out = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("weixin://dl/business", out.getDataString());

		// An http page that carries an alipays scheme opens that scheme, and the WebView stays.
		follow(page, R.id.pagePreview, "http://127.0.0.1/pay?scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D1");
		out = shadowOf(page).getNextStartedActivity();
		// The alipays link is taken from the url-encoded scheme parameter and decoded, and the
		// intent is marked browsable.
		assertEquals("alipays://platformapi/startapp?appId=1", out.getDataString());
		assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(url, web(page, R.id.pagePreview).getLastLoadedUrl());
	}

	@Test
	public void webPageClosesOnBackAndWhenLeftAndShutsItsBanner() throws Exception {
		WebPageActivity page = open(WebPageActivity.class, "url", LesConst.WEBSITE_ROOT + "terms.html");
		// Closing the banner hides its box, and the back box finishes the page.
		click(page, R.id.shutAdsBtn);
		assertEquals(View.GONE, page.findViewById(R.id.bannerContainerBox).getVisibility());
		click(page, R.id.backBtnBox);
		assertTrue(page.isFinishing());

		ActivityController<WebPageActivity> c = Robolectric.buildActivity(WebPageActivity.class,
				new Intent().putExtra("url", LesConst.WEBSITE_ROOT + "terms.html")).setup();
		// A page built separately shows that pausing alone finishes it, so leaving the screen does
		// not keep it open.
		c.pause();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void adOpensItsPageAndItsLinksStayInside() throws Exception {
		// The ad is reached from the first tab, once its results box has children.
		MainActivity home = (MainActivity) openTab(0);
		ViewGroup ads = home.findViewById(R.id.bchainAdResultsBox);
		waitFor(() -> ads.getChildCount() > 0);
		ads.getChildAt(0).performClick();
		Intent intent = started(home, BrowseAdsActivity.class);
		BrowseAdsActivity page = open(BrowseAdsActivity.class, intent);
		String url = intent.getStringExtra("url");
		// The ad page loads the url that the home screen put in its intent.
		assertEquals(url, web(page, R.id.webObj).getLastLoadedUrl());

		String link = LesConst.WEBSITE_ROOT + "shop/1.html";
		assertTrue(follow(page, R.id.webObj, link));
		assertEquals(link, web(page, R.id.webObj).getLastLoadedUrl());
		assertEquals(LesConst.WEBSITE_ROOT, web(page, R.id.webObj).getLastAdditionalHttpHeaders().get("Referer"));
		assertNull(shadowOf(page).getNextStartedActivity());

		// Without a url the page stays blank.
		assertNull(web(open(BrowseAdsActivity.class), R.id.webObj).getLastLoadedUrl());
	}

	@Test
	public void gameLoadsItsPageShowsItWhenDoneAndKeepsLinksInside() throws Exception {
		String url = LesConst.WEBSITE_ROOT + "game/" + System.nanoTime() + ".html";
		GameActivity game = open(GameActivity.class, "g_url", url);
		// The game starts loading at once, but its box stays hidden until the page finishes.
		assertEquals(url, web(game, R.id.wvItem).getLastLoadedUrl());
		assertEquals(View.GONE, game.findViewById(R.id.wvItemBox).getVisibility());

		WebView view = game.findViewById(R.id.wvItem);
		// onPageFinished is called by hand, because the shadow WebView does not actually load
		// pages.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		assertEquals(View.GONE, game.findViewById(R.id.dataLoadingBox).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.wvItemBox).getVisibility());

		String link = "http://127.0.0.1/next.html";
		// Links inside a game load in the same view and start nothing.
		assertTrue(follow(game, R.id.wvItem, link));
		assertEquals(link, web(game, R.id.wvItem).getLastLoadedUrl());
		assertNull(shadowOf(game).getNextStartedActivity());

		// Back finishes the game even after a link was followed.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void gameThatFailsToLoadOffersARetryOfTheSamePage() throws Exception {
		String url = LesConst.WEBSITE_ROOT + "game/" + System.nanoTime() + ".html";
		GameActivity game = open(GameActivity.class, "g_url", url);
		WebView view = game.findViewById(R.id.wvItem);
		// A load error for the page shows the failure box with the DATA_UNLOADED text.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR", url);
		assertEquals(View.VISIBLE, game.findViewById(R.id.loadFailedBox).getVisibility());
		assertEquals(game.getString(R.string.DATA_UNLOADED), text(game, R.id.loadFailedText));

		// Refresh hides the box and starts a new game screen with the same url, instead of
		// reloading in place.
		click(game, R.id.refreshBtn);
		assertEquals(View.GONE, game.findViewById(R.id.loadFailedBox).getVisibility());
		assertEquals(url, started(game, GameActivity.class).getStringExtra("g_url"));
	}

	@Test
	public void gamesPageOpensEachLinkAsAGame() throws Exception {
		String url = LesConst.WEBSITE_ROOT + "games.html";
		GamesActivity games = open(GamesActivity.class, "g_url", url);
		assertEquals(url, web(games, R.id.wvItem).getLastLoadedUrl());

		String link = LesConst.WEBSITE_ROOT + "game/1.html";
		// On the games list, links are not loaded in place: each starts a game screen with the
		// link as g_url, and the list keeps its page.
		assertTrue(follow(games, R.id.wvItem, link));
		assertEquals(link, started(games, GameActivity.class).getStringExtra("g_url"));
		assertEquals(url, web(games, R.id.wvItem).getLastLoadedUrl());
	}
}
