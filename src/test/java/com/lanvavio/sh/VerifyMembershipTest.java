package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.profile.MembershipOpenedActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.profile.UserNameVerifiedActivity;
import com.lanvavio.sh.profile.UserNameVerifyActivity;
import com.lanvavio.sh.webservice.endpoint.SignUpByUserNameWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Verification steps, name verification and membership: what each screen saves, and that what needs payment stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class VerifyMembershipTest extends AppTestBase {

	/** Signs up a new user through the app's own WS and signs in as that user; the user name. */
	private static String newUser() {
		String name = "v" + System.nanoTime();
		new SignUpByUserNameWS().request(app(), name, "pw_123456", null, null, null);
		signIn(name, "pw_123456");
		return name;
	}

	/** The signed-in user's record as the server now holds it; key "user_info" or "user". */
	private static String[] profile(String key) {
		Message msg = new Message();
		MsgWrapper.wrap(new ShowUserWS().request(app(), 0, 0), msg);
		return msg.getData().getString(key).split(LesConst.VALUE_SP);
	}

	private static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Types into a step's input once its profile has loaded and clicks next. */
	private static void submitStep(Activity step, int input, String text) throws Exception {
		waitFor(() -> step.findViewById(R.id.nextStepBtn).getVisibility() == View.VISIBLE);
		((EditText) step.findViewById(input)).setText(text);
		step.findViewById(R.id.nextStepBtn).performClick();
	}

	@Test
	public void stepOneGoesOnWhenThePhotoIsUploaded() throws Exception {
		signIn("zhangsan", "zs123456");
		BizVerify1Activity step = open(BizVerify1Activity.class);
		TextView highlight = (TextView) step.findViewById(R.id.highlightText);
		waitFor(() -> highlight.getText().toString().equals("照片已上传，可以直接进入下一步"));
		step.findViewById(R.id.nextStepBtn).performClick();
		started(step, BizVerify2Activity.class);
	}

	@Test
	public void interestAndProfessionAreSavedAndShownAgain() throws Exception {
		newUser();
		BizVerify2Activity two = open(BizVerify2Activity.class);
		submitStep(two, R.id.interestInp, "摄影");
		waitFor(() -> two.isFinishing());
		started(two, BizVerify3Activity.class);

		BizVerify3Activity three = open(BizVerify3Activity.class);
		submitStep(three, R.id.professionInp, "设计师");
		waitFor(() -> three.isFinishing());
		started(three, BizVerify4Activity.class);

		BizVerify2Activity again = open(BizVerify2Activity.class);
		waitFor(() -> ((TextView) again.findViewById(R.id.highlightText)).getText().toString().equals("兴趣已添加，可以直接进入下一步"));
		assertEquals("摄影", ((EditText) again.findViewById(R.id.interestInp)).getText().toString());
		assertEquals("设计师", Utils.decodeUTF8(profile("user")[11]));
	}

	@Test
	public void skillFilesTheVerificationRequest() throws Exception {
		newUser();
		BizVerify4Activity four = open(BizVerify4Activity.class);
		submitStep(four, R.id.skillInp, "修电脑");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tipText) != null);
		assertEquals("恭喜，认证申请已提交！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString());
		waitFor(() -> profile("user")[17].equals("0"));
		assertEquals("修电脑", Utils.decodeUTF8(profile("user")[12]));

		BizVerify1Activity one = open(BizVerify1Activity.class);
		waitFor(() -> ((TextView) one.findViewById(R.id.highlightText)).getText().toString().equals("用户认证中，请稍候..."));
		assertEquals(View.GONE, one.findViewById(R.id.nextStepBtn).getVisibility());
	}

	@Test
	public void stepsRefuseMissingInput() throws Exception {
		newUser();
		BizVerify1Activity one = open(BizVerify1Activity.class);
		waitFor(() -> one.findViewById(R.id.nextStepBtn).getVisibility() == View.VISIBLE);
		one.findViewById(R.id.nextStepBtn).performClick();
		assertEquals("请上传照片", lastToast());

		BizVerify2Activity two = open(BizVerify2Activity.class);
		submitStep(two, R.id.interestInp, "   ");
		assertEquals("请填写兴趣", lastToast());
		submitStep(two, R.id.interestInp, new String(new char[201]).replace('\0', '趣'));
		assertEquals("内容过长，请精简至 200 字符", lastToast());
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void nameVerificationPayStepEndsUnpaid() throws Exception {
		String name = newUser();
		UserNameVerifyActivity page = open(UserNameVerifyActivity.class);
		EditText urname = (EditText) page.findViewById(R.id.urname);
		waitFor(() -> urname.getText().toString().equals(name));
		urname.setText(name + "x");
		page.findViewById(R.id.openMembership).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		waitFor(() -> page.getString(R.string.paying_failed).equals(lastToast()));
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals("0", profile("user_info")[12]);
	}

	@Test
	public void nameVerificationIsSavedOnlyWithAnUnusedConfirmedPayment() throws Exception {
		newUser();
		String verified = "实名" + System.nanoTime();
		Intent intent = new Intent(app(), UserNameVerifiedActivity.class).putExtra("pro_code", "usernameverify").putExtra("user_name", verified);
		Robolectric.buildActivity(UserNameVerifiedActivity.class, intent).setup();
		waitFor(() -> alertMessage() != null);
		assertTrue(alertMessage().startsWith("数据没保存成功"));
		assertEquals("0", profile("user_info")[12]);

		Message signed = new Message();
		MsgWrapper.wrap(new CheckoutAlipaySignWS().request(app(), Map.of("subject", "会员认证", "pc", "usernameverify")), signed);
		server.markPaid(signed.getData().getString("payment_id"));
		ShadowAlertDialog.reset();
		UserNameVerifiedActivity page = Robolectric.buildActivity(UserNameVerifiedActivity.class, intent).setup().get();
		waitFor(() -> !page.progressDialog.isShowing());
		assertNull(alertMessage());
		String[] user = profile("user_info");
		assertEquals(verified, Utils.decodeUTF8(user[1]));
		assertEquals("1", user[12]);
		assertEquals(LocalDate.now().plusMonths(12).toString(), Utils.decodeUTF8(user[14]));

		// the payment is used up: saving again is refused
		Robolectric.buildActivity(UserNameVerifiedActivity.class, intent).setup();
		waitFor(() -> alertMessage() != null);
	}

	@Test
	public void membershipStaysUnpaidUntilThePaymentIsConfirmed() throws Exception {
		String name = newUser();
		OpenMembershipActivity page = open(OpenMembershipActivity.class);
		waitFor(() -> ((TextView) page.findViewById(R.id.userName)).getText().toString().equals(name));
		page.findViewById(R.id.membership1).performClick();
		((EditText) page.findViewById(R.id.urstory)).setText("爱好摄影");
		page.findViewById(R.id.openMembership).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		Thread.sleep(300);
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals("0", profile("user_info")[12]);

		server.markPaid(page.paymentId);
		waitFor(() -> page.isFinishing());
		Intent next = started(page, MembershipOpenedActivity.class);
		assertEquals("membership3", next.getStringExtra("pro_code"));
		MembershipOpenedActivity opened = Robolectric.buildActivity(MembershipOpenedActivity.class, next).setup().get();
		waitFor(() -> !opened.progressDialog.isShowing());
		assertNull(alertMessage());
		String[] user = profile("user_info");
		assertEquals("1", user[12]);
		assertEquals(LocalDate.now().plusMonths(3).toString(), Utils.decodeUTF8(user[14]));
		assertEquals("爱好摄影", Utils.decodeUTF8(user[6]));

		opened.findViewById(R.id.manProfileBtn).performClick();
		started(opened, com.lanvavio.sh.profile.ProfileSettingsActivity.class);
	}

	@Test
	public void infoScreensLeadToMembershipAndItsRights() throws Exception {
		AboutMemberActivity member = open(AboutMemberActivity.class);
		member.findViewById(R.id.botBarBox).performClick();
		started(member, OpenMembershipActivity.class);
		member.findViewById(R.id.memberRightsLink).performClick();
		assertEquals(member.getString(R.string.member_rights_web_link), started(member, WebPageActivity.class).getStringExtra("url"));

		signIn("lisi", "ls123456");
		AboutMembershipActivity membership = open(AboutMembershipActivity.class);
		waitFor(() -> !membership.loadingDialog.isShowing());
		assertNull(alertMessage());
		membership.findViewById(R.id.memberRightsLink).performClick();
		assertEquals(member.getString(R.string.user_verified_notice), started(membership, WebPageActivity.class).getStringExtra("title"));
		membership.findViewById(R.id.openMembership).performClick();
		assertNull(shadowOf(membership).getNextStartedActivity());
	}
}
