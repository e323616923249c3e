/*
 * Drives the paid screens that open a shop or business or buy membership against the server. Most
 * tests create a fresh user, pick a product option, start an Alipay payment that stays unpaid, and
 * check that nothing moves on and the server refuses. They then mark the payment paid on the
 * server and follow the started intent into the added screen, which saves the purchase. payOn must
 * run before afterPaid, because it returns the payment id that afterPaid confirms. Other tests
 * cover refusing a payment that was already used, the user's shop and business lists, the
 * about-shop links, and an album picture uploaded as a logo and compared byte for byte with the
 * server's copy.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.biz.BizAddedActivity;
import com.lanvavio.sh.biz.OpenBizPayActivity;
import com.lanvavio.sh.profile.MyBizsActivity;
import com.lanvavio.sh.profile.MyShopsActivity;
import com.lanvavio.sh.shop.BizSettingsActivity;
import com.lanvavio.sh.shop.BuyMembershipActivity;
import com.lanvavio.sh.shop.BuyShopActivity;
import com.lanvavio.sh.shop.MembershipAddedActivity;
import com.lanvavio.sh.shop.OpenShopPayActivity;
import com.lanvavio.sh.shop.ShopAccountActivity;
import com.lanvavio.sh.shop.ShopAddedActivity;
import com.lanvavio.sh.webservice.endpoint.biz.OpenBizWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.profile.BuyMembershipWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizsWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opening a shop or business and buying membership (all unpaid until a test confirms the payment), the user's shop lists, logos. */
@RunWith(RobolectricTestRunner.class)
public class OpenShopTest extends AppTestBase {

	/** A confirmed Alipay payment of the product code, as the provider (here the test) confirms it. */
	private static void paid(String proCode) {
		// Builds the fields the sign service takes, then marks the reply's payment_id paid
		// straight on the server, so a confirmed payment exists without any screen taking part.
		Map<String, String> order = new HashMap<String, String>();
		order.put("subject", "测试");
		order.put("pc", proCode);
		server.markPaid(reply(new CheckoutAlipaySignWS().request(app(), order)).getString("payment_id"));
	}

	/** The signed-in user's shops or businesses of the type, as the server holds them. */
	private static JSONArray mine(String type) throws Exception {
		// The reply carries the list as a string under the result-list key, so it is parsed a
		// second time; an empty array means the user owns nothing of that type.
		return new JSONArray(reply(new MyBizsWS().request(app(), type, null, 0, 10)).getString(AppConst.RESULT_LIST));
	}

	/** Picks the option, pays with Alipay (the stand-in cancels) and checks the screen goes no further until the payment is confirmed. */
	private static String payOn(Activity page, int option, boolean payWindow) throws Exception {
		// The option is clicked before openMembership so the page knows which product to charge;
		// for example, shop2 on the business page comes back as pro_code biz24.
		page.findViewById(option).performClick();
		click(page, R.id.openMembership);
		// Only pages that show a pay-method dialog need this tap; the buy pages pass false and go
		// on without it.
		if (payWindow) {
			ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		}
		// Waits until the page's public paymentId field differs from the empty string, that is,
		// until the sign request has answered.
		waitFor(() -> !"".equals(paymentId(page)));
		// The payment notices answer unpaid: a few checks later the screen is still where it was.
		for (int i = 0; i < 4; i++) {
			// Each round sleeps so the worker threads can answer, then moves the main looper's
			// clock on one second so the page's timed payment checks run; four rounds give several
			// unpaid answers.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Peek leaves the intent queue untouched, so afterPaid can still find the started screen
		// later.
		assertNull(shadowOf(page).peekNextStartedActivity());
		return paymentId(page);
	}

	private static String paymentId(Activity page) {
		// Reads the page's field by reflection, so the page must keep it public under this exact
		// name.
		return (String) field(page, "paymentId");
	}

	/** The screen started once the payment is confirmed. */
	private static Intent afterPaid(Activity page, String paymentId, Class<?> next) throws Exception {
		// Only the server's record changes here; the page's next timed check sees the payment as
		// paid and starts the next screen, which the wait polls for.
		server.markPaid(paymentId);
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		return started(page, next);
	}

	private static void saved(Activity added) throws Exception {
		// The added screen saves as soon as it opens, behind the progress dialog held in its
		// public progressDialog field; the save has succeeded once that dialog closes with no
		// alert shown.
		waitFor(() -> !((Dialog) field(added, "progressDialog")).isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Object field(Activity a, String name) {
		try {
			// getField finds public fields only, inherited ones included; any reflective failure
			// becomes an AssertionError, so a renamed field fails the test instead of returning
			// null.
			return a.getClass().getField(name).get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void brandIsOpenedOnlyOnceItsPaymentIsConfirmed() throws Exception {
		// The returned nickname is what the business list must show at the end, which ties the new
		// business to this user.
		String nick = newUser();
		OpenBizPayActivity pay = open(OpenBizPayActivity.class, new Intent().putExtra("biz_id", "0"));
		String paymentId = payOn(pay, R.id.shop2, true);
		// While the payment is unpaid, an open request for biz24 comes back with the error text
		// under the 500 key and creates nothing.
		assertEquals("尚未支付", reply(new OpenBizWS().request(app(), 0, "biz24")).getString(LesConst.ERROR_500));
		assertEquals(0, mine("biz").length());

		Intent added = afterPaid(pay, paymentId, BizAddedActivity.class);
		assertEquals("biz24", added.getStringExtra("pro_code"));
		// Robolectric only records a started intent, so the test builds the added screen from that
		// intent itself.
		saved(open(BizAddedActivity.class, added));
		MyBizsActivity list = open(MyBizsActivity.class);
		waitFor(() -> texts(list.findViewById(R.id.resultListBox)).contains(nick));
	}

	@Test
	public void shopIsOpenedFromTheOpenShopPage() throws Exception {
		String nick = newUser();
		OpenShopPayActivity pay = open(OpenShopPayActivity.class);
		// The mse tab must make its box visible before the mse1 option inside it can be clicked.
		click(pay, R.id.mseTab);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.mseBox).getVisibility());
		String paymentId = payOn(pay, R.id.mse1, true);
		assertEquals(0, mine("shop").length());

		Intent added = afterPaid(pay, paymentId, ShopAddedActivity.class);
		assertEquals("shope12", added.getStringExtra("pro_code"));
		saved(open(ShopAddedActivity.class, added));
		// After saving, the new shop is named after the user's nickname and has status "1".
		JSONObject shop = mine("shop").getJSONObject(0);
		assertEquals(nick, shop.getString("name"));
		assertEquals("1", shop.getString("status"));
	}

	@Test
	public void shopIsBoughtOnTheJoinPage() throws Exception {
		newUser();
		BuyShopActivity buy = open(BuyShopActivity.class);
		// The join page pays without a pay-method dialog, and its shop3 option comes back as
		// pro_code msp12.
		String paymentId = payOn(buy, R.id.shop3, false);
		Intent added = afterPaid(buy, paymentId, ShopAddedActivity.class);
		assertEquals("msp12", added.getStringExtra("pro_code"));
		ShopAddedActivity page = open(ShopAddedActivity.class, added);
		saved(page);
		assertEquals(1, mine("shop").length());
		// The console button leads from the added screen to the shop's account screen.
		click(page, R.id.viewConsoleBtn);
		started(page, ShopAccountActivity.class);
	}

	@Test
	public void membershipIsBoughtAndSavedOnlyWhenPaid() throws Exception {
		newUser();
		BuyMembershipActivity buy = open(BuyMembershipActivity.class);
		String paymentId = payOn(buy, R.id.ms2, false);
		// Even with the payment started, buying ms6 is refused as unpaid until the server marks it
		// paid.
		assertEquals("尚未支付", reply(new BuyMembershipWS().request(app(), "ms6")).getString(LesConst.ERROR_500));
		Intent settings = afterPaid(buy, paymentId, BizSettingsActivity.class);
		assertEquals("ms6", settings.getStringExtra("pro_code"));

		saved(open(MembershipAddedActivity.class, new Intent().putExtra("pro_code", "ms6")));
		// The user info is one string split on VALUE_SP. Field 12 goes from "0", as in the refusal
		// test, to "1", and field 14 must equal today plus six months in ISO date form.
		String[] user = reply(new ShowBizWS().request(app(), 0)).getString("user_info").split(LesConst.VALUE_SP);
		assertEquals("1", user[12]);
		assertEquals(LocalDate.now().plusMonths(6).toString(), user[14]);
	}

	@Test
	public void openingAndMembershipAreRefusedWithoutAnUnusedPayment() throws Exception {
		newUser();
		// Without a paid payment this screen shows a refusal alert; that dialog is kept so the
		// later wait can tell a new alert from it.
		open(MembershipAddedActivity.class, new Intent().putExtra("pro_code", "ms1"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0", reply(new ShowBizWS().request(app(), 0)).getString("user_info").split(LesConst.VALUE_SP)[12]);

		paid("shop12");
		// Opening business 0 with the paid shop12 succeeds with "so" equal to 1; the empty-string
		// concatenation turns the int into text for the comparison.
		assertEquals("1", "" + reply(new OpenBizWS().request(app(), 0, "shop12")).getInt("so"));
		// The payment is used up: a second opening with it is refused, and the screen says so.
		Robolectric.buildActivity(ShopAddedActivity.class,
				new Intent().putExtra("biz_id", "0").putExtra("pro_code", "shop12")).setup().get();
		// The second opening's refusal is a new alert, so the wait compares identity with the
		// first one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
		// Another owner's shop cannot be opened with one's own payment.
		paid("biz12");
		// Business 1 belongs to another user, so this user's paid biz12 cannot open it, and the
		// server cites the ownership rule.
		assertEquals("只能操作自己的店铺", reply(new OpenBizWS().request(app(), 1, "biz12")).getString(LesConst.ERROR_500));
	}

	@Test
	public void myShopsListsTheOwnersShopAndMyBizsOnlyBusinesses() throws Exception {
		// The seeded account used here owns exactly one shop and no business.
		signIn("lisi", "ls123456");
		MyShopsActivity shops = open(MyShopsActivity.class);
		ViewGroup box = shops.findViewById(R.id.resultListBox);
		waitFor(() -> texts(box).contains("小李数码"));
		assertEquals(1, box.getChildCount());
		box.getChildAt(0).performClick();
		// Tapping the only row opens the shop's account with biz_id "1".
		assertEquals("1", started(shops, ShopAccountActivity.class).getStringExtra("biz_id"));

		MyBizsActivity bizs = open(MyBizsActivity.class);
		waitFor(() -> bizs.findViewById(R.id.noResultsFoundBox).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aboutShopLeadsToOpeningAShopAndItsRights() throws Exception {
		AboutShopActivity about = open(AboutShopActivity.class);
		click(about, R.id.botBarBox);
		// The bottom bar opens the shop account with add_tip "1".
		assertEquals("1", started(about, ShopAccountActivity.class).getStringExtra("add_tip"));
		click(about, R.id.shopRightsBtn);
		Intent rights = started(about, WebPageActivity.class);
		assertEquals(about.getString(R.string.shop_rights_web_link), rights.getStringExtra("url"));
		assertEquals("店铺权益", rights.getStringExtra("title"));
		click(about, R.id.backBtn);
		assertTrue(about.isFinishing());
	}

	/** Picks the folder's picture as the logo and finishes; the screen the upload then opens. */
	private static Intent uploadLogo(Class<? extends Activity> dirsCls, Class<? extends Activity> photosCls, Class<?> next, String path)
			throws Exception {
		// biz_id "0" is the business the calling test has just opened for the new user.
		Activity dirs = Robolectric.buildActivity(dirsCls, new Intent().putExtra("biz_id", "0")).setup().get();
		ListView list = dirs.findViewById(R.id.dirList);
		// Each row reads as the folder name plus its photo count; the caller puts one picture in a
		// fresh folder, so a folder named Shop42 appears as "Shop42 (1)".
		int row = texts(list).indexOf(new File(path).getParentFile().getName() + " (1)");
		shadowOf(list).performItemClick(row);
		Intent photos = started(dirs, photosCls);
		// The photos screen receives that folder's single path under "data".
		assertEquals(Collections.singletonList(path), photos.getStringArrayListExtra("data"));
		Activity pick = Robolectric.buildActivity(photosCls, photos).setup().get();
		// laidOut is applied before reading the grid's first child, and that child's unpickedBtn
		// marks the picture as chosen.
		laidOut(pick.findViewById(R.id.child_grid)).getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		click(pick, R.id.finishBtn);
		// Finish uploads before starting the next screen, so the wait covers the upload;
		// workersEnd is then called with the photos class before the intent is read.
		waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);
		workersEnd(photosCls);
		return started(pick, next);
	}

	private static void isTheShopsLogo(String path) throws Exception {
		// Field 2 of the business info holds the stored logo path.
		String logo = reply(new ShowBizWS().request(app(), 0)).getString(AppConst.BIZ_INFO).split(LesConst.VALUE_SP)[2];
		// The server keeps the file under upload/ and ends the path with the original file name;
		// the path is also the failure message.
		assertTrue(logo, logo.startsWith("upload/") && logo.endsWith(new File(path).getName()));
		try (InputStream in = new URL(LesConst.WEBSITE_ROOT + logo).openStream()) {
			// Fetching the stored file from the site root and comparing every byte with the local
			// file shows the whole upload arrived unchanged.
			assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
		}
	}

	@Test
	public void albumPictureBecomesTheShopsLogo() throws Exception {
		newUser();
		// The business must be paid for and opened before a logo can be set on business 0.
		paid("shop12");
		new OpenBizWS().request(app(), 0, "shop12");
		// nanoTime makes the folder and file new on each run, so the "(1)" count and the name
		// check hold.
		String path = photo("Pictures/Shop" + System.nanoTime(), "L" + System.nanoTime() + ".png");
		uploadLogo(com.lanvavio.sh.shop.LogoUploadDirsActivity.class, com.lanvavio.sh.shop.LogoUploadDirPhotosActivity.class, ShopAccountActivity.class, path);
		isTheShopsLogo(path);
	}

	@Test
	public void albumPictureBecomesTheBusinessLogo() throws Exception {
		newUser();
		paid("biz12");
		new OpenBizWS().request(app(), 0, "biz12");
		String path = photo("Pictures/Biz" + System.nanoTime(), "B" + System.nanoTime() + ".png");
		uploadLogo(com.lanvavio.sh.biz.LogoUploadDirsActivity.class, com.lanvavio.sh.biz.LogoUploadDirPhotosActivity.class,
				com.lanvavio.sh.biz.BizAccountActivity.class, path);
		// The shop logo check also fits a business, because it reads the same business-0 info.
		isTheShopsLogo(path);
		assertEquals(1, mine("biz").length());
	}
}
