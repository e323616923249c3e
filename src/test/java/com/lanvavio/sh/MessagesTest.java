/*
 * Exercises user-to-user messages end to end against the server. One seeded user sends through
 * SendMsgWS, a second signs in and opens MyMsgsActivity, and each test acts on the row that
 * carries its text. Every text includes System.nanoTime(), so rows and unread checks match only
 * this run's message. unread asks MyMsgsWS for the signed-in user's unread messages. This shows
 * that answering, skipping or accepting a friend request marks the message read, and which user an
 * answer or chat line reached.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.ace.xiatom.chat.ChatActivity;
import com.lanvavio.sh.ace.xiatom.chat.MainActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyMsgsWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestBase {

	/** lisi sends text to wangwu, who then opens his messages; returns the row showing it. */
	private static View sendAndOpen(int type, String text) throws Exception {
		signIn("lisi", "ls123456");
		Message msg = new Message();
		// The type goes as a string and the receiver as user id "3", the user who signs in next.
		MsgWrapper.wrap(new SendMsgWS().request(RuntimeEnvironment.getApplication(), null, "" + type, "3", text), msg);
		// Checking the send reply here makes a failed send fail at once instead of inside the wait
		// below.
		assertEquals(LesConst.YES, msg.what);
		signIn("wangwu", "ww123456");
		MyMsgsActivity a = Robolectric.buildActivity(MyMsgsActivity.class).setup().get();
		LinearLayout list = a.findViewById(R.id.resultListBox);
		// A one-element array lets the lambda store the matching row, since lambdas capture only
		// effectively final locals; if several rows match, the last one is kept.
		View[] row = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (((TextView) list.getChildAt(i).findViewById(R.id.msgText)).getText().toString().equals(text)) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** Whether the signed-in user's unread messages hold the text. */
	private static boolean unread(String text) {
		Message msg = new Message();
		MsgWrapper.wrap(new MyMsgsWS().request(RuntimeEnvironment.getApplication(), LesConst.ALL, LesConst.UN_READ, 0, 100), msg);
		// The rl field holds message text URL-encoded, so the text is encoded the same way before
		// searching. String.valueOf turns a missing field into "null" instead of throwing.
		return String.valueOf(msg.getData().getString("rl")).contains(URLEncoder.encode(text, StandardCharsets.UTF_8));
	}

	@Test
	public void sentMessageArrivesInReceiversList() throws Exception {
		String text = "arrive " + System.nanoTime();
		View row = sendAndOpen(LesConst.USER_TO_USER, text);
		// The row names the sender; a plain message shows the answer action but hides add-friend.
		assertEquals("李四", ((TextView) row.findViewById(R.id.posterName)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.answerMsg).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.addFriend).getVisibility());
	}

	@Test
	public void answerGoesBackToSender() throws Exception {
		String text = "ask " + System.nanoTime(), answer = "answer " + System.nanoTime();
		sendAndOpen(LesConst.USER_TO_USER, text).findViewById(R.id.answerMsg).performClick();
		// The answer is typed into the latest dialog, the one the answer button opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.msgInp)).setText(answer);
		d.findViewById(R.id.finishBtn).performClick();
		waitFor(() -> "消息已发送".equals(lastToast()));
		// Answering marks the original as read for the receiver, and the answer lands in the first
		// user's unread list.
		assertFalse(unread(text));
		signIn("lisi", "ls123456");
		assertTrue(unread(answer));
	}

	@Test
	public void skippedMessageIsNoLongerUnread() throws Exception {
		String text = "skip " + System.nanoTime();
		sendAndOpen(LesConst.USER_TO_USER, text).findViewById(R.id.skipMsg).performClick();
		// The skip is confirmed on the server by waiting until the message leaves the unread list.
		waitFor(() -> !unread(text));
	}

	@Test
	public void friendRequestAddsSenderAsFriend() throws Exception {
		String text = "friend " + System.nanoTime();
		View row = sendAndOpen(LesConst.USER_TO_USER_FRIEND, text);
		// A friend-type message shows the add-friend action that plain messages hide.
		assertEquals(View.VISIBLE, row.findViewById(R.id.addFriend).getVisibility());
		row.findViewById(R.id.addFriend).performClick();
		waitFor(() -> "已添加为好友".equals(lastToast()));
		assertFalse(unread(text));
	}

	@Test
	public void messageOpensChatThatSendsTypedLines() throws Exception {
		String text = "chat " + System.nanoTime(), line = "line " + System.nanoTime();
		View row = sendAndOpen(LesConst.USER_TO_USER, text);
		row.performClick();
		// The row click is read from the application shadow, and the started intent carries the
		// row's tag as item_id.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(row.getTag(), open.getStringExtra("item_id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		((EditText) main.findViewById(R.id.sendTo)).setText("2");
		main.findViewById(R.id.login).performClick();
		Intent chatIntent = shadowOf(main).getNextStartedActivity();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
		ListView list = chat.findViewById(R.id.chatList);
		// The chat list first shows the message already sent; a line typed after that joins the
		// list and reaches the other user's unread messages.
		waitFor(() -> texts(list).contains(text));
		((EditText) chat.findViewById(R.id.chatInp)).setText(line);
		chat.findViewById(R.id.chatSend).performClick();
		waitFor(() -> texts(list).contains(line));
		signIn("lisi", "ls123456");
		assertTrue(unread(line));
	}
}
