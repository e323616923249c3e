package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.community.AddItemActivity;
import com.lanvavio.sh.community.EditItemPhotoGalleryActivity;
import com.lanvavio.sh.community.EditItemVideoGalleryActivity;
import com.lanvavio.sh.community.ItemPhotoGalleryActivity;
import com.lanvavio.sh.community.ItemPhotosGalleryActivity;
import com.lanvavio.sh.community.ItemVideoGalleryActivity;
import com.lanvavio.sh.community.PhotoUploadDirPhotosActivity;
import com.lanvavio.sh.community.PhotoUploadDirsActivity;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemPhotosWS;
import com.lanvavio.sh.webservice.endpoint.community.UpdateItemVideoWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.EditItemWS;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.util.MyVideoBean;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The community item galleries (photos, video) and picking or removing an item's photos and video. */
@RunWith(RobolectricTestRunner.class)
public class CommunityMediaTest extends AppTestBase {
	private static final List<Class<? extends Activity>> GALLERIES = Arrays.asList(ItemPhotoGalleryActivity.class, ItemPhotosGalleryActivity.class);
	private final CommunityItemEditState state = AppConst.communityItemEditState;

	@Before
	public void newItem() {
		state.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The gallery of item 31 (two photos) opened at photo start, as ItemActivity opens it, with its photos shown. */
	private static Activity gallery(Class<? extends Activity> cls, int start) throws Exception {
		Activity g = open(cls, new Intent().putExtra("pro_id", "31").putExtra("start", "" + start));
		ViewFlipper photos = g.findViewById(R.id.viewPager);
		waitFor(() -> photos.getChildCount() == 2);
		return g;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.pageTitle)).getText().toString();
	}

	private static void swipe(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		if (from != to) {
			a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		}
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0));
	}

	private static void option(Activity g, int pos) {
		g.findViewById(R.id.opPicOptsBox).performClick();
		ListView opts = shadowOf(g.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupOptItems);
		opts.performItemClick(opts.getAdapter().getView(pos, null, opts), pos, pos);
	}

	private static void confirmDelete(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
	}

	private static void backToAddItem(Activity a) {
		assertEquals(AddItemActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** A picture saved on the device as a camera app saves it; its file path. */
	private static String photo(String name) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			File f = new File(c.getString(0));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] {1});
			return f.getPath();
		}
	}

	/** The photos of the item on the server, as the app's ShowItemPhotosWS reads them. */
	private static List<String> serverPhotos(long itemId) throws Exception {
		Message msg = new Message();
		MsgWrapper.wrap(new ShowItemPhotosWS().request(RuntimeEnvironment.getApplication(), itemId, 0, LesConst.TOP_100), msg);
		JSONArray a = new JSONArray(msg.getData().getString("pro_photos"));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i).getString("url"));
		}
		return out;
	}

	@Test
	public void galleriesOpenAtTheTappedPhotoAndFlipThroughThem() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 1);
			ViewFlipper photos = g.findViewById(R.id.viewPager);
			assertEquals(cls.getSimpleName(), "2 / 2", title(g));
			assertEquals(1, photos.getDisplayedChild());
			assertEquals(LesConst.WEBSITE_ROOT + "upload/c/31b.jpg", photos.getChildAt(1).getTag());
			swipe(g, 300, 20);
			assertEquals("1 / 2", title(g));
			assertEquals(0, photos.getDisplayedChild());
			swipe(g, 20, 300);
			assertEquals("2 / 2", title(g));
		}
	}

	@Test
	public void tappingAPhotoShowsItFullScreenOrHidesTheTitleBar() throws Exception {
		Activity g = gallery(ItemPhotoGalleryActivity.class, 0);
		swipe(g, 100, 100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.screenPhoto) != null);
		Activity g2 = gallery(ItemPhotosGalleryActivity.class, 0);
		swipe(g2, 100, 100);
		assertEquals(View.INVISIBLE, g2.findViewById(R.id.bannerBox).getVisibility());
	}

	@Test
	public void galleriesShareTheShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 1);
			option(g, 0);
			waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
			Intent share = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7)).length() > 0);
		}
	}

	@Test
	public void galleriesSaveTheShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			Activity g = gallery(cls, 0);
			waitFor(() -> g.findViewById(R.id.viewPager).getWidth() > 0);
			swipe(g, 300, 20);
			swipe(g, 300, 20);
			File album = new File(Environment.getExternalStorageDirectory() + "/sh/download/sh/");
			for (File f : album.exists() ? album.listFiles() : new File[0]) {
				f.delete();
			}
			ShadowToast.reset();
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
			signIn("lisi", "ls123456");
			ShadowToast.reset();
			option(gallery(cls, 1), 2);
			waitFor(() -> "收藏成功".equals(lastToast()));
		}
	}

	@Test
	public void videoGalleryPlaysTheItemVideoAndRemovesTheOneBeingAdded() throws Exception {
		String address = LesConst.WEBSITE_ROOT + "upload/v/31.mp4";
		ActivityController<ItemVideoGalleryActivity> c = Robolectric.buildActivity(ItemVideoGalleryActivity.class,
				new Intent().putExtra("video_url", address)).setup();
		ItemVideoGalleryActivity v = c.get();
		ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.bigVideo));
		assertEquals(address, video.getVideoURIString());
		video.setDuration(65000);
		video.getOnPreparedListener().onPrepared(null);
		TextView tip = v.findViewById(R.id.tipText);
		waitFor(() -> tip.getText().toString().equals(Utils.getTimeText(63000)));

		state.getVideos().add(new MyVideoBean("/sdcard/DCIM/v.mp4", 5000));
		confirmDelete(v, R.id.delVideoBox);
		assertTrue(state.getVideos().isEmpty());
		backToAddItem(v);
		assertTrue(v.isFinishing());
		c.destroy();
	}

	@Test
	public void pickedPhotosJoinTheItemUpToTheMaximum() throws Exception {
		for (int i = 0; i < CommunityItemEditState.MAX_PHOTO_COUNT - 2; i++) {
			state.getProPhotos().add(photo("OLD_" + i + ".jpg"));
		}
		ArrayList<String> folder = new ArrayList<String>(Arrays.asList(photo("A.jpg"), photo("B.jpg"), photo("C.jpg")));
		PhotoUploadDirsActivity dirs = open(PhotoUploadDirsActivity.class, new Intent());
		ListView list = dirs.findViewById(R.id.dirList);
		texts(list);
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(dirs).getNextStartedActivity();
		assertEquals(PhotoUploadDirPhotosActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringArrayListExtra("data").containsAll(folder));

		PhotoUploadDirPhotosActivity p = open(PhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", folder));
		GridView grid = p.findViewById(R.id.child_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 2000);
		for (int i : new int[] {2, 0, 1}) {
			grid.getChildAt(i).findViewById(R.id.unpickedBtn).performClick();
		}
		assertEquals("图片数量已达上限", lastToast());
		p.findViewById(R.id.finishBtn).performClick();
		List<String> photos = state.getProPhotos();
		assertEquals(Arrays.asList(folder.get(2), folder.get(0)), photos.subList(photos.size() - 2, photos.size()));
		assertEquals(CommunityItemEditState.MAX_PHOTO_COUNT, photos.size());
		backToAddItem(p);
	}

	@Test
	public void removingALocalPhotoTakesItOffTheItem() throws Exception {
		String a = photo("L1.jpg"), b = photo("L2.jpg");
		state.getProPhotos().addAll(Arrays.asList(a, b));
		AddItemActivity add = open(AddItemActivity.class, new Intent());
		add.findViewById(R.id.itemPhoto2).performClick();
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(EditItemPhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("picTag"));
		EditItemPhotoGalleryActivity g = open(EditItemPhotoGalleryActivity.class, intent);
		assertEquals("2 / 2", title(g));
		confirmDelete(g, R.id.delPicBox);
		assertEquals(Arrays.asList(a), state.getProPhotos());
		backToAddItem(g);
	}

	@Test
	public void removingAnUploadedPhotoRemovesItOnTheServerForItsOwnerOnly() throws Exception {
		List<String> before = serverPhotos(32);
		int last = before.size() - 1;
		List<String> urls = new ArrayList<String>();
		for (String u : before) {
			urls.add(LesConst.WEBSITE_ROOT + u);
		}
		state.setProPhotosUploaded(urls);
		EditItemPhotoGalleryActivity g = open(EditItemPhotoGalleryActivity.class,
				new Intent().putExtra("proId", "32").putExtra("picTag", urls.get(last) + "," + last));
		signIn("lisi", "ls123456");
		confirmDelete(g, R.id.delPicBox);
		waitFor(() -> "发送失败，请稍后再试".equals(lastToast()));
		assertEquals(before, serverPhotos(32));
		signIn("zhangsan", "zs123456");
		confirmDelete(g, R.id.delPicBox);
		waitFor(() -> state.getProPhotosUploaded().size() == last);
		assertEquals(before.subList(0, last), serverPhotos(32));
		backToAddItem(g);
	}

	@Test
	public void removingTheLocalVideoTakesItOffTheItem() throws Exception {
		state.getVideos().add(new MyVideoBean("/sdcard/DCIM/Camera/VID.mp4", 5000));
		AddItemActivity add = open(AddItemActivity.class, new Intent());
		add.findViewById(R.id.videoItem).performClick();
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(EditItemVideoGalleryActivity.class.getName(), intent.getComponent().getClassName());
		EditItemVideoGalleryActivity g = open(EditItemVideoGalleryActivity.class, intent);
		assertEquals("00:05", ((TextView) g.findViewById(R.id.tipText)).getText().toString());
		confirmDelete(g, R.id.delVideoBox);
		assertTrue(state.getVideos().isEmpty());
		backToAddItem(g);
		assertTrue(g.isFinishing());
	}

	@Test
	public void removingTheUploadedVideoClearsItOnTheServer() throws Exception {
		signIn("zhangsan", "zs123456");
		String address = LesConst.WEBSITE_ROOT + "upload/v/31.mp4";
		new UpdateItemVideoWS().request(RuntimeEnvironment.getApplication(), "31", address);
		state.setProId("31");
		state.setVideoUrl(address);
		EditItemVideoGalleryActivity g = open(EditItemVideoGalleryActivity.class, new Intent());
		assertEquals(address, shadowOf((VideoView) g.findViewById(R.id.bigVideo)).getVideoURIString());
		confirmDelete(g, R.id.delVideoBox);
		waitFor(() -> "视频已删除".equals(lastToast()));
		Message msg = new Message();
		MsgWrapper.wrap(new EditItemWS().request(RuntimeEnvironment.getApplication(), "31"), msg);
		assertEquals("", new JSONObject(msg.getData().getString("pro_info")).getString("video_url"));
		backToAddItem(g);
	}
}
