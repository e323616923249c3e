/*
 * Shows one web page in a WebView. The URL comes from the "url" intent extra, JavaScript and
 * plugins are switched on, a MyWebViewClient is attached, and the back box calls back().
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;

public class BrowseAdsActivity extends ActivityBase {

	private String url = null;
	private RelativeLayout backBtnBoxView;
	private WebView webObjView;

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_browse_ads);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves url null, so the load below is skipped and the WebView stays
			// blank.
			url = Utils.toStringValue(intent.getStringExtra("url"), null);
		}

		backBtnBoxView = (RelativeLayout) this.findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		webObjView = (WebView) this.findViewById(R.id.webObj);
		// The settings are applied before loadUrl, so the first page already loads with JavaScript
		// and plugins enabled.
		WebSettings webSettings = webObjView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webObjView.setHorizontalScrollBarEnabled(false);
		webObjView.setWebViewClient(new MyWebViewClient());
		if (!Utils.isNullOrEmpty(url)) {
			webObjView.loadUrl(url);
		}
	}

}
