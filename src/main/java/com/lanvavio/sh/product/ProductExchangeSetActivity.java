/*
 * Lets the user set a product's exchange categories (up to three names in one separated text
 * field) and an exchange description, both read from and written back to the shared
 * ProductEditState. onCreate fills the two fields from that state and creates catsHandler. Tapping
 * the picker box either shows the cached category list or fetches it on a background thread with
 * ShowAllCatsWS; the result comes back through catsHandler, which caches it and opens the option
 * dialog. Picking an option appends its name through addCat. Finish validates the input, stores it
 * in the state and moves on to AddProductActivity.
 */
package com.lanvavio.sh.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowAllCatsWS;
import com.lanvavio.state.ProductEditState;

public class ProductExchangeSetActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * This refers to the same object as AppConst.proEditState, so setProExchange writes its
	 * changes into that shared object.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	private ImageView backBtnView;
	private TextView finishView;
	private EditText catInpView;
	private EditText exchangeDescInpView;
	private LinearLayout catPickerBoxView;
	private Handler catsHandler;
	private CommonDialog catsBoxDialogView;
	/**
	 * Null until the first non-empty fetch arrives. Rows are split by LesConst.OBJECT_SP and
	 * fields by LesConst.VALUE_SP: field 0 is a flag, field 1 an id and field 2 a UTF-8 encoded
	 * name.
	 */
	private String rootCatInfoSet = null;

	/**
	 * 初始化方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_exchange_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishView = (TextView) findViewById(R.id.finish);
		finishView.setOnClickListener(activityListener);

		catInpView = (EditText) findViewById(R.id.catInp);
		exchangeDescInpView = (EditText) findViewById(R.id.exchangeDescInp);

		catPickerBoxView = (LinearLayout) findViewById(R.id.catPickerBox);
		catPickerBoxView.setOnClickListener(activityListener);

		// 获取交换分类
		String proExCatValue = proEditState.getExchangeCat();
		catInpView.setText(proExCatValue);

		// 获取交换描述
		String proExDescValue = proEditState.getExchangeDesc();
		exchangeDescInpView.setText(proExDescValue);

		// A what of LesConst.YES counts as success; any other value shows the connection toast,
		// and any exception while handling shows DATA_UNLOADED.
		catsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int taskWSFlag = msg.what;
					Bundle bundle = msg.getData();
					if (taskWSFlag == LesConst.YES) {
						String rootCatInfoSet = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(rootCatInfoSet)) {
							// 缓存根分类
							if (ProductExchangeSetActivity.this.rootCatInfoSet == null) {
								ProductExchangeSetActivity.this.rootCatInfoSet = rootCatInfoSet;
							}
							popupCatOptsDialog(rootCatInfoSet);
						}
					} else {
						Toast.makeText(
								ProductExchangeSetActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ProductExchangeSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * The request runs off the UI thread, and the result is handed to catsHandler so that the
	 * dialog is built in handleMessage. catsHandler must already exist, which onCreate ensures.
	 */
	private void pullCats() {
		new Thread() {
			public void run() {
				String resultInfo = (new ShowAllCatsWS()).request(context);
				Message msg = new Message();
				MsgWrapper.wrap(resultInfo, msg);
				catsHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Each call builds a new dialog and replaces catsBoxDialogView, so later cancel() calls close
	 * the most recent dialog.
	 */
	private void popupCatOptsDialog(String rootCatInfoSet) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupBoxView = (View) inflater.inflate(R.layout.rows_popup_box,
				null);
		catsBoxDialogView = new CommonDialog(context, popupBoxView);
		TextView popupTitleView = (TextView) catsBoxDialogView
				.findViewById(R.id.popupTitle);
		popupTitleView.setText("选择分类");

		LinearLayout closePopupInnerWrapperView = (LinearLayout) catsBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapperView.setOnClickListener(activityListener);

		if (!Utils.isNullOrEmpty(rootCatInfoSet)) {
			LinearLayout rowsBoxView = (LinearLayout) catsBoxDialogView
					.findViewById(R.id.rowsBox);
			rowsBoxView.removeAllViews();
			String[] rows = rootCatInfoSet.split(LesConst.OBJECT_SP);
			int rowsLen = rows.length;
			for (int i = 0; i < rowsLen; i++) {
				String row = rows[i];
				String[] arrunit = row.split(LesConst.VALUE_SP);
				// Assumes each row has at least three fields; a shorter row throws here.
				String catName = Utils.decodeUTF8(arrunit[2]);

				LinearLayout optItemView = (LinearLayout) inflater.inflate(
						R.layout.opts_item, null);
				TextView optTxtView = (TextView) optItemView
						.findViewById(R.id.optTxt);
				optTxtView.setText(catName);
				optTxtView.setOnClickListener(activityListener);
				// The whole raw row is stored as the tag so the click listener can split it again.
				optTxtView.setTag(row);

				LinearLayout goToBoxView = (LinearLayout) optItemView
						.findViewById(R.id.goToBox);

				goToBoxView.setOnClickListener(activityListener);
				goToBoxView.setTag(row);

				// Inserting at index i keeps the rows in list order after removeAllViews.
				rowsBoxView.addView(optItemView, i);
			}
		}
		catsBoxDialogView.show();
	}

	/**
	 * Example with separator s: a field holding "AsB" and catName "C" builds "sAsBsC", and
	 * dropping the first character gives "AsBsC". Adding "A" to that field leaves "AsB" unchanged,
	 * and an empty field yields just "C". Dropping one character assumes PAIR_SP is a single
	 * character.
	 */
	private void addCat(String catName) {
		String catPairs = catInpView.getText().toString().trim();
		String[] catPairArr = catPairs.isEmpty() ? new String[0] : catPairs.split(LesConst.PAIR_SP);

		int catCount = catPairArr.length;
		// Counts only the entries already in the field before catName is added, so three existing
		// entries allow no more.
		if (catCount >= 3) {
			Toast.makeText(this, "最多只能添加" + 3 + " 个分类", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		StringBuffer catsBuff = new StringBuffer();
		boolean isExist = false;
		for (String str : catPairArr) {
			if (str.equals(catName)) {
				isExist = true;
			}
			catsBuff.append(LesConst.PAIR_SP);
			catsBuff.append(str);
		}

		if (!isExist) {
			catsBuff.append(LesConst.PAIR_SP);
			catsBuff.append(catName);
		}
		if (catsBuff.length() > 0) {
			catsBuff.deleteCharAt(0);
		}
		catInpView.setText(catsBuff);
	}

	/**
	 * Only the trimmed description length is checked (more than 500 characters fails). Categories
	 * are saved as typed, and nothing is saved when the check fails.
	 */
	private boolean setProExchange() {
		boolean isOk = true;
		String catPairs = catInpView.getText().toString().trim();
		String proExDesc = exchangeDescInpView.getText().toString().trim();

		if (isOk && proExDesc.length() > 500) {
			Toast.makeText(this,
					"描述最多" + 500 + "字符",
					Toast.LENGTH_SHORT).show();
			isOk = false;
		}

		if (isOk) {
			proEditState.setExchangeCat(catPairs);
			proEditState.setExchangeDesc(proExDesc);
		}
		return isOk;
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			int vid = v.getId();
			if (R.id.backBtn == vid) {
				ProductExchangeSetActivity.this.back();
			} else if (R.id.finish == vid) {
				if (ProductExchangeSetActivity.this.setProExchange()) {
					Context context = ProductExchangeSetActivity.this;
					Class<?> cls = AddProductActivity.class;
					Intent intent = new Intent(ProductExchangeSetActivity.this,
							cls);
					ProductExchangeSetActivity.this.startActivity(intent);
					// Finishing removes this screen from the back stack once AddProductActivity
					// starts.
					finish();
				}
			} else if (R.id.catPickerBox == vid) {
				// Fetches only while nothing is cached; otherwise the cached list is reused with
				// no request.
				if (rootCatInfoSet == null) {
					pullCats();
				} else {
					popupCatOptsDialog(rootCatInfoSet);
				}
			} else if (R.id.goToBox == vid) {
				String val = v.getTag().toString();
				String[] vs = val.split(LesConst.VALUE_SP);
				int catFlg = Utils.toIntValue(vs[0]);
				String catId = vs[1];
				String catName = Utils.decodeUTF8(vs[2]);
				// A flag equal to YES adds the name. Any other flag fetches again, and the new
				// list opens in a fresh dialog when it arrives.
				if (catFlg == LesConst.YES) {
					addCat(catName);
				} else {
					pullCats();
				}
				catsBoxDialogView.cancel();
			} else if (R.id.optTxt == vid) {
				String val = v.getTag().toString();
				String[] vs = val.split(LesConst.VALUE_SP);
				String catName = Utils.decodeUTF8(vs[2]);
				// Unlike the go-to box, the option text adds the name whatever the row's flag.
				addCat(catName);
				catsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == vid) {
				catsBoxDialogView.cancel();
			}
		}
	};
}
