/*
 * Shows the page named by the "url" intent extra in a WebView, with the optional "title" extra as
 * the header. After the first load, TheWebViewClient intercepts every link, adds a Referer header
 * and passes it to doSchemeJump. There, http and https links load in the same view, unless a
 * "scheme" query parameter names an app intent to launch instead. Other schemes go to an external
 * ACTION_VIEW activity. The back key walks WebView history first, pausing finishes the activity,
 * and onDestroy tears the WebView down.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载网页，并对链接进行处理跳转
 *
 */
public class WebPageActivity extends ActivityBase {
	private String title = null;
	private String url = null;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private WebView webpageView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtnBox == v.getId()) {
				back();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);

		Intent intent = getIntent();
		// If no intent is present, or an extra is missing, title and url stay null.
		if(null != intent) {
			title = intent.getStringExtra("title");
			url = intent.getStringExtra("url");
		}

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		pageTitleView = (TextView) this.findViewById(R.id.pageTitle);
		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		this.shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		this.shutAdsBtnView.setOnClickListener(rootActivityListener);

		this.webpageView = (WebView) this.findViewById(R.id.pagePreview);
        WebSettings webSettings = this.webpageView.getSettings();
        // 设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置不显示水平滚动条
		this.webpageView.setHorizontalScrollBarEnabled(false);

        TheWebViewClient webViewClient = new TheWebViewClient();
        // 设置setWebViewClient对象
        this.webpageView.setWebViewClient(webViewClient);

        // Only this first load skips TheWebViewClient interception. Every later navigation goes
        // through shouldOverrideUrlLoading.
        this.webpageView.loadUrl(this.url);

        if(!Utils.isNullOrEmpty(this.title)) {
        	this.pageTitleView.setText(this.title);
        }
	}

	/**
	 * An empty or null link is ignored. A link with no scheme makes getScheme return null, and the
	 * resulting NullPointerException is caught and printed, so nothing opens.
	 */
	public void doSchemeJump(String link, Map<String,String> headers){
        try{
			if(!TextUtils.isEmpty(link)){
				Uri uri = Uri.parse(link);
				String scheme=uri.getScheme();

				if(scheme.equals("http") || scheme.equals("https")){
					loadUrl( link, uri, headers );
				}else{
					openBrowser(link);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void loadUrl(String link, Uri uri, Map<String, String> headers){
		Bundle bundle = parseExtras(uri);
		// When the link's query carries a "scheme" parameter whose value matches the prefixes
		// tested below, that value is launched as an intent instead. If the launch fails, the link
		// opens in an external browser and this page closes.
		if ( bundle != null && bundle.containsKey("scheme") ){
			String scheme = bundle.getString("scheme");

			if ( scheme != null && scheme.startsWith("alipays") || scheme.startsWith("weixin://wap/pay?") ) {
				String uri1 = scheme;

				try {
					open(uri1);
				}catch(Exception e){
					e.printStackTrace();

					openBrowser(link);

					finish();
				}

				return;
			}
		}

		this.webpageView.loadUrl(link, headers);
	}

	public static Bundle parseExtras(Uri hierarchicalUri) {
		Bundle bundle = null;

		for (String paramName : hierarchicalUri.getQueryParameterNames()) {
			String paramValue = hierarchicalUri.getQueryParameter(paramName);
			if (bundle == null) {
				bundle = new Bundle();
			}

			bundle.putString(paramName, paramValue);
		}

		return bundle;
	}

	/**
	 * Becomes true the first time a link outside the special host is intercepted.
	 */
	boolean isFirstLoad = false;

	private void openBrowser(String link){
		try {
			Uri uri = Uri.parse(link);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void open(String uri) throws URISyntaxException {
		// Flag 1 is Intent.URI_INTENT_SCHEME. Clearing the component and selector makes the parsed
		// intent resolve only by its action, data and the BROWSABLE category.
		Intent intent = Intent.parseUri(uri, 1);
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setComponent(null);
		intent.setSelector(null);
		this.startActivity(intent);
	}

	class WebClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			//网页进度变化时调用
            super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			//网页中的javascript调用alert时触发，返回true不显示警告
            return true;
		}
	}

	class TheWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every intercepted link gets a Referer of LesConst.WEBSITE_ROOT, whichever branch
			// runs.
			Map<String, String> headers = new HashMap<String, String>();

			if ( url.contains("wx.tenpay.com") ){
				headers.put("Referer", LesConst.WEBSITE_ROOT);
			}else{
				if(!isFirstLoad){
					headers.put("Referer", LesConst.WEBSITE_ROOT);
					isFirstLoad = true;
				}else{
					headers.put("Referer", LesConst.WEBSITE_ROOT);
				}
			}

			doSchemeJump(url, headers);
            // Returning true tells the WebView not to load the URL itself, so doSchemeJump alone
            // decides what happens.
            return true;
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the previous page while there is history, and leaves the activity
        // only when the history is empty.
        if (keyCode == KeyEvent.KEYCODE_BACK && webpageView.canGoBack()) {
            webpageView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
    protected void onDestroy() {
        // The view is hidden, cleared and destroyed before the static callback is released.
        if (this.webpageView!= null) {
        	this.webpageView.setVisibility(View.GONE);
        	this.webpageView.removeAllViews();
        	this.webpageView.destroy();
        	releaseAllWebViewCallback();
        }
        super.onDestroy();
    }

	/**通过反射清除BrowserFrame的静态sConfigCallback*/
	public void releaseAllWebViewCallback() {
        try {
            // set(null, null) writes a static field, so no instance is needed. When the class or
            // field does not exist, the exception is swallowed and the call does nothing.
            Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField(
                    "sConfigCallback");
            if (sConfigCallback != null) {
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            }
        } catch (NoSuchFieldException e) {

        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause closes this page, including when openBrowser or open starts another activity,
		// so returning does not bring the page back.
		finish();
	}
}
