// Stand-in for the WeChat SDK: not installed, nothing is sent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	default boolean isWXAppInstalled() {
		return false;
	}

	default boolean sendReq(SendMessageToWX.Req req) {
		return false;
	}
}
