// Stand-in for the WeChat SDK: not installed, nothing is sent.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
