// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.tauth;

public class UiError {
}
