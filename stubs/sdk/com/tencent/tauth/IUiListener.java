// Stand-in for the QQ SDK: sign-in never succeeds, shares are not sent.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
