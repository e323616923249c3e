/*
 * Loads the signed-in user's profile on a worker thread, fills an edit form with it, and posts the
 * edited fields back to a web service. onCreate binds the views and starts PullThread; respHandler
 * hands the reply to showBody, which splits one delimited record into the fields. showBody then
 * starts the province and city list requests, whose handlers pass the lists to the inherited
 * parsePickedLocData. Picker taps go through parseLocsData, and the base class reports choices
 * back through setProvinceData, setCityData and clearCityData. save() sends the inherited provId
 * and cityId together with the text fields, and postHandler closes the screen on success.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.GlobalCitiesWS;
import com.lanvavio.sh.webservice.endpoint.GlobalProvincesWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowProfileInfoWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateProfileInfoWS;

import java.util.HashMap;
import java.util.Map;

public class ProfileSettingsActivity extends ActivityBase {

	/**
	 * Held so the worker threads can pass an activity context to the web service calls.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;

	private TextView saveBtnView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private EditText bizProvInpView;
	private ImageView bizProvInpPickerView;
	private EditText bizCityInpView;
	private ImageView bizCityInpPickerView;

	private EditText firstNameView;
	private EditText lastNameView;
	private TextView maleView;
	private TextView femaleView;
	private TextView othersView;
	private EditText birthdayView;

	private EditText emailView;
	private EditText phoneView;
	private EditText weixinView;
	private EditText qqView;
	private EditText weiboView;

	/**
	 * Raw province list text from the last successful province request; it stays null until
	 * provInitHandler receives one, and the province picker refuses to open while it is null or
	 * empty.
	 */
	private String provsInfo = null;
	/**
	 * Copy of provId made by setProvinceData; the save request reads provId, not this.
	 */
	private String provIdPicked = null;

	/**
	 * Raw city list text, replaced by both the initial city load and every city picker tap.
	 */
	private String citiesInfo = null;
	private String cityIdPicked = null;

	/**
	 * Stays LesConst.NONE until showBody reads a stored value or one of the three gender options
	 * is tapped.
	 */
	private int gender = LesConst.NONE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_settings);
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		bizProvInpView = (EditText) findViewById(R.id.bizProvInp);
		// Not focusable, so a tap fires the click listener instead of opening the keyboard; the
		// "prov" tag is passed as the field name to parseLocsData.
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

		firstNameView = (EditText) findViewById(R.id.firstName);
		lastNameView = (EditText) findViewById(R.id.lastName);
		maleView = (TextView) findViewById(R.id.male);
		maleView.setOnClickListener(activityListener);
		femaleView = (TextView) findViewById(R.id.female);
		femaleView.setOnClickListener(activityListener);
		othersView = (TextView) findViewById(R.id.others);
		othersView.setOnClickListener(activityListener);
		birthdayView = (EditText) findViewById(R.id.birthday);
		birthdayView.setOnClickListener(activityListener);

		emailView = (EditText) findViewById(R.id.email);
		phoneView = (EditText) findViewById(R.id.phone);
		weixinView = (EditText) findViewById(R.id.weixin);
		qqView = (EditText) findViewById(R.id.qq);
		weiboView = (EditText) findViewById(R.id.weibo);

		// Checks a failed reply in a fixed order: a LOGGED_IN value opens the login popup, then a
		// 404 text or a 500 text is toasted, and only when none is set does the connection-failure
		// box appear. Any exception, such as a short record in showBody, shows the data-unloaded
		// box instead.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						showBody(data);
					} else {
						String isLogin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogin)) {
							popupLoginWindow(null);
							return;
						}
						String error404 = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(ProfileSettingsActivity.this,
									error404, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(ProfileSettingsActivity.this,
									error500, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// The profile pull starts here, before the province, city and save handlers below are
		// assigned.
		new PullThread().start();

		provInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						provsInfo = data
								.getString("provinces");
						// Uses the province id that showBody read from the stored profile, not a
						// picked one.
						parsePickedLocData("prov", provsInfo, provId);
					} else
						Toast.makeText(
								ProfileSettingsActivity.this,
								getResources().getString(
										R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(
							ProfileSettingsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		cityInitHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						citiesInfo = data.getString("cities");
						parsePickedLocData("city", citiesInfo, cityId);
					} else
						Toast.makeText(
								ProfileSettingsActivity.this,
								getResources().getString(
										R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(
							ProfileSettingsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		// Unlike cityInitHandler, this serves picker taps, so it calls parseLocsData with the
		// user's picked city id.
		cityLocHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						citiesInfo = data.getString("cities");
						parseLocsData("city", citiesInfo, cityIdPicked);
					} else
						Toast.makeText(
								ProfileSettingsActivity.this,
								getResources().getString(
										R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(
							ProfileSettingsActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();

				}
			}

		};

		// On success, copies the phone field into AppConst.userState before finishing. It has no
		// 404 branch; any failure without a login flag or 500 text shows the connection message.
		postHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle data = msg.getData();
					if (msg.what == LesConst.YES) {
						Toast.makeText(
								ProfileSettingsActivity.this,
								getResources().getString(R.string.DATA_SAVED),
								Toast.LENGTH_SHORT).show();
						String userPhone = phoneView.getText().toString()
								.trim();
						AppConst.userState.setUserPhone(userPhone);
						finish();
					} else {
						String isLogin = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLogin)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(ProfileSettingsActivity.this,
									error500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(
								ProfileSettingsActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ProfileSettingsActivity.this,
							getResources().getString(
									R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}

		};
	}

	/**
	 * Dispatches on the clicked view's id; every branch returns, so one tap triggers at most one
	 * action.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
				return;
			}

			// Greys out all three options and then reds out the tapped one, so only one looks
			// selected.
			if (R.id.male == v.getId() ||
					R.id.female == v.getId() ||
					R.id.others == v.getId()) {
				maleView.setTextColor(getResources().getColor(R.color.middle_grey));
				femaleView.setTextColor(getResources().getColor(R.color.middle_grey));
				othersView.setTextColor(getResources().getColor(R.color.middle_grey));
				((TextView) v).setTextColor(getResources().getColor(R.color.mred));
				// The gender code comes from the tapped view's tag, so each option's tag must hold
				// the matching LesConst value.
				gender = Utils.toIntValue(v.getTag());
				return;
			}

			if (R.id.bizProvInp == v.getId() ||
					R.id.bizProvInpPicker == v.getId()) {
				String field = (String) v.getTag();
				// The province list arrives asynchronously after the profile, so a tap before it
				// loads, or after it failed, only shows a toast.
				if (Utils.isNullOrEmpty(provsInfo)) {
					Toast.makeText(ProfileSettingsActivity.this, "找不到可用的省份",
							Toast.LENGTH_SHORT).show();
					bizProvInpView.requestFocus();
					return;
				}
				parseLocsData(field, provsInfo, provId);
				return;
			}

			if (R.id.bizCityInp == v.getId() ||
					R.id.bizCityInpPicker == v.getId()) {
				// Every tap on the city field fetches the city list again for the current provId;
				// the reply goes to cityLocHandler.
				pullCities(provId);
				return;
			}

			if (R.id.saveBtn == v.getId()) {
				save();
				return;
			}

			if (R.id.refreshBtn == v.getId()) {
				// Starts a fresh instance of this screen to reload. The current instance is
				// finished.
				Intent intent = new Intent(ProfileSettingsActivity.this,
						ProfileSettingsActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		}
	};

	/**
	 * Sends the message even when pullData threw, in which case the message holds only what
	 * MsgWrapper set before the failure, or nothing.
	 */
	class PullThread extends Thread {

		@Override
		public void run() {
			// pull data
			Message msg = new Message();

			pullData(msg);

			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Exceptions are printed and swallowed; respHandler still receives the message.
	 */
	private void pullData(Message msg) {
		try {
			String resp = new ShowProfileInfoWS().request(context);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads fixed positions in the record: 1 email, 2 first name, 3 last name, 4 gender, 5
	 * birthday, 6 phone, 8 province id, 9 city id, 11 weixin, 12 weibo, 13 qq. Positions 0, 7 and
	 * 10 are skipped.
	 */
	private void showBody(Bundle data) {
		String userInfo = data.getString("user_info");
		if (Utils.isNullOrEmpty(userInfo)) {
			loadFailedTextView.setText(getResources().getString(
					R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(View.VISIBLE);
			return;
		}

		// String.split treats the separator as a regex and drops trailing empty pieces, so a
		// record whose last fields are blank yields fewer than 14 elements. The index reads below
		// then throw, and respHandler's catch shows the data-unloaded box.
		String[] userInfoFields = userInfo.split(LesConst.VALUE_SP);

		// Only email and the two name fields go through decodeUTF8; the other fields are used as
		// they arrive, trimmed. Email is set even when empty, while the other fields keep their
		// layout text when blank.
		String email = Utils.decodeUTF8(userInfoFields[1]);
		emailView.setText(email);

		String firstName = Utils.decodeUTF8(userInfoFields[2]).trim();
		if (!Utils.isNullOrEmpty(firstName))
			firstNameView.setText(firstName);
		String lastName = Utils.decodeUTF8(userInfoFields[3]).trim();
		if (!Utils.isNullOrEmpty(lastName))
			lastNameView.setText(lastName);
		gender = Utils.toIntValue(userInfoFields[4]);
		if (gender == LesConst.MALE)
			maleView.setTextColor(getResources().getColor(R.color.mred));
		else if (gender == LesConst.FEMALE)
			femaleView.setTextColor(getResources().getColor(R.color.mred));
		else if (gender == LesConst.OTHERS)
			othersView.setTextColor(getResources().getColor(R.color.mred));
		String birthday = userInfoFields[5].trim();
		if (!Utils.isNullOrEmpty(birthday))
			birthdayView.setText(birthday);
		String phone = userInfoFields[6].trim();
		if (!Utils.isNullOrEmpty(phone))
			phoneView.setText(phone);
		String weixin = userInfoFields[11].trim();
		if (!Utils.isNullOrEmpty(weixin))
			weixinView.setText(weixin);
		String weibo = userInfoFields[12].trim();
		if (!Utils.isNullOrEmpty(weibo))
			weiboView.setText(weibo);
		String qq = userInfoFields[13].trim();
		if (!Utils.isNullOrEmpty(qq))
			qqView.setText(qq);
		// Stored in the inherited fields, which the location handlers and save() read later.
		provId = userInfoFields[8].trim();
		cityId = userInfoFields[9].trim();
		
		// The province list is always requested; cities are requested only when a stored province
		// id exists.
		initProvinces();
		if (!Utils.isNullOrEmpty(provId))
			initCities(provId);
	}

	/**
	 * On an exception nothing is sent, so provInitHandler never runs and provsInfo stays null.
	 */
	private void initProvinces() {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = new GlobalProvincesWS().request(context, null);
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					provInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Same request as pullCities, but the reply goes to cityInitHandler, which matches it against
	 * the stored cityId.
	 */
	private void initCities(String provId) {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = new GlobalCitiesWS().request(context, Utils.toLongValue(provId));
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					cityInitHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The provId parameter shadows the inherited field, and the reply goes to cityLocHandler for
	 * the picker.
	 */
	private void pullCities(String provId) {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = new GlobalCitiesWS().request(context, Utils.toLongValue(provId));
					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);
					cityLocHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Reads every text field at the moment of the tap, so the request carries what was on screen
	 * then; no field is validated here.
	 */
	private void save() {
		String firstName = firstNameView.getText().toString().trim();
		String lastName = lastNameView.getText().toString().trim();

		String email = emailView.getText().toString().trim();
		String phone = phoneView.getText().toString().trim();
		String weixin = weixinView.getText().toString().trim();
		String qq = qqView.getText().toString().trim();
		String weibo = weiboView.getText().toString().trim();

		// A null or empty id is sent as "" so no map value is null; for example, a profile with no
		// province sends prov="".
		String prov = "";
		if (!Utils.isNullOrEmpty(provId)) {
			prov = provId;
		}
		String city = "";
		if (!Utils.isNullOrEmpty(cityId)) {
			city = cityId;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("first_name", firstName);
		params.put("last_name", lastName);
		params.put("gender", gender + "");
		params.put("email", email);
		params.put("phone", phone);
		params.put("weixin", weixin);
		params.put("qq", qq);
		params.put("weibo", weibo);
		params.put("prov", prov);
		params.put("city", city);

		// The worker thread prepares a Looper, quits it, and only then calls loop(), so loop()
		// returns at once and the thread ends after the message is sent.
		new Thread() {
			public void run() {

				Looper.prepare();
				Message msg = new Message();
				pushData(msg, params);
				// Sent whether or not pushData succeeded; postHandler sorts the result by
				// msg.what.
				postHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();

			}
		}.start();
	}

	/**
	 * Exceptions are printed and swallowed, leaving msg as MsgWrapper left it.
	 */
	private void pushData(Message msg, Map<String, String> params) {
		try {
			String resp = new UpdateProfileInfoWS().request(context, params);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All five are assigned in onCreate and are used to get results from the worker threads back
	 * to the view code.
	 */
	private Handler respHandler;
	private Handler provInitHandler;
	private Handler cityInitHandler;
	private Handler cityLocHandler;
	private Handler postHandler;

	/**
	 * Shows the inherited provName and mirrors the inherited provId into provIdPicked.
	 */
	@Override
	protected void setProvinceData() {
		bizProvInpView.setText(provName);
		provIdPicked = provId;
	}

	/**
	 * Shows the inherited cityName and mirrors the inherited cityId into cityIdPicked, the value
	 * the city picker passes back to parseLocsData.
	 */
	@Override
	protected void setCityData() {
		bizCityInpView.setText(cityName);
		cityIdPicked = cityId;
	}

	/**
	 * Empties the city field and the picked id and keeps the field non-focusable; the inherited
	 * cityId is left as it is, so save() still sends it.
	 */
	@Override
	protected void clearCityData() {
		bizCityInpView.setText("");
		cityIdPicked = null;
		bizCityInpView.clearFocus();
		bizCityInpView.setFocusable(false);
	}
}
