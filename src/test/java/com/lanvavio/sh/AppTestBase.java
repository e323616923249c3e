package com.lanvavio.sh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.LoginWS;
import com.lanvavio.sh.webservice.endpoint.SignUpByUserNameWS;
import com.lanvavio.state.UserState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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

	/** Signs up a new user through the app's SignUpByUserNameWS and signs in as him; his name. */
	protected static String newUser() {
		String name = "u" + Long.toString(System.nanoTime(), 36);
		new SignUpByUserNameWS().request(null, name, "pw_123456", null, null, null);
		signIn(name, "pw_123456");
		return name;
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The grid laid out tall enough that it makes its cells. */
	protected static GridView laidOut(GridView grid) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 2000);
		return grid;
	}

	/** A picture saved on the device as a camera app saves it (listed in the MediaStore, a small PNG in shared storage); its path. */
	protected static String photo(String dir, String name) throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.nanoTime());
		Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		String path;
		try (Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	/** The next activity the screen started, which must be of class cls. */
	protected static Intent started(Activity a, Class<?> cls) {
		Intent next = shadowOf(a).getNextStartedActivity();
		if (!cls.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " but was " + next.getComponent().getClassName());
		}
		return next;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The activity of tab index, as the tab host would start it. */
	protected static Activity openTab(int index) {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tab" + index)).getContentAsIntent();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Every text under the view, all rows of its lists included. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof ListView) {
			// Laid out tall enough that the list makes every row itself.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 20000);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A reply as the app's MsgWrapper reads it, with the reply's so under "so". */
	protected static Bundle reply(String text) {
		Message msg = new Message();
		MsgWrapper.wrap(text, msg);
		msg.getData().putInt("so", msg.what);
		return msg.getData();
	}

	/** Taps the row of a shown picker dialog once it shows text (the first view with a click listener around it). */
	protected static void pick(String text) throws Exception {
		waitFor(() -> inDialog(text) != null);
		View v = inDialog(text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The view showing text in a shown dialog, or null. */
	protected static View inDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
