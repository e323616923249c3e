/*
 * Tests the media screens of a community item: the two photo galleries and the video gallery of an
 * existing item, picking photos from device folders, and removing local or uploaded photos and the
 * video of the item being edited. Every test works on the one shared
 * AppConst.communityItemEditState. Before each test, newItem clears it and grants storage
 * permission. The checks that both photo galleries share run in loops over GALLERIES through
 * AppTestBase assertions. Server-side results are read back by calling ShowItemPhotosWS or
 * EditItemWS directly and unwrapping the reply into a Message with MsgWrapper.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The community item galleries (photos, video) and picking or removing an item's photos and video. */
@RunWith(RobolectricTestRunner.class)
public class CommunityMediaTest extends AppTestBase {
	/**
	 * The two photo galleries that behave alike; every loop test below checks both of them.
	 */
	private static final List<Class<? extends Activity>> GALLERIES = Arrays.asList(ItemPhotoGalleryActivity.class, ItemPhotosGalleryActivity.class);
	/**
	 * A reference to the shared edit state, not a copy, so whatever a test puts here is what the
	 * screens see.
	 */
	private final CommunityItemEditState state = AppConst.communityItemEditState;

	@Before
	public void newItem() {
		// Photos, videos or ids left in the shared state by an earlier test would change what the
		// screens show, so the state is cleared first.
		state.clear();
		// The photo helpers write pictures to device storage and the galleries save photos there,
		// so both storage permissions are granted up front.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The gallery of item 31 (two photos) opened at photo start, as ItemActivity opens it, with its photos shown. */
	private static Activity gallery(Class<? extends Activity> cls, int start) throws Exception {
		return gallery(cls, "31", start);
	}

	/** A picture saved on the device as a camera app saves it; its file path. */
	private static String photo(String name) throws Exception {
		// Every picture made with this helper lands in the same folder. That is why the picker's
		// first folder holds A, B and C in the test that picks photos.
		return photo("DCIM/Camera", name);
	}

	/** The photos of the item on the server, as the app's ShowItemPhotosWS reads them. */
	private static List<String> serverPhotos(long itemId) throws Exception {
		Message msg = new Message();
		// The item's photos are asked for with the arguments 0 and LesConst.TOP_100. The reply's
		// pro_photos string is a JSON array of objects.
		MsgWrapper.wrap(new ShowItemPhotosWS().request(RuntimeEnvironment.getApplication(), itemId, 0, LesConst.TOP_100), msg);
		JSONArray a = new JSONArray(msg.getData().getString("pro_photos"));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			// Only each photo's url is kept, in the order the server sends them, so the lists can
			// be compared in order. These urls lack the site root, which the removal test adds on
			// its own.
			out.add(a.getJSONObject(i).getString("url"));
		}
		return out;
	}

	@Test
	public void galleriesOpenAtTheTappedPhotoAndFlipThroughThem() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			// Opened at index 1, each gallery must show the photo 31b.jpg, given here under
			// LesConst.WEBSITE_ROOT.
			assertFlips(gallery(cls, 1), LesConst.WEBSITE_ROOT + "upload/c/31b.jpg");
		}
	}

	@Test
	public void tappingAPhotoShowsItFullScreenOrHidesTheTitleBar() throws Exception {
		Activity g = gallery(ItemPhotoGalleryActivity.class, 0);
		// The two galleries answer a tap on the photo differently. ItemPhotoGalleryActivity opens
		// a dialog holding screenPhoto, and ItemPhotosGalleryActivity instead makes bannerBox
		// INVISIBLE, which still keeps its space in the layout.
		swipe(g, 100, 100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialog(R.id.screenPhoto) != null);
		Activity g2 = gallery(ItemPhotosGalleryActivity.class, 0);
		swipe(g2, 100, 100);
		assertEquals(View.INVISIBLE, g2.findViewById(R.id.bannerBox).getVisibility());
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
	public void galleriesSaveTheShownPhoto() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			assertSavesThePhoto(gallery(cls, 0));
		}
	}

	@Test
	public void galleriesFavouriteThePhotoOnceSignedIn() throws Exception {
		for (Class<? extends Activity> cls : GALLERIES) {
			// Each gallery is checked with item 31 and the account lisi.
			assertFavouritesOnceSignedIn(cls, "31", "lisi", "ls123456");
		}
	}

	@Test
	public void videoGalleryPlaysTheItemVideoAndRemovesTheOneBeingAdded() throws Exception {
		// The controller is kept so the activity can be destroyed when the test ends.
		ActivityController<ItemVideoGalleryActivity> c = playing(ItemVideoGalleryActivity.class, LesConst.WEBSITE_ROOT + "upload/v/31.mp4");
		ItemVideoGalleryActivity v = c.get();
		// The local video is added after the gallery opens. Confirming the delete empties the
		// state's video list and returns to AddItemActivity.
		state.getVideos().add(new MyVideoBean("/sdcard/DCIM/v.mp4", 5000));
		confirmDelete(v.findViewById(R.id.delVideoBox));
		assertTrue(state.getVideos().isEmpty());
		back(v, AddItemActivity.class);
		c.destroy();
	}

	@Test
	public void pickedPhotosJoinTheItemUpToTheMaximum() throws Exception {
		// With MAX_PHOTO_COUNT - 2 photos already on the item, only two of the three picked photos
		// can fit, so the limit is actually reached.
		for (int i = 0; i < CommunityItemEditState.MAX_PHOTO_COUNT - 2; i++) {
			state.getProPhotos().add(photo("OLD_" + i + ".jpg"));
		}
		ArrayList<String> folder = new ArrayList<String>(Arrays.asList(photo("A.jpg"), photo("B.jpg"), photo("C.jpg")));
		PhotoUploadDirsActivity dirs = open(PhotoUploadDirsActivity.class, new Intent());
		ListView list = dirs.findViewById(R.id.dirList);
		// The returned texts are not used; the call makes sure the folder rows exist before the
		// first one is clicked.
		texts(list);
		shadowOf(list).performItemClick(0);
		// The folder's photo paths reach the next screen in the "data" string-array extra.
		assertTrue(started(dirs, PhotoUploadDirPhotosActivity.class).getStringArrayListExtra("data").containsAll(folder));

		// The photo screen is opened with just the three new photos, so the cap counts only
		// against those.
		PhotoUploadDirPhotosActivity p = open(PhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", folder));
		assertPicksUpTo(p, folder, state.getProPhotos(), CommunityItemEditState.MAX_PHOTO_COUNT);
		back(p, AddItemActivity.class);
	}

	@Test
	public void removingALocalPhotoTakesItOffTheItem() throws Exception {
		String a = photo("L1.jpg"), b = photo("L2.jpg");
		state.getProPhotos().addAll(Arrays.asList(a, b));
		AddItemActivity add = open(AddItemActivity.class, new Intent());
		// Tapping the second photo passes picTag "1", a zero-based index, and the gallery then
		// shows it as page "2 / 2".
		add.findViewById(R.id.itemPhoto2).performClick();
		Intent intent = started(add, EditItemPhotoGalleryActivity.class);
		assertEquals("1", intent.getStringExtra("picTag"));
		EditItemPhotoGalleryActivity g = open(EditItemPhotoGalleryActivity.class, intent);
		assertEquals("2 / 2", text(g, R.id.pageTitle));
		confirmDelete(g.findViewById(R.id.delPicBox));
		// Only the first photo is left, so the delete removed the shown photo and not another one.
		assertEquals(Arrays.asList(a), state.getProPhotos());
		started(g, AddItemActivity.class);
	}

	@Test
	public void removingAnUploadedPhotoRemovesItOnTheServerForItsOwnerOnly() throws Exception {
		List<String> before = serverPhotos(32);
		// The last uploaded photo is the one chosen. Its picTag is the full url and its index
		// joined by a comma, and the state holds full urls built by prefixing the server's
		// relative paths with LesConst.WEBSITE_ROOT.
		int last = before.size() - 1;
		List<String> urls = new ArrayList<String>();
		for (String u : before) {
			urls.add(LesConst.WEBSITE_ROOT + u);
		}
		state.setProPhotosUploaded(urls);
		EditItemPhotoGalleryActivity g = open(EditItemPhotoGalleryActivity.class,
				new Intent().putExtra("proId", "32").putExtra("picTag", urls.get(last) + "," + last));
		// The sign-in changes after the gallery opens, so the account active at delete time is the
		// one that counts.
		signIn("lisi", "ls123456");
		confirmDelete(g.findViewById(R.id.delPicBox));
		waitFor(() -> "发送失败，请稍后再试".equals(lastToast()));
		// The refused delete under lisi leaves the server's list exactly as before.
		assertEquals(before, serverPhotos(32));
		signIn("zhangsan", "zs123456");
		confirmDelete(g.findViewById(R.id.delPicBox));
		// Under zhangsan the state's uploaded list shrinks by one. The server then holds the same
		// photos minus only the last one.
		waitFor(() -> state.getProPhotosUploaded().size() == last);
		assertEquals(before.subList(0, last), serverPhotos(32));
		started(g, AddItemActivity.class);
	}

	@Test
	public void removingTheLocalVideoTakesItOffTheItem() throws Exception {
		// A length of 5000 ms is shown as 00:05 in tipText.
		state.getVideos().add(new MyVideoBean("/sdcard/DCIM/Camera/VID.mp4", 5000));
		AddItemActivity add = open(AddItemActivity.class, new Intent());
		add.findViewById(R.id.videoItem).performClick();
		EditItemVideoGalleryActivity g = next(add, EditItemVideoGalleryActivity.class);
		assertEquals("00:05", text(g, R.id.tipText));
		confirmDelete(g.findViewById(R.id.delVideoBox));
		assertTrue(state.getVideos().isEmpty());
		back(g, AddItemActivity.class);
	}

	@Test
	public void removingTheUploadedVideoClearsItOnTheServer() throws Exception {
		signIn("zhangsan", "zs123456");
		String address = LesConst.WEBSITE_ROOT + "upload/v/31.mp4";
		// The item first gets this video on the server, and the state then mirrors the item id and
		// video url, so the delete has something to clear.
		new UpdateItemVideoWS().request(RuntimeEnvironment.getApplication(), "31", address);
		state.setProId("31");
		state.setVideoUrl(address);
		EditItemVideoGalleryActivity g = open(EditItemVideoGalleryActivity.class, new Intent());
		assertEquals(address, shadowOf((VideoView) g.findViewById(R.id.bigVideo)).getVideoURIString());
		confirmDelete(g.findViewById(R.id.delVideoBox));
		waitFor(() -> "视频已删除".equals(lastToast()));
		// The test waits for the gallery's workers before reading the item back, so the server
		// check comes after the removal.
		workersEnd(EditItemVideoGalleryActivity.class);
		Message msg = new Message();
		MsgWrapper.wrap(new EditItemWS().request(RuntimeEnvironment.getApplication(), "31"), msg);
		// An empty video_url shows that the item no longer has a video on the server.
		assertEquals("", new JSONObject(msg.getData().getString("pro_info")).getString("video_url"));
		back(g, AddItemActivity.class);
	}
}
