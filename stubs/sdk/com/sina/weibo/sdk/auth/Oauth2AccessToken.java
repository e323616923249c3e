// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	public boolean isSessionValid() {
		return false;
	}

	public String getUid() {
		return null;
	}
}
