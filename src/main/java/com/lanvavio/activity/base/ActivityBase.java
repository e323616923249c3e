package com.lanvavio.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.AppTagHandler;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.FindPassActivity;
import com.lanvavio.sh.FlagActivity;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.LoginOptionsActivity;
import com.lanvavio.sh.MainActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.ShareProductByEmailActivity;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WriteEmailActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.MyMsgsActivity;
import com.lanvavio.sh.user.ProductListActivity;
import com.lanvavio.sh.webservice.endpoint.LoginWS;
import com.lanvavio.sh.webservice.endpoint.SilentLoginWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.FavShWS;
import com.lanvavio.sh.webservice.endpoint.product.HotShWS;
import com.lanvavio.sh.webservice.endpoint.product.LikeShWS;
import com.lanvavio.sh.webservice.endpoint.product.OnOffShelfShWS;
import com.lanvavio.sh.webservice.endpoint.product.RemoveShWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShCommentWS;
import com.lanvavio.sh.webservice.endpoint.product.TopShWS;
import com.lanvavio.sh.webservice.endpoint.profile.LogoutWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyNewMsgCountWS;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.state.ProductEditState;
import com.lanvavio.util.AsyncImageLoader;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.PictureUtil;
import com.lanvavio.util.Validator;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity{
	/**
	 * Alias for this activity, so anonymous listeners and inner classes can pass the activity as a
	 * Context without writing ActivityBase.this.
	 */
	private final Context context = this;
	
	/**
	 * Filled with the default display's metrics in onCreate; minZoom, maxZoom and both center
	 * methods read widthPixels and heightPixels from it, so they throw NullPointerException if
	 * called before onCreate.
	 */
	private DisplayMetrics dm; 
	private float minScaleR;
	
	/**
	 * Result handlers for the account flows and the message count. All five are created in
	 * onCreate, and the worker threads in silentLogin, popupLogin, logout, downloadNewApp and
	 * MessageThread post to them, so those paths must not start before onCreate.
	 */
	protected Handler logoutHandler;
	protected Handler loginHandler;
	protected Handler msgHandler;
	protected Handler versionUdpHandler;
	protected Handler silentLoginHandler;
	
	/**
	 * Dialogs that the listener code cancels; loginDialogView is not built in this class, so a
	 * subclass has to create it before popupLogin or the login success path touches it.
	 */
	protected CommonDialog loginDialogView;
	protected CommonDialog confirmDialogView;
	protected FullScreenDialog payDialogView;
	protected FullScreenDialog shareDialogView;
	protected CommonDialog exitDialogView;
	protected CommonDialog shareToWeixinDialogView;
	
	protected Map<String, String> params4Order = new HashMap<String, String>();
	/**
	 * Pool of five worker threads shared by imageGetter, wechatShare and setWebpageObj; a sixth
	 * concurrent job waits in the queue until one of the five finishes.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	protected ImageView myContactsBtnView;
	protected ImageView catsBtnView;
	protected ImageView shutAdsBtnView;
	
	protected TextView discoveryCountView;
	protected TextView newMsgCountView;
	protected ImageView homeBtnView;
	protected ImageView msgBtnView;
	protected ImageView meBtnView;

	protected int pageSize = LesConst.TOP_20;
	private ProgressDialog mProgressDialog;
	
	protected CommonDialog versionUdpDialogView;
	/**
	 * Static, so the values parsed by showUpdataDialog are still there when rootActivityListener
	 * handles the dialog's buttons; they are shared by every activity instance, and a later
	 * showUpdataDialog call overwrites them for all.
	 */
	private static String newVersionDesc;
	private static String newAppVersion;
	private static String newAppVersionUrl;
	private static int newAppVersionChkInterval;

	/**
	 * alipayHandler receives the SDK result (what == SDK_PAY_FLAG), alipaySignHandler the server's
	 * signed order, and alipayRespHandler the server's verification of the payment; the chain runs
	 * sign, then pay, then verify.
	 */
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private static final int SDK_PAY_FLAG = 1;

	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;
	protected LinearLayout middleAdResultsBoxView;
	
	/**
	 * Set by alipaySigned from the sign service's reply and sent by scanAlipay when asking the
	 * server whether this payment went through.
	 */
	public String paymentId = "";
	/**
	 * Sent as the order subject in getAlipayOrderInfo; public and non-final, so callers can
	 * replace it before alipay runs.
	 */
	public String subject = "二手集增值服务";
	protected CommonDialog popupCatListDialogView;
	protected CommonDialog popupLocListDialogView;
	private CommonDialog addedToCartDialog;
	
	/**
	 * Target item id and promotion option chosen in the top or hot dialogs. alipay refuses to
	 * start without optType, and after a verified payment alipayRespHandler sends optId to topPro
	 * when optType starts with "top" or to hotPro when it starts with "hot".
	 */
	public String optId = null;
	public String optType = null;
	
	/**
	 * Current category and location choices. parseCatsData, parseLocsData and the parsePicked
	 * methods write the id and name pairs, and subclasses read them in the set*Data hooks. An
	 * empty string means a level was cleared because its source list was empty.
	 */
	protected String catId = null;
	protected String catName = null;
	protected String catInfoSet = null;
	protected String countryId = null;
	protected String countryName = null;
	protected String countryInfoSet = null;
	protected String provId = null;
	protected String provName = null;
	protected String provInfoSet = null;
	protected String cityId = null;
	protected String cityName = null;
	protected String cityInfoSet = null;
	protected String countyId = null;
	protected String countyName = null;
	protected String countyInfoSet = null;

	protected QQAuth mQQAuth;
	protected Handler guaranteeProHandler;
	
	/**
	 * Blocking image getter for Html.fromHtml: the load runs on executorService while the calling
	 * thread polls a scratch ImageView once a second, so each image can hold the caller for up to
	 * about ten seconds, and null is returned if nothing arrived by then.
	 */
	protected Html.ImageGetter imageGetter = new Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(final String source) {
			// Never shown; it only carries the drawable from the loader's callback to the polling
			// loop below.
			final ImageView imageView = new ImageView(context);
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						asyncImageLoader.loadDrawable(source, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable drawable) {
								imageView.setImageDrawable(drawable);
							}
						});
					} catch (Exception e) {
						// Wrapped so the Runnable can rethrow; submit stores the exception in the
						// Future, which is discarded, so the failure shows up here only as the
						// loop running out of tries.
						throw new RuntimeException(e);
					}
				}
			});
			
			// wait up to 10 seconds for the image to be loaded
			Drawable drawable = null;
			int tries = 0;
			// Ten checks with a 1000 ms sleep after each miss: a drawable that appears after 2.5 s
			// is seen on the fourth check, when tries is 3.
			while(tries < 10){
				drawable = imageView.getDrawable();
				if(drawable != null){
					break;
				}
				tries ++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt only cuts that sleep short; the loop keeps counting toward ten.
					e.printStackTrace();
				}
			}
			// A Drawable's bounds start empty and Html's image spans draw it at its bounds, so
			// without this the image would take no space; using the intrinsic size means no
			// scaling.
			if(drawable != null){
				int ww = drawable.getIntrinsicWidth();
				int hh = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, ww, hh);
			}
			
			return drawable;
		}
	};
	
	/**
	 * The actual URLDrawable which will be returned to UrlImageGetter
	 */
	protected class URLDrawable extends BitmapDrawable {
		/**
		 * Starts as the launcher icon in a screen-wide box; ImageGetterAsyncTask later swaps in
		 * the downloaded picture through the drawable field and flips loaded.
		 */
		public URLDrawable(Context context) {
			this.setBounds(getDefaultImageBounds(context));
			drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
			drawable.setBounds(getDefaultImageBounds(context));
		}

		public boolean isLoaded() {
			return loaded;
		}

		// the drawable that you need to set, you could set the initial drawable
		// with the loading image if you need to
		protected Drawable drawable;
		/**
		 * Set to true only by ImageGetterAsyncTask.onPostExecute after a successful download; it
		 * stays false when the fetch fails and the icon remains.
		 */
		protected boolean loaded = false;

		/**
		 * Drawing delegates to the inner drawable, so replacing that field changes what the span
		 * shows without replacing the object Html already holds.
		 */
		@Override
	    public void draw(Canvas canvas) {
	        // override the draw to facilitate refresh function later
	        if(drawable != null) {
	            drawable.draw(canvas);
	        }
	    }
		
		public Drawable getDrawable() {
			return drawable;
		}

		/**
		 * Width of the default display and three quarters of it as height, for example 1080 wide
		 * gives 1080 by 810. The cast means the context must be an Activity, or this throws
		 * ClassCastException.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			int height= width*3/4;
			return new Rect(0, 0, width, height);
		}
	}
	
	/**
	 * The Html.ImageGetter which will be used to download and store the HTTP image
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		/**
		 * Activity used for resources and display size; getDefaultImageBounds casts it to
		 * Activity.
		 */
		Context context;
		// this is the textview which we will refresh after we've downloaded the
		// image
		TextView textView;

		public URLImageGetter(Context ctx, TextView textView) {
			context = ctx;
			this.textView = textView;
		}

		/**
		 * Returns the placeholder at once so Html.fromHtml can finish, and starts one AsyncTask
		 * per image that later fills it in.
		 */
		@Override
		public Drawable getDrawable(String source) {
			URLDrawable urlDrawable = new URLDrawable(context);
			new ImageGetterAsyncTask(urlDrawable).execute(source);
			return urlDrawable;// return reference to URLDrawable which will asynchronously load the image specified in the src tag
		}
		
		/**
		 * Async Task to download file from URL
		 */
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
	        URLDrawable urlDrawable;
	
	        public ImageGetterAsyncTask(URLDrawable d) {
	            this.urlDrawable=d;
	        }
	
	        /**
	         * Runs on the main thread after doInBackground; a null result leaves the placeholder
	         * and loaded false. requestLayout makes the TextView measure again so the span takes
	         * the new drawable's bounds.
	         */
	        @Override
	        protected void onPostExecute(Drawable result) {           
	        	if(result != null){
		            // change the reference of the current drawable to the result from the HTTP call
		            urlDrawable.drawable = result;
		            
		            urlDrawable.loaded = true;
		            
			        // redraw the image by invalidating the container
			        URLImageGetter.this.textView.requestLayout();
	        	}
	        }
	
			/**
			 * Only the first URL is used; getDrawable passes exactly one.
			 */
			@Override
			protected Drawable doInBackground(String... url) {
				return this.fetchDrawable(url[0]);
			}
			
			/**
			 * Downloads and decodes on the background thread; any exception in these steps, such
			 * as a bad URL, a network error or undecodable data, returns null so onPostExecute
			 * keeps the placeholder.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable;
		        try {
		        	URL url = new URL(urlString);
		        	Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null));
		    		// maxZoom only post-multiplies the activity's shared matrix field; the
		    		// drawable's own size comes from the bounds computed below.
		    		maxZoom(bitmap);
		        	// getResources here is the outer activity's, so the BitmapDrawable takes the
		        	// activity's display density.
		        	drawable = new BitmapDrawable(getResources(), bitmap);
		        } catch (Exception e) {
		            return null;
		        }
		        
				Rect rect = getDefaultImageBounds(context);
		        double w = rect.width();//自适应图片宽度
		        double h = rect.height();//自适应图片高度
				double ww = drawable.getIntrinsicWidth();//图片真实宽度
				double hh = drawable.getIntrinsicHeight();//图片真实高度
				
				// Scale is the larger of the width and height ratios against the box, floored at 1
				// so images are shrunk to fit but never enlarged. With a 1080 by 810 box, a 2160
				// by 1080 picture gives ratios 2 and 1.33, scale 2, bounds 1080 by 540; a 540 by
				// 300 picture gives 0.5 and 0.37, clamped to 1, and keeps 540 by 300.
				double drawableScale = ww / w;
				double drawableScaleH = hh / h;
				drawableScale = drawableScale > drawableScaleH ? drawableScale : drawableScaleH;
				if(drawableScale < 1){
					drawableScale = 1;
				}
				
		        // The int casts truncate, so a width of 1001 at scale 2 becomes 500.
		        int drawableWidth = (int)((double)drawable.getIntrinsicWidth()/(double)drawableScale);
		        int drawableHeight = (int)((double)drawable.getIntrinsicHeight()/(double)drawableScale);
		        
	            drawable.setBounds(0, 0, drawableWidth, drawableHeight);
	            return drawable;
		    }
		}
		
		/**
		 * Same box rule as URLDrawable.getDefaultImageBounds: display width by three quarters of
		 * it.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			int height= width*3/4;
			return new Rect(0, 0, width, height);
		}
	}
	
	/**
	 * The Html.ImageGetter which downloads the HTTP image and shares it
	 */
	protected class ShareToImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;
		/**
		 * Item id and title are handed to shareTo once the picture arrives.
		 */
		private String itemId;
		private String title;

		public ShareToImageGetter(Context ctx, TextView textView, String itemId, String title) {
			context = ctx;
			this.textView = textView;
			this.itemId = itemId;
			this.title = title;
		}

		/**
		 * Not used for rendering: it returns null and only starts a download whose result is
		 * passed to shareTo; longPressedItemListener calls it directly.
		 */
		@Override
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}
		
		/**
		 * Async Task to download file from URL
		 */
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
	
			/**
			 * Sharing happens only when the download succeeded; on failure nothing is shown to the
			 * user.
			 */
			@Override
	        protected void onPostExecute(Drawable result) {           
	        	if(result != null){
			        shareTo(itemId, title, result);
	        	}
	        }
	
			@Override
			protected Drawable doInBackground(String... url) {
				return this.fetchDrawable(url[0]);
			}
			
			/**
			 * Same download and fit-to-box sizing as URLImageGetter.fetchDrawable; any exception
			 * gives null, which cancels the share.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable;
		        try {
	        	URL url = new URL(urlString);
	        	Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null));
	    		maxZoom(bitmap);
	        	drawable = new BitmapDrawable(getResources(), bitmap);
		        } catch (Exception e) {
		            return null;
		        }
	            
				Rect rect = getDefaultImageBounds(context);
		        double w = rect.width();//自适应图片宽度
		        double h = rect.height();//自适应图片高度
				double ww = drawable.getIntrinsicWidth();//图片真实宽度
				double hh = drawable.getIntrinsicHeight();//图片真实高度
				
				double drawableScale = ww / w;
				double drawableScaleH = hh / h;
				drawableScale = drawableScale > drawableScaleH ? drawableScale : drawableScaleH;
				if(drawableScale < 1){
					drawableScale = 1;
				}
				
		        int drawableWidth = (int)((double)drawable.getIntrinsicWidth()/(double)drawableScale);
		        int drawableHeight = (int)((double)drawable.getIntrinsicHeight()/(double)drawableScale);
		        
		        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
		        return drawable;
		    }
		}
		
		public Rect getDefaultImageBounds(Context context) {
			int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			int height= width*3/4;
			return new Rect(0, 0, width, height);
		}
	}
	
	/**
	 * 已安装则启动应用，否则打开目标地址
	 */
	protected static void launchApp(Context context, String packageName, String targetUrl){
		// When the package is present its launcher intent is started; otherwise the URL is opened
		// through goToTarget.
		if(isAppInstalled(context, packageName)){
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
		}
		else{
			goToTarget(context, targetUrl);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which is the
	 * only case that yields false.
	 */
	protected static boolean isAppInstalled(Context context, String packageName){
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Opens the URL with ACTION_VIEW; if no installed app can handle it, the
	 * ActivityNotFoundException is swallowed and nothing happens.
	 */
	protected static void goToTarget(Context context, String targetUrl){
		Uri uri = Uri.parse(targetUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	/**
	 * 静默登录
	*/
	protected void silentLogin(){
		// The request runs on the calling thread, and its result goes to silentLoginHandler. The
		// credentials are what popupLogin saved: the encoded user name and password joined by
		// OBJECT_SP.
		try {
			String userPass = Utils.readTxtFile("log_ui.sh.ini");
			String userName = null;
			String userPassword = null;
			if(!Utils.isNullOrEmpty(userPass)){
				// A string without OBJECT_SP yields one element, so the name is read and the
				// password stays null.
				String[] profile = userPass.split(LesConst.OBJECT_SP);
				userName = Utils.decodeUTF8(profile[0]);
				if(profile.length > 1){
					userPassword = Utils.decodeUTF8(profile[1]);
				}
			}
			// Read separately from the credentials; when there is no complete name and password
			// pair, a non-empty uuid alone is enough to attempt the silent login, sent with
			// whatever name or password was found, possibly null.
			String uuid = Utils.readTxtFile("log_uid.pntar.ini");
			SilentLoginWS sls = new SilentLoginWS();
			
			if(!Utils.isNullOrEmpty(userName) && !Utils.isNullOrEmpty(userPassword)){
				String info = sls.request(userName, userPassword, uuid);
				
				Message message = new Message();
				MsgWrapper.wrap(info, message);
				silentLoginHandler.sendMessage(message);
			}
			else if(!Utils.isNullOrEmpty(uuid)){
				String info = sls.request(userName, userPassword, uuid);
				
				Message message = new Message();
				MsgWrapper.wrap(info, message);
				silentLoginHandler.sendMessage(message);
			}
		} catch (Exception e) {
			// Any failure, including the request, is only printed; silentLoginHandler gets nothing
			// and the login state is unchanged.
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * 移动设备操作系统版本
	 * @return
	 */
	protected int getPhoneAndroidSDK() {
        // Returns Build.VERSION.SDK_INT, the API level of the running system.
        int version = 0;
        try {  
            version = Integer.valueOf(Build.VERSION.SDK_INT); 
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;  
    }
	/**
	 * 获取当前应用程序的版本号
	 * @return
	 */
	protected String getVersionName() {
        // versionName of this app's own package, compared as a plain string by isNewVersion and
        // updateVersion; null if the lookup fails.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	/**
	 * 升级提示
	 */
	protected void showUpdataDialog(String info) {
		// info holds four VALUE_SP-separated fields: version, download URL, HTML description and
		// re-check interval in days. Fewer than four throws ArrayIndexOutOfBoundsException to the
		// caller before any dialog appears.
		String[] arr = info.split(LesConst.VALUE_SP);
		// Stored in the static fields so the Cancel and Confirm branches of rootActivityListener
		// can use the URL and interval later.
		newAppVersion = arr[0];//new app version
		newAppVersionUrl = arr[1];//new app download url
		newVersionDesc = arr[2];//new app version description
		newAppVersionChkInterval = Utils.toIntValue(arr[3]);//new app auto check interval days
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		// Inflated on every call but only handed to CommonDialog on the first one; later calls
		// reuse the first dialog and look up its views through versionUdpDialogView.
		View loadView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		
		if(versionUdpDialogView == null){
			versionUdpDialogView = new CommonDialog(this.context, loadView);
		}
		
		TextView pageTitleView = (TextView)versionUdpDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(this.getResources().getString(R.string.app_name) + newAppVersion + "版本升级提示");
		
		String msg = "<h5>新版本更新了：</h5>" + newVersionDesc;
		TextView contentView = (TextView)versionUdpDialogView.findViewById(R.id.tipText);
		// The description is HTML from the server, rendered with AppTagHandler for tags Html does
		// not handle itself.
		contentView.setText(Html.fromHtml(msg, null, new AppTagHandler()));
		
		TextView actCancelView = (TextView)versionUdpDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(this.getResources().getString(R.string.no_udp));
		// Both buttons route to rootActivityListener: actCancel records the next allowed check
		// time, actConfirm starts downloadNewApp.
		actCancelView.setOnClickListener(rootActivityListener);
		
		TextView actConfirmView = (TextView)versionUdpDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(this.getResources().getString(R.string.udp));
		actConfirmView.setOnClickListener(rootActivityListener);
		
		versionUdpDialogView.show();
	}
	/**
	 * 下载新的apk
	 * @param downURL
	 */
	protected void downloadNewApp(String downURL) {
	    // Shows a horizontal progress bar and downloads on a new Thread. Success posts
	    // LesConst.YES to versionUdpHandler, which finishes this activity; any exception posts
	    // LesConst.NO, which shows UPDATE_FAILED.
	    final ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setMessage("正在下载更新");
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setCancelable(true);
	    progressDialog.show();
	    final String downURLStr = downURL;
	    new Thread() {
	        @Override
	        public void run() {
	            try {
	                // Returns null when external storage is not mounted; hasSameSignature then
	                // returns false, and the mismatch exception below turns that into the failure
	                // message.
	                File file = getFileFromServer(downURLStr, progressDialog);
	                sleep(3000);
	                // The APK must carry this app's package name and the same signing certificates
	                // as the installed app; otherwise it is deleted and installation never starts.
	                if(!hasSameSignature(file)){
	                	if(file != null){
	                		file.delete();
	                	}
	                	throw new IOException("APK signature mismatch");
	                }
	                // installApk only launches the installer; the YES message that follows
	                // finishes this activity.
	                installApk(file);
	                progressDialog.dismiss();
	                
	                Message message = new Message();
	                message.what = LesConst.YES;
					versionUdpHandler.sendMessage(message);
	            } 
	            catch (Exception e) {
	                Message message = new Message();
	                message.what = LesConst.NO;
					versionUdpHandler.sendMessage(message);
					
	                e.printStackTrace();
	            }
	        }
	    }.start();
	}
	/**
     * 下载新的apk
     * @param url
     * @param pd
     * @return
     * @throws Exception
     */
    public static File getFileFromServer(String url, ProgressDialog pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            
        	// Connect timeout of 5000 ms; the progress maximum is the reported Content-Length,
        	// which HttpURLConnection gives as -1 when the server omits it.
        	URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(5000);
            //获取到文件的大小 
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // The app's own cache folder, which no other app can write, so the package installed
            // is the one whose signature was checked.
            File file = new File(pd.getContext().getCacheDir(), "SecondhandUdp.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            // Copies in 1 KB chunks and reports the running byte total, so after three full reads
            // the bar shows 3072.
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
	 * Compares the downloaded archive with the installed app: a null file, an unparsable archive,
	 * no signatures or a different package name all fail; otherwise Arrays.equals requires the
	 * same certificates in the same order.
	 */
	private boolean hasSameSignature(File file) {
		if(file == null){
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || !getPackageName().equals(archiveInfo.packageName)){
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * 安装apk
	 * @param file
	 */
	protected void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        startActivity(intent);
    }
	/**
	 * 检查版本更新(外网)
	*/
	protected boolean isNewVersion(String info){
		// True when the server's version string differs from versionName in any way, not only when
		// it is newer, and the saved next-check time in appv.sh.ini is absent or already past. For
		// example, after Cancel with a 7-day interval the prompt stays hidden for seven days.
		if(Utils.isNullOrEmpty(info)){
			return false;
		}
		
		String app_version = getVersionName();
		String[] arr = info.split(LesConst.VALUE_SP);
		String new_app_version = arr[0];
		String lastChkDate = Utils.readTxtFile("appv.sh.ini");
		
		return (!new_app_version.equals(app_version) && (Utils.isNullOrEmpty(lastChkDate) || new Date().getTime() > Utils.toLongValue(lastChkDate)));
	}
	/**
	 * 更新版本(外网)
	*/
	protected void updateVersion(String info){
		// Same test as isNewVersion, then shows the prompt; empty info does nothing.
		if(Utils.isNullOrEmpty(info)){
			return;
		}
		
		String app_version = getVersionName();
		String[] arr = info.split(LesConst.VALUE_SP);
		String new_app_version = arr[0];
		String lastChkDate = Utils.readTxtFile("appv.sh.ini");
		
		if(!new_app_version.equals(app_version) && (Utils.isNullOrEmpty(lastChkDate) || new Date().getTime() > Utils.toLongValue(lastChkDate))){
			showUpdataDialog(info);
		}
		return;
	}
	
	protected void storeWeiboApi(String info){
		try {
			// Expects URL, key and secret in that order; with fewer fields the missing index
			// throws, earlier keys stay written in AppConst.KVS, and the exception is only
			// printed.
			String[] arr = info.split(LesConst.VALUE_SP);
			if(arr.length > 0){
				AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, arr[0]);
				AppConst.KVS.put(AppConst.WEIBO_AK, arr[1]);
				AppConst.KVS.put(AppConst.WEIBO_AS, arr[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}	
	
	protected void storeWeixinApi(String info){
		try {
			// Expects key and secret; with a single field WEIXIN_AK is written, then the missing
			// second index throws and is printed.
			String[] arr = info.split(LesConst.VALUE_SP);
			if(arr.length > 0){
				AppConst.KVS.put(AppConst.WEIXIN_AK, arr[0]);
				AppConst.KVS.put(AppConst.WEIXIN_AS, arr[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}	

	/**
	 * 初始化WebView
	 * @param wv
	 */
	protected void initWebView(WebView wv, WebChromeClient wcc, int width) {
		// JavaScript and DOM storage are on; a wide viewport with overview mode fits wide pages to
		// the screen width.
		WebSettings webSettings = wv.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		wv.setHorizontalScrollBarEnabled(false);// 不滚动
		
		// A null client falls back to MyWebChromeClient, which hides the video icon box at 100%
		// progress.
		wv.setWebChromeClient(wcc == null ? new MyWebChromeClient(): wcc);
		
		// Injects a ResizeImages function that caps every img at width minus 20 pixels, for
		// example 1080 gives max-width:1060px, then calls it; it acts on the page loaded when this
		// runs, so images added later are not resized.
		wv.loadUrl("javascript:(function(){var script = document.createElement('script');script.type = 'text/javascript';script.text = \"function ResizeImages() { var myimg;for(i=0;i <document.images.length;i++){myimg = document.images[i];myimg.setAttribute('style','max-width:"+(width-20)+"px;height:auto');}}\";document.getElementsByTagName('head')[0].appendChild(script);})()");
		wv.loadUrl("javascript:ResizeImages()");
	}
	
	/**
	 * 初始化WebView
	 * @param wv
	 */
	protected void initCommonWebView(WebView wv, int width) {
		// Variant with single-column layout and app cache, no chrome client, and the view made
		// visible and clickable; the same image-resizing script follows.
		WebSettings webSettings = wv.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
		
        wv.setClickable(true);
        wv.setLongClickable(true);
        wv.setVisibility(android.view.View.VISIBLE);
        wv.setHorizontalScrollBarEnabled(false);// 不滚动
        
		wv.loadUrl("javascript:(function(){var script = document.createElement('script');script.type = 'text/javascript';script.text = \"function ResizeImages() { var myimg;for(i=0;i <document.images.length;i++){myimg = document.images[i];myimg.setAttribute('style','max-width:"+(width-20)+"px;height:auto');}}\";document.getElementsByTagName('head')[0].appendChild(script);})()");
		wv.loadUrl("javascript:ResizeImages()");
	}
	
	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At full load, hides the videoIconBox found two parents above the WebView; if the
			// hierarchy differs, the cast or lookup fails and the exception is only printed.
			if(newProgress == 100){
				try {
					FrameLayout objPlayer = (FrameLayout)view.getParent().getParent();
					View videoIconBox = objPlayer.findViewById(R.id.videoIconBox);
					videoIconBox.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Activity.setProgress works on a 0 to 10000 scale, so 100 percent maps to 10000.
			ActivityBase.this.setProgress(newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
	}
	public class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", LesConst.WEBSITE_ROOT);
			view.loadUrl(url, extraHeaders);
			
			return true;
		}
	}
	
	public class MyWebViewDownLoadListener implements DownloadListener { 
		
		@Override 
		public void onDownloadStart(String url, String userAgent, 
			String contentDisposition, String mimetype, 
			long contentLength) {  
			
			// Downloads are handed to whatever app handles ACTION_VIEW for the URL instead of
			// being saved here.
			Uri uri = Uri.parse(url); 
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		    ActivityBase.this.startActivity(intent); 
		} 
	}
	
	protected File createImageFile() throws IOException {
		// Names the file by the current second, so two calls within one second give the same path;
		// only a File object is made, and the caller writes the file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "photo_" + timeStamp + ".png";
	    File albumF = PictureUtil.getAlbumDir();
	    File imageF = new File(albumF, imageFileName);
	    return imageF;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything the screen's actions depend on is set up here: display metrics, then every
		// result Handler, and a MessageThread that fetches the unread message count. Handlers made
		// here bind to the main thread's Looper, so their handleMessage runs on the UI thread.
		super.onCreate(savedInstanceState);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// On success copies the user fields from the reply bundle into the global user state,
		// closes the login dialog, runs silentLogin and lets the subclass refresh through
		// reloadPage; on failure shows the server's SIGNIN message if one came back.
		loginHandler = new MessageHandler() {
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						Toast.makeText(ActivityBase.this, "登录成功", Toast.LENGTH_SHORT).show();
						
						Bundle data = message.getData();
						// A missing or non-numeric uid falls back to 0.
						long uid = Utils.toLongValue(data.getString("uid"), 0);
						String uname = data.getString("uname");
						String uphoto = data.getString("uphoto");
						int hasuphoto = Utils.toIntValue(data.getString("hasuphoto"));
						String uphone = data.getString("uphone");
						
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
						
						loginDialogView.cancel();
						 
						silentLogin();
						reloadPage();
					}
					else{
						Bundle data = message.getData();
						String msg = data.getString(LesConst.SIGNIN);
						if(!Utils.isNullOrEmpty(msg)){
							Toast.makeText(ActivityBase.this, msg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success resets the global user state, blanks both credential files so silentLogin has
		// nothing left to send, and returns to TabMainActivity; otherwise shows ERROR_500 from the
		// reply or DATA_UNLOADED.
		logoutHandler = new MessageHandler() {
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						AppConst.userState.setLoggedIn(false, 0, "", "", LesConst.NO, "");
						Utils.saveFile("log_ui.sh.ini", "");
						Utils.saveFile("log_uid.pntar.ini", "");
						
						Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
						ActivityBase.this.startActivity(intent);
					}
					else{
						Bundle data = message.getData();
						String msg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(msg)){
							Toast.makeText(ActivityBase.this, msg, Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
    	// Shows the badges only for a positive count mc; the views are null-checked because only
    	// screens that called inflateBottomNavBar have them. Any failure is ignored and the badges
    	// stay as they were.
    	msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle data = msg.getData();//new message
					if(result == LesConst.YES){
						String mc = data.getString("mc");
						if(Utils.toIntValue(mc) > 0){
							if(discoveryCountView != null){
							discoveryCountView.setVisibility(View.VISIBLE);
							}
							if(newMsgCountView != null){
								newMsgCountView.setText(mc);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
				}
				return;
    		}
    	};
    	
		// YES arrives after the installer was launched, so this activity closes; NO or any failure
		// shows UPDATE_FAILED.
		versionUdpHandler = new MessageHandler() {
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						ActivityBase.this.finish();
					}
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Only a successful reply changes anything: it marks the user logged in with the returned
		// fields, and failures leave the state as is without a message.
		silentLoginHandler = new MessageHandler() {
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						Bundle data = message.getData();
						long uid = Utils.toLongValue(data.getString("uid"), 0);
						String uname = data.getString("uname");
						String uphoto = data.getString("uphoto");
						int hasuphoto = Utils.toIntValue(data.getString("hasuphoto"));
						String uphone = data.getString("uphone");
						
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Started after msgHandler is assigned, because the thread posts to it when the count
		// request returns; one request is made per onCreate.
		new MessageThread().start();
		
		// SDK_PAY_FLAG arrives when PayTask.pay returns; the SDK's result string is not inspected
		// here, and the server is asked instead through scanAlipay.
		alipayHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					if(flag == SDK_PAY_FLAG){
						scanAlipay();
					}
					else if(flag == SDK_CHECK_FLAG){
						Toast.makeText(ActivityBase.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		// A YES reply carries order_info and payment_id for alipaySigned; anything else shows a
		// signing-failed toast.
		alipaySignHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();//new message
					if(flag == LesConst.YES){
						alipaySigned(data);
					}
					else{
						Toast.makeText(ActivityBase.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Verifies a payment with the server. A YES reply with a non-empty payment string
		// completes the purchase; an empty string, a NO reply or any exception retries through
		// rescanAlipay while alipayRespCheckedTimes is below maxPayRespCheckTimes, and after that
		// shows paying_failed.
		alipayRespHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle data = msg.getData();//new message
					if(flag == LesConst.YES){
						String payment = data.getString("payment");
						if(Utils.isNullOrEmpty(payment)){
							if(alipayRespCheckedTimes < maxPayRespCheckTimes){
								rescanAlipay();
							}
							else{
								Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
							}
						}
						else{
							// The payment string needs at least four VALUE_SP fields; fields 1 and
							// 3 are compared, and fewer fields throw into the retry branch.
							String[] ps = payment.split(LesConst.VALUE_SP);
							
							// 实际收款账号与官方收款账号不一致
							if(!ps[1].equals(ps[3])){
								AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(context);  
								alertBuilder.setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityBase.this.finish();
									}
								}).show();
								// Returns without promoting the item; the dialog's button finishes
								// the activity.
								return;
							}
							
							// optType chooses the promotion: a prefix of "top" calls topPro, "hot"
							// calls hotPro, and any other value does nothing further.
							if(optType.startsWith("top")){
								topPro(optId, optType);
							}
							else if(optType.startsWith("hot")){
								hotPro(optId, optType);
							}
						}
					}
					else{
						if(alipayRespCheckedTimes < maxPayRespCheckTimes){
							rescanAlipay();
						}
						else{
							Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
						}
					}
				} 
				catch (Exception e) {
					if(alipayRespCheckedTimes < maxPayRespCheckTimes){
						rescanAlipay();
					}
					else{
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		
		// Relabels the top button of the item whose tag equals optId, the field set when the
		// option was chosen, not an id from the reply. The search covers up to three LinearLayout
		// boxes and stops at the first match in each; every child must be a LinearLayout, or the
		// cast fails into DATA_UNLOADED.
		topProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();

						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(optId)){
									TextView topBtnView = (TextView)item.findViewById(R.id.topBtn);
									topBtnView.setText(ActivityBase.this.getResources().getText(R.string.item_topped));
									break;
								}
							}
						}
					}
					else{
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
		
		// Same as topProHandler for the hot promotion: the hotBtn of the item tagged optId gets
		// item_hotted.
		hotProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					if(message.what == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();
						
						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(optId)){
									TextView hotBtnView = (TextView)item.findViewById(R.id.hotBtn);
									hotBtnView.setText(ActivityBase.this.getResources().getText(R.string.item_hotted));
									break;
								}
							}
						}
					}
					else{
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
		
		// Removes the item view whose tag equals the deleted id in the reply. The break is
		// required: after removeView the children shift and itemCount is stale, so continuing
		// could read past the end.
		delProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					int result = message.what;
					Bundle data = message.getData();
					if(result == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						
						String deletedId = data.getString(LesConst.DATA_DELETED);
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();
						
						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(deletedId)){
									resultBox.removeView(item);
									break;
								}
							}
						}
					} 
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}	
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
		
		// No break here, so every item tagged with the id in each box gets the new reply count,
		// shown as the reply label plus the count in parentheses.
		replyProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					int result = message.what;
					Bundle data = message.getData();
					if(result == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.REPLIED), Toast.LENGTH_SHORT).show();
						String shId = data.getString("sh_id");
						String replyCount = data.getString("reply_count");
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();
						
						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(shId)){
									TextView repliesView = (TextView)item.findViewById(R.id.replies);
									repliesView.setText(ActivityBase.this.getResources().getString(R.string.reply) + " (" + replyCount + ")");
								}
							}
						}
					}
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
		
		// Updates the delBtn text of the matching item from ONSHELF in the reply: 0, also the
		// default when it is missing, shows onshelfItem, and any other value shows offshelfItem.
		offshelfProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					int result = message.what;
					Bundle data = message.getData();
					if(result == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
						String updatedId = data.getString(LesConst.DATA_UPDATED);
						int shVisible = Utils.toIntValue(data.getString(LesConst.ONSHELF), 0);
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();
						
						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(updatedId)){
									TextView shVisibleTxtView = (TextView)item.findViewById(R.id.delBtn);
									if(shVisible == 0){
										shVisibleTxtView.setText(context.getResources().getString(R.string.onshelfItem));
									}
									else{
										shVisibleTxtView.setText(context.getResources().getString(R.string.offshelfItem));
									}
									break;
								}
							}
						}
					} 
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}	
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	
		// Walks only the GridViews; as with any AdapterView, getChildCount counts only the item
		// views currently laid out. No success toast is shown for a favourite.
		favProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					int result = message.what;
					Bundle data = message.getData();
					if(result == LesConst.YES){
						String shId = data.getString("sh_id");
						String favCount = data.getString("fav_count");
						
						List<LinearLayout> resultBoxContainers = new ArrayList<LinearLayout>();
						if(resultListBoxView != null)resultBoxContainers.add(resultListBoxView);
						if(resultListBox1View != null)resultBoxContainers.add(resultListBox1View);
						if(resultListBox2View != null)resultBoxContainers.add(resultListBox2View);
						
						List<GridView> resultBoxes = new ArrayList<GridView>();
						if(ActivityBase.this.dataResultListView != null)resultBoxes.add(ActivityBase.this.dataResultListView);
						if(ActivityBase.this.recommendResultListView != null)resultBoxes.add(ActivityBase.this.recommendResultListView);
						if(ActivityBase.this.brandResultListView != null)resultBoxes.add(ActivityBase.this.brandResultListView);
						if(ActivityBase.this.nearbyResultListView != null)resultBoxes.add(ActivityBase.this.nearbyResultListView);
						
						for(GridView resultBox : resultBoxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(shId)){
									TextView favsView = (TextView)item.findViewById(R.id.favs);
									favsView.setText(ActivityBase.this.getResources().getString(R.string.fav) + " (" + favCount + ")");
								}
							}
						}
					}
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	
		// Like replyProHandler, updates every matching item in the LinearLayout boxes, here with
		// the like count.
		likeProHandler = new MessageHandler() { 
			@Override 
			public void handleMessage(Message message) {
				try {
					int result = message.what;
					Bundle data = message.getData();
					if(result == LesConst.YES){
						Toast.makeText(ActivityBase.this, ActivityBase.this.getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
						String shId = data.getString("sh_id");
						String likeCount = data.getString("like_count");
						
						List<LinearLayout> boxes = new ArrayList<LinearLayout>();
						
						if(resultListBoxView != null)boxes.add(resultListBoxView);
						if(resultListBox1View != null)boxes.add(resultListBox1View);
						if(resultListBox2View != null)boxes.add(resultListBox2View);
						
						for(LinearLayout resultBox : boxes){
							int itemCount = resultBox.getChildCount();
							for(int i = 0; i < itemCount; i++){
								LinearLayout item = (LinearLayout)resultBox.getChildAt(i);
								if(item.getTag().equals(shId)){
									TextView likesView = (TextView)item.findViewById(R.id.likes);
									likesView.setText(ActivityBase.this.getResources().getString(R.string.likes) + " (" + likeCount + ")");
								}
							}
						}
					}
					else{
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
    }
	
	/**
	 * Static, so it counts verification retries across every instance and purchase in the process;
	 * rescanAlipay is the only place that increments it.
	 */
	private static int alipayRespCheckedTimes = 0;

	/**
	 * With the counter at 0, a payment is checked at most eleven times: the first scan plus ten
	 * retries, each after a 500 ms pause.
	 */
	private static final int maxPayRespCheckTimes = 10;
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the global exit flag is set, an activity that is restarted finishes at once instead
		// of showing.
		if(AppConst.userState.isExit()){
			this.finish();
		}
		return;
	}
	
	/*** 
	 * 获取新消息数
	 * @param message 
	 */
	private void pullMsgData(Message message){
		// Fills the caller's Message with the unread-count reply; if the request fails, the
		// exception is printed and the Message is posted unfilled.
		try {
			MyNewMsgCountWS nmcWS = new MyNewMsgCountWS();
			
			String info = nmcWS.request(context);
			MsgWrapper.wrap(info, message);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void scanAlipay(){
		// Asks the server on a new thread whether paymentId has been paid and posts the reply to
		// alipayRespHandler.
		new Thread() {
			public void run() {
				CheckoutAlipaySynNoticeWS raWS = new CheckoutAlipaySynNoticeWS();
				String info = raWS.request(context, paymentId);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				alipayRespHandler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * Sleeps 500 ms on the calling thread, which is the main thread when alipayRespHandler calls
	 * it, then starts another scan and counts the attempt.
	 */
	private void rescanAlipay(){
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		scanAlipay();
		
		alipayRespCheckedTimes++;
	}	
	
	/**
	 * The what value that alipayHandler answers with a check-result toast.
	 */
	private static final int SDK_CHECK_FLAG = 2;

	private void alipay(){
		// Entry point after a promotion option is picked: without optType an alert closes the
		// activity; otherwise the order map is sent for signing and the chain continues in
		// alipaySignHandler.
		if(TextUtils.isEmpty(optType)){
			
			AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(this);  
			alertBuilder.setTitle("警告").setMessage("需要配置订单类型").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityBase.this.finish();
				}
			}).show();
			return;
		}
		
		// 根据协议签名
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		
		alipaySign(orderInfoMap);
	}

	/**
	 * 构造待签名的订单信息
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// Only the subject and the promotion code pc go to the sign service; the order string paid
		// later is the one that service returns.
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", optType);
		return orderInfoMap;
	}
	
	/**
	 * Signing happens on the server through CheckoutAlipaySignWS on a new thread; the reply goes
	 * to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap){
		// new Thread
		new Thread() {
			public void run() {
				CheckoutAlipaySignWS apsWS = new CheckoutAlipaySignWS();
				String info = apsWS.request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				alipaySignHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	private void alipaySigned(Bundle signedBundle){
		final String orderInfo = signedBundle.getString("order_info");
		// paymentId is stored before the check, so a failed signing still replaces the previous
		// id.
		this.paymentId = signedBundle.getString("payment_id");

		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(this.paymentId)){
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// PayTask.pay blocks until the payment UI finishes, so it runs on its own thread; its
		// result string is posted with SDK_PAY_FLAG and leads to a server check.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(ActivityBase.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	class MessageThread extends Thread{
		
		/**
		 * Fetches the unread count off the main thread and posts it to msgHandler.
		 */
		public void run(){
			Message message = new Message();
			pullMsgData(message);
			msgHandler.sendMessage(message); //通知已获消息
		}
	}
	
	/**
	 * Base for every handler in this class; each anonymous subclass in onCreate replaces the empty
	 * handleMessage. The implicit Handler() constructor binds to the Looper of the thread that
	 * creates it.
	 */
	public static class MessageHandler extends Handler{
		protected MessageHandler(){}
		
		@Override
		public void handleMessage(Message message) {

		}
	}
	
	private void shareTo(String itemId, String title, Drawable itemPic) {
		// The link is WEBSITE_ROOT plus tui/ plus the item id, so id 42 gives WEBSITE_ROOT
		// followed by tui/42.
		String itemLink = LesConst.WEBSITE_ROOT + "tui/" + itemId;
		
		String content = title+ " " + itemLink;
		
        // One ACTION_SEND intent carries the title, the text with the link under EXTRA_TEXT,
        // sms_body and Kdescription, and the picture as a stream.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                title);
        intent.putExtra(Intent.EXTRA_TEXT,
                content);
        intent.putExtra("sms_body", content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        intent.putExtra("Kdescription",
                content);
        intent.setType("image/*");
        try {
    		Bitmap bitmap = ImageUtil.drawableToBitmap(itemPic);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// PNG is lossless and Bitmap.compress ignores the quality value for it, so 0 does not
    		// reduce quality.
    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
    		byte[] bytes = baos.toByteArray();
    		
    		File imgFile = createImageFile();
    		FileOutputStream fos = new FileOutputStream(imgFile);
    		fos.write(bytes);
    		fos.close();
			
    		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
    		startActivity(Intent.createChooser(intent, "分享到"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * 返回
	 */
	public void back(){
		this.finish();
	}
	
	protected void loginWanted(){
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
	}

	/**
	 * 登入
	 * @param tip
	 */
	protected void popupLoginWindow(String tip) {
		// Opens LoginActivity; every login-gated action in this class calls this with null.
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
	}
	protected void popupLogin(){
		// Reads the two fields from loginDialogView, so that dialog must already have been built
		// by a subclass.
		EditText userNameInput = (EditText)loginDialogView.findViewById(R.id.userNameInp);
		final String userName = userNameInput.getText().toString().trim();
		EditText passInput = (EditText)loginDialogView.findViewById(R.id.passInp);
		final String password = passInput.getText().toString().trim();
		
		// Only the password format is checked; a failure shows a generic wrong-credentials toast
		// and focuses the name field.
		boolean isValid = Validator.validatePassword(password);
		if(!isValid){
			Toast.makeText(this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT).show();
			userNameInput.requestFocus();
			return;
		}
		
		// The pair is saved before the server answers, and silentLogin and addLoggedUser read it
		// from this file; it is saved even if the login then fails.
		Utils.saveFile("log_ui.sh.ini", Utils.encodeUTF8(userName) + LesConst.OBJECT_SP + Utils.encodeUTF8(password));
		
		try {
			// new Thread
			new Thread() {
				public void run() {
					LoginWS loginWS = new LoginWS();
					String info = loginWS.request(userName, password);
					
					Message message = new Message();
					MsgWrapper.wrap(info, message);
					// The result goes to loginHandler, which updates the user state on the main
					// thread.
					loginHandler.sendMessage(message); 
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void popupConfirmWindow(String tip) {
		
		// On the first call the dialog wraps this inflated view; later calls reuse that dialog.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.confirm_dialog, null);
		
		TextView tipTextView = (TextView)loadView.findViewById(R.id.tipText);
		if(!Utils.isNullOrEmpty(tip)){
			tipTextView.setText(tip);
		}
		
		TextView btnView = (TextView)loadView.findViewById(R.id.confirmDialogBtn);
		btnView.setOnClickListener(rootActivityListener);
		
		if(confirmDialogView == null){
			confirmDialogView = new CommonDialog(this.context, loadView);
		}
		
		confirmDialogView.show();
		
		return;
	}

	public void logout(){
		// LogoutWS runs on a new thread and the reply goes to logoutHandler, which clears the
		// stored credentials on success.
		try {
			new Thread() {
				public void run() {
					LogoutWS lws = new LogoutWS();
					String info = lws.request();
					
					Message message = new Message();
					MsgWrapper.wrap(info, message);
					logoutHandler.sendMessage(message); 
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One loader per activity, shared by all the load methods and imageGetter.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * A non-null return is shown at once; the callback's picture, converted to a bitmap with
	 * corner radius 0, replaces it when it fires.
	 */
	public void loadImage(final ImageView imageView, final String picUrl){
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				Bitmap bitMap = ImageUtil.getRoundedCornerBitmap(bitmap, 0.0f);
				imageView.setImageBitmap(bitMap);
			}
		});
		
		if(cachedImage != null){
			imageView.setImageDrawable(cachedImage);
		}
		
		return;
	}
	
	/**
	 * Same as loadImage, but the callback first scales the bitmap to w by h through
	 * ImageUtil.zoomBitmap.
	 */
	public void loadZoomedImage(final ImageView imageView, final String picUrl, final int w, final int h){
		
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				Bitmap zbitmap = ImageUtil.zoomBitmap(bitmap, w, h);
				Bitmap bitMap = ImageUtil.getRoundedCornerBitmap(zbitmap, 0.0f);
				imageView.setImageBitmap(bitMap);
			}
		});
		
		if(cachedImage != null){
			imageView.setImageDrawable(cachedImage);
		}
		
		return;
	}
	
	/**
	 * After setting the bitmap, maxZoom and center post-apply scale and translation to the shared
	 * matrix field, so they combine with whatever earlier calls left there; setImageMatrix only
	 * takes effect when the ImageView's scale type is MATRIX.
	 */
	public void loadGalleryImage(final ImageView imageView, final String picUrl){
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				
				maxZoom(bitmap);
				center(imageView, bitmap, true, true);
				imageView.setImageMatrix(matrix);
			}
		});
		
		if(cachedImage != null){
			imageView.setImageDrawable(cachedImage);
		}
		
		return;
	}

	/**
	 * Same steps as loadGalleryImage; picUrl goes through the same loader.
	 */
	public void loadLocalGalleryImage(final ImageView imageView, final String picUrl){
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap bitmap = ImageUtil.drawableToBitmap(imageDrawable);
				imageView.setImageBitmap(bitmap);
				
				maxZoom(bitmap);
				center(imageView, bitmap, true, true);
				imageView.setImageMatrix(matrix);
			}
		});
		
		if(cachedImage != null){
			imageView.setImageDrawable(cachedImage);
		}
		
		return;
	}
	
	
	/**
	 * Sets the picture as the view's background, which is stretched to the view's size.
	 */
	public void loadBackgroundImage(final View view, final String picUrl){
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				view.setBackgroundDrawable(imageDrawable);
			}
		});
		
		if(cachedImage != null){
			view.setBackgroundDrawable(cachedImage);
		}
		
		return;
	}
	
	/**
	 * Shared transform for the gallery helpers; minZoom, maxZoom and center only post-multiply it
	 * and never reset it.
	 */
	protected Matrix matrix = new Matrix();
	/**
	 * Shrinks only: the scale is the smaller of screen width over bitmap width and screen height
	 * over bitmap height, applied when below 1. On a 1080 by 1920 screen a 2160 by 1920 bitmap
	 * gives min(0.5, 1.0) = 0.5 and is halved; a 540 by 960 bitmap gives 2 and is left alone.
	 */
	public void minZoom(Bitmap bitmap) {
		if(bitmap == null){
			return;
		}
		
		minScaleR = Math.min((float) dm.widthPixels / (float) bitmap.getWidth(), (float) dm.heightPixels / (float) bitmap.getHeight());
		
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	/**
	 * Same fit ratio as minZoom but always applied, so small images are enlarged too: the 540 by
	 * 960 bitmap on a 1080 by 1920 screen is doubled.
	 */
	public void maxZoom(Bitmap bitmap) {
		if(bitmap == null){
			return;
		}
		
		minScaleR = Math.min((float) dm.widthPixels / (float) bitmap.getWidth(), (float) dm.heightPixels / (float) bitmap.getHeight());
		
		matrix.postScale(minScaleR, minScaleR);
	}
	
	/**
	 * Maps the bitmap's rectangle through a copy of matrix to see where it lands, then
	 * post-translates the real matrix. On each axis an image smaller than the screen is centred;
	 * otherwise a gap at the top or left is closed, or a gap at the bottom or right is filled.
	 */
	protected void center(ImageView imageView, Bitmap bitmap, boolean horizontal, boolean vertical) {
		if(bitmap == null){
			return;
		}
		
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			// 图片小于屏幕大小，则居中显示。大于屏幕，上方移动不能超出屏幕顶部，下方移动不能超出屏幕底部。
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				// Example: a screen 1920 high and an image mapped to 960 high at top 0 give deltaY
				// = (1920 - 960) / 2 - 0 = 480.
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				// The bottom case measures against the ImageView's own height, while the other
				// cases use the screen height from dm.
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Same rules as the ImageView overload, with the bottom case measured against the given view's
	 * height.
	 */
	protected void center(View view, Bitmap bitmap, boolean horizontal, boolean vertical) {
		if(bitmap == null){
			return;
		}
		
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			// 图片小于屏幕大小，则居中显示。大于屏幕，上方移动不能超出屏幕顶部，下方移动不能超出屏幕底部。
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = view.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		
		matrix.postTranslate(deltaX, deltaY);
	}
	
	protected String visibleText(int visible) {
		// Maps visible 1 to 4 to their strings; every other value, including 0 and negatives,
		// falls back to visible_0.
		String text = getResources().getString(R.string.visible_0);
		if (visible == 1) {
			text = getResources().getString(R.string.visible_1);
		}
		else if (visible == 2) {
			text = getResources().getString(R.string.visible_2);
		}
		else if (visible == 3) {
			text = getResources().getString(R.string.visible_3);
		}
		else if (visible == 4) {
			text = getResources().getString(R.string.visible_4);
		}
		return text;
	}
	
	protected String activityText(String act) {
		String[] activity = null;
		// Only the first OBJECT_SP field counts. Null or empty input leaves actNo at -1, and any
		// number outside 0 to 3 gives an empty string.
		if(!Utils.isNullOrEmpty(act)){
			activity = act.split(LesConst.OBJECT_SP);
		}
		int actNo = -1;
		if(activity != null && activity.length > 0){
			actNo = Utils.toIntValue(activity[0]);
		}
		String text = actNo == 0 ? getResources().getString(R.string.act_0) : 
			(actNo == 1 ? getResources().getString(R.string.act_1) : 
				(actNo == 2 ? getResources().getString(R.string.act_2) : 
					(actNo == 3 ? getResources().getString(R.string.act_3) : "")));
		return text;
	}
	
	protected String reviewTip(int rating) {
		// Ratings 1 to 5 map to their tips; anything else, 0 included, gives an empty string.
		String tip = (rating == 1 ? getResources().getString(R.string.rating_1_tip) : 
				(rating == 2 ? getResources().getString(R.string.rating_2_tip) : 
					(rating == 3 ? getResources().getString(R.string.rating_3_tip) : 
						(rating == 4 ? getResources().getString(R.string.rating_4_tip) : 
							(rating == 5 ? getResources().getString(R.string.rating_5_tip) : "")))));
		return tip;
	}

	protected void addLoggedUser(Map<String, String> postData) {
		//当前登录用户
		long loggedInUserId = AppConst.userState.getUserId();
		postData.put("log_ui", "" + loggedInUserId);
		
		String ck_un = "";
		String ck_up = "";
		String str = Utils.readTxtFile("log_ui.sh.ini");
		if(!Utils.isNullOrEmpty(str)){
			String[] cookie = str.split(LesConst.OBJECT_SP);
			ck_un = Utils.decodeUTF8(cookie[0], "");
			if(cookie.length > 1){
				ck_up = Utils.decodeUTF8(cookie[1], "");
			}
		}
		
		if(!Utils.isNullOrEmpty(ck_un) && !Utils.isNullOrEmpty(ck_up)){
			postData.put("cookie_un", ck_un);
			postData.put("cookie_up", ck_up);
		}
	}

	private CommonDialog proCommentDialogView;
	protected EditText commonInpView;
	/**
	 * The dialog is built once; each call clears the input and tags the confirm button with
	 * itemId, so the commentConfirm branch knows which item to reply to.
	 */
	private void popupProCommentDialog(String itemId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.pro_comment, null);
		
		if(proCommentDialogView == null){
			proCommentDialogView = new CommonDialog(this.context, loadView);	
		}
		
		commonInpView = (EditText)proCommentDialogView.findViewById(R.id.commentInp); 
		commonInpView.setText("");
		
		TextView confirmBtnView = (TextView)proCommentDialogView.findViewById(R.id.commentConfirm); 
		confirmBtnView.setTag(itemId);
		confirmBtnView.setOnClickListener(rootActivityListener);
		
		proCommentDialogView.show();
	}
	
	/**
	 * Posts the comment on a new thread; replyProHandler then updates the reply count on every
	 * list item tagged with sh_id.
	 */
	public void postProReply(final String sh_id, final String comment){
		// new Thread
		new Thread() {
			public void run() {
				SubmitShCommentWS scWS = new SubmitShCommentWS();
				String info = scWS.request(ActivityBase.this.context, sh_id, comment);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				replyProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	/**
	 * Sends the favourite on a new thread; favProHandler updates the count shown in the GridViews.
	 */
	public void favPro(final String sh_id){
		new Thread() {
			public void run() {
				FavShWS fsWS = new FavShWS();
				String info = fsWS.request(context, sh_id);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				favProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	/**
	 * Sends the like on a new thread; likeProHandler updates the count in the LinearLayout boxes.
	 */
	public void likePro(final String sh_id){
		new Thread() {
			public void run() {
				LikeShWS lsWS = new LikeShWS();
				String info = lsWS.request(context, sh_id);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				likeProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}

	private CommonDialog delComfirmDialogView;
	/**
	 * The item id rides on the confirm button's tag; the delConfirm branch of rootActivityListener
	 * reads it back and calls delPro.
	 */
	private void popupComfirmDialog(String itemId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.confirm_del, null);
		
		if(delComfirmDialogView == null){
			delComfirmDialogView = new CommonDialog(this.context, loadView);	
		}
		
		TextView pageTitleView = (TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.update_sh_confirm));
		
		TextView delCancelView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel); 
		delCancelView.setOnClickListener(rootActivityListener);
		
		TextView delConfirmView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm); 
		delConfirmView.setTag(itemId);
		delConfirmView.setOnClickListener(rootActivityListener);
		
		delComfirmDialogView.show();
	}
	
	private CommonDialog itemLongPressedDialogView;
	private CommonDialog topItemComfirmDialogView;
	
	/**
	 * Stores itemId on the wrapper view's tag. When one of opt1 to opt4 is clicked,
	 * rootActivityListener reads the id back from that wrapper and takes the option's own tag from
	 * the layout as optType, then starts alipay; the wrapper is also the tap-to-close area.
	 */
	protected void popupTopItemComfirmDialog(String itemId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.popup_top_item_box, null);
		
		if(topItemComfirmDialogView == null){
			topItemComfirmDialogView = new CommonDialog(this.context, loadView);		
		}
		
		LinearLayout globalBoxView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		globalBoxView.setTag(itemId);
		globalBoxView.setOnClickListener(rootActivityListener);
		
		LinearLayout opt1 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1.setOnClickListener(this.rootActivityListener);

		LinearLayout opt2 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2.setOnClickListener(this.rootActivityListener);

		LinearLayout opt3 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3.setOnClickListener(this.rootActivityListener);

		LinearLayout opt4 = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4.setOnClickListener(this.rootActivityListener);
		
		topItemComfirmDialogView.show();
	}

	/**
	 * The parameters shadow the static itemId field; the reply goes to topProHandler, which
	 * relabels the item tagged optId.
	 */
	public void topPro(String itemId, String topType){
		new Thread() {
			public void run() {
				TopShWS tsWS = new TopShWS();
				String info = tsWS.request(context, itemId, topType);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				topProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	private CommonDialog hotItemComfirmDialogView;
	/**
	 * Same pattern as popupTopItemComfirmDialog, for hot_opt1 to hot_opt4.
	 */
	protected void popupHotItemComfirmDialog(String itemId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.popup_hot_item_box, null);
		
		if(hotItemComfirmDialogView == null){
			hotItemComfirmDialogView = new CommonDialog(this.context, loadView);		
		}
		
		LinearLayout globalBoxView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		globalBoxView.setTag(itemId);
		globalBoxView.setOnClickListener(rootActivityListener);
		
		LinearLayout hot_opt1 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		hot_opt1.setOnClickListener(this.rootActivityListener);

		LinearLayout hot_opt2 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		hot_opt2.setOnClickListener(this.rootActivityListener);

		LinearLayout hot_opt3 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		hot_opt3.setOnClickListener(this.rootActivityListener);

		LinearLayout hot_opt4 = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		hot_opt4.setOnClickListener(this.rootActivityListener);
		
		hotItemComfirmDialogView.show();
	}
	
	/**
	 * topType is passed to HotShWS as the hot option; the reply goes to hotProHandler.
	 */
	public void hotPro(String itemId, String topType){
		new Thread() {
			public void run() {
				HotShWS tsWS = new HotShWS();
				String info = tsWS.request(context, itemId, topType);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				hotProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	/**
	 * Sends the removal on a new thread; delProHandler then removes the view tagged with the
	 * deleted id.
	 */
	public void delPro(String itemId){
		new Thread() {
			public void run() {
				RemoveShWS rsWS = new RemoveShWS();
				String info = rsWS.request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				delProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	/**
	 * The service takes only the id, and the ONSHELF value in its reply tells offshelfProHandler
	 * which label to show.
	 */
	public void offshelfPro(String itemId){
		new Thread() {
			public void run() {
				OnOffShelfShWS rsWS = new OnOffShelfShWS();
				String info = rsWS.request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(info, msg);
				offshelfProHandler.sendMessage(msg);
			};
		}.start();
		return;
	}
	
	/**
	 * Drops rows whose first VALUE_SP field appears in the OBJECT_SP-separated id list saved in
	 * is.sh.ini, keeping the order of the rest. With no saved list the same array is returned
	 * unchanged. For example, saved ids 3 and 7 remove the rows starting with 3 and 7 and keep one
	 * starting with 5.
	 */
	protected String[] filterSkippedItems(String[] rows){
		List<String> items = new ArrayList<String>();
		String skippedItems = Utils.readFile("is.sh.ini");
		
		if(!Utils.isNullOrEmpty(skippedItems)){
			String[] skippedArr = skippedItems.split(LesConst.OBJECT_SP);
			
			for(String itemRow : rows){
				// A row with no VALUE_SP is compared whole.
				String id = itemRow.split(LesConst.VALUE_SP)[0];
				boolean isFound = false;
				//查找该行是否由隐藏id
				for(String skippedId : skippedArr){
					if(skippedId.equals(id)){
						isFound = true;
						break;
					}
				}
				if(!isFound){
					items.add(itemRow);
				}
			}
			
			rows = new String[items.size()];
			items.toArray(rows);
		}
		return rows;
	}
	
	/***
	 * 支付
	 */
	protected void popupPayWindow(){
		// A new full-screen dialog each call; both payment rows call their hook and then close the
		// panel.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.pay_options_panel, null);
		
		payDialogView = new FullScreenDialog(this.context, loadView);
		payDialogView.getWindow().setGravity(Gravity.FILL_HORIZONTAL
				| Gravity.FILL_VERTICAL);
		
		loadView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialogView.cancel();
			}
		});
		RelativeLayout al = (RelativeLayout)loadView.findViewById(R.id.alipayWrapper);
		al.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alipayClicked();
				payDialogView.cancel();
			}
		});
		RelativeLayout wp = (RelativeLayout)loadView.findViewById(R.id.wechatWrapper);
		wp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatpayClicked();
				payDialogView.cancel();
			}
		});
		payDialogView.show();
	}
	
	/**
	 * Empty here; popupPayWindow calls them when a payment row is tapped.
	 */
	protected void wechatpayClicked(){}
	protected void alipayClicked(){}
	
	/**
	 * 得到自定义的progressDialog
	 * @param context
	 * @param msg
	 * @return
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {
        // Builds a dialog around the dialog_view layout with the loading animation and the given
        // text; back cancels it, a tap outside does not, and the window background is made
        // transparent.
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
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        
        Window window = loadingDialog.getWindow();
        View decorView = window.getDecorView();
        int color = android.R.color.transparent;
        decorView.setBackgroundResource(color);

        return loadingDialog;

    }
	
	/**
	 * Tags each of the six options with itemId and stores the picture URL on the itemPic
	 * TextView's tag, where the share option reads it; the dialog wraps the first inflated view
	 * and is reused afterwards.
	 */
	protected void popupItemLongPressedDialog(String itemId, String title, String itemPic){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.item_long_pressed, null);
		
		LinearLayout opt0ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt0);
		opt0ItemView.setTag(itemId);
		opt0ItemView.setOnClickListener(this.longPressedItemListener);
		
		LinearLayout opt1ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt1);
		opt1ItemView.setTag(itemId);
		opt1ItemView.setOnClickListener(this.longPressedItemListener);
		
		LinearLayout opt2ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt2);
		opt2ItemView.setTag(itemId);
		opt2ItemView.setOnClickListener(this.longPressedItemListener);
		
		LinearLayout opt3ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt3);
		opt3ItemView.setTag(itemId);
		opt3ItemView.setOnClickListener(this.longPressedItemListener);
		
		LinearLayout opt4ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt4);
		opt4ItemView.setTag(itemId);
		opt4ItemView.setOnClickListener(this.longPressedItemListener);
		
		LinearLayout opt5ItemView = (LinearLayout)loadView.findViewById(R.id.popupOpt5);
		opt5ItemView.setTag(itemId);
		opt5ItemView.setOnClickListener(this.longPressedItemListener);
		
		TextView itemTitleView = (TextView)loadView.findViewById(R.id.itemTitle);
		itemTitleView.setText(title);
		
		TextView itemPicView = (TextView)loadView.findViewById(R.id.itemPic);
		itemPicView.setTag(itemPic);
		
		if(itemLongPressedDialogView == null){
			itemLongPressedDialogView = new CommonDialog(this.context, loadView);
		}
		
		itemLongPressedDialogView.show();
	}
	
	protected View.OnClickListener longPressedItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Share: without a picture URL the app's default image is shared right away with an
			// empty title; otherwise ShareToImageGetter downloads the picture and shareTo runs
			// when it arrives.
			if(R.id.popupOpt0 == v.getId()){//分享
				
				itemLongPressedDialogView.dismiss();
				
				TextView itemTitleView = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
				TextView itemPicView = (TextView)itemLongPressedDialogView.findViewById(R.id.itemPic);

				String itemId = (String)v.getTag();
				String picUrl = (String)itemPicView.getTag();
				if(picUrl == null){
					Drawable defaultPic = getResources().getDrawable(R.drawable.sh_android);
					shareTo(itemId, "", defaultPic);
				}
				else{
				
					ShareToImageGetter urlImageGetter = new ShareToImageGetter(ActivityBase.this.context, itemTitleView, itemId, itemTitleView.getText().toString());
					urlImageGetter.getDrawable(picUrl);
				}
			}
			else if(R.id.popupOpt1 == v.getId()){//复制链接
				
				itemLongPressedDialogView.dismiss();

				String itemId = (String)v.getTag();
				// Copies WEBSITE_ROOT plus sh/ plus the id using the older
				// ClipboardManager.setText.
				String link = LesConst.WEBSITE_ROOT + "sh/" + itemId;
			    ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			    cm.setText(link);
			    
			    Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			}
			else if(R.id.popupOpt2 == v.getId()){//收藏
				
				// Favouriting needs a logged-in user; otherwise the login screen opens.
				itemLongPressedDialogView.dismiss();

				if(AppConst.userState.isLoggedIn()){
					String itemId = (String)v.getTag();
					favPro(itemId);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.popupOpt3 == v.getId()){//浏览器打开
				
				itemLongPressedDialogView.dismiss();

				String itemId = (String)v.getTag();
				
				// Opens the same sh/ link in an external browser through ACTION_VIEW.
				Uri uri = Uri.parse(LesConst.WEBSITE_ROOT + "sh/" + itemId);
			    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			    startActivity(intent);
			} 
			else if(R.id.popupOpt4 == v.getId()){//举报
				
				itemLongPressedDialogView.dismiss();

				if(AppConst.userState.isLoggedIn()){
					String itemId = (String)v.getTag();
				    
					// Report: FlagActivity receives the item id and type LesConst.SH, only for a
					// logged-in user.
					Bundle bundle = new Bundle();
					bundle.putString("item_id", "" + itemId);
					bundle.putString("type", LesConst.SH);
			        Intent intent = new Intent(ActivityBase.this, FlagActivity.class);
			        intent.putExtras(bundle);
					startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.popupOpt5 == v.getId()){//邮件发送
				
				itemLongPressedDialogView.dismiss();

				String itemId = (String)v.getTag();
				TextView itemTitleView = (TextView)itemLongPressedDialogView.findViewById(R.id.itemTitle);
				// Email: WriteEmailActivity gets the shown title and the item link as text.
				String itemTitle = (String)itemTitleView.getText();
				
				Bundle bundle = new Bundle();
				bundle.putString("title", itemTitle);
				bundle.putString("text", LesConst.WEBSITE_ROOT + "sh/" + itemId);
		        Intent intent = new Intent(ActivityBase.this, WriteEmailActivity.class);
		        intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	InterstitialAD iad;
	
	/**
	 * Created on first use and then reused for this activity.
	 */
	protected InterstitialAD getIAD() {
		if (iad == null) {
			iad = new InterstitialAD(this, AppConst.QQ_APP_ID, AppConst.InterteristalPosID);
		}
		return iad;
	}
	
	BannerView bv; 
	
	protected void initBanner() {
		// The banner refreshes every 30 seconds, and the listener ignores both the no-ad and
		// received events; bannerContainerView has to be assigned before this runs.
		bv = new BannerView(this, ADSize.BANNER, AppConst.QQ_APP_ID, AppConst.QQ_AD1_POST_ID);
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {
			@Override
			public void onNoAD(int arg0) {
			}

			@Override
			public void onADReceiv() {
			}
		});
		bannerContainerView.addView(bv);
		bv.loadAD();
	}
	
	/**
	 * The bottom tab bar, as ListActivityBase makes it: the tabs open their screens through
	 * rootActivityListener, and the tab navOn shows its "on" picture.
	 */
	protected View inflateBottomNavBar(int navOn, ViewGroup homeRootView) {
		// With a non-null root, inflate attaches the bar to homeRootView and returns that root, so
		// the lookups below search the whole root view.
		View homeView = LayoutInflater.from(this).inflate(R.layout.bottom_nav_bar, homeRootView);
		// Recording navOn lets rootActivityListener ignore taps on the tab already showing, by
		// comparing it with each tab's tag.
		AppConst.userState.setNavOn(navOn);
		int[] tabs = {R.id.homeTab1, R.id.homeTab2, R.id.homeTab3, R.id.homeTab4, R.id.homeTab5};
		for (int tab : tabs) {
			homeView.findViewById(tab).setOnClickListener(rootActivityListener);
		}
		discoveryCountView = (TextView) homeView.findViewById(R.id.discoveryCount);
		newMsgCountView = (TextView) homeView.findViewById(R.id.newMsgCount);
		homeBtnView = (ImageView) homeView.findViewById(R.id.homeBtn);
		catsBtnView = (ImageView) homeView.findViewById(R.id.catsBtn);
		msgBtnView = (ImageView) homeView.findViewById(R.id.msgBtn);
		meBtnView = (ImageView) homeView.findViewById(R.id.meBtn);
		// The arrays line up by tab index; the third tab has no on picture, so null and 0 hold its
		// place. If navOn equals homeTab4's tag, msgBtn gets msg_on.
		ImageView[] onViews = {homeBtnView, catsBtnView, null, msgBtnView, meBtnView};
		int[] onPics = {R.drawable.home_on, R.drawable.cats_on, 0, R.drawable.msg_on, R.drawable.mine_on};
		for (int i = 0; i < tabs.length; i++) {
			if (onViews[i] != null && navOn == Utils.toIntValue(homeView.findViewById(tabs[i]).getTag())) {
				onViews[i].setImageResource(onPics[i]);
			}
		}
		return homeView;
	}

	/**
	 * Single click dispatcher for dialogs, list items and the bottom bar, chosen by view id; list
	 * item buttons carry their item id in the tag.
	 */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(R.id.actCancel == v.getId()){
				versionUdpDialogView.cancel();
				
				// Saves now plus the re-check interval in days as epoch milliseconds, which
				// isNewVersion compares against; an interval of 3 hides the prompt for three days.
				Utils.saveFile("appv.sh.ini", Utils.dateAfter(new Date(), newAppVersionChkInterval).getTime() + "");
			} 
			else if(R.id.actConfirm == v.getId()){
				// Starts the download; the update dialog is left open.
				downloadNewApp(newAppVersionUrl);
			} 
			else if(R.id.findPass == v.getId()){
				Intent intent = new Intent(ActivityBase.this, FindPassActivity.class);
	        	startActivity(intent);
			}
			else if(R.id.loginPopBtn == v.getId()){
				popupLogin();
			}
			else if(R.id.signupBtn == v.getId()){
				Intent intent = new Intent(ActivityBase.this, LoginOptionsActivity.class);
	        	startActivity(intent);
			}
			else if(R.id.closeLogPopupWrapper == v.getId()){
				loginDialogView.cancel();
			}
			else if(R.id.confirmDialogBtn == v.getId()){
				confirmDialogView.cancel();
			}
			else if(R.id.homeTab1 == v.getId()){
				// Tabs 1, 2, 4 and 5 navigate only when their tag differs from the recorded
				// current tab, so tapping the active tab does nothing.
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle b = new Bundle();
					b.putString("app_loaded", "" + LesConst.YES);
					Intent intent = new Intent(ActivityBase.this, MainActivity.class);
					intent.putExtras(b);
					ActivityBase.this.startActivity(intent);
				}
			}
			else if(R.id.homeTab2 == v.getId()){
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					Bundle bundle = new Bundle();
					bundle.putString("tab", "tab1");
					Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
					intent.putExtras(bundle);
					ActivityBase.this.startActivity(intent);
				}
			}
			else if(R.id.homeTab3 == v.getId()){//发布商品
				if(AppConst.userState.isLoggedIn()){
					// Posting needs a login and starts from a cleared edit state; tab 3 does not
					// compare against the current tab.
					AppConst.proEditState.clear();
					Intent intent = new Intent(ActivityBase.this, AddProductActivity.class);
					ActivityBase.this.startActivity(intent);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.homeTab4 == v.getId()){
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					if(AppConst.userState.isLoggedIn()){
						Intent intent = new Intent(ActivityBase.this, MyMsgsActivity.class);
						ActivityBase.this.startActivity(intent);
					}
					else{
						popupLoginWindow(null);
					}
				}
			}
			else if(R.id.homeTab5 == v.getId()){
				if(AppConst.userState.getNavOn() != Utils.toIntValue(v.getTag())){
					if(AppConst.userState.isLoggedIn()){
						Bundle bundle = new Bundle();
						bundle.putString("tab", "tab4");
						Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
						intent.putExtras(bundle);
						ActivityBase.this.startActivity(intent);
					}
					else{
						popupLoginWindow(null);
					}
				}
			}
			else if(R.id.closeBuyPopupWrapper == v.getId() || R.id.addedConfirm == v.getId()){
				addedToCartDialog.cancel();
			} 
			else if(R.id.delBtn == v.getId()){
				// Edit and delete buttons carry the item id as their tag.
				String itemId = v.getTag().toString();
				popupComfirmDialog(itemId);
			} 
			else if(R.id.delCancel == v.getId()){
				delComfirmDialogView.cancel();
			} 
			else if(R.id.delConfirm == v.getId()){
				delComfirmDialogView.cancel();
				String itemId = v.getTag().toString();
				delPro(itemId);
			} 
			else if(R.id.topBtn == v.getId()){
				String itemId = v.getTag().toString();
				popupTopItemComfirmDialog(itemId);
			} 
			else if(R.id.hotBtn == v.getId()){
				String itemId = v.getTag().toString();
				popupHotItemComfirmDialog(itemId);
			} 
			else if(R.id.closePopupItemHotWrapper == v.getId()){
				hotItemComfirmDialogView.cancel();
			} 
			else if(R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || R.id.hot_opt3 == v.getId() || R.id.hot_opt4 == v.getId()){
				
				// The item id comes from the hot dialog's wrapper tag and the option code from the
				// tapped option's tag; alipay then begins the paid promotion.
				ActivityBase.this.optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				ActivityBase.this.optType = v.getTag().toString();
				
				hotItemComfirmDialogView.cancel();
				
				alipay();
			} 
			else if(R.id.modBtn == v.getId()){
				// Clears the edit state and opens the editor with pro_id, so it loads the existing
				// item.
				AppConst.proEditState.clear();
				
				String itemId = v.getTag().toString();
				Bundle b = new Bundle();
				b.putString("pro_id", itemId);
				
				Intent intent = new Intent(ActivityBase.this, AddProductActivity.class);
				intent.putExtras(b);
				
				ActivityBase.this.startActivity(intent);
			} 
			else if(R.id.closePopupItemTopWrapper == v.getId()){
				topItemComfirmDialogView.cancel();
			} 
			else if(R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || R.id.opt3 == v.getId() || R.id.opt4 == v.getId()){
				
				ActivityBase.this.optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				ActivityBase.this.optType = v.getTag().toString();
				
				topItemComfirmDialogView.cancel();
				
				alipay();
			} 
			else if(R.id.shItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.promotionItem == v.getId()){
				
				String itemId = v.getTag().toString();
				
				Bundle b = new Bundle();
				b.putString("pro_id", itemId);
						
				Intent intent = new Intent(ActivityBase.this, ProductActivity.class);
				intent.putExtras(b);
				ActivityBase.this.startActivity(intent);
			}
			else if(R.id.shBiz == v.getId() || R.id.shBiz0 == v.getId() || R.id.shBiz1 == v.getId()){
				
				// The seller tag is the user id and encoded name separated by a comma, so a tag of
				// 42,xyz gives user_id 42 and the decoded xyz as the name; a tag without a comma
				// throws on sp[1].
				String[] sp = v.getTag().toString().split(",");
				String userId = sp[0];
				String userName = Utils.decodeUTF8(sp[1]).trim();
				
				Bundle b = new Bundle();
				b.putString("user_id", userId);
				b.putString("user_name", userName);
				
				Intent intent = new Intent(ActivityBase.this, ProductListActivity.class);
				intent.putExtras(b);
				ActivityBase.this.startActivity(intent);
			}
			else if(R.id.replies == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					String itemId = v.getTag().toString();
					popupProCommentDialog(itemId);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.commentConfirm == v.getId()){
				// The comment dialog closes first; login is checked again before the reply is
				// sent.
				proCommentDialogView.cancel();
				
				if(AppConst.userState.isLoggedIn()){
					String itemId = v.getTag().toString();
					
					EditText commentInpView = (EditText)proCommentDialogView.findViewById(R.id.commentInp);
					String comment = commentInpView.getText().toString().trim();
					
					postProReply(itemId, comment);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.favs == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					String itemId = v.getTag().toString();
					favPro(itemId);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.likes == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					String itemId = v.getTag().toString();
					likePro(itemId);
				}
				else{
					popupLoginWindow(null);
				}
			}
			else if(R.id.shutAdsBtn == v.getId()){
				// Closing ads removes the banner, destroys it and drops the reference, then hides
				// its container.
				bannerContainerView.removeAllViews();
				if (bv != null) {
					bv.destroy();
					bv = null;
				}
				bannerContainerBoxView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Fills the category picker from a JSON array of objects with name and id. The dialog is
	 * created once and its list is cleared on each call. An empty source shows the empty dialog;
	 * unparsable JSON or an empty array returns without showing it. An entry missing name or id
	 * throws JSONException and is skipped.
	 */
	protected void parseCatsData(String source, final String excludeCatId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View popupWindowView = inflater.inflate(R.layout.popup_list_box, null);
		
		if(popupCatListDialogView == null){
			popupCatListDialogView = new CommonDialog(this.context, popupWindowView);		
		}
		
		TextView popupTitleView = (TextView)popupCatListDialogView.findViewById(R.id.popupTitle);
		popupTitleView.setText(this.getResources().getString(R.string.pick_cats));
		
		LinearLayout closePopupWrapperView = (LinearLayout)popupCatListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupWrapperView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});
		
		LinearLayout listBoxView = (LinearLayout)popupCatListDialogView.findViewById(R.id.popupList);
		listBoxView.removeAllViews();
		
		if(Utils.isNullOrEmpty(source)){
			popupCatListDialogView.show();
			return;
		}
		
		try {
			JSONArray jsonArrObj = null;
			
			try {
				jsonArrObj = new JSONArray(source);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			if(null != jsonArrObj && jsonArrObj.length() > 0){
				for (int i = 0; i < jsonArrObj.length(); i++) {
					try {
						JSONObject jsonObj = (JSONObject) jsonArrObj.get(i);
						final String searchedCatName = Utils.toStringValue(jsonObj.getString("name"), null);
						final String searchedCatId = Utils.toStringValue(jsonObj.getLong("id"), null);
						
						if(searchedCatName == null || searchedCatId == null){
							continue;
						}
						
						View itemBoxView = inflater.inflate(R.layout.list_item_box, null);
						// The whole JSON object is the tag, so the click handler can read id and
						// name back.
						itemBoxView.setTag(jsonObj);
						
						itemBoxView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								try {
									JSONObject jsonObj = (JSONObject)v.getTag();
									// A pick stores the id and name, lets the subclass react in
									// setCatsData and closes the list.
									ActivityBase.this.catId = Utils.toStringValue(jsonObj.getLong("id"), null);
									ActivityBase.this.catName = Utils.toStringValue(jsonObj.getString("name"), "");
									setCatsData();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								popupCatListDialogView.cancel();
							}
						});
						
						TextView catNameView = (TextView)itemBoxView.findViewById(R.id.optTxt);
						catNameView.setText(searchedCatName);
						
						ImageView checkedView = (ImageView)itemBoxView.findViewById(R.id.goTo);

						// The entry whose id equals excludeCatId is drawn red with the picked
						// icon, and its id and name are also written into catId and catName.
						if(searchedCatId.equals(excludeCatId)){
							this.catId = excludeCatId;
							this.catName = searchedCatName;
							catNameView.setTextColor(this.getResources().getColor(R.color.red));
							checkedView.setImageResource(R.drawable.yespicked);
						}
						else{
							catNameView.setTextColor(this.getResources().getColor(R.color.dark_grey));
							checkedView.setImageResource(R.drawable.nopicked);
						}
						
						listBoxView.addView(itemBoxView);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupCatListDialogView.show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parsing as parseCatsData without any dialog: the first entry whose id equals
	 * excludeCatId sets catId and catName, and setCatsData is not called.
	 */
	protected void parsePickedCatData(String source, String excludeCatId){
		if(Utils.isNullOrEmpty(source)){
			return;
		}
		
		try {
			JSONArray jsonArrObj = null;
			
			try {
				jsonArrObj = new JSONArray(source);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			if(null != jsonArrObj && jsonArrObj.length() > 0){
				for (int i = 0; i < jsonArrObj.length(); i++) {
					try {
						JSONObject jsonObj = (JSONObject) jsonArrObj.get(i);
						String searchedCatName = Utils.toStringValue(jsonObj.getString("name"), null);
						String searchedCatId = Utils.toStringValue(jsonObj.getLong("id"), null);
						
						if(searchedCatName == null || searchedCatId == null){
							continue;
						}
	
						if(searchedCatId.equals(excludeCatId)){
							this.catId = searchedCatId;
							this.catName = searchedCatName;
							break;
						}
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Location picker for one level: country, prov, city or county. Rows are OBJECT_SP-separated,
	 * each an id and an encoded name joined by VALUE_SP, the name decoded with Utils.decodeUTF8.
	 */
	protected void parseLocsData(final String level, final String source, final String excludeSelectedId){
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View popupWindowView = inflater.inflate(R.layout.popup_list_box, null);
		
		if(popupLocListDialogView == null){
			popupLocListDialogView = new CommonDialog(this.context, popupWindowView);		
		}
		
		TextView popupTitleView = (TextView)popupLocListDialogView.findViewById(R.id.popupTitle);
		if("country".equals(level)){
			popupTitleView.setText("请选择国家");
		}
		else if("prov".equals(level)){
			popupTitleView.setText("请选择省份");
		}
		else if("city".equals(level)){
			popupTitleView.setText("请选择城市");
		}
		else if("county".equals(level)){
			popupTitleView.setText("请选择地区");
		}
		
		LinearLayout closePopupWrapperView = (LinearLayout)popupLocListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupWrapperView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupLocListDialogView.cancel();
			}
		});
		
		LinearLayout listBoxView = (LinearLayout)popupLocListDialogView.findViewById(R.id.popupList);
		listBoxView.removeAllViews();
		
		// An empty source clears that level's id and name and shows an empty list.
		if(Utils.isNullOrEmpty(source)){
			if("country".equals(level)){
				this.countryId = "";
				this.countryName = "";
			}
			else if("prov".equals(level)){
				this.provId = "";
				this.provName = "";
			}
			else if("city".equals(level)){
				this.cityId = "";
				this.cityName = "";
			}
			else if("county".equals(level)){
				this.countyId = "";
				this.countyName = "";
			}
			popupLocListDialogView.show();
			return;
		}
		
		String[] rows = source.split(LesConst.OBJECT_SP);
		
		for(String row : rows){	
			String[] info = row.split(LesConst.VALUE_SP);
			// A row without VALUE_SP has no info[1] and throws ArrayIndexOutOfBoundsException out
			// of this method.
			final String locName = Utils.decodeUTF8(info[1]);
			final String locId = info[0];
			
			View itemBoxView = inflater.inflate(R.layout.list_item_box, null); 
			// The raw row is the tag and is split again on click.
			itemBoxView.setTag(row);
			
			itemBoxView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String[] info = ((String)v.getTag()).split(LesConst.VALUE_SP);
					
					// Choosing a level clears every level below it through the clear hooks: a new
					// country clears province, city, county and address, while a new county clears
					// only the address.
					if("country".equals(level)){
						ActivityBase.this.countryId = info[0];
						ActivityBase.this.countryName = Utils.decodeUTF8(info[1]);
						setCountryData();
						
						//Clear dependencies
						clearProvinceData();
						clearCityData();
						clearCountyData();
						clearAddressData();
					}
					else if("prov".equals(level)){
						ActivityBase.this.provId = info[0];
						ActivityBase.this.provName = Utils.decodeUTF8(info[1]);
						setProvinceData();
						
						//Clear dependencies
						clearCityData();
						clearCountyData();
						clearAddressData();
					}
					else if("city".equals(level)){
						ActivityBase.this.cityId = info[0];
						ActivityBase.this.cityName = Utils.decodeUTF8(info[1]);
						setCityData();
						
						//Clear dependencies
						clearCountyData();
						clearAddressData();
					}
					else if("county".equals(level)){
						ActivityBase.this.countyId = info[0];
						ActivityBase.this.countyName = Utils.decodeUTF8(info[1]);
						setCountyData();
						
						//Clear dependencies
						clearAddressData();
					}
					
					popupLocListDialogView.cancel();
				}
			});
			
			TextView pickedTextView = (TextView)itemBoxView.findViewById(R.id.optTxt);
			pickedTextView.setText(locName);
			
			ImageView checkedView = (ImageView)itemBoxView.findViewById(R.id.goTo);

			// The row whose id equals excludeSelectedId is highlighted; for prov, city and county
			// its id and name are also stored, while for country only the highlight changes.
			if(locId.equals(excludeSelectedId)){
				if("prov".equals(level)){
					this.provId = excludeSelectedId;
					this.provName = locName;
				}
				else if("city".equals(level)){
					this.cityId = excludeSelectedId;
					this.cityName = locName;
				}
				else if("county".equals(level)){
					this.countyId = excludeSelectedId;
					this.countyName = locName;
				}
				
				pickedTextView.setTextColor(this.getResources().getColor(R.color.red));
				checkedView.setImageResource(R.drawable.yespicked);
			}
			else{
				pickedTextView.setTextColor(this.getResources().getColor(R.color.dark_grey));
				checkedView.setImageResource(R.drawable.nopicked);
			}
			
			listBoxView.addView(itemBoxView);
		}
		popupLocListDialogView.show();
	}
	
	/**
	 * Non-interactive version: the first row whose id equals the third argument, provName, is
	 * stored for the given level, whatever that level is, and that level's set hook runs; an empty
	 * source clears the level.
	 */
	protected void parsePickedLocData(String level, String source, String provName){
		if(Utils.isNullOrEmpty(source)){
			if("country".equals(level)){
				this.countryId = "";
				this.countryName = "";
			}
			else if("prov".equals(level)){
				this.provId = "";
				this.provName = "";
			}
			else if("city".equals(level)){
				this.cityId = "";
				this.cityName = "";
			}
			else if("county".equals(level)){
				this.countyId = "";
				this.countyName = "";
			}
			return;
		}
		
		String[] rows = source.split(LesConst.OBJECT_SP);
		
		for(String row : rows){	
			String[] info = row.split(LesConst.VALUE_SP);
			String locName = Utils.decodeUTF8(info[1]);
			
			if(info[0].equals(provName)){
				if("country".equals(level)){
					this.countryId = provName;
					this.countryName = locName;
					setCountryData();
				}
				else if("prov".equals(level)){
					this.provId = provName;
					this.provName = locName;
					setProvinceData();
				}
				else if("city".equals(level)){
					this.cityId = provName;
					this.cityName = locName;
					setCityData();
				}
				else if("county".equals(level)){
					this.countyId = provName;
					this.countyName = locName;
					setCountyData();
				}
				break;
			}
		}
	}
	
	/**
	 * Hooks, empty here, that the location picker and parsePickedLocData call after storing a
	 * level's id and name.
	 */
	protected void setCountryData(){}
	protected void setProvinceData(){}
	protected void setCityData(){}
	protected void setCountyData(){}
	
	/**
	 * setCatsData runs after a category pick; the clear hooks run on the lower location levels
	 * when a higher one changes.
	 */
	protected void setCatsData(){}
	protected void clearAddressData(){}
	protected void clearCountyData(){}
	protected void clearCityData(){}
	protected void clearProvinceData(){}
	
	/**
	 * Called by loginHandler after a successful login so a screen can reload its content.
	 */
	protected void reloadPage(){}

	protected boolean copyText(String text) {
		boolean isCopied = false;
		try {
			// Uses the ClipData API with the label "text"; any exception yields false.
			ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
		    ClipData clip = ClipData.newPlainText("text", text); 
		    cmb.setPrimaryClip(clip);
		    isCopied = true;
		} catch (Exception e) {
		}
		return isCopied;
	}
	

	/**
	 * Sets the grid's height to the sum of the first item's height in each row plus 30 pixels.
	 * With 7 items in 3 columns, i takes 0, 3 and 6, so three rows are measured.
	 */
	protected void setGridViewHeight(GridView gridView) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int columns = gridView.getNumColumns();
		
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i += columns) {// 每行取首项高度
			View listItem = listAdapter.getView(i, null, gridView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its natural
			// size.
			listItem.measure(0, 0);// 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();// 统计所有行的总高度
		}
		
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight + 30;
        gridView.setLayoutParams(params);
	}
	
	// 弹出的图片
	protected FullScreenDialog screenPhotoDialogView;

	/***
	 * 全窗口view
	 * 
	 * @param url
	 */
	protected void popupScreenPhotoWindow(String url) {

		// A new full-screen dialog each call, showing the image at url through loadImage, with a
		// close button.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.screen_photo_panel, null);

		screenPhotoDialogView = new FullScreenDialog(this.context, loadView);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL_HORIZONTAL
				| Gravity.FILL_VERTICAL);

		loadView.findViewById(R.id.closeScreenBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						screenPhotoDialogView.cancel();
					} 
				});

		ImageView screenPhoto = (ImageView) loadView.findViewById(R.id.screenPhoto);
		loadImage(screenPhoto, url);

		screenPhotoDialogView.show();
	}
	
	/**** 分享到QQ空间、朋友圈、微信、微博 ****/
	protected void shareProduct(){
		
		// Requires a login, then shows a new share panel whose buttons read the static itemId,
		// title, description and imageUrl, so those must be set before this is called.
		if(!AppConst.userState.isLoggedIn()){
			popupLoginWindow(null);
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View loadView = inflater.inflate(R.layout.product_share_panel, null);

		shareDialogView = new FullScreenDialog(this.context, loadView);
		shareDialogView.getWindow().setGravity(Gravity.FILL_HORIZONTAL
				| Gravity.FILL_VERTICAL);

		Button weixinBtn = (Button) loadView.findViewById(R.id.weixinBtn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//判断是否安装了微信客户端  
				if (wxApi.isWXAppInstalled()) {
					if(shareToWeixinDialogView == null){
						LayoutInflater inflater = LayoutInflater.from(ActivityBase.this.context);
						View popupWindowView = inflater.inflate(R.layout.share_to_weixin, null);
						shareToWeixinDialogView = new CommonDialog(context, popupWindowView);
						
						TextView msgActionView = (TextView)shareToWeixinDialogView.findViewById(R.id.msgAction);
						msgActionView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								wechatShare(0);
							}
						});
						TextView circleActionView = (TextView)shareToWeixinDialogView.findViewById(R.id.circleAction);
						circleActionView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shareDialogView.cancel();
								shareToWeixinDialogView.cancel();
								wechatShare(1);
							}
						});
						TextView cancelActionView = (TextView)shareToWeixinDialogView.findViewById(R.id.cancelAction);
						cancelActionView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								shareToWeixinDialogView.cancel();
							}
						});
					}
					shareToWeixinDialogView.show();
				}
				else{
					Toast.makeText(ActivityBase.this, R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
				}
			} 
		});

		Button weiboBtn = (Button) loadView.findViewById(R.id.weiboBtn);
		weiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Weibo sharing runs through setWebpageObj, which does nothing when imageUrl is
				// empty.
				shareDialogView.dismiss();
				
				setWebpageObj();
			} 
		}); 

		Button qqBtn = (Button) loadView.findViewById(R.id.qqBtn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialogView.dismiss();//分享到QQ
				
				final Bundle params = new Bundle();
				
				// QQ gets a link to the item's H5 page under WEBSITE_ROOT, plus title, summary,
				// image and app name; shareType and mExtarFlag set the QQ share mode.
				String targetUrl = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + itemId;
				
				params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
				params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources().getString(R.string.app_name));
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, ActivityBase.this.shareType);
				params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, ActivityBase.this.mExtarFlag);
				doShareToQQ(params);
			} 
		}); 
		
		Button emailBtn = (Button) loadView.findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialogView.dismiss();
				
				Bundle bundle = new Bundle();
				// Email sharing hands the id and title to ShareProductByEmailActivity with empty
				// text.
				bundle.putString("product_id", itemId);
				bundle.putString("title", title);
				bundle.putString("text", "");
		        Intent intent = new Intent(ActivityBase.this, ShareProductByEmailActivity.class);
		        intent.putExtras(bundle);
				startActivity(intent);
			} 
		});

		Button copyLinkBtn = (Button) loadView.findViewById(R.id.copyLinkBtn);
		copyLinkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialogView.dismiss();
				
				// Copies the same H5 link that the QQ, WeChat and Weibo shares use.
				String shareURL = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + itemId;
				@SuppressWarnings("deprecation")
				ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(shareURL);
				
				Toast.makeText(ActivityBase.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			} 
		});
		
		ImageView closeBtn = (ImageView) loadView.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialogView.cancel();
			} 
		}); 

		shareDialogView.show();
	}
	
	protected static final String KEY_SHARE_TYPE = "key_share_type";
	protected static final int SHARE_CLIENT = 1;
	protected static final int SHARE_ALL_IN_ONE = 2;
	/**
	 * Static share data that screens write before shareProduct; being static, the last writer wins
	 * for every activity.
	 */
	protected static String itemId = "";
	protected static String title = "";
	protected static String description = "";
	protected static String imageUrl = "";
	
	/**
	 * Not assigned in this class; WeChat sharing calls it, so it must be set before the WeChat
	 * button is used.
	 */
	protected static IWXAPI wxApi;
	
	protected static String sharedProductId = "";

	protected static int mShareType = SHARE_CLIENT;
	//微信分享
	protected void wechatShare(int flag) {
		// Runs on executorService because the thumbnail is downloaded from imageUrl; flag 0
		// targets a chat session and any other value the timeline. Any failure, such as a drawable
		// that is not a BitmapDrawable, is printed and nothing is sent.
		if(imageUrl != null){
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try{
						WXWebpageObject webpage = new WXWebpageObject();  
				        webpage.webpageUrl = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + itemId;  
				        WXMediaMessage msg = new WXMediaMessage(webpage);  
				        msg.title = title;  
				        msg.description = description;  
				        
				        Bitmap thumb = ((BitmapDrawable)ImageUtil.loadImageFromUrl(imageUrl)).getBitmap();  
				        msg.setThumbImage(thumb);  
				        
				        SendMessageToWX.Req req = new SendMessageToWX.Req();  
				        req.transaction = String.valueOf(System.currentTimeMillis());  
				        req.message = msg;  
				        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;  
				        wxApi.sendReq(req);  
					}catch (Exception e) {
				   		e.printStackTrace();
					}
				}
			});
	   	}
	}
	
	//微博分享
	protected static IWBAPI mWBAPI;
	
	/**
	 * Text form of the share: a fixed prefix, the title and the H5 link.
	 */
	protected TextObject getTextObj(){
		TextObject textObject = new TextObject();
		textObject.text = "示例商品分享：" + title + " " + LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + itemId;
		return textObject;
	}
	
	/**
	 * Builds a Weibo message with a webpage object carrying title, description, JPEG thumbnail and
	 * the H5 link, and sends it from executorService; nothing happens when imageUrl is empty.
	 */
	protected void setWebpageObj() {
		if(!Utils.isNullOrEmpty(imageUrl)){
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
				        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				        
						TextObject textObject = getTextObj();
				        weiboMessage.mediaObject = textObject;
				        
				        WebpageObject mediaObject = new WebpageObject();
				        mediaObject.identify = UUID.randomUUID().toString();
				        mediaObject.title = title;
				        mediaObject.description = description;
				        
						Bitmap bitmap = ((BitmapDrawable)ImageUtil.loadImageFromUrl(imageUrl)).getBitmap();

				        ByteArrayOutputStream baos = null;
				        try {
				            baos = new ByteArrayOutputStream();
				            // The thumbnail bytes are JPEG at quality 85.
				            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				            byte[] bitmapByte = baos.toByteArray();
				            mediaObject.thumbData = bitmapByte;
				        } catch (Exception e) {
				        	e.printStackTrace();
				        } finally {
				            try {
				                if(baos != null) {
				                    baos.close();
				                    baos = null;
				                }
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        }
				        
						mediaObject.actionUrl = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + itemId;
				        mediaObject.defaultText = title + " " + description;
				        
				        weiboMessage.mediaObject = mediaObject;
				        
				        mWBAPI.shareMessage(weiboMessage, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
    }

	/**
	 * Passed into the QQ share bundle; a shareType of 5 suppresses the cancel toast.
	 */
	protected int mExtarFlag = 0;
	protected int shareType = 1;
	protected QQShare mQQShare = null;
	
	/**
	 * Runs shareToQQ on a new thread, so mQQShare must be assigned first; the listener shows a
	 * toast on cancel, completion and error.
	 */
	protected void doShareToQQ(final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mQQShare.shareToQQ(ActivityBase.this, params, new IUiListener() {
					@Override
					public void onCancel() {
						if(ActivityBase.this.shareType != 5){
							Toast.makeText(ActivityBase.this, "你已取消QQ分享", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onComplete(Object arg0) {
						Toast.makeText(ActivityBase.this, "已分享", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(UiError arg0) {
						Toast.makeText(ActivityBase.this, "分享失败", Toast.LENGTH_SHORT).show();
					}
				});
			}}).start();
	}

	public static CommunityItemEditState communityItemEditStateSaved;
	public static ProductEditState proEditStateSaved;
	protected static int newOrderSaved;
	
	/**
	 * Item action handlers, created in onCreate and posted to by the matching Pro methods.
	 */
	protected Handler favProHandler;
	protected Handler likeProHandler;
	protected Handler topProHandler;
	protected Handler hotProHandler;
	protected Handler replyProHandler;
	protected Handler delProHandler;
	protected Handler offshelfProHandler;
	
	/**
	 * Result views assigned by subclasses; the handlers search them for child views whose tag
	 * equals an item id string, and each child must be a LinearLayout.
	 */
	protected GridView dataResultListView;
	protected LinearLayout resultListBoxView;

	protected GridView recommendResultListView;
	protected LinearLayout resultListBox1View;

	protected GridView brandResultListView;
	protected LinearLayout resultListBox2View;

	protected GridView nearbyResultListView;
	
	protected CommonDialog popupCatListDialogViewPlaceholderUnused;
	
	public class FullScreenDialog extends Dialog {

		/**
		 * Full-screen dialog with the mydialog style and a transparent window background.
		 */
		public FullScreenDialog(Context context, View loadView) {
			super(context, R.style.mydialog);// 定义窗口样式
			setContentView(loadView);// 创建窗口

			// Layout params that setParams sizes to the screen width and the screen height minus
			// the status bar, anchored top-left.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.y = 0;// 竖直偏移y坐标

			params.x = 0; // 水平偏移x坐标

			this.setParams(params);

			Window window = getWindow();
	        View decorView = window.getDecorView();
	        int color = android.R.color.transparent;
	        decorView.setBackgroundResource(color);
		}

		/**
		 * 获取应用控件高度调整大小
		 * 
		 * @param params
		 */
		@SuppressWarnings("deprecation")
		private void setParams(android.view.ViewGroup.LayoutParams params) {
			// Height is the screen height minus the top of the visible frame, so 1920 minus 63
			// gives 1857; width is the full screen width.
			DisplayMetrics metrics = new DisplayMetrics();
			ActivityBase.this.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int contentTop = rect.top;// 状态栏的高度
			int temp = metrics.heightPixels - contentTop;
			params.height = temp;
			params.width = metrics.widthPixels;
		}
	}
	
	public class TransparentDialog extends Dialog{

		/**
		 * Untitled dialog with a transparent background, placed at the bottom-left and as wide as
		 * the display; setAttributes applies the new width and offset.
		 */
		public TransparentDialog(Context context, View loadView) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			this.setContentView(loadView);
			
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams params = window.getAttributes();
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			params.y = 0;
			params.width = ActivityBase.this.getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(params);
		}
	}
}
