// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.interstitial;

import android.app.Activity;

public class InterstitialAD {
	public InterstitialAD(Activity activity, String appId, String posId) {
	}
}
