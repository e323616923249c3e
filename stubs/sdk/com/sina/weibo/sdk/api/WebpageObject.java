// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.api;

public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public byte[] thumbData;
	public String actionUrl;
	public String defaultText;
}
