/*
 * Serves as the base list screen that other screens extend. It supplies a shared tap dispatcher,
 * login, logout and message-count calls, an in-app update flow and a resumable photo upload for a
 * saved product. Each network call runs on its own Thread and sends its result to one of the
 * Handler fields that onCreate builds on the main thread, so those calls work only after onCreate
 * has run. The update path runs updateVersion, showUpdataDialog, downloadNewApp, getFileFromServer
 * and then installApk, which refuses any package whose signing certificates differ from this
 * app's. The upload path runs uploadPhotosRunnable, uploadPhotos, PhotoUploadTask, updateProPhotos
 * and then uploadHandler, counting progress in the static proEditStateSaved and the shared
 * AppConst.userState.
 */
package com.lanvavio.activity.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.AppTagHandler;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.FindPassActivity;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.MainActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.SignUpActivity;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.webservice.endpoint.LoginWS;
import com.lanvavio.sh.webservice.endpoint.SilentLoginWS;
import com.lanvavio.sh.webservice.endpoint.product.FavShWS;
import com.lanvavio.sh.webservice.endpoint.product.LikeShWS;
import com.lanvavio.sh.webservice.endpoint.product.UpdateShWS;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.AsyncImageLoader;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.PictureUtil;
import com.lanvavio.util.Validator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ListActivityBase extends ListActivity {

	/**
	 * Holds the activity itself so that anonymous listeners, threads and inner classes can pass it
	 * to inflaters and web-service calls.
	 */
	private final Context context = this; 
	/**
	 * A fixed pool of five worker threads that subclasses can share.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5);
	protected Handler silentLoginHandler; 
	protected Handler loginHandler;
	protected Handler logoutHandler;
	protected Handler versionUdpHandler;
	protected Handler msgHandler;
	protected Handler uploadHandler;
	protected Handler likeProHandler;
	protected ImageView catsBtnView;
	protected ImageView homeBtnView;
	/**
	 * Static, so a single value is shared by every instance of this class and of its subclasses.
	 */
	protected static Handler likeItemHandler;
	protected ImageView myContactsBtnView;	
	protected ImageView msgBtnView;
	protected ImageView meBtnView;
	protected RelativeLayout homeTab1View;
	protected RelativeLayout homeTab2View;
	protected RelativeLayout homeTab3View;
	protected RelativeLayout homeTab4View;
	protected RelativeLayout homeTab5View;
	protected TextView discoveryCountView;
	protected TextView newMsgCountView;
	protected Handler favProHandler;
	protected EditText commonInpView;
	/**
	 * confirmDialogView and versionUdpDialogView are built on first use and then reused for the
	 * life of the activity.
	 */
	protected CommonDialog exitDialogView;
	protected CommonDialog confirmDialogView;
	protected CommonDialog versionUdpDialogView;
	/**
	 * Nothing in this class assigns loginDialogView, so a subclass must set it before popupLogin
	 * or a successful loginHandler message runs, because both call into it.
	 */
	protected CommonDialog loginDialogView;
	/**
	 * Shown by onCreate while saved photos upload, and dismissed once the upload count in
	 * proEditStateSaved drops to zero.
	 */
	private ProgressDialog mProgressDialog;
	protected int pageSize = LesConst.TOP_20;
	protected boolean followed = false;
	protected boolean friended = false;
	/**
	 * These four static fields are filled by showUpdataDialog from the server's version string and
	 * read later by the update dialog's buttons through rootActivityListener.
	 */
	private static int newAppVersionChkInterval;
	private static String newVersionDesc;
	private static String newAppVersion;
	private static String newAppVersionUrl;
	/**
	 * Container of result rows; likeProHandler looks among its direct children for the row whose
	 * tag equals the product id.
	 */
	protected LinearLayout resultListBoxView;
	protected ListView listViewView;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Static, so a pending product edit outlives the activity that made it; onCreate checks it to
	 * resume the photo upload.
	 */
	public static ProductEditState proEditStateSaved;

	/**
	 * Treats each HTML image source as a URL and reads it on the calling thread, so Html.fromHtml
	 * blocks until each image loads; any failure yields null, so that image is not drawn.
	 */
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;

            try {
                URL url = new URL(source);          
                d = Drawable.createFromStream(url.openStream(), "");                
            } catch (Exception e) {
            	return null;
            } 

            if(null != d) {
            	// An ImageSpan draws within the drawable's bounds, so the bounds are set to the
            	// intrinsic size here; with empty bounds the image would take no space.
            	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            
            return d;
        }  
    };
    
	/**
	 * Single click handler that every dialog button, bottom-bar tab and product row in this class
	 * registers; it branches on the clicked view's id.
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {	
		public void onClick(View v) {
			 if(R.id.actCancel == v.getId()) {
				 versionUdpDialogView.cancel();
				 // On "no update", stores the epoch milliseconds of now shifted by
				 // newAppVersionChkInterval (via Utils.dateAfter); updateVersion stays silent
				 // until the clock passes that time.
				 Utils.saveFile("appv.sh.ini", Utils.dateAfter(new Date(), newAppVersionChkInterval).getTime() + "");
			}else if(R.id.actConfirm == v.getId()) {				 
				downloadNewApp(newAppVersionUrl);				
			}else if(R.id.findPass == v.getId()) {				 
				Intent intent = new Intent(ListActivityBase.this, FindPassActivity.class);
		    	startActivity(intent);				
			}else if(R.id.loginPopBtn == v.getId()) {
				popupLogin();
			}else if(R.id.signupBtn == v.getId()){
				Intent intent = new Intent(ListActivityBase.this, SignUpActivity.class);
		    	startActivity(intent);
			}else if(R.id.closeLogPopupWrapper == v.getId()) {
				loginDialogView.cancel();
			}else if(R.id.confirmDialogBtn == v.getId()) {
				confirmDialogView.cancel();
			}
			/*底部菜单切换*/
			else if(R.id.homeTab1 == v.getId()) {
				// Each tab's tag holds its nav index; when it equals the index saved by
				// inflateBottomNavBar, the tap is ignored. For example, with navOn 1 and homeTab1
				// tagged "1", no new MainActivity starts.
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
	    			Bundle bundle = new Bundle();
	    			bundle.putString("app_loaded", LesConst.YES + "");
		    		Intent intent = new Intent(ListActivityBase.this, MainActivity.class);
		    		intent.putExtras(bundle);
		        	startActivity(intent);
				}
			}
			else if(R.id.homeTab2 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
	    			Bundle bundle = new Bundle();
	    			bundle.putString("tab", "tab1");
		    		Intent intent = new Intent(ListActivityBase.this, TabMainActivity.class);
		    		intent.putExtras(bundle);
		        	startActivity(intent);
				}
			}
			else if(R.id.homeTab3 == v.getId()) {
				// The add-product tab skips the navOn check. A logged-in user gets a cleared
				// proEditState, so AddProductActivity always starts empty; anyone else is sent to
				// login.
				if(AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					Intent intent = new Intent(ListActivityBase.this, AddProductActivity.class);
			    	startActivity(intent);		
				}else {
					popupLoginWindow(null);
				}				
			}
			else if(R.id.homeTab4 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					if(AppConst.userState.isLoggedIn()) {
						Intent intent = new Intent(ListActivityBase.this, MyMsgsActivity.class);
						startActivity(intent);
					}else {
						popupLoginWindow(null);
					}					
				}
			}
			else if(R.id.homeTab5 == v.getId()) {
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())) {
					if(AppConst.userState.isLoggedIn()) {
						Bundle bundle = new Bundle();
		    			bundle.putString("tab", "tab4");
			    		Intent intent = new Intent(ListActivityBase.this, TabMainActivity.class);
			    		intent.putExtras(bundle);
				    	startActivity(intent);
					}else {
						popupLoginWindow(null);
					}					
				}
			}
			else if(R.id.favsBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The favourite box's tag carries the product id; a null tag would make
					// toString throw here.
					String proId = v.getTag().toString();
					favPro(proId);
				}else {
					popupLoginWindow(null);
				}				
			}
			else if(R.id.shItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.promotionItem == v.getId()) {
				// All four item kinds open the same product screen, keyed by the id stored in the
				// tapped view's tag.
				String proId = v.getTag().toString();
				Bundle bundle = new Bundle();
    			bundle.putString("pro_id", proId);
	    		Intent intent = new Intent(ListActivityBase.this, ProductActivity.class);
	    		intent.putExtras(bundle);
		    	startActivity(intent);
			}
		}		
	};
	
	/**
	 * Opens the installed app by its launch intent, and otherwise falls back to opening url in a
	 * browser.
	 */
	protected static void launchApp(Context context, String packageName, String url) {
        if (isAppInstalled(context, packageName)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            goToTarget(context, url);
        }
    }
    /**
     * Although the parameter is named uri, it is a package name; getPackageInfo throws
     * NameNotFoundException when no such package is installed, which this method turns into false.
     */
    protected static boolean isAppInstalled(Context context,
            String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
       try {
           pm.getPackageInfo(uri, 0);
           installed = true;
       } catch(PackageManager.NameNotFoundException e) {
           installed = false;
       }
       return installed;
    }
    /**
     * 手机浏览器打开url
     */
    protected static void goToTarget(Context context,String url){
        // When no activity can handle the VIEW intent, the exception is swallowed and nothing
        // opens.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        try{
        	context.startActivity(it);
        }catch(  ActivityNotFoundException e ){
          
        }
    }
    
    protected int getPhoneAndroidSDK(){
    	int version = 0 ;
    	try {
    		// Gives the platform API level of the running device.
    		version = Integer. valueOf(Build.VERSION.SDK_INT);
    	} catch (NumberFormatException e) {
    	e.printStackTrace();
    	}
    	return version;
    }
    
    /**
     * 获取当前客户端版本信息
     */
    protected String getVersionName() {
    	try {
    		// Returns null on any failure; updateVersion then finds that no server version equals
    		// it and treats the app as out of date.
    		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    /**
     * 更新版本提示
     */
    protected void showUpdataDialog(String newVersion) {
    	// The server string must hold at least four VALUE_SP-separated fields, in order: version,
    	// download URL, HTML description and re-check interval; with fewer, indexing throws
    	// ArrayIndexOutOfBoundsException.
    	String[] nvStrs = newVersion.split(LesConst.VALUE_SP);
    	newAppVersion = nvStrs[0];
    	newAppVersionUrl = nvStrs[1];
    	newVersionDesc = nvStrs[2];
    	newAppVersionChkInterval = Utils.toIntValue(nvStrs[3]);
    	
		// A new view is inflated on every call, but only the first call's view goes into the
		// dialog; later calls update the views inside the existing dialog.
		View versView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc,null);	
		if(versionUdpDialogView == null) {
			versionUdpDialogView = new CommonDialog(context, versView);	
		}
		TextView pageTitleView = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.app_name) + newAppVersion + "版本升级提示");
		
		String txtStr = "<h5>新版本更新了：</h5>" + newVersionDesc;
		TextView tipTextView = (TextView) versionUdpDialogView.findViewById(R.id.tipText);		
		// AppTagHandler receives the tags that Html does not handle itself; no image getter is
		// passed, so images in the description are not loaded.
		tipTextView.setText(Html.fromHtml(txtStr, null, new AppTagHandler()));
		
		TextView actCancel = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);	
		actCancel.setText(getResources().getString(R.string.no_udp));
		actCancel.setOnClickListener(rootActivityListener);
		TextView actConfirm = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
		actConfirm.setText(getResources().getString(R.string.udp));
		actConfirm.setOnClickListener(rootActivityListener);
		versionUdpDialogView.show();
    }
    /**
     * 下载文件
     */
    protected void downloadNewApp(final String url) {
    	// Horizontal progress bar; getFileFromServer sets its maximum from the content length and
    	// advances it by the number of bytes copied.
    	final ProgressDialog pd = new ProgressDialog(ListActivityBase.this);     
    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	pd.setMessage("正在下载更新");
    	pd.setCanceledOnTouchOutside(false);
    	pd.setCancelable(true);
    	pd.show();
    	
    	new Thread() {
            @Override
            public void run() {
	    		try {
		    	    // The work runs off the UI thread because it does network and file I/O. A null
		    	    // file (storage not mounted) makes the signature check throw, which ends in
		    	    // the NO branch below.
		    	    File file = getFileFromServer(url, pd);
		    	    // Waits three seconds after the download before starting the installer.
		    	    sleep(3000);
		    	    installApk(file);
		    	    pd.dismiss(); //结束掉进度条对话框
		    	    
		    	    Message msg = new Message();
					msg.what = LesConst.YES;
					// YES makes versionUdpHandler finish this activity once the installer has been
					// launched; NO shows the update-failed toast.
					versionUdpHandler.sendMessage(msg);
	    		}catch(Exception e){
	    			Message msg = new Message();
					msg.what = LesConst.NO;
					versionUdpHandler.sendMessage(msg);
	    			e.printStackTrace();
	    		}
            }
        }.start();
    }
    
    /**
     * The download proceeds only when external storage reports MEDIA_MOUNTED; otherwise null is
     * returned and nothing is fetched.
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception{
		//如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    URL url = new URL(path);
		    HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
		    // A connection attempt taking longer than 5000 ms throws, and downloadNewApp reports
		    // that as a failed update.
		    conn.setConnectTimeout(5000);
		    //获取到文件的大小 
		    pd.setMax(conn.getContentLength());
		    InputStream is = conn.getInputStream();
		    // The app's own cache folder, which no other app can write, so the package installed is
		    // the one whose signature was checked.
		    File file = new File(pd.getContext().getCacheDir(), "SecondhandUdp.apk");
		    FileOutputStream fos = new FileOutputStream(file);
		    BufferedInputStream bis = new BufferedInputStream(is);
		    // Copies in 1024-byte chunks, moving the progress bar to the running total after each
		    // one; for example, a 3000-byte body gives progress 1024, 2048 and then 3000.
		    byte[] buffer = new byte[1024];
		    int len ;
		    int total=0;
		    while((len =bis.read(buffer))!=-1){
		    	fos.write(buffer, 0, len);
		        total+= len;
		        //获取当前下载量
		        pd.setProgress(total);
		    }
		    fos.close();
		    bis.close();
		    is.close();
		    // The installer reads it by its path.
		    file.setReadable(true, false);
		    return file;
		}
		else{
		    return null;
		}
    }
    /**
     * 安装apk
     */
    protected void installApk(File file) {
    	// A mismatch throws instead of returning, so downloadNewApp's catch sends NO and the
    	// installer never opens.
    	if(!isSignedAsThisApp(file)) {
    		throw new SecurityException("Update package is not signed with the certificate of this app");
    	}
    	Intent intent = new Intent();
    	//执行动作
    	intent.setAction(Intent.ACTION_VIEW);
    	//执行的数据类型
    	intent.setDataAndType(Uri.parse("file://" + file.toString()),"application/vnd.android.package-archive");
    	startActivity(intent);
    }
    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name and has a signature array equal to the installed app's. Arrays.equals
     * requires the same length and equal entries in the same order.
     */
    private boolean isSignedAsThisApp(File file) {
    	PackageManager pm = getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	if(archive == null || archive.signatures == null || archive.signatures.length == 0
    			|| !getPackageName().equals(archive.packageName)) {
    		return false;
    	}
    	try {
    		Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    		return own != null && Arrays.equals(own, archive.signatures);
    	} catch(PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
    /**
     * 更新版本
     */
    protected void updateVersion(String newVersion) {
    	// A null or empty server string means no update information, so nothing happens.
    	if(Utils.isNullOrEmpty(newVersion)) {
    		return;
    	}
    	String versionName = getVersionName();
    	
    	String[] nvStrs = newVersion.split(LesConst.VALUE_SP);
    	// Holds the epoch-millisecond time written when the user last declined; null means the
    	// user has never declined.
    	String chkTime = Utils.readTxtFile("appv.sh.ini");
    	if(!nvStrs[0].equals(versionName)) {
    		// The dialog shows only when the versions differ and the postpone time has passed. For
    		// example, with a stored 1000 and the current time 2000, it shows.
    		if(chkTime == null || new Date().getTime() > Utils.toLongValue(chkTime)) {
    			showUpdataDialog(newVersion);
    		}
    	}
    }
    
    /** 
     * 得到自定义的progressDialog
     * @param context
     * @param msg
     * @return
     */
    protected Dialog createLoadingDialog(Context context, String msg) {  
        // Builds an uncancellable, transparent dialog with an animated image and a message; the
        // caller must show and dismiss it.
        LayoutInflater inflater = LayoutInflater.from(context);  
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view  
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局  
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.loadingImg);  
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字  
        // 加载动画  
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(  
                context, R.anim.loading_animation);  
        // 使用ImageView显示动画  
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);  
        tipTextView.setText(msg);// 设置加载信息  
  
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog  
  
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消  
        loadingDialog.setCanceledOnTouchOutside(false);//不可以点击屏幕取消
        // Uses the inner dialog_view layout, not the inflated root, as the dialog content, filling
        // the window.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(  
                LinearLayout.LayoutParams.FILL_PARENT,  
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局  
        loadingDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        return loadingDialog;  
  
    } 
    /*
     * 通过用户自动登录
     */
    protected void silentLogin() {
    	
    	try {
			new Thread() {
				public void run() {	
					// Reads the two credential files that popupLogin and the logout handler write:
					// encoded username and password joined by OBJECT_SP, and a stored user id.
					String log_ui = Utils.readTxtFile("log_ui.sh.ini");
					String username = null;
					String password = null;
					if(!Utils.isNullOrEmpty(log_ui)) {
						String[] uis = log_ui.split(LesConst.OBJECT_SP);
						username = Utils.decodeUTF8(uis[0]);
						if(uis.length > 1) {
							password = Utils.decodeUTF8(uis[1]);
						}						
					}
					String log_uid = Utils.readTxtFile("log_uid.pntar.ini");
					SilentLoginWS silentLoginWS = new SilentLoginWS();
					// With no stored credentials and no stored id there is nothing to log in with,
					// so the thread ends without sending a message; otherwise both branches make
					// the same request.
					if(Utils.isNullOrEmpty(username) || Utils.isNullOrEmpty(password)) {
						if(Utils.isNullOrEmpty(log_uid)) {
							return;
						}
						//登录
				    	String result = silentLoginWS.request(username, password, log_uid);
						Message msg = new Message();
						MsgWrapper.wrap(result, msg);
						// silentLoginHandler is created in onCreate; calling silentLogin before
						// onCreate would make this thread throw.
						silentLoginHandler.sendMessage(msg);
					}else {
			    		//登录
				    	String result = silentLoginWS.request(username, password, log_uid);
						Message msg = new Message();
						MsgWrapper.wrap(result, msg);
						silentLoginHandler.sendMessage(msg);
					}					
				}				
			}.start();			
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
	//Handler本质上就是一个消息传递机制
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every handler below is created here on the main thread, so each one handles its messages
		// on the main thread.
		super.onCreate(savedInstanceState);
		
		//登录回调句柄
		loginHandler = new MessageHandler() {			
			public void handleMessage(Message msg) {
				try{					
					int what = msg.what;
					if(what == LesConst.YES) {
						final String msgTip = "登录成功";
						Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();
						Bundle data = msg.getData();						
						// A missing or invalid uid becomes 0.
						long uid = Utils.toLongValue(data.getString("uid"), 0L);
						String uname = data.getString("uname");
						String uphoto = data.getString("uphoto");
						int hasUphoto = Utils.toIntValue(data.getString("hasuphoto"));
						String uphone = data.getString("uphone");
						//更新用户状态
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasUphoto, uphone);
						
						loginDialogView.cancel();
					}
					else {
						// On failure the server's message is expected under the LesConst.SIGNIN
						// key; an empty message shows no toast.
						final String msgTip = msg.getData().getString(LesConst.SIGNIN);
						if(!Utils.isNullOrEmpty(msgTip)) {
							Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show(); 
						}						
					}
				}catch(Exception e){
					// Any exception, including a null loginDialogView, ends in a generic
					// login-failure toast.
					Toast.makeText(ListActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		logoutHandler = new MessageHandler()  {	
			public void handleMessage(Message msg) {
				try{					
					int what = msg.what;
					if(what == LesConst.YES) {
						//注销成功
						AppConst.userState.setLoggedIn(false, 0L, "", "", LesConst.NO, "");
						Utils.saveFile("log_ui.sh.ini", "");
						Utils.saveFile("log_uid.pntar.ini", "");					
						
						Intent intent = new Intent(ListActivityBase.this, TabMainActivity.class);
				    	startActivity(intent);						
					}
					else{
						// On failure the server's text is expected under the ERROR_500 key;
						// without it a generic data-not-loaded message is shown.
						final String msgTip = msg.getData().getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(msgTip)) {					
							Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();		    				
				    		return;
						}else {
				    		Toast.makeText(ListActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				    		return;
						}				 		
					}
				}catch(Exception e){
					Toast.makeText(ListActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Shows the unread badge only for a positive count. The views exist only after
		// inflateBottomNavBar runs, so the null checks let the result arrive before the nav bar is
		// built.
		msgHandler = new MessageHandler() {
	        	public void handleMessage(Message msg) {
					try {
						int what = msg.what;						
						Bundle data = msg.getData();
						
						if(what == LesConst.YES) {
							String mc = data.getString("mc");
							if(Utils.toIntValue(mc) > 0) {
								if(null != discoveryCountView) {
									discoveryCountView.setVisibility(View.VISIBLE);
								}
								if(null != newMsgCountView) {
									newMsgCountView.setText(mc);
									newMsgCountView.setVisibility(View.VISIBLE);
								}								
							}
						}
					}catch(Exception e) {
						
					}
	            }
	        };
	        // Applies the same user fields as loginHandler, but silently; failure and malformed
	        // data leave the login state unchanged.
	        silentLoginHandler = new MessageHandler() {
	            public void handleMessage(Message msg) {
					try {
						int what = msg.what;						
						Bundle data = msg.getData();
						
						if(what == LesConst.YES) {
							long uid = Utils.toLongValue(data.getString("uid"), 0L);
							String uname = data.getString("uname");
							String uphoto = data.getString("uphoto");
							int hasUphoto = Utils.toIntValue(data.getString("hasuphoto"));
							String uphone = data.getString("uphone");
							//更新用户状态
							AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasUphoto, uphone);
						}
					}catch(Exception e) {
						
					}
	            }
	        };	       
	    	// Receives the result of downloadNewApp's thread.
	    	versionUdpHandler = new MessageHandler() {	
				public void handleMessage(Message msg) {
					try {
						int what = msg.what;
						if(what == LesConst.YES) {
							finish();
							return;
						}
						Toast.makeText(ListActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}catch(Exception e) {
						Toast.makeText(ListActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				}
			};	    	
	        // Starts the unread-count query on every creation of this activity; its result goes to
	        // msgHandler.
	        new MessageThread().start();
	        
	        /*检测有没有需要上传的图片，若有则上传*/
	        if(null != proEditStateSaved && proEditStateSaved.getUploadingCount() == 0 && proEditStateSaved.getAddPro() == LesConst.YES) {
	        	//有
	        	int uploadingCount = 0;
	        	// All photos go up in a single request, so the pending count is 1; with no photos
	        	// the saved state is simply cleared.
	        	if(proEditStateSaved.getPhotoCount() > 0) {
	        		uploadingCount = 1;
	        		uploadPhotosRunnable(proEditStateSaved.getProId(), proEditStateSaved.getDetail());
	        		if(!proEditStateSaved.isPicUploadingDialogShowed()) {
						String msgTip = getResources().getString(R.string.PIC_UPLOADING);
						mProgressDialog = ProgressDialog.show(ListActivityBase.this, null, msgTip);
						mProgressDialog.setCanceledOnTouchOutside(false);
					}
	        	}else {
	        		proEditStateSaved.clear();
	        	}
	        	proEditStateSaved.setUploadingCount(uploadingCount);
	        }
	        // Receives the result of updateProPhotos. For example, on success with count 1 the
	        // count becomes 0, the progress dialog is dismissed and the saved state is cleared.
	        uploadHandler = new MessageHandler() {	
	            public void handleMessage(Message msg) {
	            		try {
							int what = msg.what;
							if(what == LesConst.YES) {
								int uploadingCount = proEditStateSaved.getUploadingCount();
								uploadingCount = uploadingCount - 1;
								if(uploadingCount < 0) {
									uploadingCount = 0;
								}
								proEditStateSaved.setUploadingCount(uploadingCount);
								if(uploadingCount <= 0) {
									if(null != mProgressDialog) {
			    						mProgressDialog.dismiss();
			    					}
									proEditStateSaved.clear();
								}
			    				return;
							}
							// The failure paths decrement the count without clamping and do not
							// clear the saved state, unlike the success path.
							Toast.makeText(ListActivityBase.this, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
							int uploadingCount = proEditStateSaved.getUploadingCount();
							proEditStateSaved.setUploadingCount(uploadingCount-1);
							if(uploadingCount-1 <= 0) {
								if(null != mProgressDialog) {
		    						mProgressDialog.dismiss();
		    					}
							}
			    		
		    		}catch(Exception e) {
		    			Toast.makeText(ListActivityBase.this, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
		    			int uploadingCount = proEditStateSaved.getUploadingCount();
						proEditStateSaved.setUploadingCount(uploadingCount-1);
						if(uploadingCount-1 <= 0) {
							if(null != mProgressDialog) {
	    						mProgressDialog.dismiss();
	    					}
						}
		    		}
	            }
	        };
	        
	        // On success, finds each direct child of resultListBoxView whose tag equals sh_id and
	        // shows like_count in its likes label; for example, like_count 7 gives the likes
	        // string followed by " (7)".
	        likeProHandler = new ActivityBase.MessageHandler() {	
	    	//点赞回调句柄
	            public void handleMessage(Message msg) {
	                try{					
	                    int what = msg.what;
	                    Bundle data = msg.getData();
	                    if(what == LesConst.YES) {
	                		Toast.makeText(ListActivityBase.this, getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
	            		}else {
	            			Toast.makeText(ListActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
	            			return;
	            		}
	                    String shId = data.getString("sh_id");
	                    String likeCount = data.getString("like_count");
	                    
	                    List<LinearLayout> rssContentBoxs = new ArrayList<LinearLayout>();
	            		if(null != resultListBoxView) {
	            			rssContentBoxs.add(resultListBoxView);
	            		}
	            		for(LinearLayout rssContentBox : rssContentBoxs) {
	            			int childCount = rssContentBox.getChildCount();
	            			for(int i=0; i<childCount; i++) {
	            				// Each child must be a LinearLayout with a non-null tag; anything
	            				// else throws and shows the data-not-loaded toast.
	            				LinearLayout itemView = (LinearLayout) rssContentBox.getChildAt(i);
	            				if(itemView.getTag().equals(shId)) {
	            					TextView likesCountView = (TextView) itemView.findViewById(R.id.likes);
	            					likesCountView.setText(getResources().getString(R.string.likes) + " (" +  likeCount + ")");	
	            				}
	            			}
	            		}
	                    
	                }catch(Exception e){
	                	String msgTip = getResources().getString(R.string.DATA_UNLOADED);
	                	Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();	
	                }
	            }
	        };	    
	        
	        // Only a failure gives visible feedback; a success reads the returned fields but
	        // changes no view.
	        favProHandler = new ActivityBase.MessageHandler() {	
		    	//收藏回调句柄
		            public void handleMessage(Message msg) {
		                try {					
		                    int what = msg.what;
		                    Bundle data = msg.getData();
		                    if(what == LesConst.YES) {
		                    	
		            		}else {
		            			String msgTip = getResources().getString(R.string.CONN_NOT_AVAILABLE);
		    					Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();	 
		            			return;
		            		}
		                    String shId = data.getString("sh_id");
		                    String favCount = data.getString("fav_count");
		                    int faved = Utils.toIntValue(data.getString("faved"), 0);
		                }catch(Exception e){
		                  	String msgTip = getResources().getString(R.string.DATA_UNLOADED);
                            Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();	
		                }
		            }
		        };	    
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();        
        // The shared exit flag makes each activity that comes back to the front close itself.
        if(AppConst.userState.isExit()) {
			finish();
		}
    }
	
	/* 下载最新消息数 */
	class MessageThread  extends Thread {
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);		
			msgHandler.sendMessage(msg);
		}
	}
	
	private void pullMsgData(Message msg) { 
		try {
			MyNewMsgCountWS ws = new MyNewMsgCountWS();
			// Runs on the MessageThread's worker thread; MsgWrapper.wrap moves the server result
			// into the message's what and data.
			String resultCode = ws.request(context);
			MsgWrapper.wrap(resultCode, msg);
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}
	
	/**
	 * The request runs off the main thread, and its result goes to favProHandler.
	 */
	public void favPro(final String proId) {
		new Thread() {
			public void run() {
				String resultCode = new FavShWS().request(context, proId);
				Message msg = new Message();
				MsgWrapper.wrap(resultCode, msg);
				favProHandler.sendMessage(msg);				
			}
		}.start();
	}
	
	 public void back() {
		 finish();
	 }
		
	 /**
	  * inflate with a non-null root attaches the bar to homeRootView and returns that root. The
	  * navOn saved here is what rootActivityListener compares tab tags against, and the tab whose
	  * tag matches gets its "on" icon.
	  */
	 protected View inflateBottomNavBar(int navOn, ViewGroup homeRootView) {
		 
		 View homeView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_bar, (ViewGroup) homeRootView);
		 
		 AppConst.userState.setNavOn(navOn);
		 homeTab1View = (RelativeLayout) homeView.findViewById(R.id.homeTab1);
		 homeTab1View.setOnClickListener(rootActivityListener);			
		 if(navOn == Utils.toIntValue(homeTab1View.getTag())) {
			 homeBtnView = (ImageView) homeView.findViewById(R.id.homeBtn);
			 homeBtnView.setImageResource(R.drawable.home_on);			
		 }
		 homeTab2View = (RelativeLayout) homeView.findViewById(R.id.homeTab2);
		 homeTab2View.setOnClickListener(rootActivityListener);			
		 if(navOn == Utils.toIntValue(homeTab2View.getTag())) {
			 catsBtnView = (ImageView) homeView.findViewById(R.id.catsBtn);
			 catsBtnView.setImageResource(R.drawable.cats_on);			
		 }
		 homeTab3View = (RelativeLayout) homeView.findViewById(R.id.homeTab3);
		 homeTab3View.setOnClickListener(rootActivityListener);
		 discoveryCountView = (TextView) homeView.findViewById(R.id.discoveryCount);
		 
		 // Searched in the whole activity content rather than homeView; when absent it stays null,
		 // which msgHandler tolerates.
		 newMsgCountView = (TextView) findViewById(R.id.newMsgCount);
		 
		 homeTab4View = (RelativeLayout) homeView.findViewById(R.id.homeTab4);
		 homeTab4View.setOnClickListener(rootActivityListener);
		 if(navOn == Utils.toIntValue(homeTab4View.getTag())) {
			 msgBtnView = (ImageView) homeView.findViewById(R.id.msgBtn);
			 msgBtnView.setImageResource(R.drawable.msg_on);	
		 }
		 homeTab5View = (RelativeLayout) homeView.findViewById(R.id.homeTab5);
		 homeTab5View.setOnClickListener(rootActivityListener);
		 if(navOn == Utils.toIntValue(homeTab5View.getTag())) {
			 meBtnView = (ImageView) homeView.findViewById(R.id.meBtn);
			 meBtnView.setImageResource(R.drawable.mine_on);	
		 }
		 
		 return homeView;
	 }
	 	 
	 /**
	  * The tip argument is not used; it always opens LoginActivity.
	  */
	 protected void popupLoginWindow(String tip) {		 
		 Intent intent = new Intent(this, LoginActivity.class);
		 startActivity(intent);
	 }	
	
		
	 protected void popupLogin() {
		EditText userNameInputView = (EditText) loginDialogView.findViewById(R.id.userNameInp);
		String un = userNameInputView.getText().toString().trim();
		EditText passInputView = (EditText) loginDialogView.findViewById(R.id.passInp);
		final String up = passInputView.getText().toString().trim();
		
		// Only the password is validated; the username may be empty.
		if(!Validator.validatePassword(up)) {
			String msgTip = "用户名/邮箱或密码错误";
			Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();
			userNameInputView.requestFocus();
			return;
		}		

		// Credentials are saved before the request is sent, so silentLogin and addLoggedUser can
		// read them even if this login fails. Both split on OBJECT_SP and decode each part.
		String log_ui = Utils.encodeUTF8(un) + LesConst.OBJECT_SP + Utils.encodeUTF8(up);
		Utils.saveFile("log_ui.sh.ini", log_ui);
		
		final String username = un;
		final String password = up;
		try {
			new Thread() {
				public void run() {	
					//登录
					LoginWS ws = new LoginWS();
			    	String result = ws.request(username, password);				    	
					
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					loginHandler.sendMessage(msg);
				}				
			}.start();			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	 }
	 
	 protected void popupConfirmWindow(String tip) {
		 	// The dialog is built on the first call and reused after that.
		 	View confirmView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog,null);	
			TextView tipView = (TextView) confirmView.findViewById(R.id.tipText);
			if(!Utils.isNullOrEmpty(tip)) {
				tipView.setText(tip);
			}
			TextView confirmBtnView = (TextView) confirmView.findViewById(R.id.confirmDialogBtn);	
			confirmBtnView.setOnClickListener(rootActivityListener);
			if(confirmDialogView == null) {
				confirmDialogView = new CommonDialog(context, confirmView);
			}
		confirmDialogView.show();
	 }
	    
	 public void logout() {
		try {
			new Thread() {
				public void run() {	
					// Runs on a worker thread; the result goes to logoutHandler, which clears
					// local state only on YES.
					String result = new LogoutWS().request();
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					logoutHandler.sendMessage(msg);				
				}				
			}.start();			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	 }
		
	/**
	 * A Handler with a no-op handleMessage that the handlers above override. Built on the main
	 * thread, it is bound to the main Looper.
	 */
	public static class MessageHandler extends Handler {			
		protected MessageHandler() {			
		}        
		public void handleMessage(Message msg) {
			
		}
	}
		
	public void loadImage(final ImageView logoImageView, final String url) {
		// Returns a drawable at once when it is cached, and otherwise calls back later; only the
		// callback path converts to a bitmap and rounds the corners, here with radius 0.
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap rowPhoto = ImageUtil.drawableToBitmap(imageDrawable);				
				Bitmap roundCornerPhoto = ImageUtil.getRoundedCornerBitmap(rowPhoto, 0f);
        		logoImageView.setImageBitmap(roundCornerPhoto);
			}
		});
		if(cachedImage != null) {
			logoImageView.setImageDrawable(cachedImage);
		}
	}
	
	protected File createImageFile() throws IOException {
		// Names the file by the time to the second, so two calls in the same second give the same
		// name. The File is not created on disk here.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp + ".png";
		
		File image = new File(PictureUtil.getAlbumDir(), imageFileName);
		return image;
	}	
	
	protected String visibleText(int visible) {
		
		// Values 1 to 4 pick their own string; anything else, including 0 and negatives, gives
		// visible_0.
		String visibleStr = getResources().getString(R.string.visible_0);
		if(visible == 1) {
			visibleStr = getResources().getString(R.string.visible_1);
		}else if(visible == 2) {
			visibleStr = getResources().getString(R.string.visible_2);
		}else if(visible == 3) {
			visibleStr = getResources().getString(R.string.visible_3);
		}else if(visible == 4) {
			visibleStr = getResources().getString(R.string.visible_4);
		}
		return visibleStr;
	}

	protected String activityText(String activity) {
		
		String actStr = "";
		
		// Only the field before the first OBJECT_SP matters. For example, "2" followed by the
		// separator and more text gives act_2; null, empty or values outside 0 to 3 give "".
		String[] activityArray = null;
		if(!Utils.isNullOrEmpty(activity)) {
			activityArray = activity.split(LesConst.OBJECT_SP);
		}
		
		int actType = -1;
		if(null != activityArray && activityArray.length > 0) {
			actType = Utils.toIntValue(activityArray[0]);
		}		
		if(actType == 0) {
			actStr = getResources().getString(R.string.act_0);
		}else if(actType == 1) {
			actStr = getResources().getString(R.string.act_1);
		}else if(actType == 2) {
			actStr = getResources().getString(R.string.act_2);
		}else if(actType == 3) {
			actStr = getResources().getString(R.string.act_3);
		}

		return actStr;
	}
	
	protected void uploadPhotosRunnable(final String proId, final String detail) {
		try {
			new Thread() {
				public void run() {	
					// Gives this worker thread a Looper for anything that builds a Handler on the
					// current thread. The Looper is quit before loop is called, so loop returns at
					// once and the thread ends.
					Looper.prepare();
					uploadPhotos(proId, detail);
					Looper.myLooper().quit();
					Looper.loop();
				}				
			}.start();			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/*上传商品图片*/
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {		
		
		/**
		 * Filled by MessageHelper during the post; onPostExecute takes its first entry as the
		 * uploaded photo ids.
		 */
		private List<String> resultSet = new ArrayList<String>();
		private String proId = null;
		private String detail = null;
		
		public void setProId(String proId) {
			this.proId = proId;
		}
		
		public void setDetail(String detail) {
			this.detail = detail;
		}
		
		@Override
		protected void onPreExecute() {
				
		}
		
		@Override
		protected String doInBackground(String... photoPaths) {	
			// the last parameter is a trailing marker, not a photo path
			List<File> user_files = new ArrayList<File>();
			for(int i=0; i < photoPaths.length-1; i++) {
				 String photoPath = photoPaths[i];
				 File file = new File(photoPath);
				 if (file.isFile()) {
				     user_files.add(file);
				 }
			}	
			// addLoggedUser adds the user id and, when stored, the credentials to the multipart
			// form fields.
			Map<String,String> params = new HashMap<String,String>();
			addLoggedUser(params);
			String result = new MessageHelper(ListActivityBase.this).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_sh_photos", user_files, params, resultSet);
	        return result;
		}
		
		@Override
		protected void onPostExecute(String result) {			
			// A result of "0" counts as success and leads to updateProPhotos; with no returned
			// entry the photo ids passed on are null.
			if("0".equals(result)) {				
				String proPhotoIds = null;
				if(resultSet.size() > 0) {
					proPhotoIds = resultSet.get(0);
				}
				updateProPhotos(proId, detail, proPhotoIds);
			}	
			else {
				String msgTip = getResources().getString(R.string.DATA_POSTING_FAILED);
				Toast.makeText(ListActivityBase.this, msgTip, Toast.LENGTH_SHORT).show();
				int uploadingCount = proEditStateSaved.getUploadingCount();
				proEditStateSaved.setUploadingCount(uploadingCount-1);
				// The saved state is cleared only when a progress dialog exists; otherwise the
				// state remains after the count reaches zero.
				if(uploadingCount-1 <= 0) {
					if(null != mProgressDialog) {
						mProgressDialog.dismiss();
						proEditStateSaved.clear();
					}
				}				
			}
		}
	}	
	
	/**
	 * Passes the saved photo paths followed by a "0" marker. For example, three photos give
	 * execute(p0, p1, p2, "0"), and doInBackground reads indexes 0 to 2. A count of 0 or more than
	 * 9 starts nothing and leaves the upload count unchanged.
	 */
	private void uploadPhotos(String proId, String detail) {
		try {
			PhotoUploadTask task = new PhotoUploadTask();			
			task.setProId(proId);
			task.setDetail(detail);
			int photoCount = proEditStateSaved.getTotalPhotos().size();
			if(photoCount == 1) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0), "0");
			}else if(photoCount == 2) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1), "0");

			}else if(photoCount == 3) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1),
						proEditStateSaved.getTotalPhotos().get(2), "0");

			}else if(photoCount == 4) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1),
						proEditStateSaved.getTotalPhotos().get(2),
						proEditStateSaved.getTotalPhotos().get(3), "0");
			}else if(photoCount == 5) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1),
						proEditStateSaved.getTotalPhotos().get(2), 
						proEditStateSaved.getTotalPhotos().get(3),
						proEditStateSaved.getTotalPhotos().get(4), "0");
			}else if(photoCount == 6) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2),
						proEditStateSaved.getTotalPhotos().get(3),
						proEditStateSaved.getTotalPhotos().get(4),
						proEditStateSaved.getTotalPhotos().get(5), "0");
			}else if(photoCount == 7) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2),
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4),
						proEditStateSaved.getTotalPhotos().get(5),
						proEditStateSaved.getTotalPhotos().get(6), "0");
			}else if(photoCount == 8) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2),
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4),
						proEditStateSaved.getTotalPhotos().get(5),
						proEditStateSaved.getTotalPhotos().get(6),
						proEditStateSaved.getTotalPhotos().get(7), "0");
			}else if(photoCount == 9) {
				task.execute(proEditStateSaved.getTotalPhotos().get(0),
						proEditStateSaved.getTotalPhotos().get(1), 
						proEditStateSaved.getTotalPhotos().get(2),
						proEditStateSaved.getTotalPhotos().get(3), 
						proEditStateSaved.getTotalPhotos().get(4),
						proEditStateSaved.getTotalPhotos().get(5),
						proEditStateSaved.getTotalPhotos().get(6),
						proEditStateSaved.getTotalPhotos().get(7),
						proEditStateSaved.getTotalPhotos().get(8), "0");
			}	
		}catch(Exception e) {
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ListActivityBase.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			});
			// Same bookkeeping as the other failure paths: one fewer pending upload, and the
			// dialog is dismissed when none remain.
			int uploadingCount = proEditStateSaved.getUploadingCount();
			proEditStateSaved.setUploadingCount(uploadingCount-1);
			if(uploadingCount-1 <= 0) {
				if(null != mProgressDialog) {
					mProgressDialog.dismiss();
					proEditStateSaved.clear();
				}
			}
		}
	}
	
	protected void addLoggedUser(Map<String,String> params) {
		// The user id is always sent, and is 0 when nobody is logged in.
		long userId = AppConst.userState.getUserId();
		params.put("log_ui", userId + "");
		
		String log_ui = Utils.readTxtFile("log_ui.sh.ini");
		String username = "";
		String password = "";
		if(!Utils.isNullOrEmpty(log_ui)) {
			String[] uis = log_ui.split(LesConst.OBJECT_SP);
			username = Utils.decodeUTF8(uis[0], "");
			if(uis.length > 1) {
				password = Utils.decodeUTF8(uis[1], "");
			}						
		}
		// The stored username and password are added only when both decode to non-empty values.
		if(Utils.isNullOrEmpty(username) || Utils.isNullOrEmpty(password)) {
		}else {
			params.put("cookie_un", username);
			params.put("cookie_up", password);
		}
	}
	
	private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
		try {
			new Thread() {
				public void run() {
					// Runs on a worker thread; uploadHandler then decides whether the upload batch
					// is finished.
					String result = new UpdateShWS().request(context, proId, detail, proPhotoIds);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					uploadHandler.sendMessage(msg);				
				}				
			}.start();			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	 /**
	  * minScaleR and dm are kept between calls to maxZoom; dm is read once and cached.
	  */
	 private float minScaleR;
	 protected Matrix matrix = new Matrix();
	 private DisplayMetrics dm;
	 
	/**
	 * Scales the matrix so the whole bitmap fits on screen. For example, a 1080x1920 screen and a
	 * 2160x1920 bitmap give min(0.5, 1.0) = 0.5. postScale multiplies the existing matrix, so
	 * repeated calls compound.
	 */
	public void maxZoom(Bitmap bitmap) {
		if(bitmap == null) {
			return;
		}	
		if(dm == null) {
			dm = getResources().getDisplayMetrics();
		}
		minScaleR = Math.min((float) dm.widthPixels / (float) bitmap.getWidth(),(float) dm.heightPixels/ (float) bitmap.getHeight());
		matrix.postScale(minScaleR, minScaleR);			
	}
	
	/**
	 * The request runs off the main thread, and its result goes to likeProHandler.
	 */
	public void likePro(final String proId) {
		new Thread() {
			public void run() {
				String resultCode = new LikeShWS().request(context, proId);
				Message msg = new Message();
				MsgWrapper.wrap(resultCode, msg);
				likeProHandler.sendMessage(msg);				
			}
		}.start();
	}
	
	protected void storeWeiboApi(String weiboApi) {
		try {   			
 			// Expects three VALUE_SP fields: token URL, key and secret. With fewer, the first put
 			// still happens before the index exception is caught and printed.
 			String[] weiboApiArray = weiboApi.split(LesConst.VALUE_SP);
 			if(weiboApiArray.length > 0) {
 				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, weiboApiArray[0]);
 				AppConst.KVS.put(AppConst.WEIBO_AK, weiboApiArray[1]);
 				AppConst.KVS.put(AppConst.WEIBO_AS, weiboApiArray[2]);
 			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void storeWeixinApi(String weixinApi) {
		try {   			
 			// Expects two VALUE_SP fields: key and secret.
 			String[] weixinApiArray = weixinApi.split(LesConst.VALUE_SP);
 			if(weixinApiArray.length > 0) {
 				AppConst.KVS.put(AppConst.WEIXIN_AK, weixinApiArray[0]);
 				AppConst.KVS.put(AppConst.WEIXIN_AS, weixinApiArray[1]);
 			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private FullScreenDialog payDialogView;
	protected void popupPayWindow() {
		// A new pay panel and dialog are built on each call, replacing payDialogView.
		View payDdialogView = LayoutInflater.from(context).inflate(R.layout.pay_options_panel,null);
		payDialogView = new FullScreenDialog(context, payDdialogView);
		payDialogView.getWindow().setGravity(Gravity.FILL);
		TextView closeBtnView = (TextView) payDdialogView.findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				payDialogView.cancel();
			}
		});
		
		RelativeLayout alipayWrapperView = (RelativeLayout) payDdialogView.findViewById(R.id.alipayWrapper);
		alipayWrapperView.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// Calls the subclass hook first, then closes the panel.
				alipayClicked();
				payDialogView.cancel();
			}
		});
		
		RelativeLayout wechatWrapperView = (RelativeLayout) payDdialogView.findViewById(R.id.wechatWrapper);
		wechatWrapperView.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				wechatpayClicked();
				payDialogView.cancel();
			}
		});
		
		payDialogView.show();
	}
	
	/**
	 * Hook for the pay panel's first option, empty here so subclasses can override it.
	 */
	protected void alipayClicked() {
		
	}
	
	/**
	 * Hook for the pay panel's second option, empty here as well.
	 */
	protected void wechatpayClicked() {
		
	}	
	
	/**
	 * A dialog with the mydialog style, transparent background and a width matching the screen.
	 */
	protected class FullScreenDialog extends Dialog {
		
		public FullScreenDialog(final Context context, View dialogView) {
			super(context, R.style.mydialog);
			
			this.setContentView(dialogView);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_FULLSCREEN |  
			        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);  
			lp.gravity = Gravity.TOP|Gravity.LEFT;
			lp.y = 0; //New position Y to finishing value
			lp.x = 0; //New position X to finishing value
			// setParams fills in the width and height of these layout params from the current
			// screen.
			setParams(lp);
			this.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		}

        private void setParams(ViewGroup.LayoutParams params) {  
            DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);  
            Rect frame = new Rect();  
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
            // The height is the screen height minus the top of the visible frame; for example,
            // 1920 minus 60 gives 1860.
            params.height = dm.heightPixels - frame.top;  
            params.width = dm.widthPixels;  
        }  
	}
	
	/**
	 * A dialog with no title and a transparent background, placed at the bottom-left edge and as
	 * wide as the screen.
	 */
	protected class TransparentDialog extends Dialog {
		
		public TransparentDialog(Context context, View dialogView) {
			super(context);
			
			// Window features must be requested before setContentView, which is why this call
			// comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(dialogView);
			Window window = getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			
			WindowManager.LayoutParams wlp = window.getAttributes();
			window.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			wlp.y = 0;
			wlp.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(wlp);		
		}
	}
	
	/**
	 * Opens a full-screen dialog showing photoUrl through loadImage, with a button that closes it.
	 */
	protected void popupScreenPhotoWindow(String photoUrl) {
		View dialogView = LayoutInflater.from(context).inflate(R.layout.screen_photo_panel,null);
		screenPhotoDialogView = new FullScreenDialog(context, dialogView);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL);
		ImageView closeScreenBtnView = (ImageView) dialogView.findViewById(R.id.closeScreenBtn);
		closeScreenBtnView.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				screenPhotoDialogView.cancel();
			}
		});
		ImageView screenPhotoView = (ImageView) dialogView.findViewById(R.id.screenPhoto);		
		loadImage(screenPhotoView, photoUrl);
		
		screenPhotoDialogView.show();
	}	
		
	/**
	 * Replaced each time popupScreenPhotoWindow runs; the close button cancels whichever dialog is
	 * current.
	 */
	private FullScreenDialog screenPhotoDialogView;
}
