/*
 * Checks TabMainActivity. Its tab buttons switch the tab host. Once built, it offers a newer
 * version, announces unread messages to a signed-in user, and uploads photos left waiting in the
 * static map of AddUserPhotoActivity. Dialogs are found through dialogWith, which searches every
 * dialog Robolectric recorded as shown for a view id whose text contains the given words, and
 * returns the first match.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanvavio.sh.profile.AddUserPhotoActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest extends AppTestBase {

	/** The shown dialog whose view id holds the text, or null. */
	private static Dialog dialogWith(int id, String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView v = d.findViewById(id);
			if (v != null && v.getText().toString().contains(text)) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void tabButtonsSwitchTheTabs() {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		assertEquals("tab0", tabs.getTabHost().getCurrentTabTag());
		tabs.findViewById(R.id.mineTab).performClick();
		assertEquals("tab4", tabs.getTabHost().getCurrentTabTag());
		tabs.findViewById(R.id.bizTab).performClick();
		assertEquals("tab1", tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void newerVersionOnTheServerIsOffered() throws Exception {
		Robolectric.buildActivity(TabMainActivity.class).setup();
		waitFor(() -> dialogWith(R.id.pageTitle, "新版本V1.1") != null);
	}

	@Test
	public void unreadMessagesAreAnnouncedOnTheHomeTab() throws Exception {
		signIn("zhangsan", "zs123456");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		waitFor(() -> dialogWith(R.id.tipText, tabs.getString(R.string.new_msg_notice)) != null);
		dialogWith(R.id.tipText, tabs.getString(R.string.new_msg_notice)).findViewById(R.id.actConfirm).performClick();
		started(tabs, MyMsgsActivity.class);
	}

	@Test
	public void pendingUserPhotoIsUploadedAndShownOnTheProfileTab() throws Exception {
		signIn("wangwu", "ww123456");
		// The nanoTime file name keeps this photo apart from earlier runs; the entry is put before
		// the activity is built so the add_photo start finds it waiting.
		AddUserPhotoActivity.userPhotos.put(photo("DCIM/Camera", "P" + System.nanoTime() + ".png"), "");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class,
				new Intent().putExtra("add_photo", "1")).setup().get();
		waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		// The upload ends with the activity starting itself again on tab4, and the emptied map
		// shows the pending photo was taken.
		assertEquals("tab4", started(tabs, TabMainActivity.class).getStringExtra("tab"));
		assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());
		assertEquals(tabs.getString(R.string.DATA_SAVED), lastToast());
	}
}
