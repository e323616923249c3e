package com.lanvavio.util;

import android.content.Context;
import android.content.Intent;

import com.lanvavio.sh.PhotoActivity;

/**
 * Bridge named "imagelistener" in an item's description page: a tapped picture opens full screen.
 */
public class JavascriptInterface {
	private Context context;

	public JavascriptInterface(Context context, String proId, String detail) {
		this.context = context;
	}

	@android.webkit.JavascriptInterface
	public void openImage(String src) {
		Intent intent = new Intent(context, PhotoActivity.class);
		intent.putExtra("photo_url", src);
		context.startActivity(intent);
	}
}
