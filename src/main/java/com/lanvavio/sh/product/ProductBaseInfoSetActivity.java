/*
 * Edits the base details of the product held in the shared ProductEditState: new/used choice,
 * original price, new percentage, trade reason and recommendation text. onCreate fills the views
 * from that state. The save button copies each field back in a fixed order, checks the two text
 * lengths, then opens AddProductActivity and finishes. Tapping the price-unit area fetches units
 * on a background thread, and unitsHandler builds a picker dialog from the reply. A price-delete
 * tap removes that value from the separator-joined prices string in the state and removes its row
 * from pricesWrapView.
 */
package com.lanvavio.sh.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ListPriceUnitsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.state.ProductEditState;

public class ProductBaseInfoSetActivity extends ActivityBase {

	/**
	 * Kept as a field so the anonymous threads and dialogs can use the activity as their Context.
	 */
	private final Context context = this;

	/**
	 * Captured once when the activity is constructed, so edits go to the object
	 * AppConst.proEditState referred to at that moment and are seen by anyone else holding it.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	private ImageView backBtnView;
	private TextView saveBtnView;

	private RadioButton itemNew0View;
	private RadioButton itemNew1View;
	private Button addPriceView;
	private EditText priceOriInpView;
	private EditText newPercentageInpView;
	private LinearLayout pricesWrapView;

	private CommonDialog unitPickerDialogView;

	private EditText tradeReasonDescInpView;
	private EditText recommendDescInpView;

	private Handler unitsHandler;
	private Handler catsHandler;

	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_base_info_set);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		itemNew0View = (RadioButton) this.findViewById(R.id.itemNew0);
		// Each radio button's tag is turned into an int and compared with the stored itemNew, so
		// the layout tags define the codes saved; if neither tag matches, neither button is
		// checked.
		Object itemNew0Tag = itemNew0View.getTag();

		int tag = Utils.toIntValue(itemNew0Tag);

		if (tag == proEditState.getItemNew()) {
			itemNew0View.setChecked(true);
		}

		itemNew1View = (RadioButton) this.findViewById(R.id.itemNew1);

		tag = Utils.toIntValue(itemNew1View.getTag());

		if (tag == proEditState.getItemNew()) {
			itemNew1View.setChecked(true);
		}

		addPriceView = (Button) this.findViewById(R.id.addPrice);
		addPriceView.setOnClickListener(activityListener);
		pricesWrapView = (LinearLayout) this.findViewById(R.id.pricesWrap);
		this.findViewById(R.id.priceInpUnitPickerWrap).setOnClickListener(activityListener);

		priceOriInpView = (EditText) this.findViewById(R.id.priceOriInp);
		String priceOri = proEditState.getPriceOri();

		if (!Utils.isNullOrEmpty(priceOri)) {
			priceOriInpView.setText(priceOri);
		}

		newPercentageInpView = (EditText) this
				.findViewById(R.id.newPercentageInp);

		// For itemNew 1 the percentage is written into the state itself, not just the view, and
		// the field is locked, so a later save reads back "10".
		if (proEditState.getItemNew() == 1) {
			proEditState.setNewPercentage("10");
			newPercentageInpView.setEnabled(false);
		}

		String newPercentage = proEditState.getNewPercentage();

		if (!Utils.isNullOrEmpty(newPercentage)) {
			newPercentageInpView.setText(newPercentage);
		}

		tradeReasonDescInpView = (EditText) this
				.findViewById(R.id.tradeReasonDescInp);

		String tradeReasonDesc = proEditState.getTradeReasonDesc();

		tradeReasonDescInpView.setText(tradeReasonDesc);

		recommendDescInpView = (EditText) this
				.findViewById(R.id.recommendDescInp);
		String recommendDesc = proEditState.getRecommendDesc();
		recommendDescInpView.setText(recommendDesc);

		// Success is what == LesConst.YES with a non-empty RESULT_LIST; an empty list opens
		// nothing, and any exception thrown while building the picker lands in the catch and shows
		// the data-unloaded toast.
		unitsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String unitsData = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(unitsData)) {
							popupUnitPickerDialog(unitsData);
						}
					} else {
						Toast.makeText(ProductBaseInfoSetActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductBaseInfoSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The loading dialog is dismissed before the result is checked, so it closes on success
		// and failure alike; the reply is cached in catInfoSet so a later catInp tap can reuse it
		// without a new request.
		catsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						catInfoSet = bundle
								.getString(LesConst.ALL_CATEGORIES);
						parseCatsData(catInfoSet, catId);
					} else {
						Toast.makeText(ProductBaseInfoSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
										Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductBaseInfoSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs the request off the UI thread; MsgWrapper fills msg, and the handler later reads its
	 * what and data.
	 */
	private void pullCats() {
		new Thread() {

			@Override
			public void run() {
				String data = (new ShowCategoryNavWS()).request(context);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				ProductBaseInfoSetActivity.this.catsHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Every tap starts a new thread and a new request with arguments 0 and LesConst.TOP_100; the
	 * units are not cached between taps.
	 */
	private void pullUnits() {
		new Thread() {

			@Override
			public void run() {
				String data = (new ListPriceUnitsWS()).request(context, 0,
						LesConst.TOP_100);
				Message msg = new Message();
				MsgWrapper.wrap(data, msg);
				ProductBaseInfoSetActivity.this.unitsHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Builds a fresh dialog each time; any picker still showing is dismissed first so only one is
	 * open and referenced.
	 */
	private void popupUnitPickerDialog(String unitsData) {
		LayoutInflater inflater = LayoutInflater.from(context);

		if (this.unitPickerDialogView != null && this.unitPickerDialogView.isShowing()) {
			this.unitPickerDialogView.dismiss();
		}

		View contentView = inflater.inflate(R.layout.rows_popup_box,null);
		this.unitPickerDialogView = new CommonDialog(context,contentView);

		TextView popupTitle = (TextView) unitPickerDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText("选择价格单位");
		LinearLayout closePopupInnerWrapper = (LinearLayout) unitPickerDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(activityListener);

		if (!Utils.isNullOrEmpty(unitsData)) {

			LinearLayout rowsBox = (LinearLayout) unitPickerDialogView.findViewById(R.id.rowsBox);
			rowsBox.removeAllViews();

			// Records are split by OBJECT_SP, then fields by VALUE_SP, and the second field, UTF-8
			// decoded, becomes both the row text and its tag; a record with fields a and b shows
			// decoded b.
			String[] units = unitsData.split(LesConst.OBJECT_SP);

			for (int i = 0; i < units.length; i++) {

				String unit = units[i];
				String[] pair = unit.split(LesConst.VALUE_SP);
				String unitVal = pair[1];
				unitVal = Utils.decodeUTF8(unitVal);

				LinearLayout unitRow = (LinearLayout) inflater.inflate(
						R.layout.opts_item, null);

				unitRow.setOnClickListener(activityListener);

				unitRow.setTag(unitVal);

				TextView unitRowTxt = (TextView) unitRow
						.findViewById(R.id.optTxt);
				unitRowTxt.setText(unitVal);
				// Adding at index i keeps the rows in the order of the reply.
				rowsBox.addView(unitRow, i);
			}
		}

		this.unitPickerDialogView.show();
	}

	/**
	 * If neither button is checked, 0 is stored; always returns true.
	 */
	private boolean saveItemNew() {
		int val = 0;

		if (itemNew0View.isChecked()) {
			val = Utils.toIntValue(itemNew0View.getTag());
		} else if (itemNew1View.isChecked()) {
			val = Utils.toIntValue(itemNew1View.getTag());
		}

		proEditState.setItemNew(val);
		return true;
	}

	/**
	 * Stores the trimmed text, including an empty string; there is no number check.
	 */
	private boolean savePriceOri() {
		String priceOri = priceOriInpView.getText().toString().trim();
		proEditState.setPriceOri(priceOri);

		return true;
	}

	private boolean saveNewPercentage() {
		String newPercentage = newPercentageInpView.getText().toString().trim();
		proEditState.setNewPercentage(newPercentage);

		return true;
	}

	/**
	 * The limit is 500 String.length() units after trimming, so 500 passes and 501 shows the
	 * message and stops the save.
	 */
	private boolean isTradeReasonValid() {

		String tradeReason = tradeReasonDescInpView.getText().toString().trim();

		if (tradeReason.length() > 500) {

			Toast.makeText(ProductBaseInfoSetActivity.this, "发起交易原因最多500字符",
					0).show();
			return false;

		}

		return true;
	}

	/**
	 * Called only after isTradeReasonValid has passed.
	 */
	private boolean saveTradeReason() {
		String tradeReason = tradeReasonDescInpView.getText().toString().trim();
		proEditState.setTradeReasonDesc(tradeReason);

		return true;
	}

	private boolean isRecommendValid() {
		String recommend = recommendDescInpView.getText().toString().trim();

		if (recommend.length() > 500) {

			Toast.makeText(ProductBaseInfoSetActivity.this, "推荐理由最多500字符", 0)
			.show();
			return false;

		}

		return true;
	}

	private boolean saveRecommend() {
		String recommend = recommendDescInpView.getText().toString().trim();
		proEditState.setRecommendDesc(recommend);
		return true;
	}

	// ******************************************************************************************//
	// ***** Activity click handler
	// Definition.**********************************************//
	// ******************************************************************************************//

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			// Save runs in order: itemNew, original price and percentage are written before the
			// text checks, so if the trade reason is too long those three are already in the state
			// while the texts are not.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {

				if (!saveItemNew()) {
					return;
				}

				if (!savePriceOri()) {
					return;
				}

				if (!saveNewPercentage()) {
					return;
				}

				if (!isTradeReasonValid()) {
					return;
				}
				saveTradeReason();

				boolean recommendValid = isRecommendValid();

				if (!recommendValid) {
					return;
				}

				saveRecommend();

				// recommendValid is always true here, because the false case returned above.
				if (recommendValid) {
					Intent intent = new Intent(
							ProductBaseInfoSetActivity.this,
							AddProductActivity.class);

					startActivity(intent);
					finish();
				}

			} else if (R.id.catInp == v.getId()) {
				if (Utils.isNullOrEmpty(catInfoSet)) {
					pullCats();
				} else {
					parseCatsData(catInfoSet, catId);
				}
			} else if (R.id.priceInpUnitPickerWrap == v.getId()) {
				pullUnits();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				unitPickerDialogView.cancel();
			} else if (R.id.priceDel == v.getId()) {
				String price = v.getTag().toString();
				String pricesStr = proEditState.getPrices();

				if (!Utils.isNullOrEmpty(pricesStr)) {

					String[] prices = pricesStr.split(LesConst.VALUE_SP);
					StringBuffer tmpBuf = new StringBuffer();

					for (int i = 0; i < prices.length; i++) {
						String s = prices[i];
						if (!s.equals(price)) {
							// Each kept entry is written with a leading separator, then the first
							// separator is removed: with entries a, b, c and b deleted, the buffer
							// is separator-a-separator-c and becomes a-separator-c.
							tmpBuf.append(LesConst.VALUE_SP);
							tmpBuf.append(s);
						}
					}

					StringBuffer backBuf = tmpBuf;

					// If nothing is kept, the buffer is empty and an empty prices string is
					// stored.
					if (backBuf.length() > 0) {
						backBuf = new StringBuffer();
						String tmpStr = tmpBuf.toString();
						tmpStr = tmpStr.replaceFirst(LesConst.VALUE_SP, "");
						backBuf.append(tmpStr);
					}

					proEditState.setPrices(backBuf.toString());

					// The row to remove is the delete control's grandparent; if the stored prices
					// string is empty, neither the state nor the row changes.
					LinearLayout line = (LinearLayout) v.getParent()
							.getParent();
					pricesWrapView.removeView(line);
				}
			}
		}
	};
}
