// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SplashAD {
	public SplashAD(Activity activity, ViewGroup container, View skip, String appId, String posId, SplashADListener listener, int fetchDelay) {
		listener.onNoAD(-1);
	}
}
