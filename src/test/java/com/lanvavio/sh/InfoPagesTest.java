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

	private static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Clicks the view and returns the intent the screen then started. */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String clip(Activity a) {
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void helpRowsOpenFollowUsAndThePolicyPages() {
		HelpActivity help = open(HelpActivity.class);
		help.findViewById(R.id.followUsBox).performClick();
		started(help, FollowUsActivity.class);
		int[] rows = {R.id.termsBox, R.id.privacyBox, R.id.paymentPolicyBox};
		int[][] extras = {{R.string.terms, R.string.terms_web_link}, {R.string.privacy, R.string.privacy_web_link},
				{R.string.money_policy, R.string.payment_policy_web_link}};
		for (int i = 0; i < rows.length; i++) {
			help.findViewById(rows[i]).performClick();
			Intent web = started(help, WebPageActivity.class);
			assertEquals(help.getString(extras[i][0]), web.getStringExtra("title"));
			assertEquals(help.getString(extras[i][1]), web.getStringExtra("url"));
		}
		help.findViewById(R.id.closeBtnBox).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpWorkSheetsNeedSignIn() {
		HelpActivity help = open(HelpActivity.class);
		help.findViewById(R.id.queryBox).performClick();
		started(help, LoginActivity.class);
		signIn("zhangsan", "zs123456");
		help.findViewById(R.id.queryBox).performClick();
		started(help, MyWorkSheetsActivity.class);
	}

	@Test
	public void aboutUsShowsABannerThatCanBeShut() {
		AboutUsActivity about = open(AboutUsActivity.class);
		View box = about.findViewById(R.id.bannerContainerBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(1, ((ViewGroup) about.findViewById(R.id.bannerContainer)).getChildCount());
		about.findViewById(R.id.shutAdsBtn).performClick();
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(0, ((ViewGroup) about.findViewById(R.id.bannerContainer)).getChildCount());
		about.findViewById(R.id.backBtn).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutAdBannerOpensTheAdPageInTheBrowser() {
		AboutAdActivity about = open(AboutAdActivity.class);
		Intent view = click(about, R.id.bannerAd1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith(LesConst.WEBSITE_ROOT + "distribution/pageitems?sp=1&ran="));
	}

	@Test
	public void aboutHotBottomBarOpensMyProducts() {
		AboutHotActivity hot = open(AboutHotActivity.class);
		// The banner picture has a listener but no branch of its own.
		assertNull(click(hot, R.id.bannerAd));
		hot.findViewById(R.id.botBarBox).performClick();
		started(hot, MyProductsActivity.class);
	}

	@Test
	public void aboutTopBottomBarOpensMyProducts() {
		AboutTopActivity top = open(AboutTopActivity.class);
		assertNull(click(top, R.id.bannerAd));
		top.findViewById(R.id.botBarBox).performClick();
		started(top, MyProductsActivity.class);
	}

	@Test
	public void aboutPromotionBarsOpenMyProducts() {
		AboutPromotionActivity promotion = open(AboutPromotionActivity.class);
		promotion.findViewById(R.id.topBarBox).performClick();
		started(promotion, MyProductsActivity.class);
		promotion.findViewById(R.id.hotBarBox).performClick();
		started(promotion, MyProductsActivity.class);
	}

	@Test
	public void contactUsDialsAndCopiesTheTaggedTexts() {
		ContactUsActivity contact = open(ContactUsActivity.class);
		Intent call = click(contact, R.id.dialPhoneBtn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + contact.getString(R.string.service_phone), call.getDataString());
		contact.findViewById(R.id.copyWxBtn).performClick();
		assertEquals(contact.getString(R.string.service_weixin), clip(contact));
		contact.findViewById(R.id.copyGzhBtn).performClick();
		assertEquals(contact.getString(R.string.service_gzh), clip(contact));
	}

	@Test
	public void followUsDialsAndCopiesWithANotice() {
		FollowUsActivity follow = open(FollowUsActivity.class);
		Intent call = click(follow, R.id.dialPhoneBtn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + follow.getString(R.string.service_phone), call.getDataString());
		follow.findViewById(R.id.copyGzhBtn).performClick();
		assertEquals(follow.getString(R.string.service_gzh), clip(follow));
		assertEquals("信息已复制", lastToast());
		follow.findViewById(R.id.copyWxBtn).performClick();
		assertEquals(follow.getString(R.string.service_weixin), clip(follow));
	}

	@Test
	public void moreAppsNotInstalledOpenTheirDownloads() {
		MoreAppsActivity more = open(MoreAppsActivity.class);
		Intent pntar = click(more, R.id.pntarWrap);
		assertEquals(Intent.ACTION_VIEW, pntar.getAction());
		assertTrue(pntar.getDataString().startsWith(LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk?ran="));
		Intent tour = click(more, R.id.tourismWrap);
		assertTrue(tour.getDataString().startsWith(LesConst.WEBSITE_ROOT + "download/app/android/Tour.apk?ran="));
	}

	@Test
	public void joinAsSponsorShowsTheBannerAndGoesBack() {
		JoinAsSponsorActivity join = open(JoinAsSponsorActivity.class);
		assertEquals(View.VISIBLE, join.findViewById(R.id.bannerContainerBox).getVisibility());
		join.findViewById(R.id.backBtn).performClick();
		assertTrue(join.isFinishing());
	}

	@Test
	public void sponsorPageShowsTheArticleAndLeadsToJoining() {
		String link = LesConst.WEBSITE_ROOT + "about/membership.html";
		SponsorPageActivity page = Robolectric.buildActivity(SponsorPageActivity.class,
				new Intent().putExtra("article_link", link)).setup().get();
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.articlePreview)).getLastLoadedUrl());
		page.findViewById(R.id.applyBox).performClick();
		started(page, JoinAsSponsorActivity.class);
		page.findViewById(R.id.backBtnBox).performClick();
		assertTrue(page.isFinishing());
	}
}
