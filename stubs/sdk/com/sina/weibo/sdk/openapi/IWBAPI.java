// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;

public interface IWBAPI {
	default void registerApp(Context context, AuthInfo authInfo) {
	}

	default void authorize(WbAuthListener listener) {
		listener.onCancel();
	}

	default void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	default void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
	}
}
