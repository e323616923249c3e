/*
 * Shows a sponsor article in a WebView, with a banner strip and an apply box that opens
 * JoinAsSponsorActivity. onCreate reads article_title and article_link from the Intent and loads
 * the link. It then picks the page title: the supplied title if present, otherwise one fetched
 * from the link on a background thread by getArticlePageTitle and delivered through titleHandler.
 * With both extras empty, the title keeps its layout value.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.UrlLinker;

public class SponsorPageActivity extends ActivityBase {	
	
	private FrameLayout applyBoxView;
	private RelativeLayout backBtnBoxView;
	private WebView articlePreviewView;
	private TextView pageTitleView;

	private Handler titleHandler;

	/**
	 * Either stays null when the Intent lacks the extra; articleLink is passed to loadUrl as is.
	 */
	private String articleTitle = null;
	private String articleLink = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsor);
		
		// retrieve param
		Intent intent = getIntent();
		if(intent != null) {
			this.articleTitle = intent.getStringExtra("article_title");
			this.articleLink = intent.getStringExtra("article_link");
		}
		
		/// title bar
		this.backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		this.backBtnBoxView.setOnClickListener(activityListener);
		this.pageTitleView = (TextView) findViewById(R.id.pageTitle);
		
		/// shut ads button
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        this.initBanner();
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// The close button is bound to rootActivityListener, not to this class's activityListener.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		/// show
		this.bannerContainerBoxView.setVisibility(View.VISIBLE);
		
		
		
		/// article preview
		this.articlePreviewView = (WebView) findViewById(R.id.articlePreview);
		final WebSettings webSettings = this.articlePreviewView.getSettings();
		// JavaScript and plugins are enabled, and SINGLE_COLUMN reflows content to the view's
		// width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.articlePreviewView.setHorizontalScrollBarEnabled(false); // 水平滚动
        this.articlePreviewView.setWebViewClient(new ActivityBase.MyWebViewClient()); // set web client
				
		this.articlePreviewView.loadUrl(this.articleLink);
		
		
		/// apply entry
		applyBoxView = (FrameLayout) findViewById(R.id.applyBox);		
		applyBoxView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SponsorPageActivity.this, JoinAsSponsorActivity.class);
				SponsorPageActivity.this.startActivity(intent);
			}
		});
		
		// message process handler
		titleHandler = new MessageHandler() {  
			@Override
			public void handleMessage(Message msg) {
				try{
					Bundle bun = msg.getData();
					if(msg.what == LesConst.YES) {
						String title = bun.getString("title");
						pageTitleView.setText(title);
					}
				}catch(Exception e){
					
				}
			}
		};  
		// After titleHandler is set, as the title thread sends to it.
        if(!Utils.isNullOrEmpty(this.articleTitle)) {
        	this.pageTitleView.setText(this.articleTitle);
        } else if(!Utils.isNullOrEmpty(this.articleLink)) {
        	this.getArticlePageTitle(this.articleLink);
        }
	}
	
	/// get web page's title
	private void getArticlePageTitle(String link) {
		// Copied into a final local so the anonymous thread can read it.
		final String url = link;
		try {
			new Thread() {
				@Override
				public void run() {
					String title = UrlLinker.readUrlPageTitle(url);
					Message msg = new Message();
					// getData creates the Bundle, so link is always put, but only a non-empty
					// title sets what to YES; otherwise what keeps its default.
					Bundle bundle = msg.getData();
					bundle.putString("link", url);
					if(!Utils.isNullOrEmpty(title)) {
						msg.what = LesConst.YES;
						bundle.putString("title", title);
					}
					titleHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// listener for activity
	private View.OnClickListener activityListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// Only the back box is handled here.
			if (R.id.backBtnBox == v.getId()) {
				back();
			} 
		}
	};
}
