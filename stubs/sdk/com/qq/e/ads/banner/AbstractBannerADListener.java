// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
	public abstract void onNoAD(int errorCode);

	public abstract void onADReceiv();
}
