/*
 * Covers the media of the product being posted: choosing photo folders and photos, choosing or
 * recording a video, and deleting local or uploaded items from the gallery screens. Media is set
 * up by inserting rows into Robolectric's MediaStore and writing a one-byte file at each row's
 * DATA path, so queries and file lookups both find entries. All tests share AppConst.proEditState,
 * which is cleared before each one. Screens are reached through fromAddProduct, which taps views
 * on a fresh AddProductActivity and returns the intent it started, or by opening an activity with
 * a built intent. The uploaded-photo test also uses the server to check that only the owner can
 * delete.
 */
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
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.EditItemVideoGalleryActivity;
import com.lanvavio.sh.product.EditProductPhotoGalleryActivity;
import com.lanvavio.sh.product.PhotoUploadDirPhotosActivity;
import com.lanvavio.sh.product.PhotoUploadDirsActivity;
import com.lanvavio.sh.product.VideoCameraActivity;
import com.lanvavio.sh.product.VideoUploadDirsActivity;
import com.lanvavio.sh.webservice.endpoint.product.ShowShWS;
import com.lanvavio.sh.webservice.endpoint.product.UpdateShWS;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.MyVideoBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking photos and a video for the product being posted, and removing them again. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickTest extends AppTestBase {
	/**
	 * The same ProductEditState instance the app's screens read and write, so assertions on it see
	 * what the activities stored.
	 */
	private final ProductEditState state = AppConst.proEditState;

	@Before
	public void newProduct() {
		// Clearing first keeps photos and videos from an earlier test out of this one, since the
		// state object is shared across tests.
		state.clear();
		// Grants storage and camera permissions to the application up front, so the screens find
		// them already granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** A picture or video saved as a camera app saves it on the device: listed in the MediaStore, its bytes in shared storage. */
	private static Uri save(Uri collection, String dir, String name, long modified, int duration) throws IOException {
		// DATE_MODIFIED sets the order in the listing screens, newest first, and DURATION in
		// milliseconds feeds the video labels; photos pass 0.
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
		v.put(MediaStore.MediaColumns.DURATION, duration);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
		// Inserting only records the row, so the bytes are written at the DATA path the provider
		// assigned, creating parent folders first, so a file exists at the listed path.
		File f = new File(path(uri));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1});
		return uri;
	}

	/** The file path of a saved picture. */
	private static String photo(String name, long modified) throws IOException {
		return path(save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", name, modified, 0));
	}

	private static String path(Uri uri) {
		// Reads back the DATA column that the provider filled in when the row was inserted.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/** The intent of the screen AddProductActivity starts on tapping these views, each in it or in the dialog it shows. */
	private static Intent fromAddProduct(Class<? extends Activity> expected, int... ids) {
		// Each call builds a fresh AddProductActivity, so the taps start from its initial layout.
		AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
		for (int id : ids) {
			// An id not found among the activity's own views is looked up in its dialog. This lets
			// a tap on a button be followed by a tap on a choice in the dialog that button opened.
			View v = add.findViewById(id);
			(v != null ? v : dialog(id)).performClick();
		}
		return started(add, expected);
	}

	@Test
	public void albumListsTheDevicesPictureFoldersAndOpensOne() throws Exception {
		// Two pictures go into DCIM/Camera and one into Pictures/Screenshots, giving two folders
		// with counts 2 and 1.
		String a = photo("IMG_1.jpg", 100), c = photo("IMG_2.jpg", 300);
		save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Screenshots", "S_1.png", 200, 0);
		PhotoUploadDirsActivity dirs = open(PhotoUploadDirsActivity.class, fromAddProduct(PhotoUploadDirsActivity.class, R.id.photoInsertsBox, R.id.pic));
		ListView list = dirs.findViewById(R.id.dirList);
		// Each folder is shown by its last path part with its picture count in brackets.
		assertEquals(Arrays.asList("Camera (2)", "Screenshots (1)"), texts(list));
		shadowOf(list).performItemClick(0);
		// The opened folder passes its pictures newest first: IMG_2, modified at 300, before IMG_1
		// at 100.
		assertEquals(Arrays.asList(c, a), started(dirs, PhotoUploadDirPhotosActivity.class).getStringArrayListExtra("data"));
	}

	@Test
	public void pickedPhotosJoinTheProductUpToTheMaximum() throws Exception {
		// Filling the product to two below MAX_PHOTO_COUNT leaves room for only two of the three
		// folder photos, so assertPicksUpTo reaches the limit.
		for (int i = 0; i < ProductEditState.MAX_PHOTO_COUNT - 2; i++) {
			state.getProPhotos().add(photo("OLD_" + i + ".jpg", i));
		}
		ArrayList<String> folder = new ArrayList<String>(Arrays.asList(photo("A.jpg", 30), photo("B.jpg", 20), photo("C.jpg", 10)));
		// The photo screen receives its folder's paths in the data extra, the same extra the
		// folder list sends.
		PhotoUploadDirPhotosActivity p = open(PhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", folder));
		assertPicksUpTo(p, folder, state.getProPhotos(), ProductEditState.MAX_PHOTO_COUNT);
		back(p, AddProductActivity.class);
	}

	@Test
	public void albumVideoBecomesTheProductsOnlyVideo() throws Exception {
		// Two videos of 65000 ms and 8000 ms; the one modified at 200 is listed before the one at
		// 100.
		String v2 = path(save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "VID_2.mp4", 200, 65000));
		String v1 = path(save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "VID_1.mp4", 100, 8000));
		Intent intent = fromAddProduct(VideoUploadDirsActivity.class, R.id.videoInsertsBox, R.id.albumVideo);
		// The earlier video is added after the add screen has been used but before the video list
		// opens, so picking must replace it, not join it.
		state.getVideos().add(new MyVideoBean("/sdcard/Movies/OLD.mp4", 3000));
		VideoUploadDirsActivity videos = open(VideoUploadDirsActivity.class, intent);
		ListView list = videos.findViewById(R.id.dirList);
		// Durations follow the name after two spaces as mm:ss, so 65000 ms shows as 01:05 and 8000
		// ms as 00:08.
		assertEquals(Arrays.asList(new File(v2).getName() + "  01:05", new File(v1).getName() + "  00:08"), texts(list));
		// Position 1 is VID_1, the older video and second row.
		shadowOf(list).performItemClick(1);
		assertEquals(1, state.getVideos().size());
		assertEquals(v1, state.getVideo().getPath());
		assertEquals(8000, state.getVideo().getDuration());
		back(videos, AddProductActivity.class);
	}

	@Test
	public void recordedVideoBecomesTheProductsVideo() throws Exception {
		VideoCameraActivity camera = open(VideoCameraActivity.class, fromAddProduct(VideoCameraActivity.class, R.id.videoInsertsBox, R.id.cameraVideo));
		// The camera screen starts the system video-capture intent for a result; the test answers
		// it with the recorded video's uri.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		Uri recorded = save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "VID_REC.mp4", 100, 12000);
		// The uri in the result leads to the saved row's path and its 12000 ms duration in the
		// product state.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recorded));
		assertEquals(path(recorded), state.getVideo().getPath());
		assertEquals(12000, state.getVideo().getDuration());
		back(camera, AddProductActivity.class);
	}

	@Test
	public void removingALocalPhotoTakesItOffTheProduct() throws Exception {
		String a = photo("A.jpg", 10), b = photo("B.jpg", 20);
		state.getProPhotos().addAll(Arrays.asList(a, b));
		// Tapping the second thumbnail sends picTag "1", its zero-based index.
		Intent intent = fromAddProduct(EditProductPhotoGalleryActivity.class, R.id.itemPhoto2);
		assertEquals("1", intent.getStringExtra("picTag"));
		EditProductPhotoGalleryActivity g = open(EditProductPhotoGalleryActivity.class, intent);
		// The gallery opens on that photo, page 2 of 2.
		assertEquals("2 / 2", text(g, R.id.pageTitle));
		confirmDelete(g.findViewById(R.id.delPicBox));
		// Deleting the second local photo leaves only the first in the product state.
		assertEquals(Arrays.asList(a), state.getProPhotos());
		started(g, AddProductActivity.class);
	}

	/** The photos of product 2 on the server, as the app's ShowShWS reads them. */
	private static List<String> serverPhotos() {
		// Wraps the service reply into a Message as the app's handlers read it, then splits the
		// pro_photos field on OBJECT_SP.
		Message msg = new Message();
		MsgWrapper.wrap(new ShowShWS().request(RuntimeEnvironment.getApplication(), 2, LesConst.TOP_30), msg);
		return Arrays.asList(msg.getData().getString("pro_photos").split(LesConst.OBJECT_SP));
	}

	@Test
	public void removingAnUploadedPhotoRemovesItOnTheServerForItsOwnerOnly() throws Exception {
		signIn("zhangsan", "zs123456");
		Map<String, String> params = new HashMap<String, String>();
		params.put("pro_id", "2");
		params.put("log_ui", "1");
		List<String> ids = new ArrayList<String>();
		// As the owner, uploads one new photo and attaches its returned id to product 2 through
		// UpdateShWS, so the product has a known last photo to delete.
		new MessageHelper(RuntimeEnvironment.getApplication()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_sh_photos",
				Arrays.asList(new File(photo("NEW.jpg", 1))), params, ids);
		new UpdateShWS().request(RuntimeEnvironment.getApplication(), "2", null, ids.get(0));
		List<String> before = serverPhotos();
		// Opening AddProductActivity with a pro_id fills the uploaded-photo list in state, and the
		// test waits until it holds as many photos as the server reports.
		AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, new Intent().putExtra("pro_id", "2")).setup().get();
		waitFor(() -> state.getProPhotosUploaded().size() == before.size());
		int last = before.size() - 1;
		// Uploaded thumbnails are tagged with the site root plus the photo path, a comma and the
		// index, which is how the last photo is found.
		add.getWindow().getDecorView().findViewWithTag(LesConst.WEBSITE_ROOT + before.get(last) + "," + last).performClick();
		EditProductPhotoGalleryActivity g = next(add, EditProductPhotoGalleryActivity.class);
		// Switching to another user while the gallery is open turns the delete into a request by a
		// non-owner. The server refuses it, the screen shows the failure toast, and the server's
		// list stays unchanged.
		signIn("lisi", "ls123456");
		confirmDelete(g.findViewById(R.id.delPicBox));
		waitFor(() -> "发送失败，请稍后再试".equals(lastToast()));
		assertEquals(before, serverPhotos());
		signIn("zhangsan", "zs123456");
		// Signed in as the owner again, the same delete succeeds and the uploaded list shrinks to
		// last entries.
		confirmDelete(g.findViewById(R.id.delPicBox));
		waitFor(() -> state.getProPhotosUploaded().size() == last);
		// workersEnd for the gallery is called before the server is read again, so the check sees
		// the finished delete.
		workersEnd(EditProductPhotoGalleryActivity.class);
		assertEquals(before.subList(0, last), serverPhotos());
		started(g, AddProductActivity.class);
	}

	@Test
	public void removingTheLocalVideoTakesItOffTheProduct() throws Exception {
		state.getVideos().add(new MyVideoBean(path(save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "VID.mp4", 10, 5000)), 5000));
		EditItemVideoGalleryActivity g = open(EditItemVideoGalleryActivity.class, fromAddProduct(EditItemVideoGalleryActivity.class, R.id.videoItem));
		// The 5000 ms video is shown as 00:05 in the tip text.
		assertEquals("00:05", text(g, R.id.tipText));
		confirmDelete(g.findViewById(R.id.delVideoBox));
		assertTrue(state.getVideos().isEmpty());
		back(g, AddProductActivity.class);
	}
}
