/*
 * Runs the whole flow of posting and editing a community item against the server. The flow covers
 * the guidance screen that picks the item type, the category, base-info and location sub-screens,
 * refusing a form without a title or category, posting with a photo or video upload, editing,
 * going from the added page to the list, and starting a top placement payment. Before each test
 * the shared edit state is cleared and zhangsan is signed in. submit records each new item's id in
 * posted, and removePosted deletes those items after the test. Sub-screen tests go through a round
 * trip: step opens a row's screen from a fresh form, the screen writes into the shared state, and
 * returned reopens the form from the intent the screen starts when it closes. What the server
 * stored is read back through edited.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.community.AddItemActivity;
import com.lanvavio.sh.community.ItemAddedActivity;
import com.lanvavio.sh.community.ItemBaseInfoSetActivity;
import com.lanvavio.sh.community.ItemCatSetActivity;
import com.lanvavio.sh.community.ItemLocSetActivity;
import com.lanvavio.sh.community.PostGuidanceActivity;
import com.lanvavio.sh.community.SearchActivity;
import com.lanvavio.sh.webservice.endpoint.UploadProgressWS;
import com.lanvavio.sh.webservice.endpoint.community.RemoveItemWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.EditItemWS;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.util.MyVideoBean;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Posting a community item: the guidance screen, the form with its steps, uploads, the added page, and the item in the community list. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPostTest extends AppTestBase {
	/**
	 * A reference to the same shared edit state that the form and its sub-screens read and write.
	 */
	private final CommunityItemEditState state = AppConst.communityItemEditState;
	/**
	 * Ids of the items the current test created. submit fills it and removePosted empties it.
	 */
	private static final List<String> posted = new ArrayList<String>();

	@Before
	public void newItem() {
		state.clear();
		// Posting requires a sign-in. The guidance test signs out partway through to see the login
		// path.
		signIn("zhangsan", "zs123456");
	}

	/** Takes the test's items off the server again, so that the other tests see the seeded lists. */
	@After
	public void removePosted() {
		// The sign-in is redone because a test may have signed out, and the items are removed as
		// the account that posted them.
		signIn("zhangsan", "zs123456");
		for (String id : posted) {
			// The results of the removals are not checked.
			new RemoveItemWS().request(app(), id);
		}
		posted.clear();
	}

	/** The form, once its load from the server is answered. */
	private static AddItemActivity form(Intent intent) throws Exception {
		AddItemActivity page = Robolectric.buildActivity(AddItemActivity.class, intent).setup().get();
		// The form loads from the server behind loadingDialog. Until that dialog hides, its fields
		// and the state may not be filled yet.
		waitFor(() -> !page.loadingDialog.isShowing());
		return page;
	}

	/** The sub-screen that the form's row starts. */
	private static <T extends Activity> T step(Class<T> cls, int rowId) throws Exception {
		// Each sub-screen is reached from a fresh form opened with an empty intent.
		AddItemActivity page = form(new Intent());
		page.findViewById(rowId).performClick();
		return next(page, cls);
	}

	/** The form that the sub-screen starts when it closes. */
	private static AddItemActivity returned(Activity sub) throws Exception {
		// back returns the intent the sub-screen started on closing, and a form opened from it
		// shows what the step saved.
		return form(back(sub, AddItemActivity.class));
	}

	/** Fills the form's state as the steps leave it, with a title. */
	private CommunityItemEditState fill(String title) {
		// Sets just what the save check demands, a title and a category, plus a type. Category id
		// 5 is named 家具, and the server sends that name back as cat.
		state.setTitle(title);
		state.setCats("5");
		state.setCatsName("家具");
		state.setItemType("sell");
		return state;
	}

	/** Taps save, going on without photos when asked, and returns the added page's intent. */
	private static Intent submit(AddItemActivity page, boolean withoutPhotos) throws Exception {
		page.findViewById(R.id.saveBtn).performClick();
		// A form without photos asks first, and actCancel on that dialog is the choice that goes
		// on saving without them.
		if (withoutPhotos) {
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("还没有添加图片，有图片的信息更受关注", ((TextView) ask.findViewById(R.id.tipText)).getText().toString());
			ask.findViewById(R.id.actCancel).performClick();
		}
		// Saving finishes asynchronously, so the test polls with peek, which leaves the intent
		// queued, and then takes it with getNextStartedActivity.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent added = shadowOf(page).getNextStartedActivity();
		assertEquals(ItemAddedActivity.class.getName(), added.getComponent().getClassName());
		// The id is recorded right away, before any later assertion can fail, so removePosted
		// still deletes the item.
		posted.add(added.getStringExtra("pro_id"));
		return added;
	}

	/** The item as the edit form loads it. */
	private static Bundle edited(String id) {
		Message msg = new Message();
		MsgWrapper.wrap(new EditItemWS().request(app(), id), msg);
		// The bundle holds pro_info and pro_photos as JSON strings, which the tests parse.
		return msg.getData();
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void guidanceBoxSetsTheItemTypeOfTheForm() throws Exception {
		PostGuidanceActivity guide = Robolectric.buildActivity(PostGuidanceActivity.class).setup().get();
		// A signed-in tap on the auction box sets the state's item type before the form opens, and
		// the form then checks its auction radio button.
		guide.findViewById(R.id.auctionBox).performClick();
		Intent intent = shadowOf(guide).getNextStartedActivity();
		assertEquals("auction", state.getItemType());
		AddItemActivity page = form(intent);
		assertTrue(((RadioButton) page.findViewById(R.id.itemTypeAuction)).isChecked());

		signedOut();
		// Signed out, the free box starts LoginActivity and leaves the item type at auction, so
		// the type is set only when the user is signed in.
		guide.findViewById(R.id.freeBox).performClick();
		Intent login = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("auction", state.getItemType());
	}

	@Test
	public void categoryPickedFromTheServersListShowsOnTheForm() throws Exception {
		ItemCatSetActivity cats = step(ItemCatSetActivity.class, R.id.icatsBox);
		// Picking 图书 from the server's category list stores category id 7 in the state.
		pick("图书");
		AddItemActivity page = returned(cats);
		assertEquals("7", state.getCats());
		assertEquals("图书", ((TextView) page.findViewById(R.id.icatsChk)).getText().toString());
	}

	@Test
	public void baseInfoSavesTheConditionAndTexts() throws Exception {
		ItemBaseInfoSetActivity info = step(ItemBaseInfoSetActivity.class, R.id.baseInfoBox);
		// The condition button itemNew1 is stored as itemNew 1, and the form marks itemNewBox with
		// the tag "1".
		info.findViewById(R.id.itemNew1).performClick();
		((EditText) info.findViewById(R.id.priceOriInp)).setText("120");
		((EditText) info.findViewById(R.id.tradeReasonDescInp)).setText("搬家");
		info.findViewById(R.id.saveBtn).performClick();
		AddItemActivity page = returned(info);
		assertEquals(1, state.getItemNew());
		assertEquals("120", state.getPriceOri());
		assertEquals("搬家", state.getTradeReasonDesc());
		assertEquals("1", page.findViewById(R.id.itemNewBox).getTag());
	}

	@Test
	public void locationPickedLevelByLevel() throws Exception {
		ItemLocSetActivity loc = step(ItemLocSetActivity.class, R.id.locBox);
		// Province, then city: 浙江 and 杭州 give country 1, province 7 and city 8. The form then
		// shows a generic set label instead of the names.
		pickPlace(loc, "浙江", "杭州");
		loc.findViewById(R.id.saveBtn).performClick();
		AddItemActivity page = returned(loc);
		assertEquals("1/7/8", String.join("/", state.getCountryId(), state.getProvinceId(), state.getCityId()));
		assertEquals("已设置所在地", ((TextView) page.findViewById(R.id.locSet)).getText().toString());
	}

	@Test
	public void aFormWithoutTitleOrCategoryIsRefused() throws Exception {
		AddItemActivity page = form(new Intent());
		page.findViewById(R.id.saveBtn).performClick();
		// With an empty title the save only shows a toast.
		assertEquals("请输入标题", lastToast());

		((EditText) page.findViewById(R.id.titleInp)).setText("没有分类的信息");
		page.findViewById(R.id.saveBtn).performClick();
		// With a title but no category, the save shows a toast and starts ItemCatSetActivity
		// exactly once, since nothing else is queued. The save button stays enabled so the user
		// can try again.
		assertEquals(page.getString(R.string.PLEASE_SELECT_A_CATEGORY), lastToast());
		assertEquals(ItemCatSetActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(page.findViewById(R.id.saveBtn).isEnabled());
	}

	@Test
	public void postsAnItemAndUploadsItsPhoto() throws Exception {
		File photo = new File(Files.createTempDirectory("photos").toFile(), "sofa.png");
		// A real 8 by 8 PNG is written, so the uploaded copy can be fetched and compared byte for
		// byte. The nanoTime suffix keeps the title unique from run to run.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
		String title = "旧沙发 " + System.nanoTime();
		fill(title).getProPhotos().add(photo.getPath());
		String id = submit(form(new Intent()), false).getStringExtra("pro_id");

		Bundle item = edited(id);
		JSONObject info = new JSONObject(item.getString("pro_info"));
		assertEquals(title, info.getString("name"));
		assertEquals("家具", info.getString("cat"));
		String path = new JSONArray(item.getString("pro_photos")).getJSONObject(0).getString("url");
		// The photo's url is relative, so it is fetched under LesConst.WEBSITE_ROOT. The video url
		// checked later is fetched as it comes.
		assertTrue(path, path.endsWith("sofa.png"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(LesConst.WEBSITE_ROOT + path));
		// A successful post clears the state's title.
		assertNull(state.getTitle());
	}

	@Test
	public void uploadsTheVideoAfterTheItem() throws Exception {
		File video = new File(Files.createTempDirectory("videos").toFile(), "walk.mp4");
		// The file need not be a real video, since only its bytes are compared.
		Files.write(video.toPath(), "not really a movie".getBytes("UTF-8"));
		String session = "c" + System.nanoTime();
		// The same session id goes into the state and, later, into the UploadProgressWS query,
		// which must report 100 percent once the post is done.
		fill("带视频的自行车 " + session).setSessionId(session);
		state.getVideos().add(new MyVideoBean(video.getPath(), 5000));
		String id = submit(form(new Intent()), false).getStringExtra("pro_id");

		String url = new JSONObject(edited(id).getString("pro_info")).getString("video_url");
		assertTrue(url, url.endsWith("walk.mp4"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(url));
		Message msg = new Message();
		MsgWrapper.wrap(new UploadProgressWS().request(app(), session), msg);
		assertEquals(100, new JSONObject(msg.getData().getString("progress_obj")).getInt("percent"));
	}

	@Test
	public void editsAPostedItem() throws Exception {
		String title = "书柜 " + System.nanoTime();
		fill(title);
		String id = submit(form(new Intent()), true).getStringExtra("pro_id");

		// With a pro_id extra the form loads the existing item. Saving it returns the same id, so
		// the save changes that item instead of creating a new one.
		AddItemActivity page = form(new Intent().putExtra("pro_id", id));
		EditText titleInp = page.findViewById(R.id.titleInp);
		assertEquals(title, titleInp.getText().toString());
		assertEquals("家具", ((TextView) page.findViewById(R.id.icatsChk)).getText().toString());
		titleInp.setText(title + " 改");
		assertEquals(id, submit(page, true).getStringExtra("pro_id"));
		assertEquals(title + " 改", new JSONObject(edited(id).getString("pro_info")).getString("name"));
	}

	@Test
	public void postedItemShowsInTheCommunityList() throws Exception {
		String title = "九成新餐桌 " + System.nanoTime();
		fill(title);
		ItemAddedActivity added = Robolectric.buildActivity(ItemAddedActivity.class, submit(form(new Intent()), true)).setup().get();
		added.findViewById(R.id.closeBtn).performClick();
		Intent intent = shadowOf(added).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity list = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View root = list.getWindow().getDecorView();
		// Texts are read from the whole decor view, and the test waits because the list fills
		// asynchronously.
		waitFor(() -> texts(root).contains(title));
	}

	@Test
	public void topPlacementOfTheItemEndsUnpaid() throws Exception {
		fill("置顶测试 " + System.nanoTime());
		ItemAddedActivity added = Robolectric.buildActivity(ItemAddedActivity.class, submit(form(new Intent()), true)).setup().get();
		// The top button leads to option opt1 and then Alipay. paymentId is set asynchronously
		// once the payment is created.
		added.findViewById(R.id.topBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.opt1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		waitFor(() -> !Utils.isNullOrEmpty(added.paymentId));

		Message notice = new Message();
		// The notice for this payment comes back without a payment entry, which shows that the
		// placement was left unpaid.
		MsgWrapper.wrap(new CheckoutAlipaySynNoticeWS().request(app(), added.paymentId), notice);
		assertNull(notice.getData().getString("payment"));
	}
}
