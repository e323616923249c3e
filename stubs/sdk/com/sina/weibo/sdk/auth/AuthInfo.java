// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
