package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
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
import com.lanvavio.sh.webservice.endpoint.SignUpByUserNameWS;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.sh.webservice.endpoint.profile.SaveDepositWS;
import com.lanvavio.sh.webservice.endpoint.profile.SaveUserStoryWS;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's settings screens: account and transaction menus, profile, contacts, story, pay account and deposit. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends AppTestBase {

	/** Signs up a new user through the app's sign-up service and signs him in. */
	private static void signInNewUser() {
		String name = "set" + Long.toString(System.nanoTime(), 36);
		new SignUpByUserNameWS().request(null, name, "pw_123456", null, null, null);
		signIn(name, "pw_123456");
		assertTrue(AppConst.userState.isLoggedIn());
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void accountRowsLeadWhereTheirCodeSays() throws Exception {
		AccountSettingsActivity signedOut = open(AccountSettingsActivity.class);
		assertEquals(View.GONE, signedOut.findViewById(R.id.logoutWrap).getVisibility());
		signedOut.findViewById(R.id.payAccountBox).performClick();
		started(signedOut, LoginActivity.class);
		signedOut.findViewById(R.id.helpWrap).performClick();
		started(signedOut, HelpActivity.class);

		signIn("zhangsan", "zs123456");
		AccountSettingsActivity page = open(AccountSettingsActivity.class);
		Object[][] rows = {{R.id.payAccountBox, PayAccountSettingsActivity.class}, {R.id.guaranteeBox, DepositSettingsActivity.class},
				{R.id.editStoryWrap, EditAboutMeActivity.class}, {R.id.editInfoWrap, ProfileSettingsActivity.class}, {R.id.chgPassWrap, PassActivity.class},
				{R.id.helpWrap, HelpActivity.class}, {R.id.moreAppsWrap, MoreAppsActivity.class}};
		for (Object[] row : rows) {
			page.findViewById((Integer) row[0]).performClick();
			started(page, (Class<?>) row[1]);
		}
		page.findViewById(R.id.updatePhotoWrap).performClick();
		assertEquals("1", started(page, UserPhotoUploadDirsActivity.class).getStringExtra("profile"));

		page.findViewById(R.id.logoutWrap).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.logout_notice), ((TextView) confirm.findViewById(R.id.tipText)).getText().toString());
		confirm.findViewById(R.id.actConfirm).performClick();
		waitFor(() -> !AppConst.userState.isLoggedIn());
		started(page, TabMainActivity.class);
	}

	@Test
	public void transactionRowsLeadWhereTheirCodeSays() {
		TransactionSettingsActivity page = open(TransactionSettingsActivity.class);
		page.findViewById(R.id.guaranteeInfoWrap).performClick();
		assertEquals("1", started(page, DepositSettingsActivity.class).getStringExtra("back"));
		page.findViewById(R.id.contactInfoWrap).performClick();
		assertNull(started(page, ProfileContactsSettingsActivity.class).getExtras());
		page.findViewById(R.id.payAccountInfoWrap).performClick();
		started(page, PayAccountSettingsActivity.class);
	}

	@Test
	public void profileIsSavedAndShownAgain() throws Exception {
		signInNewUser();
		ProfileSettingsActivity page = open(ProfileSettingsActivity.class);
		waitFor(() -> {
			page.findViewById(R.id.bizProvInp).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		pick("浙江");
		assertEquals("浙江", text(page, R.id.bizProvInp));
		page.findViewById(R.id.bizCityInpPicker).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		pick("杭州");
		type(page, R.id.lastName, "王");
		type(page, R.id.firstName, "小明");
		page.findViewById(R.id.female).performClick();
		type(page, R.id.email, "xm@mail.invalid");
		type(page, R.id.phone, "13900000009");
		type(page, R.id.weixin, "xm_wx");
		type(page, R.id.qq, "10086");
		type(page, R.id.weibo, "xm_wb");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(page::isFinishing);
		assertEquals(page.getString(R.string.DATA_SAVED), lastToast());

		ProfileSettingsActivity again = open(ProfileSettingsActivity.class);
		// The provinces and the cities load on two threads, in either order.
		waitFor(() -> "杭州".equals(text(again, R.id.bizCityInp)) && "浙江".equals(text(again, R.id.bizProvInp)));
		assertEquals("王 小明 xm@mail.invalid 13900000009 xm_wx 10086 xm_wb", String.join(" ", text(again, R.id.lastName), text(again, R.id.firstName),
				text(again, R.id.email), text(again, R.id.phone), text(again, R.id.weixin), text(again, R.id.qq), text(again, R.id.weibo)));
		assertEquals(again.getResources().getColor(R.color.mred), color(again, R.id.female));
		assertEquals(again.getResources().getColor(R.color.middle_grey), color(again, R.id.male));
	}

	@Test
	public void settingsSignedOutAskForLogin() throws Exception {
		new LogoutWS().request();
		ProfileContactsSettingsActivity contacts = open(ProfileContactsSettingsActivity.class);
		waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		started(contacts, LoginActivity.class);
		PayAccountSettingsActivity pay = open(PayAccountSettingsActivity.class);
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("请先登录你的帐户", started(pay, LoginActivity.class).getStringExtra("tip"));
	}

	@Test
	public void contactsAreSavedAndShownAgain() throws Exception {
		signInNewUser();
		ProfileContactsSettingsActivity page = open(ProfileContactsSettingsActivity.class);
		type(page, R.id.phone, "13900000010");
		type(page, R.id.weixin, "c_wx");
		type(page, R.id.weibo, "c_wb");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(page::isFinishing);
		assertEquals(page.getString(R.string.DATA_SAVED), lastToast());

		ProfileContactsSettingsActivity again = open(ProfileContactsSettingsActivity.class);
		waitFor(() -> "c_wb".equals(text(again, R.id.weibo)));
		assertEquals("13900000010 c_wx ", text(again, R.id.phone) + " " + text(again, R.id.weixin) + " " + text(again, R.id.qq));
		assertEquals(View.GONE, again.findViewById(R.id.loadFailedBox).getVisibility());
	}

	@Test
	public void memberStoryIsSavedAndShownAgain() throws Exception {
		signIn("lisi", "ls123456");
		EditAboutMeActivity page = open(EditAboutMeActivity.class);
		waitFor(() -> !text(page, R.id.urstory).isEmpty());
		String seeded = text(page, R.id.urstory), story = "二手数码，诚信交易 " + System.nanoTime();
		try {
			type(page, R.id.urstory, "长".repeat(501));
			page.findViewById(R.id.saveBtn).performClick();
			assertEquals("个人简介必须小于500个字符", lastToast());
			type(page, R.id.urstory, story);
			page.findViewById(R.id.saveBtn).performClick();
			waitFor(page::isFinishing);
			assertEquals(page.getString(R.string.saved), lastToast());

			EditAboutMeActivity again = open(EditAboutMeActivity.class);
			waitFor(() -> story.equals(text(again, R.id.urstory)));
			assertTrue(again.findViewById(R.id.urstory).isEnabled());
		} finally {
			new SaveUserStoryWS().request(null, seeded);
		}
	}

	@Test
	public void storyOfAnUnverifiedUserIsLockedAndOffersMembership() throws Exception {
		signInNewUser();
		EditAboutMeActivity page = open(EditAboutMeActivity.class);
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
		signInNewUser();
		PayAccountSettingsActivity page = open(PayAccountSettingsActivity.class);
		waitFor(() -> !page.loadingDialog.isShowing());
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择收款账号类型", lastToast());
		page.findViewById(R.id.bankOpt).performClick();
		type(page, R.id.accountNo, "6222000011112222");
		type(page, R.id.accountName, "新用户");
		page.findViewById(R.id.saveBtn).performClick();
		waitFor(page::isFinishing);
		started(page, AccountSettingsActivity.class);

		PayAccountSettingsActivity again = open(PayAccountSettingsActivity.class);
		waitFor(() -> "6222000011112222".equals(text(again, R.id.accountNo)));
		assertEquals("新用户", text(again, R.id.accountName));
		assertEquals(again.getResources().getColor(R.color.mred), color(again, R.id.bankOpt));
		assertEquals(again.getResources().getColor(R.color.middle_grey), color(again, R.id.alipayOpt));
	}

	@Test
	public void depositPaymentEndsUnpaidAndIsKeptOnlyOnceConfirmed() throws Exception {
		signInNewUser();
		DepositSettingsActivity page = open(DepositSettingsActivity.class);
		page.findViewById(R.id.dep2).performClick();
		assertEquals("deposit1000", page.depType);
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		waitFor(() -> page.getString(R.string.paying_failed).equals(lastToast()));
		assertNull(shadowOf(page).getNextStartedActivity());

		Map<String, String> deposit = Map.of("dep_type", "deposit1000");
		Message unpaid = new Message();
		MsgWrapper.wrap(new SaveDepositWS().request(null, deposit), unpaid);
		assertEquals(LesConst.NO, unpaid.what);
		assertEquals("保证金尚未支付", unpaid.getData().getString(LesConst.ERROR_500));
		server.markPaid(page.paymentId);
		Message paid = new Message();
		MsgWrapper.wrap(new SaveDepositWS().request(null, deposit), paid);
		assertEquals(LesConst.YES, paid.what);
		Message again = new Message();
		MsgWrapper.wrap(new SaveDepositWS().request(null, deposit), again);
		assertFalse(again.what == LesConst.YES);
	}
}
