/*
 * Tests the sign-up choices, the email and user-name forms, and the finish-signup screen. filled
 * builds a screen and fills its EditTexts by id name; submitAndExpectLoggedIn submits a form and
 * checks the login state, the success toast, the start of TabMainActivity, and that signing in
 * again with the same password reaches the same user id. newName gives a unique user name for each
 * call. Endpoints are called directly through SignUpWS, SignUpByUserNameWS and ShowUserWS, either
 * to make the state a test needs or to read back what was stored; MsgWrapper.wrap copies a reply
 * into a Message whose data bundle is read.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.webservice.endpoint.SignUpByUserNameWS;
import com.lanvavio.sh.webservice.endpoint.SignUpWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up choices, the two sign-up forms and finishing the profile, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestBase {
	/**
	 * Both forms show this toast for a password they refuse.
	 */
	private static final String BAD_PASS = "密码必须为6-16位的数字、字母或'_'组合";

	private static String newName() {
		// Writes nanoTime in base 36 after a letter; for example 1,000,000 gives "ulfls".
		return "u" + Long.toString(System.nanoTime(), 36);
	}

	/** The screen with its fields (by id name) filled in. */
	private static <T extends Activity> T filled(Class<T> cls, String... idsAndTexts) {
		// Builds the activity through its whole setup lifecycle before its fields are set.
		T activity = Robolectric.buildActivity(cls).setup().get();
		// Arguments come as id name, text pairs; an odd count runs past the end at i + 1.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			// getIdentifier returns 0 for an unknown name, and findViewById then finds no view, so
			// every name must be an id in the layout.
			int id = activity.getResources().getIdentifier(idsAndTexts[i], "id", activity.getPackageName());
			((EditText) activity.findViewById(id)).setText(idsAndTexts[i + 1]);
		}
		return activity;
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// reported only once; null means none was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void submitAndExpectLoggedIn(Activity form, String userName) throws Exception {
		form.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> AppConst.userState.isLoggedIn());
		assertEquals("注册成功", lastToast());
		assertEquals(TabMainActivity.class.getName(), started(form));
		long id = AppConst.userState.getUserId();
		assertTrue(id > 3);
		// Signing in again with the form's password must reach the same id, which shows the
		// account was stored and not only signed in.
		signIn(userName, "pw_123456");
		assertEquals(id, AppConst.userState.getUserId());
	}

	@Test
	public void socialChoicesEndNotSignedIn() {
		LoginOptionsActivity options = open(LoginOptionsActivity.class);
		// QQ and Weibo end cancelled here, each with its own toast; a cancelled activity result
		// also leaves the user signed out and starts nothing.
		options.findViewById(R.id.qqWrap).performClick();
		assertEquals("操作已取消", lastToast());
		options.findViewById(R.id.weiboWrap).performClick();
		assertEquals("微博授权取消", lastToast());
		options.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(AppConst.userState.isLoggedIn());
		assertNull(started(options));
	}

	@Test
	public void formChoicesOpenTheirForms() {
		LoginOptionsActivity options = open(LoginOptionsActivity.class);
		options.findViewById(R.id.emailWrap).performClick();
		assertEquals(SignUpActivity.class.getName(), started(options));
		options.findViewById(R.id.unameWrap).performClick();
		assertEquals(SignUpByUserNameActivity.class.getName(), started(options));
	}

	@Test
	public void emailSignUpCreatesTheAccountAndLogsIn() throws Exception {
		String email = newName() + "@mail.invalid";
		submitAndExpectLoggedIn(filled(SignUpActivity.class, "nickNameInp", newName(), "userNameInp", email, "passInp", "pw_123456"), email);
	}

	@Test
	public void userNameSignUpCreatesTheAccountAndLogsIn() throws Exception {
		String name = newName();
		submitAndExpectLoggedIn(filled(SignUpByUserNameActivity.class, "nickNameInp", name, "passInp", "pw_123456"), name);
	}

	@Test
	public void takenNameOrEmailIsRefusedWithTheScreensMessage() throws Exception {
		SignUpByUserNameActivity byName = filled(SignUpByUserNameActivity.class, "nickNameInp", "lisi", "passInp", "pw_123456");
		byName.findViewById(R.id.submitBtn).performClick();
		// The leading space is part of the expected toast text.
		waitFor(() -> " 该用户名已被使用".equals(lastToast()));
		String email = newName() + "@mail.invalid";
		// Registers the email straight through the endpoint first, so the form's request meets an
		// email that is already taken.
		new SignUpWS().request(null, email, newName(), "pw_123456", "", "1", null, null, null);
		SignUpActivity byEmail = filled(SignUpActivity.class, "nickNameInp", newName(), "userNameInp", email, "passInp", "pw_123456");
		byEmail.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> " 该邮箱已被注册".equals(lastToast()));
		assertFalse(AppConst.userState.isLoggedIn());
		assertNull(started(byName));
		assertNull(started(byEmail));
	}

	@Test
	public void invalidPasswordIsRefusedBeforeAnyRequest() {
		String name = newName();
		// "abc" is too short and "has space1" holds a space; both toasts are checked with no wait,
		// before any reply could come.
		filled(SignUpByUserNameActivity.class, "nickNameInp", name, "passInp", "abc").findViewById(R.id.submitBtn).performClick();
		assertEquals(BAD_PASS, lastToast());
		filled(SignUpActivity.class, "nickNameInp", name, "userNameInp", name + "@mail.invalid", "passInp", "has space1").findViewById(R.id.submitBtn).performClick();
		assertEquals(BAD_PASS, lastToast());
	}

	private static FinishSignupActivity openFinish(String userId) throws Exception {
		Intent intent = new Intent().putExtra("user_id", userId);
		FinishSignupActivity finish = Robolectric.buildActivity(FinishSignupActivity.class, intent).setup().get();
		// finishBtn only becomes visible after the screen has loaded, so the test waits for it.
		waitFor(() -> finish.findViewById(R.id.finishBtn).getVisibility() == View.VISIBLE);
		return finish;
	}

	private static String signUp(String name) {
		Message msg = new Message();
		MsgWrapper.wrap(new SignUpByUserNameWS().request(null, name, "pw_123456", null, null, null), msg);
		// Signs up by user name through the endpoint and returns the new uid from the message
		// data.
		return msg.getData().getString("uid");
	}

	@Test
	public void finishedProfileIsStoredAndShownBack() throws Exception {
		String name = newName(), id = signUp(name);
		FinishSignupActivity finish = openFinish(id);
		// The screen suggests more than one user; the first box is clicked, and every checked
		// box's tag is then recorded as followed, including any checked before.
		assertTrue(finish.userChks.size() > 1);
		finish.userChks.get(0).performClick();
		List<Object> followed = new ArrayList<Object>();
		for (CheckBox box : finish.userChks) {
			assertTrue(box.isClickable());
			if (box.isChecked()) {
				followed.add(box.getTag());
			}
		}
		finish.findViewById(R.id.genderFemale).performClick();
		((EditText) finish.findViewById(R.id.professionsInp)).setText("摄影师");
		finish.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> shadowOf(finish).peekNextStartedActivity() != null);
		assertEquals(TabMainActivity.class.getName(), started(finish));

		Message msg = new Message();
		MsgWrapper.wrap(new ShowUserWS().request(finish, 0, 10), msg);
		// Field 4 of the stored user info must read "1" after the finished form was sent.
		assertEquals("1", msg.getData().getString("user_info").split(LesConst.VALUE_SP)[4]);

		FinishSignupActivity again = openFinish(id);
		for (CheckBox box : again.userChks) {
			// On a second visit the boxes of followed users can no longer be clicked and the
			// others still can; the tag is the failure message.
			assertEquals(box.getTag().toString(), !followed.contains(box.getTag()), box.isClickable());
		}
		// Another new user sees the first user listed first, with the profession that user
		// entered.
		FinishSignupActivity other = openFinish(signUp(newName()));
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) other.findViewById(R.id.usersWrapper)).getChildAt(0);
		assertEquals(name, ((TextView) firstRow.findViewById(R.id.userName1)).getText().toString());
		assertEquals("摄影师", ((TextView) firstRow.findViewById(R.id.interest1)).getText().toString());
	}
}
