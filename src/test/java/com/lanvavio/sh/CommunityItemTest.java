/*
 * Checks the community item page against the server: its content, reply paging, posting and
 * removing replies, the favourite, like and follow toggles, flagging, related items, and the links
 * to the photo, video and poster pages. Each state change is clicked on the page and waited for on
 * screen. It is then confirmed by calling an endpoint such as ShowItemWS directly, so the test
 * reads what the server stored. Replies carry a nanoTime mark so runs against the same server
 * can't match each other's text. Each toggle is undone within its test, and the video test clears
 * the item's video in a finally block.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.sh.community.ItemActivity;
import com.lanvavio.sh.community.ItemPhotoGalleryActivity;
import com.lanvavio.sh.community.ItemVideoGalleryActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemRepliesWS;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemWS;
import com.lanvavio.sh.webservice.endpoint.community.SubmitItemReplyWS;
import com.lanvavio.sh.webservice.endpoint.community.UpdateItemVideoWS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community item page's jobs against the stub server, each on a page opened as the community lists open it. */
@RunWith(RobolectricTestRunner.class)
public class CommunityItemTest extends AppTestBase {

	private static ItemActivity open(String proId) throws Exception {
		// The id goes in as the pro_id string extra, and the page is passed through shown before
		// any test uses it.
		return shown(open(ItemActivity.class, "pro_id", proId));
	}

	/** The item as the app's ShowItemWS reads it now. */
	private static Bundle item(ItemActivity page, long proId) {
		// MsgWrapper unpacks the request's result into a Message whose data Bundle holds reply
		// fields such as pro_faved and pro_info.
		Message msg = new Message();
		MsgWrapper.wrap(new ShowItemWS().request(page, proId, LesConst.TOP_30), msg);
		return msg.getData();
	}

	private static String info(ItemActivity page, long proId, String field) throws Exception {
		// pro_info holds a JSON string; one field of it is returned as text, for example
		// likers_count.
		return new JSONObject(item(page, proId).getString("pro_info")).getString(field);
	}

	private static int drawable(ItemActivity page, int id) {
		// The Robolectric shadow gives the resource id the image's drawable was created from,
		// which tells heart_red from heart_grey.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheItemItsPhotosAndReplies() throws Exception {
		ItemActivity page = open("1");
		assertEquals("搬家清仓，家具便宜出", text(page, R.id.proTitle));
		assertEquals("张三", text(page, R.id.posterName));
		assertEquals("家居", text(page, R.id.proCatTitle));
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.proBigPhotosBox)).getChildCount());
		assertTrue(texts(page.findViewById(R.id.commentListBox)).contains("书桌还在吗？"));
		// The item's text is loaded into a WebView as data, so the check reads the last
		// loadDataWithBaseURL call.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.proText)).getLastLoadDataWithBaseURL().data.contains("书桌、椅子、落地灯"));
	}

	@Test
	public void moreRepliesLoadTheNextPage() throws Exception {
		signIn("lisi", "ls123456");
		String mark = "第" + System.nanoTime() + "条";
		// Posting TOP_15 + 1 replies, with i running from 0 through TOP_15, puts more than one
		// page of TOP_15 on item 2.
		for (int i = 0; i <= LesConst.TOP_15; i++) {
			// The context is null; the replies go straight to the server before the page is
			// opened.
			new SubmitItemReplyWS().request(null, "2", mark + i);
		}
		assertMoreRepliesLoad(open("2"), mark);
	}

	@Test
	public void postedReplyIsShownAndKept() throws Exception {
		signIn("wangwu", "ww123456");
		ItemActivity page = open("1");
		String reply = "还在吗" + System.nanoTime();
		postReply(page, reply);
		// The first page of TOP_15 replies must contain the posted text.
		assertTrue(new ShowItemRepliesWS().request(page, "1", 0, LesConst.TOP_15).contains(reply));
	}

	@Test
	public void ownReplyCanBeRemoved() throws Exception {
		signIn("wangwu", "ww123456");
		String reply = "删掉我" + System.nanoTime();
		new SubmitItemReplyWS().request(null, "1", reply);
		ItemActivity page = open("1");
		removeFirstReply(page, reply);
		assertFalse(new ShowItemRepliesWS().request(page, "1", 0, LesConst.TOP_15).contains(reply));
	}

	@Test
	public void favouriteTogglesAndIsKept() throws Exception {
		signIn("zhaoliu@mail.invalid", "zl123456");
		ItemActivity page = open("1");
		// favItemBox sets the favourite and favCurrentItemBox clears it. Each step is confirmed
		// both by the heart drawable and by pro_faved.
		page.findViewById(R.id.favItemBox).performClick();
		waitFor(() -> drawable(page, R.id.favItemBtn) == R.drawable.heart_red);
		assertEquals("1", item(page, 1).getString("pro_faved"));
		page.findViewById(R.id.favCurrentItemBox).performClick();
		waitFor(() -> drawable(page, R.id.favItemBtn) == R.drawable.heart_grey);
		assertEquals("0", item(page, 1).getString("pro_faved"));
	}

	@Test
	public void likeCountsAndIsKept() throws Exception {
		signIn("zhaoliu@mail.invalid", "zl123456");
		ItemActivity page = open("2");
		int before = Integer.parseInt(text(page, R.id.proLikesCount));
		page.findViewById(R.id.likesBox).performClick();
		// The like count rises by one on the page and pro_liked reads 1. A second click brings the
		// count back down, both on the page and in likers_count.
		waitFor(() -> text(page, R.id.proLikesCount).equals("" + (before + 1)));
		assertEquals("1", item(page, 2).getString("pro_liked"));
		page.findViewById(R.id.likesBox).performClick();
		waitFor(() -> text(page, R.id.proLikesCount).equals("" + before));
		assertEquals("" + before, info(page, 2, "likers_count"));
	}

	@Test
	public void followingThePosterIsKept() throws Exception {
		signIn("zhaoliu@mail.invalid", "zl123456");
		ItemActivity page = open("2");
		// The supplier reopens the page for the follow helper; afterwards the server reports
		// followed as 0.
		followThenUnfollow(page, () -> open("2"));
		assertEquals("0", info(page, 2, "followed"));
	}

	@Test
	public void flaggingTheItemIsPosted() throws Exception {
		signIn("wangwu", "ww123456");
		flag(open("1"));
	}

	@Test
	public void promotionsAdAndRelativeItemsAreShown() throws Exception {
		ItemActivity page = open("1");
		waitFor(() -> texts(page.findViewById(R.id.resultsBox4Top)).contains("《三体》全集"));
		// The top items, the middle ad and the related list are each waited for on their own.
		waitFor(() -> texts(page.findViewById(R.id.middleAdResultsBox)).contains("开通会员，发布自动置顶"));
		ViewGroup rel = page.findViewById(R.id.resultListBox);
		waitFor(() -> rel.getChildCount() > 0);
		View first = rel.getChildAt(0).findViewById(R.id.colItem0);
		first.performClick();
		// A related item's tag holds its id, which must match the pro_id of the item page it
		// opens.
		assertEquals(first.getTag(), started(page, ItemActivity.class).getStringExtra("pro_id"));
	}

	@Test
	public void photoVideoAndPosterOpenTheirPages() throws Exception {
		signIn("zhangsan", "zs123456");
		String video = LesConst.WEBSITE_ROOT + "upload/v/c1.mp4";
		// A video under the website root is set on item 1 so the video box has something to open;
		// the finally block clears it so other tests see the item without one.
		new UpdateItemVideoWS().request(null, "1", video);
		try {
			ItemActivity page = open("1");
			((ViewGroup) page.findViewById(R.id.proBigPhotosBox)).getChildAt(0).findViewById(R.id.itemPhoto).performClick();
			Intent next = started(page, ItemPhotoGalleryActivity.class);
			assertEquals("1", next.getStringExtra("pro_id"));
			// The first photo opens the gallery at start 0.
			assertEquals("0", next.getStringExtra("start"));
			page.findViewById(R.id.videoItemBox).performClick();
			assertEquals(video, started(page, ItemVideoGalleryActivity.class).getStringExtra("video_url"));
			page.findViewById(R.id.posterPhoto).performClick();
			// The poster photo opens the home page of user 1, who is item 1's poster.
			assertEquals("1", started(page, UserHomeActivity.class).getStringExtra("user_id"));
		} finally {
			new UpdateItemVideoWS().request(null, "1", "");
		}
	}
}
