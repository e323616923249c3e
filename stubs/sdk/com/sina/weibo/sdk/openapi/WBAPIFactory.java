// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

public class WBAPIFactory {
	public static IWBAPI createWBAPI(Context context) {
		return new IWBAPI() {};
	}
}
