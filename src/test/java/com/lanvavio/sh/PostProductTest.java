/*
 * Drives posting a product from end to end. Most tests fill the shared AppConst.proEditState that
 * AddProductActivity reads, open the form, tap save, and then read the stored product back through
 * the app's own endpoints: EditProductWS for the record and ShowProfileProsWS for the user's list.
 * Other tests post directly through SubmitShWS via create and then work ProductAddedActivity's
 * contact, top-placement and guarantee dialogs. Both submit and create add the new id to posted,
 * and removePosted deletes each one after the test. Record fields are positions in a
 * VALUE_SP-separated string, so every index used here depends on the server's field order.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductAddedActivity;
import com.lanvavio.sh.product.ProductLocSetActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.webservice.endpoint.UploadProgressWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.RemoveShWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShWS;
import com.lanvavio.sh.webservice.endpoint.profile.EditProductWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowProfileProsWS;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.MyVideoBean;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Posting a product: the add-product screen with its photo and video uploads, editing, the added page's extras, and where the product then shows. */
@RunWith(RobolectricTestRunner.class)
public class PostProductTest extends AppTestBase {
	/**
	 * Ids recorded by submit and create, in the order they were posted. JUnit 4 makes a fresh
	 * instance for each test, so this list holds only the current test's products.
	 */
	private final List<String> posted = new ArrayList<String>();

	/** Takes the test's products off the server again, so that the other tests see the seeded feed. */
	@After
	public void removePosted() {
		// @After runs even when the test failed, so each product recorded before the failure is
		// still removed. A product posted after the failing assertion was never recorded, so it
		// stays.
		for (String id : posted) {
			new RemoveShWS().request(app(), id);
		}
	}

	/** The shared form state as the sub-screens leave it: category, city, price and trade type. */
	private static ProductEditState fill(String title) {
		// One shared object that the form and its sub-screens read and write. Clearing it first
		// keeps photos, videos or ids from an earlier test out of this form.
		ProductEditState state = AppConst.proEditState;
		state.clear();
		state.setTitle(title);
		// The category "2" set here and the city "3" below are what
		// postsAProductAndUploadsItsPhoto later finds at record indexes 5 and 7.
		state.setCats("2");
		state.setCatsName("手机");
		state.setCountryId("1");
		state.setProvinceId("2");
		state.setCityId("3");
		// The same JSON shape that create passes to SubmitShWS: key p holds the amount.
		state.setPrices("{\"p\":\"88.00\",\"pu\":\"元\"}");
		state.setItemType("sell");
		return state;
	}

	private static AddProductActivity open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume. The method then waits for
		// loadingDialog to close, so callers only ever get a form whose load has finished.
		AddProductActivity page = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
		waitFor(() -> !page.loadingDialog.isShowing());
		return page;
	}

	/** Taps save, goes on without photos when the screen asks for them, and returns the added page's intent. */
	private Intent submit(AddProductActivity page, boolean withoutPhotos) throws Exception {
		page.findViewById(R.id.saveBtn).performClick();
		// When the state has no photos, save first shows a prompt. In this dialog actCancel is the
		// button that goes on posting, as the added-page start that follows shows.
		if (withoutPhotos) {
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("还没有添加图片，有图片的商品更容易卖出", ((TextView) ask.findViewById(R.id.tipText)).getText().toString());
			ask.findViewById(R.id.actCancel).performClick();
		}
		// The added page only starts after the server answers, so this polls
		// peekNextStartedActivity, which leaves the queue as it is. getNextStartedActivity then
		// takes that intent off the queue.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent added = shadowOf(page).getNextStartedActivity();
		assertEquals(ProductAddedActivity.class.getName(), added.getComponent().getClassName());
		// The id is recorded here, before the caller makes any assertion, so cleanup still covers
		// the product if a later check fails.
		posted.add(added.getStringExtra("pro_id"));
		return added;
	}

	/** The product as the edit form loads it. */
	private static Bundle edited(String proId) {
		// MsgWrapper unpacks EditProductWS's raw reply into the Message's data Bundle. This is the
		// shape the edit form works from, with keys such as pro_info and pro_photos.
		Message msg = new Message();
		MsgWrapper.wrap(new EditProductWS().request(app(), proId), msg);
		return msg.getData();
	}

	private static String field(String proId, int index) {
		// String.split drops trailing empty strings, so an empty last field can't be indexed. Any
		// index past the parts that remain throws ArrayIndexOutOfBoundsException.
		return edited(proId).getString("pro_info").split(LesConst.VALUE_SP)[index];
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the connection's stream even if the read fails. readAllBytes
		// returns the whole body so it can be compared byte for byte.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A product posted through the app's SubmitShWS; the reply as the added page gets it. */
	private Intent create(String title) {
		Message msg = new Message();
		// Arguments go by position. This posts category "3" and location "1", "4", "5", with "5"
		// in the place that field index 7 later reads back as the city, and trade type "sell".
		MsgWrapper.wrap(new SubmitShWS().request(app(), null, null, null, "3", title, "测试描述", "", "{\"p\":\"66.00\",\"pu\":\"元\"}", "", "", "",
				"1", "4", "5", "", "", "", "", "", "", "", "", "", "sell", 0, "", "", "", "", ""), msg);
		Bundle b = msg.getData();
		// DATA_INSERTED carries the new product's id. It is recorded before the intent is built,
		// so cleanup covers it.
		posted.add(b.getString(LesConst.DATA_INSERTED));
		// The intent has no component set, because the tests hand it to Robolectric.buildActivity,
		// which supplies the class. The extras copy the reply's shop flags and contact price, as
		// the added page expects them.
		return new Intent().putExtra("pro_id", b.getString(LesConst.DATA_INSERTED)).putExtra("isShop", b.getString("isShop"))
				.putExtra("isShopExpired", b.getString("isShopExpired")).putExtra("addContactPrice", b.getString("addContactPrice"));
	}

	/** The field of the product in the user's own product list. */
	private static String mine(String proId, int index) {
		Message msg = new Message();
		// Only the records in this one reply are searched. It is requested with the arguments 0
		// and 100, so a product that is not in it ends in the "not listed" error.
		MsgWrapper.wrap(new ShowProfileProsWS().request(app(), 0, 100), msg);
		for (String r : msg.getData().getString(AppConst.RESULT_LIST).split(LesConst.OBJECT_SP)) {
			// The separator in the prefix stops a partial id match. For example, proId "12" cannot
			// match a record that starts "123".
			if (r.startsWith(proId + LesConst.VALUE_SP)) {
				return r.split(LesConst.VALUE_SP)[index];
			}
		}
		throw new AssertionError("not listed: " + proId);
	}

	/** Chooses the first option of the latest dialog and pays with Alipay; the payment's id. */
	private static String payWithAlipay(ProductAddedActivity page, int option) throws Exception {
		// option is the id of the view to tap in the dialog showing now. That tap opens the
		// payment dialog, which is why the latest dialog is fetched a second time.
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayWrapper).performClick();
		// The page sets paymentId once the payment request comes back. The wait treats both null
		// and empty as not set yet.
		waitFor(() -> !Utils.isNullOrEmpty(page.paymentId));
		return page.paymentId;
	}

	@Test
	public void postsAProductAndUploadsItsPhoto() throws Exception {
		signIn("zhangsan", "zs123456");
		// A real 8x8 PNG written to a fresh temp directory, so the upload sends valid image bytes.
		// It also gives exact bytes to compare against what the server later serves.
		File photo = new File(Files.createTempDirectory("photos").toFile(), "desk.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The nanoTime suffix makes the title unique, so lookups by title find this run's product
		// and not an older one.
		String title = "二手台灯 " + System.nanoTime();
		fill(title).getProPhotos().add(photo.getPath());
		AddProductActivity page = open(new Intent());
		// Confirms that the form took its title from the shared state that fill prepared.
		assertEquals(title, ((EditText) page.findViewById(R.id.titleInp)).getText().toString());

		// A photo is present, so no prompt appears and submit is told not to answer one.
		String proId = submit(page, false).getStringExtra("pro_id");
		Bundle pro = edited(proId);
		String[] f = pro.getString("pro_info").split(LesConst.VALUE_SP);
		// The title is stored encoded, and decodeUTF8 turns it back into text before the
		// comparison.
		assertEquals(title, Utils.decodeUTF8(f[1]));
		assertEquals("2", f[5]);
		assertEquals("3", f[7]);
		String path = pro.getString("pro_photos");
		// The stored photo path is relative, starts with "upload/" and keeps the original file
		// name. It is fetched relative to WEBSITE_ROOT.
		assertTrue(path, path.startsWith("upload/") && path.endsWith("desk.png"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(LesConst.WEBSITE_ROOT + path));
		// Once the post succeeds, the form clears the shared state, so the title reads null.
		assertNull(AppConst.proEditState.getTitle());
	}

	@Test
	public void aFormWithoutTitleOrCityIsRefused() throws Exception {
		signIn("zhangsan", "zs123456");
		fill("").setCityId(null);
		AddProductActivity page = open(new Intent());
		// The title is checked first: with both the title and the city missing, only the title
		// message appears.
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("请输入标题", lastToast());

		((EditText) page.findViewById(R.id.titleInp)).setText("没有城市的宝贝");
		page.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择所在城市", lastToast());
		// A missing city also sends the user to the location screen. The next assertion shows that
		// this is the only start, so nothing was posted.
		assertEquals(ProductLocSetActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void postedProductShowsOnTheHomeFeedAndInMyProducts() throws Exception {
		signIn("zhangsan", "zs123456");
		String title = "九五新电饭煲 " + System.nanoTime();
		fill(title);
		Intent added = submit(open(new Intent()), true);

		MainActivity home = (MainActivity) openTab(0);
		// The feed fills after the tab opens, so this waits for an adapter and for the title to
		// appear among the list's texts.
		waitFor(() -> home.getListView().getAdapter() != null && texts(home.getListView()).contains(title));

		ProductAddedActivity addedPage = Robolectric.buildActivity(ProductAddedActivity.class, added).setup().get();
		// The manage button on the added page starts MyProductsActivity. That started intent is
		// then used to build it.
		addedPage.findViewById(R.id.manItemsBtn).performClick();
		Intent mineIntent = shadowOf(addedPage).getNextStartedActivity();
		MyProductsActivity mine = Robolectric.buildActivity(MyProductsActivity.class, mineIntent).setup().get();
		View list = mine.findViewById(R.id.resultListBox);
		waitFor(() -> texts(list).contains(title));
	}

	@Test
	public void editsAProductOpenedFromMyProducts() throws Exception {
		signIn("wangwu", "ww123456");
		String title = "旧书架 " + System.nanoTime();
		// Posted through create while signed in, so it belongs to this user and shows in their own
		// list.
		String proId = create(title).getStringExtra("pro_id");
		MyProductsActivity mine = Robolectric.buildActivity(MyProductsActivity.class).setup().get();
		// Each row is tagged with its product id. The list loads asynchronously, so this waits for
		// the row to appear before clicking its edit button.
		waitFor(() -> mine.findViewById(R.id.resultListBox).findViewWithTag(proId) != null);
		mine.findViewById(R.id.resultListBox).findViewWithTag(proId).findViewById(R.id.modBtn).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(proId, edit.getStringExtra("pro_id"));

		AddProductActivity page = open(edit);
		EditText titleInp = page.findViewById(R.id.titleInp);
		assertEquals(title, titleInp.getText().toString());
		// The category and location that create stored come back into the edit form's fields.
		assertEquals("电脑", ((EditText) page.findViewById(R.id.catInp)).getText().toString());
		assertEquals("已设置所在地", ((TextView) page.findViewById(R.id.locSet)).getText().toString());
		titleInp.setText(title + " 改");
		// Saving an edit keeps the same id and starts the added page again.
		assertEquals(proId, submit(page, true).getStringExtra("pro_id"));
		assertEquals(title + " 改", Utils.decodeUTF8(field(proId, 1)));
		// The location "5" from create is still in place after the title-only edit.
		assertEquals("5", field(proId, 7));
	}

	@Test
	public void uploadsTheVideoAfterTheProduct() throws Exception {
		signIn("zhangsan", "zs123456");
		File video = new File(Files.createTempDirectory("videos").toFile(), "clip.mp4");
		// The bytes are not a real video. The test only checks that the server stores and serves
		// back exactly the bytes it was given.
		Files.write(video.toPath(), "not really a movie".getBytes("UTF-8"));
		// A unique session id, set on the state so that UploadProgressWS can be asked about this
		// upload afterwards.
		String session = "s" + System.nanoTime();
		ProductEditState state = fill("带视频的滑板 " + session);
		state.getVideos().add(new MyVideoBean(video.getPath(), 5000));
		state.setSessionId(session);
		String proId = submit(open(new Intent()), false).getStringExtra("pro_id");

		// Unlike the relative photo path, field 20 holds a full URL under WEBSITE_ROOT.
		String url = field(proId, 20);
		assertTrue(url, url.startsWith(LesConst.WEBSITE_ROOT) && url.endsWith("clip.mp4"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(url));
		Message msg = new Message();
		MsgWrapper.wrap(new UploadProgressWS().request(app(), session), msg);
		// By the time submit has returned the added page, the session's progress already reports
		// 100 percent.
		assertEquals(100, new JSONObject(msg.getData().getString("progress_obj")).getInt("percent"));
	}

	@Test
	public void addedPageSavesTheShopOwnersContactsForFree() throws Exception {
		signIn("lisi", "ls123456");
		Intent added = create("验机手机 " + System.nanoTime());
		// For this user the added page opens the contact dialog on setup, with no tap needed. Its
		// save button shows the free label.
		ProductAddedActivity page = Robolectric.buildActivity(ProductAddedActivity.class, added).setup().get();
		Dialog contacts = ShadowDialog.getLatestDialog();
		((EditText) contacts.findViewById(R.id.phone)).setText("13900000009");
		TextView save = contacts.findViewById(R.id.saveInfo);
		assertEquals("免费添加", save.getText().toString());
		save.performClick();
		TextView addContact = page.findViewById(R.id.addContactBtn);
		// The contacts are saved asynchronously, and the button label changes once they are
		// stored.
		waitFor(() -> addContact.getText().toString().equals("已添加联系方式"));
	}

	@Test
	public void topPlacementStaysUnpaidUntilThePaymentIsConfirmed() throws Exception {
		signIn("zhangsan", "zs123456");
		Intent added = create("置顶测试 " + System.nanoTime());
		String proId = added.getStringExtra("pro_id");
		ProductAddedActivity page = Robolectric.buildActivity(ProductAddedActivity.class, added).setup().get();
		page.findViewById(R.id.topBtn).performClick();
		// opt1 is the option chosen in the top-placement dialog that topBtn opens. Alipay is then
		// chosen in the payment dialog.
		String paymentId = payWithAlipay(page, R.id.opt1);

		Message notice = new Message();
		// A synchronous notice sent before the payment is confirmed returns no payment. Field 15
		// stays "0", so the placement is not yet applied.
		MsgWrapper.wrap(new CheckoutAlipaySynNoticeWS().request(app(), paymentId), notice);
		assertNull(notice.getData().getString("payment"));
		assertEquals("0", mine(proId, 15));

		// Once the stub server marks the payment as paid, the page shows the placed toast and
		// field 15 turns to "1".
		server.markPaid(paymentId);
		waitFor(() -> "已置顶".equals(lastToast()));
		assertEquals("1", mine(proId, 15));
	}

	@Test
	public void guaranteeIsSavedOnceItsPaymentIsConfirmed() throws Exception {
		signIn("zhangsan", "zs123456");
		ProductAddedActivity page = Robolectric.buildActivity(ProductAddedActivity.class, create("担保测试 " + System.nanoTime())).setup().get();
		TextView guarantee = page.findViewById(R.id.guaranteeBtn);
		guarantee.performClick();
		String paymentId = payWithAlipay(page, R.id.guarantee_opt1);
		// Right after paying, the button still shows the unpaid label. It changes only after
		// markPaid.
		assertEquals("缴纳保证金", guarantee.getText().toString());

		server.markPaid(paymentId);
		waitFor(() -> guarantee.getText().toString().equals("保证金已缴纳"));
	}
}
