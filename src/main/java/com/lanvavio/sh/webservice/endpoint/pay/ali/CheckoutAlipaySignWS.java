/*
 * Sends an order's fields to CHECKOUT_ALIPAY_SIGN under PNTAR_SERVICE_ROOT, adding the current
 * user's id, and returns the reply text.
 */
package com.lanvavio.sh.webservice.endpoint.pay.ali;

import android.content.Context;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.util.UrlLinker;
import com.lanvavio.webservice.UniqueParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class CheckoutAlipaySignWS {	
	public String request(Context context, Map<String, String> orderInfo){
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Unlike the prepay request, orderInfo is not null-checked: a null map throws
			// NullPointerException here, which the final catch turns into a null result. Entries
			// go in the map's iteration order.
			for(Map.Entry<String, String> e : orderInfo.entrySet()){
				params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			params.add(new BasicNameValuePair("log_ui", AppConst.userState.getUserId() + ""));
			return UrlLinker.doPost(context, LesConst.PNTAR_SERVICE_ROOT + UniqueParams.CHECKOUT_ALIPAY_SIGN, params, LesConst.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
