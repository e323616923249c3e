/*
 * Covers finding the password from account to code to a new password, changing it while signed in,
 * the on-device check of the repeated password, and logging out, all on seeded user 4. Tests that
 * change the password set it back to PASS at the end through ResetPasswordWS while still signed
 * in, so the other tests can still sign in with it. Server work happens on worker threads, so each
 * step waits for the toast, the started screen or the login state it expects.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.profile.AccountSettingsActivity;
import com.lanvavio.sh.profile.PassActivity;
import com.lanvavio.sh.webservice.endpoint.FindPassWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;
import com.lanvavio.sh.webservice.endpoint.profile.ResetPasswordWS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Finding and changing the password (seeded user 4, whose password each test restores) and logging out. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTestBase {
	private static final String ACCOUNT = "zhaoliu@mail.invalid", PASS = "zl123456";

	private static PassActivity openPassScreen() {
		signIn(ACCOUNT, PASS);
		// The password screen is reached from account settings, just as a user would reach it.
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		settings.findViewById(R.id.chgPassWrap).performClick();
		return next(settings, PassActivity.class);
	}

	@Test
	public void codeFromTheServerLogResetsThePasswordWhichThenLogsIn() throws Exception {
		FindPassActivity find = Robolectric.buildActivity(FindPassActivity.class).setup().get();
		type(find, R.id.userNameInp, ACCOUNT);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The server writes the reset code only to standard output, so output goes to a UTF-8
		// buffer with autoflush while the request runs.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			find.findViewById(R.id.submitBtn).performClick();
			waitFor(() -> find.findViewById(R.id.findResultRow).getVisibility() == View.VISIBLE);
		} finally {
			// Output is restored in finally, so a timed-out wait does not leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		// The code is the run of digits after the server's log prefix for this account.
		Matcher code = Pattern.compile("stubserver: reset code for " + ACCOUNT + ": (\\d+)").matcher(log.toString("UTF-8"));
		assertTrue(code.find());

		find.findViewById(R.id.codeInpBtn).performClick();
		FindPassCodeActivity codeScreen = next(find, FindPassCodeActivity.class);
		type(codeScreen, R.id.codeInp, code.group(1));
		codeScreen.findViewById(R.id.submitBtn).performClick();
		// The code screen starts the reset screen only after the server has accepted the code.
		waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
		FindPassResetActivity reset = next(codeScreen, FindPassResetActivity.class);
		type(reset, R.id.newPassInp, "zl654321");
		type(reset, R.id.newPassInpConfirm, "zl654321");
		reset.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);

		LoginActivity login = next(reset, LoginActivity.class);
		type(login, R.id.userNameInp, ACCOUNT);
		type(login, R.id.passInp, "zl654321");
		login.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> AppConst.userState.isLoggedIn());
		// The new password signs in as user 4.
		assertEquals(4L, AppConst.userState.getUserId());
		new ResetPasswordWS().request(login, PASS);
	}

	@Test
	public void unknownAccountAndWrongCodeAreRefused() throws Exception {
		FindPassActivity find = Robolectric.buildActivity(FindPassActivity.class).setup().get();
		type(find, R.id.userNameInp, "nobody@mail.invalid");
		find.findViewById(R.id.submitBtn).performClick();
		// An unknown account gets a toast, and the result row stays hidden.
		waitFor(() -> "该账号不存在".equals(lastToast()));
		assertEquals(View.GONE, find.findViewById(R.id.findResultRow).getVisibility());

		// A code is requested first, so the wrong code is tested against a real one rather than a
		// missing one.
		new FindPassWS().request(find, ACCOUNT);
		type(find, R.id.userNameInp, ACCOUNT);
		find.findViewById(R.id.codeInpBtn).performClick();
		FindPassCodeActivity codeScreen = next(find, FindPassCodeActivity.class);
		type(codeScreen, R.id.codeInp, "abc123");
		codeScreen.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> "验证码错误".equals(lastToast()));
		assertNull(shadowOf(codeScreen).getNextStartedActivity());
	}

	@Test
	public void signedInUserChangesThePasswordAndLogsInWithIt() throws Exception {
		PassActivity pass = openPassScreen();
		type(pass, R.id.passInp, "zl_new99");
		type(pass, R.id.repassInp, "zl_new99");
		pass.findViewById(R.id.submit).performClick();
		waitFor(() -> "密码修改成功.".equals(lastToast()));
		assertTrue(pass.isFinishing());

		signIn(ACCOUNT, PASS);
		// The old password no longer signs in.
		assertFalse(AppConst.userState.isLoggedIn());
		signIn(ACCOUNT, "zl_new99");
		assertTrue(AppConst.userState.isLoggedIn());
		new ResetPasswordWS().request(pass, PASS);
	}

	@Test
	public void mismatchedPasswordsAreRefusedOnTheDevice() {
		PassActivity pass = openPassScreen();
		type(pass, R.id.passInp, "zl_new99");
		type(pass, R.id.repassInp, "zl_new98");
		pass.findViewById(R.id.submit).performClick();
		// The mismatch is caught before any request, so the toast is read with no wait.
		assertEquals("两次密码输入不一致.", lastToast());
		assertFalse(pass.isFinishing());
	}

	@Test
	public void logoutFromAccountSettingsClearsTheUserAndTheSession() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.userNameInp, "zhangsan");
		type(login, R.id.passInp, "zs123456");
		login.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> AppConst.userState.isLoggedIn());
		// Logging in writes the session to log_ui.sh.ini.
		assertFalse(Utils.readTxtFile("log_ui.sh.ini").isEmpty());

		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		View logout = settings.findViewById(R.id.logoutWrap);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm).performClick();
		waitFor(() -> !AppConst.userState.isLoggedIn());
		assertEquals(TabMainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Logout empties the session file, and the message-count reply then carries the login
		// marker, so the server no longer accepts the session.
		assertEquals("", Utils.readTxtFile("log_ui.sh.ini"));
		assertTrue(new MyNewMsgCountWS().request(settings).contains("<login>"));
	}
}
