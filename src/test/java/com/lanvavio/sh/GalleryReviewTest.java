package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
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

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The product photo and video galleries and the product reviews: list, one review, writing one. */
@RunWith(RobolectricTestRunner.class)
public class GalleryReviewTest extends AppTestBase {
	private static final List<Class<? extends Activity>> GALLERIES = Arrays.asList(ProductPhotoGalleryActivity.class, ItemPhotosGalleryActivity.class);

	/** The activity started with the given string extras (as its callers pass them), once it is set up. */
	private static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The gallery of product 1 (two photos) opened at photo start, as ProductActivity opens it, with its photos shown. */
	private static Activity gallery(Class<? extends Activity> cls, int start) throws Exception {
		Activity g = open(cls, "pro_id", "1", "start", "" + start);
		ViewFlipper photos = g.findViewById(R.id.viewPager);
		waitFor(() -> photos.getChildCount() == 2);
		return g;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.pageTitle)).getText().toString();
	}

	/** A quick swipe across the screen, from right to left (next photo) or left to right. */
	private static void fling(Activity a, boolean next) {
		long t = SystemClock.uptimeMillis();
		float from = next ? 300 : 20, to = next ? 20 : 300;
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0));
	}

	private static void tap(Activity a) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** Picks the option at pos from the gallery's options popup. */
	private static void option(Activity g, int pos) {
		g.findViewById(R.id.opPicOptsBox).performClick();
		ListView opts = shadowOf(g.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOptItems);
		opts.performItemClick(opts.getAdapter().getView(pos, null, opts), pos, pos);
	}

	@Test
	public void galleriesOpenAtTheTappedPhotoAndFlipThroughThem() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 1);
			ViewFlipper photos = g.findViewById(R.id.viewPager);
			assertEquals(cls.getSimpleName(), "2 / 2", title(g));
			assertEquals(1, photos.getDisplayedChild());
			assertEquals(LesConst.WEBSITE_ROOT + "upload/p/1b.jpg", photos.getChildAt(1).getTag());
			fling(g, true);
			assertEquals("1 / 2", title(g));
			assertEquals(0, photos.getDisplayedChild());
			fling(g, false);
			assertEquals("2 / 2", title(g));
		}
	}

	@Test
	public void productGalleryTapShowsThePhotoFullScreen() throws Exception {
		Activity g = gallery(ProductPhotoGalleryActivity.class, 0);
		tap(g);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.screenPhoto) != null);
	}

	@Test
	public void itemGalleryTapHidesTheTitleBar() throws Exception {
		Activity g = gallery(ItemPhotosGalleryActivity.class, 0);
		View banner = g.findViewById(R.id.bannerBox);
		tap(g);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void galleriesShareTheShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 1);
			option(g, 0);
			waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
			Intent chooser = shadowOf(g).getNextStartedActivity();
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("image/*", share.getType());
			assertTrue(new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7)).length() > 0);
		}
	}

	@Test
	public void galleriesSaveAShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 0);
			waitFor(() -> g.findViewById(R.id.viewPager).getWidth() > 0);
			// Round to the first photo again, which has been drawn: the one saved is the shown one as last drawn.
			fling(g, true);
			fling(g, true);
			File album = new File(Environment.getExternalStorageDirectory() + "/sh/download/sh/");
			for (File f : album.exists() ? album.listFiles() : new File[0]) {
				f.delete();
			}
			option(g, 1);
			waitFor(() -> album.exists() && album.list().length > 0 && String.valueOf(lastToast()).startsWith("图片已保存到"));
		}
	}

	@Test
	public void galleriesFavouriteThePhotoOnceSignedIn() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			signedOut();
			Activity out = gallery(cls, 0);
			option(out, 2);
			assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

			signIn("zhangsan", "zs123456");
			Activity g = gallery(cls, 1);
			option(g, 2);
			waitFor(() -> "收藏成功".equals(lastToast()));
		}
	}

	@Test
	public void videoGalleryPlaysTheProductVideoAndCountsDown() throws Exception {
		String address = LesConst.WEBSITE_ROOT + "upload/v/3.mp4";
		ActivityController<ItemVideoGalleryActivity> c = Robolectric.buildActivity(ItemVideoGalleryActivity.class,
				new Intent().putExtra("video_url", address)).setup();
		ItemVideoGalleryActivity v = c.get();
		ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.bigVideo));
		assertEquals(address, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		video.setDuration(65000);
		video.getOnPreparedListener().onPrepared(null);
		TextView tip = v.findViewById(R.id.tipText);
		assertEquals(View.VISIBLE, tip.getVisibility());
		waitFor(() -> tip.getText().toString().equals(Utils.getTimeText(63000)));
		c.destroy();
	}

	@Test
	public void videoGalleryRemovesTheVideoBeingAddedAfterConfirming() throws Exception {
		AppConst.proEditState.getVideos().add(new MyVideoBean("/sdcard/DCIM/v.mp4", 5000));
		ItemVideoGalleryActivity v = open(ItemVideoGalleryActivity.class, "video_url", "/sdcard/DCIM/v.mp4");
		v.findViewById(R.id.delVideoBox).performClick();
		assertEquals("确定要删除这个视频吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pageTitle)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		assertTrue(AppConst.proEditState.getVideos().isEmpty());
		assertEquals(AddProductActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		assertTrue(v.isFinishing());
	}

	@Test
	public void reviewsListShowsTheProductsReviewsNewestFirstAndOpensOne() throws Exception {
		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "1", "pro_name", "九成新 iPhone 12 128G");
		assertEquals("九成新 iPhone 12 128G的评价", title(r));
		ListView list = r.getListView();
		waitFor(() -> list.getAdapter() != null);
		List<String> shown = texts(list);
		assertTrue(shown.indexOf("电池比描述的略差，总体满意。") < shown.indexOf("手机成色和描述一致，卖家发货很快。"));
		assertTrue(shown.containsAll(Arrays.asList("王五", "李四", "2024-05-04 16:30")));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(ProductReviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("review_id"));
	}

	@Test
	public void reviewsListLoadsTheNextPageAtItsEnd() throws Exception {
		signIn("wangwu", "ww123456");
		String mark = " " + System.nanoTime();
		for (int i = 0; i < LesConst.DEFAULT_LIST_SIZE + 1; i++) {
			new WriteAReviewWS().request(null, 9, "3", "第" + i + "条评价，阅读器不错" + mark, "pro");
		}
		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "9", "pro_name", "旧款 Kindle 阅读器");
		ListView list = r.getListView();
		waitFor(() -> list.getAdapter() != null);
		texts(list);
		assertEquals(LesConst.DEFAULT_LIST_SIZE, list.getAdapter().getCount() - 1);
		r.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getAdapter().getCount() - 1 > LesConst.DEFAULT_LIST_SIZE);
		assertTrue(texts(list).contains("第0条评价，阅读器不错" + mark));
	}

	@Test
	public void oneReviewShowsItsReviewerTimeAndText() throws Exception {
		ProductReviewActivity r = open(ProductReviewActivity.class, "review_id", "1", "ref", "pro");
		TextView text = r.findViewById(R.id.reviewText);
		waitFor(() -> text.getText().length() > 0);
		assertEquals("手机成色和描述一致，卖家发货很快。", text.getText().toString());
		assertEquals("李四", ((TextView) r.findViewById(R.id.reviewerName)).getText().toString());
		assertEquals("2024-05-03 10:00", ((TextView) r.findViewById(R.id.reviewTime)).getText().toString());
	}

	@Test
	public void writeAReviewPostsItAndTheListShowsIt() throws Exception {
		signIn("zhangsan", "zs123456");
		String text = "书架很结实，卖家人很好 " + System.nanoTime();
		WriteAReviewActivity w = open(WriteAReviewActivity.class, "pro_id", "22", "pro_name", "五层书架", "review_type", "pro");
		w.findViewById(R.id.reviewRatingGreyBtn4).performClick();
		assertEquals("满意", ((TextView) w.findViewById(R.id.ratingTip)).getText().toString());
		((EditText) w.findViewById(R.id.reviewInp)).setText(text);
		w.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		assertEquals("发布成功", lastToast());
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName() + " 22", next.getComponent().getClassName() + " " + next.getStringExtra("pro_id"));

		ProductReviewsActivity r = open(ProductReviewsActivity.class, "pro_id", "22", "pro_name", "五层书架");
		waitFor(() -> r.getListView().getAdapter() != null);
		assertTrue(texts(r.getListView()).contains(text));
	}

	@Test
	public void writeAReviewAsksForStarsEnoughTextAndALogin() throws Exception {
		new LogoutWS().request();
		WriteAReviewActivity w = open(WriteAReviewActivity.class, "pro_id", "22", "pro_name", "五层书架", "review_type", "pro");
		w.findViewById(R.id.finishBtn).performClick();
		assertEquals("请选择评分", lastToast());
		w.findViewById(R.id.reviewRatingGreyBtn5).performClick();
		((EditText) w.findViewById(R.id.reviewInp)).setText("很好");
		w.findViewById(R.id.finishBtn).performClick();
		assertEquals("评论不能少于10个字符", lastToast());

		((EditText) w.findViewById(R.id.reviewInp)).setText("没有登录也想写一条评价");
		w.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}
}
