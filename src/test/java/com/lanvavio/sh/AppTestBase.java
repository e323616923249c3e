package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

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

	/** Waits until no worker thread of the class runs any more, as one whose looper is never quit would. */
	protected static void workersEnd(Class<?> cls) throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(f -> f.getClassName().startsWith(cls.getName() + "$")));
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

	/** An intent with the string extras given as name, value, name, value... */
	protected static Intent intent(String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** The activity started with the string extras (as its callers pass them), once it is set up. */
	protected static <T extends Activity> T open(Class<T> cls, String... extras) {
		return open(cls, intent(extras));
	}

	/** The page once its record is shown (its scroll box made visible). */
	protected static <T extends Activity> T shown(T page) throws InterruptedException {
		waitFor(() -> page.findViewById(R.id.scrollBox).getVisibility() == View.VISIBLE);
		return page;
	}

	/** The screen of class cls that the activity started, set up. */
	protected static <T extends Activity> T next(Activity a, Class<T> cls) {
		return open(cls, started(a, cls));
	}

	/** Asserts the sub-screen started the form again and finishes; the form's intent. */
	protected static Intent back(Activity sub, Class<?> form) {
		Intent intent = started(sub, form);
		assertTrue(sub.isFinishing());
		return intent;
	}

	protected static View dialog(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Taps the view, then confirms in the delete dialog it shows. */
	protected static void confirmDelete(View v) {
		v.performClick();
		dialog(R.id.delConfirm).performClick();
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

	/** A touch on the screen moving from x = from to x = to (a tap where they are equal). */
	protected static void swipe(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		if (from != to) {
			a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		}
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0));
	}

	/** On a location screen, once it shows the country: picks the province and the city. */
	protected static void pickPlace(Activity loc, String province, String city) throws Exception {
		waitFor(() -> "中国".equals(text(loc, R.id.bizCountryInp)));
		click(loc, R.id.bizProvInp);
		pick(province);
		click(loc, R.id.bizCityInp);
		pick(city);
	}

	/** The search hint screen (of products or of posts), with its top searches listed. */
	protected static <T extends Activity> T hint(Class<T> cls) throws Exception {
		T hint = open(cls);
		waitFor(() -> ((GridView) hint.findViewById(R.id.topSearchesBox)).getAdapter() != null);
		return hint;
	}

	/** The keywords of the hint screen's top searches grid. */
	protected static List<String> topSearches(Activity hint) {
		GridView grid = hint.findViewById(R.id.topSearchesBox);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
		}
		return out;
	}

	/** The results screen for the intent, with its first page listed. */
	protected static <T extends Activity> T results(Class<T> cls, Intent intent) throws Exception {
		T search = open(cls, intent);
		waitFor(() -> search.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		return search;
	}

	/**
	 * Searches the keyword typed with blanks around it on the hint screen, then again on its people tab;
	 * the texts of the results screen the first search started, its first page listed.
	 */
	protected static List<String> typedSearch(Activity hint, Class<? extends Activity> results, String keyword) throws Exception {
		type(hint, R.id.searchInp, " " + keyword + " ");
		click(hint, R.id.searchBtnBox);
		Intent intent = started(hint, results);
		assertEquals(keyword, intent.getStringExtra("k"));
		List<String> shown = texts(results(results, intent).findViewById(android.R.id.list));
		click(hint, R.id.tabPeople);
		click(hint, R.id.searchBtnBox);
		assertEquals(keyword, started(hint, MembersActivity.class).getStringExtra("k"));
		return shown;
	}

	/** On an item page whose replies run one past the first page, the last marked mark + 0: "more" lists it after the first page. */
	protected static void assertMoreRepliesLoad(Activity page, String mark) throws Exception {
		ViewGroup list = page.findViewById(R.id.commentListBox);
		assertEquals(LesConst.TOP_15, list.getChildCount());
		assertFalse(texts(list).contains(mark + 0));
		click(page, R.id.moreComments);
		waitFor(() -> texts(list).contains(mark + 0));
		assertEquals(mark + 0, texts(list.getChildAt(LesConst.TOP_15)).get(1));
	}

	/** Posts the reply through the item page's reply box and waits until its list shows it. */
	protected static void postReply(Activity page, String reply) throws Exception {
		type(page, R.id.replyInp, reply);
		click(page, R.id.postReply);
		waitFor(() -> texts(page.findViewById(R.id.commentListBox)).contains(reply));
	}

	/** Removes the item page's first listed reply, which must be this one, on confirm and waits until the list drops it. */
	protected static void removeFirstReply(Activity page, String reply) throws Exception {
		ViewGroup list = page.findViewById(R.id.commentListBox);
		assertTrue(texts(list.getChildAt(0)).contains(reply));
		confirmDelete(list.getChildAt(0).findViewById(R.id.delComment));
		waitFor(() -> !texts(list).contains(reply));
	}

	/** Follows the item page's poster, asserts the page opened again shows it, then unfollows. */
	protected static void followThenUnfollow(Activity page, Callable<Activity> again) throws Exception {
		click(page, R.id.followBtn);
		waitFor(() -> text(page, R.id.followBtn).equals(page.getString(R.string.follow_added)));
		assertEquals(page.getString(R.string.follow_added), text(again.call(), R.id.followBtn));
		click(page, R.id.followBtn);
		waitFor(() -> text(page, R.id.followBtn).equals(page.getString(R.string.add_follow)));
	}

	/** Flags the item page with the second reason and waits until it says the flag is posted. */
	protected static void flag(Activity page) throws Exception {
		click(page, R.id.proFlag);
		dialog(R.id.opt2).performClick();
		waitFor(() -> page.getString(R.string.flag_posted).equals(lastToast()));
	}

	/** The photo gallery of an item with two photos, opened at photo start as the item page opens it, its photos shown. */
	protected static Activity gallery(Class<? extends Activity> cls, String proId, int start) throws Exception {
		Activity g = open(cls, "pro_id", proId, "start", "" + start);
		ViewFlipper photos = g.findViewById(R.id.viewPager);
		waitFor(() -> photos.getChildCount() == 2);
		return g;
	}

	/** Picks the option at pos from the gallery's options popup. */
	protected static void option(Activity g, int pos) {
		click(g, R.id.opPicOptsBox);
		ListView opts = shadowOf(g.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOptItems);
		opts.performItemClick(opts.getAdapter().getView(pos, null, opts), pos, pos);
	}

	/** Asserts the gallery's options popup labels each row with its own option, also a row that the list hands back for reuse. */
	protected static void assertMenuLabels(Activity g) {
		click(g, R.id.opPicOptsBox);
		ListView opts = shadowOf(g.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOptItems);
		String[] labels = g.getResources().getStringArray(R.array.pic_settings_items);
		View row = null;
		for (int i = 0; i < labels.length; i++) {
			row = opts.getAdapter().getView(i, row, opts);
			assertEquals(g.getClass().getName(), labels[i], text(row, R.id.popupOptItem));
		}
	}

	/** Asserts the gallery, opened at the second of its two photos (at address second), shows it and flips to the first and back. */
	protected static void assertFlips(Activity g, String second) {
		ViewFlipper photos = g.findViewById(R.id.viewPager);
		assertEquals(g.getClass().getSimpleName(), "2 / 2", text(g, R.id.pageTitle));
		assertEquals(1, photos.getDisplayedChild());
		assertEquals(second, photos.getChildAt(1).getTag());
		swipe(g, 300, 20);
		assertEquals("1 / 2", text(g, R.id.pageTitle));
		assertEquals(0, photos.getDisplayedChild());
		swipe(g, 20, 300);
		assertEquals("2 / 2", text(g, R.id.pageTitle));
	}

	/** Asserts the gallery's share option hands the shown photo's file to a chooser. */
	protected static void assertSharesThePhoto(Activity g) throws Exception {
		option(g, 0);
		waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(g).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertTrue(new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7)).length() > 0);
	}

	/** Asserts the gallery's save option, on the photo first shown, saves it into the album that its message names. */
	protected static void assertSavesThePhoto(Activity g) throws Exception {
		waitFor(() -> g.findViewById(R.id.viewPager).getWidth() > 0);
		ShadowToast.reset();
		// The album path is fixed when the gallery class loads, in the storage of the test that loaded it first.
		long asked = System.currentTimeMillis() / 1000 * 1000;
		option(g, 1);
		waitFor(() -> String.valueOf(lastToast()).startsWith("图片已保存到"));
		assertTrue(new File(lastToast().substring(6)).listFiles(f -> f.lastModified() >= asked && f.length() > 0).length > 0);
	}

	/** Asserts the gallery's favourite option asks for a login signed out and favourites the photo once the user is signed in. */
	protected static void assertFavouritesOnceSignedIn(Class<? extends Activity> cls, String proId, String user, String password) throws Exception {
		AppConst.userState = new UserState();
		Activity out = gallery(cls, proId, 0);
		option(out, 2);
		started(out, LoginActivity.class);
		signIn(user, password);
		ShadowToast.reset();
		option(gallery(cls, proId, 1), 2);
		waitFor(() -> "收藏成功".equals(lastToast()));
	}

	/** The video gallery playing the video at address, asserted to count down its time once prepared. */
	protected static <T extends Activity> ActivityController<T> playing(Class<T> cls, String address) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent().putExtra("video_url", address)).setup();
		ShadowVideoView video = shadowOf((VideoView) c.get().findViewById(R.id.bigVideo));
		assertEquals(address, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.setDuration(65000);
		video.getOnPreparedListener().onPrepared(null);
		TextView tip = c.get().findViewById(R.id.tipText);
		assertEquals(View.VISIBLE, tip.getVisibility());
		waitFor(() -> tip.getText().toString().equals(Utils.getTimeText(63000)));
		return c;
	}

	/**
	 * On the folder screen of the three photos, while photos (the form's list) has room for two more: taps the third,
	 * the first and the second, asserts the last is refused, finishes, and asserts the two joined photos in that order.
	 */
	protected static void assertPicksUpTo(Activity folderPage, List<String> folder, List<String> photos, int max) {
		GridView grid = laidOut(folderPage.findViewById(R.id.child_grid));
		for (int i : new int[] {2, 0, 1}) {
			grid.getChildAt(i).findViewById(R.id.unpickedBtn).performClick();
		}
		assertEquals("图片数量已达上限", lastToast());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.unpickedBtn).getVisibility());
		click(folderPage, R.id.finishBtn);
		assertEquals(max, photos.size());
		assertEquals(List.of(folder.get(2), folder.get(0)), photos.subList(photos.size() - 2, photos.size()));
	}
}
