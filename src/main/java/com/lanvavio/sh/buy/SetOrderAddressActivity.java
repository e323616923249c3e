/*
 * Lets the user choose or enter a delivery address for an order, then opens FillOrderActivity with
 * the product id and the chosen address id. Each remote call runs on its own thread, wraps the
 * service reply into a Message with MsgWrapper and posts it to a matching handler that updates
 * views on the main thread. The current location ids are kept twice: in the inherited provId,
 * cityId and countyId, which validation and posting read, and in the *Picked fields used to
 * preselect list entries. A nonzero deliveryAddressId means an existing address is chosen, so
 * saving posts nothing.
 */
package com.lanvavio.sh.buy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.GlobalCitiesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalCountiesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalProvincesWS;
import com.lanvavio.sh.webservice.endpoint.buy.SaveAddressWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserDeliveryAddrWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowDeliveryAddrWS;

import java.util.HashMap;
import java.util.Map;

public class SetOrderAddressActivity extends ActivityBase {
	/**
	 * Kept as a field so the anonymous threads and listeners can pass the activity to the web
	 * services and the inflater.
	 */
	private final Context context = this;
	/**
	 * Product id from the launching intent; it is only passed on, to FillOrderActivity and to the
	 * add-new screen.
	 */
	private String proId;
	/**
	 * Id of the address in use, where 0 means a new address is being entered. It starts from the
	 * "addr_id" extra and is replaced when an existing address is loaded, and the save button
	 * posts only while it is 0.
	 */
	private long deliveryAddressId;
	
	private ImageView backBtnView;
	private TextView pickDeliveryAddrView;
	private EditText receiverNameView;
	private EditText receiverPhoneView;
	private EditText bizProvInpView;
	private EditText bizCityInpView;
	private EditText bizCountyInpView;
	private ImageView bizProvInpPickerView;
	private ImageView bizCityInpPickerView;
	private ImageView bizCountyInpPickerView;
	private EditText deliveryAddrDetailView;
	private TextView saveBtnView;
	private TextView addNewView;

	/**
	 * Shown by pullDeliveryAddr and cancelled by pickDeliAddrHandler once the address reply
	 * arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Built on the first tap of the pick entry and reused afterwards, so its rows reflect
	 * delAddrsInfo as it was at that moment.
	 */
	private CommonDialog delAddrsDialogView;
	
	private Handler deliAddrOptionsHandler;
	private Handler pickDeliAddrHandler;
	private Handler provInitHandler;  // dealing with get-provinces data
	private Handler cityLocHandler;
	private Handler countyLocHandler;
	
	/**
	 * Raw location lists as last received; provsInfo is reused on every province tap, while city
	 * and county taps fetch fresh lists.
	 */
	private String provsInfo = null;
	/**
	 * The *Picked ids mirror the selection shown in the text fields and are handed to the list
	 * parsers as the preselected entry; the set*Data callbacks fill them and the clear*Data ones
	 * reset them to null.
	 */
	private String provIdPicked = null;
	private String citiesInfo = null;
	private String cityIdPicked = null;
	private String countiesInfo = null;
	private String countyIdPicked = null;
	
	// posting data
	public Dialog	progressDialog;
	
	/**
	 * Receives the outcome of save(); it updates views and starts activities, so it runs on the
	 * main thread.
	 */
	private Handler postHandler;
	/**
	 * Filled by the save click on the main thread before save() starts the thread that reads it in
	 * pushData.
	 */
	private Bundle postData = new Bundle();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_delivery_loc_set);
		
		// obtain Intent parameters
		Intent intent = this.getIntent();
		if(null != intent) {
			// Missing extras fall back to null for the product id and 0 for the address id, so a
			// plain launch opens an empty form for a new address.
			proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);
			deliveryAddressId = Utils.toLongValue(intent.getStringExtra("addr_id"), 0L);
		}
		// define UI elements
		backBtnView = (ImageView)this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pickDeliveryAddrView = (TextView)this.findViewById(R.id.pickDeliveryAddr);
		pickDeliveryAddrView.setOnClickListener(activityListener);
		
		receiverNameView = (EditText)this.findViewById(R.id.receiverNameInp);
		receiverPhoneView = (EditText)this.findViewById(R.id.receiverPhoneInp);
		
		bizProvInpView = (EditText)this.findViewById(R.id.bizProvInp);
		// Location fields can't be typed into; they only respond to clicks, which open or fetch
		// the matching list.
		bizProvInpView.setFocusable(false);
		bizProvInpView.setFocusableInTouchMode(false);

		bizProvInpView.setTag("prov");
		bizProvInpView.setOnClickListener(activityListener);
		
		bizProvInpPickerView = (ImageView)this.findViewById(R.id.bizProvInpPicker);
		bizProvInpPickerView.setTag("prov");
		bizProvInpPickerView.setOnClickListener(activityListener);
		
		bizCityInpView = (EditText)this.findViewById(R.id.bizCityInp);
		bizCityInpView.setFocusable(false);
		bizCityInpView.setFocusableInTouchMode(false);
		
		bizCityInpView.setTag("city");
		bizCityInpView.setOnClickListener(activityListener);
		
		bizCityInpPickerView = (ImageView)this.findViewById(R.id.bizCityInpPicker);
		bizCityInpPickerView.setTag("city");
		bizCityInpPickerView.setOnClickListener(activityListener);
		
		bizCountyInpView = (EditText)this.findViewById(R.id.bizCountyInp);
		bizCountyInpView.setFocusable(false);
		bizCountyInpView.setFocusableInTouchMode(false);
		
		bizCountyInpView.setTag("county");
		bizCountyInpView.setOnClickListener(activityListener);
		
		bizCountyInpPickerView = (ImageView)this.findViewById(R.id.bizCountyInpPicker);
		bizCountyInpPickerView.setTag("county");
		bizCountyInpPickerView.setOnClickListener(activityListener);
		
		deliveryAddrDetailView = (EditText)this.findViewById(R.id.deliveryAddrDetail);
		
		saveBtnView = (TextView)this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		addNewView = (TextView)this.findViewById(R.id.addNew);
		addNewView.setOnClickListener(activityListener);
		// The add-new link is only useful while an existing address is shown, since it restarts
		// this screen without an address id.
		if(0 == deliveryAddressId) {
			addNewView.setVisibility(View.GONE);
		}
		
		// handlers
		provInitHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Each handler here turns a MsgWrapper-filled Message into view updates; what
				// equal to LesConst.YES means success, and any other code or any exception while
				// reading the data shows the data-not-loaded toast.
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == code) {
						provsInfo = data.getString("provinces");
						// Draws the province list with the inherited provId as the preselected
						// entry, which is null on a fresh form.
						parsePickedLocData("prov", provsInfo, provId);
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();						
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		cityLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == code) {
						citiesInfo = data.getString("cities");
						// A new city list makes any earlier county invalid, so the county field is
						// reset right after drawing it.
						parseLocsData("city", citiesInfo, cityIdPicked);
						parsePickedLocData("county", null, null); // init county
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();						
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		countyLocHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == code) {
						countiesInfo = data.getString("counties");
						parseLocsData("county", countiesInfo, countyIdPicked);
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();						
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		deliAddrOptionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == code) {
						// Stored for parseDelivAddrsData, which builds the chooser dialog from it
						// on the first tap of the pick entry.
						delAddrsInfo = data.getString("del_addr_list");
						if(!Utils.isNullOrEmpty(delAddrsInfo)) {
							String[] delAddrs = delAddrsInfo.split(LesConst.OBJECT_SP);
							// Entries are separated by LesConst.OBJECT_SP; with a single stored
							// address there is nothing to choose between, so only two or more
							// entries, e.g. a string that splits into length 2, make the entry
							// visible.
							if(1 < delAddrs.length) { 
								// display the entry to choose among existing addresses
								pickDeliveryAddrView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();						
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		pickDeliAddrHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// release loadingDialog
				if(null != loadingDialog) {
					// Cancelled before parsing so the dialog goes away on success and failure
					// alike. pullDeliveryAddr assigns loadingDialog on the main thread before
					// returning, so it is set by the time this message is handled.
					loadingDialog.cancel();
				}
				
				try {
					int code = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == code) {
						// Sets both the picked ids and the inherited ids used by validation, and
						// redraws all three location lists from the same reply.
						setPickedSpinnerOptions(data);
						String delAddrInfo = data.getString("del_addr");
						if(!Utils.isNullOrEmpty(delAddrInfo)) {
							// update addr container
							String[] addrParams = delAddrInfo.split(LesConst.VALUE_SP);
							
							// Fields by position: 0 id, 1 receiver name, 2 phone, 3 detail text,
							// the texts UTF-8 encoded. Taking the loaded id into deliveryAddressId
							// means a later save reuses this address instead of posting.
							deliveryAddressId = Utils.toLongValue(addrParams[0]);
							receiverNameView.setText(Utils.decodeUTF8(addrParams[1]));
							receiverPhoneView.setText(Utils.decodeUTF8(addrParams[2]));
							deliveryAddrDetailView.setText(Utils.decodeUTF8(addrParams[3]));
						}
					} else {
						Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();						
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The dialog is created on the main thread right after the thread starts, so
					// it exists when this runs; the isShowing check skips one the user already
					// dismissed.
					if(null != progressDialog && progressDialog.isShowing()) {
						progressDialog.cancel();
					}

					Bundle data = msg.getData();
					if(LesConst.YES == msg.what) {
						// Success path: the saved id goes to FillOrderActivity and this screen
						// finishes, so it is not left on the back stack.
						long addressId = Utils.toLongValue(data.getString("addressId"));
						addrSaved(addressId);
						SetOrderAddressActivity.this.finish();
					} else {
						// login is required
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							// A non-empty LOGGED_IN value marks a failure caused by a missing
							// session; the login popup replaces the error toast.
							popupLoginWindow(null);
							return;
						}

						// process errors from client side or from server side
						String errorMsg = data.getString(LesConst.ERROR_500);
						// Any other failure shows the server's message when there is one,
						// otherwise a connection toast.
						if(!Utils.isNullOrEmpty(errorMsg)) {
							Toast.makeText(SetOrderAddressActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch(Exception e) {
					Toast.makeText(SetOrderAddressActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The saved-address list is fetched in every case, and it only decides whether the pick
		// entry appears. An existing address brings its own location lists in its reply, so the
		// province request is needed only for a new address.
		pullDeliveryAddrs();
		if(0 < deliveryAddressId) {
			pullDeliveryAddr("" + deliveryAddressId);
		} else {
			// initialize the provinces list
			initProvinces();
		}
	}
	
	/**
	 * Builds the chooser popup from delAddrsInfo with one row per entry, each holding a toggle
	 * tagged with the address id. Entry fields by position are 0 id, 1 name, 2 phone, 3 province,
	 * 4 city, 5 county, 6 detail, all UTF-8 encoded.
	 */
	private void parseDelivAddrsData(String delAddrsInfo) {
		String[] delAddrs = delAddrsInfo.split(LesConst.OBJECT_SP);
		LayoutInflater inflater = LayoutInflater.from(context);
		// initialize the popup box
		LinearLayout addrListDialog = (LinearLayout)inflater.inflate(R.layout.popup_inner_box, null);
		((TextView)addrListDialog.findViewById(R.id.popupTitle)).setText(this.getResources().getString(R.string.order_addr_used));
		((LinearLayout)addrListDialog.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delAddrsDialogView.cancel();
					}
				});
		LinearLayout contentView = (LinearLayout)addrListDialog.findViewById(R.id.popupList);
		
		for(String delAddr: delAddrs) {
			String[] delAddrParams = delAddr.split(LesConst.VALUE_SP);
			View layout = inflater.inflate(R.layout.delivery_addr_item, null);

			ToggleButton deliveryAddrChk = (ToggleButton)layout.findViewById(R.id.deliveryAddrChk);
			deliveryAddrChk.setTag(delAddrParams[0]);
			deliveryAddrChk.setOnCheckedChangeListener(toggleListener);
			
			// receiver name
			TextView receiverName = (TextView)layout.findViewById(R.id.receiverName);
			// Text is appended to what each layout view already holds, so labels defined in the
			// layout stay as prefixes.
			receiverName.setText(receiverName.getText() + Utils.decodeUTF8(delAddrParams[1]));

			// receiver phone
			TextView receiverPhone = (TextView)layout.findViewById(R.id.receiverPhone);
			receiverPhone.setText(receiverPhone.getText() + Utils.decodeUTF8(delAddrParams[2]));
			
			// location information
			String locInfo = Utils.decodeUTF8(delAddrParams[3]);
			String cityInfo = Utils.decodeUTF8(delAddrParams[4]);
			// The location line joins province, city, county and detail, skipping the city when it
			// equals the province text and skipping empty county or detail; e.g. province "A",
			// city "A", county "B", detail "C" gives "ABC", while city "D" would give "ADBC".
			if(!locInfo.equals(cityInfo)) locInfo += cityInfo; 
			String countyInfo = Utils.decodeUTF8(delAddrParams[5]);
			if(!Utils.isNullOrEmpty(countyInfo)) locInfo += countyInfo;
			String detailInfo = Utils.decodeUTF8(delAddrParams[6]);
			if(!Utils.isNullOrEmpty(detailInfo)) locInfo += detailInfo;
			TextView locInfoView = (TextView)layout.findViewById(R.id.locInfo);
			locInfoView.setText(locInfoView.getText() + locInfo);

			contentView.addView(layout); // add the addr. info
		}
		
		// now show it
		delAddrsDialogView = new CommonDialog(context, addrListDialog);
		delAddrsDialogView.show();
	}
	
	/**
	 * Fetches the cities of a province off the main thread and hands the reply to cityLocHandler.
	 * If the request throws, the stack trace is printed and no message is sent, so no toast
	 * appears and the city list stays as it was.
	 */
	private void pullCities(String provId) {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCitiesWS ws = new GlobalCitiesWS();
					String result = ws.request(context, Utils.toLongValue(provId));
					
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					cityLocHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same pattern as pullCities, for the counties of a city, delivered to countyLocHandler.
	 */
	private void pullCounties(String cityId) {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalCountiesWS ws = new GlobalCountiesWS();
					String result = ws.request(context, cityId);

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					countyLocHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	// functions of recipient location searching
	private void pullDeliveryAddrs() {
		// Requests the user's saved addresses with no argument; the reply goes to
		// deliAddrOptionsHandler.
		new Thread() {
			@Override
			public void run() {
				try {
					ShowUserDeliveryAddrWS ws = new ShowUserDeliveryAddrWS();
					String data = ws.request(context, null);
					
					Message msg = new Message();
					MsgWrapper.wrap(data, msg);
					deliAddrOptionsHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Loads one saved address by id and shows a loading dialog that pickDeliAddrHandler cancels;
	 * called from onCreate and from the chooser's toggle listener.
	 */
	private void pullDeliveryAddr(String deliveryAddrId) {
		new Thread() {
			@Override
			public void run() {
				try {
					ShowDeliveryAddrWS ws = new ShowDeliveryAddrWS();
					String result = ws.request(context, deliveryAddrId);					

					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					pickDeliAddrHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		// loading dialog
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * Reads the same reply keys as setPickedSpinnerOptions but leaves the inherited ids untouched.
	 */
	private void setSpinnerOptions(Bundle data) {
		provIdPicked = data.getString("prov_sel");
		cityIdPicked = data.getString("city_sel");
		countyIdPicked = data.getString("county_sel");
		
		provsInfo = data.getString("prov_info");
		parsePickedLocData("prov", provsInfo, provIdPicked);
		
		citiesInfo = data.getString("cities_info");
		parsePickedLocData("city", citiesInfo, cityIdPicked);
		
		countiesInfo = data.getString("counties_info");
		parsePickedLocData("county", countiesInfo, countyIdPicked);
	}
	
	/**
	 * Reply keys "prov_sel", "city_sel" and "county_sel" hold the chosen ids, and "prov_info",
	 * "cities_info" and "counties_info" the lists. Copying the ids into provId, cityId and
	 * countyId is what lets the save validation pass after an address is loaded.
	 */
	private void setPickedSpinnerOptions(Bundle data) {
		provIdPicked = data.getString("prov_sel");
		cityIdPicked = data.getString("city_sel");
		countyIdPicked = data.getString("county_sel");
		
		provId = provIdPicked;
		cityId = cityIdPicked;
		countyId = countyIdPicked;
		
		provsInfo = data.getString("prov_info");
		parsePickedLocData("prov", provsInfo, provIdPicked);
		
		citiesInfo = data.getString("cities_info");
		parsePickedLocData("city", citiesInfo, cityIdPicked);
		
		countiesInfo = data.getString("counties_info");
		parsePickedLocData("county", countiesInfo, countyIdPicked);
	}
	
	/**
	 * Posts postData on a background thread and shows a saving dialog that postHandler cancels;
	 * pushData fills the same Message the thread then sends, so one message carries either the
	 * wrapped service reply or nothing.
	 */
	private void save() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pushData(msg);
				postHandler.sendMessage(msg);
			}
		}.start();
		
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	/**
	 * Both ids travel as strings: a null proId becomes the text "null", and addrId is written in
	 * decimal, e.g. 42 becomes "42".
	 */
	private void addrSaved(long addrId) {
		Bundle params = new Bundle();
		params.putString("pro_id", "" + proId);
		params.putString("addr_id", "" + addrId);
		Intent intent = new Intent(this, FillOrderActivity.class);
		intent.putExtras(params);
		this.startActivity(intent);
	}
	
	/**
	 * Copies postData into the map sent by SaveAddressWS, with the county id under "district_id".
	 * If the request or wrapping throws, msg keeps its default what and empty data, so postHandler
	 * finds neither an addressId nor an error text.
	 */
	private void pushData(Message msg) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("city_id", postData.getString("city_id"));
		data.put("district_id", postData.getString("district_id"));
		data.put("consignee", postData.getString("consignee"));
		data.put("phone", postData.getString("phone"));
		data.put("address", postData.getString("address"));
		data.put("address_id", postData.getString("address_id"));
		SaveAddressWS ws = new SaveAddressWS();
		
		try {
			String result = ws.request(context, data);
			MsgWrapper.wrap(result, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the full province list for a new address; the reply goes to provInitHandler.
	 */
	private void initProvinces() {
		new Thread() {
			@Override
			public void run() {
				try {
					GlobalProvincesWS ws = new GlobalProvincesWS();
					String result = ws.request(context, null);
					
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					provInitHandler.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * These override callbacks copy the inherited name into the matching field and the inherited
	 * id into the matching *Picked field.
	 */
	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		provIdPicked = provId;
	}

	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}
	
	/**
	 * Clearing empties the field and nulls the picked id, leaving the inherited cityId as it is.
	 */
	@Override
	protected void clearCityData() {
		bizCityInpView.setText("");
		cityIdPicked = null;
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
	}
	
	/**
	 * Only the detail text is cleared; receiver name and phone are kept.
	 */
	@Override
	protected void clearAddressData() {
		deliveryAddrDetailView.setText("");		
	}
	
	/**
	 * Raw saved-address list from deliAddrOptionsHandler; null until that reply succeeds.
	 */
	String delAddrsInfo = null;
	/**
	 * Handles every clickable view on the screen, told apart by view id.
	 */
	private android.view.View.OnClickListener activityListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View targetView) {
			if(R.id.backBtn == targetView.getId()) {
				back();
			} else if(R.id.saveBtn == targetView.getId()) {
				// form validations
				String receiverName = receiverNameView.getText().toString().trim();
				// Checks run in form order and stop at the first gap, focusing that field;
				// province and city are checked through the inherited ids, and the county isn't
				// required.
				if("".equals(receiverName)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写收货人姓名", Toast.LENGTH_SHORT).show();
					receiverNameView.requestFocus();
					return;
				}
				
				String receiverPhone = receiverPhoneView.getText().toString().trim();
				if("".equals(receiverPhone)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写联系电话", Toast.LENGTH_SHORT).show();
					receiverPhoneView.requestFocus();
					return;
				}
				if(Utils.isNullOrEmpty(provId)) {
					Toast.makeText(SetOrderAddressActivity.this, "请选择省份", Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
					return;
				}
				if(Utils.isNullOrEmpty(cityId)) {
					Toast.makeText(SetOrderAddressActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
					bizCityInpView.requestFocus();
					return;
				}
				String deliveryAddrDetail = deliveryAddrDetailView.getText().toString().trim();
				if("".equals(deliveryAddrDetail)) {
					Toast.makeText(SetOrderAddressActivity.this, "请填写详细地址", Toast.LENGTH_SHORT).show();
					deliveryAddrDetailView.requestFocus();
					return;
				}
				
				// With an existing address nothing is posted and the id goes straight to
				// FillOrderActivity. In the else branch deliveryAddressId is 0, so "address_id" is
				// always posted as "0".
				if(0 != deliveryAddressId) {
					// an existing address is used without posting
					addrSaved(deliveryAddressId);
				} else {
					// prepare posting data
					postData.putString("city_id", cityId);
					postData.putString("district_id", countyId);
					postData.putString("consignee", receiverName);
					postData.putString("phone", receiverPhone);
					postData.putString("address", deliveryAddrDetail);
					postData.putString("address_id", "" + deliveryAddressId);
					save();
				}
			} else if(R.id.pickDeliveryAddr == targetView.getId()) {
				// Reopening reuses the dialog and unchecks every toggle; the check listener fires
				// only on a change, so a toggle left checked from the last pick couldn't pick the
				// same address again. Unchecking fires it with false, which it ignores.
				if(null != delAddrsDialogView) {
					delAddrsDialogView.show();
					// deselect 
					LinearLayout addrs = (LinearLayout)delAddrsDialogView.findViewById(R.id.popupList);
					int count = addrs.getChildCount();
					for(int i = 0; i < count; i++) {
						ToggleButton deliveryAddrChk = (ToggleButton)addrs.getChildAt(i).findViewById(R.id.deliveryAddrChk);
						deliveryAddrChk.setChecked(false);
					}
					return;
				}
				
				parseDelivAddrsData(delAddrsInfo);
			} else if(R.id.bizProvInp == targetView.getId() || R.id.bizProvInpPicker == targetView.getId()) {
				// The tag "prov" set in onCreate tells parseLocsData which list to draw.
				String spinnerType = (String)targetView.getTag();
				// Without a loaded province list there is nothing to show, so a retry toast is
				// shown instead.
				if(Utils.isNullOrEmpty(provsInfo)) {
					Toast.makeText(SetOrderAddressActivity.this, "找不到可用的省份，请稍后重试", Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
					return;
				}
				parseLocsData(spinnerType, provsInfo, provId);
			} else if(R.id.bizCityInp == targetView.getId() || R.id.bizCityInpPicker == targetView.getId()) {
				// Cities and counties are fetched anew on every tap, keyed by the inherited provId
				// and cityId.
				pullCities(provId);
			} else if(R.id.bizCountyInp == targetView.getId() || R.id.bizCountyInpPicker == targetView.getId()) {
				pullCounties(cityId);
			} else if(R.id.addNew == targetView.getId()) {					
				Bundle params = new Bundle();
				params.putString("pro_id", proId + "");
				// Restarts this screen with only the product id, so it opens as an empty form for
				// a new address.
				Intent intent = new Intent(SetOrderAddressActivity.this, SetOrderAddressActivity.class);
				intent.putExtras(params);
				startActivity(intent);
			}
		}
	};
	
	private android.widget.CompoundButton.OnCheckedChangeListener toggleListener = new android.widget.CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton chk, boolean checked) {
			// Only a check acts: it closes the chooser and loads the address whose id is the
			// button's tag, which fills the form and sets deliveryAddressId.
			if(checked) {
				delAddrsDialogView.cancel();
				// pull address data
				String addid = chk.getTag().toString();
				pullDeliveryAddr(addid);
			}
		}
	};
}
