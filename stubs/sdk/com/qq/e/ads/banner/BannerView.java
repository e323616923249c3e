// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	private AbstractBannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
	}

	public void setADListener(AbstractBannerADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		// This always reports no ad with -1, while the real SDK fetches an ad.
		if (listener != null)
			listener.onNoAD(-1);
	}

	public void destroy() {
	}
}
