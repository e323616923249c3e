/*
 * Opens each information screen with the base class helpers and reads the next started intent to
 * check where its rows, banners and buttons lead. clicked pairs a click with that read. A null
 * result marks a view whose click starts nothing. Website links are checked only by prefix,
 * because each ends in a ran= parameter whose value the tests do not fix. The contact screens are
 * checked for a dial intent and for the text placed on the clipboard.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.MyWorkSheetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The info screens: help, about, contact, follow, more apps and sponsor pages, and where each row, banner and button leads. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest extends AppTestBase {

	/** Clicks the view and returns the intent the screen then started. */
	private static Intent clicked(Activity a, int id) {
		click(a, id);
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
		// only what followed earlier reads.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String clip(Activity a) {
		// Reads the first item of the primary clip, where the copy buttons put their text.
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void helpRowsOpenFollowUsAndThePolicyPages() {
		HelpActivity help = open(HelpActivity.class);
		click(help, R.id.followUsBox);
		started(help, FollowUsActivity.class);
		// rows and extras run in parallel. Each row must open WebPageActivity with the matching
		// title and link strings.
		int[] rows = {R.id.termsBox, R.id.privacyBox, R.id.paymentPolicyBox};
		int[][] extras = {{R.string.terms, R.string.terms_web_link}, {R.string.privacy, R.string.privacy_web_link},
				{R.string.money_policy, R.string.payment_policy_web_link}};
		for (int i = 0; i < rows.length; i++) {
			help.findViewById(rows[i]).performClick();
			Intent web = started(help, WebPageActivity.class);
			assertEquals(help.getString(extras[i][0]), web.getStringExtra("title"));
			assertEquals(help.getString(extras[i][1]), web.getStringExtra("url"));
		}
		click(help, R.id.closeBtnBox);
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpWorkSheetsNeedSignIn() {
		HelpActivity help = open(HelpActivity.class);
		// While signed out, the work sheet row leads to login. After signing in, the same row
		// opens the work sheets.
		click(help, R.id.queryBox);
		started(help, LoginActivity.class);
		signIn("zhangsan", "zs123456");
		click(help, R.id.queryBox);
		started(help, MyWorkSheetsActivity.class);
	}

	@Test
	public void aboutUsShowsABannerThatCanBeShut() {
		AboutUsActivity about = open(AboutUsActivity.class);
		View box = about.findViewById(R.id.bannerContainerBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		// One banner view sits in the container while it is shown. Shutting the ad removes that
		// view as well as hiding the box.
		assertEquals(1, ((ViewGroup) about.findViewById(R.id.bannerContainer)).getChildCount());
		click(about, R.id.shutAdsBtn);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(0, ((ViewGroup) about.findViewById(R.id.bannerContainer)).getChildCount());
		click(about, R.id.backBtn);
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutAdBannerOpensTheAdPageInTheBrowser() {
		AboutAdActivity about = open(AboutAdActivity.class);
		Intent view = clicked(about, R.id.bannerAd1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The full link is the failure message, so a failed prefix check shows what was opened.
		assertTrue(view.getDataString(), view.getDataString().startsWith(LesConst.WEBSITE_ROOT + "distribution/pageitems?sp=1&ran="));
	}

	@Test
	public void aboutHotBottomBarOpensMyProducts() {
		AboutHotActivity hot = open(AboutHotActivity.class);
		// The banner picture has a listener but no branch of its own.
		assertNull(clicked(hot, R.id.bannerAd));
		click(hot, R.id.botBarBox);
		started(hot, MyProductsActivity.class);
	}

	@Test
	public void aboutTopBottomBarOpensMyProducts() {
		AboutTopActivity top = open(AboutTopActivity.class);
		// As on the hot page, clicking the banner starts nothing.
		assertNull(clicked(top, R.id.bannerAd));
		click(top, R.id.botBarBox);
		started(top, MyProductsActivity.class);
	}

	@Test
	public void aboutPromotionBarsOpenMyProducts() {
		AboutPromotionActivity promotion = open(AboutPromotionActivity.class);
		click(promotion, R.id.topBarBox);
		started(promotion, MyProductsActivity.class);
		// Both promotion bars lead to the same screen.
		click(promotion, R.id.hotBarBox);
		started(promotion, MyProductsActivity.class);
	}

	@Test
	public void contactUsDialsAndCopiesTheTaggedText() {
		ContactUsActivity contact = open(ContactUsActivity.class);
		Intent call = clicked(contact, R.id.dialPhoneBtn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent's data is tel: followed by the service phone string.
		assertEquals("tel:" + contact.getString(R.string.service_phone), call.getDataString());
		click(contact, R.id.copyWxBtn);
		assertEquals(contact.getString(R.string.service_weixin), clip(contact));
	}

	@Test
	public void followUsDialsAndCopiesWithANotice() {
		FollowUsActivity follow = open(FollowUsActivity.class);
		Intent call = clicked(follow, R.id.dialPhoneBtn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + follow.getString(R.string.service_phone), call.getDataString());
		click(follow, R.id.copyGzhBtn);
		assertEquals(follow.getString(R.string.service_gzh), clip(follow));
		// Copying on this screen must also show a notice toast.
		assertEquals("信息已复制", lastToast());
	}

	@Test
	public void moreAppsNotInstalledOpenTheirDownloads() {
		MoreAppsActivity more = open(MoreAppsActivity.class);
		Intent pntar = clicked(more, R.id.pntarWrap);
		assertEquals(Intent.ACTION_VIEW, pntar.getAction());
		// An app that is not installed opens its download link in the browser.
		assertTrue(pntar.getDataString().startsWith(LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk?ran="));
		Intent tour = clicked(more, R.id.tourismWrap);
		assertTrue(tour.getDataString().startsWith(LesConst.WEBSITE_ROOT + "download/app/android/Tour.apk?ran="));
	}

	@Test
	public void joinAsSponsorShowsTheBannerAndGoesBack() {
		JoinAsSponsorActivity join = open(JoinAsSponsorActivity.class);
		assertEquals(View.VISIBLE, join.findViewById(R.id.bannerContainerBox).getVisibility());
		click(join, R.id.backBtn);
		assertTrue(join.isFinishing());
	}

	@Test
	public void sponsorPageShowsTheArticleAndLeadsToJoining() {
		String link = LesConst.WEBSITE_ROOT + "about/membership.html";
		// The article_link extra is the page that the WebView must load.
		SponsorPageActivity page = Robolectric.buildActivity(SponsorPageActivity.class,
				new Intent().putExtra("article_link", link)).setup().get();
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.articlePreview)).getLastLoadedUrl());
		click(page, R.id.applyBox);
		started(page, JoinAsSponsorActivity.class);
		click(page, R.id.backBtnBox);
		assertTrue(page.isFinishing());
	}
}
