/*
 * Robolectric tests for work sheets, filed through the form screen or through AddWorkSheetWS and
 * then read back from the server. file asserts that the server accepted a sheet and returns its
 * id. listed finds the signed-in user's sheet by its text, which each test makes unique with
 * System.nanoTime(), so sheets left by other tests or runs do not match. The tests cover the
 * form's order picker and checks, the list and sheet pages, urging a sheet, and the refusals given
 * for another account's order or sheet and for a signed-out user.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.profile.AddWorkSheetActivity;
import com.lanvavio.sh.profile.MyOrderActivity;
import com.lanvavio.sh.profile.MyWorkSheetActivity;
import com.lanvavio.sh.profile.MyWorkSheetsActivity;
import com.lanvavio.sh.webservice.endpoint.AddWorkSheetWS;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.sh.webservice.endpoint.v3profile.MyWorkSheetWS;
import com.lanvavio.sh.webservice.endpoint.v3profile.MyWorkSheetsWS;
import com.lanvavio.sh.webservice.endpoint.v3profile.QuickMyWorkSheetWS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Work sheets: filing one (on an order picked from the user's orders), the list of one's sheets, a sheet's page and urging it. */
@RunWith(RobolectricTestRunner.class)
public class WorkSheetsTest extends AppTestBase {

	/** Files a sheet through the app's AddWorkSheetWS; returns its id. */
	private static String file(String type, String subtype, String orderId, String detail) {
		Bundle b = reply(new AddWorkSheetWS().request(app(), type, subtype, orderId, detail));
		// Asserting success here means callers only get the id of a sheet that was actually filed.
		assertEquals(LesConst.YES, b.getInt("so"));
		return b.getString("id");
	}

	/** The signed-in user's sheet of that detail, as the server lists it, or null. */
	private static JSONObject listed(String detail) throws Exception {
		// The reply's rows come as a JSON string under "rl" and are parsed before scanning.
		JSONArray rows = new JSONArray(reply(new MyWorkSheetsWS().request(app(), null, null, 0, 100)).getString("rl"));
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("detail").equals(detail)) {
				return rows.getJSONObject(i);
			}
		}
		// Null when no listed sheet has that text, which orderSheetWithoutAnOrderIsConfirmedFirst
		// uses to show that nothing was filed yet.
		return null;
	}

	private static AddWorkSheetActivity form(String detail) {
		AddWorkSheetActivity a = open(AddWorkSheetActivity.class);
		type(a, R.id.feedbackDesc, detail);
		return a;
	}

	@Test
	public void fileARefundSheetOnAPickedOrder() throws Exception {
		signIn("wangwu", "ww123456");
		String detail = "退款 " + System.nanoTime();
		AddWorkSheetActivity a = form(detail);
		// The orders tab shows the order picker, and the refund subtype is chosen before picking.
		click(a, R.id.ordersTab);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pickAnOrder).getVisibility());
		click(a, R.id.orderTuikuanBtn);
		click(a, R.id.pickAnOrder);
		// The picker's dialog appears only after the user's orders load, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		LinearLayout list = d.findViewById(R.id.popupList);
		// wangwu's seeded order, among any that other tests have him buy.
		View row = null;
		// Every row is checked and the last one whose text matches is kept, since the other rows
		// depend on what other tests bought.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView opt = list.getChildAt(i).findViewById(R.id.optTxt);
			row = opt != null && opt.getText().toString().equals("WS2405210001/3500.00/2024-05-21 10:00") ? list.getChildAt(i) : row;
		}
		row.performClick();
		assertEquals("WS2405210001/3500.00/2024-05-21 10:00", text(a, R.id.pickAnOrder));

		click(a, R.id.saveBtn);
		waitFor(a::isFinishing);
		assertEquals("发布成功", lastToast());
		JSONObject sheet = listed(detail);
		// Four fields in one string: the picked order's id 21, the refund subtype, its type text
		// and the starting status text.
		assertEquals("21 tuikuan 订单问题 待处理", sheet.getString("order_id") + " " + sheet.getString("item_subtype") + " "
				+ sheet.getString("item_type_text") + " " + sheet.getString("status_text"));
	}

	@Test
	public void listShowsOwnSheetsNewestFirstAndOpensOne() throws Exception {
		signIn("lisi", "ls123456");
		String older = "其他 " + System.nanoTime(), newer = "闪退 " + System.nanoTime();
		// Filed one after the other, so the second is newer and must head the list.
		file("others", null, null, older);
		String id = file("bugreport", null, null, newer);
		MyWorkSheetsActivity a = open(MyWorkSheetsActivity.class);
		LinearLayout list = a.findViewById(R.id.resultListBox);
		waitFor(() -> list.getChildCount() > 0);
		// The newest row's first four texts are its id, status, text and type text.
		assertEquals("[" + id + ", 待处理, " + newer + ", 程序错误]", texts(list.getChildAt(0)).subList(0, 4).toString());
		assertEquals(older, ((TextView) list.getChildAt(1).findViewById(R.id.itemDesc)).getText().toString());
		assertFalse(texts(list).toString().contains("订单取消了"));

		// Tapping a row opens the sheet page by item_id, and potBtn opens the form.
		list.getChildAt(0).performClick();
		assertEquals(id, started(a, MyWorkSheetActivity.class).getStringExtra("item_id"));
		click(a, R.id.potBtn);
		started(a, AddWorkSheetActivity.class);
	}

	@Test
	public void sheetPageShowsTheSheetAndUrgingIsKept() throws Exception {
		signIn("wangwu", "ww123456");
		String detail = "查询 " + System.nanoTime(), id = file("order", "query", "21", detail);
		MyWorkSheetActivity a = open(MyWorkSheetActivity.class, new Intent().putExtra("item_id", id));
		// The sheet's views are read once the scroll box shows.
		waitFor(() -> a.findViewById(R.id.scrollBox).getVisibility() == View.VISIBLE);
		assertEquals("工单号：" + id, text(a, R.id.itemId));
		assertEquals("分类：订单查询", text(a, R.id.itemSubtype));
		assertEquals("内容：" + detail, text(a, R.id.noteText));
		// A sheet that has not been urged hides its notice time.
		assertEquals(View.GONE, a.findViewById(R.id.noticeTime).getVisibility());

		click(a, R.id.quickItem);
		waitFor(() -> "已催单".equals(lastToast()));
		// Urging stores a notice time on the server.
		assertFalse(new JSONObject(reply(new MyWorkSheetWS().request(app(), id)).getString("item")).getString("notice_time").isEmpty());

		click(a, R.id.viewFeedbackItem);
		// The sheet was filed on order 21, so its feedback item opens that order.
		assertEquals("21", started(a, MyOrderActivity.class).getStringExtra("order_id"));
	}

	@Test
	public void formAsksTypeSubtypeAndTextInTurn() throws Exception {
		signIn("wangwu", "ww123456");
		AddWorkSheetActivity a = form("");
		// The form checks type, then subtype, then text, and each save reports the first one
		// missing.
		click(a, R.id.saveBtn);
		assertEquals("请选择工单类型", lastToast());
		click(a, R.id.guranteeTab);
		// A tab other than orders hides the order picker.
		assertEquals(View.GONE, a.findViewById(R.id.pickAnOrder).getVisibility());
		click(a, R.id.saveBtn);
		assertEquals("请选择二级分类", lastToast());
		click(a, R.id.guranteeSellerBtn);
		click(a, R.id.saveBtn);
		assertEquals("请填写反馈内容", lastToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void orderSheetWithoutAnOrderIsConfirmedFirst() throws Exception {
		signIn("wangwu", "ww123456");
		String detail = "无订单 " + System.nanoTime();
		AddWorkSheetActivity a = form(detail);
		click(a, R.id.ordersTab);
		click(a, R.id.orderQueryBtn);
		click(a, R.id.saveBtn);
		// Saving an order sheet with no order picked shows a confirm dialog first, and nothing is
		// filed until it is confirmed.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("没有可选的订单", ((TextView) d.findViewById(R.id.tipText)).getText().toString());
		assertNull(listed(detail));
		d.findViewById(R.id.actConfirm).performClick();
		waitFor(a::isFinishing);
		// Once confirmed, the sheet is filed with an empty order_id.
		assertEquals("", listed(detail).getString("order_id"));
	}

	@Test
	public void othersOrdersAndSheetsAreRefused() throws Exception {
		signIn("lisi", "ls123456");
		// Order 21 is the order the other account filed on above; this account is refused with the
		// not-found text.
		Bundle refused = reply(new AddWorkSheetWS().request(app(), "order", "query", "21", "不是我的订单"));
		assertEquals(LesConst.NO, refused.getInt("so"));
		assertEquals("订单不存在", refused.getString(LesConst.SUBMIT));
		// Urging sheet 1 is refused for this account, and its page shows the not-found text
		// without a refresh button.
		assertEquals(LesConst.NO, reply(new QuickMyWorkSheetWS().request(app(), "1")).getInt("so"));

		MyWorkSheetActivity a = open(MyWorkSheetActivity.class, new Intent().putExtra("item_id", "1"));
		waitFor(() -> a.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
		assertEquals("工单不存在", text(a, R.id.loadFailedText));
		assertEquals(View.GONE, a.findViewById(R.id.refreshBtn).getVisibility());
	}

	@Test
	public void signedOutListAsksForLogin() throws Exception {
		new LogoutWS().request();
		MyWorkSheetsActivity a = open(MyWorkSheetsActivity.class);
		// Signed out, the list sends the user to login with a tip.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("请先登录你的帐户", started(a, LoginActivity.class).getStringExtra("tip"));
	}
}
