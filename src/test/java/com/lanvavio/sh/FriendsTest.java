/*
 * Opens each friend and fan screen against the server. The tests check that the expected display
 * names appear, that removals take effect on the server and that taps start the right screen with
 * the right user id. Relationships are set up by calling the webservice endpoints directly:
 * FollowUserWS for a follow, and a sent message followed by AddFriendWS for a friendship. Follow
 * toggles and messages carry a nanoTime mark, so the setup reaches the same state whatever earlier
 * runs left. Each removal is checked twice: once by its toast and once by asking the matching list
 * endpoint again.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.profile.MyFansActivity;
import com.lanvavio.sh.user.FanOfListActivity;
import com.lanvavio.sh.user.FriendThumbActivity;
import com.lanvavio.sh.webservice.endpoint.FollowUserWS;
import com.lanvavio.sh.webservice.endpoint.profile.AddFriendWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyFansWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyFriendsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyMsgsWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import com.lanvavio.sh.profile.MyFansOfActivity;
import com.lanvavio.sh.profile.MyFriendsActivity;
import com.lanvavio.sh.profile.MySocialNetworkActivity;
import com.lanvavio.sh.user.FanListActivity;
import com.lanvavio.sh.user.FriendListActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The friend and fan lists of a user and of the signed-in user, and the friend search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTestBase {

	/**
	 * Starts and sets up the activity with at most one string extra. A null key gives an empty
	 * intent.
	 */
	private static <T extends Activity> T open(Class<T> c, String key, String value) {
		Intent i = new Intent();
		if (key != null) {
			i.putExtra(key, value);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void socialNetworkOpensMyFriends() {
		signIn("zhangsan", "zs123456");
		MySocialNetworkActivity a = open(MySocialNetworkActivity.class, null, null);
		a.findViewById(R.id.friendsWrap).performClick();
		// Tapping the friends row must start MyFriendsActivity.
		assertEquals(MyFriendsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myFriendsListsFriends() throws Exception {
		signIn("lisi", "ls123456");
		MyFriendsActivity a = open(MyFriendsActivity.class, null, null);
		waitFor(() -> texts(a.findViewById(R.id.resultListBox)).contains("张三"));
	}

	/** Signs in wangwu and makes him follow lisi through FollowUserWS, which toggles. */
	private static void wangwuFollowsLisi() {
		signIn("wangwu", "ww123456");
		// The first call's reply is unwrapped into a Message. A followed value of 0 means this
		// call just unfollowed, so a second call follows again.
		Message msg = new Message();
		MsgWrapper.wrap(new FollowUserWS().request(RuntimeEnvironment.getApplication(), "2"), msg);
		if ("0".equals(msg.getData().getString("followed"))) {
			new FollowUserWS().request(RuntimeEnvironment.getApplication(), "2");
		}
	}

	@Test
	public void myFriendsRemovesAFriend() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String text = "加个好友 " + System.nanoTime();
		signIn("wangwu", "ww123456");
		// User 3 sends user 2 a user-to-user message. Its unique text lets that message be found
		// among older ones.
		new SendMsgWS().request(c, null, "" + LesConst.USER_TO_USER, "2", text);
		signIn("lisi", "ls123456");
		String msgId = null;
		// Unread messages come back as one string, with objects split by OBJECT_SP and values by
		// VALUE_SP. The text is matched in URL-encoded form. The id is the first value after the
		// <rl> tag, and the last matching message wins.
		for (String m : new MyMsgsWS().request(c, LesConst.ALL, LesConst.UN_READ, 0, 100).split(LesConst.OBJECT_SP)) {
			msgId = m.contains(URLEncoder.encode(text, StandardCharsets.UTF_8)) ? m.replaceAll(".*<rl>", "").split(LesConst.VALUE_SP)[0] : msgId;
		}
		// Answering that message adds user 3 as a friend, which makes the name appear in the list
		// opened next.
		new AddFriendWS().request(c, msgId, "3");
		MyFriendsActivity a = open(MyFriendsActivity.class, null, null);
		ViewGroup box = a.findViewById(R.id.resultListBox);
		waitFor(() -> texts(box).contains("王五"));
		// Every row holding the name gets its remove button clicked, and the confirmation dialog
		// is then answered once.
		for (int i = 0; i < box.getChildCount(); i++) {
			if (texts(box.getChildAt(i)).contains("王五")) {
				box.getChildAt(i).findViewById(R.id.removeFriend).performClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(() -> a.getString(R.string.FRIEND_REMOVED).equals(lastToast()));
		// The list endpoint is asked again, so the removal is checked on the server and not only
		// on screen.
		assertFalse(new MyFriendsWS().request(c, 0, 100).contains("王五"));
	}

	@Test
	public void myFansOfListsFollowedUsers() throws Exception {
		// The helper leaves the follower signed in, so this screen lists the users that account
		// follows.
		wangwuFollowsLisi();
		MyFansOfActivity a = open(MyFansOfActivity.class, null, null);
		waitFor(() -> texts(a.findViewById(R.id.resultListBox)).contains("李四"));
	}

	@Test
	public void myFansRemovesAFan() throws Exception {
		wangwuFollowsLisi();
		// The followed user signs in to see the new follower among their fans.
		signIn("lisi", "ls123456");
		MyFansActivity a = open(MyFansActivity.class, null, null);
		ViewGroup box = a.findViewById(R.id.resultListBox);
		waitFor(() -> texts(box).contains("王五"));
		for (int i = 0; i < box.getChildCount(); i++) {
			if (texts(box.getChildAt(i)).contains("王五")) {
				box.getChildAt(i).findViewById(R.id.removeFan).performClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		waitFor(() -> a.getString(R.string.FAN_REMOVED).equals(lastToast()));
		// As with friends, the removal is rechecked through the fans endpoint.
		assertFalse(new MyFansWS().request(a, 0, 100).contains("王五"));
	}

	@Test
	public void userFanListShowsFollowers() throws Exception {
		wangwuFollowsLisi();
		// Fans of user 2 must include the follower set up above.
		FanListActivity a = open(FanListActivity.class, "user_id", "2");
		waitFor(() -> texts(a.findViewById(R.id.resultListBox)).contains("王五"));
	}

	@Test
	public void userFanOfListShowsFollowedUsers() throws Exception {
		wangwuFollowsLisi();
		FanOfListActivity a = open(FanOfListActivity.class, "user_id", "3");
		waitFor(() -> texts(a.findViewById(R.id.resultListBox)).contains("李四"));
		// The refresh button restarts the same screen and carries the user id over.
		a.findViewById(R.id.refreshBtn).performClick();
		assertEquals("3", started(a, FanOfListActivity.class).getStringExtra("user_id"));
	}

	@Test
	public void userFriendListShowsFriends() throws Exception {
		FriendListActivity a = open(FriendListActivity.class, "user_id", "2");
		LinearLayout list = a.findViewById(R.id.resultListBox);
		waitFor(() -> texts(list).contains("张三"));
		// The next-page button stays hidden for this list.
		assertFalse(a.findViewById(R.id.nextBtn).isShown());
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("张三")) {
				// Tapping a friend's row opens that user's home page with their id, 1.
				list.getChildAt(i).performClick();
			}
		}
		assertEquals("1", started(a, UserHomeActivity.class).getStringExtra("user_id"));
	}

	@Test
	public void friendSearchFindsByName() throws Exception {
		// The k extra carries the search keyword.
		FriendSearchActivity a = open(FriendSearchActivity.class, "k", "王");
		waitFor(() -> texts(a.getListView()).contains("王五"));
		// The refresh button is hidden once the search has shown its results.
		assertFalse(a.findViewById(R.id.refreshBtn).isShown());
	}

	@Test
	public void searchHintPassesTheKeyword() {
		FriendSearchHintActivity a = open(FriendSearchHintActivity.class, null, null);
		((EditText) a.findViewById(R.id.searchInp)).setText("王");
		a.findViewById(R.id.searchBtnBox).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendSearchActivity.class.getName() + " 王", next.getComponent().getClassName() + " " + next.getStringExtra("k"));
	}

	@Test
	public void addressBookListsFriendsAndOpensTheirCard() throws Exception {
		signIn("lisi", "ls123456");
		// create() without setup() leaves the activity before its first page has loaded.
		AddressBookActivity early = Robolectric.buildActivity(AddressBookActivity.class).create().get();
		// a drag before the first page has come finds no page to go on from
		early.onScrollStateChanged(early.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		AddressBookActivity a = open(AddressBookActivity.class, null, null);
		ListView list = a.getListView();
		waitFor(() -> texts(list).contains("张三"));
		// Each adapter position is built into a row view. The row holding the name is clicked,
		// with its index passed as both position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains("张三")) {
				list.performItemClick(row, i, i);
			}
		}
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendThumbActivity.class.getName() + " 1", next.getComponent().getClassName() + " " + next.getStringExtra("user_id"));
	}

	@Test
	public void friendThumbShowsTheUser() throws Exception {
		FriendThumbActivity a = open(FriendThumbActivity.class, "user_id", "3");
		// The test passes once the user name field shows user 3's name.
		waitFor(() -> "王五".equals(((TextView) a.findViewById(R.id.userName)).getText().toString()));
	}
}
