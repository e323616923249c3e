/*
 * Drives the signed-in user's settings screens under Robolectric. It checks where each menu row
 * leads, that what the profile, contacts, story and pay account screens save is loaded again when
 * they are reopened, and how signed-out or unverified users are turned away. Most tests start from
 * a fresh account made by newUser, or sign in as a seeded account. They act through the
 * AppTestBase helpers and poll with waitFor, because the screens load and save off the test
 * thread. The story and deposit tests also call the endpoints directly, to set state back or to
 * check what the server keeps.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.profile.AccountSettingsActivity;
import com.lanvavio.sh.profile.DepositSettingsActivity;
import com.lanvavio.sh.profile.EditAboutMeActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.profile.PassActivity;
import com.lanvavio.sh.profile.PayAccountSettingsActivity;
import com.lanvavio.sh.profile.ProfileContactsSettingsActivity;
import com.lanvavio.sh.profile.ProfileSettingsActivity;
import com.lanvavio.sh.profile.TransactionSettingsActivity;
import com.lanvavio.sh.profile.UserPhotoUploadDirsActivity;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.sh.webservice.endpoint.profile.SaveDepositWS;
import com.lanvavio.sh.webservice.endpoint.profile.SaveUserStoryWS;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's settings screens: account and transaction menus, profile, contacts, story, pay account and deposit. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends AppTestBase {

	/**
	 * The screens mark the chosen option of a pair, such as female or male and bank or Alipay,
	 * only by text colour, so tests compare this value with the mred colour for the chosen option
	 * and middle_grey for the other.
	 */
	private static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void accountRowsLeadWhereTheirCodeSays() throws Exception {
		// Opened before signIn, so the logout row is hidden and the pay account row leads to
		// LoginActivity rather than to its settings screen; the help row opens HelpActivity either
		// way.
		AccountSettingsActivity signedOut = open(AccountSettingsActivity.class);
		assertEquals(View.GONE, signedOut.findViewById(R.id.logoutWrap).getVisibility());
		click(signedOut, R.id.payAccountBox);
		started(signedOut, LoginActivity.class);
		click(signedOut, R.id.helpWrap);
		started(signedOut, HelpActivity.class);

		signIn("zhangsan", "zs123456");
		AccountSettingsActivity page = open(AccountSettingsActivity.class);
		// Each pair is a row's view id and the activity its click must start; started is checked
		// after every click, so each row's target is tested on its own.
		Object[][] rows = {{R.id.payAccountBox, PayAccountSettingsActivity.class}, {R.id.guaranteeBox, DepositSettingsActivity.class},
				{R.id.editStoryWrap, EditAboutMeActivity.class}, {R.id.editInfoWrap, ProfileSettingsActivity.class}, {R.id.chgPassWrap, PassActivity.class},
				{R.id.helpWrap, HelpActivity.class}, {R.id.moreAppsWrap, MoreAppsActivity.class}};
		for (Object[] row : rows) {
			page.findViewById((Integer) row[0]).performClick();
			started(page, (Class<?>) row[1]);
		}
		// The photo row is the one row that passes an extra: profile set to "1".
		click(page, R.id.updatePhotoWrap);
		assertEquals("1", started(page, UserPhotoUploadDirsActivity.class).getStringExtra("profile"));

		// Logout asks first in a dialog whose tipText is logout_notice; after confirming, the
		// sign-out finishes in the background, so the test waits on userState before checking that
		// the tab screen was started.
		click(page, R.id.logoutWrap);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.logout_notice), ((TextView) confirm.findViewById(R.id.tipText)).getText().toString());
		confirm.findViewById(R.id.actConfirm).performClick();
		waitFor(() -> !AppConst.userState.isLoggedIn());
		started(page, TabMainActivity.class);
	}

	@Test
	public void transactionRowsLeadWhereTheirCodeSays() {
		TransactionSettingsActivity page = open(TransactionSettingsActivity.class);
		click(page, R.id.guaranteeInfoWrap);
		// From this menu the deposit screen gets back set to "1", while the contacts row starts
		// its screen with no extras at all.
		assertEquals("1", started(page, DepositSettingsActivity.class).getStringExtra("back"));
		click(page, R.id.contactInfoWrap);
		assertNull(started(page, ProfileContactsSettingsActivity.class).getExtras());
		click(page, R.id.payAccountInfoWrap);
		started(page, PayAccountSettingsActivity.class);
	}

	@Test
	public void profileIsSavedAndShownAgain() throws Exception {
		newUser();
		ProfileSettingsActivity page = open(ProfileSettingsActivity.class);
		// The click is repeated until a picker dialog is showing, since the first clicks may come
		// before the province list has loaded.
		waitFor(() -> {
			click(page, R.id.bizProvInp);
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		pick("浙江");
		assertEquals("浙江", text(page, R.id.bizProvInp));
		// The city is chosen through its own picker view; only the read-only bizCityInp shows the
		// choice afterwards.
		click(page, R.id.bizCityInpPicker);
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		pick("杭州");
		type(page, R.id.lastName, "王");
		type(page, R.id.firstName, "小明");
		click(page, R.id.female);
		type(page, R.id.email, "xm@mail.invalid");
		type(page, R.id.phone, "13900000009");
		type(page, R.id.weixin, "xm_wx");
		type(page, R.id.qq, "10086");
		type(page, R.id.weibo, "xm_wb");
		// A successful save finishes the screen and shows the DATA_SAVED toast.
		click(page, R.id.saveBtn);
		waitFor(page::isFinishing);
		assertEquals(page.getString(R.string.DATA_SAVED), lastToast());

		// A new instance loads from the server, so these checks cover what was stored and not what
		// is still on the first screen.
		ProfileSettingsActivity again = open(ProfileSettingsActivity.class);
		// The provinces and the cities load on two threads, in either order.
		waitFor(() -> "杭州".equals(text(again, R.id.bizCityInp)) && "浙江".equals(text(again, R.id.bizProvInp)));
		// The fields are joined into one string so that a failure shows all of them at once.
		assertEquals("王 小明 xm@mail.invalid 13900000009 xm_wx 10086 xm_wb", String.join(" ", text(again, R.id.lastName), text(again, R.id.firstName),
				text(again, R.id.email), text(again, R.id.phone), text(again, R.id.weixin), text(again, R.id.qq), text(again, R.id.weibo)));
		assertEquals(again.getResources().getColor(R.color.mred), color(again, R.id.female));
		assertEquals(again.getResources().getColor(R.color.middle_grey), color(again, R.id.male));
	}

	@Test
	public void settingsSignedOutAskForLogin() throws Exception {
		// Signs out through the endpoint, so both screens below open signed out; each one
		// redirects only after it starts, which is why the test waits for a started activity
		// before checking it.
		new LogoutWS().request();
		ProfileContactsSettingsActivity contacts = open(ProfileContactsSettingsActivity.class);
		waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		started(contacts, LoginActivity.class);
		PayAccountSettingsActivity pay = open(PayAccountSettingsActivity.class);
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		// The pay account screen also passes a tip extra for the login screen to show.
		assertEquals("请先登录你的帐户", started(pay, LoginActivity.class).getStringExtra("tip"));
	}

	@Test
	public void contactsAreSavedAndShownAgain() throws Exception {
		newUser();
		ProfileContactsSettingsActivity page = open(ProfileContactsSettingsActivity.class);
		type(page, R.id.phone, "13900000010");
		type(page, R.id.weixin, "c_wx");
		type(page, R.id.weibo, "c_wb");
		click(page, R.id.saveBtn);
		waitFor(page::isFinishing);
		assertEquals(page.getString(R.string.DATA_SAVED), lastToast());

		ProfileContactsSettingsActivity again = open(ProfileContactsSettingsActivity.class);
		waitFor(() -> "c_wb".equals(text(again, R.id.weibo)));
		// qq was never typed, so it comes back empty, which leaves the trailing space in the
		// expected string.
		assertEquals("13900000010 c_wx ", text(again, R.id.phone) + " " + text(again, R.id.weixin) + " " + text(again, R.id.qq));
		// A hidden loadFailedBox shows that the reload succeeded rather than falling back to the
		// failure view.
		assertEquals(View.GONE, again.findViewById(R.id.loadFailedBox).getVisibility());
	}

	@Test
	public void memberStoryIsSavedAndShownAgain() throws Exception {
		// Uses a seeded account because a new user's story is locked (see the next test); its
		// story is read first and written back in finally, so later runs start from the same text.
		signIn("lisi", "ls123456");
		EditAboutMeActivity page = open(EditAboutMeActivity.class);
		waitFor(() -> !text(page, R.id.urstory).isEmpty());
		// nanoTime makes the saved story differ from any earlier run's, so the reload cannot match
		// a stale value.
		String seeded = text(page, R.id.urstory), story = "二手数码，诚信交易 " + System.nanoTime();
		try {
			// 501 characters are refused at once, with no wait, so the length limit is checked on
			// the screen before anything is saved.
			type(page, R.id.urstory, "长".repeat(501));
			click(page, R.id.saveBtn);
			assertEquals("个人简介必须小于500个字符", lastToast());
			type(page, R.id.urstory, story);
			click(page, R.id.saveBtn);
			waitFor(page::isFinishing);
			assertEquals(page.getString(R.string.saved), lastToast());

			EditAboutMeActivity again = open(EditAboutMeActivity.class);
			waitFor(() -> story.equals(text(again, R.id.urstory)));
			assertTrue(again.findViewById(R.id.urstory).isEnabled());
		} finally {
			// Restores the seeded story through the endpoint, even when an assertion above failed.
			new SaveUserStoryWS().request(null, seeded);
		}
	}

	@Test
	public void storyOfAnUnverifiedUserIsLockedAndOffersMembership() throws Exception {
		newUser();
		EditAboutMeActivity page = open(EditAboutMeActivity.class);
		// For a new, unverified user the story field is disabled, the save button is gone and a
		// membership dialog is shown; confirming it opens OpenMembershipActivity and closes this
		// screen.
		waitFor(() -> !page.findViewById(R.id.urstory).isEnabled());
		assertEquals(View.GONE, page.findViewById(R.id.saveBtn).getVisibility());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.function_members_only_notice), ((TextView) offer.findViewById(R.id.tipText)).getText().toString());
		offer.findViewById(R.id.actConfirm).performClick();
		started(page, OpenMembershipActivity.class);
		assertTrue(page.isFinishing());
	}

	@Test
	public void payAccountNeedsATypeAndIsShownAgain() throws Exception {
		newUser();
		PayAccountSettingsActivity page = open(PayAccountSettingsActivity.class);
		// Clicks are made only after the loading dialog closes, so they act on the loaded screen.
		waitFor(() -> !page.loadingDialog.isShowing());
		// Saving with no account type chosen is refused at once with a toast.
		click(page, R.id.saveBtn);
		assertEquals("请选择收款账号类型", lastToast());
		click(page, R.id.bankOpt);
		type(page, R.id.accountNo, "6222000011112222");
		type(page, R.id.accountName, "新用户");
		click(page, R.id.saveBtn);
		waitFor(page::isFinishing);
		// After a save this screen returns to AccountSettingsActivity.
		started(page, AccountSettingsActivity.class);

		PayAccountSettingsActivity again = open(PayAccountSettingsActivity.class);
		waitFor(() -> "6222000011112222".equals(text(again, R.id.accountNo)));
		assertEquals("新用户", text(again, R.id.accountName));
		assertEquals(again.getResources().getColor(R.color.mred), color(again, R.id.bankOpt));
		assertEquals(again.getResources().getColor(R.color.middle_grey), color(again, R.id.alipayOpt));
	}

	@Test
	public void depositPaymentEndsUnpaidAndIsKeptOnlyOnceConfirmed() throws Exception {
		newUser();
		DepositSettingsActivity page = open(DepositSettingsActivity.class);
		// dep2 selects the deposit1000 type and opens the payment-method dialog; choosing Alipay
		// sets paymentId, and here the payment ends with the paying_failed toast and starts no
		// screen.
		click(page, R.id.dep2);
		assertEquals("deposit1000", page.depType);
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		waitFor(() -> page.getString(R.string.paying_failed).equals(lastToast()));
		assertNull(shadowOf(page).getNextStartedActivity());

		// The same deposit is saved straight through the endpoint: while the payment is unpaid it
		// is refused with a NO status and the unpaid message under ERROR_500.
		Map<String, String> deposit = Map.of("dep_type", "deposit1000");
		Bundle unpaid = reply(new SaveDepositWS().request(null, deposit));
		assertEquals(LesConst.NO, unpaid.getInt("so"));
		assertEquals("保证金尚未支付", unpaid.getString(LesConst.ERROR_500));
		server.markPaid(page.paymentId);
		assertEquals(LesConst.YES, reply(new SaveDepositWS().request(null, deposit)).getInt("so"));
		// A second save after the one accepted payment is not accepted again, so a single payment
		// keeps the deposit only once.
		assertFalse(reply(new SaveDepositWS().request(null, deposit)).getInt("so") == LesConst.YES);
	}
}
