// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return false;
	}

	public Object getQQToken() {
		return null;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		// This cancels at once, while the QQ SDK opens the QQ sign-in screen.
		listener.onCancel();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
