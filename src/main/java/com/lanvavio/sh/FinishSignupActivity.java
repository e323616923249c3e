/*
 * Collects profile details after signup and submits them together with the users to connect to.
 * onCreate reads user_id, then starts PullThread, which calls ShowUserConnectionsWS with
 * LesConst.TOP_5 and passes the wrapped reply to respHandler. respHandler hides the loading box
 * and then either fills the user list and shows the finish button and scroll box, or shows the
 * failure box. finishSignup checks gender and profession and joins the tags of ticked user and
 * circle checkboxes into comma lists. It posts them through FinishSignupWS on a worker thread and
 * opens a progress dialog; postHandler closes the dialog and then opens TabMainActivity or shows
 * an error.
 */
package com.lanvavio.sh;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.FinishSignupWS;
import com.lanvavio.sh.webservice.endpoint.ShowUserConnectionsWS;

import java.util.ArrayList;
import java.util.List;

/**
 * 完善信息
 */
public class FinishSignupActivity extends ActivityBase {
	private final Context context = this;
	
	/**
	 * Comes from the user_id extra; it goes to both web services and is forwarded to
	 * TabMainActivity and to the reload on retry.
	 */
	private String userId;
	
	private ImageView backBtnView;
	
	private Button finishBtnView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private Handler respHandler;
	private Handler postHandler;
	
	/**
	 * Created in finishSignup after the worker thread starts and dismissed first thing in
	 * postHandler.
	 */
	public ProgressDialog progressDialog;
	
	private ScrollView scrollBoxView;
	
	private RadioButton genderMaleView;
	private RadioButton genderFemaleView;
	
	private EditText professionsInpView;
	
	private RelativeLayout professionsPickerView;
	
	private LinearLayout noUsersWrapperView;
	private LinearLayout usersWrapperView;
	
	/**
	 * One entry per listed user; each box's tag holds that user's id, which finishSignup reads
	 * back.
	 */
	List<CheckBox> userChks = new ArrayList<CheckBox>();

	/**
	 * finishSignup reads these the same way as userChks, taking each checked box's tag as a circle
	 * type.
	 */
	List<CheckBox> circleChks = new ArrayList<CheckBox>();
	
	/**
	 * Passed as both width and height to loadZoomedImage, so user photos are loaded as 60 by 60
	 * squares.
	 */
	private final int PHOTO_WIDTH = 60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_signup);
		
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getStringExtra("user_id");
		}
		
		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishBtnView = findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = findViewById(R.id.loadFailedBox);
		loadFailedTextView = findViewById(R.id.loadFailedText);
		refreshBtnView = findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		scrollBoxView = findViewById(R.id.scrollBox);
		
		genderMaleView = findViewById(R.id.genderMale);
		genderFemaleView = findViewById(R.id.genderFemale);
		
		professionsInpView = findViewById(R.id.professionsInp);
		
		professionsPickerView = findViewById(R.id.professionsPicker);
		professionsPickerView.setOnClickListener(activityListener);
		
		noUsersWrapperView = findViewById(R.id.noUsersWrapper);
		usersWrapperView = findViewById(R.id.usersWrapper);
		
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden before anything else, so it disappears on success,
					// on failure and when an exception is caught.
					dataLoadingBoxView.setVisibility(View.GONE);
					
					Bundle bundle = msg.getData();
					
					if (msg.what == LesConst.YES) {//拉取数据成功
						finishBtnView.setVisibility(View.VISIBLE);
						
						String userList = bundle.getString("user_list");
						// Only null counts as having no users; any non-null string, including an
						// empty one, goes to listInterestUsers.
						if (null == userList) {
							noUsersWrapperView.setVisibility(View.VISIBLE);
						} else {
							listInterestUsers(userList);
						}
						
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {//拉取数据失败
						loadFailedBoxView.setVisibility(View.VISIBLE);
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
					}
				} catch (Exception e) {
					// Parsing errors land here, such as a user entry with fewer than five fields,
					// and show DATA_UNLOADED instead of the connection message.
					loadFailedBoxView.setVisibility(View.VISIBLE);
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
				}
			}
		};
		// The thread is started only after respHandler is assigned, because its run method sends
		// to that field.
		new PullThread().start();
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Closes the dialog that finishSignup opened before either branch runs.
					progressDialog.dismiss();
					if (msg.what == LesConst.YES) {
						Bundle bundle = new Bundle();
			        	bundle.putString("user_id", userId);
						Intent intent = new Intent(FinishSignupActivity.this, TabMainActivity.class);
						intent.putExtras(bundle);
						
						startActivity(intent);
					} else {
						String error = msg.getData().getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(FinishSignupActivity.this, error, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FinishSignupActivity.this,
									getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(FinishSignupActivity.this,
						getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {//返回
				back();
			} else if (R.id.finishBtn == v.getId()) {//完成设置
				finishSignup();
			} else if (R.id.refreshBtn == v.getId()) {//重试加载数据
				// Retry starts a new instance of this activity with the same user_id, so its
				// onCreate runs a fresh PullThread; this instance is not finished here.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				
				Intent intent = new Intent(FinishSignupActivity.this, FinishSignupActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	class PullThread extends Thread {
		public void run(){
			// The message is sent even when pullData caught an exception, so respHandler always
			// gets a reply and clears the loading box.
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}
	
	private void pullData(Message message) {
		try {
			ShowUserConnectionsWS s = new ShowUserConnectionsWS();
			String json = s.request(context, userId, LesConst.TOP_5);
			MsgWrapper.wrap(json, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 用户列出可能感兴趣的用户
	 * 字段：用户id、用户名称、用户头像、职业、是否已关注
	 */
	private void listInterestUsers(String s) {
		// Entries are split on LesConst.OBJECT_SP and their fields on LesConst.VALUE_SP. The
		// fields are read by position: 0 is the id, 1 the UTF-8 encoded name, 2 the photo path, 3
		// the profession and 4 the availability flag. For example, a photo field a.png loads
		// LesConst.WEBSITE_ROOT + "a.png".
		String[] arr1 = s.split(LesConst.OBJECT_SP);//不同用户
		
		for (int i = 0; i < arr1.length; i++) {
			String[] arr2 = arr1[i].split(LesConst.VALUE_SP);//用户的属性值
			
			// Each user gets a newly inflated user_conn_col row, and only the item slot with
			// suffix 1 in it is filled.
			LinearLayout userBoxView = (LinearLayout) View.inflate(context, R.layout.user_conn_col, null);
			FrameLayout userItemBoxView = userBoxView.findViewById(R.id.userItemBox1);
			ImageView userPhotoView = userItemBoxView.findViewById(R.id.userPhoto1);
			TextView userNameView = userItemBoxView.findViewById(R.id.userName1);
			TextView professionsView = userItemBoxView.findViewById(R.id.interest1);
			CheckBox checkBoxView = userItemBoxView.findViewById(R.id.checkBox1);
			
			String colUserId = arr2[0];
			userNameView.setText(Utils.decodeUTF8(arr2[1]));
			String photoName = arr2[2];
			loadZoomedImage(userPhotoView, LesConst.WEBSITE_ROOT + photoName, PHOTO_WIDTH, PHOTO_WIDTH);
			professionsView.setText(Utils.decodeUTF8(arr2[3]).trim());
			int available = Utils.toIntValue(arr2[4]);
			// Every box starts ticked. When the flag equals LesConst.YES the box is made
			// unclickable, so that user stays ticked and is always submitted.
			checkBoxView.setChecked(true);
			if (available == LesConst.YES) {
				checkBoxView.setClickable(false);
			}
			// The tag is the only link between a checkbox and its user id when finishSignup builds
			// the list.
			checkBoxView.setTag(colUserId);
			userChks.add(checkBoxView);
			
			usersWrapperView.addView(userBoxView);
		}
	}
	
	//最终提交
	private void finishSignup() {
		//性别
		int gender = -1;
		// Male maps to LesConst.NO and female to LesConst.YES, while -1 means neither is checked.
		// The female check runs second, so it wins if both report checked.
		if (genderMaleView.isChecked()) {
			gender = LesConst.NO;
		}
		if (genderFemaleView.isChecked()) {
			gender = LesConst.YES;
		}

		if (gender == -1) {
			Toast.makeText(this, "请选择性别", Toast.LENGTH_LONG).show();
			genderMaleView.requestFocus();
			return ;
		}
		// The code is sent as text, for example the value of LesConst.YES for female.
		final String genderTemp = "" + gender;

		//职业
		final String professionsText = professionsInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(professionsText)) {
			Toast.makeText(this, "请填写职业", Toast.LENGTH_SHORT).show();
			professionsInpView.requestFocus();
			return ;
		}
		// The 2000-character limit applies to the trimmed text.
		if (professionsText.length() > 2000) {
			Toast.makeText(this,
				"职业太多，请精简至 2000 字符", Toast.LENGTH_SHORT).show();
			professionsInpView.requestFocus();
			return ;
		}
		
		// Each id is added with a leading comma and the first character is removed afterwards. For
		// example, ticked ids 3 and 7 give ",3,7" and then "3,7"; no ticked boxes leaves an empty
		// string.
		StringBuffer connUsersBuf = new StringBuffer();
		for (CheckBox checkBoxView : userChks) {
			if (checkBoxView.isChecked()) {
				connUsersBuf.append(",");
				// Tags for userChks are always set in listInterestUsers, so the id string comes
				// from the server data.
				String checkBoxUserId = "" + checkBoxView.getTag();
				connUsersBuf.append(checkBoxUserId);
			}
		}
		if (connUsersBuf.length() > 0) {
			connUsersBuf.deleteCharAt(0);
		}
		
		StringBuffer connCirclesBuf = new StringBuffer();
		for (CheckBox checkBoxView : circleChks) {
			if (checkBoxView.isChecked()) {
				connCirclesBuf.append(",");
				String checkBoxCircleType = "" + checkBoxView.getTag();
				connCirclesBuf.append(checkBoxCircleType);
			}
		}
		if (connCirclesBuf.length() > 0) {
			connCirclesBuf.deleteCharAt(0);
		}
		
		try {
			new Thread(){
				public void run(){
					String json = null;
					FinishSignupWS ws = new FinishSignupWS();
					// Both buffers are effectively final, which lets the anonymous thread capture
					// them, and toString is called on the worker thread.
					json = ws.request(context, userId, genderTemp, professionsText,
							connUsersBuf.toString(), connCirclesBuf.toString());
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					
					postHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The dialog opens after the request thread starts, and postHandler dismisses it when the
		// reply arrives.
		progressDialog = ProgressDialog.show(FinishSignupActivity.this, null,
				getResources().getString(R.string.DATA_SAVING));
	}
}
