// Stand-in for the Sina Weibo SDK: sign-in never succeeds, shares are not sent.
package com.sina.weibo.sdk.common;

public class UiError {
}
