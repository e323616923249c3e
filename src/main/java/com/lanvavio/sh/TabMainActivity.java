/*
 * Hosts the app's five-tab main screen and runs start-up background work around it. onCreate reads
 * the "tab" and "add_photo" extras and builds the TabHost and radio buttons. It then starts worker
 * threads whose results come back through Handlers: one pulls a version and config payload that
 * may show an update dialog and store share-API values, and one pulls the new-message count when
 * the user is logged in. Photos queued in AddUserPhotoActivity.userPhotos are uploaded by an
 * AsyncTask, a second request posts the returned ids, and the activity then reopens itself on the
 * profile tab. Accepting an update downloads an APK to the cache folder and hands it to the
 * installer only when its package name and signatures match the installed app.
 */
package com.lanvavio.sh;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.AppTagHandler;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.product.PostGuidanceActivity;
import com.lanvavio.sh.profile.AddUserPhotoActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.profile.ProfileHomeActivity;
import com.lanvavio.sh.webservice.endpoint.AppUpdateWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.lanvavio.util.MessageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tab activities <br>
 */

public class TabMainActivity extends TabActivity {

	/**
	 * Kept as a field so the inner threads, listeners and web-service calls can pass the activity
	 * as a Context.
	 */
	private final Context context = this;
	private Handler respAppVersionHandler;
	/**
	 * Static, so they are shared by every instance; showUpdataDialog fills them and
	 * mainActivityListener reads them when a dialog button is clicked.
	 */
	private static String newAppVersion, newAppVersionUrl, newVersionDesc;
	/**
	 * Fourth field of the update offer, passed to Utils.dateAfter to work out the next time the
	 * offer may appear.
	 */
	private static int newAppVersionChkInterval;

	private Handler photoHandler;
	private ProgressDialog mProgressDialog;

	private Handler msgHandler;
	private CommonDialog newMsgComfirmDialogView;

	/**
	 * Tag of the tab to open, one of "tab0" to "tab4" as registered in initTab; its digit also
	 * selects the radio button.
	 */
	private String tab = "tab0";
	private TabHost tabHost;
	private Intent intent1;
	private Intent intent2;
	private Intent intent3;
	private Intent intent4;
	private Intent intent5;

	private RadioButton homeTab;
	private RadioButton bizTab;
	private RadioButton postTabView;
	private RadioButton channelsTab;
	private RadioButton mineTab;

	private RadioGroup tabsGroupView;
	private int currIndex = 0;

	/**
	 * Only LesConst.YES, taken from the "add_photo" extra, starts the photo upload in onCreate.
	 */
	private int addPhoto = LesConst.NO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);

		// Missing extras fall back to "tab0" and 0, so a plain launch opens the home tab without
		// uploading.
		Intent preIntent = getIntent();
		if (preIntent != null) {
			tab = Utils.toStringValue(preIntent.getStringExtra("tab"), "tab0");
			addPhoto = Utils.toIntValue(preIntent.getStringExtra("add_photo"),
					0);
		}

		// Builds the tabs first, which leaves the screen usable while the background requests
		// below are still running.
		initPage();

		// Uploads only when the caller asked for it and photos are actually queued; the progress
		// dialog is closed either by photoHandler or by PhotoUploadTask's failure paths.
		if ((addPhoto == LesConst.YES)
				&& AddUserPhotoActivity.userPhotos.size() > 0) {
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(TabMainActivity.this, null,
					getResources().getString(R.string.PIC_UPLOADING));
		}

		// Pull App Version when Open Main Activity
		respAppVersionHandler = new MessageHandler() {
			// Acts only when MsgWrapper marked the reply with LesConst.YES; any exception is
			// swallowed, so a bad payload just shows nothing.
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						udpAppConfig(data);
					}
				} catch (Exception e) {
				}
			}
		};
		// Started only after respAppVersionHandler is assigned, because the thread's run sends its
		// message to that handler.
		new PullAppVersionThread().start();

		// Receives the FinishThread result and dismisses the dialog before checking the status, so
		// the dialog closes on every outcome.
		photoHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					mProgressDialog.dismiss();
					int status = msg.what;
					Bundle data = msg.getData();

					if (status == LesConst.YES) {
						Toast.makeText(TabMainActivity.this,
								getResources().getString(R.string.DATA_SAVED),
								Toast.LENGTH_SHORT).show();
						// Clearing the shared queue and ids means a later launch with add_photo
						// finds no photos and skips the upload.
						AddUserPhotoActivity.userPhotos.clear();
						AddUserPhotoActivity.userPhotoIds = null;
						Bundle bundle = new Bundle();
						bundle.putString("tab", "tab4");
						Intent goProfileIntent = new Intent(
								TabMainActivity.this, TabMainActivity.class);
						goProfileIntent.putExtras(bundle);
						startActivity(goProfileIntent);
					} else {
						// A non-empty LOGGED_IN value in the reply marks a user who is not logged
						// in, so a different toast is shown than for other failures.
						if (!Utils.isNullOrEmpty(data
								.getString(LesConst.LOGGED_IN))) {// User is not
																	// logged
																	// in.
							Toast.makeText(
									TabMainActivity.this,
									getResources().getString(
											R.string.NOT_LOGGED_IN),
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							Toast.makeText(
									TabMainActivity.this,
									getResources().getString(
											R.string.PIC_UPLOADING_FAILED),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(TabMainActivity.this,
							getResources().getString(R.string.PIC_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Pull new messages count information when Open Main Activity
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();

					// "mc" holds the unread count; the dialog appears only when the count is above
					// zero and the home tab is showing.
					if (status == LesConst.YES) {
						int newMsgCount = Utils
								.toIntValue(data.getString("mc"));
						if (newMsgCount > 0) {
							if ("tab0".equals(tab)) {// Only popup the message
														// check notice in home
														// page
								popupNewMsgComfirmDialog();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Only logged-in users get the message-count request; otherwise msgHandler never receives
		// anything.
		if (AppConst.userState.isLoggedIn()) {
			// Pull new messages count data when Open Main Activity
			new MessageThread().start();
		}

	}

	// Thread of pulling update app data from server.
	class PullAppVersionThread extends Thread {
		/**
		 * Runs the request off the UI thread. If it throws, msg is sent unchanged, and the handler
		 * does nothing unless what equals LesConst.YES.
		 */
		public void run() {
			Message msg = new Message();
			pullAppVersionData(msg, 0);
			respAppVersionHandler.sendMessage(msg);
		}
	}

	// Thread of pulling new messages count from server.
	class MessageThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}

	/**
	 * Blocking network call, so it runs only from PullAppVersionThread; MsgWrapper turns the reply
	 * into the what and data that respAppVersionHandler reads.
	 */
	private void pullAppVersionData(Message msg, int actionType) {
		try {
			String result = new AppUpdateWS().request(context);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "app_version_info" entry is a JSON object whose three string keys each feed one setter.
	 */
	private void udpAppConfig(Bundle data) {
		String appVersionInfo = data.getString("app_version_info");
		if (!Utils.isNullOrEmpty(appVersionInfo)) {
			try {
				JSONObject jo = new JSONObject(appVersionInfo);
				// optString returns null when a key is absent, so each setting is applied on its own.
				updateVersion(jo.optString("versionUdpInfo", null));
				String weiboApiInfo = jo.optString("weiboApiInfo", null);
				if (weiboApiInfo != null) {
					storeWeiboApi(weiboApiInfo);
				}
				String weixinApiInfo = jo.optString("weixinApiInfo", null);
				if (weixinApiInfo != null) {
					storeWeixinApi(weixinApiInfo);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * versionInfo holds fields joined by LesConst.VALUE_SP, with the version name first. Any
	 * difference from the installed name triggers the offer, not only a higher one. The dialog
	 * appears when no postpone time is stored or the current time in milliseconds is past it:
	 * stored 1000 and now 2000 shows it, now 500 skips it.
	 */
	public void updateVersion(String versionInfo) {
		if (Utils.isNullOrEmpty(versionInfo)) {
			return;
		}

		try {
			String versionNow = getVersionName();
			String[] versionInfoArr = versionInfo.split(LesConst.VALUE_SP);
			// Written by the cancel button in mainActivityListener.
			String postponeTimeStr = Utils.readTxtFile("appv.sh.ini");// Postponed
																		// time.
																		// millionseconds
			if (!versionInfoArr[0].equals(versionNow)) {
				if (Utils.isNullOrEmpty(postponeTimeStr)
						|| (new Date().getTime() > Utils
								.toLongValue(postponeTimeStr))) {
					showUpdataDialog(versionInfo);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * get App version Name
	 * 
	 * @return
	 */
	public String getVersionName() {
		// Returns null on failure. A null never equals the server's version, so the update check
		// then always offers the update.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * 弹出对话框通知用户更新程序
	 */
	protected CommonDialog versionUdpDialogView;

	/**
	 * Expects four fields: version, download URL, HTML description and recheck interval. Fewer
	 * fields throw an index error, which updateVersion's catch swallows.
	 */
	protected void showUpdataDialog(String versionInfo) {
		String[] versionInfoArr = versionInfo.split(LesConst.VALUE_SP);
		newAppVersion = versionInfoArr[0];
		newAppVersionUrl = versionInfoArr[1];
		newVersionDesc = versionInfoArr[2];
		newAppVersionChkInterval = Utils.toIntValue(versionInfoArr[3]);
		// A view is inflated on every call, but the dialog is built from it only the first time
		// and reused afterwards.
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (versionUdpDialogView == null) {
			versionUdpDialogView = new CommonDialog(context, view);
		}
		TextView pageTitleView = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText("发现" + getResources().getString(R.string.app_name) + "新版本V" + newAppVersion);

		TextView tipTextView = (TextView) versionUdpDialogView.findViewById(R.id.tipText);
		String versionNotice = "<h5>新版本更新了：</h5>" + newVersionDesc;
		// The description is rendered as HTML, and AppTagHandler handles tags that Html does not
		// know.
		tipTextView.setText(Html.fromHtml(versionNotice, null, new AppTagHandler()));

		TextView cancelTv = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);
		cancelTv.setText(this.getResources().getString(R.string.no_udp));
		cancelTv.setOnClickListener(mainActivityListener);
		TextView confirmTv = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
		confirmTv.setText(this.getResources().getString(R.string.udp));
		confirmTv.setOnClickListener(mainActivityListener);
		versionUdpDialogView.show();
	}

	/**
	 * Cancel stores the next allowed offer time; confirm starts the download from the URL parsed
	 * in showUpdataDialog.
	 */
	protected View.OnClickListener mainActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.actCancel == v.getId()) {
				versionUdpDialogView.cancel();
				// Postponed
				long postponedMillionSeconds = Utils.dateAfter(new Date(), newAppVersionChkInterval).getTime();
				Utils.saveFile("appv.sh.ini", "" + postponedMillionSeconds);// Save the next version check time.
			} else if (R.id.actConfirm == v.getId()) {
				versionUdpDialogView.cancel();
				downloadNewApp(newAppVersionUrl);
			}
		}
	};

	/**
	 * 开启新线程下载文件
	 * 
	 * @param path
	 */
	protected void downloadNewApp(String path) {
		// Horizontal style so it can show byte progress; getFileFromServer sets its maximum from
		// the response length.
		final String url = path;
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载更新");
		progressDialog.show();
		// Download and install run on a worker thread; only the failure toast is posted back to
		// the UI thread.
		new Thread() {
			public void run() {
				try {
					File file = getFileFromServer(url, progressDialog);
					sleep(3000);
					prepareInstall(file);
					progressDialog.dismiss();
				} catch (Exception e) {
					// Any failure in download or install is recorded as its message in this
					// file, and the progress dialog is closed with a notice.
					Utils.saveFile("pntar.udp.err.ini", e.getMessage());
					progressDialog.dismiss();
					TabMainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TabMainActivity.this,
									getResources().getString(R.string.ACTION_FAILED),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 返回下载的本地 文件file里面是返回的数据
	 * 
	 * @param path
	 * @param pd
	 * @return
	 * @throws Exception
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// 如果相等的话表示当前的sdcard挂在在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both connect and read give up after 30 seconds, and the resulting exception ends the
			// download.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = conn.getInputStream();
				// The name starts with the current milliseconds, so each download creates a new file
				// instead of overwriting an older one. It lies in the app's own cache folder, which no
				// other app can write, so the package installed is the one whose signature was checked.
				File file = new File(pd.getContext().getCacheDir(),System.currentTimeMillis() + "shudp.apk");
				fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				// Copies in 1024-byte chunks, and the progress is the running byte total: after
				// three full reads it is 3072.
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
				// The installer reads it by its path below API 24.
				file.setReadable(true, false);
				return file;
			} finally {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
				conn.disconnect();
			}
		} else {
			return null;
		}
	}

	/**
	 * From API 26 the app needs per-app permission to request installs. The check result is
	 * written to a file. Without permission, the settings screen for this package is opened and
	 * installApk is still called right after; below 26 it installs directly.
	 */
	private void prepareInstall(File file){
		if (Build.VERSION.SDK_INT >= 26) {
			boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
			Utils.saveFile("sh.udp.installAllowed.ini", "" + haveInstallPermission);
			if (!haveInstallPermission) {
				Uri packageURI = Uri.parse("package:" + context.getPackageName());
				Intent installPermissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
				installPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(installPermissionIntent);
				installApk(file);
			} else {// 有权限，开始安装应用程序
				installApk(file);
			}
		} else {// 系统低于8.0直接安装
			installApk(file);
		}
	}

	/**
	 * Does nothing when getInstallApkIntent returns null, so a missing file or a signature
	 * mismatch ends silently after the dialog closes.
	 */
	private void installApk(File file){
		Intent installIntent = getInstallApkIntent(file);
		if (installIntent != null) {
			context.startActivity(installIntent);
		}
	}

	/**
	 * Above API 23 the file is exposed through the FileProvider authority with a read grant; older
	 * versions pass a file URI.
	 */
	private Intent getInstallApkIntent(File file) {
		if (!file.exists()) {
			return null;
		}
		if (!isSignedAsThisApp(file)) {
			return null;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			Uri contentUri = FileProvider.getUriForFile(context, "com.lanvavio.sh.provider", file);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
		}
		return intent;
	}

	/**
	 * The archive must declare this app's package name and carry a non-empty signature array that
	 * Arrays.equals finds identical, in count and order, to the installed one. Any exception
	 * counts as a mismatch.
	 */
	private boolean isSignedAsThisApp(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& installedInfo.signatures != null
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores the first three fields under WEIBO_TOKEN_URL, WEIBO_AK and WEIBO_AS in AppConst.KVS.
	 * With only two fields, the first two puts happen before the index error is caught.
	 */
	public void storeWeiboApi(String weiboApiInfo) {
		try {
			String[] weiboApiInfoAtts = weiboApiInfo.split(LesConst.VALUE_SP);
			if (weiboApiInfoAtts.length > 0) {
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, weiboApiInfoAtts[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, weiboApiInfoAtts[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, weiboApiInfoAtts[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern with two fields, WEIXIN_AK then WEIXIN_AS; a single field stores only the first
	 * before the caught index error.
	 */
	public void storeWeixinApi(String weixinApiInfo) {
		try {
			String[] weixinApiInfoAtts = weixinApiInfo.split(LesConst.VALUE_SP);
			if (weixinApiInfoAtts.length > 0) {
				AppConst.KVS.put(AppConst.WEIXIN_AK, weixinApiInfoAtts[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, weixinApiInfoAtts[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking call made from MessageThread; the wrapped reply carries the count under "mc" for
	 * msgHandler.
	 */
	private void pullMsgData(Message msg) {
		try {
			String result = new MyNewMsgCountWS().request(context);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The thread prepares a Looper before uploadPhotos runs. The Looper is quit before
	 * Looper.loop, so the loop returns and the thread ends afterwards.
	 */
	private void uploadPhotosRunnable() {
		try {
			Thread uploadingThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();// returns once the quit above is reached
				}
			};
			uploadingThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The map's keys are file paths, taken in the map's iteration order. One to nine paths are
	 * passed, each call followed by a trailing "0" that doInBackground skips. Zero paths or more
	 * than nine start no task.
	 */
	private void uploadPhotos() {
		try {
			PhotoUploadTask pos = new PhotoUploadTask();
			List<String> keys = new ArrayList<String>();
			for (Object key : AddUserPhotoActivity.userPhotos.keySet()) {
				keys.add((String) key);
			}

			// Upload Photos
			int listSize = keys.size();
			if (listSize == 1) {
				pos.execute(keys.get(0), "0");
			} else if (listSize == 2) {
				pos.execute(keys.get(0), keys.get(1), "0");
			} else if (listSize == 3) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), "0");
			} else if (listSize == 4) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), "0");
			} else if (listSize == 5) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4),
						"0");
			} else if (listSize == 6) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4),
						keys.get(5), "0");
			} else if (listSize == 7) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4),
						keys.get(5), keys.get(6), "0");
			} else if (listSize == 8) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4),
						keys.get(5), keys.get(6), keys.get(7), "0");
			} else if (listSize == 9) {
				pos.execute(keys.get(0), keys.get(1), keys.get(2), keys.get(3), keys.get(4),
						keys.get(5), keys.get(6), keys.get(7), keys.get(8), "0");
			}
		} catch (Exception e) {
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(TabMainActivity.this,
							getResources().getString(R.string.ACTION_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Adds the user id as "log_ui". It reads log_ui.sh.ini, splits it by LesConst.OBJECT_SP and
	 * URL-decodes the first two parts. The cookie pair is sent only when both decoded values are
	 * non-empty.
	 */
	private void addLoggedUser(Map<String, String> atts) {
		long userId = AppConst.userState.getUserId();
		atts.put("log_ui", "" + userId);
		String unEncryptedCookies = Utils.readTxtFile("log_ui.sh.ini");
		String cookieUn = "";
		String cookieUp = "";
		if (!Utils.isNullOrEmpty(unEncryptedCookies)) {
			String[] info = unEncryptedCookies.split(LesConst.OBJECT_SP);
			cookieUn = Utils.decodeUTF8(info[0], "");
			if (info.length > 1) {
				cookieUp = Utils.decodeUTF8(info[1], "");
			}
		}
		if (!Utils.isNullOrEmpty(cookieUn) && !Utils.isNullOrEmpty(cookieUp)) {
			atts.put("cookie_un", cookieUn);
			atts.put("cookie_up", cookieUp);
		}
	}

	/**
	 * Posts the uploaded photo ids and sends the wrapped reply to photoHandler, using the same
	 * prepare, quit, loop sequence as uploadPhotosRunnable.
	 */
	class FinishThread extends Thread {
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			finishData(msg);
			photoHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends the ids that PhotoUploadTask stored in AddUserPhotoActivity.userPhotoIds.
	 */
	private void finishData(Message msg) {
		try {
			String result = new UpdateUserPhotoInfoWS().request(context, AddUserPhotoActivity.userPhotoIds);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates it, which in onCreate
	 * is the UI thread, so the overriding handlers can touch views.
	 */
	protected static class MessageHandler extends Handler {

		public MessageHandler() {
			super();
		}

		public void handleMessage(Message msg) {
		}
	}

	/**
	 * class for uploading photos
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {

		// Filled by MessageHelper.sendParamsPosts; only its first entry is read, as the photo id
		// string.
		private List<String> resultSet = new ArrayList();

		@Override
		protected void onPreExecute() {
		}

		// For example, ("a.jpg", "b.jpg", "0") checks only the two paths, and paths that are not
		// existing files are dropped without notice.
		@Override
		protected String doInBackground(String... params) {
			// The last parameter is not a file path
			List files = new ArrayList();
			for (int i = 0; i < params.length - 1; i++) {
				String fPath = (String) params[i];
				File f = new File(fPath);
				if (f.isFile()) {
					files.add(f);
				}
			}

			// Login fields travel as form attributes next to the files.
			Map<String, String> atts = new HashMap<String, String>();
			addLoggedUser(atts);

			MessageHelper mh = new MessageHelper(TabMainActivity.this);
			String result = mh.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", 
					files, atts, resultSet);

			return result;
		}

		// "0" is the success code from sendParamsPosts. Success without an id string is still
		// treated as a failure; otherwise FinishThread registers the ids.
		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				String resultStr = null;
				if (resultSet.size() > 0) {
					resultStr = resultSet.get(0);
				}
				AddUserPhotoActivity.userPhotoIds = resultStr;
				if (resultStr == null) {
					Toast.makeText(TabMainActivity.this,
							getResources().getString(R.string.PIC_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
					return;
				} else {
					new FinishThread().start();
				}
			} else {
				Toast.makeText(TabMainActivity.this,
						getResources().getString(R.string.PIC_UPLOADING_FAILED),
						Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * The intents are created before initTab, which uses them as tab contents.
	 */
	private void initPage() {

		intent1 = new Intent(this, MainActivity.class);
		intent2 = new Intent(this, ShopHomeActivity.class);
		intent3 = new Intent(this, PostGuidanceActivity.class);
		intent4 = new Intent(this, ChannelsActivity.class);
		intent5 = new Intent(this, ProfileHomeActivity.class);

		init();
		initTab();
	}

	/**
	 * Every button gets its own listener instance; all of them share the id switch in
	 * MyOnPageChangeListener.
	 */
	private void init() {

		tabsGroupView = (RadioGroup) findViewById(R.id.tabsGroup);

		homeTab = (RadioButton) findViewById(R.id.homeTab);
		bizTab = (RadioButton) findViewById(R.id.bizTab);
		postTabView = (RadioButton) findViewById(R.id.postTab);
		channelsTab = (RadioButton) findViewById(R.id.channelsTab);
		mineTab = (RadioButton) findViewById(R.id.mineTab);

		homeTab.setOnClickListener(new MyOnPageChangeListener());
		bizTab.setOnClickListener(new MyOnPageChangeListener());
		postTabView.setOnClickListener(new MyOnPageChangeListener());
		channelsTab.setOnClickListener(new MyOnPageChangeListener());
		mineTab.setOnClickListener(new MyOnPageChangeListener());
	}

	/**
	 * Tags are added in the same order as the radio group's children, so the tag digit doubles as
	 * the child index.
	 */
	private void initTab() {

		tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0").setContent(intent1));

		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1").setContent(intent2));

		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2").setContent(intent3));

		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("tab3").setContent(intent4));

		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("tab4").setContent(intent5));

		if (Utils.isNullOrEmpty(tab)) {
			tab = "tab0";
		}
		tabHost.setCurrentTabByTag(tab);

		// 取消所有RadioButton的选中状态
		int cnt = tabsGroupView.getChildCount();
		for (int i = 0; i < cnt; i++) {
			((RadioButton) tabsGroupView.getChildAt(i)).setChecked(false);
		}

		// "tab3" becomes 3; a tag whose remainder does not parse falls back to 0, the home button.
		int tabChecked = Utils.toIntValue(tab.replace("tab", ""), 0);
		((RadioButton) tabsGroupView.getChildAt(tabChecked)).setChecked(true);

		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					tabsGroupView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The tab bar appears 3500 ms after start on the home tab and 100 ms after start on the
		// others.
		if ("tab0".equals(tab)) {
			handler.postDelayed(r, 3500);
		} else {
			handler.postDelayed(r, 100);
		}
	}

	/**
	 * 头标点击监听
	 */
	private class MyOnPageChangeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Each button id maps to a fixed tag and index; unknown ids leave the current tab
			// unchanged.
			switch (v.getId()) {
			case R.id.homeTab:
				currIndex = 0;
				tabHost.setCurrentTabByTag("tab0");
				break;
			case R.id.bizTab:
				currIndex = 1;
				tabHost.setCurrentTabByTag("tab1");
				break;
			case R.id.postTab:
				currIndex = 2;
				tabHost.setCurrentTabByTag("tab2");
				break;
			case R.id.channelsTab:
				currIndex = 3;
				tabHost.setCurrentTabByTag("tab3");
				break;
			case R.id.mineTab:
				currIndex = 4;
				tabHost.setCurrentTabByTag("tab4");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The dialog is built once and reused, like the update dialog, and its buttons are rebound on
	 * each call. Confirm closes it and opens MyMsgsActivity; cancel only closes it.
	 */
	private void popupNewMsgComfirmDialog() {

		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (newMsgComfirmDialogView == null) {
			newMsgComfirmDialogView = new CommonDialog(context, view);
		}

		TextView tipTextView = (TextView) newMsgComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.new_msg_notice));

		TextView cancelTv = (TextView) newMsgComfirmDialogView.findViewById(R.id.actCancel);
		cancelTv.setText(this.getResources().getString(R.string.iknow));
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newMsgComfirmDialogView.cancel();
			}
		});

		TextView confirmTv = (TextView) newMsgComfirmDialogView.findViewById(R.id.actConfirm);
		confirmTv.setText(this.getResources().getString(R.string.check_now));
		confirmTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newMsgComfirmDialogView.cancel();
				Intent gotoMyMsgs = new Intent(TabMainActivity.this, MyMsgsActivity.class);
				startActivity(gotoMyMsgs);
			}
		});
		newMsgComfirmDialogView.show();
	}

}
