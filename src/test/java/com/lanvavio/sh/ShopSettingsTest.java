/*
 * Covers the account and settings screens of a user's shop in two generations: ShopAccountActivity
 * with ShopSettingsActivity and the biz package's BizAccountActivity, and the older
 * com.lanvavio.sh.shop.Biz screens. For the newer screens a new user opens the account screen with
 * an empty intent, which makes the shop through the pre-add request. The account button then
 * starts a settings screen carrying biz_id; saving there finishes it and starts the account screen
 * again, where the saved values are checked. The older screens are instead given a shop made
 * straight through PreAddBizWS and SaveBizInfoWS by newShop. Direct calls to MyBizWS,
 * SaveBizInfoWS and SaveBizDepositWS check what the server keeps and refuses.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.biz.BizAccountActivity;
import com.lanvavio.sh.biz.BizPayAccountSettingsActivity;
import com.lanvavio.sh.biz.BizSettingsActivity;
import com.lanvavio.sh.shop.ShopAccountActivity;
import com.lanvavio.sh.shop.ShopDepositSettingsActivity;
import com.lanvavio.sh.shop.ShopPayAccountSettingsActivity;
import com.lanvavio.sh.shop.ShopSettingsActivity;
import com.lanvavio.sh.webservice.endpoint.biz.PreAddBizWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;
import com.lanvavio.sh.webservice.endpoint.shop.SaveBizDepositWS;
import com.lanvavio.sh.webservice.endpoint.shop.SaveBizInfoWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A shop's or business's account and settings: its details, pay account and deposit, in both versions of the screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsTest extends AppTestBase {

	/**
	 * The BIZ_INFO string of the reply is parsed as JSON; bizId must be numeric, or Long.parseLong
	 * throws NumberFormatException.
	 */
	private static JSONObject myBiz(Activity a, String bizId) throws Exception {
		return new JSONObject(reply(new MyBizWS().request(a, Long.parseLong(bizId))).getString(AppConst.BIZ_INFO));
	}

	/** The account screen of the new user's shop, made by the pre-add request; the screen that its button opens. */
	private static Intent fromNewAccount(Class<? extends Activity> account, int button, Class<?> next) throws Exception {
		Activity a = open(account, new Intent());
		// The two account classes share no type that holds loadingDialog, so it is reached by
		// casting; any class other than these two fails the BizAccountActivity cast.
		Dialog loading = account == ShopAccountActivity.class ? ((ShopAccountActivity) a).loadingDialog : ((BizAccountActivity) a).loadingDialog;
		// Waiting until loading ends means the button's intent carries the shop id that was
		// loaded.
		waitFor(() -> !loading.isShowing());
		a.findViewById(button).performClick();
		return started(a, next);
	}

	/** Picks the category named in the settings screen's category list, once it has loaded. */
	private static void pickCategory(Activity settings, String name) throws Exception {
		// A one-element array lets the lambda record the item it finds, since a lambda can only
		// capture effectively final locals.
		View[] item = new View[1];
		waitFor(() -> {
			// The click is repeated until the dialog's list holds the category, because the
			// categories arrive after the screen opens.
			click(settings, R.id.catInp);
			Dialog d = ShadowDialog.getLatestDialog();
			ViewGroup list = d == null ? null : (ViewGroup) d.findViewById(R.id.popupList);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				// When several rows contain the name, the last of them is kept.
				item[0] = texts(list.getChildAt(i)).contains(name) ? list.getChildAt(i) : item[0];
			}
			return item[0] != null;
		});
		item[0].performClick();
	}

	@Test
	public void shopDetailsSavedInSettingsShowOnItsAccountAndTheUnopenedShopIsNotListed() throws Exception {
		newUser();
		Intent edit = fromNewAccount(ShopAccountActivity.class, R.id.editBizInfo, ShopSettingsActivity.class);
		String bizId = edit.getStringExtra("biz_id");
		// A second pre-add gives back the same id, so the user's unopened shop is reused rather
		// than duplicated.
		assertEquals(bizId, reply(new PreAddBizWS().request(null)).getString("biz_id"));

		ShopSettingsActivity settings = open(ShopSettingsActivity.class, edit);
		// nanoTime keeps names unique across runs, so the waits below cannot match values saved
		// earlier.
		String name = "小店" + System.nanoTime(), desc = "旧书收购" + System.nanoTime();
		pickCategory(settings, "图书");
		type(settings, R.id.bizName, name);
		type(settings, R.id.bizDesc, desc);
		type(settings, R.id.bizWeixin, "wx_shop");
		type(settings, R.id.bizPhone, "13900000000");
		click(settings, R.id.saveBtn);
		waitFor(() -> settings.isFinishing());

		// The account screen is opened with the intent the save started, so it loads the same
		// shop.
		ShopAccountActivity account = open(ShopAccountActivity.class, started(settings, ShopAccountActivity.class));
		waitFor(() -> name.equals(text(account, R.id.bizName)));
		assertEquals(desc, text(account, R.id.bizDesc));
		assertEquals("图书", text(account, R.id.bizCat));
		assertEquals("wx_shop", text(account, R.id.bizWeixin));
		assertEquals("13900000000", text(account, R.id.bizPhone));
		// The settings screen reopened with the first intent shows the saved name and category.
		ShopSettingsActivity again = open(ShopSettingsActivity.class, edit);
		waitFor(() -> name.equals(text(again, R.id.bizName)));
		assertEquals("图书", text(again, R.id.catInp));

		// Tab 1 is the shop list; searching for the text in the new shop's description finds a
		// seeded shop but not the new one, which has not been opened.
		ShopHomeActivity shops = (ShopHomeActivity) openTab(1);
		ListView list = shops.getListView();
		waitFor(() -> list.getAdapter() != null);
		type(shops, R.id.searchInp, "旧书");
		click(shops, R.id.commonSearchIconBox);
		waitFor(() -> texts(list).contains("旧书驿站"));
		assertFalse(texts(list).contains(name));
	}

	@Test
	public void businessDetailsAndPayAccountAreSavedAndShownOnItsAccount() throws Exception {
		newUser();
		Intent edit = fromNewAccount(BizAccountActivity.class, R.id.editBizInfo, BizSettingsActivity.class);
		BizSettingsActivity settings = open(BizSettingsActivity.class, edit);
		String name = "商户" + System.nanoTime();
		pickCategory(settings, "数码");
		type(settings, R.id.bizName, name);
		type(settings, R.id.bizDesc, "手机维修");
		type(settings, R.id.bizPhone, "13900000001");
		click(settings, R.id.saveBtn);
		// This version also needs WeChat: saving without it shows a toast and leaves the screen
		// open.
		assertEquals("请填写微信", lastToast());
		type(settings, R.id.bizWeixin, "wx_biz");
		click(settings, R.id.saveBtn);
		waitFor(() -> settings.isFinishing());

		BizAccountActivity account = open(BizAccountActivity.class, started(settings, BizAccountActivity.class));
		waitFor(() -> name.equals(text(account, R.id.bizName)));
		assertEquals("数码", text(account, R.id.bizCat));
		BizSettingsActivity reopened = open(BizSettingsActivity.class, edit);
		waitFor(() -> name.equals(text(reopened, R.id.bizName)));
		assertEquals("数码", text(reopened, R.id.catInp));
		// The first account screen is still used to open the pay account settings.
		click(account, R.id.editPayInfo);
		BizPayAccountSettingsActivity pay = open(BizPayAccountSettingsActivity.class, started(account, BizPayAccountSettingsActivity.class));
		waitFor(() -> !pay.loadingDialog.isShowing());
		click(pay, R.id.bankOpt);
		type(pay, R.id.accountNo, "6222000011112222");
		type(pay, R.id.accountName, "王商户");
		click(pay, R.id.saveBtn);
		waitFor(() -> pay.isFinishing());

		BizAccountActivity again = open(BizAccountActivity.class, started(pay, BizAccountActivity.class));
		waitFor(() -> "6222000011112222".equals(text(again, R.id.accountNo)));
		assertEquals("王商户", text(again, R.id.accountName));
	}

	@Test
	public void payAccountNeedsATypeANumberAndAName() throws Exception {
		newUser();
		ShopPayAccountSettingsActivity pay = open(ShopPayAccountSettingsActivity.class,
				fromNewAccount(ShopAccountActivity.class, R.id.editPayInfo, ShopPayAccountSettingsActivity.class));
		waitFor(() -> !pay.loadingDialog.isShowing());
		// An Alipay account number may be an email; with no type chosen, saving is refused at
		// once.
		type(pay, R.id.accountNo, "alipay@mail.invalid");
		click(pay, R.id.saveBtn);
		assertEquals("请选择收款账号类型", lastToast());

		click(pay, R.id.alipayOpt);
		click(pay, R.id.saveBtn);
		// With a type but no account name, the toast asks for both number and name and may arrive
		// after the click, hence the wait.
		waitFor(() -> "请填写收款账号和户名".equals(lastToast()));

		type(pay, R.id.accountName, "李小店");
		click(pay, R.id.saveBtn);
		waitFor(() -> pay.isFinishing());
		ShopAccountActivity account = open(ShopAccountActivity.class, started(pay, ShopAccountActivity.class));
		waitFor(() -> "alipay@mail.invalid".equals(text(account, R.id.accountNo)));
		assertEquals("李小店", text(account, R.id.accountName));
	}

	@Test
	public void depositPaymentEndsUnpaidAndIsKeptOnlyOnceConfirmed() throws Exception {
		newUser();
		Intent intent = fromNewAccount(ShopAccountActivity.class, R.id.editDepositInfo, ShopDepositSettingsActivity.class);
		String bizId = intent.getStringExtra("biz_id");
		ShopDepositSettingsActivity deposit = open(ShopDepositSettingsActivity.class, intent);
		// dep1 is the deposit500 type; choosing Alipay in the payment dialog sets paymentId.
		click(deposit, R.id.dep1);
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !deposit.paymentId.isEmpty());

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("biz_id", bizId);
		fields.put("dep_type", "deposit500");
		// Until the payment is marked paid, saving is refused with a NO status and the shop's
		// deposit stays "0".
		Bundle refused = reply(new SaveBizDepositWS().request(deposit, fields));
		assertEquals(LesConst.NO, refused.getInt("so"));
		assertEquals("尚未支付", refused.getString(LesConst.ERROR_500));
		assertEquals("0", myBiz(deposit, bizId).getString("biz_deposit_val"));

		server.markPaid(deposit.paymentId);
		// Once the payment is marked paid, the open deposit screen finishes by itself and the shop
		// shows 500; a further save with the same fields is refused, so the payment counts only
		// once.
		waitFor(() -> deposit.isFinishing());
		assertEquals("500", myBiz(deposit, bizId).getString("biz_deposit_val"));
		assertEquals(LesConst.NO, reply(new SaveBizDepositWS().request(deposit, fields)).getInt("so"));
	}

	@Test
	public void anotherUsersShopCanNeitherBeReadNorChanged() throws Exception {
		newUser();
		Map<String, String> fields = new HashMap<String, String>();
		// Shop 1 belongs to a seeded account, so a new user saving it gets the not-found message
		// under ERROR_404 and reading it gives no BIZ_INFO.
		fields.put("biz_id", "1");
		fields.put("biz_name", "改名");
		fields.put("biz_cat", "1");
		fields.put("biz_phone", "13900000002");
		Bundle refused = reply(new SaveBizInfoWS().request(null, fields));
		assertEquals(LesConst.NO, refused.getInt("so"));
		assertEquals("店铺不存在", refused.getString(LesConst.ERROR_404));
		assertNull(reply(new MyBizWS().request(null, 1)).getString(AppConst.BIZ_INFO));

		// The seeded owner can read the shop, and its name shows the refused save changed nothing.
		signIn("lisi", "ls123456");
		assertEquals("小李数码", new JSONObject(reply(new MyBizWS().request(null, 1)).getString(AppConst.BIZ_INFO)).getString("name"));
	}

	/** A new user's shop, made by the pre-add request, with its details saved; its id. */
	private static String newShop(String name) {
		// newUser signs in as a fresh account, so the shop made here belongs to that account and
		// later screens load it.
		newUser();
		String bizId = reply(new PreAddBizWS().request(null)).getString("biz_id");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("biz_id", bizId);
		fields.put("biz_name", name);
		fields.put("biz_desc", "旧物回收");
		// Category 7 is shown as 图书 on the screens below.
		fields.put("biz_cat", "7");
		fields.put("biz_weixin", "wx_old");
		fields.put("biz_phone", "13900000003");
		// Asserting the save here makes later failures point at the screens rather than at the
		// setup.
		assertEquals(LesConst.YES, reply(new SaveBizInfoWS().request(null, fields)).getInt("so"));
		return bizId;
	}

	@Test
	public void olderShopAccountShowsTheSavedDetails() throws Exception {
		String name = "旧店" + System.nanoTime();
		newShop(name);
		// The older account screen is opened with an empty intent and shows the signed-in user's
		// shop; with no deposit paid it shows 0元.
		com.lanvavio.sh.shop.BizAccountActivity account = open(com.lanvavio.sh.shop.BizAccountActivity.class, new Intent());
		waitFor(() -> !account.loadingDialog.isShowing());
		assertEquals(name, text(account, R.id.bizName));
		assertEquals("旧物回收", text(account, R.id.bizDesc));
		assertEquals("图书", text(account, R.id.bizCat));
		assertEquals("wx_old", text(account, R.id.bizWeixin));
		assertEquals("13900000003", text(account, R.id.bizPhone));
		assertEquals("0元", text(account, R.id.depositInfo));
	}

	/** What the older account screen opens with the button: it names no shop, so the signed-in user's own is meant. */
	private static Intent fromOlderAccount(int button, Class<?> next) throws Exception {
		com.lanvavio.sh.shop.BizAccountActivity account = open(com.lanvavio.sh.shop.BizAccountActivity.class, new Intent());
		waitFor(() -> !account.loadingDialog.isShowing());
		click(account, button);
		return started(account, next);
	}

	@Test
	public void olderShopSettingsSaveAndShowAgain() throws Exception {
		newShop("旧店" + System.nanoTime());
		Intent edit = fromOlderAccount(R.id.editBizInfo, com.lanvavio.sh.shop.BizSettingsActivity.class);
		com.lanvavio.sh.shop.BizSettingsActivity settings = open(com.lanvavio.sh.shop.BizSettingsActivity.class, edit);
		waitFor(() -> !settings.loadingDialog.isShowing());
		// The older settings screen loads the saved category before any edit.
		assertEquals("图书", text(settings, R.id.catInp));
		String name = "新名" + System.nanoTime();
		pickCategory(settings, "数码");
		type(settings, R.id.bizName, name);
		type(settings, R.id.bizWeixin, "wx_new");
		click(settings, R.id.saveBtn);
		waitFor(() -> settings.isFinishing());
		started(settings, com.lanvavio.sh.shop.BizAccountActivity.class);

		com.lanvavio.sh.shop.BizSettingsActivity again = open(com.lanvavio.sh.shop.BizSettingsActivity.class, edit);
		waitFor(() -> name.equals(text(again, R.id.bizName)));
		assertEquals("数码", text(again, R.id.catInp));
		assertEquals("wx_new", text(again, R.id.bizWeixin));
		// The description was not retyped, so the save keeps fields that were left untouched.
		assertEquals("旧物回收", text(again, R.id.bizDesc));
	}

	@Test
	public void olderPayAccountSettingsSaveShowsOnTheAccount() throws Exception {
		newShop("旧店" + System.nanoTime());
		Intent edit = fromOlderAccount(R.id.editPayInfo, com.lanvavio.sh.shop.BizPayAccountSettingsActivity.class);
		com.lanvavio.sh.shop.BizPayAccountSettingsActivity pay = open(com.lanvavio.sh.shop.BizPayAccountSettingsActivity.class, edit);
		waitFor(() -> !pay.loadingDialog.isShowing());
		// The othersOpt type accepts an account number that is not numeric.
		click(pay, R.id.othersOpt);
		type(pay, R.id.accountNo, "wx_pay_old");
		type(pay, R.id.accountName, "旧店主");
		click(pay, R.id.saveBtn);
		waitFor(() -> pay.isFinishing());

		com.lanvavio.sh.shop.BizAccountActivity account = open(com.lanvavio.sh.shop.BizAccountActivity.class,
				started(pay, com.lanvavio.sh.shop.BizAccountActivity.class));
		waitFor(() -> "wx_pay_old".equals(text(account, R.id.accountNo)));
		assertEquals("旧店主", text(account, R.id.accountName));

		com.lanvavio.sh.shop.BizPayAccountSettingsActivity again = open(com.lanvavio.sh.shop.BizPayAccountSettingsActivity.class, edit);
		waitFor(() -> "wx_pay_old".equals(text(again, R.id.accountNo)));
		assertEquals("旧店主", text(again, R.id.accountName));
	}
}
