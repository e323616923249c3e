/*
 * Lets the user pick a product's country, province, city and county, type a street address and
 * choose a nearby neighbor, then copies the choices into the shared ProductEditState and opens
 * AddProductActivity. onCreate fills the inputs from that state and starts background fetches for
 * the saved levels, while a tap on a level starts a fresh fetch. Each fetch runs on its own Thread
 * and posts its result to a Handler created on the main thread in onCreate, and that Handler
 * parses the list or shows a Toast. The inherited level ids (countryId, provId, cityId, countyId)
 * link the pickers, and the save button checks them before writing the state.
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
import com.lanvavio.sh.webservice.endpoint.GlobalCitiesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalCountiesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalCountriesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalNeighborsWS;
import com.lanvavio.sh.webservice.endpoint.GlobalProvincesWS;
import com.lanvavio.state.ProductEditState;

/**
 * Declares no level ids, names or list parsers of its own. countryId, provName, parseLocsData,
 * parsePickedLocData and the like are inherited, and this class supplies the set/clear overrides
 * and the network fetches.
 */
public class ProductLocSetActivity extends ActivityBase {
	/**
	 * Kept so the worker threads and dialog code can pass the activity as a Context; inside an
	 * anonymous Thread, this would mean the Thread.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText bizCountryInpView;
	private ImageView bizCountryInpPickerView;
	private EditText bizProvInpView;
	private ImageView bizProvInpPickerView;
	private EditText bizCityInpView;
	private ImageView bizCityInpPickerView;
	private EditText bizCountyInpView;
	private ImageView bizCountyInpPickerView;
	private EditText bizLocInpView;
	private EditText bizNearInpView;
	private LinearLayout bizNearPickerBoxView;

	/**
	 * Raw list strings as last returned by each level's service. Only countriesInfo is reused from
	 * cache, by the country click, and it stays null until a country fetch succeeds.
	 */
	private String countriesInfo = null;
	/**
	 * Set by the set*Data overrides and reset to null by the clear*Data overrides. The loc
	 * handlers pass the province, city and county ones to parseLocsData along with a fresh list.
	 */
	private String countryIdPicked = null;
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	/**
	 * Rebuilt on every neighbor fetch; the row and close clicks cancel whichever dialog was built
	 * last.
	 */
	private CommonDialog neighborsBoxDialogView;

	/**
	 * The init handlers answer fetches started from onCreate and the loc handlers answer fetches
	 * started by a tap. All are assigned in onCreate before any thread starts, because each worker
	 * reads its handler field once its request returns.
	 */
	private Handler countryInitHandler;
	private Handler provInitHandler;
	private Handler cityInitHandler;
	private Handler countyInitHandler;
	private Handler provinceLocHandler;
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	private Handler neighborsHandler;

	/**
	 * Same object as AppConst.proEditState, so values read here come from whatever last filled it,
	 * and values saved here are visible to other screens through AppConst.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	/**
	 * Sets up views, then the initial text, then the handlers, then the fetches, because the
	 * threads need the handlers and the handlers need the views. Country and province lists are
	 * always fetched; city and county lists are fetched only when the state already holds a
	 * province or city id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_loc_set);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		bizCountryInpView = (EditText) findViewById(R.id.bizCountryInp);
		// The level inputs cannot take focus, so a tap reaches activityListener as a click instead
		// of opening the keyboard, and their text comes only from the pickers.
		bizCountryInpView.setFocusable(false);
		bizCountryInpView.setFocusableInTouchMode(false);
		// The tag is the level key. Only the country branch of activityListener reads it back for
		// parseLocsData; the other levels use the same literals directly in their handlers.
		bizCountryInpView.setTag("country");
		bizCountryInpView.setOnClickListener(activityListener);

		bizCountryInpPickerView = (ImageView) findViewById(R.id.bizCountryInpPicker);
		bizCountryInpPickerView.setTag("country");
		bizCountryInpPickerView.setOnClickListener(activityListener);

		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);

		bizProvInpPickerView = (ImageView) findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);

		bizCityInpView = (EditText) findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);

		bizCityInpPickerView = (ImageView) findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);

		bizCountyInpView = (EditText) findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);

		bizCountyInpPickerView = (ImageView) findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);

		bizLocInpView = (EditText) findViewById(R.id.bizLocInp);

		bizNearInpView = (EditText) findViewById(R.id.bizNearInp);

		bizNearPickerBoxView = (LinearLayout) findViewById(R.id.bizNearPickerBox);
		bizNearPickerBoxView.setOnClickListener(activityListener);

		// Address and neighbor are restored from the state, with the neighbor's name as the text
		// and its id as the tag, the same split that addNeighbor and setProLoc use.
		String address = proEditState.getAddress();
		bizLocInpView.setText(address);

		String nbrName = proEditState.getNeighborName();
		bizNearInpView.setText(nbrName);
		bizNearInpView.setTag(proEditState.getNeighbor());

		String countryId = proEditState.getCountryId();
		// With no saved country, the LesConst default is written into the state as a String.
		// countryInitHandler then reads that id back from the state, and the province fetch below
		// uses it too.
		if (Utils.isNullOrEmpty(countryId)) {
			countryId = LesConst.DEFAULT_COUNTRY_ID + "";
			proEditState.setCountryId(countryId);
		}
		// A msg.what equal to LesConst.YES means success: the "countries" bundle string is cached
		// and passed to parsePickedLocData with the state's country id as it stands when the
		// message arrives. Any other flag, or any exception while parsing, shows DATA_UNLOADED.
		countryInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String countryId = proEditState.getCountryId();
						String countriesStr = msgData.getString("countries");
						countriesInfo = countriesStr;
						parsePickedLocData("country", countriesInfo, countryId);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Province counterpart, reading "provinces". The init handlers run independently, in
		// whatever order their threads finish.
		provInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String provId = proEditState.getProvinceId();
						String provinceStr = msgData.getString("provinces");
						provsInfo = provinceStr;
						parsePickedLocData("prov", provsInfo, provId);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// City counterpart, reading "cities"; reached only when onCreate found a saved province
		// id.
		cityInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String cityId = proEditState.getCityId();
						String citiesStr = msgData.getString("cities");
						citiesInfo = citiesStr;
						parsePickedLocData("city", citiesInfo, cityId);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// County counterpart, reading "counties"; reached only when onCreate found a saved city
		// id.
		countyInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String countyId = proEditState.getCountyId();
						String countiesStr = msgData.getString("counties");
						countiesInfo = countiesStr;
						parsePickedLocData("county", countiesInfo, countyId);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Answers a tap-started province fetch. Unlike the init handler, it passes the new list to
		// parseLocsData with provIdPicked.
		provinceLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String provinceStr = msgData.getString("provinces");
						provsInfo = provinceStr;
						parseLocsData("prov", provsInfo, provIdPicked);
						// After every successful province fetch, the city and county levels each
						// get parsePickedLocData with a null list and null id; the city handler
						// does the same for county alone.
						parsePickedLocData("city", null, null);
						parsePickedLocData("county", null, null);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// City version of the tap-started fetch, keyed "cities" and paired with cityIdPicked.
		cityLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String citiesStr = msgData.getString("cities");
						citiesInfo = citiesStr;
						parseLocsData("city", citiesInfo, cityIdPicked);
						parsePickedLocData("county", null, null);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// County version; no level sits below county, so nothing further is reset.
		countyLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String countiesStr = msgData.getString("counties");
						countiesInfo = countiesStr;
						parseLocsData("county", countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		neighborsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle msgData = msg.getData();
					if (resultFlag == LesConst.YES) {
						String resultStr = msgData.getString(AppConst.RESULT_LIST);
						// A successful but empty or null list shows NO_NEARBY_DATA instead of an
						// empty dialog. Parsing errors inside popupNeighborsDialog fall into this
						// catch and show DATA_UNLOADED.
						if (Utils.isNullOrEmpty(resultStr)) {
							Toast.makeText(
									ProductLocSetActivity.this,
									getResources().getString(
											R.string.NO_NEARBY_DATA),
									Toast.LENGTH_SHORT).show();
						} else {
							popupNeighborsDialog(resultStr);
						}
					} else {
						Toast.makeText(
								ProductLocSetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The province fetch uses the local countryId, either the saved id or the default, so it
		// starts without waiting for the country list.
		initCountries();
		initProvinces(countryId);

		String provId = proEditState.getProvinceId();
		// Cities and counties need a parent id; with none saved, the user has to pick the parent
		// first through the tap handlers.
		if (!Utils.isNullOrEmpty(provId)) {
			initCities(provId);
		}

		String cityId = proEditState.getCityId();
		if (!Utils.isNullOrEmpty(cityId)) {
			initCounties(cityId);
		}
	}

	/**
	 * Runs the request off the main thread and has MsgWrapper.wrap fill the Message whose flag and
	 * bundle countryInitHandler reads. If anything throws, the stack trace is printed and no
	 * message is sent, so no Toast appears and countriesInfo stays null.
	 */
	private void initCountries() {
		new Thread() {
			public void run() {
				try {
					GlobalCountriesWS countriesWS = new GlobalCountriesWS();
					String countriesInfo = countriesWS.request(context);
					Message msg = new Message();
					MsgWrapper.wrap(countriesInfo, msg);
					countryInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Startup province fetch for the given country, answered on provInitHandler.
	 */
	private void initProvinces(final String countryId) {
		new Thread() {
			public void run() {
				try {
					GlobalProvincesWS provincesWS = new GlobalProvincesWS();
					String provinceInfo = provincesWS.request(context, countryId);
					Message msg = new Message();
					MsgWrapper.wrap(provinceInfo, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Startup city fetch. The province id goes through Utils.toLongValue, while the county request
	 * gets the city id as a String.
	 */
	private void initCities(final String provId) {
		new Thread() {
			public void run() {
				try {
					GlobalCitiesWS citiesWS = new GlobalCitiesWS();
					String citiesInfo = citiesWS.request(context,
							Utils.toLongValue(provId));
					Message msg = new Message();
					MsgWrapper.wrap(citiesInfo, msg);
					cityInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Startup county fetch for the saved city id, answered on countyInitHandler.
	 */
	private void initCounties(final String cityId) {
		new Thread() {
			public void run() {
				try {
					GlobalCountiesWS countiesWS = new GlobalCountiesWS();
					String countiesInfo = countiesWS.request(context, cityId);
					Message msg = new Message();
					MsgWrapper.wrap(countiesInfo, msg);
					countyInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Same request as initProvinces but answered on provinceLocHandler, so the result goes to
	 * parseLocsData and the lower levels are reset.
	 */
	private void pullProvinces(final String countryId) {
		new Thread() {
			public void run() {
				try {
					GlobalProvincesWS provincesWS = new GlobalProvincesWS();
					String provsInfo = provincesWS.request(context, countryId);
					Message msg = new Message();
					MsgWrapper.wrap(provsInfo, msg);
					provinceLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Tap-started city fetch for the current provId, answered on cityLocHandler.
	 */
	private void pullCities(final String provId) {
		new Thread() {
			public void run() {
				try {
					GlobalCitiesWS citiesWS = new GlobalCitiesWS();
					String citiesInfo = citiesWS.request(context,
							Utils.toLongValue(provId));
					Message msg = new Message();
					MsgWrapper.wrap(citiesInfo, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Tap-started county fetch for the current cityId, answered on countyLocHandler.
	 */
	private void pullCounties(final String cityId) {
		new Thread() {
			public void run() {
				try {
					GlobalCountiesWS countiesWS = new GlobalCountiesWS();
					String countiesInfo = countiesWS.request(context, cityId);
					Message msg = new Message();
					MsgWrapper.wrap(countiesInfo, msg);
					countyLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Requests neighbors for the given city and county, passing 0L and LesConst.TOP_100 as the
	 * remaining arguments. The click branch checks only provId and cityId before calling, so
	 * countyId is passed as it stands.
	 */
	private void pullNeighbors(final String cityId, final String countyId) {
		new Thread() {
			public void run() {
				try {
					GlobalNeighborsWS neighborsWS = new GlobalNeighborsWS();
					String neighborsInfo = neighborsWS.request(context, cityId,
							countyId, 0L, LesConst.TOP_100);
					Message msg = new Message();
					MsgWrapper.wrap(neighborsInfo, msg);
					neighborsHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Builds a fresh CommonDialog from rows_popup_box on each call and adds one opts_item row per
	 * neighbor record. The rows and the close wrapper all share activityListener, which tells them
	 * apart by view id.
	 */
	private void popupNeighborsDialog(String resultStr) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.rows_popup_box, null);
		neighborsBoxDialogView = new CommonDialog(context, contentView);

		TextView popupTitleView = (TextView) neighborsBoxDialogView
				.findViewById(R.id.popupTitle);
		popupTitleView.setText(getResources().getString(R.string.nearby));

		LinearLayout closePopupInnerWrapperView = (LinearLayout) neighborsBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapperView.setOnClickListener(activityListener);

		if (!Utils.isNullOrEmpty(resultStr)) {
			LinearLayout rowsBoxView = (LinearLayout) neighborsBoxDialogView
					.findViewById(R.id.rowsBox);
			rowsBoxView.removeAllViews();
			String OBJECT_SP = LesConst.OBJECT_SP;
			String VALUE_SP = LesConst.VALUE_SP;
			// Records are separated by OBJECT_SP and fields within a record by VALUE_SP.
			// String.split treats both separators as regular expressions.
			String[] resultArr = resultStr.split(OBJECT_SP);
			for (int i = 0; i < resultArr.length; i++) {
				String itemStr = resultArr[i];
				// Field 1 is the encoded name shown on the row. A record with no VALUE_SP has no
				// field 1 and throws, which the caller reports as DATA_UNLOADED.
				String nameStr = itemStr.split(VALUE_SP)[1];

				nameStr = Utils.decodeUTF8(nameStr);
				LinearLayout optItemView = (LinearLayout) inflater.inflate(
						R.layout.opts_item, null);
				optItemView.setOnClickListener(activityListener);
				// The whole record is kept as the tag, so the click branch can split it again: for
				// "7" + VALUE_SP + "X", the id is "7" and the name is decoded from "X".
				optItemView.setTag(itemStr);
				TextView optTxtView = (TextView) optItemView
						.findViewById(R.id.optTxt);
				optTxtView.setText(nameStr);
				// rowsBox was emptied first, so inserting at index i keeps the rows in the order
				// the service returned them.
				rowsBoxView.addView(optItemView, i);
			}
		}

		neighborsBoxDialogView.show();
	}

	/**
	 * The text is the name the user sees, and the id is kept in the tag; setProLoc saves the tag
	 * as the neighbor id and the text as its name.
	 */
	private void addNeighbor(String nbrId, String nbrName) {
		bizNearInpView.setText(nbrName);
		bizNearInpView.setTag(nbrId);
	}

	/**
	 * Country, province and city are required, checked in that order. The first missing one shows
	 * its prompt and returns false, so the save click stays on this screen. County, address and
	 * neighbor are optional, and nothing is written to the state unless all three checks pass.
	 */
	private boolean setProLoc() {

		// Reads the inherited ids, not the *IdPicked copies.
		if (Utils.isNullOrEmpty(countryId)) {
			Toast.makeText(this,
					getResources().getString(R.string.PLEASE_SELECT_COUNTRY),
					Toast.LENGTH_SHORT).show();
			bizCountryInpView.requestFocus();
			return false;
		}

		if (Utils.isNullOrEmpty(provId)) {
			Toast.makeText(this,
					getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
					Toast.LENGTH_SHORT).show();
			bizProvInpView.requestFocus();
			return false;
		}

		if (Utils.isNullOrEmpty(cityId)) {
			Toast.makeText(this,
					getResources().getString(R.string.PLEASE_SELECT_CITY),
					Toast.LENGTH_SHORT).show();
			bizCityInpView.requestFocus();
			return false;
		}

		// Only the address is trimmed before saving.
		String address = bizLocInpView.getText().toString().trim();
		// A neighbor tag that was never set saves as an empty string, and the name is converted
		// the same way.
		String neighbor = Utils.toStringValue(bizNearInpView.getTag(), "");
		String nbrName = Utils.toStringValue(bizNearInpView.getText(), "");

		proEditState.setCountryId(countryId);
		proEditState.setProvinceId(provId);
		proEditState.setCityId(cityId);
		proEditState.setCountyId(countyId);
		proEditState.setNeighbor(neighbor);
		proEditState.setNeighborName(nbrName);
		proEditState.setAddress(address);

		return true;
	}

	/**
	 * Shows the inherited countryName and copies the inherited countryId into countryIdPicked; the
	 * province, city and county setters follow the same pattern.
	 */
	@Override
	protected void setCountryData() {
		bizCountryInpView.setText(countryName);
		countryIdPicked = countryId;
	}

	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		provIdPicked = provId;
	}

	/**
	 * Clearing a level empties its input, drops its picked id and nulls the saved id in the shared
	 * state, so the old value is gone even if the user leaves without saving; city and county
	 * clear the same way.
	 */
	@Override
	protected void clearProvinceData() {
		bizProvInpView.setText("");
		provIdPicked = null;
		proEditState.setProvinceId(null);
	}

	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}

	@Override
	protected void clearCityData() {
		bizCityInpView.setText("");
		cityIdPicked = null;
		proEditState.setCityId(null);
	}

	@Override
	protected void setCountyData() {
		bizCountyInpView.setText(countyName);
		countyIdPicked = countyId;
	}

	@Override
	protected void clearCountyData() {
		bizCountyInpView.setText("");
		countyIdPicked = null;
		proEditState.setCountyId(null);
	}

	/**
	 * Clears address and neighbor both in the inputs and in the state, using empty strings rather
	 * than null, the same empty default setProLoc uses for a missing neighbor.
	 */
	@Override
	protected void clearAddressData() {
		bizLocInpView.setText("");
		bizNearInpView.setTag("");
		bizNearInpView.setText("");
		proEditState.setAddress("");
		proEditState.setNeighbor("");
		proEditState.setNeighborName("");
	}

	/**
	 * Handles every clickable view on the screen and in the neighbor dialog, dispatching on view
	 * id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {
				// Only a successful validation leaves the screen: AddProductActivity is started
				// and this activity is finished, so pressing back there does not come back here.
				boolean result = setProLoc();
				if (result) {
					Intent intent = new Intent(ProductLocSetActivity.this,
							AddProductActivity.class);
					startActivity(intent);
					finish();
				}
			} else if (R.id.bizCountryInp == v.getId()
					|| R.id.bizCountryInpPicker == v.getId()) {
				// Country is the only level that reopens its picker from the cached countriesInfo,
				// with no new request, using the level key from the tag.
				String level = (String) v.getTag();
				// An empty cache means the startup country fetch has not yet succeeded.
				if (Utils.isNullOrEmpty(countriesInfo)) {
					Toast.makeText(
							ProductLocSetActivity.this,
							getResources().getString(R.string.NO_COUNTRIES_FOUND),
							Toast.LENGTH_SHORT).show();
					bizCountryInpView.requestFocus();
					return;
				}
				parseLocsData(level, countriesInfo, countryId);
			} else if (R.id.bizProvInp == v.getId()
					|| R.id.bizProvInpPicker == v.getId()) {
				// The other levels refetch on every tap with the parent id currently held, so a
				// changed country or province is used.
				pullProvinces(countryId);
			} else if (R.id.bizCityInp == v.getId()
					|| R.id.bizCityInpPicker == v.getId()) {
				pullCities(provId);
			} else if (R.id.bizCountyInp == v.getId()
					|| R.id.bizCountyInpPicker == v.getId()) {
				pullCounties(cityId);
			} else if (R.id.bizNearPickerBox == v.getId()) {
				// Neighbors need a province and a city; the checks run in that order, so a missing
				// province is reported before a missing city.
				if (Utils.isNullOrEmpty(provId)) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.PLEASE_SELECT_PROVINCE),
							Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
				} else if (Utils.isNullOrEmpty(cityId)) {
					Toast.makeText(ProductLocSetActivity.this,
							getResources().getString(R.string.PLEASE_SELECT_CITY),
							Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
				} else {
					pullNeighbors(cityId, countyId);
				}
			} else if (R.id.optItem == v.getId()) {
				// row tag holds "id<VALUE_SP>encodedName"
				String NEW_SP = LesConst.VALUE_SP;
				String rowTagStr = v.getTag().toString();
				String infoArr[] = rowTagStr.split(NEW_SP);
				String nbrName = infoArr[1];
				nbrName = Utils.decodeUTF8(nbrName);
				addNeighbor(infoArr[0], nbrName);
				// Closes the dialog most recently built by popupNeighborsDialog once the neighbor
				// is set.
				neighborsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				// Closing without a pick leaves the current neighbor text and tag as they were.
				neighborsBoxDialogView.cancel();
			}
		}
	};

}
