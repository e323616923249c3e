/*
 * Edits the trading settings (item type, price, boundary price, auction window and step price,
 * delivery fee, inventory) of a product being edited, reading and writing them on the shared
 * ProductEditState held in AppConst. onCreate restores the widgets from that state, and picker and
 * radio-button listeners write some choices back at once. The rest is written only when Finish is
 * tapped: saveItemEditState copies the inputs into the state first, and then the is*Valid checks
 * run in order. Only if all of them pass does control go on to AddProductActivity and this screen
 * finishes.
 */
package com.lanvavio.sh.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.state.ProductEditState;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductTradeSetActivity extends ActivityBase {

	/**
	 * Kept as the Context for LayoutInflater inside listPrices and listBoundaryPrices.
	 */
	private final Context context = this;

	private ImageView backBtnView;
	private TextView finishView;
	private TextView dateTabView;
	private TextView timeTabView;
	private RadioButton itemTypeSellView;
	private RadioButton itemTypeAuctionView;
	private RadioButton itemTypeFreeView;
	private RadioButton itemTypeBuyView;
	private DatePicker auctionBeginsDateInpPickerView;
	private TimePicker auctionBeginsTimeInpPickerView;
	private DatePicker auctionEndsDateInpPickerView;
	private TimePicker auctionEndsTimeInpPickerView;
	private TextView priceInpHeaderView;
	private TextView priceBoundaryInpHeaderView;
	private EditText priceInpView;
	private EditText priceBoundaryInpView;
	private LinearLayout auctionInpWrapView;
	private LinearLayout auctionStepPriceInpBoxView;
	private LinearLayout auctionDatesInpBoxView;
	private LinearLayout auctionTimesInpBoxView;
	private LinearLayout inventoryInpBoxView;
	private EditText auctionStepPriceInpView;
	private EditText deliveryInpView;
	private EditText inventoryInpView;
	private TextView priceUnitView;
	private TextView priceBoundaryUnitView;
	private RadioGroup itemTypeBoxView;

	/**
	 * Refers to the object AppConst.proEditState points to when the activity is built, so values
	 * set here are seen by other code reading that same object.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_trade_set);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishView = (TextView) this.findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);

		dateTabView = (TextView) this.findViewById(R.id.dateTab);
		dateTabView.setOnClickListener(activityListener);
		dateTabView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		timeTabView = (TextView) this.findViewById(R.id.timeTab);
		timeTabView.setOnClickListener(activityListener);

		// These views must be found before the radio buttons below are checked, because
		// hideAuction and showAuction change their text and visibility.
		priceInpHeaderView = (TextView) this.findViewById(R.id.priceInpHeader);
		priceBoundaryInpHeaderView = (TextView) this.findViewById(R.id.priceBoundaryInpHeader);
		priceInpView = (EditText) this.findViewById(R.id.priceInp);
		priceBoundaryInpView = (EditText) this.findViewById(R.id.priceBoundaryInp);
		auctionInpWrapView = (LinearLayout) this.findViewById(R.id.auctionInpWrap);
		auctionDatesInpBoxView = (LinearLayout) this.findViewById(R.id.auctionDatesInpBox);
		auctionTimesInpBoxView = (LinearLayout) this.findViewById(R.id.auctionTimesInpBox);
		inventoryInpBoxView = (LinearLayout) this.findViewById(R.id.inventoryInpBox);
		auctionStepPriceInpBoxView = (LinearLayout) this.findViewById(R.id.auctionStepPriceInpBox);
		auctionStepPriceInpView = (EditText) this.findViewById(R.id.auctionStepPriceInp);

		itemTypeBoxView = (RadioGroup) this.findViewById(R.id.itemTypeBox);

		// Each radio button's tag holds the item-type value ("sell", "auction", "free" or "buy" as
		// compared elsewhere). The button whose tag equals the stored type is checked, and the
		// auction section is shown or hidden to match.
		itemTypeSellView = (RadioButton) this.findViewById(R.id.itemTypeSell);
		itemTypeSellView.setButtonDrawable(R.drawable.radio_item);
		if (Utils.toStringValue(itemTypeSellView.getTag()).equals(proEditState.getItemType())) {
			itemTypeSellView.setChecked(true);
			hideAuction();
		}

		itemTypeAuctionView = (RadioButton) this.findViewById(R.id.itemTypeAuction);
		itemTypeAuctionView.setButtonDrawable(R.drawable.radio_item);
		if (Utils.toStringValue(itemTypeAuctionView.getTag()).equals(proEditState.getItemType())) {
			itemTypeAuctionView.setChecked(true);
			showAuction();
		}

		itemTypeFreeView = (RadioButton) this.findViewById(R.id.itemTypeFree);
		itemTypeFreeView.setButtonDrawable(R.drawable.radio_item);
		if (Utils.toStringValue(itemTypeFreeView.getTag()).equals(proEditState.getItemType())) {
			itemTypeFreeView.setChecked(true);
			hideAuction();
		}

		itemTypeBuyView = (RadioButton) this.findViewById(R.id.itemTypeBuy);
		itemTypeBuyView.setButtonDrawable(R.drawable.radio_item);
		if (Utils.toStringValue(itemTypeBuyView.getTag()).equals(proEditState.getItemType())) {
			itemTypeBuyView.setChecked(true);
			// The boundary header defaults to the layout's text, so only the buy type needs it
			// changed here to the maximum-price label.
			priceBoundaryInpHeaderView.setText(getResources().getString(R.string.max_price));
			hideAuction();
		}

		// Registered only after the initial setChecked calls, so restoring the saved type does not
		// run selectRadioBtn and write back into the state.
		itemTypeBoxView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectRadioBtn();
			}
		});

		// 拍卖时间
		auctionBeginsDateInpPickerView = (DatePicker) this.findViewById(R.id.auctionBeginsDateInpPicker);

		// The current hour and minute are used as the default for both auction times. For example,
		// 9:05 becomes "09:05", assuming padZeroValue pads to two digits as the listeners below do
		// by hand.
		final Calendar cal = Calendar.getInstance();
		int H = cal.get(Calendar.HOUR_OF_DAY);
		int M = cal.get(Calendar.MINUTE);
		String hourMinute = Utils.padZeroValue(H) + ":" + Utils.padZeroValue(M);
		// Only an auction listing with no saved times gets the current time stored, so a type
		// switch or an earlier entry is not overwritten.
		if ("auction".equals(proEditState.getItemType())) {
			if (Utils.isNullOrEmpty(proEditState.getAuctionBeginsTime())) {
				proEditState.setAuctionBeginsTime(hourMinute);
			}
		}
		if ("auction".equals(proEditState.getItemType())) {
			if (Utils.isNullOrEmpty(proEditState.getAuctionEndsTime())) {
				proEditState.setAuctionEndsTime(hourMinute);
			}
		}

		auctionBeginsTimeInpPickerView = (TimePicker) this.findViewById(R.id.auctionBeginsTimeInpPicker);
		auctionBeginsTimeInpPickerView.setIs24HourView(true);
		// The picker is set to the current time before its listener is attached, so this does not
		// write to the state. Saved values are applied later by setAuctionData.
		auctionBeginsTimeInpPickerView.setCurrentHour(H);
		auctionBeginsTimeInpPickerView.setCurrentMinute(M);
		// Each change is written to the state at once as zero-padded "HH:mm". For example, hour 7
		// and minute 3 become "07:03", which is the form isAuctionValid and setAuctionData split
		// on ":".
		auctionBeginsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				String H = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
				String M = minute < 10 ? "0" + minute : minute + "";
				String hourMinute = H + ":" + M;
				proEditState.setAuctionBeginsTime(hourMinute);
			}
		});

		auctionEndsDateInpPickerView = (DatePicker) this.findViewById(R.id.auctionEndsDateInpPicker);
		auctionEndsTimeInpPickerView = (TimePicker) this.findViewById(R.id.auctionEndsTimeInpPicker);
		auctionEndsTimeInpPickerView.setIs24HourView(true);
		auctionEndsTimeInpPickerView.setCurrentHour(H);
		auctionEndsTimeInpPickerView.setCurrentMinute(M);
		auctionEndsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				String H = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
				String M = minute < 10 ? "0" + minute : minute + "";
				String hourMinute = H + ":" + M;
				proEditState.setAuctionEndsTime(hourMinute);
			}
		});

		// Runs after both pickers exist, so saved auction dates and times replace the current-time
		// defaults set above.
		if ("auction".equals(proEditState.getItemType())) {
			setAuctionData();
		}

		// Delivery fee and inventory are prefilled only when the state holds a non-empty value.
		// Otherwise the layout's default text stays.
		deliveryInpView = (EditText) this.findViewById(R.id.deliveryInp);
		String deliveryFee = proEditState.getDeliveryFee();
		if (!Utils.isNullOrEmpty(deliveryFee)) {
			deliveryInpView.setText(deliveryFee);
		}

		inventoryInpView = (EditText) this.findViewById(R.id.inventoryInp);
		String inventory = proEditState.getInventory();
		if (!Utils.isNullOrEmpty(inventory)) {
			inventoryInpView.setText(inventory);
		}

		priceUnitView = (TextView) this.findViewById(R.id.priceUnit);
		priceBoundaryUnitView = (TextView) this.findViewById(R.id.priceBoundaryUnit);

		// 初始化价格列表
		listPrices();

		// 最高 /最低价
		listBoundaryPrices();

		// Focus starts on the price field, the first value checked on Finish.
		priceInpView.requestFocus();
	}

	/**
	 * 保存价格
	 */
	private void savePrice() {
		// An empty price returns without touching the state, so a previously saved price survives.
		String priceInp = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceInp)) {
			return;
		}

		// The text is parsed to a double and reformatted by Utils.calculate2 before storing, so
		// the saved "p" value may differ from what was typed.
		priceInp = Utils.calculate2(Utils.toDoubleValue(priceInp));
		String priceUnitInp = priceUnitView.getText().toString().trim();

		try {
			// The price and its unit are stored as one JSON object {"p": price, "pu": unit}. This
			// replaces any earlier price string, which listPrices later splits on
			// LesConst.VALUE_SP.
			JSONObject priceObj = new JSONObject();
			priceObj.put("p", priceInp);
			priceObj.put("pu", priceUnitInp);
			String priceJson = priceObj.toString();
			proEditState.setPrices(priceJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存最高 / 最低价格
	 */
	private void saveBoundaryPrice() {
		// Same flow as savePrice, but it reads the boundary field and unit and writes to
		// setBoundaryPrices. An empty field again leaves the stored value alone.
		String priceBoundaryInp = priceBoundaryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceBoundaryInp)) {
			return;
		}

		priceBoundaryInp = Utils.calculate2(Utils.toDoubleValue(priceBoundaryInp));
		String priceUnitInp = priceBoundaryUnitView.getText().toString().trim();

		try {
			JSONObject priceObj = new JSONObject();
			priceObj.put("p", priceBoundaryInp);
			priceObj.put("pu", priceUnitInp);
			String priceJson = priceObj.toString();
			proEditState.setBoundaryPrices(priceJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示拍卖项目规则
	 */
	private void showAuction() {
		// Auction mode relabels the price as the auction price and hides the boundary price and
		// inventory inputs. It shows the step price and the date and time wrap instead.
		priceInpHeaderView.setText(getResources().getString(R.string.auction_price));
		priceBoundaryInpView.setVisibility(View.GONE);
		priceBoundaryInpHeaderView.setVisibility(View.GONE);
		auctionStepPriceInpBoxView.setVisibility(View.VISIBLE);
		auctionInpWrapView.setVisibility(View.VISIBLE);
		inventoryInpBoxView.setVisibility(View.GONE);
	}

	/**
	 * 隐藏拍卖项目规则
	 */
	private void hideAuction() {
		// The exact inverse of showAuction. The price is labelled per unit, and the boundary and
		// inventory inputs come back.
		priceInpHeaderView.setText(getResources().getString(R.string.price_by_one));
		priceBoundaryInpView.setVisibility(View.VISIBLE);
		priceBoundaryInpHeaderView.setVisibility(View.VISIBLE);
		auctionStepPriceInpBoxView.setVisibility(View.GONE);
		auctionInpWrapView.setVisibility(View.GONE);
		inventoryInpBoxView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置拍卖相关数据
	 */
	private void setAuctionData() {
		// The step price is copied into its field even when null or empty, unlike the date and
		// time fields below.
		String auctionStepPrice = proEditState.getAuctionStepPrice();
		auctionStepPriceInpView.setText(auctionStepPrice);
		String auctionBeginsDate = proEditState.getAuctionBeginsDate();
		String auctionBeginsTime = proEditState.getAuctionBeginsTime();
		String auctionEndsDate = proEditState.getAuctionEndsDate();
		String auctionEndsTime = proEditState.getAuctionEndsTime();

		if (!Utils.isNullOrEmpty(auctionBeginsDate)) {
			String arr[] = auctionBeginsDate.split("-");
			// Stored dates are "yyyy-MM-dd" with a 1-based month, while DatePicker months start at
			// 0, so one is subtracted. For example, "-03-" becomes month index 2.
			auctionBeginsDateInpPickerView.init(Utils.toIntValue(arr[0]), Utils.toIntValue(arr[1]) - 1, Utils.toIntValue(arr[2]), null);
		}
		if (!Utils.isNullOrEmpty(auctionBeginsTime)) {
			// Stored times are "HH:mm", so arr[0] is the hour and arr[1] the minute.
			String arr[] = auctionBeginsTime.split(":");
			auctionBeginsTimeInpPickerView.setCurrentHour(Utils.toIntValue(arr[0]));
			auctionBeginsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(arr[1]));
		}
		if (!Utils.isNullOrEmpty(auctionEndsDate)) {
			String arr[] = auctionEndsDate.split("-");
			auctionEndsDateInpPickerView.init(Utils.toIntValue(arr[0]), Utils.toIntValue(arr[1]) - 1, Utils.toIntValue(arr[2]), null);
		}
		if (!Utils.isNullOrEmpty(auctionEndsTime)) {
			String arr[] = auctionEndsTime.split(":");
			auctionEndsTimeInpPickerView.setCurrentHour(Utils.toIntValue(arr[0]));
			auctionEndsTimeInpPickerView.setCurrentMinute(Utils.toIntValue(arr[1]));
		}
	}

	/**
	 * 清除拍卖相关数据
	 */
	private void clearAuctionData() {
		// Empty strings (not null) are written so that Utils.isNullOrEmpty checks elsewhere treat
		// the fields as unset.
		proEditState.setAuctionStepPrice("");
		proEditState.setAuctionBeginsDate("");
		proEditState.setAuctionBeginsTime("");
		proEditState.setAuctionEndsDate("");
		proEditState.setAuctionEndsTime("");
	}

	/**
	 * 保存拍卖相关数据
	 */
	private void saveAuctionData() {
		// For any type other than auction, leftover auction values are wiped so they are not saved
		// with a non-auction item.
		if (!"auction".equals(proEditState.getItemType())) {
			clearAuctionData();
			return;
		}

		// Only the step price and the two dates are copied here. The times reach the state through
		// the TimePicker listeners and selectRadioBtn.
		String auctionStepPrice = auctionStepPriceInpView.getText().toString().trim();
		proEditState.setAuctionStepPrice(auctionStepPrice);

		int auctionBeginsYear = auctionBeginsDateInpPickerView.getYear();
		int auctionBeginsMonth = auctionBeginsDateInpPickerView.getMonth();
		int auctionBeginsDayOfMonth = auctionBeginsDateInpPickerView.getDayOfMonth();
		// The month is 0-based from DatePicker, so one is added, and month and day are padded. For
		// example, month index 2 and day 7 give "-03-07", which setAuctionData parses back.
		String auctionBeginsDate = auctionBeginsYear + "-" + Utils.padZeroValue(auctionBeginsMonth + 1) + "-" + Utils.padZeroValue(auctionBeginsDayOfMonth);
		proEditState.setAuctionBeginsDate(auctionBeginsDate);

		int auctionEndsYear = auctionEndsDateInpPickerView.getYear();
		int auctionEndsMonth = auctionEndsDateInpPickerView.getMonth();
		int auctionEndsDayOfMonth = auctionEndsDateInpPickerView.getDayOfMonth();
		String auctionEndsDate = auctionEndsYear + "-" + Utils.padZeroValue(auctionEndsMonth + 1) + "-" + Utils.padZeroValue(auctionEndsDayOfMonth);
		proEditState.setAuctionEndsDate(auctionEndsDate);
	}

	/**
	 * 判断拍卖信息设置是否合法
	 */
	private boolean isAuctionValid() {
		// Non-auction items skip every auction check.
		if (!"auction".equals(proEditState.getItemType())) {
			return true;
		}

		// On Finish, saveAuctionData has just written both dates, so these two checks fail only if
		// the state was changed in between. The time checks guard the case where no time was ever
		// written.
		String auctionBeginsDate = proEditState.getAuctionBeginsDate();
		if (Utils.isNullOrEmpty(auctionBeginsDate)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00003), Toast.LENGTH_SHORT).show();
			auctionBeginsDateInpPickerView.requestFocus();
			return false;
		}

		String auctionEndsDate = proEditState.getAuctionEndsDate();
		if (Utils.isNullOrEmpty(auctionEndsDate)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00004), Toast.LENGTH_SHORT).show();
			auctionEndsDateInpPickerView.requestFocus();
			return false;
		}

		String auctionBeginsTime = proEditState.getAuctionBeginsTime();
		if (Utils.isNullOrEmpty(auctionBeginsTime)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00005), Toast.LENGTH_SHORT).show();
			auctionBeginsTimeInpPickerView.requestFocus();
			return false;
		}

		String auctionEndsTime = proEditState.getAuctionEndsTime();
		if (Utils.isNullOrEmpty(auctionEndsTime)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00006), Toast.LENGTH_SHORT).show();
			auctionEndsTimeInpPickerView.requestFocus();
			return false;
		}

		// Each Calendar starts from the current instant, so seconds and milliseconds come from the
		// moment of the call, and only year, month, day, hour and minute are replaced. The month
		// is passed 0-based, just as Calendar expects.
		Calendar auctionBeginsDT = Calendar.getInstance();
		auctionBeginsDT.set(Calendar.YEAR, auctionBeginsDateInpPickerView.getYear());
		auctionBeginsDT.set(Calendar.MONTH, auctionBeginsDateInpPickerView.getMonth());
		auctionBeginsDT.set(Calendar.DAY_OF_MONTH, auctionBeginsDateInpPickerView.getDayOfMonth());
		String arr[] = auctionBeginsTime.split(":");
		auctionBeginsDT.set(Calendar.HOUR_OF_DAY, Utils.toIntValue(arr[0]));
		auctionBeginsDT.set(Calendar.MINUTE, Utils.toIntValue(arr[1]));

		Calendar auctionEndsDT = Calendar.getInstance();
		auctionEndsDT.set(Calendar.YEAR, auctionEndsDateInpPickerView.getYear());
		auctionEndsDT.set(Calendar.MONTH, auctionEndsDateInpPickerView.getMonth());
		auctionEndsDT.set(Calendar.DAY_OF_MONTH, auctionEndsDateInpPickerView.getDayOfMonth());
		String arrr[] = auctionEndsTime.split(":");
		auctionEndsDT.set(Calendar.HOUR_OF_DAY, Utils.toIntValue(arrr[0]));
		auctionEndsDT.set(Calendar.MINUTE, Utils.toIntValue(arrr[1]));

		// Calendar.getInstance is called twice, so the two instants can differ by milliseconds and
		// make equal minutes look ordered. The string comparison therefore also rejects identical
		// begin and end. For example, begin and end both on the same day at "10:00" are refused
		// even if after() returned true.
		if (!auctionEndsDT.after(auctionBeginsDT) || (auctionBeginsDate.equals(auctionEndsDate) && auctionBeginsTime.equals(auctionEndsTime))) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00007), Toast.LENGTH_SHORT).show();
			auctionEndsDateInpPickerView.requestFocus();
			return false;
		}

		// The step price is read from the field, not from the state, and must parse to a value
		// above zero, so "0" and "-1" are both refused.
		String auctionStepPrice = auctionStepPriceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(auctionStepPrice)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00001), Toast.LENGTH_SHORT).show();
			auctionStepPriceInpView.requestFocus();
			return false;
		} else {
			// If Utils.toFloatValue yields 0 for unparsable text, such input is refused here as
			// well.
			if (Utils.toFloatValue(auctionStepPrice) <= 0) {
				Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00002), Toast.LENGTH_SHORT).show();
				auctionStepPriceInpView.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * 选择单选按钮
	 */
	private void selectRadioBtn() {
		// The checked button's tag becomes the new item type at once, before any validation.
		RadioButton itemTypeRadioBtn = (RadioButton) findViewById(itemTypeBoxView.getCheckedRadioButtonId());
		String checkedValue = (String) itemTypeRadioBtn.getTag();
		proEditState.setItemType(checkedValue);
		// Free items have their price forced to "0" and locked. The price is saved straight away,
		// so the state holds the zero price even if the user leaves without Finish.
		if ("free".equals(checkedValue)) {
			priceInpView.setText("0");
			priceInpView.setEnabled(false);
			savePrice();
		} else {
			priceInpView.setEnabled(true);
		}
		if ("auction".equals(checkedValue)) {
			showAuction();
			// Switching to auction fills only the missing times from what the pickers currently
			// show, keeping any times already in the state.
			if (Utils.isNullOrEmpty(proEditState.getAuctionBeginsTime())) {
				proEditState.setAuctionBeginsTime(Utils.padZeroValue(auctionBeginsTimeInpPickerView.getCurrentHour()) + ":" + Utils.padZeroValue(auctionBeginsTimeInpPickerView.getCurrentMinute()));
			}
			if (Utils.isNullOrEmpty(proEditState.getAuctionEndsTime())) {
				proEditState.setAuctionEndsTime(Utils.padZeroValue(auctionEndsTimeInpPickerView.getCurrentHour()) + ":" + Utils.padZeroValue(auctionEndsTimeInpPickerView.getCurrentMinute()));
			}
		} else {
			// For every non-auction type, buy labels the boundary as a maximum price and all
			// others as a minimum price.
			hideAuction();
			if ("buy".equals(checkedValue)) {
				priceBoundaryInpHeaderView.setText(getResources().getString(R.string.max_price));
			} else {
				priceBoundaryInpHeaderView.setText(getResources().getString(R.string.min_price));
			}
		}
	}

	/**
	 * 初始化价格列表
	 */
	private void listPrices() {
		// The stored string may hold several JSON objects joined by LesConst.VALUE_SP. Each is
		// parsed in turn, so the price field ends up showing the "p" of the last entry that
		// parses.
		String priceList = proEditState.getPrices();
		if (!Utils.isNullOrEmpty(priceList)) {
			String priceArr[] = priceList.split(LesConst.VALUE_SP);
			// An entry that is not valid JSON or lacks "p" or "pu" is skipped through the catch,
			// and the loop goes on with the next one.
			for (String priceStr : priceArr) {
				try {
					JSONObject priceObj = new JSONObject(priceStr);
					String price = priceObj.getString("p");
					String priceUnit = priceObj.getString("pu");
					priceInpView.setText(price);

					LinearLayout priceView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					String priceStr1 = price + LesConst.PAIR_SP + priceUnit;
					TextView priceTextView = (TextView) priceView.findViewById(R.id.price);
					priceTextView.setText(priceStr1);

					ImageView priceDelBtnView = (ImageView) priceView.findViewById(R.id.priceDel);
					priceDelBtnView.setTag(priceStr);
					priceDelBtnView.setOnClickListener(activityListener);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 最高 / 最低价格列表
	 */
	private void listBoundaryPrices() {
		// Mirrors listPrices for the boundary price. The last entry that parses sets
		// priceBoundaryInpView.
		String boudaryPriceList = proEditState.getBoundaryPrices();
		if (!Utils.isNullOrEmpty(boudaryPriceList)) {
			String priceArrr[] = boudaryPriceList.split(LesConst.VALUE_SP);
			for (String priceStr : priceArrr) {
				try {
					JSONObject priceObj = new JSONObject(priceStr);
					String price = priceObj.getString("p");
					String priceUnit = priceObj.getString("pu");
					priceBoundaryInpView.setText(price);

					LinearLayout priceView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.price_item, null);
					String priceStr1 = price + LesConst.PAIR_SP + priceUnit;
					TextView priceTextView = (TextView) priceView.findViewById(R.id.price);
					priceTextView.setText(priceStr1);

					ImageView priceDelBtnView = (ImageView) priceView.findViewById(R.id.priceDel);
					priceDelBtnView.setTag(priceStr);
					priceDelBtnView.setOnClickListener(activityListener);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 判断价格是否合法
	 */
	private boolean isPriceValid() {
		// Zero is accepted so that free items, whose price is forced to "0", pass. Only negative
		// or empty prices are refused.
		String price = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(price)) {
			Toast.makeText(ProductTradeSetActivity.this, "请填写价格", Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		} else {
			if (Utils.toFloatValue(price) < 0) {
				Toast.makeText(ProductTradeSetActivity.this, "请正确填写价格", Toast.LENGTH_SHORT).show();
				priceInpView.requestFocus();
				return false;
			}
		}

		// Auction items have no boundary field shown, so it is checked only for other types. The
		// same max or min label chosen in selectRadioBtn is reused in the messages.
		if (!"auction".equals(proEditState.getItemType())) {
			String priceLabel;
			if ("buy".equals(proEditState.getItemType())) {
				priceLabel = getResources().getString(R.string.max_price);
			} else {
				priceLabel = getResources().getString(R.string.min_price);
			}
			String boundaryPrice = priceBoundaryInpView.getText().toString().trim();
			if (Utils.isNullOrEmpty(boundaryPrice)) {
				Toast.makeText(ProductTradeSetActivity.this, "请填写" + priceLabel, Toast.LENGTH_SHORT).show();
				priceBoundaryInpView.requestFocus();
				return false;
			} else {
				if (Utils.toFloatValue(boundaryPrice) < 0) {
					Toast.makeText(ProductTradeSetActivity.this, "请正确填写" + priceLabel, Toast.LENGTH_SHORT).show();
					priceBoundaryInpView.requestFocus();
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 判断邮费是否合法
	 */
	private boolean isDfeeValid() {
		// A delivery fee of zero passes. Only empty or negative text is refused.
		String deliveryFeeInp = deliveryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(deliveryFeeInp)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00008), Toast.LENGTH_SHORT).show();
			deliveryInpView.requestFocus();
			return false;
		} else {
			if (Utils.toFloatValue(deliveryFeeInp) < 0) {
				Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V00009), Toast.LENGTH_SHORT).show();
				deliveryInpView.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * 保存邮费
	 */
	private void saveDeliveryFee() {
		// The raw text is parsed and formatted with Utils.calculate (not calculate2 as for prices)
		// and stored. This runs before isDfeeValid on Finish, so an empty field is still passed
		// through here.
		String deliveryFeeInp = deliveryInpView.getText().toString().trim();
		String deliveryFee = Utils.calculate(Utils.toDoubleValue(deliveryFeeInp));
		proEditState.setDeliveryFee(deliveryFee);
	}

	/**
	 * 判断库存是否合法
	 */
	private boolean isInventoryValid() {
		// Inventory must be a positive integer as parsed by Utils.toIntValue. Empty, zero and
		// negative input are refused.
		String inventoryInp = inventoryInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(inventoryInp)) {
			Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V000010), Toast.LENGTH_SHORT).show();
			inventoryInpView.requestFocus();
			return false;
		} else {
			if (Utils.toIntValue(inventoryInp) <= 0) {
				Toast.makeText(ProductTradeSetActivity.this, getResources().getString(R.string.V000011), Toast.LENGTH_SHORT).show();
				inventoryInpView.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * 保存库存
	 */
	private void saveInventory() {
		// Stored as the trimmed text exactly as typed, with no number formatting.
		String inventoryInp = inventoryInpView.getText().toString().trim();
		proEditState.setInventory(inventoryInp);
	}

	/**
	 * 保存商品编辑信息
	 */
	private void saveItemEditState() {
		// Called before validation on Finish, so the state receives the inputs even when a later
		// check refuses them. saveAuctionData also clears auction fields for non-auction types at
		// this point.
		savePrice();
		saveBoundaryPrice();
		saveAuctionData();
		saveDeliveryFee();
		saveInventory();
	}

	// 点击事件监听器
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the back button, the two tabs and Finish, telling them apart by
			// view id.
			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.dateTab == v.getId()) {
				// The date tab is made bold with the filled background and its box shown, while
				// the time tab and box are dimmed and hidden. The timeTab branch is the mirror
				// image.
				dateTabView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				dateTabView.setBackgroundResource(R.drawable.border_white_radius);
				timeTabView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				timeTabView.setBackgroundResource(R.drawable.border_only_white_radius);
				auctionDatesInpBoxView.setVisibility(View.VISIBLE);
				auctionTimesInpBoxView.setVisibility(View.GONE);

			} else if (R.id.timeTab == v.getId()) {
				dateTabView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				dateTabView.setBackgroundResource(R.drawable.border_only_white_radius);
				timeTabView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				timeTabView.setBackgroundResource(R.drawable.border_white_radius);
				auctionDatesInpBoxView.setVisibility(View.GONE);
				auctionTimesInpBoxView.setVisibility(View.VISIBLE);

			} else if (R.id.finish == v.getId()) {
				// Saving first means isAuctionValid sees the dates just read from the pickers.
				saveItemEditState();

				// The checks run left to right and stop at the first failure, so only that one
				// toast appears. Inventory is checked only for non-auction items, whose inventory
				// box is visible.
				if (!isPriceValid() || !isAuctionValid() || !isDfeeValid() || (!"auction".equals(proEditState.getItemType()) && !isInventoryValid())) {
					return;
				}

				// All checks passed, so control moves to AddProductActivity and this screen is
				// finished, so it does not stay on the back stack.
				Intent intent = new Intent(ProductTradeSetActivity.this, AddProductActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

}
