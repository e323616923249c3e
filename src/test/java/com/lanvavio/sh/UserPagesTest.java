/*
 * Checks a user's pages against the stub server: the profile page with the user's products and a
 * follow button, the shop it opens, the full product list, the reviews, the photo gallery and the
 * message dialog. Each page is built by open with the user id and an optional name as extras. Each
 * test then waits for the data the page loads after setup. Tests that write to the server put
 * nanoTime into their text, so their own entry is told apart from those of other tests and runs.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.app.Dialog;
import android.widget.EditText;

import com.lanvavio.sh.profile.MyMsgsActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanvavio.sh.user.ProductListActivity;
import com.lanvavio.sh.webservice.endpoint.WriteAReviewWS;
import com.lanvavio.sh.user.ReviewListActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.user.UserPhotosGalleryActivity;
import com.lanvavio.sh.user.UserShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user's pages: the profile with its products and follow button, the shop, all products, reviews and photos. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest extends AppTestBase {

	private static <T extends Activity> T open(Class<T> type, String userId, String userName) {
		// A null userName still puts the user_name key, holding null.
		Intent i = new Intent().putExtra("user_id", userId).putExtra("user_name", userName);
		return Robolectric.buildActivity(type, i).setup().get();
	}

	@Test
	public void userHomeShowsProfileAndProductsAndTogglesFollow() throws Exception {
		signIn("zhangsan", "zs123456");
		UserHomeActivity home = open(UserHomeActivity.class, "2", null);
		TextView follow = home.findViewById(R.id.followBtn);
		waitFor(() -> texts(home.getListView()).contains("ThinkPad X1 Carbon 2021"));
		assertEquals("李四", ((TextView) home.findViewById(R.id.userName)).getText().toString());
		// The check compares against the text before the click rather than fixed labels, and the
		// second click returns the follow state to where it was for other tests.
		String before = follow.getText().toString();
		follow.performClick();
		waitFor(() -> !follow.getText().toString().equals(before));
		follow.performClick();
		// Waiting for the original text again confirms the server accepted the second toggle as
		// well.
		waitFor(() -> follow.getText().toString().equals(before));
	}

	@Test
	public void userHomeOpensTheUsersShop() throws Exception {
		UserHomeActivity home = open(UserHomeActivity.class, "2", null);
		waitFor(() -> "李四".equals(((TextView) home.findViewById(R.id.userName)).getText().toString()));
		home.findViewById(R.id.viewShopBtn).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserShopActivity.class.getName(), next.getComponent().getClassName());
		// The shop is built from the intent the profile page started, so it receives exactly the
		// extras that page gave.
		UserShopActivity shop = Robolectric.buildActivity(UserShopActivity.class, next).setup().get();
		waitFor(() -> texts(shop.findViewById(R.id.resultListBox)).contains("ThinkPad X1 Carbon 2021"));
		assertEquals("小李数码", ((TextView) shop.findViewById(R.id.userName)).getText().toString());
	}

	@Test
	public void productListShowsTheUsersProducts() throws Exception {
		ProductListActivity list = open(ProductListActivity.class, "1", "张三");
		waitFor(() -> texts(list.getListView()).contains("九成新 iPhone 12 128G"));
		// The title must start with a count of digits followed by 个.
		assertTrue(((TextView) list.findViewById(R.id.pageTitle)).getText().toString().matches("\\d+个.*"));
	}

	@Test
	public void reviewListShowsTheUsersReviews() throws Exception {
		signIn("lisi", "ls123456");
		String text = "成色不错 " + System.nanoTime();
		// The review is written straight through the web service, with a null context, before the
		// list opens.
		new WriteAReviewWS().request(null, 2, "5", text, "pro");
		ReviewListActivity list = open(ReviewListActivity.class, "2", "李四");
		waitFor(() -> texts(list.findViewById(R.id.reviewListBox)).contains(text));
		assertTrue(texts(list.findViewById(R.id.reviewListBox)).contains("宜家实木书桌"));
	}

	@Test
	public void userPhotoOpensTheGalleryOfTheUsersPhotos() throws Exception {
		UserHomeActivity home = open(UserHomeActivity.class, "3", null);
		waitFor(() -> "王五".equals(((TextView) home.findViewById(R.id.userName)).getText().toString()));
		home.findViewById(R.id.userPhoto).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals("3", next.getStringExtra("user_id"));
		UserPhotosGalleryActivity gallery = Robolectric.buildActivity(UserPhotosGalleryActivity.class, next).setup().get();
		TextView counter = gallery.findViewById(R.id.picCounter);
		waitFor(() -> counter.getText().length() > 0);
		// Other tests may add photos of this user; the gallery opens on the first one.
		assertTrue(counter.getText().toString().startsWith("1 / "));
	}

	@Test
	public void messageWrittenOnAUsersPageReachesThatUser() throws Exception {
		signIn("zhangsan", "zs123456");
		UserHomeActivity home = open(UserHomeActivity.class, "3", null);
		waitFor(() -> "王五".equals(((TextView) home.findViewById(R.id.userName)).getText().toString()));
		home.findViewById(R.id.sendMsgBtn).performClick();
		// getLatestDialog here is the message dialog the click just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = "还在吗 " + System.nanoTime();
		((EditText) dialog.findViewById(R.id.msgInp)).setText(text);
		// Toasts are reset before sending, so a count above zero means this send has been
		// answered.
		ShadowToast.reset();
		dialog.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		// Signing in as the recipient shows the message landed in that user's inbox.
		signIn("wangwu", "ww123456");
		MyMsgsActivity inbox = open(MyMsgsActivity.class);
		waitFor(() -> texts(inbox.findViewById(R.id.resultListBox)).contains(text));
	}
}
