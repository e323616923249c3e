// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final String SHARE_TO_QQ_EXT_INT = "cflag";

	public QQShare(Context context, Object token) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		// This always fails with an empty UiError posted to the main thread, while the QQ SDK
		// opens QQ to share.
		new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError()));
	}
}
