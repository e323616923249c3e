// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.auth;

import com.sina.weibo.sdk.common.UiError;

public interface WbAuthListener {
	void onComplete(Oauth2AccessToken token);

	void onError(UiError e);

	void onCancel();
}
