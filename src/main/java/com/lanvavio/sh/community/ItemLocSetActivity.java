/*
 * Lets the user set an item's country, province, city, county, street address and nearby neighbor,
 * writing the result into the shared edit state before going to AddItemActivity. Each list is
 * fetched on a background thread from a web service. The reply is wrapped into a Message and
 * handled on the main thread by a matching Handler. The init loaders preselect the ids already
 * saved in the edit state, while the pull loaders run on taps, show the list for picking and reset
 * the levels below. The base-class hooks such as setCountryData record the picked ids that later
 * requests and the save step read.
 */
package com.lanvavio.sh.community;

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
import com.lanvavio.state.CommunityItemEditState;

/**
 * The inherited fields countryId, provId, cityId, countyId and the matching names hold the current
 * picks that requests and setProLoc read.
 */
public class ItemLocSetActivity extends ActivityBase {
	
	/**
	 * Kept as a field so the anonymous threads and handlers can pass the activity as a Context to
	 * the web services and the dialog.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView saveBtnView;
	
	/**
	 * The country, province, city and county inputs each pair a text box with a picker icon, and
	 * both share one tag so either view triggers the same branch in activityListener.
	 */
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
	 * The *Info strings cache the raw list returned for each level, and the *IdPicked ids are what
	 * the pull handlers pass as the current selection.
	 */
	private String countriesInfo = null;
	private String countryIdPicked = null;
	private String provsInfo = null;
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	
	/**
	 * Holds a reference to the static edit state, so values written here are read through the same
	 * AppConst field by other screens.
	 */
	private CommunityItemEditState proEditState = AppConst.communityItemEditState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_community_item_loc_set);
		
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		bizCountryInpView = (EditText) this.findViewById(R.id.bizCountryInp);
		// Turning off focus makes a tap act as a picker trigger through the click listener instead
		// of opening the keyboard.
		bizCountryInpView.setFocusable(false);
		bizCountryInpView.setFocusableInTouchMode(false);
		bizCountryInpView.setTag("country");
		bizCountryInpView.setOnClickListener(activityListener);
		
		bizCountryInpPickerView = (ImageView) this.findViewById(R.id.bizCountryInpPicker);
		bizCountryInpPickerView.setTag("country");
		bizCountryInpPickerView.setOnClickListener(activityListener);
		
		bizProvInpView = (EditText) this.findViewById(R.id.bizProvInp);
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);
		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		
		bizProvInpPickerView = (ImageView) this.findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);
		
		bizCityInpView = (EditText) this.findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		
		bizCityInpPickerView = (ImageView) this.findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);
		
		bizCountyInpView = (EditText) this.findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		
		bizCountyInpPickerView = (ImageView) this.findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);
		
		bizLocInpView = (EditText) this.findViewById(R.id.bizLocInp);
		
		bizNearInpView = (EditText) this.findViewById(R.id.bizNearInp);
		bizNearPickerBoxView = (LinearLayout) this.findViewById(R.id.bizNearPickerBox);
		bizNearPickerBoxView.setOnClickListener(activityListener);
		
		// Restores the previously saved address and neighbor, with the neighbor id kept in the
		// view's tag rather than its text.
		String address = proEditState.getAddress();
		bizLocInpView.setText(address);
		
		String neighborName = proEditState.getNeighborName();
		bizNearInpView.setText(neighborName);
		String neighborId = proEditState.getNeighbor();
		bizNearInpView.setTag(neighborId);
		
		// A missing country falls back to LesConst.DEFAULT_COUNTRY_ID and is saved at once, so the
		// country handler below always has an id to preselect.
		String countryId = proEditState.getCountryId();
		if (Utils.isNullOrEmpty(countryId)) {
			countryId = LesConst.DEFAULT_COUNTRY_ID + "";
			proEditState.setCountryId(countryId);
		}
		// These requests run on separate threads, so their replies can reach the handlers in any
		// order.
		this.initCountries();
		this.initProvinces(countryId);
		
		// Cities are loaded only when a province was saved before, and counties only when a city
		// was saved, since each list depends on its parent id.
		String provId = proEditState.getProvinceId();
		if (!Utils.isNullOrEmpty(provId)) {
			this.initCities(provId);
		}
		String cityId = proEditState.getCityId();
		if (!Utils.isNullOrEmpty(cityId)) {
			this.initCounties(cityId);
		}
	}
	
	/**
	 * A failure on the thread is only printed, so no message is sent and the user sees no toast
	 * for it.
	 */
	private void initCountries() {
		new Thread() {
			public void run() {
				try {
					GlobalCountriesWS ws = new GlobalCountriesWS();
					String tmpResult = ws.request(context);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					countryInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * update views and show toasts.
	 */
	private Handler countryInitHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				// MsgWrapper.wrap decides the flag, and only LesConst.YES means the bundle carries
				// the list under the "countries" key.
				if (flag == LesConst.YES) {
					countriesInfo = data.getString("countries");
					// Preselects the saved country in the list rather than opening a picker.
					parsePickedLocData("country", countriesInfo, proEditState
							.getCountryId());
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Same request as pullProvinces, but the reply goes to provInitHandler, which preselects the
	 * saved province instead of showing a picker.
	 */
	private void initProvinces(String countryId) {
		final String tCountryId = countryId;
		new Thread() {
			public void run() {
				try {
					GlobalProvincesWS ws = new GlobalProvincesWS();
					String tmpResult = ws.request(context, tCountryId);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Handles the startup province list, keeping it in provsInfo and marking the saved province
	 * id.
	 */
	private Handler provInitHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					provsInfo = data.getString("provinces");
					parsePickedLocData("prov", provsInfo, proEditState
							.getProvinceId());
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Fills the city list at startup for a province that was already saved.
	 */
	private void initCities(String provId) {
		final String tProvId = provId;
		new Thread() {
			public void run() {
				try {
					GlobalCitiesWS ws = new GlobalCitiesWS();
					// The cities service takes the province id as a long, while the province and
					// county services take string ids.
					String tmpResult = ws.request(context, Utils.toLongValue(tProvId));
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					cityInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Handles the startup city list, selecting the city id stored in the edit state.
	 */
	private Handler cityInitHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					citiesInfo = data.getString("cities");
					parsePickedLocData("city", citiesInfo, proEditState
							.getCityId());
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Fills the county list at startup for a city that was already saved.
	 */
	private void initCounties(String cityId) {
		final String tCityId = cityId;
		new Thread() {
			public void run() {
				try {
					GlobalCountiesWS ws = new GlobalCountiesWS();
					String tmpResult = ws.request(context, tCityId);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					countyInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Handles the startup county list, selecting the county id stored in the edit state.
	 */
	private Handler countyInitHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					countiesInfo = data.getString("counties");
					parsePickedLocData("county", countiesInfo, proEditState
							.getCountyId());
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Runs on every province tap, so the list is fetched again each time instead of reusing
	 * provsInfo.
	 */
	private void pullProvinces(String countryId) {
		final String tCountryId = countryId;
		new Thread() {
			public void run() {
				try {
					GlobalProvincesWS ws = new GlobalProvincesWS();
					String tmpResult = ws.request(context, tCountryId);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					provinceLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Handles a tap-driven province fetch by showing the list with the current pick highlighted.
	 */
	private Handler provinceLocHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					provsInfo = data.getString("provinces");
					parseLocsData("prov", provsInfo, provIdPicked);
					// Passing null clears the city and county so they can't stay paired with a
					// province the user is about to change.
					parsePickedLocData("city", null, null);
					parsePickedLocData("county", null, null);
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Runs on a city tap with the current province id, which may be empty if no province was
	 * picked.
	 */
	private void pullCities(String provId) {
		final String tProvId = provId;
		new Thread() {
			public void run() {
				try {
					GlobalCitiesWS ws = new GlobalCitiesWS();
					String tmpResult = ws.request(context, Utils.toLongValue(tProvId));
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Shows the fetched cities and clears the county, which belongs to the previous city.
	 */
	private Handler cityLocHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					citiesInfo = data.getString("cities");
					parseLocsData("city", citiesInfo, cityIdPicked);
					parsePickedLocData("county", null, null);
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Runs on a county tap with the current city id.
	 */
	private void pullCounties(String cityId) {
		final String tCityId = cityId;
		new Thread() {
			public void run() {
				try {
					GlobalCountiesWS ws = new GlobalCountiesWS();
					String tmpResult = ws.request(context, tCityId);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					countyLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Shows the fetched counties, with no lower level to reset.
	 */
	private Handler countyLocHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					countiesInfo = data.getString("counties");
					parseLocsData("county", countiesInfo, countyIdPicked);
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The county id may be null, because a county is optional both here and in setProLoc.
	 */
	private void pullNeighbors(String cityId, String countyId) {
		final String tCityId = cityId;
		final String tCountyId = countyId;
		new Thread() {
			public void run() {
				try {
					GlobalNeighborsWS ws = new GlobalNeighborsWS();
					String tmpResult = ws.request(context, tCityId, tCountyId,
							0L, LesConst.TOP_100);
					android.os.Message msg = new android.os.Message();
					MsgWrapper.wrap(tmpResult, msg);
					neighborsHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Kept as a field so the click listener can cancel the dialog after a row is picked or the
	 * close area is tapped.
	 */
	private CommonDialog neighborsBoxDialogView;
	private Handler neighborsHandler = new MessageHandler() {
		public void handleMessage(android.os.Message msg) {
			try {
				int flag = msg.what;
				Bundle data = msg.getData();
				if (flag == LesConst.YES) {
					String results = data.getString(AppConst.RESULT_LIST);
					// An empty result shows a toast and opens no dialog, so neighborsBoxDialogView
					// keeps its earlier value.
					if (Utils.isNullOrEmpty(results)) {
						Toast.makeText(
								ItemLocSetActivity.this,
								getResources().getString(R.string.NO_NEARBY_DATA),
								Toast.LENGTH_SHORT).show();
					} else {
						popupNeighborsDialog(results);
					}
				} else {
					Toast.makeText(ItemLocSetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ItemLocSetActivity.this,
						getResources().getString(R.string.DATA_UNLOADED),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Builds a new dialog on each call, with one row for each record in the list.
	 */
	private void popupNeighborsDialog(String neighborsInfo) {
		LayoutInflater mLI = LayoutInflater.from(context);
		View mView = mLI.inflate(R.layout.rows_popup_box, null);
		neighborsBoxDialogView = new CommonDialog(context, mView);

		TextView titleView = (TextView) neighborsBoxDialogView
				.findViewById(R.id.popupTitle);
		titleView
				.setText(getResources().getString(R.string.nearby));

		LinearLayout wrapperView = (LinearLayout) neighborsBoxDialogView
				.findViewById(R.id.closePopupInnerWrapper);
		// The close area shares activityListener, whose closePopupInnerWrapper branch cancels the
		// dialog.
		wrapperView.setOnClickListener(activityListener);

		if (!Utils.isNullOrEmpty(neighborsInfo)) {
			LinearLayout rowBoxView = (LinearLayout) neighborsBoxDialogView
					.findViewById(R.id.rowsBox);
			// Clears any rows already in the inflated layout before adding the fetched ones.
			rowBoxView.removeAllViews();

			int id = 0;
			// Records are split on OBJECT_SP and fields on VALUE_SP, with field 0 the id and field
			// 1 the UTF-8 encoded name, so a record without a separator throws here and the
			// handler shows DATA_UNLOADED.
			String[] tData = neighborsInfo.split(LesConst.OBJECT_SP);
			for (String str : tData) {
				String[] strs = str.split(LesConst.VALUE_SP);
				String item = strs[1];
				item = Utils.decodeUTF8(item);

				LinearLayout tmpView = (LinearLayout) mLI.inflate(
						R.layout.opts_item, null);
				tmpView.setOnClickListener(activityListener);
				// Storing the whole raw record as the tag lets the click branch recover both the
				// id and the name without a lookup.
				tmpView.setTag(str);

				TextView textView = (TextView) tmpView.findViewById(R.id.optTxt);
				textView.setText(item);

				// Inserting at a running index keeps the server order: two records go to positions
				// 0 and 1.
				rowBoxView.addView(tmpView, id);
				id++;
			}
		}

		neighborsBoxDialogView.show();
	}

	/**
	 * The name is shown as text and the id is kept in the tag, the same split that onCreate
	 * restores and setProLoc reads back.
	 */
	private void addNeighbor(String neighborId, String neighborName) {
		bizNearInpView.setText(neighborName);
		bizNearInpView.setTag(neighborId);
	}
	
	/**
	 * Returns false and focuses the first missing level when country, province or city is empty,
	 * and writes the edit state only when all three are set.
	 */
	private boolean setProLoc() {
		if (Utils.isNullOrEmpty(countryId)) {
			Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_COUNTRY), Toast.LENGTH_SHORT).show();
			bizCountryInpView.requestFocus();
			return false;
		}
		
		if (Utils.isNullOrEmpty(provId)) {
			Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
			bizProvInpView.requestFocus();
			return false;
		}
		
		// County, address and neighbor are optional, so empty values are saved as they are.
		if (Utils.isNullOrEmpty(cityId)) {
			Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
			bizCityInpView.requestFocus();
			return false;
		}
		
		String address = bizLocInpView.getText().toString().trim();
		// Falls back to an empty string when the tag is null, so no null neighbor id reaches the
		// edit state.
		String neighbor = Utils.toStringValue(bizNearInpView.getTag(), "");
		String neighborName = Utils.toStringValue(bizNearInpView.getText(),
				"");

		// All fields are written together, only after every check has passed, so a failed save
		// leaves the edit state unchanged.
		proEditState.setCountryId(countryId);
		proEditState.setProvinceId(provId);
		proEditState.setCityId(cityId);
		proEditState.setCountyId(countyId);
		proEditState.setNeighbor(neighbor);
		proEditState.setNeighborName(neighborName);
		proEditState.setAddress(address);
		
		return true;
	}
	
	/**
	 * Records the inherited country pick so later pulls and the save use it.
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
	 * Clearing also nulls the saved province id, so a reload would not preselect a province from
	 * the old parent.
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
	 * Empties the address and neighbor both on screen and in the edit state, because they belong
	 * to the location being replaced.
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
	 * Routes every click in the screen and the neighbor dialog by view id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the country branch reads the tag, which becomes the level name passed to
			// parseLocsData.
			String bizVal = null;
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {
				boolean happened = setProLoc();
				if (happened) {
					Intent it = new Intent(ItemLocSetActivity.this, AddItemActivity.class);
					startActivity(it);
					// Finishing removes this screen, so back from AddItemActivity does not return
					// here.
					finish();
				}
			} else if (R.id.bizCountryInp == v.getId() || R.id.bizCountryInpPicker == v.getId()) {
				bizVal = (String) v.getTag();
				// Unlike the other levels, countries are not fetched again on a tap, so the list
				// is usable only after countryInitHandler has filled the cache.
				if (Utils.isNullOrEmpty(countriesInfo)) {
					Toast.makeText(
							ItemLocSetActivity.this,
							getResources().getString(R.string.NO_COUNTRIES_FOUND),
							Toast.LENGTH_SHORT).show();
					bizCountryInpView.requestFocus();
				} else {
					parseLocsData(bizVal, countriesInfo, countryId);
				}
			} else if (R.id.bizProvInp == v.getId() || R.id.bizProvInpPicker == v.getId()) {
				// These taps send the parent id as it stands, even when it is empty.
				pullProvinces(countryId);
			} else if (R.id.bizCityInp == v.getId() || R.id.bizCityInpPicker == v.getId()) {
				pullCities(provId);
			} else if (R.id.bizCountyInp == v.getId() || R.id.bizCountyInpPicker == v.getId()) {
				pullCounties(cityId);
			} else if (R.id.bizNearPickerBox == v.getId()) {
				// A neighbor lookup needs both a province and a city, and the first missing one is
				// reported and focused.
				if (Utils.isNullOrEmpty(provId)) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.PLEASE_SELECT_PROVINCE), Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
				} else if (Utils.isNullOrEmpty(cityId)) {
					Toast.makeText(ItemLocSetActivity.this, getResources().getString(R.string.PLEASE_SELECT_CITY), Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
				} else {
					pullNeighbors(cityId, countyId);
				}
			} else if (R.id.optItem == v.getId()) {
				String val = v.getTag().toString();
				String strs[] = val.split(LesConst.VALUE_SP);
				String neighborId = strs[0];
				String neighborName = strs[1];
				neighborName = Utils.decodeUTF8(neighborName);

				addNeighbor(neighborId, neighborName);
				// Closes the dialog once the pick has been copied into the neighbor input.
				neighborsBoxDialogView.cancel();
			} else if (R.id.closePopupInnerWrapper == v.getId()) {
				neighborsBoxDialogView.cancel();
			}
		}
	};
}
