/*
 * Tests each sub-screen of the add-product form. A test opens the form, taps one of its rows to
 * start a sub-screen, fills it in, and then rebuilds the form from the intent the sub-screen
 * starts when it closes. Each test checks both the shared AppConst.proEditState and what the
 * rebuilt form shows. The delivery and exchange screens are built directly, without a row. The
 * state is one shared object, so newProduct clears it before every test.
 */
package com.lanvavio.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductBaseInfoSetActivity;
import com.lanvavio.sh.product.ProductCatSetActivity;
import com.lanvavio.sh.product.ProductDeliverySetActivity;
import com.lanvavio.sh.product.ProductExchangeSetActivity;
import com.lanvavio.sh.product.ProductLocSetActivity;
import com.lanvavio.sh.product.ProductTradeSetActivity;
import com.lanvavio.state.ProductEditState;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The add-product form's sub-screens: each edits the shared product state and returns to the form, which shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditStepsTest extends AppTestBase {
	/**
	 * Only a reference to the shared object, not a copy. Whatever the screens write can be read
	 * here directly.
	 */
	private final ProductEditState state = AppConst.proEditState;

	@Before
	public void newProduct() {
		// Clears anything a test earlier in the run left in the shared state.
		state.clear();
	}

	/** The sub-screen that the form's row starts. */
	private static <T extends Activity> T open(Class<T> cls, int rowId) {
		// The form is opened, one row is tapped, and next returns the sub-screen for the activity
		// that the tap started.
		AddProductActivity form = open(AddProductActivity.class);
		form.findViewById(rowId).performClick();
		return next(form, cls);
	}

	/** The form that the sub-screen starts when it closes. */
	private static AddProductActivity returned(Activity sub) {
		// back gives the intent that the closing sub-screen starts for the form. Building the form
		// from it shows what the sub-screen saved.
		return open(AddProductActivity.class, back(sub, AddProductActivity.class));
	}

	@Test
	public void categoryPickedFromTheServersListShowsOnTheForm() throws Exception {
		ProductCatSetActivity cats = open(ProductCatSetActivity.class, R.id.icatsBox);
		// The category list comes from the server. Picking a name stores its id, "7", and the form
		// shows the name.
		pick("图书");
		AddProductActivity form = returned(cats);
		assertEquals("7", state.getCats());
		assertEquals("图书", ((TextView) form.findViewById(R.id.icatsChk)).getText().toString());
	}

	@Test
	public void baseInfoListsPriceUnitsAndSavesTheConditionAndTexts() throws Exception {
		ProductBaseInfoSetActivity info = open(ProductBaseInfoSetActivity.class, R.id.baseInfoBox);
		info.findViewById(R.id.priceInpUnitPickerWrap).performClick();
		// The unit list fills the dialog asynchronously, so the test waits for one unit before
		// checking for another.
		waitFor(() -> inDialog("公斤") != null);
		assertTrue(inDialog("件") != null);
		info.findViewById(R.id.itemNew1).performClick();
		type(info, R.id.priceOriInp, "399");
		type(info, R.id.recommendDescInp, "几乎没用过");
		info.findViewById(R.id.saveBtn).performClick();
		AddProductActivity form = returned(info);
		assertEquals(1, state.getItemNew());
		assertEquals("399", state.getPriceOri());
		assertEquals("几乎没用过", state.getRecommendDesc());
		ImageView icon = form.findViewById(R.id.itemNewIcon);
		// The chosen condition is shown on the form as an icon with the picked-border drawable.
		assertEquals(R.drawable.border_picked, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locationPickedLevelByLevelDownToTheNeighbourhood() throws Exception {
		ProductLocSetActivity loc = open(ProductLocSetActivity.class, R.id.locBox);
		// The province and city are chosen first. Then the county and neighbourhood pickers offer
		// choices within them, and the full chain is stored as ids plus the neighbourhood name and
		// the address.
		pickPlace(loc, "浙江", "杭州");
		loc.findViewById(R.id.bizCountyInp).performClick();
		pick("西湖区");
		loc.findViewById(R.id.bizNearPickerBox).performClick();
		pick("文三路");
		type(loc, R.id.bizLocInp, "文三路 100 号");
		loc.findViewById(R.id.saveBtn).performClick();
		AddProductActivity form = returned(loc);
		assertEquals("1/7/8/11/15/文三路/文三路 100 号", String.join("/", state.getCountryId(), state.getProvinceId(), state.getCityId(),
				state.getCountyId(), state.getNeighbor(), state.getNeighborName(), state.getAddress()));
		assertEquals(form.getString(R.string.loc_info_picked), ((TextView) form.findViewById(R.id.locSet)).getText().toString());
	}

	@Test
	public void auctionTradeSetSavesPriceAndTimes() throws Exception {
		ProductTradeSetActivity trade = open(ProductTradeSetActivity.class, R.id.itradeSetBox);
		trade.findViewById(R.id.itemTypeAuction).performClick();
		assertEquals(View.VISIBLE, trade.findViewById(R.id.auctionInpWrap).getVisibility());
		type(trade, R.id.priceInp, "300");
		type(trade, R.id.auctionStepPriceInp, "10");
		type(trade, R.id.deliveryInp, "5");
		// Times are set relative to now and wrapped with % 24. At hour 23 this gives a start at 0
		// and an end at 1, and the end date a year ahead keeps the end in the future.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), year = Calendar.getInstance().get(Calendar.YEAR);
		((TimePicker) trade.findViewById(R.id.auctionBeginsTimeInpPicker)).setCurrentHour((hour + 1) % 24);
		((TimePicker) trade.findViewById(R.id.auctionEndsTimeInpPicker)).setCurrentHour((hour + 2) % 24);
		((DatePicker) trade.findViewById(R.id.auctionEndsDateInpPicker)).updateDate(year + 1, 0, 15);
		trade.findViewById(R.id.finish).performClick();
		AddProductActivity form = returned(trade);
		assertEquals("auction", state.getItemType());
		assertEquals("300", new JSONObject(state.getPrices()).getString("p"));
		assertEquals("10", state.getAuctionStepPrice());
		assertEquals((year + 1) + "-01-15", state.getAuctionEndsDate());
		// The hour is stored zero-padded. For example, an end hour of 1 is kept as "01".
		assertEquals(String.format("%02d", (hour + 2) % 24), state.getAuctionEndsTime().split(":")[0]);
		// The fee typed as "5" is stored with two decimals, as "5.00".
		assertEquals("5.00", state.getDeliveryFee());
		assertEquals(View.VISIBLE, form.findViewById(R.id.itradeSetEditTag).getVisibility());
	}

	@Test
	public void auctionFinishesWithTheTimesThePickersShow() throws Exception {
		ProductTradeSetActivity trade = open(ProductTradeSetActivity.class, R.id.itradeSetBox);
		trade.findViewById(R.id.itemTypeAuction).performClick();
		type(trade, R.id.priceInp, "300");
		type(trade, R.id.auctionStepPriceInp, "10");
		type(trade, R.id.deliveryInp, "5");
		((DatePicker) trade.findViewById(R.id.auctionEndsDateInpPicker)).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 15);
		trade.findViewById(R.id.finish).performClick();
		returned(trade);
		// The start time is never touched, yet it is still stored in HH:mm form from what the
		// picker shows.
		assertTrue(state.getAuctionBeginsTime().matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void deliveryFeeAndInventorySaved() throws Exception {
		ProductDeliverySetActivity delivery = Robolectric.buildActivity(ProductDeliverySetActivity.class).setup().get();
		type(delivery, R.id.deliveryInp, "8");
		type(delivery, R.id.inventoryInp, "3");
		delivery.findViewById(R.id.finish).performClick();
		returned(delivery);
		// The fee gets two decimals ("8" becomes "8.00"), while the inventory is kept exactly as
		// typed.
		assertEquals("8.00", state.getDeliveryFee());
		assertEquals("3", state.getInventory());
	}

	@Test
	public void exchangeCategoriesPickedFromAllCategories() throws Exception {
		ProductExchangeSetActivity exchange = Robolectric.buildActivity(ProductExchangeSetActivity.class).setup().get();
		exchange.findViewById(R.id.catPickerBox).performClick();
		pick("书法");
		exchange.findViewById(R.id.catPickerBox).performClick();
		waitFor(() -> inDialog("水果") != null);
		((View) inDialog("水果").getParent()).findViewById(R.id.goToBox).performClick();
		type(exchange, R.id.exchangeDescInp, "换同价位的书");
		exchange.findViewById(R.id.finish).performClick();
		returned(exchange);
		assertEquals("书法" + LesConst.PAIR_SP + "水果", state.getExchangeCat());
		assertEquals("换同价位的书", state.getExchangeDesc());
	}
}
