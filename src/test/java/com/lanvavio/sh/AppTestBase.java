package com.lanvavio.sh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.LoginWS;
import com.lanvavio.state.UserState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the stub server once on a free port and points the app at it before the app's classes
 * load; each test starts signed out.
 */
public abstract class AppTestBase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("lanvavio.server", "http://127.0.0.1:" + server.port());
		}
	}

	@Before
	public void signedOut() {
		AppConst.userState = new UserState();
	}

	/** Runs the main looper until the worker threads' replies have made the condition true. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Signs in through the app's LoginWS and keeps the user as LoginActivity does. */
	protected static void signIn(String userName, String password) {
		Message msg = new Message();
		MsgWrapper.wrap(new LoginWS().request(userName, password), msg);
		Bundle b = msg.getData();
		AppConst.userState.setLoggedIn(msg.what == LesConst.YES, Utils.toLongValue(b.getString("uid")), b.getString("uname"),
				b.getString("uphoto"), Utils.toIntValue(b.getString("hasuphoto")), b.getString("uphone"));
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
