// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public Object getQQToken() {
		return null;
	}
}
