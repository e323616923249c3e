/*
 * Checks the two photo galleries, the video gallery and the product review screens, using the base
 * class helpers such as gallery, assertFlips, playing and swipe. Each test that applies to both
 * photo galleries loops over GALLERIES, so its assertion runs once per class. The review tests
 * read the seeded reviews of product 1 and write new ones through WriteAReviewWS or
 * WriteAReviewActivity. Each written text carries a System.nanoTime mark, so it can be told apart
 * from reviews left by earlier runs.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ItemPhotosGalleryActivity;
import com.lanvavio.sh.product.ItemVideoGalleryActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.ProductPhotoGalleryActivity;
import com.lanvavio.sh.product.ProductReviewActivity;
import com.lanvavio.sh.product.ProductReviewsActivity;
import com.lanvavio.sh.product.WriteAReviewActivity;
import com.lanvavio.sh.webservice.endpoint.WriteAReviewWS;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.util.MyVideoBean;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The product photo and video galleries and the product reviews: list, one review, writing one. */
@RunWith(RobolectricTestRunner.class)
public class GalleryReviewTest extends AppTestBase {
	/**
	 * Both photo gallery classes go through every loop below.
	 */
	private static final List<Class<? extends Activity>> GALLERIES = Arrays.asList(ProductPhotoGalleryActivity.class, ItemPhotosGalleryActivity.class);

	/** The gallery of product 1 (two photos) opened at photo start, as ProductActivity opens it, with its photos shown. */
	private static Activity gallery(Class<? extends Activity> cls, int start) throws Exception {
		// Uses the base class overload with product id 1.
		return gallery(cls, "1", start);
	}

	@Test
	public void galleriesOpenAtTheTappedPhotoAndFlipThroughThem() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			// Opened at index 1, each gallery is checked against 1b.jpg, the photo at that index.
			assertFlips(gallery(cls, 1), LesConst.WEBSITE_ROOT + "upload/p/1b.jpg");
		}
	}

	@Test
	public void productGalleryTapShowsThePhotoFullScreen() throws Exception {
		// On this gallery the tap opens a dialog that holds the full-screen photo view.
		swipe(gallery(ProductPhotoGalleryActivity.class, 0), 100, 100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialog(R.id.screenPhoto) != null);
	}

	@Test
	public void itemGalleryTapHidesTheTitleBar() throws Exception {
		Activity g = gallery(ItemPhotosGalleryActivity.class, 0);
		swipe(g, 100, 100);
		// On this gallery the same tap hides the title bar but keeps its space.
		assertEquals(View.INVISIBLE, g.findViewById(R.id.bannerBox).getVisibility());
	}

	@Test
	public void galleriesShareTheShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			assertSharesThePhoto(gallery(cls, 1));
		}
	}

	@Test
	public void galleryMenusShowEachOptionsOwnLabel() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			assertMenuLabels(gallery(cls, 0));
		}
	}

	@Test
	public void galleriesSaveAShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			assertSavesThePhoto(gallery(cls, 0));
		}
	}

	@Test
	public void galleriesFavouriteThePhotoOnceSignedIn() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			assertFavouritesOnceSignedIn(cls, "1", "zhangsan", "zs123456");
		}
	}

	@Test
	public void videoGalleryPlaysTheProductVideoAndCountsDown() throws Exception {
		playing(ItemVideoGalleryActivity.class, LesConst.WEBSITE_ROOT + "upload/v/3.mp4").destroy();
	}

	@Test
	public void videoGalleryRemovesTheVideoBeingAddedAfterConfirming() throws Exception {
		// A video is added to the shared edit state under the same path the gallery is opened
		// with. Confirming the delete must leave that list empty.
		AppConst.proEditState.getVideos().add(new MyVideoBean("/sdcard/DCIM/v.mp4", 5000));
		ItemVideoGalleryActivity v = open(ItemVideoGalleryActivity.class, "video_url", "/sdcard/DCIM/v.mp4");
		v.findViewById(R.id.delVideoBox).performClick();
		assertEquals("确定要删除这个视频吗？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pageTitle));
		dialog(R.id.delConfirm).performClick();
		assertTrue(AppConst.proEditState.getVideos().isEmpty());
		// After the delete the gallery returns to AddProductActivity.
		back(v, AddProductActivity.class);
	}

	@Test
	public void reviewsListShowsTheProductsReviewsNewestFirstAndOpensOne() throws Exception {
		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "1", "pro_name", "九成新 iPhone 12 128G");
		assertEquals("九成新 iPhone 12 128G的评价", text(r, R.id.pageTitle));
		ListView list = r.getListView();
		waitFor(() -> list.getAdapter() != null);
		List<String> shown = texts(list);
		// Newest first: the text of the newer seeded review must come before the text of the older
		// one.
		assertTrue(shown.indexOf("电池比描述的略差，总体满意。") < shown.indexOf("手机成色和描述一致，卖家发货很快。"));
		assertTrue(shown.containsAll(Arrays.asList("王五", "李四", "2024-05-04 16:30")));

		// The first row is the newest review, which has id 2.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("2", started(r, ProductReviewActivity.class).getStringExtra("review_id"));
	}

	@Test
	public void reviewsListLoadsTheNextPageAtItsEnd() throws Exception {
		signIn("wangwu", "ww123456");
		String mark = " " + System.nanoTime();
		// DEFAULT_LIST_SIZE + 1 new reviews guarantee at least one spills onto a second page.
		for (int i = 0; i < LesConst.DEFAULT_LIST_SIZE + 1; i++) {
			new WriteAReviewWS().request(null, 9, "3", "第" + i + "条评价，阅读器不错" + mark, "pro");
		}
		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "9", "pro_name", "旧款 Kindle 阅读器");
		ListView list = r.getListView();
		waitFor(() -> list.getAdapter() != null);
		texts(list);
		// The assertion counts one adapter row as not being a review, so a full first page gives
		// DEFAULT_LIST_SIZE + 1 rows.
		assertEquals(LesConst.DEFAULT_LIST_SIZE, list.getAdapter().getCount() - 1);
		// Reporting the scroll as idle at the list's end starts the next page, and the wait is for
		// the count to pass one page.
		r.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getAdapter().getCount() - 1 > LesConst.DEFAULT_LIST_SIZE);
		// Review 0 was written first, so with newest first it can only appear once the second page
		// is loaded.
		assertTrue(texts(list).contains("第0条评价，阅读器不错" + mark));
	}

	@Test
	public void oneReviewShowsItsReviewerTimeAndText() throws Exception {
		ProductReviewActivity r = open(ProductReviewActivity.class, "review_id", "1", "ref", "pro");
		TextView text = r.findViewById(R.id.reviewText);
		waitFor(() -> text.getText().length() > 0);
		assertEquals("手机成色和描述一致，卖家发货很快。", text.getText().toString());
		assertEquals("李四", ((TextView) r.findViewById(R.id.reviewerName)).getText().toString());
		// The reviewer name and time come from the seeded review 1.
		assertEquals("2024-05-03 10:00", ((TextView) r.findViewById(R.id.reviewTime)).getText().toString());
	}

	@Test
	public void writeAReviewPostsItAndTheListShowsIt() throws Exception {
		signIn("zhangsan", "zs123456");
		String text = "书架很结实，卖家人很好 " + System.nanoTime();
		WriteAReviewActivity w = open(WriteAReviewActivity.class, "pro_id", "22", "pro_name", "五层书架", "review_type", "pro");
		// Tapping the fourth grey star sets the rating, and the tip label shows the text for that
		// rating.
		w.findViewById(R.id.reviewRatingGreyBtn4).performClick();
		assertEquals("满意", ((TextView) w.findViewById(R.id.ratingTip)).getText().toString());
		((EditText) w.findViewById(R.id.reviewInp)).setText(text);
		w.findViewById(R.id.finishBtn).performClick();
		// Posting ends by starting the product page, so the test waits for a started activity
		// before reading the toast.
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		assertEquals("发布成功", lastToast());
		assertEquals("22", started(w, ProductActivity.class).getStringExtra("pro_id"));

		// Reopening the reviews list shows that the server stored the new review.
		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "22", "pro_name", "五层书架");
		waitFor(() -> r.getListView().getAdapter() != null);
		assertTrue(texts(r.getListView()).contains(text));
	}

	@Test
	public void writeAReviewAsksForStarsEnoughTextAndALogin() throws Exception {
		// Signing out first means the third attempt, which passes both form checks, is sent to
		// login.
		new LogoutWS().request();
		WriteAReviewActivity w = open(WriteAReviewActivity.class, "pro_id", "22", "pro_name", "五层书架", "review_type", "pro");
		w.findViewById(R.id.finishBtn).performClick();
		assertEquals("请选择评分", lastToast());
		w.findViewById(R.id.reviewRatingGreyBtn5).performClick();
		((EditText) w.findViewById(R.id.reviewInp)).setText("很好");
		w.findViewById(R.id.finishBtn).performClick();
		// The two-character text is under the 10-character minimum that the toast names.
		assertEquals("评论不能少于10个字符", lastToast());

		((EditText) w.findViewById(R.id.reviewInp)).setText("没有登录也想写一条评价");
		w.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		started(w, LoginActivity.class);
	}
}
