/*
 * Robolectric tests for the four verification steps, the name verification screens and the
 * membership screens, run against the test server through helpers of the shared base class. Each
 * test opens, fills and clicks a screen, then checks three things: the toast or dialog shown, the
 * activity started next, and the signed-in user's record as fetched again with ShowUserWS. Where
 * payment is needed, a test first shows the record unchanged while no payment is confirmed. It
 * then marks a payment paid on the server and shows the record saved, and that a confirmed payment
 * cannot be used a second time.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.profile.MembershipOpenedActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.profile.UserNameVerifiedActivity;
import com.lanvavio.sh.profile.UserNameVerifyActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import java.io.File;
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

	/** The signed-in user's record as the server now holds it; key "user_info" or "user". */
	private static String[] profile(String key) {
		// The reply's field is a single delimited string; splitting it on LesConst.VALUE_SP gives
		// the fields the tests index into.
		return reply(new ShowUserWS().request(app(), 0, 0)).getString(key).split(LesConst.VALUE_SP);
	}

	private static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null while no alert has been shown, which lets callers poll for one or assert that none
		// appeared.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Types into a step's input once its profile has loaded and clicks next. */
	private static void submitStep(Activity step, int input, String text) throws Exception {
		// Waiting for the next button lets the step finish loading before any text is typed.
		waitFor(() -> step.findViewById(R.id.nextStepBtn).getVisibility() == View.VISIBLE);
		type(step, input, text);
		click(step, R.id.nextStepBtn);
	}

	@Test
	public void stepOneGoesOnWhenThePhotoIsUploaded() throws Exception {
		signIn("zhangsan", "zs123456");
		BizVerify1Activity step = open(BizVerify1Activity.class);
		// A user who already has a photo sees this notice and may go on without picking one.
		waitFor(() -> text(step, R.id.highlightText).equals("照片已上传，可以直接进入下一步"));
		click(step, R.id.nextStepBtn);
		started(step, BizVerify2Activity.class);
	}

	@Test
	public void stepOneUploadsThePickedPhotoAndGoesOn() throws Exception {
		newUser();
		BizVerify1Activity one = open(BizVerify1Activity.class);
		// Picking starts an activity for a result, and the test answers it with a file it has just
		// written.
		waitFor(() -> one.findViewById(R.id.nextStepBtn).getVisibility() == View.VISIBLE);
		click(one, R.id.userPhotoPicker1);
		Uri picked = Uri.fromFile(new File(photo("DCIM/V" + System.nanoTime(), "me.png")));
		// getNextStartedActivity takes the picker request, and receiveResult hands the file's uri
		// back to the step as a successful pick.
		shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		click(one, R.id.nextStepBtn);
		// The upload runs asynchronously, so the test waits for the next step to be started.
		waitFor(() -> shadowOf(one).peekNextStartedActivity() != null);
		started(one, BizVerify2Activity.class);

		// Reopened, step one now reports the photo as uploaded.
		BizVerify1Activity again = open(BizVerify1Activity.class);
		waitFor(() -> text(again, R.id.highlightText).equals("照片已上传，可以直接进入下一步"));
	}

	@Test
	public void interestAndProfessionAreSavedAndShownAgain() throws Exception {
		newUser();
		BizVerify2Activity two = open(BizVerify2Activity.class);
		submitStep(two, R.id.interestInp, "摄影");
		// Each step finishes itself after its text is accepted and starts the next step.
		waitFor(() -> two.isFinishing());
		started(two, BizVerify3Activity.class);

		BizVerify3Activity three = open(BizVerify3Activity.class);
		submitStep(three, R.id.professionInp, "设计师");
		waitFor(() -> three.isFinishing());
		started(three, BizVerify4Activity.class);

		// Step two shows the saved interest back in its box, and the server record holds the
		// profession typed in step three.
		BizVerify2Activity again = open(BizVerify2Activity.class);
		waitFor(() -> text(again, R.id.highlightText).equals("兴趣已添加，可以直接进入下一步"));
		assertEquals("摄影", text(again, R.id.interestInp));
		assertEquals("设计师", Utils.decodeUTF8(profile("user")[11]));
	}

	@Test
	public void skillFilesTheVerificationRequest() throws Exception {
		newUser();
		BizVerify4Activity four = open(BizVerify4Activity.class);
		submitStep(four, R.id.skillInp, "修电脑");
		// The tip dialog is recognised by its tipText view, so an unrelated dialog shown earlier
		// does not end the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tipText) != null);
		assertEquals("恭喜，认证申请已提交！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString());
		// The record is fetched again on each poll until that field reads "0".
		waitFor(() -> profile("user")[17].equals("0"));
		assertEquals("修电脑", Utils.decodeUTF8(profile("user")[12]));

		BizVerify1Activity one = open(BizVerify1Activity.class);
		// With the request filed, step one shows the pending notice and no next button.
		waitFor(() -> text(one, R.id.highlightText).equals("用户认证中，请稍候..."));
		assertEquals(View.GONE, one.findViewById(R.id.nextStepBtn).getVisibility());
	}

	@Test
	public void stepsRefuseMissingInput() throws Exception {
		newUser();
		BizVerify1Activity one = open(BizVerify1Activity.class);
		waitFor(() -> one.findViewById(R.id.nextStepBtn).getVisibility() == View.VISIBLE);
		// Without a picked photo, step one refuses to go on.
		click(one, R.id.nextStepBtn);
		assertEquals("请上传照片", lastToast());

		BizVerify2Activity two = open(BizVerify2Activity.class);
		// Text made only of spaces counts as missing.
		submitStep(two, R.id.interestInp, "   ");
		assertEquals("请填写兴趣", lastToast());
		// 201 copies of one character, one over the 200-character limit that the toast names.
		submitStep(two, R.id.interestInp, new String(new char[201]).replace('\0', '趣'));
		assertEquals("内容过长，请精简至 200 字符", lastToast());
		// Neither refused input starts step three.
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void nameVerificationPayStepEndsUnpaid() throws Exception {
		String name = newUser();
		UserNameVerifyActivity page = open(UserNameVerifyActivity.class);
		EditText urname = page.findViewById(R.id.urname);
		waitFor(() -> urname.getText().toString().equals(name));
		// The name is changed from the one loaded before the pay button is tapped.
		urname.setText(name + "x");
		click(page, R.id.openMembership);
		// A payment id arrives, yet the page ends with its paying_failed toast and starts nothing.
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		waitFor(() -> page.getString(R.string.paying_failed).equals(lastToast()));
		assertNull(shadowOf(page).getNextStartedActivity());
		// This same field becomes "1" further down, and only after a confirmed payment.
		assertEquals("0", profile("user_info")[12]);
	}

	@Test
	public void nameVerificationIsSavedOnlyWithAnUnusedConfirmedPayment() throws Exception {
		newUser();
		String verified = "实名" + System.nanoTime();
		Intent intent = new Intent(app(), UserNameVerifiedActivity.class).putExtra("pro_code", "usernameverify").putExtra("user_name", verified);
		// The result page is opened directly with its pro_code and name extras while no payment
		// exists, so saving must fail.
		Robolectric.buildActivity(UserNameVerifiedActivity.class, intent).setup();
		waitFor(() -> alertMessage() != null);
		assertTrue(alertMessage().startsWith("数据没保存成功"));
		assertEquals("0", profile("user_info")[12]);

		// Creates a payment for the same pro_code and marks it paid on the server. Resetting the
		// alerts lets the later null check see only alerts from the new page.
		server.markPaid(reply(new CheckoutAlipaySignWS().request(app(), Map.of("subject", "会员认证", "pc", "usernameverify"))).getString("payment_id"));
		ShadowAlertDialog.reset();
		UserNameVerifiedActivity page = open(UserNameVerifiedActivity.class, intent);
		// The progress dialog closing marks the end of the save.
		waitFor(() -> !page.progressDialog.isShowing());
		assertNull(alertMessage());
		String[] user = profile("user_info");
		assertEquals(verified, Utils.decodeUTF8(user[1]));
		assertEquals("1", user[12]);
		// This pro_code buys twelve months, so the expiry field equals today plus 12 months.
		assertEquals(LocalDate.now().plusMonths(12).toString(), Utils.decodeUTF8(user[14]));

		// the payment is used up: saving again is refused
		Robolectric.buildActivity(UserNameVerifiedActivity.class, intent).setup();
		waitFor(() -> alertMessage() != null);
	}

	@Test
	public void membershipStaysUnpaidUntilThePaymentIsConfirmed() throws Exception {
		String name = newUser();
		OpenMembershipActivity page = open(OpenMembershipActivity.class);
		waitFor(() -> text(page, R.id.userName).equals(name));
		// Choosing membership1, then Alipay in the dialog, requests a payment; nothing else may
		// happen until it is confirmed.
		click(page, R.id.membership1);
		type(page, R.id.urstory, "爱好摄影");
		click(page, R.id.openMembership);
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		// A wait cannot show that something did not happen, so a fixed pause gives any wrong start
		// time to occur before the check that none did.
		Thread.sleep(300);
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals("0", profile("user_info")[12]);

		// Marking the payment paid is enough for the waiting page to finish and start the opened
		// page.
		server.markPaid(page.paymentId);
		waitFor(() -> page.isFinishing());
		Intent next = started(page, MembershipOpenedActivity.class);
		// The extra that results from choosing membership1 is membership3, and the saved expiry is
		// today plus 3 months.
		assertEquals("membership3", next.getStringExtra("pro_code"));
		MembershipOpenedActivity opened = open(MembershipOpenedActivity.class, next);
		waitFor(() -> !opened.progressDialog.isShowing());
		assertNull(alertMessage());
		String[] user = profile("user_info");
		assertEquals("1", user[12]);
		assertEquals(LocalDate.now().plusMonths(3).toString(), Utils.decodeUTF8(user[14]));
		// The story typed before paying is saved along with the membership.
		assertEquals("爱好摄影", Utils.decodeUTF8(user[6]));

		click(opened, R.id.manProfileBtn);
		started(opened, com.lanvavio.sh.profile.ProfileSettingsActivity.class);
	}

	@Test
	public void infoScreensLeadToMembershipAndItsRights() throws Exception {
		AboutMemberActivity member = open(AboutMemberActivity.class);
		// The bottom bar leads to the membership form, and the rights link opens the member rights
		// web link.
		click(member, R.id.botBarBox);
		started(member, OpenMembershipActivity.class);
		click(member, R.id.memberRightsLink);
		assertEquals(member.getString(R.string.member_rights_web_link), started(member, WebPageActivity.class).getStringExtra("url"));

		signIn("lisi", "ls123456");
		AboutMembershipActivity membership = open(AboutMembershipActivity.class);
		// The membership screen loads for the signed-in account; no alert means the load
		// succeeded.
		waitFor(() -> !membership.loadingDialog.isShowing());
		assertNull(alertMessage());
		click(membership, R.id.memberRightsLink);
		// Here the rights link opens a web page titled with user_verified_notice.
		assertEquals(member.getString(R.string.user_verified_notice), started(membership, WebPageActivity.class).getStringExtra("title"));
		click(membership, R.id.openMembership);
		started(membership, OpenMembershipActivity.class);
	}
}
