/*
 * Walks the signed-in user's photo flows across the stub server: choosing a device folder, picking
 * photos in its grid, reviewing and deleting picks in a gallery, uploading them as the profile
 * photo or to the album, and removing album photos. The picks live in the static userPhotos map
 * and userPhotoIds of AddUserPhotoActivity. Screens of one test hand them on through that shared
 * state, so they are emptied before and after every test. serverPhotos reads the album back from
 * the server, and upload puts photos there directly so a test can start with an album. Each test
 * calls newUser or makes a folder named with nanoTime.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.profile.AddUserPhotoActivity;
import com.lanvavio.sh.profile.EditAlbumPhotoGalleryActivity;
import com.lanvavio.sh.profile.EditUserPhotoGalleryActivity;
import com.lanvavio.sh.profile.UploadPhotoActivity;
import com.lanvavio.sh.profile.UserPhotoUploadDirPhotosActivity;
import com.lanvavio.sh.profile.UserPhotoUploadDirsActivity;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserPhotosWS;
import com.lanvavio.util.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's photos: picking them from the device's folders, uploading them, and removing them again. */
@RunWith(RobolectricTestRunner.class)
public class UserPhotosTest extends AppTestBase {

	/** The picks are static and outlive the screens: none is left for other tests either. */
	@Before
	@After
	public void nothingPicked() {
		AddUserPhotoActivity.userPhotos.clear();
		AddUserPhotoActivity.userPhotoIds = null;
	}

	/** The signed-in user's photos on the server, as "id~v~path" records. */
	private static List<String> serverPhotos() {
		String rl = reply(new ShowUserPhotosWS().request(app(), null, 0, LesConst.TOP_100)).getString(AppConst.RESULT_LIST);
		// An absent or empty list gives an empty list, since splitting an empty string would give
		// one empty record.
		return rl == null || rl.isEmpty() ? new ArrayList<String>() : Arrays.asList(rl.split(LesConst.OBJECT_SP));
	}

	/** Uploads the files for the signed-in user as the app's upload tasks do. */
	private static void upload(String... paths) {
		List<File> files = new ArrayList<File>();
		for (String p : paths) {
			files.add(new File(p));
		}
		List<String> ids = new ArrayList<String>();
		HashMap<String, String> props = new HashMap<String, String>();
		// The user id goes along as the log_ui field of the post.
		props.put("log_ui", "" + AppConst.userState.getUserId());
		// The post must answer "0"; the photo info is then updated for the first id the ids list
		// holds afterwards, and an empty list would throw there.
		assertEquals("0", new MessageHelper(app()).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, props, ids));
		new UpdateUserPhotoInfoWS().request(app(), ids.get(0));
	}

	@Test
	public void changedPhotoIsUploadedFromADeviceFolderAndBecomesTheUsersPhoto() throws Exception {
		newUser();
		String dir = "Pictures/P" + System.nanoTime(), a = photo(dir, "A.png");
		photo(dir, "B.png");
		UploadPhotoActivity current = open(UploadPhotoActivity.class, new Intent());
		click(current, R.id.changeBtn);
		Intent toDirs = started(current, UserPhotoUploadDirsActivity.class);
		// The profile extra "1" marks the pick as the profile photo; the second pick below is
		// refused with photo_max, so only one photo goes through.
		assertEquals("1", toDirs.getStringExtra("profile"));
		UserPhotoUploadDirsActivity dirs = open(UserPhotoUploadDirsActivity.class, toDirs);
		ListView list = dirs.findViewById(R.id.dirList);
		// The folder row shows the folder's name and its photo count, two here.
		String folder = new File(a).getParentFile().getName() + " (2)";
		assertTrue(texts(list).contains(folder));
		shadowOf(list).performItemClick(texts(list).indexOf(folder));
		UserPhotoUploadDirPhotosActivity pick = open(UserPhotoUploadDirPhotosActivity.class, started(dirs, UserPhotoUploadDirPhotosActivity.class));
		GridView grid = laidOut(pick.findViewById(R.id.child_grid));
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		grid.getChildAt(1).findViewById(R.id.unpickedBtn).performClick();
		assertEquals(pick.getString(R.string.photo_max), lastToast());
		click(pick, R.id.finishBtn);
		// The first grid item is the photo kept, and it must be the only key in the map.
		String chosen = (String) grid.getAdapter().getItem(0);
		assertEquals(Arrays.asList(chosen), new ArrayList<String>(AddUserPhotoActivity.userPhotos.keySet()));
		Intent toUpload = started(pick, UploadPhotoActivity.class);
		assertEquals("1", toUpload.getStringExtra("add_photo"));
		UploadPhotoActivity uploading = open(UploadPhotoActivity.class, toUpload);
		// The upload screen finishes itself when done and starts a fresh UploadPhotoActivity,
		// which is checked next.
		waitFor(uploading::isFinishing);
		started(uploading, UploadPhotoActivity.class);
		assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());
		String name = new File(chosen).getName();
		// Uploaded names end with an underscore and the file name, so the photo is matched by that
		// suffix.
		assertTrue(reply(new ShowUserPhotoWS().request(uploading)).getString("user_photo").endsWith("_" + name));
		List<String> photos = serverPhotos();
		assertEquals(1, photos.size());
		assertTrue(photos.get(0).endsWith("_" + name));
	}

	@Test
	public void pickedPhotosAreReviewedAndSubmittedToTheUsersAlbum() throws Exception {
		newUser();
		String dir = "DCIM/D" + System.nanoTime();
		// Three photos, picked below as C and then A.
		ArrayList<String> folder = new ArrayList<String>(Arrays.asList(photo(dir, "A.png"), photo(dir, "B.png"), photo(dir, "C.png")));
		UserPhotoUploadDirPhotosActivity pick = open(UserPhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", folder));
		GridView grid = laidOut(pick.findViewById(R.id.child_grid));
		grid.getChildAt(2).findViewById(R.id.unpickedBtn).performClick();
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		click(pick, R.id.finishBtn);
		AddUserPhotoActivity add = open(AddUserPhotoActivity.class, started(pick, AddUserPhotoActivity.class));
		LinearLayout inserted = add.findViewById(R.id.photosInsertedBox);
		// Two picks fill one row: the second slot is shown and the third stays hidden.
		assertEquals(1, inserted.getChildCount());
		View row = inserted.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemPhoto2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.itemPhoto3).getVisibility());
		row.findViewById(R.id.itemPhoto2).performClick();
		Intent toGallery = started(add, EditUserPhotoGalleryActivity.class);
		// The row's second photo opens the gallery at position 1, shown as 2 / 2.
		assertEquals("1", toGallery.getStringExtra("pos"));
		EditUserPhotoGalleryActivity gallery = open(EditUserPhotoGalleryActivity.class, toGallery);
		assertEquals("2 / 2", text(gallery, R.id.pageTitle));
		click(gallery, R.id.delPicBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		// Deleting the second shown photo, A, leaves only C, the one picked first.
		assertEquals(Arrays.asList(folder.get(2)), new ArrayList<String>(AddUserPhotoActivity.userPhotos.keySet()));
		AddUserPhotoActivity again = open(AddUserPhotoActivity.class, started(gallery, AddUserPhotoActivity.class));
		click(again, R.id.submit);
		waitFor(again::isFinishing);
		// The submission work of AddUserPhotoActivity must end before the album is read back.
		workersEnd(AddUserPhotoActivity.class);
		started(again, UploadPhotoActivity.class);
		List<String> photos = serverPhotos();
		assertEquals(1, photos.size());
		// Only C, the one photo left, reached the album.
		assertTrue(photos.get(0).endsWith("_" + new File(folder.get(2)).getName()));
	}

	@Test
	public void albumPhotoIsOpenedFromTheUsersPhotosAndRemoved() throws Exception {
		newUser();
		String dir = "DCIM/E" + System.nanoTime();
		// Two photos are put on the server directly, so the album has content before the screen
		// opens.
		upload(photo(dir, "A.png"), photo(dir, "B.png"));
		List<String> before = serverPhotos();
		AddUserPhotoActivity add = open(AddUserPhotoActivity.class, new Intent());
		GridView grid = add.findViewById(R.id.photosExistedBox);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Clicking the second existing photo opens the album gallery at position 1.
		laidOut(grid).getChildAt(1).performClick();
		Intent toGallery = started(add, EditAlbumPhotoGalleryActivity.class);
		assertEquals("1", toGallery.getStringExtra("pos"));
		EditAlbumPhotoGalleryActivity gallery = open(EditAlbumPhotoGalleryActivity.class, toGallery);
		TextView title = gallery.findViewById(R.id.pageTitle);
		waitFor(() -> "2 / 2".equals(title.getText().toString()));
		click(gallery, R.id.delPicBox);
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(gallery::isFinishing);
		started(gallery, AddUserPhotoActivity.class);
		assertEquals(gallery.getString(R.string.REMOVED), lastToast());
		// Only the first photo is left, so the removal took the one that was clicked.
		assertEquals(before.subList(0, 1), serverPhotos());
	}

	@Test
	public void onlyTheOwnerRemovesAPhoto() throws Exception {
		newUser();
		// Photo 1 belongs to another user, so the new user's removal is refused with the so flag
		// set to NO and an error message.
		Bundle refused = reply(new RemoveUserPhotoWS().request(app(), "1"));
		assertEquals(LesConst.NO, refused.getInt("so"));
		assertEquals("只能删除自己的照片", refused.getString(LesConst.ERROR_500));
		signIn("wangwu", "ww123456");
		// Signed in as another seeded user, the photo's record is still listed on the server.
		assertTrue(serverPhotos().contains("1~v~upload/u/3.png"));
	}

	@Test
	public void pickerStopsAtTheFreePlacesOfTheAlbum() throws Exception {
		String dir = "DCIM/F" + System.nanoTime();
		// MAX_PHOTO_COUNT - 1 made-up picks leave exactly one free place.
		for (int i = 0; i < AddUserPhotoActivity.MAX_PHOTO_COUNT - 1; i++) {
			AddUserPhotoActivity.userPhotos.put("/old/" + i + ".png", "/old/" + i + ".png");
		}
		ArrayList<String> folder = new ArrayList<String>(Arrays.asList(photo(dir, "A.png"), photo(dir, "B.png")));
		UserPhotoUploadDirPhotosActivity pick = open(UserPhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", folder));
		GridView grid = laidOut(pick.findViewById(R.id.child_grid));
		// B is picked first and takes the last place; picking A then brings the photo_max toast
		// and leaves A's unpicked button shown.
		grid.getChildAt(1).findViewById(R.id.unpickedBtn).performClick();
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		assertEquals(pick.getString(R.string.photo_max), lastToast());
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.unpickedBtn).getVisibility());
		click(pick, R.id.finishBtn);
		// Finishing adds B, bringing the map to exactly MAX_PHOTO_COUNT.
		assertEquals(AddUserPhotoActivity.MAX_PHOTO_COUNT, AddUserPhotoActivity.userPhotos.size());
		assertTrue(AddUserPhotoActivity.userPhotos.containsKey(folder.get(1)));
	}
}
