/*
 * Shows the web page named by the "g_url" extra in a JavaScript-enabled WebView. The loading box
 * stays visible until a page finishes, and a reported load error swaps in a failure box. Links
 * followed inside the page load in the same view. Refresh starts a new instance of this screen
 * with the same URL, and both the back key and onDestroy destroy the WebView.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;

public class GameActivity extends ActivityBase {

	/**
	 * Static, so the window width is measured only on the first creation in the process and reused
	 * after that.
	 */
	private static int windowWidth = 0;
	private String gUrl;

	private ImageView backBtnView, refreshBtnView;
	private WebView wvItemView;
	private LinearLayout wvItemBoxView, dataLoadingBoxView, loadFailedBoxView;
	private TextView loadFailedTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game);

		Intent intent = getIntent();
		if (intent != null) {
			gUrl = intent.getStringExtra("g_url");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		wvItemBoxView = (LinearLayout) findViewById(R.id.wvItemBox);
		wvItemView = (WebView) findViewById(R.id.wvItem);
		wvItemView.setBackgroundColor(0);
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		WebSettings settings = wvItemView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Sets the application cache limit to 8 MB: 1024 * 1024 * 8 = 8,388,608 bytes.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		wvItemView.loadUrl(gUrl);
		wvItemView.setWebViewClient(new AppViewClient());
	}

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				loadFailedBoxView.setVisibility(View.GONE);
				Bundle bundle = new Bundle();
				bundle.putString("g_url", gUrl);
				Intent intent = new Intent(GameActivity.this, GameActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	class AppViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView wView, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing it to another app.
			wvItemView.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			dataLoadingBoxView.setVisibility(View.GONE);
			wvItemBoxView.setVisibility(View.VISIBLE);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Hides the spinner and shows the failure box with the generic data-not-loaded text.
			// The refresh button in that box restarts the screen.
			dataLoadingBoxView.setVisibility(View.GONE);
			loadFailedBoxView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key tears down the WebView and finishes the activity before the default key
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wvItemView.destroy();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		wvItemView.destroy();
		super.onDestroy();
	}
}
