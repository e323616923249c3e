// Stand-in for the QQ ads SDK: serves no ad.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
