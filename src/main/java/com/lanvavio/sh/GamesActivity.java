/*
 * Shows a games listing page from the "g_url" extra in a WebView. Each link the user follows opens
 * a separate GameActivity, with the link passed as that screen's "g_url". The back button leaves
 * the screen, and the back key also destroys the WebView first.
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

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;

public class GamesActivity extends ActivityBase {

	private static int windowWidth = 0;
	private String gUrl;

	private ImageView backBtnView;
	private WebView wvItemView;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_games);

		Intent intent = getIntent();
		if (intent != null) {
			gUrl = intent.getStringExtra("g_url");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(clickListener);

		wvItemView = (WebView) findViewById(R.id.wvItem);
		wvItemView.setBackgroundColor(0);
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		WebSettings settings = wvItemView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		// The client is set before the page loads, so links followed from the listing page go to
		// GameActivity.
		wvItemView.setWebViewClient(new AppViewClient());
		wvItemView.loadUrl(gUrl);
	}

	class AppViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle bundle = new Bundle();
			bundle.putString("g_url", url);
			Intent intent = new Intent(GamesActivity.this, GameActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// Returning true stops the WebView from loading the URL itself, so the listing stays
			// as it was behind the new activity.
			return true;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			wvItemView.destroy();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
