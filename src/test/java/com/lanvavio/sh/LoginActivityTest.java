/*
 * Drives the login screen under Robolectric. Each test builds a fresh LoginActivity, fills its
 * user-name and password fields and taps a button. It then checks which screen was started, which
 * toast was shown and what the shared login state in AppConst.userState holds. Logins that reach
 * the server are checked after waiting on a condition, while local password checks and the two
 * third-party sign-in buttons are checked directly after the click.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanvavio.app.constant.AppConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	/**
	 * Builds the activity through its whole lifecycle with setup() so its views exist before the
	 * fields are filled; the caller still has to press a button.
	 */
	private LoginActivity open(String userName, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.userNameInp)).setText(userName);
		((EditText) activity.findViewById(R.id.passInp)).setText(password);
		return activity;
	}

	@Test
	public void seededUserLogsInAndLandsOnTheTabs() throws Exception {
		LoginActivity activity = open("zhangsan", "zs123456");
		activity.findViewById(R.id.submitBtn).performClick();
		// The login reply arrives after the click returns, so the test waits until a started
		// activity is queued; getNextStartedActivity then takes it off the queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(AppConst.userState.isLoggedIn());
		// The seeded account has id 1, so any other id means the state was filled from a different
		// account.
		assertEquals(1L, AppConst.userState.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity activity = open("zhangsan", "wrong123");
		activity.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(AppConst.userState.isLoggedIn());
	}

	@Test
	public void invalidPasswordIsRefusedBeforeAnyRequest() {
		// An empty password, a three-character one and one with a space each get the local error
		// toast, which is read right after the click without waiting.
		for (String password : new String[] {"", "abc", "has space1"}) {
			LoginActivity activity = open("zhangsan", password);
			activity.findViewById(R.id.submitBtn).performClick();
			assertEquals("用户名/邮箱或密码错误", lastToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void qqAndWeiboSignInEndNotSignedIn() {
		LoginActivity activity = open("", "");
		activity.findViewById(R.id.qqBtn).performClick();
		// The first button's toast is read only after the main looper has run its queued work; the
		// second button's toast is read directly.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("操作已取消", lastToast());
		activity.findViewById(R.id.weiboBtn).performClick();
		assertEquals("微博授权取消", lastToast());
		assertFalse(AppConst.userState.isLoggedIn());
	}
}
