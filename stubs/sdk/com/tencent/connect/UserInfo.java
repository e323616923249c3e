// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, Object token) {
	}

	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError());
	}
}
