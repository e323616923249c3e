// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.splash;

public interface SplashADListener {
	void onADPresent();

	void onADTick(long millisUntilFinished);

	void onADDismissed();

	void onNoAD(int errorCode);

	void onADClicked();
}
