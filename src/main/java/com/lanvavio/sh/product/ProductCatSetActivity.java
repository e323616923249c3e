/*
 * Lets the user choose the product's category and saves it into the shared ProductEditState.
 * onCreate seeds catId and catName from the state, starts PullThread to fetch the category tree
 * and shows a loading dialog. respHandler closes that dialog, caches the reply in catInfoSet and
 * passes it to parseCatsData. Tapping the field or picker icon reuses the cached reply. When
 * setCatsData runs, and when save is pressed, the choice is stored and AddProductActivity is
 * opened.
 */
package com.lanvavio.sh.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.state.ProductEditState;

public class ProductCatSetActivity extends ActivityBase {

	private final Context context = this;

	private ProductEditState proEditState = AppConst.proEditState;

	private ImageView backBtnView;
	private TextView saveBtnView;

	private EditText catInpView;
	private ImageView catInpPickerView;

	private Handler respHandler;

	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_cat_set);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		catInpView = (EditText) this.findViewById(R.id.catInp);
		// The field cannot take focus, so a tap goes to the click listener and opens the picker
		// instead of the keyboard.
		catInpView.setFocusable(false);
		catInpView.setFocusableInTouchMode(false);
		catInpView.setOnClickListener(activityListener);

		catInpPickerView = (ImageView) this.findViewById(R.id.catInpPicker);
		catInpPickerView.setOnClickListener(activityListener);

		// Seeding from the state lets parseCatsData receive the earlier choice and lets save
		// succeed without picking again.
		catId = proEditState.getCats();
		catName = proEditState.getCatsName();

		if (!Utils.isNullOrEmpty(catName)) {
			catInpView.setText(catName);
		}

		// The loading dialog is dismissed before the result is checked, so it closes whether the
		// fetch succeeded or not.
		respHandler = new MessageHandler() {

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
						Toast.makeText(ProductCatSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
										Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductCatSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
				}

			}
		};

		new PullThread().start();

		loadingDialog = createLoadingDialog(context,
				getResources().getString(R.string.data_loading));
		loadingDialog.show();
	}

	/**
	 * Exceptions are printed and swallowed; PullThread still sends msg with whatever MsgWrapper
	 * had set before the failure.
	 */
	private void pullData(Message msg) {
		try {
			String data = (new ShowCategoryNavWS()).request(context);
			MsgWrapper.wrap(data, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a null catId is rejected; any non-null value is saved together with catName.
	 */
	private boolean saveCat() {
		if (catId == null) {

			Toast.makeText(ProductCatSetActivity.this,
					"请选择分类", 0).show();
			catInpView.requestFocus();
			return false;
		}

		proEditState.setCats(catId);
		proEditState.setCatsName(catName);
		return true;
	}

	/**
	 * Shows the chosen name, then saves and leaves at once, so picking a category finishes the
	 * screen without pressing save.
	 */
	@Override
	protected void setCatsData() {
		catInpView.setText(catName);

		if (saveCat()) {
			Intent intent = new Intent(ProductCatSetActivity.this,
					AddProductActivity.class);

			startActivity(intent);
			finish();
		}
	}

	// ******************************************************************************************//
	// ***** Activity click handler
	// Definition.**********************************************//
	// ******************************************************************************************//

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.catInpPicker == v.getId()
					|| R.id.catInp == v.getId()) {
				if (Utils.isNullOrEmpty(catInfoSet)) {
					Toast.makeText(ProductCatSetActivity.this,
							"没有可选择的分类，请稍后重试", 0).show();
				} else {
					parseCatsData(catInfoSet, catId);
				}
			} else if (R.id.saveBtn == v.getId()) {
				if (saveCat()) {
					Intent intent = new Intent(ProductCatSetActivity.this,
							AddProductActivity.class);

					startActivity(intent);
					finish();
				}
			}
		}
	};

	/**
	 * Fetches on a worker thread and passes the result to the UI through respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	};
}
